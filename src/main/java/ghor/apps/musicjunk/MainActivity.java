/*
 * Runs the main screen: two tabs share one list, showing either search results or the service's
 * download list. onCreate binds EngineService, and a search intent stores its query. search() runs
 * the query only once the binding has set engine, so a query that arrives first is replayed from
 * onServiceConnected. SearchTask searches off the main thread behind a progress dialog and refills
 * the list the search adapter wraps. While the activity is resumed, Refresh redraws the downloads
 * tab every second, and tapping a queued or running download offers to cancel it.
 */
package ghor.apps.musicjunk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.smaato.SOMA.SOMABanner;

import ghor.apps.musicjunk.download.Download;
import ghor.apps.musicjunk.download.PreviewActivity;
import ghor.apps.musicjunk.editor.EditorActivity;
import ghor.apps.musicjunk.search.Song;
import ghor.apps.musicjunk.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements AdapterView.OnItemClickListener
{
	static final int DIALOG_SEARCHING = 0;
	static final int DIALOG_CANCEL = 1;

	// The error code of a failed download is the index of its text.
	static final int[] ERROR_TEXT = {R.string.code_not_found, R.string.code_no_sd, R.string.code_no_space,
		R.string.code_wrong_symbols, R.string.code_unknown, R.string.code_unknown};

	private SOMABanner bvMain;
	private TextView tvSearchTab, tvDownloadsTab;
	private ListView lvMain;

	private EngineService engine;
	/**
	 * The search adapter wraps this very list, so results are cleared and refilled in place and
	 * never replaced.
	 */
	private ArrayList<Song> results = new ArrayList<Song>();
	private SearchAdapter searchAdapter;
	/**
	 * Stays null until the service is bound, because it wraps the service's dList.
	 */
	private DownloadAdapter downloadAdapter;
	private boolean showDownloads;
	// A query waits here until the service is bound.
	private String query;
	private Download selected;
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		SOMABanner.setPubID("YOUR_SOMA_PUB_ID");
		SOMABanner.setAdID("YOUR_SOMA_AD_ID");
		bvMain = (SOMABanner) findViewById(R.id.bvMain);

		tvSearchTab = (TextView) findViewById(R.id.tvSearchTab);
		tvSearchTab.setOnClickListener(TabClick);
		tvDownloadsTab = (TextView) findViewById(R.id.tvDownloadsTab);
		tvDownloadsTab.setOnClickListener(TabClick);
		findViewById(R.id.btSearch).setOnClickListener(SearchClick);

		lvMain = (ListView) findViewById(R.id.lvMain);
		lvMain.setOnItemClickListener(this);
		searchAdapter = new SearchAdapter();
		// Before the binding, downloadAdapter is still null, so only the search tab can show here.
		showTab(false);

		// Binding is asynchronous: engine stays null until onServiceConnected runs.
		bindService(new Intent(this, EngineService.class), conn, BIND_AUTO_CREATE);
		// A launch that carries a search stores the query here, and the search itself waits for
		// the binding.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Stored so that getIntent returns the latest search intent and not the launch intent.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		bvMain.setHideWhenError(false);
		bvMain.setAutoRefresh(true);
		bvMain.setAnimationOn(false);
		bvMain.setFontColor(Color.BLACK);
		bvMain.fetchDrawableOnThread();
		bvMain.nextAd(30);
	}

	@Override
	protected void onStop()
	{
		bvMain.setAutoRefresh(false);
		super.onStop();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Starts the one-second refresh loop; onPause removes it so it never runs while the screen
		// is hidden.
		handler.post(Refresh);
	}

	@Override
	protected void onPause()
	{
		handler.removeCallbacks(Refresh);
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unbindService(conn);
	}

	private void handleIntent(Intent intent)
	{
		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			query = intent.getStringExtra(SearchManager.QUERY);
			search();
		}
	}

	private void search()
	{
		// The query is kept when engine is null, so onServiceConnected can call this again and run
		// it.
		if (engine == null || query == null) return;
		// max_results goes to the engine as the stored string, with "20" as the default.
		new SearchTask().execute(query, PreferenceManager.getDefaultSharedPreferences(this).getString("max_results", "20"));
		// Cleared so that a later reconnect does not run the same query a second time.
		query = null;
	}

	private void showTab(boolean downloads)
	{
		showDownloads = downloads;
		tvSearchTab.setSelected(!downloads);
		tvDownloadsTab.setSelected(downloads);
		lvMain.setAdapter(downloads ? downloadAdapter : searchAdapter);
	}

	private class SearchTask extends AsyncTask<String, Void, ArrayList<Song>>
	{
		@Override
		protected void onPreExecute()
		{
			showDialog(DIALOG_SEARCHING);
		}

		@Override
		protected ArrayList<Song> doInBackground(String... params)
		{
			// Runs on a worker thread; params are the query and the max_results string, in the
			// order execute passed them.
			return engine.vkcore.searchMusic(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(ArrayList<Song> result)
		{
			dismissDialog(DIALOG_SEARCHING);
			results.clear();
			// A null result means the request failed and an empty one means nothing matched; in
			// both cases the old results are already gone.
			if (result == null) Toast.makeText(MainActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
			else if (result.isEmpty()) Toast.makeText(MainActivity.this, R.string.not_found, Toast.LENGTH_SHORT).show();
			else results.addAll(result);
			searchAdapter.notifyDataSetChanged();
			// Switches back to the search tab so the new results can be seen, even if the
			// downloads tab was open.
			showTab(false);
		}
	}

	private class SearchAdapter extends ArrayAdapter<Song>
	{
		SearchAdapter()
		{
			super(MainActivity.this, R.layout.search_item, results);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent)
		{
			// A recycled row from the list is reused and only its texts are replaced.
			if (v == null) v = getLayoutInflater().inflate(R.layout.search_item, parent, false);
			Song song = getItem(position);
			((TextView) v.findViewById(R.id.tvSearchTitle)).setText(song.title);
			((TextView) v.findViewById(R.id.tvSearchArtist)).setText(song.artist);
			((TextView) v.findViewById(R.id.tvSearchDuration)).setText(Song.netToTime(song.duration));
			return v;
		}
	}

	private class DownloadAdapter extends ArrayAdapter<Download>
	{
		DownloadAdapter(List<Download> downloads)
		{
			super(MainActivity.this, R.layout.download_item, downloads);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent)
		{
			if (v == null) v = getLayoutInflater().inflate(R.layout.download_item, parent, false);
			Download d = getItem(position);
			((TextView) v.findViewById(R.id.tvDownloadTitle)).setText(d.song.artist + " - " + d.song.title);
			ProgressBar pb = (ProgressBar) v.findViewById(R.id.pbDownloadProgress);
			// The bar uses size as its max and progress as its position, both in the same raw
			// unit.
			pb.setMax(d.size);
			pb.setProgress(d.progress);
			String state;
			if (d.state == Download.STATE_FINISHED) state = getString(R.string.download_complete);
			else if (d.state == Download.STATE_CRITICAL_ERROR) state = getString(R.string.download_failure) + ": " + getString(ERROR_TEXT[d.error]);
			else state = getString(R.string.downloading) + ": " + d.progress / 1024 + " / " + d.kilosize + " kb";
			((TextView) v.findViewById(R.id.tvDownloadProgress)).setText(state);
			return v;
		}
	}

	// Keeps the downloads tab current while the screen shows.
	Runnable Refresh = new Runnable()
	{
		public void run()
		{
			// Only the downloads tab changes by itself, because the queue thread moves those
			// downloads on; the search list changes only in onPostExecute.
			if (showDownloads && downloadAdapter != null) downloadAdapter.notifyDataSetChanged();
			// Reposts itself every second until onPause removes it.
			handler.postDelayed(this, 1000);
		}
	};

	View.OnClickListener TabClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The tab view that was clicked decides the tab; any view other than the downloads tab
			// selects search.
			showTab(v == tvDownloadsTab);
		}
	};

	View.OnClickListener SearchClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Opens the system search dialog, and its ACTION_SEARCH intent comes back through
			// onNewIntent.
			onSearchRequested();
		}
	};

	public void onItemClick(AdapterView<?> list, View v, int position, long id)
	{
		if (showDownloads)
		{
			selected = (Download) list.getItemAtPosition(position);
			// Finished, failed and cancelled downloads get no dialog; selected is kept for the
			// dialog's yes button.
			if (selected.state == Download.STATE_IN_QUEUE || selected.state == Download.STATE_DOWNLOADING) showDialog(DIALOG_CANCEL);
		}
		else
		{
			Song song = (Song) list.getItemAtPosition(position);
			// The preview screen gets the song as separate extras, with duration in seconds.
			startActivity(new Intent(this, PreviewActivity.class)
				.putExtra("title", song.title)
				.putExtra("artist", song.artist)
				.putExtra("url", song.url)
				.putExtra("duration", song.duration));
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Activity builds each dialog once per id and then reuses it, so the yes button reads
		// selected when clicked and never keeps an old download.
		switch (id)
		{
			case DIALOG_SEARCHING:
				ProgressDialog sDialog = new ProgressDialog(this);
				sDialog.setMessage(getString(R.string.searching));
				return sDialog;
			case DIALOG_CANCEL:
				return new AlertDialog.Builder(this)
					.setMessage(R.string.cancel_request)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// A running download deletes its partial file when it sees the state.
							engine.dList.remove(selected);
							selected.state = Download.STATE_CANCELLED;
							downloadAdapter.notifyDataSetChanged();
						}
					})
					.setNegativeButton(R.string.no, null)
					.create();
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_editor:
				startActivity(new Intent(this, EditorActivity.class));
				return true;
			case R.id.menu_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
			case R.id.menu_exit:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private ServiceConnection conn = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			engine = ((EngineService.LocalBinder) service).getService();
			// The adapter wraps the service's own list, so downloads the queue thread moves on
			// show up at the next refresh.
			downloadAdapter = new DownloadAdapter(engine.dList);
			// Applied again so that the downloads tab, if it was chosen before the binding, gets
			// its adapter in place of null.
			showTab(showDownloads);
			// Runs any query that came in before the binding.
			search();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Any later search now waits, because search() needs engine.
			engine = null;
		}
	};
}
