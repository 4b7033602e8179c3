/*
 * Fetches music search results, file sizes, cover art and lyrics over HTTP. Each method opens its
 * own connections and turns any failure into a logged fallback value rather than an exception.
 * Searching takes two steps: getSearchEngine asks a link service, signed with an MD5 hash, for a
 * URL, and searchMusic then reads JSON from that URL. getThumb and getLyrics find their data in
 * text responses by plain string matching, and no state is kept between calls.
 */
package ghor.apps.musicjunk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import ghor.apps.musicjunk.search.Song;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VKCore {
	
	/**
	 * Returns the first line of the link service's reply as the search URL. On failure it returns
	 * "Invalid ID", which makes the URL constructor in searchMusic throw, so the search yields
	 * null.
	 */
	private String getSearchEngine(String query, String max_results){
		String link;
		DataInputStream dis = null;
		try {
			// the request is signed with an MD5 hash of salt, query and count
			URL url = new URL("https://music-search.example/get_link?query="
					+URLEncoder.encode(query) + "&count="+max_results
					+"&hash="+MD5("YOUR_SALT"+query + max_results));
			URLConnection ucon = url.openConnection();
			ucon.setConnectTimeout(15000);
			ucon.setReadTimeout(15000);
			dis = new DataInputStream(ucon.getInputStream());
			link = dis.readLine();
		} catch (Exception e) {
			Log.e("Music Junk", "getSearchEngine error");
			link = "Invalid ID";
		} finally {
			if (dis != null) try {dis.close();} catch (Exception e) {Log.w("Music Junk", "getSearchEngine close: "+e.toString());}
		}
		return link;
	}
	
	/**
	 * Returns null rather than an empty list on any network or parse failure, so callers can tell
	 * an error from no results. Each response line is parsed as its own JSON object holding a
	 * "response" array.
	 */
	public ArrayList<Song> searchMusic (String query, String max_results){
		ArrayList<Song> result = new ArrayList<Song>();
		String input;
		JSONArray array_json;
		BufferedReader br = null;
		try {
			URL url = new URL(getSearchEngine(query, max_results));
			URLConnection ucon = url.openConnection();
			ucon.setConnectTimeout(15000);
			ucon.setReadTimeout(15000);
			br = new BufferedReader(new InputStreamReader(ucon.getInputStream()));
			while ((input = br.readLine())!=null)
	        {
				array_json = new JSONObject(input).getJSONArray("response");
				// Starts at index 1, so the first element of "response" is skipped. Each later
				// element must be an object with an "audio" field, or the whole search fails.
				for(int i=1; i<array_json.length(); i++)
				{
					result.add(new Song(array_json.getJSONObject(i).getJSONObject("audio")));
				}
	        }
		} catch (Exception e) {
			Log.e("Music Junk", "searchMusic error");
			result = null;
		} finally {
			if (br != null) try {br.close();} catch (Exception e) {Log.w("Music Junk", "searchMusic close: "+e.toString());}
		}
		return result;
	}
	
	/**
	 * Reports Content-Length in whole kilobytes, rounded down: 5,242,880 bytes gives 5120. An
	 * unknown length of -1 also gives 0 by integer division, the same value returned on error.
	 */
	public int getSize(String link){
		int size;
		try {
			URL url = new URL(link);
			URLConnection ucon = url.openConnection();
			ucon.setConnectTimeout(15000);
		    ucon.setReadTimeout(15000);
			size = ucon.getContentLength()/ 1024;
		} catch (Exception e) {
			Log.e("Music Junk", "getSize: "+e.toString());
			size = 0;
	
		}
		return size;
	}
	
	public Bitmap getThumb(String artist, String title){
		String str;
		Bitmap image=null;
		BufferedReader in = null;
		try{
			URL url = new URL("http://ws.audioscrobbler.com/2.0/?method=track.getinfo&api_key=YOUR_LASTFM_API_KEY&artist="+URLEncoder.encode(artist)+"&track="+URLEncoder.encode(title));
			in = new BufferedReader(
			new InputStreamReader(url.openStream()));
			// The first line holding the large image tag wins. The text between its first ">" and
			// "</image>" is taken as the image URL.
			while ((str = in.readLine()) != null) {
				  if (str.contains("<image size=\"large\">")){
					  str = str.substring(str.indexOf(">")+1, str.indexOf("</image>"));
					  break;
				  }
			}
			in.close();
			// If no such line was found, str is null here and the URL constructor throws, so the
			// method logs and returns null.
			InputStream is = new URL(str).openStream();
			image = BitmapFactory.decodeStream(is);
			is.close();
			}
			catch (Exception e){
				Log.w("Music Junk", "getThumb: "+e.toString());
			}
			finally {
				if (in != null) try {in.close();} catch (Exception e) {Log.w("Music Junk", "getThumb close: "+e.toString());}
			}
		return image;
	}
	
	/**
	 * Needs two requests. The first page holds a getContent call, and its four quoted arguments
	 * are sent on to the content page together with a Referer header. Returns null on failure, and
	 * "" when the extracted text is under 10 characters.
	 */
	public String getLyrics(String artist, String title){
		String str, value;
		String param[] = new String[4];
		String lyrics = new String();
		BufferedReader in = null;
		try{
			URL url = new URL("http://www.lyricsplugin.com/wmplayer03/plugin/?artist="+URLEncoder.encode(artist, "UTF-8")+"&title="+URLEncoder.encode(title, "UTF-8"));
			URLConnection ucon = url.openConnection();
			in = new BufferedReader(
			new InputStreamReader(ucon.getInputStream()));
			// the first page only provides the parameters for the content request
			while ((str = in.readLine()) != null) {
				  if (str.contains("javascript:getContent")){
					  // For getContent('a', 'b', 'c', 'd') the cut skips "('" and stops before
					  // "')", and the split then gives a, b, c, d.
					  value = str.substring(str.indexOf("(")+2,str.indexOf("')"));
					  param = value.split("', '");
				  }
			}
			in.close();
			url = new URL("http://www.lyricsplugin.com/wmplayer03/plugin/content.php?artist="+param[0]+"&title="+param[1]+"&timestamp="+param[2]+"&foreign="+param[3]);
			ucon = url.openConnection();
			ucon.addRequestProperty ("Referer","http://www.lyricsplugin.com/wmplayer03/plugin/?artist="+param[0]+"&title="+param[1]);
			in = new BufferedReader(
				new InputStreamReader(ucon.getInputStream()));
			while ((str = in.readLine()) != null) {
				  lyrics+=str;
			}
			// 17 is the length of the opening lyrics div tag, so the text starts just after it.
			// Each "<br />" (6 characters) below becomes a newline.
			lyrics = lyrics.substring(lyrics.indexOf("<div id=\"lyrics\">")+17);
			lyrics = lyrics.substring(0, lyrics.indexOf("<div id=\"admin\">"));
			value = new String();
			while (lyrics.contains("<br />")) {
				value += '\n'+lyrics.substring(0, lyrics.indexOf("<br />"));
				lyrics = lyrics.substring(lyrics.indexOf("<br />") + 6);
			}
			value += '\n'+lyrics.replace("</div>","");
			if (value.length()<10) value = "";
			}
			catch (Exception e){
				Log.w("Music Junk", "getLyrics"+e.toString());
				value = null;
			}
			finally {
				if (in != null) try {in.close();} catch (Exception e) {Log.w("Music Junk", "getLyrics close: "+e.toString());}
			}
		return value;
	}
	
	private static String MD5(String key){
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			 m.update(key.getBytes("UTF8"));
			
			 byte s[] = m.digest();
			 String result = "";
			
			 for (int i = 0; i < s.length; i++) {
			   // OR-ing the byte with 0xFFFFFF00 forces eight hex digits, so substring(6) keeps
			   // exactly two. For example, 0x0A becomes "ffffff0a" and then "0a", which keeps the
			   // leading zero.
			   result += Integer.toHexString((0x000000FF & s[i]) | 0xFFFFFF00).substring(6);
			 }
			 return result;
		} 
		catch (Exception e) {
			return null;
		}
	}

}
