/*
 * Shows one song passed in by intent extras, streams a preview of it, and offers share, download
 * and lyrics actions. onCreate fills in the title and duration and binds EngineService. Once the
 * binding arrives, three background tasks fetch the size, cover image and lyrics through
 * engine.vkcore and store them on the shared song object. Preview playback uses the single
 * MediaPlayer held in mp, whose callbacks and a polling thread drive the seek bar, and stopPlayer
 * is the shared path that hides the bar and releases the player. The download button hands the
 * enriched song to the engine's download list and closes the screen.
 */
package ghor.apps.musicjunk.download;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ghor.apps.musicjunk.EngineService;
import ghor.apps.musicjunk.R;
import ghor.apps.musicjunk.search.Song;

public class PreviewActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, SeekBar.OnSeekBarChangeListener
{
	/**
	 * Built once in onCreate; the fetch tasks later fill in size, bitrate, albumart and lyrics on
	 * this same object.
	 */
	private Song song = null;
	/**
	 * Non-null while a preview is preparing or playing, and PreviewClick uses that to choose
	 * between starting and stopping.
	 */
	MediaPlayer mp;
	/**
	 * Track length reported by the player in onPrepared; it stays 0 until then.
	 */
	int duration;

	TextView tvPreviewTitle, tvPreviewDuration, tvPreviewBitrate, tvPreviewSize, tvPreviewLyrics;
	ImageView ivAlbumArt;
	ImageButton btShare, btDownload, btPreview;
	Button btCopyLyrics, btSaveLyrics;
	SeekBar sbPlayer;
	Thread tPlayer;

