package com.evremex.maintenance.utilities;

import android.text.InputFilter;
import android.text.Spanned;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Rejects an edit when the resulting text is not a number in the default locale at most max and at least min.
 * An empty text, a lone minus sign or a value from zero up to a positive min is let through while typing.
 */
public class InputFilterMinMax implements InputFilter {
	private double mMin;
	private double mMax;

	public InputFilterMinMax(double min, double max) {
		mMin = min;
		mMax = max;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String text = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
		if (text.length() == 0 || (text.equals("-") && mMin < 0))
			return null;
		ParsePosition pos = new ParsePosition(0);
		Number n = NumberFormat.getInstance().parse(text, pos);
		if (n != null && pos.getIndex() == text.length() && n.doubleValue() <= mMax
				&& (n.doubleValue() >= mMin || (mMin > 0 && n.doubleValue() >= 0)))
			return null;
		return "";
	}
}
