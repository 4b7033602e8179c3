/*
 * Checks PreviewActivity against WebStandIn: opened with song extras, it fills in the title,
 * duration, size, bitrate, art and lyrics from background tasks, and its buttons save lyrics, copy
 * them, share, download and play. open is shared with DownloadTest. It returns only after the
 * lyrics and size fields have left their "fetching" texts, so the assertions see final values.
 */
package ghor.apps.musicjunk.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ghor.apps.musicjunk.AppTest;
import ghor.apps.musicjunk.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class PreviewActivityTest extends AppTest {

	/**
	 * The first stubbed song, which has both lyrics and art.
	 */
	static final String URL = "http://music-search.example/songs/1.mp3";

	static PreviewActivity open(String title, String artist, String url, int duration) throws Exception {
		PreviewActivity p = Robolectric.buildActivity(PreviewActivity.class, new Intent()
			.putExtra("title", title).putExtra("artist", artist).putExtra("url", url).putExtra("duration", duration)).setup().get();
		// Both background results have arrived once neither field shows its fetching text.
		waitFor(() -> !text(p, R.id.tvPreviewLyrics).startsWith("Fetching") && !text(p, R.id.tvPreviewSize).contains("fetching"));
		return p;
	}

	static String text(PreviewActivity p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	static int artWidth(PreviewActivity p) {
		return ((BitmapDrawable) ((ImageView) p.findViewById(R.id.ivAlbumArt)).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void showsSizeBitrateArtAndLyricsThenSavesCopiesAndShares() throws Exception {
		PreviewActivity p = open("Summer Rain", "Northern Lights", URL, 185);
		assertEquals("Northern Lights - Summer Rain", text(p, R.id.tvPreviewTitle));
		// 185 seconds formatted by Song.netToTime.
		assertEquals("Duration: 3:05", text(p, R.id.tvPreviewDuration));
		// 2953194 bytes divided by 1024 truncates to 2883.
		assertEquals("Size: 2883 kb", text(p, R.id.tvPreviewSize));
		assertEquals("Bitrate: 128 kbps", text(p, R.id.tvPreviewBitrate));
		String lyrics = "\nSummer rain is falling\non the empty street\nand I hear you calling";
		assertEquals(lyrics, text(p, R.id.tvPreviewLyrics));
		// The fetched art is 64 pixels wide, so it can be told apart from the 128-pixel image that
		// stays when none is found.
		assertEquals(64, artWidth(p));

		p.findViewById(R.id.btSaveLyrics).performClick();
		assertEquals("Lyrics saved", ShadowToast.getTextOfLatestToast());
		// The file is named title, then artist, the reverse of the order shown on screen.
		File saved = new File(Environment.getExternalStorageDirectory(), "/Music/Lyrics/Summer Rain - Northern Lights.txt");
		assertEquals(lyrics, new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

		p.findViewById(R.id.btCopyLyrics).performClick();
		assertEquals(lyrics, ((ClipboardManager) p.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		p.findViewById(R.id.btShare).performClick();
		Intent share = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text quotes the screen title.
		assertEquals("\"Northern Lights - Summer Rain\" found with Music Junk", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void songWithoutLyricsOrArtKeepsDefaults() throws Exception {
		PreviewActivity p = open("Rain Dance", "Velvet Lane", "http://music-search.example/songs/2.mp3", 62);
		// The tasks run one after another, so the art's answer came before the lyrics'.
		assertEquals(128, artWidth(p));
		assertEquals("Nothing found", text(p, R.id.tvPreviewLyrics));
		// Without lyrics, both lyrics buttons are hidden.
		assertEquals(View.GONE, p.findViewById(R.id.btSaveLyrics).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.btCopyLyrics).getVisibility());
	}

	@Test
	public void playShowsSeekBarSeeksAndSecondTapStops() throws Exception {
		// Registers a 185000 ms track for the URL so that Robolectric's player can play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(185000, 0));
		PreviewActivity p = open("Summer Rain", "Northern Lights", URL, 185);
		p.findViewById(R.id.btPreview).performClick();
		waitFor(() -> p.mp.isPlaying());
		assertEquals(View.VISIBLE, p.sbPlayer.getVisibility());
		assertEquals(R.drawable.btn_pause, shadowOf(((ImageView) p.btPreview).getDrawable()).getCreatedFromResId());

		p.sbPlayer.setProgress(50);
		// setProgress alone never reports a finished drag, so the test calls the listener itself.
		p.onStopTrackingTouch(p.sbPlayer);
		// 92500 ms is half of 185000, matching progress 50 on a 100-step bar.
		waitFor(() -> p.mp.getCurrentPosition() == 92500);

		p.findViewById(R.id.btPreview).performClick();
		assertNull(p.mp);
		assertEquals(View.GONE, p.sbPlayer.getVisibility());
		// The second tap sets the play icon back and hides the bar.
		assertEquals(R.drawable.btn_play, shadowOf(((ImageView) p.btPreview).getDrawable()).getCreatedFromResId());
	}
}
