/*
 * Stores one integer value of a variate for an observation in the datai table and converts it to
 * and from text in the device locale. Formatting and parsing use the same locale's NumberFormat,
 * so grouped output such as 12,345 in a US-style locale parses back to 12345.
 */
package com.galmelia.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

@DatabaseTable(tableName = "datai")
public class DataI extends VariateData {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(foreign = true, index = true)
    private Observation observation;

    @DatabaseField(foreign = true, index = true)
    private Variate variate;

    @DatabaseField
    private Integer value;

    public DataI() {

    }

    public DataI(Observation o, Variate v, Integer i) {
        observation = o;
        variate = v;
        value = i;
    }

    public int getId() {
        return id;
    }

    public Observation getObservation() {
        return observation;
    }

    public void setObservation(Observation observation) {
        this.observation = observation;
    }

    public Variate getVariate() {
        return variate;
    }

    public void setVariate(Variate variate) {
        this.variate = variate;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    @Override
    public String valueToString() {
        return NumberFormat.getInstance(Locale.getDefault()).format(value);
    }

    /**
     * Decimals are truncated: "3.9" parses and intValue gives 3. Returns null on unparsable text,
     * and when anything follows the number, e.g. "12cm".
     */
    public static Integer stringToValue(String text) {
        Integer num = null;
        // The parse position records how far parsing got. Comparing it with the text length is
        // what rejects trailing characters. An empty string parses to null and is rejected too.
        ParsePosition position = new ParsePosition(0);
        Number parsed = NumberFormat.getInstance(Locale.getDefault()).parse(text, position);
        if (parsed != null && position.getIndex() == text.length()) {
            // intValue keeps only the low 32 bits of a larger whole number, so 3000000000 becomes
            // -1294967296.
            num = parsed.intValue();
        }
        return num;
    }

    /**
     * Accepts any number, including decimals, so passing here does not mean the text is an
     * integer.
     */
    public static boolean isCorrectFormat(String text) {
        return stringToValue(text) != null;
    }
}
