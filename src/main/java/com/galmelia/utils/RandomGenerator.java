/*
 * Produces random alphanumeric strings and integers from one shared java.util.Random.
 */
package com.galmelia.utils;

import java.util.Random;

public class RandomGenerator {

    /**
     * Holds 0-9 at indexes 0-9, A-Z at 10-35 and a-z at 36-61, so each draw picks uniformly among
     * 62 symbols.
     */
    private static final char[] symbols = new char[62];

    static {
        for (int idx = 0; idx < 10; ++idx)
            symbols[idx] = (char) ('0' + idx);
        for (int idx = 10; idx < 36; ++idx)
            symbols[idx] = (char) ('A' + idx - 10);
        for (int idx = 36; idx < 62; ++idx)
            symbols[idx] = (char) ('a' + idx - 36);
    }

    private static final Random random = new java.util.Random();

    public static String getString(int minLen, int maxLen) {
        return RandomGenerator.getString(getInteger(minLen, maxLen));
    }    

    public static String getString(final int length) {
        char[] buf = new char[length];
        for (int idx = 0; idx < buf.length; ++idx) 
            buf[idx] = symbols[random.nextInt(symbols.length)];

        return new String(buf);
    }
    
    public static Integer getInteger(int min, int max) {
    	// Accepts bounds in either order and includes both: getInteger(17, 9) draws nextInt(9)
    	// plus 9, giving 9 to 17.
    	return random.nextInt(Math.abs(max - min) + 1) + Math.min(min, max);
    }
}
