/*
 * Defines a measured variable with a name, an optional abbreviation, an owning Field, a type and a
 * data type. Instance methods look up the variate's continuous scale (ScaleCon) and discrete scale
 * rows (ScaleDis) through the app's DatabaseHelper DAOs, matching on the variate_id column.
 * isLegalValue combines a format check with these lookups: a range check when a continuous scale
 * exists, and otherwise a check against the discrete list. Every lookup swallows SQLException and
 * reports false or null instead.
 */
package com.galmelia.data;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;
import com.galmelia.DatabaseHelper;
import com.galmelia.PhenomApp;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "variates")
public class Variate {
    public enum Type {
        UNKNOWN,
        FACTOR,
        GENETIC,
        VARIATE,
        VISUAL,
        SYSTEM,
    }
   
    public enum DataType {
        UNKNOWN,
        DATE,
        DOUBLE,
        INTEGER,
        STRING,
        TEXT
    }
    
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(canBeNull = false)
    private String name;
    @DatabaseField
    private String abbr;
    /**
     * Each variate must belong to a Field, which is stored as an indexed foreign id.
     */
    @DatabaseField(canBeNull=false, foreign = true, index = true)
    private Field field;
    /**
     * A stored enum name that matches no constant is read back as UNKNOWN instead of failing.
     */
    @DatabaseField(canBeNull=false, unknownEnumName = "UNKNOWN")
    private Type type;
    @DatabaseField(canBeNull=false, unknownEnumName = "UNKNOWN")
    private DataType dataType;
    @DatabaseField(canBeNull=false)
    private boolean multiple;
    

    public Variate() {
        
    }
    
    public Variate(String name, Field field, Type type, DataType dataType, boolean multiple) {
        this.name = name;
        this.field = field;
        this.type = type;
        this.dataType = dataType;
        this.multiple = multiple;
    }

    public void setId(int id) {
        this.id = id;
    }
    
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAbbr() {
        return abbr;
    }

