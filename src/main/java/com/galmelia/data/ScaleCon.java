/*
 * Stores the continuous scale of a variate as optional lower and upper bounds in table scalecon.
 * Variate.getScaleCon loads it, and isLegalValue uses it for a range check.
 */
package com.galmelia.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "scalecon")
public class ScaleCon {
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * The unique index allows at most one continuous scale row per variate.
     */
    @DatabaseField(foreign = true, uniqueIndex = true)
    private Variate variate;
    @DatabaseField
    private Double start;
    @DatabaseField
    private Double end;
    
    public ScaleCon() {
        
    }

    public ScaleCon(Variate variate) {
        this.variate = variate;
    }
    
    public ScaleCon(Variate variate, Double start, Double end) {
        this.variate = variate;
        this.start = start;
        this.end = end;
    }

    public int getId() {
        return id;
    }

    public Variate getVariate() {
        return variate;
    }

    public void setVariate(Variate variate) {
        this.variate = variate;
    }

    public Double getStart() {
        return start;
    }

    public void setStart(Double start) {
        this.start = start;
    }

    public Double getEnd() {
        return end;
    }

    public void setEnd(Double end) {
        this.end = end;
    }
    
    
}
