/*
 * Browses folders on external storage in a grid and lists subfolders and files whose names contain
 * ".mp3". A chosen file goes to TagEditorActivity for tag editing. BrowseTo is the single entry
 * point: onCreate calls it with the storage root, and onItemClick calls it with a child path or,
 * through ToUp, with the parent. It updates the shared current folder, and Fill then rebuilds
 * dirs, which the grid's adapter reads by position. The banner starts refreshing in onStart and
 * stops in onStop, and the options menu asks the system to rescan storage.
 */
package ghor.apps.musicjunk.editor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.smaato.SOMA.SOMABanner;

import ghor.apps.musicjunk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EditorActivity extends Activity implements AdapterView.OnItemClickListener
{
	private SOMABanner bvEditor;	
	
	private GridView gwEditor;
	/**
	 * Names shown in the grid, in the same order as its positions, so onItemClick can map a tap
	 * back to a name; Fill clears and refills it on each browse.
	 */
	private List<String> dirs = new ArrayList<String>();
	/**
	 * The folder now shown; it starts at the storage root and changes only in BrowseTo, when the
	 * target is a directory.
	 */
	private File current = new File (Environment.getExternalStorageDirectory()
			.toString());
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_activity);
        
        SOMABanner.setPubID("YOUR_SOMA_PUB_ID");        
        SOMABanner.setAdID("YOUR_SOMA_AD_ID");
        
        bvEditor = (SOMABanner) findViewById(R.id.bvEditor);
        gwEditor = (GridView) findViewById(R.id.gwEditor);
        gwEditor.setOnItemClickListener(this);
        
        BrowseTo(current);
	}
	
	@Override
	protected void onStop() 
	{
		bvEditor.setAutoRefresh(false);		
		super.onStop();
	}
	
	@Override
	protected void onStart() 
	{		
		super.onStart();
		
		bvEditor.setHideWhenError(false);
		bvEditor.setAutoRefresh(true);
		bvEditor.setAnimationOn(false);
		bvEditor.setFontColor(Color.BLACK);
		bvEditor.fetchDrawableOnThread();
		bvEditor.nextAd(30);		
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		getWindow().setTitle(current.toString() + "/");
	}
	
	public void onItemClick(AdapterView<?> list, View v, int position, long id) 
	{
		String selected = dirs.get(position);
		
		// Fill puts ".." first in every folder below the root, so that entry means go up rather
		// than a child.
		if (selected.equals(".." ))
			ToUp();
		else
			BrowseTo(new File(current.toString() + "/" + selected));		
	}
	
	private void ToUp () 
	{
		// Stops climbing once the parent is the filesystem root "/", so a folder directly under
		// "/" is the highest ToUp reaches.
		if (!current.getParent().equals("/")) 
			BrowseTo(current.getParentFile());
	}

	private void BrowseTo (File dir) 
	{			
		// Check, whether the external storage is 
	    // mounted and writeable
		File root = Environment.getExternalStorageDirectory();
	    // canWrite on the storage root serves as the mounted test; when it fails only a toast is
	    // shown and current stays unchanged.
	    if (root.canWrite()) 
	    { 
	    	if (dir.isDirectory()) 
			{				
				current = dir;
				Fill(dir.listFiles());
				getWindow().setTitle(dir.toString());
			}
			else 
			{
				// A file opens the tag editor only when its path contains ".mp3" anywhere,
				// ignoring case; other files do nothing. The full path and the bare name go as
				// extras that TagEditorActivity reads.
				if(dir.toString().toLowerCase().contains(".mp3"))
				{			
					startActivity(new Intent(this, TagEditorActivity.class)
						.putExtra("filename", dir.toString())
						.putExtra("shortname", dir.getName()));
					
				}
			}	    	
	    	
	    }
	    else
	    {
	    	Toast.makeText(this, getString(R.string.not_mounted),
					Toast.LENGTH_LONG).show();
	    }			
	}
	
	private void Fill (File[] files) 
	{
		dirs.clear();
		
		// ".." is left out only at the storage root, so browsing up through the grid cannot rise
		// above it.
		if(!current.toString()
				.equals(Environment.getExternalStorageDirectory().toString()))
			dirs.add("..");
		
		// listFiles gives null for a folder that cannot be listed, which then shows empty.
		if (files != null)
		for (File file : files)
		{
			// Uses the same ".mp3" substring test as BrowseTo, so every listed file can be opened;
			// the order is whatever listFiles returns.
			if (file.isDirectory() || file.getName().toLowerCase().contains(".mp3"))
				dirs.add(file.getName());
		}
		
		EditorAdapter list = new EditorAdapter(this, dirs);
		
		gwEditor.setAdapter(list);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {         
        menu.add(0, 0, 0, getString(R.string.rescan));         
        
        return true; 
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {      
    	boolean ret = false;    	
    	
    	switch (item.getItemId()) 
        { 
            case 0: 
            	// Id 0 is the rescan entry added in onCreateOptionsMenu; a media-mounted broadcast
            	// for the storage root asks the media scanner to reindex it. Any other id returns
            	// false so default handling runs.
            	sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, 
        				Uri.parse("file://" + 
        				Environment.getExternalStorageDirectory())));
            	ret = true;
               	break; 
        }    	
    	
    	return ret; 
    }	
}