    public void setAbbr(String abbr) {
        this.abbr = abbr;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }
        
    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }
    
    public String getLongId() {
        return name;
    }
    
    public String getShortId() {
        // Falls back to the name when there is no abbreviation.
        return abbr != null ? abbr : name;
    }
    
    public String getFullId() {
        // Name "Height" with abbreviation "H" gives "Height (H)"; without an abbreviation only the
        // name is returned.
        return (abbr != null) ? (name + " (" + abbr + ")") : name;
    }
    
    /**
     * Counts matching rows instead of loading them; an SQL error reports false.
     */
    public boolean hasScaleCon() {
        DatabaseHelper helper = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);
        
        RuntimeExceptionDao<ScaleCon, Integer> dao = helper.getScaleConDao();
        QueryBuilder<ScaleCon, Integer> qBuilder = dao.queryBuilder();
        
        try {
            qBuilder.where().eq("variate_id", this);
            qBuilder.setCountOf(true);
            long count = dao.countOf(qBuilder.prepare());
            return (count > 0);
        } catch (SQLException e) {
            // Do nothing on error
        }
        return false;
    }
    
    public boolean hasScaleDis() {
        DatabaseHelper helper = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);
        
        RuntimeExceptionDao<ScaleDis, Integer> dao = helper.getScaleDisDao();
        QueryBuilder<ScaleDis, Integer> qBuilder = dao.queryBuilder();
        
        try {
            qBuilder.where().eq("variate_id", this);
            qBuilder.setCountOf(true);
            long count = dao.countOf(qBuilder.prepare());
            return (count > 0);
        } catch (SQLException e) {
            // Do nothing on error
        }
        return false;
    }
    
    public boolean hasScaleDisValue(String value) {
        // A null value returns false without querying.
        if (value == null) {
            return false;
        }

        DatabaseHelper helper = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);
        
        RuntimeExceptionDao<ScaleDis, Integer> dao = helper.getScaleDisDao();
        QueryBuilder<ScaleDis, Integer> qBuilder = dao.queryBuilder();
        
        try {
            // Matches both this variate and the exact stored value, with value bound as a
            // parameter.
            qBuilder.where().eq("variate_id", this).and().eq("value", new SelectArg(value));
            qBuilder.setCountOf(true);
            long count = dao.countOf(qBuilder.prepare());
            return (count > 0);
        } catch (SQLException e) {
            // Do nothing on error
        }
        return false;
    }
    
    public ScaleCon getScaleCon() {
        DatabaseHelper helper = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);
        
        RuntimeExceptionDao<ScaleCon, Integer> dao = helper.getScaleConDao();
        QueryBuilder<ScaleCon, Integer> qBuilder = dao.queryBuilder();
        ScaleCon res = null;
        
        try {
            qBuilder.where().eq("variate_id", this);
            // Returns the first match or null; the unique index on ScaleCon.variate allows at most
            // one.
            res = dao.queryForFirst(qBuilder.prepare());
        } catch (SQLException e) {
            // Do nothing on error
        }
        return res;
    }
    
    public List<ScaleDis> getScaleDisList() {
        DatabaseHelper helper = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);
        
        RuntimeExceptionDao<ScaleDis, Integer> dao = helper.getScaleDisDao();
        QueryBuilder<ScaleDis, Integer> qBuilder = dao.queryBuilder();
        List<ScaleDis> res = null;
        
        try {
            // Rows come back in ascending id order.
            qBuilder.orderBy("id", true);
            qBuilder.where().eq("variate_id", this);
            res = qBuilder.query();
        } catch (SQLException e) {
            // Do nothing on error
        }
        // Null, not an empty list, when the query fails.
        return res;        
    }
    
    public ScaleDis getScaleDis(String value) {
        // A null value returns null without querying.
        if (value == null) {
            return null;
        }
        
        DatabaseHelper helper = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);
        
        RuntimeExceptionDao<ScaleDis, Integer> dao = helper.getScaleDisDao();
        QueryBuilder<ScaleDis, Integer> qBuilder = dao.queryBuilder();
        ScaleDis res = null;
        
        try {
            qBuilder.where().eq("variate_id", this).and().eq("value", new SelectArg(value));
            res = dao.queryForFirst(qBuilder.prepare());
        } catch (SQLException e) {
            // Do nothing on error
        }
        return res;        
    }
    
    /**
     * Finds a variate by exact name within one Field; null when there is none or the query fails.
     */
    public static Variate getByName(String name, Field field) {
        DatabaseHelper helper = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);
        
        RuntimeExceptionDao<Variate, Integer> dao = helper.getVariateDao();
        QueryBuilder<Variate, Integer> qBuilder = dao.queryBuilder();
        Variate res = null;
        
        try {
            qBuilder.where().eq("name", new SelectArg(name)).and().eq("field_id", field);
            res = dao.queryForFirst(qBuilder.prepare());
        } catch (SQLException e) {
            // Do nothing on error
        }
        return res;                
    }
    
    public boolean isLegalValue(String text) {
        
        // A variate that holds only its id has a null name, so it is refreshed from the database
        // before the checks that follow read its other fields.
        if (getName() == null) {
            DatabaseHelper helper = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);
            helper.getVariateDao().refresh(this);
        }
        
        boolean res = false;
        // Text that fails the format check is rejected before any scale lookup.
        if (VariateData.isCorrectFormat(this, text)) {
            ScaleCon con = getScaleCon();
            if (con != null) {
                // Text that converts to no number is rejected under a continuous scale.
                Double value = DataN.stringToValue(text);
                if (value != null) {
                    Double start = con.getStart();
                    Double end = con.getEnd();
                    boolean inRange = true;
                    // Bounds are inclusive: with start 0 and end 10, the value 10 passes and 10.5
                    // fails; a null bound is open.
                    if ((start != null) && (value < start)) {
                        inRange = false;
                    } else if ((end != null) && (value > end)) {
                        inRange = false;
                    }
                    res = inRange;
                } else {
                    res = false;
                }
            } else {
                // Check whether value is legal with respect to scale discrete
                if (!hasScaleDis()) {
                    res = true;
                } else if (hasScaleDisValue(text)) {
                    res = true;
                }
            }
        }
        return res;
    }
    
    @Override
    public String toString() {
        // Shows the abbreviation when present, else the name.
        return getShortId();
    }
}