	private EngineService engine;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_activity);

		// A missing duration extra becomes 0.
		song = new Song(getIntent().getStringExtra("title"),getIntent().getStringExtra("artist"), getIntent().getStringExtra("url"), getIntent().getIntExtra("duration", 0));

		tvPreviewTitle = (TextView) findViewById(R.id.tvPreviewTitle);
		tvPreviewTitle.setText(song.artist + " - " + song.title);

		tvPreviewDuration = (TextView) findViewById(R.id.tvPreviewDuration);
		tvPreviewDuration.setText(getString(R.string.duration) + ": " + Song.netToTime(song.duration));

		tvPreviewSize = (TextView) findViewById(R.id.tvPreviewSize);
		tvPreviewBitrate = (TextView) findViewById(R.id.tvPreviewBitrate);
		tvPreviewLyrics = (TextView) findViewById(R.id.tvPreviewLyrics);

		ivAlbumArt = (ImageView) findViewById(R.id.ivAlbumArt);

		btShare = (ImageButton) findViewById(R.id.btShare);
		btShare.setOnClickListener(ShareClick);
		btDownload = (ImageButton) findViewById(R.id.btDownload);
		btDownload.setOnClickListener(DownloadClick);
		btPreview = (ImageButton) findViewById(R.id.btPreview);
		btPreview.setOnClickListener(PreviewClick);
		btSaveLyrics = (Button) findViewById(R.id.btSaveLyrics);
		btSaveLyrics.setOnClickListener(SaveLyricsClick);
		btCopyLyrics = (Button) findViewById(R.id.btCopyLyrics);
		btCopyLyrics.setOnClickListener(CopyLyricsClick);

		sbPlayer = (SeekBar) findViewById(R.id.sbPlayer);
		sbPlayer.setOnSeekBarChangeListener(this);

		// Nothing is fetched here; the fetch tasks are started from conn once the binding
		// completes.
		bindService(new Intent(this, EngineService.class), conn, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		unbindService(conn);
		stopPlayer();
	}

	

	/**
	 * Shows a fetching placeholder, asks the engine for the size of the link, then derives a
	 * rounded bitrate from that size.
	 */
	private class SizeTask extends AsyncTask<String, Void, Integer> // Gets File size
	{
		@Override
		protected void onPreExecute()
		{
			tvPreviewSize.setText(getString(R.string.size) + ": " + getString(R.string.fetch));
			tvPreviewBitrate.setText(getString(R.string.bitrate) + ": " + getString(R.string.fetch));
		}

		@Override
		protected Integer doInBackground(String... link)
		{
			return engine.vkcore.getSize(link[0]);
		}

		@Override
		protected void onPostExecute(Integer result) 
		{
			song.size = result;
			// Raw rate is size*8/duration, then snapped to a standard band: size 4000 and duration
			// 250 give 32000/250 = 128, which lies between 96 and 160 and is stored as 128.
			int bitrate = (song.size * 8)/song.duration;
			if(bitrate>0 && bitrate<96) song.bitrate = 64;
			else if(bitrate>96 && bitrate<160) song.bitrate = 128;
			else if(bitrate>160 && bitrate<224) song.bitrate = 192;
			else if(bitrate>224 && bitrate<288) song.bitrate = 256;
			else if(bitrate>288) song.bitrate = 320;
			
			tvPreviewBitrate.setText(getString(R.string.bitrate) + ": " + song.bitrate +" kbps");
			tvPreviewSize.setText(getString(R.string.size) + ": " + song.size + " kb");
		}

	}

	/**
	 * params are artist then title; a null image leaves whatever the layout already shows.
	 */
	private class AlbumTask extends AsyncTask<String, Void, Bitmap>
	{
		@Override
		protected Bitmap doInBackground(String... params)
		{
			return engine.vkcore.getThumb(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			if (result != null)
			{
				song.albumart = result;
				ivAlbumArt.setImageBitmap(song.albumart);
			}
		}
	}

	private class LyricsTask extends AsyncTask<String, Void, String>
	{

		@Override
		protected void onPreExecute()
		{
			tvPreviewLyrics.setText(getString(R.string.lyrics_fetch));
		}

		@Override
		protected String doInBackground(String... params)
		{
			return engine.vkcore.getLyrics(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String result)
		{
			// null means the request failed, while an empty string means no lyrics were found;
			// only real lyrics reveal the save and copy buttons.
			if (result == null) tvPreviewLyrics.setText(getString(R.string.network_error));
			else if (result.isEmpty()) tvPreviewLyrics.setText(getString(R.string.not_found));
			else
			{
				song.lyrics = result;
				tvPreviewLyrics.setText(song.lyrics);
				btSaveLyrics.setVisibility(View.VISIBLE);
				btCopyLyrics.setVisibility(View.VISIBLE);
			}
		}
	}

	View.OnClickListener PreviewClick = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// A second tap while a player exists stops and releases it instead of starting
			// another.
			if (mp != null) stopPlayer();
			else
			{
				sbPlayer.setVisibility(View.VISIBLE);
				btPreview.setImageResource(R.drawable.btn_pause);
				sbPlayer.setProgress(0);
				sbPlayer.setSecondaryProgress(0);

				try
				{
					mp = new MediaPlayer();
					mp.setDataSource(song.url);
					// prepareAsync returns at once, and playback actually begins in onPrepared.
					mp.prepareAsync();
					mp.setOnBufferingUpdateListener(PreviewActivity.this);
					mp.setOnCompletionListener(PreviewActivity.this);
					mp.setOnPreparedListener(PreviewActivity.this);
					// Each start creates a new thread running dPlayer.
					tPlayer = new Thread(dPlayer, "Preview Player");
					tPlayer.start();
				} 
				catch (Exception e)
				{
					Log.e("Music Junk", e.toString());
					stopPlayer();
				}

			}
		}
	};

	Runnable dPlayer = new Runnable()
	{

		@Override
		public synchronized void run()
		{
			try
			{
				while (true)
				{
					// The isPlaying check keeps the division away from the 0 duration held before
					// onPrepared; position 30000 of duration 200000 sets progress 30000*100/200000
					// = 15.
					if (mp.isPlaying()) sbPlayer.setProgress((mp.getCurrentPosition() * 100 / duration));
					wait(1000);
				}
			} 
			catch (Exception e)
			{
				Log.w("Music Junk", e.toString());
			}
		}
	};

	View.OnClickListener ShareClick = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "\"" + song.artist + " - " + song.title + "\" " + getString(R.string.found_by)));
		}
	};

	View.OnClickListener DownloadClick = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// Playback is stopped first because the screen closes once the download is queued.
			stopPlayer();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PreviewActivity.this);
			// Fetched lyrics and cover art travel with the download only when the matching setting
			// is on; otherwise they are cleared first.
			if (!settings.getBoolean("auto_lyrics", false)) song.lyrics = null;
			if (!settings.getBoolean("auto_albumart", false)) song.albumart = null;
			
			// The default paths apply when the settings have never been saved.
			engine.dList.add(new Download(song, settings.getString("download_path", "/Music/"), settings.getString("lyrics_path", "/Music/Lyrics/"), settings.getBoolean("sort_by_artist", false)));
			Toast.makeText(PreviewActivity.this, getString(R.string.download_added), Toast.LENGTH_SHORT).show();
			PreviewActivity.this.finish();
		}
	};

	View.OnClickListener SaveLyricsClick = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// The file name puts the title before the artist, and the boolean result picks the
			// success or error toast.
			if (Download.saveLyrics(song.title + " - " + song.artist, song.lyrics, PreferenceManager.getDefaultSharedPreferences(PreviewActivity.this).getString("lyrics_path", "/Music/Lyrics/")))
			{
				Toast.makeText(PreviewActivity.this, getString(R.string.lyrics_saved), Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(PreviewActivity.this, getString(R.string.filesystem_error), Toast.LENGTH_SHORT).show();
			}
		}
	};

	View.OnClickListener CopyLyricsClick = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(song.lyrics);
			Toast.makeText(PreviewActivity.this, getString(R.string.lyrics_clipboard), Toast.LENGTH_SHORT).show();
		}
	};

	private ServiceConnection conn = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is EngineService's local binder, so the service object is used directly
			// in this process.
			engine = ((EngineService.LocalBinder) service).getService();
			// These tasks all call engine.vkcore, so they start only after the service is bound.
			new SizeTask().execute(song.url);
			new AlbumTask().execute(song.artist, song.title);
			new LyricsTask().execute(song.artist, song.title);
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Cleared so later code does not use a service that is no longer bound.
			engine = null;
		}
	};

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		// The secondary progress shows how much of the stream is buffered, in percent.
		sbPlayer.setSecondaryProgress(percent);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		stopPlayer();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// duration is stored before start so the polling thread has it by the time isPlaying turns
		// true.
		duration = mp.getDuration();
		mp.start();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		stopPlayer();
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	private void stopPlayer()
	{
		// Can be called repeatedly: the UI reset always runs, and the release happens only when a
		// player exists.
		sbPlayer.setVisibility(View.GONE);
		btPreview.setImageResource(R.drawable.btn_play);

		if (mp != null)
		{
			mp.release();
			// Nulling mp lets the next PreviewClick build a fresh player.
			mp = null;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// Progress maps back to milliseconds in 1% steps: duration 200000 gives 2000 per step, so
		// progress 50 seeks to 100000.
		mp.seekTo((duration / 100) * seekBar.getProgress());
	}


}
