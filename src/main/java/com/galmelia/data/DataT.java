/*
 * Stores one free-text value of a variate for an observation in the datat table. The conversion
 * helpers return the text unchanged.
 */
package com.galmelia.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "datat")
public class DataT extends VariateData {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Both foreign keys may be null. Each is indexed so values can be fetched by observation or by
     * variate.
     */
    @DatabaseField(foreign = true, index = true)
    private Observation observation;

    @DatabaseField(foreign = true, index = true)
    private Variate variate;

    @DatabaseField
    private String value;

    public DataT() {

    }

    public DataT(Observation o, Variate v, String s) {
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
     * Any string passes, and stringToValue hands it back as is, so no text is ever rejected.
     */
    public static boolean isCorrectFormat(String text) { return true; }

    public static String stringToValue(String text) { return text; }
}
