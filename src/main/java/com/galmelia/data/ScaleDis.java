/*
 * Stores one allowed value of a variate's discrete scale, with an optional description, in table
 * scaledis. The static exists check counts rows matching a variate and value, and toString chooses
 * a display label from value and description.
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

@DatabaseTable(tableName = "scaledis")
public class ScaleDis {
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Together with value below, the unique combination keeps a value from appearing twice for the
     * same variate.
     */
    @DatabaseField(foreign = true, index = true, uniqueCombo = true)
    private Variate variate;
    @DatabaseField(uniqueCombo = true)
    private String value;
    @DatabaseField
    private String desc;
    
    public ScaleDis() {
        
    }

    public ScaleDis(Variate variate, String value, String desc) {
        this.variate = variate;
        this.value = value;
        this.desc = desc;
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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
    
    /**
     * Answers by counting matching rows rather than loading them; any SQL error reports false.
     */
    public static boolean exists(Variate variate, String value) {
        DatabaseHelper helper = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);
        RuntimeExceptionDao<ScaleDis, Integer> scaleDisDao = helper.getScaleDisDao();
        
        QueryBuilder<ScaleDis, Integer> qBuilder = scaleDisDao.queryBuilder();
        try {
            // The value is bound as a query parameter through SelectArg, while the variate is
            // matched on its foreign id column.
            qBuilder.where().eq("variate_id", variate).and().eq("value", new SelectArg(value));
            qBuilder.setCountOf(true);
            
            // countOf needs the builder in count mode, set just above; any count above zero means
            // the pair exists.
            long count = scaleDisDao.countOf(qBuilder.prepare());
            return count > 0;
        } catch (SQLException e) {
            // Do nothing on error
        }
        return false;
    }
    
    @Override
    public String toString() {
        // Without a description the raw value is shown. When a description exists, the value is
        // prefixed as "value : desc" unless the value is "N/A" or equals the description ignoring
        // case, in which case only the description is shown; so is a null value.
        return (desc!=null && desc.length() > 0) ? (value!=null && !value.equals("N/A") && !value.equalsIgnoreCase(desc)) ? value + " : " + desc : desc : value;
    }
    
}
