/*
 * Tests downloads end to end. Download objects go into the bound engine's dList, either directly
 * or through PreviewActivity's download button, and the queue thread starts them against
 * WebStandIn. The tests check the files on external storage, the limit set by max_downloads, and
 * the rows the downloads tab shows for finished, failed and cancelled downloads. States change on
 * other threads, so every check polls with waitFor.
 */
package ghor.apps.musicjunk.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import de.vdheide.mp3.MP3File;

import ghor.apps.musicjunk.AppTest;
import ghor.apps.musicjunk.MainActivity;
import ghor.apps.musicjunk.R;
import ghor.apps.musicjunk.search.Song;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppTest {

	static File sd(String path) {
		// Paths are relative to Robolectric's external storage directory.
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	static void settings(String key, Object value) {
		// Booleans are stored as booleans and everything else as strings, matching how
		// EngineService reads max_downloads with getString; commit writes before the test goes on.
		if (value instanceof Boolean) PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, (Boolean) value).commit();
		else PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, (String) value).commit();
	}

	Download queue(String title, String artist, String url) {
		// Adding to dList is all the queue thread needs: it picks the download up within half a
		// second.
		Download d = new Download(new Song(title, artist, url, 40), "/Music/", "/Music/Lyrics/", false);
		engine.dList.add(d);
		return d;
	}

	static String row(MainActivity main, int position) {
		ListView lvMain = (ListView) main.findViewById(R.id.lvMain);
		// Builds a fresh row and reads its status text, the one DownloadAdapter sets.
		return ((TextView) lvMain.getAdapter().getView(position, null, lvMain).findViewById(R.id.tvDownloadProgress)).getText().toString();
	}

	@Test
	public void downloadFromPreviewSavesFileLyricsAndArt() throws Exception {
		// All four settings are stored before the preview opens, so the download it adds uses
		// them.
		settings("sort_by_artist", true);
		settings("auto_lyrics", true);
		settings("auto_albumart", true);
		settings("download_path", "/Songs/");
		PreviewActivity p = PreviewActivityTest.open("Summer Rain", "Northern Lights", PreviewActivityTest.URL, 185);
		p.findViewById(R.id.btDownload).performClick();
		assertEquals("Download added", ShadowToast.getTextOfLatestToast());
		assertTrue(p.isFinishing());
		// The preview's download button put this download first in dList.
		Download d = engine.dList.get(0);
		waitFor(() -> d.state == Download.STATE_FINISHED);

		// With sort_by_artist the file goes into an artist folder under download_path and is named
		// artist, then title.
		File file = sd("Songs/Northern Lights/Northern Lights - Summer Rain.mp3");
		// 2953194 divided by 1024 truncates to the 2883 kb that PreviewActivityTest expects.
		assertEquals(2953194, d.size);
		// The saved file must be longer than the transferred size, and the next line checks that
		// it holds a picture tag.
		assertTrue(file.length() > d.size);
		assertNotNull(new MP3File(file.getPath()).getPicture().getBinaryContent());
		// The lyrics go to /Music/Lyrics/ even though download_path was changed.
		assertTrue(sd("Music/Lyrics/Northern Lights - Summer Rain.txt").isFile());

		// A new MainActivity binds the same engine, so its downloads tab lists this finished
		// download.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tvDownloadsTab).performClick();
		assertEquals("Complete", row(main, 0));
	}

	@Test
	public void secondDownloadWaitsForTheFirstWithMaxOne() throws Exception {
		settings("max_downloads", "1");
		Download first = queue("Winter Road", "Northern Lights", "http://music-search.example/songs/3.mp3");
		Download second = queue("Rain Dance", "Velvet Lane", "http://music-search.example/songs/2.mp3");
		waitFor(() -> first.state == Download.STATE_DOWNLOADING);
		// With its one slot taken, the queue thread leaves the second download in the queue.
		assertEquals(Download.STATE_IN_QUEUE, second.state);
		waitFor(() -> second.state == Download.STATE_FINISHED);
		// The second download can start only once the first is no longer downloading or in error.
		assertEquals(Download.STATE_FINISHED, first.state);
		// Without auto tags, the file length equals the transferred size.
		assertEquals(second.size, sd("Music/Velvet Lane - Rain Dance.mp3").length());
	}

	@Test
	public void downloadsTabShowsFailuresAndCancelsADownload() throws Exception {
		// With three slots, all three downloads start on the same pass.
		settings("max_downloads", "3");
		Download missing = queue("Gone", "Nobody", "http://music-search.example/songs/9.mp3");
		// An artist that holds path parts must fail with the wrong-symbols error and write no
		// file.
		Download outside = queue("Escape", "../..", PreviewActivityTest.URL);
		Download running = queue("Summer Rain", "Northern Lights", PreviewActivityTest.URL);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tvDownloadsTab).performClick();
		// Each download waits two seconds before its request, so this cancels before the transfer.
		waitFor(() -> running.state == Download.STATE_DOWNLOADING);
		ListView lvMain = (ListView) main.findViewById(R.id.lvMain);
		// Position 2 is the running download, the third entry in dList.
		lvMain.performItemClick(null, 2, 2);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// Yes removes the download from dList and marks it cancelled.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> engine.dList.size() == 2);
		// Joining the thread with this name waits until the cancelled download has ended, so the
		// missing file is a final result.
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("Summer Rain - Northern Lights.mp3")) t.join();
		assertFalse(sd("Music/Northern Lights - Summer Rain.mp3").exists());

		waitFor(() -> missing.state == Download.STATE_CRITICAL_ERROR && outside.state == Download.STATE_CRITICAL_ERROR);
		// Once the cancelled entry is removed, the two failures fill rows 0 and 1, with texts
		// taken from ERROR_TEXT.
		assertEquals("Failed: file not found", row(main, 0));
		assertEquals("Failed: wrong symbols in the name", row(main, 1));
		// The file name built from "../.." was never written.
		assertFalse(sd("../.. - Escape.mp3").exists());
	}
}
