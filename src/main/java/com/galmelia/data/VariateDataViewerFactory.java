/*
 * Returns one viewer per variate id, built on first request and returned from the cache
 * afterwards, so its kind is fixed by the variate's state at that time.
 */
package com.galmelia.data;

import android.util.SparseArray;

import java.util.List;

public class VariateDataViewerFactory {

	/**
	 * Static and created on first use, so every caller shares one cache.
	 */
	private static SparseArray<VariateDataViewer> VDMap;

	public static VariateDataViewer getViewer (Variate variate) {
		VariateDataViewer vdv;
		if (VDMap == null) {
			VDMap = new SparseArray<VariateDataViewer>();
		}
		if (VDMap.indexOfKey(variate.getId()) >= 0) {
			vdv = VDMap.get(variate.getId());
		} else {
			ScaleCon scaleCon = variate.getScaleCon();
			List<ScaleDis> scaleDisList = variate.getScaleDisList();
			// Three options and no ScaleCon give a Multi or Dis viewer depending on isMultiple;
			// options together with a ScaleCon, or no options, give a Simple viewer.
			if (scaleDisList.size() > 0 && scaleCon == null) {
				if (variate.isMultiple()) {
					vdv = new VariateDataViewerMulti(variate);
					((VariateDataViewerMulti)vdv).setScaleDisList(scaleDisList);
					((VariateDataViewerMulti)vdv).setVariateDataType(variate.getDataType());
					VDMap.put(variate.getId(), vdv);
				} else {
					vdv = new VariateDataViewerDis(variate);
					((VariateDataViewerDis)vdv).setScaleDisList(scaleDisList);
					((VariateDataViewerDis)vdv).setVariateDataType(variate.getDataType());
					VDMap.put(variate.getId(), vdv);
				}
			} else {
				vdv = new VariateDataViewerSimple(variate);
				VDMap.put(variate.getId(), vdv);
			}
		}
		return vdv;
	}
}
