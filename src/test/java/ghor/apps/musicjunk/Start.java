/*
 * Prints a text picture of the main screen. After setup, an ACTION_SEARCH built from the search
 * property is sent through newIntent and awaited. Then the title line shows both tabs, with the
 * selected one in square brackets and the search button in angle brackets. After it come one line
 * per list row and the latest toast.
 */
package ghor.apps.musicjunk;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test (the normal run leaves it out): runs the web stand-in and MainActivity in
 * Robolectric with EngineService bound, sends -Dsearch=WORDS as the search dialog does, then
 * prints what the main screen shows.
 */
public class Start extends AppTest {

	@Test
	public void start() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// Without -Dsearch, only the start screen, with its empty list, is printed.
		if (System.getProperty("search") != null) {
			controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, System.getProperty("search")));
			waitForSearch();
		}
		TextView search = (TextView) main.findViewById(R.id.tvSearchTab), downloads = (TextView) main.findViewById(R.id.tvDownloadsTab);
		System.out.println("== " + main.getTitle() + ": " + (search.isSelected() ? "[" + search.getText() + "]" : search.getText()) + " "
			+ (downloads.isSelected() ? "[" + downloads.getText() + "]" : downloads.getText()) + " <" + ((TextView) main.findViewById(R.id.btSearch)).getText() + ">");
		ListView lvMain = (ListView) main.findViewById(R.id.lvMain);
		// Each row is built fresh with no recycled view, then flattened by texts.
		for (int i = 0; i < lvMain.getAdapter().getCount(); i++) System.out.println(" " + texts(lvMain.getAdapter().getView(i, null, lvMain)));
		// The toast line appears only after a search that found nothing or failed.
		if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}

	private static String texts(View view) {
		// A TextView ends the walk, and a group joins its children depth first, so a row of two
		// TextViews holding A and B prints "A | B | ".
		if (view instanceof TextView) return ((TextView) view).getText() + " | ";
		String texts = "";
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts += texts(((ViewGroup) view).getChildAt(i));
		return texts;
	}
}
