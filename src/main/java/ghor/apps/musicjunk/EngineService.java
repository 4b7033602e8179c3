/*
 * Keeps one VKCore and the shared download list alive for every bound activity, and runs a
 * background loop that starts queued downloads. onCreate sets running and starts the "Download
 * Queue" thread, which checks dList every half second. onDestroy clears running, so the loop ends
 * after its current sleep. Clients reach this instance through LocalBinder.getService, and they
 * add or remove Download objects in dList while the thread iterates it.
 */
package ghor.apps.musicjunk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import ghor.apps.musicjunk.download.Download;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the search engine and the downloads. While the service runs, it starts queued downloads
 * as long as fewer than max_downloads are downloading (or about to retry).
 */
public class EngineService extends Service implements Runnable {

	public VKCore vkcore = new VKCore();
	/**
	 * A copy-on-write list lets the activity add and remove entries while the queue thread walks
	 * it, and each loop sees a fixed snapshot.
	 */
	public List<Download> dList = new CopyOnWriteArrayList<Download>();
	private final IBinder binder = new LocalBinder();
	/**
	 * Volatile so the queue thread sees onDestroy's write on its next loop check.
	 */
	private volatile boolean running;

	public class LocalBinder extends Binder {
		public EngineService getService(){
			return EngineService.this;
		}
	}

	@Override
	public void onCreate(){
		super.onCreate();
		running = true;
		new Thread(this, "Download Queue").start();
	}

	@Override
	public void onDestroy(){
		running = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent){
		return binder;
	}

	public void run(){
		while (running){
			// Read on every pass, so a change to max_downloads in the settings takes effect within
			// half a second.
			int max = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("max_downloads", "2"));
			int active = 0;
			// Failed downloads count as active too, so with max 2, one downloading and one in
			// error, no queued download starts.
			for (Download d : dList) if (d.state == Download.STATE_DOWNLOADING || d.state == Download.STATE_ERROR) active++;
			for (Download d : dList){
				if (active >= max) break;
				if (d.state == Download.STATE_IN_QUEUE){
					d.start();
					// Counted at once so this same pass stops starting downloads at the limit.
					active++;
				}
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Log.w("Music Junk", "Download Queue: "+e.toString());
			}
		}
	}
}
