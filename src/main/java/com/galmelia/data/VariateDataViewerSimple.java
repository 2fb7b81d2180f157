/*
 * Shows a free-form variate's stored value unchanged, with a missing value shown as an empty
 * string; the description is the same text as the value.
 */
package com.galmelia.data;

public class VariateDataViewerSimple extends VariateDataViewer {

	public VariateDataViewerSimple(Variate variate) {
		super(variate);
	}

	public String getValue(Observation observation) {
		String value = VariateData.getValue(observation, variate);
		if (value==null) {
			value = "";
		}
		return value;
	}

	public String getDesc(Observation observation) {
		String value = getDesc(VariateData.getValue(observation, variate));
		if (value==null) {
			value = "";
		}
		return value;
	}

	public String getDesc(String savedValue) {
		return savedValue;
	}

}
