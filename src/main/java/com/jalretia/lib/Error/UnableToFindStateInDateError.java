/*
 * Coherency-check error with code NO_STATE_IN_METADATA, recording the requested date under "date"
 * and the first available date under "first_date".
 */
package com.jalretia.lib.Error;

public class UnableToFindStateInDateError extends CoherencyCheckException{
	
	public UnableToFindStateInDateError(String date, String firstDate) {
		super(ErrorCodes.NO_STATE_IN_METADATA);
		setDetail("date", date);
		setDetail("first_date", firstDate);
	}
	/**
	 * With no first date known, the detail holds the fixed text "no states available".
	 */
	public UnableToFindStateInDateError(String date) {
		this	(date, "no states available");
	}
}
