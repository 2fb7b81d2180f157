/*
 * Persists breeding methods per field in the breedingmethods table through ORMLite and builds
 * Android Spinners for choosing one. Each static lookup obtains the app's DatabaseHelper through
 * OpenHelperManager, takes its breeding-method DAO and filters rows by the owning field's id. The
 * getSpinner overloads fetch such a list and wrap it in an ArrayAdapter. They then set the initial
 * selection by passing the chosen method, or one found by its code, to findInList. Query
 * SQLExceptions are caught and dropped, so a lookup returns null rather than throwing.
 */
package com.galmelia.data;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.galmelia.DatabaseHelper;
import com.galmelia.PhenomApp;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "breedingmethods")
public class BreedingMethod {

    public enum Type {
        UNKNOWN,
        CONCRETE_DERIVATIVE,
        BULK_DERIVATIVE,
        GENERATIVE,
        MAINTENANCE
    }

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Together with code this forms a unique pair, so a code may repeat across fields but not
     * within one field. ORMLite stores only the field's id, in the field_id column that the
     * queries below filter on.
     */
    @DatabaseField(canBeNull = false, foreign = true, index = true, uniqueCombo = true)
    private Field field;

    @DatabaseField(canBeNull = false, uniqueCombo = true)
    private String code;

    @DatabaseField(canBeNull = false)
    private String name;

    /**
     * A stored type name that matches no constant loads as UNKNOWN instead of making the row
     * unreadable.
     */
    @DatabaseField(canBeNull = false, unknownEnumName="UNKNOWN")
    private Type type;

    /**
     * ORMLite needs this no-argument constructor to build objects from rows.
     */
    public BreedingMethod() {

    }

    public BreedingMethod(Type type, String code, String name, Field field) {
        this.type = type;
        this.code = code;
        this.name = name;
        this.field = field;
    }

    public int getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    /** Returns the position of this method in the list, or 0 if it is not found. */
    public int findInList(List<BreedingMethod> list) {
        // An unsaved method still has id 0 and is never matched. Example: for a list with ids 4,
        // 7, 9 and this id 7, the loop returns 1.
        if (id>0 && list!=null) {
            int index = 0;
            for (BreedingMethod b : list)
                if (b.id == this.id)
                    return index;
                else index++;
        }
        return 0;
    }

    public static BreedingMethod getByCode(Field field, String code) {
        // Stays null when code is null, when no row matches or when the query throws.
        BreedingMethod bm = null;
        if (code!=null) {
            DatabaseHelper mDatabaseHelper = OpenHelperManager.getHelper(PhenomApp.getContext(),
                    DatabaseHelper.class);
            RuntimeExceptionDao<BreedingMethod, Integer> bmDao = mDatabaseHelper.getBreedingMethodDao();
            Where<BreedingMethod, Integer> where;
            // SelectArg binds the code as a query parameter instead of pasting it into the SQL
            // text. Because field and code form a unique pair, at most one row can match.
            try {
                where = bmDao.queryBuilder().where();
                where.eq("field_id", field).and().eq("code", new SelectArg(code));
                bm = bmDao.queryForFirst(where.prepare());
            } catch (SQLException ignore) {}
        }
        return bm;
    }

    public static BreedingMethod getByName(Field field, String name) {
        BreedingMethod bm = null;
        if (name!=null) {
            DatabaseHelper mDatabaseHelper = OpenHelperManager.getHelper(PhenomApp.getContext(),
                    DatabaseHelper.class);
            RuntimeExceptionDao<BreedingMethod, Integer> bmDao = mDatabaseHelper.getBreedingMethodDao();
            Where<BreedingMethod, Integer> where;
            // Name is not part of the unique pair, so if two methods of the field share a name,
            // whichever row the database returns first is used.
            try {
                where = bmDao.queryBuilder().where();
                where.eq("field_id", field).and().eq("name", new SelectArg(name));
                bm = bmDao.queryForFirst(where.prepare());
            } catch (SQLException ignore) {}
        }
        return bm;
    }

