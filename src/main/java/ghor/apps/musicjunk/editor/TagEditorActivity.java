/*
 * Shows and edits the artist, album and title tags of one MP3 file, named by the "filename" extra,
 * with its embedded picture as album art. onCreate loads the file into the shared mp3 field and
 * fills each field in its own try block, so a missing tag leaves only that field blank. Apply
 * starts WriteTask, which shows a progress dialog and writes the three texts as ID3v2 tags on a
 * background thread. It then reports the result, asks the media scanner to rescan the file on
 * success, and closes the screen. Cancel closes it without writing.
 */
package ghor.apps.musicjunk.editor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.vdheide.mp3.MP3File;
import de.vdheide.mp3.TagContent;

import ghor.apps.musicjunk.R;

public class TagEditorActivity extends Activity 
{
	/**
	 * Id passed to showDialog and removeDialog; onCreateDialog builds the progress dialog for it.
	 */
	static final int DIALOG_WRITING = 0;
	
	/**
	 * Loaded in onCreate and used both on the UI thread there and on WriteTask's background
	 * thread.
	 */
	MP3File mp3;
	
	Button
		btTagApply,
		btTagCancel;
	
	EditText
		edTagArtist,
		edTagAlbum,
		edTagSong;
	
	ImageView ivAlbumArt;
	
	TextView tvTagEditor;	
	
	View.OnClickListener ApplyClick = new View.OnClickListener() 
	{		
		public void onClick(View view) 
		{				
			// The texts are read on the UI thread and passed in the fixed order artist, album,
			// title, which doInBackground reads as strings[0], strings[1] and strings[2].
			new WriteTask().execute(edTagArtist.getText().toString(),
					edTagAlbum.getText().toString(),
					edTagSong.getText().toString());
		}
	};
	
	View.OnClickListener CancelClick = new View.OnClickListener()
	{		
		public void onClick(View view) 
		{
			finish();			
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_editor_activity);
		
		btTagApply = (Button) findViewById(R.id.btTagApply);
		btTagApply.setOnClickListener(ApplyClick);
		
		btTagCancel = (Button) findViewById(R.id.btTagCancel);
		btTagCancel.setOnClickListener(CancelClick);
		
		edTagArtist = (EditText) findViewById(R.id.edTagArist);
		edTagAlbum = (EditText) findViewById(R.id.edTagAlbum);
		edTagSong = (EditText) findViewById(R.id.edTagSong);
		
		ivAlbumArt = (ImageView) findViewById(R.id.ivAlbumArt);
		
		tvTagEditor = (TextView) findViewById(R.id.tvTagEditor);
		tvTagEditor.setText(getIntent().getStringExtra("shortname"));
		
		try
		{
			// Both failure paths finish the screen and show a read error; OutOfMemoryError gets
			// its own catch because it is an Error, not an Exception.
			mp3 = new MP3File(getIntent().getStringExtra("filename"));
		}
		catch(OutOfMemoryError e)
		{
			finish();
			Toast.makeText(this, R.string.error_while_reading,
    				Toast.LENGTH_SHORT).show();
			Log.e("Music Junk", e.toString());
		}
		catch (Exception e)
		{
			finish();
			Toast.makeText(this, R.string.error_while_reading,
    				Toast.LENGTH_SHORT).show();
			Log.e("Music Junk", e.toString());
		}
		
		try
		{
			edTagArtist.setText(mp3.getArtist().getTextContent());
		}		
		catch (Exception e)
		{
			Log.e("Music Junk", e.toString());
		}
		
		try
		{
			edTagAlbum.setText(mp3.getAlbum().getTextContent());
		}
		catch (Exception e)
		{
			Log.e("Music Junk", e.toString());
		}
		
		try
		{
			edTagSong.setText(mp3.getTitle().getTextContent());
		}
		catch (Exception e)
		{
			Log.e("Music Junk", e.toString());
		}
		
		try
		{
			// Decodes the embedded picture bytes into a bitmap; if reading the picture throws, the
			// image view is left as it was and only a log entry is made.
			Bitmap b = BitmapFactory.decodeByteArray(mp3.getPicture().getBinaryContent(),
					0,
				mp3.getPicture().getBinaryContent().length);			
			
			ivAlbumArt.setImageBitmap(b);			
		}		
		catch (Exception e)
		{
			Log.e("Music Junk", "Album Art: " + e.toString());
		}
	}
	
	private class WriteTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected void onPreExecute() 
		{
			showDialog(DIALOG_WRITING);
		}
		
		@Override
		protected Boolean doInBackground(String... strings) 
		{
			boolean ret = true;

			// Only the ID3v2 tag is written on update; writing the ID3v1 tag is switched off.
			mp3.setWriteID3(false);
			mp3.setWriteID3v2(true);
			TagContent tag = new TagContent();	
			
			try
			{
				Log.e("Artist", strings[0]);
				Log.e("Album", strings[1]);
				Log.e("Title", strings[2]);
				
				tag.setContent(strings[0]);
				mp3.setArtist(tag);
				
				// A fresh TagContent for each frame, so each setter keeps its own object instead
				// of sharing one that is changed after being set.
				tag = new TagContent();
				tag.setContent(strings[1]);
				mp3.setAlbum(tag);
				
				tag = new TagContent();
				tag.setContent(strings[2]);
				mp3.setTitle(tag);
				
				// Writes the changed tags to the file; an exception from this or from any setter
				// makes the task return false.
				mp3.update();
			}			
			catch (Exception e)
			{
				Log.e("Music Junk", e.toString());
				ret = false;
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			// Runs on the UI thread after doInBackground; the dialog is removed whatever the
			// result, and finish closes the editor on both outcomes.
			removeDialog(DIALOG_WRITING);
			
			if(result == true)
			{
				Toast.makeText(TagEditorActivity.this, R.string.write_success,
					Toast.LENGTH_LONG).show();
				updateLib(mp3.getAbsolutePath());
			}
			else
			{
				Toast.makeText(TagEditorActivity.this,
						R.string.error_while_writing,
					Toast.LENGTH_SHORT).show();				
			}
			finish();
		}
	}
	
	private void updateLib(final String filepath)
	{
		// The anonymous client connects in its initializer, scans the path once connected and
		// disconnects when the scan completes; it uses the application context because this
		// activity finishes right after.
		new MediaScannerConnection.MediaScannerConnectionClient()
		{
			private MediaScannerConnection msc = null;
			
		    {
		    	msc = new MediaScannerConnection(getApplicationContext(), this);
		    	msc.connect();
		    }

			public void onMediaScannerConnected()
			{ 
				msc.scanFile(filepath, null);
			}

			public void onScanCompleted(String path, Uri uri)
			{
				msc.disconnect();
			}				
		};
	} 
	
    @Override
    protected Dialog onCreateDialog(int id) 
    {	
    	ProgressDialog sDialog = null;
    	
    	switch(id)
        {
        	case DIALOG_WRITING:
        		sDialog = new ProgressDialog(this);
        		// Not cancelable, so it stays up while the write runs; onPostExecute dismisses it
        		// through removeDialog.
        		sDialog.setCancelable(false);
        		sDialog.setMessage(getString(R.string.writing));
        		break;
        }
    	
    	return sDialog;
    }	
}
