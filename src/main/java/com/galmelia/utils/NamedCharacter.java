/*
 * Pairs a display name with a single delimiter or quote character and exposes a fixed set of
 * shared instances. A static map filled after those instances lets callers look one up by its
 * exact name, while findInArray searches an array the caller supplies and ignores case.
 */
package com.galmelia.utils;

import java.util.HashMap;

public class NamedCharacter { 
	private String name;
	private char value;
	
	public static NamedCharacter NONE = new NamedCharacter("None", (char)0);
	public static NamedCharacter COMMA = new NamedCharacter("Comma", ',');		
	public static NamedCharacter DOUBLE_QUOTE = new NamedCharacter("Double quote", '"');
	public static NamedCharacter SEMICOLON = new NamedCharacter("Semicolon", ';');
	public static NamedCharacter SINGLE_QUOTE = new NamedCharacter("Single quote", '\'');
	public static NamedCharacter SPACE = new NamedCharacter("Space", ' ');
	public static NamedCharacter TAB = new NamedCharacter("Tab", (char)9);
	
	/**
	 * Keyed by the exact, case-sensitive names, so "comma" is not found here even though
	 * findInArray would match it.
	 */
	private static final HashMap<String, NamedCharacter> CHAR_MAP = new HashMap<String, NamedCharacter>();
	
	static {
		CHAR_MAP.put(COMMA.getName(), COMMA);
		CHAR_MAP.put(DOUBLE_QUOTE.getName(), DOUBLE_QUOTE);
		CHAR_MAP.put(NONE.getName(), NONE);
		CHAR_MAP.put(SEMICOLON.getName(), SEMICOLON);
		CHAR_MAP.put(SINGLE_QUOTE.getName(), SINGLE_QUOTE);
		CHAR_MAP.put(SPACE.getName(), SPACE);
		CHAR_MAP.put(TAB.getName(), TAB);
	}
	
	private NamedCharacter(String name, char value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}
	
	public char getValue() {
		return value;
	}
	
	public static NamedCharacter getCharacter(String name) {
		return CHAR_MAP.get(name);
	}
	
	/**
	 * A miss also returns 0, the same result as a match on the first element; for {COMMA, TAB} and
	 * "tab" the result is 1.
	 */
	public static int findInArray(NamedCharacter[] chars, String name) {
		int result = 0;
		int index = 0;
		for (NamedCharacter nc : chars) {
			if (nc.name.equalsIgnoreCase(name)) {
				result = index;
				break;
			}
			index++;
		}
		return result;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
