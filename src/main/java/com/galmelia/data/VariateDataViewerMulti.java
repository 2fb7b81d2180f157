/*
 * Shows every stored value of a multi-choice variate as one string joined with ';', either raw
 * (getValue) or mapped to ScaleDis descriptions (getDesc). With stored values 1 and 3 and options
 * 1=Red and 3=Blue, the results are "1;3" and "Red;Blue"; no stored values give "". Values are
 * matched as numbers for DOUBLE and INTEGER types and as exact text otherwise, and an unmatched
 * value appears as stored.
 */
package com.galmelia.data;

import java.util.List;

public class VariateDataViewerMulti extends VariateDataViewer {

	private List<ScaleDis> scaleDisList;
	private Variate.DataType variateDataType;

	public VariateDataViewerMulti(Variate variate) {
		super(variate);
	}

	public String getValue(Observation observation) {
		// The builder stays null until the first value, so no separator leads the string.
		StringBuilder sb = null;
		for (String value : VariateData.getValues(observation, variate)) {
			if (sb==null) {
				sb = new StringBuilder(value);
			} else {
				sb.append(';').append(value);
			}
		}
		return sb==null ? "" : sb.toString();
	}

	public String getDesc(Observation observation) {
		StringBuilder sb = null;
		for (String value : VariateData.getValues(observation, variate)) {
			if (sb==null) {
				sb = new StringBuilder(getDesc(value));
			} else {
				sb.append(';').append(getDesc(value));
			}
		}
		return sb==null ? "" : sb.toString();
	}

	public String getDesc(String savedValue) {
		String result;
		if (scaleDisList==null ||
				savedValue==null ||
				(savedValue!=null && savedValue.length()==0)) {
			// Null and empty values pass through unchanged.
			result = savedValue;
		} else {
			boolean found = false;
			result = savedValue;
			for (ScaleDis sd : scaleDisList) {
				// An option with a null value matches no stored value.
				if (sd.getValue()==null) {
					continue;
				}
				switch (variateDataType) {
				case DOUBLE:
					// A non-numeric stored or option value makes the parse throw
					// NumberFormatException.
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
