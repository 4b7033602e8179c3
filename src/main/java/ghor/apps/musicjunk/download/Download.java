/*
 * Downloads one song on its own thread and writes the HTTP body into an mp3 file under external
 * storage, resuming from the byte count already written. Other threads can read size, progress,
 * state and error, and a state change from outside stops the copy loop. When the loop ends, run
 * uses the state to decide whether to retry, delete the file, or add album art and lyrics and mark
 * the download finished. Failures are split into a retryable network error and critical errors,
 * each with an error code.
 */
package ghor.apps.musicjunk.download;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import de.vdheide.mp3.MP3File;
import de.vdheide.mp3.TagContent;

import ghor.apps.musicjunk.search.Song;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class Download implements Runnable{

	/**
	 * Volatile so that values written by the worker thread and by other threads are seen across
	 * threads. size and progress count bytes.
	 */
	public volatile int size, progress, state, error;
	public String kilosize, path, filename, lyrics_path;
	public Song song;
	public static final int STATE_IN_QUEUE = 0;
	public static final int STATE_DOWNLOADING = 1;
	public static final int STATE_FINISHED = 2;
	public static final int STATE_PAUSED = 3;
	public static final int STATE_ERROR = 4;
	public static final int STATE_CANCELLED = 5;
	public static final int STATE_CRITICAL_ERROR = 6;
	public static final int ERROR_CODE_NOT_FOUND = 0;
	public static final int ERROR_CODE_NO_SD = 1;
	public static final int ERROR_CODE_NO_SPACE = 2;
	public static final int ERROR_CODE_WRONG_SYMBOLS = 3;
	public static final int ERROR_CODE_NETWORK = 4;
	public static final int ERROR_CODE_UNKNOWN = 5;
	public Boolean sort_by_artist;
	private Thread thread;
	private static final int BUFFER_SIZE = 1024;
	private File file = null; 

	/**
	 * size starts at 0 so that the first run fills it from Content-Length. kilosize is taken from
	 * the song's own size instead.
	 */
	public Download(Song song, String path, String lyrics_path, Boolean sort_by_artist){
		this.song = song;
		this.kilosize = Integer.toString(song.size);
		this.size = 0;
		this.progress = 0;
		this.state = STATE_IN_QUEUE;
		this.sort_by_artist = sort_by_artist;
		this.path = path;
		this.lyrics_path = lyrics_path;
	}
	
	/**
	 * state is set before the thread starts so that the copy loop in run does not exit at once.
	 * run also calls this to retry after a network error.
	 */
	public void start(){
		state = STATE_DOWNLOADING;
		thread = new Thread(this, song.title+" - "+song.artist+".mp3");
		thread.start();
	}

	public synchronized void run() {
		RandomAccessFile r_file = null;
		InputStream stream = null;
		File sdCard = Environment.getExternalStorageDirectory();
		if (sdCard.canWrite()) {
		try {
				// Waits two seconds before each attempt. The wait releases this object's monitor,
				// which run holds because it is synchronized.
				wait(2000);
				URL url = new URL(song.url);
				HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
				ucon.setReadTimeout(10000);
				ucon.setConnectTimeout(10000);
				// resume from the bytes already written
				ucon.setRequestProperty("Range", "bytes="+progress+"-");
				int response = ucon.getResponseCode();
				if ((response != HttpURLConnection.HTTP_OK)&&(response != HttpURLConnection.HTTP_PARTIAL)){
					Log.e("Music Junk", filename+": file not found");
					error = ERROR_CODE_NOT_FOUND;
					state = STATE_CRITICAL_ERROR;
					return;
				}
				// Set only once, so a resumed request, whose length covers only the remaining
				// bytes, does not replace the full size.
				if (size==0){
					size = ucon.getContentLength();
				}
				File base = new File(sdCard, path);
				File dir = base;
				if (sort_by_artist) dir = new File(dir, song.artist);
				File target = new File(dir, song.artist +" - "+song.title+".mp3");
				// Artist and title come from the song and may contain separators or "..". The
				// canonical path is checked so that the file stays under the download folder.
				if (!isInside(base, target)){
					Log.e("Music Junk", target.getPath()+": outside of download folder");
					error = ERROR_CODE_WRONG_SYMBOLS;
					state = STATE_CRITICAL_ERROR;
					return;
				}
				dir.mkdirs();
				file = target;
				filename = file.getAbsolutePath();
				try{
					r_file = new RandomAccessFile(file, "rw");
					r_file.seek(progress);
				}
				catch (final FileNotFoundException e) {
					Log.e("Music Junk", filename+": "+e.toString());
					error = ERROR_CODE_WRONG_SYMBOLS;
					state = STATE_CRITICAL_ERROR;
				}
				stream = ucon.getInputStream();
				// Runs only while state is still downloading, so a state change from another
				// thread stops it after the current read.
				while (state == STATE_DOWNLOADING) {
					byte[] buffer = new byte[BUFFER_SIZE];
					int bytesRead = stream.read(buffer);
					if (bytesRead == -1) {
						break;
					}
					r_file.write(buffer, 0, bytesRead);
					progress += bytesRead;
				}
			} 
			catch (Exception e) {
				// Network exceptions are retryable and end in STATE_ERROR. Any other IOException
				// is reported as no space and anything else as unknown, and both of these are
				// critical.
				if ((e instanceof SocketException)||(e instanceof SocketTimeoutException)||(e instanceof UnknownHostException)){
					Log.w("Music Junk", filename+": "+e.toString());
					error = ERROR_CODE_NETWORK;
					state = STATE_ERROR;
				}
				else if (e instanceof IOException){
					Log.e("Music Junk", filename+": "+e.toString());
					error = ERROR_CODE_NO_SPACE;
					state = STATE_CRITICAL_ERROR;
				}
				else{
					Log.e("Music Junk", filename+": "+e.toString());
					error = ERROR_CODE_UNKNOWN;
					state = STATE_CRITICAL_ERROR;
				}
			} 
			finally {
				if (file != null) try {r_file.close();} catch (Exception ex) {Log.w("Music Junk", "Close File: "+ex.toString());}
				if (stream != null) try {stream.close();} catch (Exception ex) {Log.w("Music Junk", "Close Stream"+ex.toString());}
			}
		} 
		else {
			Log.e("Music Junk", filename+": sd card is not mounted");
			state = STATE_CRITICAL_ERROR;
			error = ERROR_CODE_NO_SD;
		}
		// On a network error the download restarts with progress kept, and a cancel deletes the
		// file. A state still downloading means the stream ended normally, so art and lyrics are
		// added before finishing. Paused and critical states leave the file as is.
		switch (state){
			case STATE_ERROR:
				start();
				break;
			case STATE_CANCELLED:
				file.delete();
				break;
			case STATE_DOWNLOADING:
				if (song.albumart!=null) setAlbumArt();
				if (song.lyrics!=null) Download.saveLyrics(song.artist+" - "+song.title, song.lyrics, lyrics_path);
				state=STATE_FINISHED;
				break;
		}
	}
	

	/**
	 * Writes the song's art into the downloaded file's ID3v2 tag.
	 */
	private void setAlbumArt() {
		try {
			MP3File mp3 = new MP3File(filename);
			TagContent picture = new TagContent();
			picture.setContent(bitmapToBytes(song.albumart));
			picture.setType("image/jpeg");
			mp3.setPicture(picture);
			mp3.update();
		} catch (Exception e) {
			Log.w("Music Junk", filename+": album art: "+e.toString());
		}
	}

	/**
	 * Canonical paths resolve ".." and links. The added trailing separator stops a sibling such as
	 * "Music2" from matching the base "Music".
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) basePath += File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Compresses to JPEG at quality 100, which matches the image/jpeg type set on the tag.
	 */
	public byte[] bitmapToBytes(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);  
		return baos.toByteArray();
	}

	/**
	 * Writes name.txt under path on external storage. Returns true only when the file is written,
	 * and false if storage is not writable, the name leads outside the folder, or writing fails.
	 */
	public static boolean saveLyrics(String name, String lyrics, String path) {
		File sdCard = Environment.getExternalStorageDirectory();
		if (sdCard.canWrite()) {
		  File dir = new File(sdCard, path);
		  dir.mkdirs();
		  File lyrics_file = new File(dir, name+".txt");
		  BufferedWriter out;
		try {
			if (!isInside(dir, lyrics_file)) {
				Log.w("Music Junk", "Save lyrics: "+lyrics_file.getPath()+" is outside of lyrics folder");
				return false;
			}
			out = new BufferedWriter(new FileWriter(lyrics_file));
			try {
				out.write(lyrics);
				out.flush();
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			Log.w("Music Junk", "Save lyrics: "+e.toString());
		}
		
		}
		return false;
	}
}
