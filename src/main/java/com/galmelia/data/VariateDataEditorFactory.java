/*
 * Builds the editor that matches a variate's scale and caches it by variate id, so later calls for
 * the same variate return the same instance and its state. A discrete scale gives a multi-choice
 * or single-choice editor; any other scale gives a simple editor.
 */
package com.galmelia.data;

import android.util.SparseArray;

import java.util.List;

public class VariateDataEditorFactory {
	/**
	 * Created on the first call and then kept for the life of the class.
	 */
	private static SparseArray<VariateDataEditor> VDMap;
	
	public static VariateDataEditor getEditor(
			Variate variate) {
		if (VDMap == null) {
			VDMap = new SparseArray<VariateDataEditor>();
		}
		VariateDataEditor editor;
		if (VDMap.indexOfKey(variate.getId()) >= 0) {
			editor =  VDMap.get(variate.getId());
		} else {
			ScaleCon scaleCon = variate.getScaleCon();
			List<ScaleDis> scaleDisList = variate.getScaleDisList();
			// A scale counts as discrete only when it has list items and no continuous scale.
			if (scaleDisList.size() > 0 && scaleCon == null) {			
				//discrete scale
				if(variate.isMultiple()) {
					editor = new VariateDataEditorMulti(variate);
					((VariateDataEditorMulti)editor).setScaleDisList(scaleDisList);
					VDMap.put(variate.getId(), editor);
				} else {
					editor = new VariateDataEditorDis(variate);
					((VariateDataEditorDis)editor).setScaleDisList(scaleDisList);
					((VariateDataEditorDis)editor).setVariateDataType(variate.getDataType());
					VDMap.put(variate.getId(), editor);
				}
			} else {			
				//continuous scale or any other case 
				editor = new VariateDataEditorSimple(variate);
				VDMap.put(variate.getId(), editor);
			}
		}
		return editor; 
	}
}
