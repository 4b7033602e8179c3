/*
 * Opens the settings activity under Robolectric and checks the starting summary of four
 * preferences. It then passes new values for two of them through their change listeners and checks
 * that the summaries and the default shared preferences hold the new values.
 */
package ghor.apps.musicjunk.settings;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void summariesShowValuesAndChangesAreStored() {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListPreference maxResults = (ListPreference) s.findPreference("max_results");
		EditTextPreference downloadPath = (EditTextPreference) s.findPreference("download_path");
		assertEquals("20", maxResults.getSummary());
		assertEquals("2", s.findPreference("max_downloads").getSummary());
		assertEquals("/Music/", downloadPath.getSummary());
		assertEquals("/Music/Lyrics/", s.findPreference("lyrics_path").getSummary());

		// as the preference dialogs do when a value is picked
		if (maxResults.getOnPreferenceChangeListener().onPreferenceChange(maxResults, "50")) maxResults.setValue("50");
		// The value is stored only when the listener returns true. A listener that refused it
		// would leave the old summary, and the asserts below would fail.
		if (downloadPath.getOnPreferenceChangeListener().onPreferenceChange(downloadPath, "/Songs/")) downloadPath.setText("/Songs/");
		assertEquals("50", maxResults.getSummary());
		assertEquals("/Songs/", downloadPath.getSummary());
		// setValue and setText persist what they are given, so the default shared preferences must
		// now return the new strings.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(s);
		assertEquals("50", settings.getString("max_results", null));
		assertEquals("/Songs/", settings.getString("download_path", null));
	}
}
