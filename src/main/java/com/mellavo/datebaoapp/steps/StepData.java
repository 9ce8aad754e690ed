/*
 * A plain holder for one row of the step table. The id is set by DbUtils after an insert or a
 * read, and the step count is stored as text.
 */
package com.mellavo.datebaoapp.steps;

/** One day's steps: the row of the step table. */
public class StepData {
	private int id;
	/** yyyy-MM-dd */
	private String today;
	/**
	 * The count as text; StepService parses it with Integer.valueOf.
	 */
	private String step;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getToday() {
		return today;
	}

	public void setToday(String today) {
		this.today = today;
	}

	public String getStep() {
		return step;
	}

	public void setStep(String step) {
		this.step = step;
	}

	@Override
	public String toString() {
		return "StepData[" + id + ", " + today + ", " + step + "]";
	}
}
