/*
 * Binds a list of names to editor_item cells, reusing a cell the grid passes back and inflating
 * one otherwise.
 */
package ghor.apps.musicjunk.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ghor.apps.musicjunk.R;

import java.util.List;

/**
 * The editor's grid: an mp3 icon for a name that holds ".mp3" in any case, as EditorActivity tells
 * them apart, and a folder icon for the rest, "..", too.
 */
public class EditorAdapter extends ArrayAdapter<String>
{
	public EditorAdapter(Context context, List<String> names)
	{
		super(context, R.layout.editor_item, names);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent)
	{
		// A recycled cell keeps its views, and only its icon and text change.
		if (v == null) v = LayoutInflater.from(getContext()).inflate(R.layout.editor_item, parent, false);
		// The icon test is a substring check on the lowercased name, so "Live.MP3" and "a.mp3.bak"
		// both get the mp3 icon.
		String name = getItem(position);
		((ImageView) v.findViewById(R.id.ivEditor)).setImageResource(name.toLowerCase().contains(".mp3") ? R.drawable.mp3 : R.drawable.folder);
		((TextView) v.findViewById(R.id.tvEditor)).setText(name);
		return v;
	}
}