    public static List<BreedingMethod> getList(Field field) {
        DatabaseHelper mDatabaseHelper = OpenHelperManager.getHelper(PhenomApp.getContext(),
                DatabaseHelper.class);
        RuntimeExceptionDao<BreedingMethod, Integer> bmDao = mDatabaseHelper.getBreedingMethodDao();
        List<BreedingMethod> bml = null;
        QueryBuilder<BreedingMethod, Integer> qBuilder;
        try {
            // Ordering by id keeps the list, and so the spinner positions, in creation order.
            qBuilder = bmDao.queryBuilder().orderBy("id", true);
            bml = bmDao.query(qBuilder.where().eq("field_id", field).prepare());
        } catch (SQLException ignore) {}
        // Null if the query threw; an empty list if the field has no methods.
        return bml;
    }

    /** Lists the field's methods of the given types; an empty type list returns all of them. */
    public static List<BreedingMethod> getList(Field field, List<Type> types) {
        DatabaseHelper mDatabaseHelper = OpenHelperManager.getHelper(PhenomApp.getContext(),
                DatabaseHelper.class);
        RuntimeExceptionDao<BreedingMethod, Integer> bmDao = mDatabaseHelper.getBreedingMethodDao();
        List<BreedingMethod> bml = null;
        QueryBuilder<BreedingMethod, Integer> qBuilder;
        try {
            // An empty types list drops the type filter. Otherwise the stored type must equal one
            // of the list's entries, through an IN clause.
            if (types.size()>0) {
                qBuilder = bmDao.queryBuilder().orderBy("id", true);
                Where<BreedingMethod, Integer> where = qBuilder.where();
                where.eq("field_id", field).and().in("type", types);
                bml = bmDao.query(where.prepare());
            } else {
                qBuilder = bmDao.queryBuilder().orderBy("id", true);
                bml = bmDao.query(qBuilder.where().eq("field_id", field).prepare());
            }
        } catch (SQLException ignore) {}
        return bml;
    }

    /**
     * Rows and dropdown entries show each method's toString text. The selection starts on the
     * first entry, and the overloads below may move it.
     */
    private static Spinner getSpinner(Context context, int id, List<BreedingMethod> bml) {
        Spinner s = new Spinner(context);
        s.setId(id);
        ArrayAdapter<BreedingMethod> adapter =
                new ArrayAdapter<BreedingMethod>(context, android.R.layout.simple_spinner_item, bml);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setPrompt("Select method:");
        s.setAdapter(adapter);
        s.setSelection(0);
        return s;
    }

    public static Spinner getSpinner(Context context, int id, Field field) {
        return getSpinner(context, id, getList(field));
    }

    public static Spinner getSpinner(Context context, int id, Field field, List<BreedingMethod.Type> types) {
        return getSpinner(context, id, getList(field, types));
    }

    public static Spinner getSpinner(Context context, int id, Field field, BreedingMethod selected) {
        List<BreedingMethod> bml = getList(field);
        Spinner s = getSpinner(context, id, bml);
        // findInList gives 0 when the method is absent from bml, so the first entry is selected in
        // that case too.
        s.setSelection((selected!=null) ? selected.findInList(bml):0);
        return s;
    }

    public static Spinner getSpinner(Context context, int id, Field field,
                                     List<BreedingMethod.Type> types, BreedingMethod selected) {
        List<BreedingMethod> bml = getList(field, types);
        Spinner s = getSpinner(context, id, bml);
        s.setSelection((selected!=null) ? selected.findInList(bml):0);
        return s;
    }

    public static Spinner getSpinner(Context context, int id, Field field, String selected) {
        List<BreedingMethod> bml = getList(field);
        Spinner s = getSpinner(context, id, bml);
        // The code is looked up across the whole field, then located in the shown list. A null or
        // unknown code leaves the first entry selected.
        BreedingMethod bm = getByCode(field, selected);
        s.setSelection((bm!=null) ? bm.findInList(bml):0);
        return s;
    }

    public static Spinner getSpinner(Context context, int id, Field field,
                                     List<BreedingMethod.Type> types, String selected) {
        List<BreedingMethod> bml = getList(field, types);
        Spinner s = getSpinner(context, id, bml);
        // The code lookup ignores types. A method whose type was filtered out of bml is not in the
        // list, so findInList yields 0 and the first entry stays selected.
        BreedingMethod bm = getByCode(field, selected);
        s.setSelection((bm!=null) ? bm.findInList(bml):0);
        return s;
    }

    @Override
    public String toString() {
        // This is the text the spinner adapter displays for each method.
        return code + " : " + name;
    }
}
