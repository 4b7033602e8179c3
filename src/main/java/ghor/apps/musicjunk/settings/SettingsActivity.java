/*
 * Shows the app settings from an XML resource and keeps each list and text preference's summary
 * showing its current value. onCreate sets the starting summaries, then registers this activity as
 * change listener for max results, max downloads, download path and lyrics path.
 * onPreferenceChange copies each new value into the summary and returns true so the change is
 * saved.
 */
package ghor.apps.musicjunk.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import ghor.apps.musicjunk.R;

public class SettingsActivity extends PreferenceActivity
	implements Preference.OnPreferenceChangeListener
{	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		
		// For list preferences the starting summary is getEntry, the label of the chosen value,
		// not the stored value.
		ListPreference lpMaxResults = (ListPreference) 
				findPreference("max_results");
		lpMaxResults.setSummary(lpMaxResults.getEntry());
		lpMaxResults.setOnPreferenceChangeListener(this);
		
		ListPreference lpMaxDownloads = (ListPreference) 
				findPreference("max_downloads");
		lpMaxDownloads.setSummary(lpMaxDownloads.getEntry());
		lpMaxDownloads.setOnPreferenceChangeListener(this);
		
		EditTextPreference etDownloadPath = (EditTextPreference) 
				findPreference("download_path");
		// For text preferences the starting summary is the stored text itself.
		etDownloadPath.setSummary(etDownloadPath.getText());
		etDownloadPath.setOnPreferenceChangeListener(this);
		
		CheckBoxPreference cbSortByArtist = (CheckBoxPreference) 
				findPreference("sort_by_artist");		
		
		EditTextPreference etLyricsPath = (EditTextPreference) 
				findPreference("lyrics_path");
		etLyricsPath.setSummary(etLyricsPath.getText());
		etLyricsPath.setOnPreferenceChangeListener(this);
		
		CheckBoxPreference cbAutoLyrics = (CheckBoxPreference) 
				findPreference("auto_lyrics");
		
		CheckBoxPreference cbAutoAlbumArt = (CheckBoxPreference) 
				findPreference("auto_albumart");
	}

	public boolean onPreferenceChange
		(Preference preference, Object newValue) 
	{
		// The cast holds for the list and text preferences registered above, which pass their new
		// value as a string; returning true lets the preference store it.
		preference.setSummary((CharSequence) newValue);
		
		return true;
	}	
}
