/*
 * Keeps, per field id, the last physical location chosen for an observation, stored as an ordinal
 * of Observation.PhysicalLocation, and the last breeding method used for a selection. It also
 * holds a flag for sorting observations. Everything lives in one shared instance, which both
 * getInstance and getOurInstance return.
 */
package com.galmelia;

import com.galmelia.data.BreedingMethod;
import com.galmelia.data.Observation;

import java.util.HashMap;

public class DataManager {
    private static final DataManager ourInstance = new DataManager();
    public static DataManager getInstance() {
        return ourInstance;
    }

    /**
     * The getters return these live maps, so changes made through them are seen everywhere; the
     * setters replace the map objects.
     */
    private HashMap<Integer, Integer> lastUsedObservationTypes = new HashMap();
    private HashMap<Integer, BreedingMethod> lastUsedSelectionMethods = new HashMap();
    private boolean shouldSortObs = true;

    private DataManager() {
    }

    public static DataManager getOurInstance() {
        return ourInstance;
    }

    public HashMap<Integer, Integer> getLastUsedObservationTypes() {
        return lastUsedObservationTypes;
    }

    public void setLastUsedObservationTypes(HashMap<Integer, Integer> lastUsedObservationTypes) {
        this.lastUsedObservationTypes = lastUsedObservationTypes;
    }

    public void addLastUsedObservationTypeForField(Integer fieldId, int observationType) {
        lastUsedObservationTypes.put(fieldId, observationType);
    }

    public Integer getLastUsedObservationTypeForField(Integer fieldId) {
        if (lastUsedObservationTypes.containsKey(fieldId)) {
            return lastUsedObservationTypes.get(fieldId);
        }
        // With no entry for the field, the ordinal of OBSERVATION is the default.
        return Observation.PhysicalLocation.OBSERVATION.ordinal();
    }

    public HashMap<Integer, BreedingMethod> getLastUsedSelectionMethod() {
        return lastUsedSelectionMethods;
    }

    public void setLastUsedSelectionMethod(HashMap<Integer, BreedingMethod> lastUsedSelectionMethods) {
        this.lastUsedSelectionMethods = lastUsedSelectionMethods;
    }

    public void addLastUsedSelectionMethodForField(Integer fieldId, BreedingMethod method) {
        lastUsedSelectionMethods.put(fieldId, method);
    }

    public BreedingMethod getLastUsedSelectionMethodForField(Integer fieldId) {
        if (lastUsedSelectionMethods.containsKey(fieldId)) {
            return lastUsedSelectionMethods.get(fieldId);
        }
        // With no entry, null means no method has been remembered for this field.
        return null;
    }

    public boolean isShouldSortObs() {
        return shouldSortObs;
    }

    public void setShouldSortObs(boolean shouldSortObs) {
        this.shouldSortObs = shouldSortObs;
    }
}
