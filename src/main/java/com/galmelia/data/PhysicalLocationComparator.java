/*
 * Orders observations by a fixed rank for each physical location: plot rows first, then sources,
 * previous entries, parents and control, then observation and selection records. A flag chosen at
 * construction sets ascending or descending order.
 */
package com.galmelia.data;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class  PhysicalLocationComparator  implements Comparator<Observation> {

	/**
	 * Gaps between groups (1-2, 11-13, 21-23, 31-37) leave room to insert locations without
	 * renumbering. UNKNOWN ranks 0, first, as it is declared first.
	 */
	private static final Map<Observation.PhysicalLocation, Integer> ORDER_MAP;
    /**
     * All 16 locations are mapped. A location missing from the map would make get return null, and
     * compare would then throw.
     */
    static
    {
        Map<Observation.PhysicalLocation, Integer> aMap = new HashMap<Observation.PhysicalLocation, Integer>();
        aMap.put(Observation.PhysicalLocation.UNKNOWN, 0);
        aMap.put(Observation.PhysicalLocation.PLOT, 1);
        aMap.put(Observation.PhysicalLocation.PLANT, 2);

        aMap.put(Observation.PhysicalLocation.SOURCE_1, 11);
        aMap.put(Observation.PhysicalLocation.SOURCE_2, 12);
        aMap.put(Observation.PhysicalLocation.SOURCE_3, 13);
        
        aMap.put(Observation.PhysicalLocation.PREVIOUS_1, 21);
        aMap.put(Observation.PhysicalLocation.PREVIOUS_2, 22);
        aMap.put(Observation.PhysicalLocation.PREVIOUS_3, 23);
        
        aMap.put(Observation.PhysicalLocation.FEMALE_PARENT, 31);
        aMap.put(Observation.PhysicalLocation.MALE_PARENT, 32);
        aMap.put(Observation.PhysicalLocation.CONTROL, 33);

        aMap.put(Observation.PhysicalLocation.OBSERVATION, 34);
        aMap.put(Observation.PhysicalLocation.SELECTION, 35);
        aMap.put(Observation.PhysicalLocation.PLANT_OBSERVATION, 36);
        aMap.put(Observation.PhysicalLocation.PLANT_SELECTION, 37);

        ORDER_MAP = Collections.unmodifiableMap(aMap);
    }
	
	private boolean asc;
	
	/**
	 * Package-private, so only classes in this package can create the comparator.
	 */
	PhysicalLocationComparator (boolean asc) {
		this.asc = asc;
	}
	
	@Override
	public int compare(Observation obs1, Observation obs2) {
		int retval = 0;

		// Example: PLOT (rank 1) against SOURCE_2 (rank 12) gives a negative result, so the plot
		// row sorts first. A null location throws.
		retval = ORDER_MAP.get(obs1.getPhysicalLocation()).compareTo(ORDER_MAP.get(obs2.getPhysicalLocation()));
		
		// Integer.compareTo returns -1, 0 or 1 here, so flipping the sign cannot overflow.
		if (!this.asc) {
			retval = retval * -1;
		}
		return retval;
	}
}
