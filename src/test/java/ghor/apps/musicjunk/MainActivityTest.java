/*
 * Drives MainActivity against WebStandIn and the bound EngineService. The first test checks the
 * tabs, list, banner and menu targets. The others send ACTION_SEARCH intents and check the result
 * rows, the preview intent, and the toasts for an empty search and a failed one. Searches finish
 * on another thread, so each test waits with waitForSearch before it asserts.
 */
package ghor.apps.musicjunk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.smaato.SOMA.SOMABanner;

import ghor.apps.musicjunk.download.PreviewActivity;
import ghor.apps.musicjunk.editor.EditorActivity;
import ghor.apps.musicjunk.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.WebStandIn;

public class MainActivityTest extends AppTest {

	private static Intent search(String query) {
		// Builds the same intent the system search dialog delivers to MainActivity.
		return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
	}

	@Test
	public void startShowsTabsListBannerAndMenu() {
		// setup runs create, start and resume, which binds the service and posts Refresh.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.findViewById(R.id.tvSearchTab).isSelected());
		assertEquals("Downloads", ((TextView) main.findViewById(R.id.tvDownloadsTab)).getText().toString());
		assertTrue(main.findViewById(R.id.lvMain) instanceof ListView);
		assertTrue(main.findViewById(R.id.bvMain) instanceof SOMABanner);

		// getNextStartedActivity takes the oldest started intent off the queue, so each check sees
		// the start from the click just before it.
		shadowOf(main).clickMenuItem(R.id.menu_editor);
		assertEquals(EditorActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.menu_exit);
		assertTrue(main.isFinishing());
	}

	@Test
	public void searchListsMatchingSongsAndOpensPreview() throws Exception {
		// Passing the intent to buildActivity tests the onCreate path, where the query waits for
		// the binding.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, search("rain")).setup().get();
		waitForSearch();
		ListView lvMain = (ListView) main.findViewById(R.id.lvMain);
		// Two rows, in the order the stubbed answer for "rain" lists its songs.
		assertEquals(2, lvMain.getAdapter().getCount());
		View row = lvMain.getAdapter().getView(0, null, lvMain);
		assertEquals("Summer Rain", ((TextView) row.findViewById(R.id.tvSearchTitle)).getText().toString());
		assertEquals("Northern Lights", ((TextView) row.findViewById(R.id.tvSearchArtist)).getText().toString());
		// 185 seconds formatted by Song.netToTime.
		assertEquals("3:05", ((TextView) row.findViewById(R.id.tvSearchDuration)).getText().toString());
		assertEquals("Rain Dance", ((TextView) lvMain.getAdapter().getView(1, null, lvMain).findViewById(R.id.tvSearchTitle)).getText().toString());

		// On the search tab, a click opens PreviewActivity with the song's fields.
		lvMain.performItemClick(row, 0, 0);
		Intent preview = shadowOf(main).getNextStartedActivity();
		assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals("Summer Rain", preview.getStringExtra("title"));
		assertEquals("Northern Lights", preview.getStringExtra("artist"));
		assertEquals("http://music-search.example/songs/1.mp3", preview.getStringExtra("url"));
		assertEquals(185, preview.getIntExtra("duration", 0));
	}

	@Test
	public void searchWithoutMatchShowsNotFound() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// newIntent tests the onNewIntent path, which arrives after the service is bound.
		main.newIntent(search("polka"));
		waitForSearch();
		assertEquals("Nothing found", ShadowToast.getTextOfLatestToast());
		// The old results were cleared, so the list is empty.
		assertEquals(0, ((ListView) main.get().findViewById(R.id.lvMain)).getAdapter().getCount());
	}

	@Test
	public void searchWithoutServiceShowsNetworkError() throws Exception {
		// With the server stopped the search fails, and a null result shows the network error
		// toast.
		web.stop();
		Robolectric.buildActivity(MainActivity.class, search("rain")).setup();
		waitForSearch();
		assertEquals("Network error", ShadowToast.getTextOfLatestToast());
		// Started again so that stopServices stops a running server, as it does in every other
		// test.
		web = WebStandIn.start("stubs", "target/test-keystore.p12");
	}
}
