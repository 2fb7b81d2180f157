/*
 * Stores one decimal value of a variate for an observation in the datan table and converts it to
 * and from text. Parsing follows the device locale. valueToString builds its text with
 * String.valueOf, which always writes a dot as the decimal separator.
 */
package com.galmelia.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

@DatabaseTable(tableName = "datan")
public class DataN extends VariateData {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(foreign = true, index = true)
    private Observation observation;

    @DatabaseField(foreign = true, index = true)
    private Variate variate;

    @DatabaseField
    private Double value;

    public DataN() {

    }

    public DataN(Observation o, Variate v, Double d) {
        observation = o;
        variate = v;
        value = d;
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

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    /**
     * Example: 2.0 gives 2 and 2.5 gives 2.5. For a value beyond int range such as 1e10, intValue
     * is capped at Integer.MAX_VALUE, so the comparison fails and the text is 1.0E10.
     */
    @Override
    public String valueToString() {
        // Whole numbers are shown without a decimal part
        return (value == value.intValue()) ? String.valueOf(value.intValue()) : String.valueOf(value);
    }

    /**
     * Parses with the device locale, so "2,5" means 2.5 only in locales using a comma decimal
     * separator. Returns null on failure, and when anything follows the number, e.g. "2.5cm".
     */
    public static Double stringToValue(String text) {
        Double num = null;
        // Example: for 2.5cm in a dot-decimal locale, parsing stops at index 3 of 5, so the length
        // check fails and null is returned.
        ParsePosition position = new ParsePosition(0);
        Number parsed = NumberFormat.getInstance(Locale.getDefault()).parse(text, position);
        if (parsed != null && position.getIndex() == text.length()) {
            num = parsed.doubleValue();
        }
        return num;
    }

    /**
     * True exactly when stringToValue yields a number, so both accept and reject the same text.
     */
    public static boolean isCorrectFormat(String text) {
        return stringToValue(text) != null;
    }
}
