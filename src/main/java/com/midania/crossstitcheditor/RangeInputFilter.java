package com.midania.crossstitcheditor;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects any edit that would leave the field outside [min, max]. This includes intermediate
 * values, so with 10..99 a first digit "5" is dropped.
 */
public class RangeInputFilter implements InputFilter {

	// Maximum and minimum values for this EditText
	private int maxValue;
	private int minValue;

	/**
	 * Constructor
	 * 
	 * @param min_
	 *            The minimum allowed value
	 * @param max_
	 *            The maximum allowed value
	 */
	public RangeInputFilter(int min_, int max_) {
		maxValue = max_;
		minValue = min_;
	}

	private boolean isInRange(int bound1, int bound2, int value) {
		// Accepts the bounds in either order. For example, isInRange(5, 1, 3) is true.
		return bound2 > bound1 ? value >= bound1 && value <= bound2 : value >= bound2 && value <= bound1;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

		// Remove the string out of destination that is to be replaced
		String newVal = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());

		// Add the new string in
		newVal = newVal.substring(0, dstart) + source.toString() + newVal.substring(dstart, newVal.length());

		// Return an empty string value if the input does not satisfy the range criteria
		try {
			int input = Integer.parseInt(newVal);
			if (isInRange(minValue, maxValue, input))
				return null;
		} catch (NumberFormatException nfe) {
		}
		// Per the InputFilter contract, "" drops the inserted text, but the replaced range is
		// still removed. Deletions therefore always go through.
		return "";
	}

}
