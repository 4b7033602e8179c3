/*
 * Holds the fields of one search result, built from values or from a JSON object, and formats
 * durations for display.
 */
package ghor.apps.musicjunk.search;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One song of the search service. duration is in seconds, size in kb and bitrate in kbps; size,
 * bitrate, albumart and lyrics are filled later by the preview.
 */
public class Song {

	public String title, artist, url, lyrics;
	public int duration, size, bitrate;
	public Bitmap albumart;

	public Song(String title, String artist, String url, int duration){
		this.title = title;
		this.artist = artist;
		this.url = url;
		this.duration = duration;
	}

	/**
	 * Reads the "audio" object of a search answer.
	 */
	public Song(JSONObject audio) throws JSONException{
		// getString and getInt throw JSONException when a key is missing, so one bad entry fails
		// this constructor.
		this(audio.getString("title"), audio.getString("artist"), audio.getString("url"), audio.getInt("duration"));
	}

	/**
	 * Seconds as m:ss, so 185 gives 3:05.
	 */
	public static String netToTime(int seconds){
		// Minutes have no upper bound, so 3725 gives 62:05, and the seconds are always padded to
		// two digits.
		return seconds / 60 + ":" + String.format("%02d", seconds % 60);
	}
}
