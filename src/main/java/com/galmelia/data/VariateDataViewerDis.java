/*
 * Shows a choice variate's single stored value as the matching ScaleDis description. Values are
 * compared as numbers for DOUBLE and INTEGER types and as exact text otherwise, so for a DOUBLE
 * variate a stored "2.0" matches option "2". An unmatched value is shown as stored.
 */
package com.galmelia.data;

import java.util.List;

public class VariateDataViewerDis extends VariateDataViewer {

	private List<ScaleDis> scaleDisList;
	private Variate.DataType variateDataType;

	public VariateDataViewerDis(Variate variate) {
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
		String result;
		if (scaleDisList==null ||
				savedValue==null ||
				(savedValue!=null && savedValue.length()==0)) {
			// Null and empty values pass through unchanged; getDesc(Observation) then turns null
			// into "".
			result = savedValue;
		} else {
			boolean found = false;
			result = savedValue;
			for (ScaleDis sd : scaleDisList) {
				switch (variateDataType) {
				case DOUBLE:
					// Both sides are parsed on every comparison, so a non-numeric stored or option
					// value throws NumberFormatException.
					if (Double.parseDouble(savedValue)==Double.parseDouble(sd.getValue())) {
						result = sd.getDesc();
						found = true;
					}
					break;
				case INTEGER:
					if (Integer.parseInt(savedValue)==Integer.parseInt(sd.getValue())) {
						result = sd.getDesc();
						found = true;
					}
					break;
				default:
					if (savedValue.compareTo(sd.getValue())==0) {
						result = sd.getDesc();
						found = true;
					}
				}
				if (found) {
					break;
				}
			}
		}
		return result;
	}

	public void setScaleDisList(List<ScaleDis> scaleDisList) {
		this.scaleDisList = scaleDisList;
	}

	public void setVariateDataType(Variate.DataType dataType) {
		this.variateDataType = dataType;
	}
}
