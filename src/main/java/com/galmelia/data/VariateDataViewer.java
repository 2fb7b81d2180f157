/*
 * Base for read-only displays of one variate's stored data: getValue gives the raw text and
 * getDesc the display text.
 */
package com.galmelia.data;

public abstract class VariateDataViewer {
	protected Variate variate;

	public VariateDataViewer(Variate variate) {
		this.variate = variate;
	}

	public abstract String getValue(Observation observation);
	public abstract String getDesc(Observation observation);
	public abstract String getDesc(String value);
}
