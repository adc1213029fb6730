/*
 * Shows the app's settings in a PreferenceFragment and keeps two static views of them for the rest
 * of the app: a cached brightness threshold and the saved language as a code. While the activity
 * is resumed it listens for preference changes. It then refreshes the affected title, re-applies
 * the locale when the language changes, and updates the cache when a seek bar changes. The
 * language code depends on R.array.language_entries listing its entries in the same order as
 * supportedLanguages.
 */
package com.midania.crossstitcheditor;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Gravity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	public final static boolean DEFAULT_UNIQUE_NAMES = false;
	public final static boolean isSdkAtLeast30 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;

	/**
	 * Each SettingsActivity instance has a fragment of its own.
	 */
	private final SettingsFragment settingsFragment = new SettingsFragment();
	/**
	 * -1 means not yet loaded. getBrightnessThreshold fills it once, and onSharedPreferenceChanged
	 * and SettingsFragment.onCreate overwrite it.
	 */
	private static int cachedBrightnessThreshold = -1;
	private static final ArrayList<String> supportedLanguages = new ArrayList<String>(Arrays.asList(new String[] { "en", "es", "it", "pt", "ru" }));

	static public int getBrightnessThreshold() {
		if (cachedBrightnessThreshold == -1) {
			SharedPreferences selectedPrefs = PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext());
			// Falls back to 125 when the key is unset.
			cachedBrightnessThreshold = selectedPrefs != null ? selectedPrefs.getInt("brightnessThreshold", 125) : 125;
		}
		return cachedBrightnessThreshold;
	}

	/**
	 * An unsupported device language makes indexOf return -1, the array access throws, and the
	 * first entry is kept. A device language of "it" picks entry 2.
	 */
	private static String getDefaultLanguageEntry() {
		String deviceLanguage = Locale.getDefault().getLanguage();
		String[] languageEntries = CrossStitchEditorApplication.getAppContext().getResources().getStringArray(R.array.language_entries);
		String defaultLanguageEntry = languageEntries[0];
		try {
			defaultLanguageEntry = languageEntries[supportedLanguages.indexOf(deviceLanguage)];
		} catch (Exception e) {
			// NOP: the device language is not in the list of supported ones
		}
		return defaultLanguageEntry;
	}

	/**
	 * Maps the stored entry text back to its position in language_entries and returns the code at
	 * that position. An entry that is not in the array (index -1), or any other failure, returns
	 * an empty string.
	 */
	static public String getSavedLanguageCode() {
		String language = "";
		try {
			String[] languageEntries = CrossStitchEditorApplication.getAppContext().getResources().getStringArray(R.array.language_entries);
			SharedPreferences selectedPrefs = PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext());
			String languagePref = selectedPrefs.getString("language", getDefaultLanguageEntry());
			int entryIndex = Arrays.asList(languageEntries).indexOf(languagePref);
			language = supportedLanguages.get(entryIndex);
		} catch (Exception e) {
			// NOP: an invalid language
		}
		return language;
	}

	/**
	 * Appends the current entry or value to the title for the four known keys; any other key is
	 * left unchanged. The casts assume fabricCount, unsavedActions and language are
	 * ListPreferences and brightnessThreshold is a SeekBarPreference.
	 */
	private static void updatePreferenceTitle(Preference preference) {
		if (preference.getKey().equals("fabricCount")) {
			preference.setTitle(CrossStitchEditorApplication.getAppContext().getString(R.string.SettingsActivity_fabric_count) + ": " + ((ListPreference) preference).getEntry());
		} else if (preference.getKey().equals("unsavedActions")) {
			preference.setTitle(CrossStitchEditorApplication.getAppContext().getString(R.string.SettingsActivity_unsaved_actions) + ": " + ((ListPreference) preference).getEntry());
		} else if (preference.getKey().equals("brightnessThreshold")) {
			preference.setTitle(CrossStitchEditorApplication.getAppContext().getString(R.string.SettingsActivity_brightness) + ": " + ((SeekBarPreference) preference).getValue());
		} else if (preference.getKey().equals("language")) {
			preference.setTitle(CrossStitchEditorApplication.getAppContext().getString(R.string.SettingsActivity_language) + ": " + ((ListPreference) preference).getEntry());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commitAllowingStateLoss();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so changes made while the activity is paused
		// are not reported to it.
		settingsFragment.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		settingsFragment.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// findPreference returns null for keys that are not on this screen, which fails both
		// instanceof checks, so only the language branch can react to such keys.
		Preference updatedPreference = settingsFragment.findPreference(key);
		if (updatedPreference instanceof ListPreference) {
			updatePreferenceTitle(updatedPreference);
		}

		if (key.equals("language")) {
			CrossStitchEditorApplication.applyLocale(getResources(), getSavedLanguageCode());
			CrossStitchEditorApplication.showToast(Gravity.CENTER, getResources().getString(R.string.restart_required));
		}

		if (updatedPreference instanceof SeekBarPreference) {
			updatePreferenceTitle(updatedPreference);
			cachedBrightnessThreshold = ((SeekBarPreference) updatedPreference).getValue();
		}
	}

	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// The locale is applied before the preferences are inflated, so their titles load
			// under the saved language.
			CrossStitchEditorApplication.applyLocale(CrossStitchEditorApplication.getAppContext().getResources(), getSavedLanguageCode());

			addPreferencesFromResource(R.xml.settings);

			ListPreference languagePreference = (ListPreference) getPreferenceScreen().findPreference("language");
			// When no language is stored, selects the entry for the device language, or the first
			// entry when that language is not listed.
			if (null == languagePreference.getValue()) {
				CharSequence[] languageEntries = languagePreference.getEntries();
				languagePreference.setValueIndex(Math.max(0, Arrays.asList(languageEntries).indexOf(getDefaultLanguageEntry())));
			}

			updatePreferenceTitle(getPreferenceScreen().findPreference("language"));
			updatePreferenceTitle(getPreferenceScreen().findPreference("fabricCount"));
			updatePreferenceTitle(getPreferenceScreen().findPreference("unsavedActions"));
			updatePreferenceTitle(getPreferenceScreen().findPreference("brightnessThreshold"));
			// Seeds the cache from the seek bar so getBrightnessThreshold matches what the screen
			// shows.
			cachedBrightnessThreshold = ((SeekBarPreference) getPreferenceScreen().findPreference("brightnessThreshold")).getValue();
		}
	}
}
