/*
 * Stores one free-text value of a variate for an observation in the datac table. Its conversion
 * helpers pass text through unchanged.
 */
package com.galmelia.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "datac")
public class DataC extends VariateData {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Neither foreign key is marked non-null. The indexes serve lookups of values by observation
     * or by variate.
     */
    @DatabaseField(foreign = true, index = true)
    private Observation observation;

    @DatabaseField(foreign = true, index = true)
    private Variate variate;

    @DatabaseField
    private String value;

    public DataC() {

    }

    public DataC(Observation o, Variate v, String s) {
        observation = o;
        variate = v;
        value = s;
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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String valueToString() { return value; }

    /**
     * Every string, empty included, counts as valid, and stringToValue returns it as given.
     */
    public static boolean isCorrectFormat(String text) { return true; }

    public static String stringToValue(String text) { return text; }
}
