/*
 * Stores one date value of a variate for an observation in the datad table and converts between
 * dates and yyyy-MM-dd text. valueToString, stringToValue and isCorrectFormat share one pattern,
 * so text produced here parses back to the same day.
 */
package com.galmelia.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@DatabaseTable(tableName = "datad")
public class DataD extends VariateData {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(foreign = true, index = true)
    private Observation observation;

    @DatabaseField(foreign = true, index = true)
    private Variate variate;

    @DatabaseField
    private Date value;

    public DataD() {

    }

    public DataD(Observation o, Variate v, Date d) {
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

    public Date getValue() {
        return value;
    }

    public void setValue(Date value) {
        this.value = value;
    }

    @Override
    public String valueToString() {
        // Locale.US keeps the digits ASCII whatever the device locale. A new formatter per call
        // means no formatter state is shared between calls.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(value);
    }

    public static Date stringToValue(String text) {
        Date d = null;
        try {
            // DateFormat.parse reads from the start and ignores trailing text. Its default lenient
            // mode rolls an out-of-range month or day over instead of rejecting it. Unparsable
            // text leaves d null.
            d = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text);
        } catch (ParseException ignore) {
        }
        return d;
    }

    /**
     * Runs the same parse as stringToValue, so this is true exactly when stringToValue returns a
     * date.
     */
    public static boolean isCorrectFormat(String text) {
        boolean parsable = true;
        try {
            new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text);
        } catch(ParseException ignore) {
            parsable = false;
        }
        return parsable;
    }
}
