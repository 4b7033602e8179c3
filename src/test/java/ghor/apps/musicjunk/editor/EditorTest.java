/*
 * Tests the file editor screens on Robolectric's external storage. EditorActivity's grid lists
 * folders and mp3 files, goes up through "..", opens TagEditorActivity for an mp3, and rescans
 * from its menu. TagEditorActivity shows existing ID3 tags and art, writes edited tags back, and
 * closes on cancel or on a file it cannot read. song() gives each test a real MP3 from WebStandIn,
 * and MP3File both prepares tags and checks what was written.
 */
package ghor.apps.musicjunk.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import de.vdheide.mp3.MP3File;
import de.vdheide.mp3.TagContent;

import ghor.apps.musicjunk.AppTest;
import ghor.apps.musicjunk.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class EditorTest extends AppTest {

	/** A real MP3 of the web stand-in, saved under path on external storage. */
	static File song(String path) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		// Creates missing folders, so nested paths such as Albums/a.mp3 work.
		file.getParentFile().mkdirs();
		try (InputStream in = new URL("http://music-search.example/songs/3.mp3").openStream()) {
			// Files.copy throws if the target exists, so each path can be used once per test.
			Files.copy(in, file.toPath());
		}
		return file;
	}

	static List<String> names(GridView grid) {
		List<String> names = new ArrayList<String>();
		// Reads the adapter's items and not the views, so names are checked even where no view is
		// laid out.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) names.add((String) grid.getAdapter().getItem(i));
		return names;
	}

	static int icon(GridView grid, int position) {
		ImageView iv = (ImageView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.ivEditor);
		// The resource id the icon was created from tells folder and mp3 apart.
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void browsesFoldersAndMp3sUpAndDownAndRescans() throws Exception {
		song("Albums/a.mp3");
		// A text file at the top level checks that the grid leaves out files other than mp3s while
		// it lists folders.
		new File(Environment.getExternalStorageDirectory(), "notes.txt").createNewFile();
		EditorActivity e = Robolectric.buildActivity(EditorActivity.class).setup().get();
		GridView grid = (GridView) e.findViewById(R.id.gwEditor);
		assertTrue(names(grid).contains("Albums"));
		assertTrue(!names(grid).contains("notes.txt"));

		grid.performItemClick(null, names(grid).indexOf("Albums"), 0);
		// Inside a folder, ".." comes first, then the mp3s.
		assertEquals(List.of("..", "a.mp3"), names(grid));
		// ".." holds no ".mp3", so it gets the folder icon.
		assertEquals(R.drawable.folder, icon(grid, 0));
		assertEquals(R.drawable.mp3, icon(grid, 1));
		grid.performItemClick(null, 1, 0);
		Intent tags = shadowOf(e).getNextStartedActivity();
		assertEquals(TagEditorActivity.class.getName(), tags.getComponent().getClassName());
		// shortname carries the bare file name.
		assertEquals("a.mp3", tags.getStringExtra("shortname"));
		// ".." goes back up to the top level.
		grid.performItemClick(null, 0, 0);
		assertTrue(names(grid).contains("Albums"));

		// The rescan item has id 0 in the options menu.
		shadowOf(e).clickMenuItem(0);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// A rescan is seen as the last broadcast the application sent.
		assertEquals(Intent.ACTION_MEDIA_MOUNTED, sent.get(sent.size() - 1).getAction());
	}

	static TagEditorActivity open(File file) {
		// filename carries the full path and shortname the bare name.
		return Robolectric.buildActivity(TagEditorActivity.class, new Intent()
			.putExtra("filename", file.getPath()).putExtra("shortname", file.getName())).setup().get();
	}

	static String text(TagEditorActivity t, int id) {
		return ((EditText) t.findViewById(id)).getText().toString();
	}

	@Test
	public void tagEditorShowsTagsAndWritesNewOnes() throws Exception {
		File file = song("tagged.mp3");
		MP3File mp3 = new MP3File(file.getPath());
		TagContent picture = new TagContent();
		picture.setContent(Files.readAllBytes(new File("stubs/art.png").toPath()));
		picture.setType("image/png");
		mp3.setPicture(picture);
		TagContent artist = new TagContent();
		artist.setContent("Northern Lights");
		mp3.setArtist(artist);
		// update writes the picture and artist into the file before the editor reads it.
		mp3.update();

		TagEditorActivity t = open(file);
		assertEquals("Northern Lights", text(t, R.id.edTagArist));
		// The 64-pixel art.png from the stubs comes back from the file's picture tag.
		assertEquals(64, ((BitmapDrawable) ((ImageView) t.findViewById(R.id.ivAlbumArt)).getDrawable()).getBitmap().getWidth());
		((EditText) t.findViewById(R.id.edTagArist)).setText("Southern Lights");
		((EditText) t.findViewById(R.id.edTagAlbum)).setText("Seasons");
		((EditText) t.findViewById(R.id.edTagSong)).setText("Winter Road");
		t.findViewById(R.id.btTagApply).performClick();
		// Tags are written off the main thread, and the editor finishes once they are done.
		waitFor(() -> t.isFinishing());
		assertEquals("Tags written", ShadowToast.getTextOfLatestToast());
		// Read from the file again, so the check sees what is on disk.
		MP3File written = new MP3File(file.getPath());
		assertEquals("Southern Lights", written.getArtist().getTextContent());
		assertEquals("Seasons", written.getAlbum().getTextContent());
		assertEquals("Winter Road", written.getTitle().getTextContent());

		TagEditorActivity cancelled = open(file);
		cancelled.findViewById(R.id.btTagCancel).performClick();
		// Cancel closes the editor without writing.
		assertTrue(cancelled.isFinishing());
	}

	@Test
	public void fileThatHoldsNoMp3ShowsReadError() throws Exception {
		File bad = new File(Environment.getExternalStorageDirectory(), "bad.mp3");
		// Plain text under an mp3 name, so the tag reader fails.
		Files.write(bad.toPath(), "not music".getBytes());
		// The editor closes while it is being created, after showing the read error.
		assertTrue(open(bad).isFinishing());
		assertEquals("Error while reading the file", ShadowToast.getTextOfLatestToast());
	}
}
