/*
 * Maps the country of the default locale to a named measurement system: US, LR and MM give
 * IMPERIAL and every other country gives METRIC. The names come from string resources through the
 * application context, so that context must exist before this class loads.
 */
package com.midania.crossstitcheditor;

import java.util.Locale;

public class UnitSystem {
	// Use strings from R.string
	public static final UnitSystem METRIC = new UnitSystem(CrossStitchEditorApplication.getAppContext().getString(R.string.metric));
	public static final UnitSystem IMPERIAL = new UnitSystem(CrossStitchEditorApplication.getAppContext().getString(R.string.imperial));

	public final String name;

	public UnitSystem(String name) {
		this.name = name;
	}

	public static UnitSystem getDefault() {
		return forLocale(Locale.getDefault());
	}

	public static UnitSystem forLocale(Locale locale) {
		String country = locale.getCountry();
		if ("US".equals(country))
			return IMPERIAL;
		else if ("LR".equals(country))
			return IMPERIAL;
		else if ("MM".equals(country))
			return IMPERIAL;
		else
			return METRIC;
	}
}
