package de.vdheide.mp3;

import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the de.vdheide.mp3 library, which no registry serves: an MP3 file whose ID3 tags
 * mp3agic reads and writes. The getters read the ID3v2 tag; update() writes the ID3v2 tag (and an
 * ID3v1 copy with setWriteID3(true)) into the same file. A file without MPEG frames is refused.
 */
public class MP3File extends File {

	private final Mp3File mp3;
	private final ID3v2 tag;
	private boolean writeID3 = false, writeID3v2 = true;

	public MP3File(String filename) throws IOException, UnsupportedTagException, InvalidDataException {
		super(filename);
		mp3 = new Mp3File(this);
		tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : new ID3v24Tag();
	}

	private static TagContent text(String text) {
		TagContent content = new TagContent();
		content.setContent(text);
		return content;
	}

	public TagContent getArtist() {
		return text(tag.getArtist());
	}

	public TagContent getAlbum() {
		return text(tag.getAlbum());
	}

	public TagContent getTitle() {
		return text(tag.getTitle());
	}

	public TagContent getPicture() {
		TagContent content = new TagContent();
		content.setContent(tag.getAlbumImage());
		return content;
	}

	public void setArtist(TagContent content) {
		tag.setArtist(content.text);
	}

	public void setAlbum(TagContent content) {
		tag.setAlbum(content.text);
	}

	public void setTitle(TagContent content) {
		tag.setTitle(content.text);
	}

	public void setPicture(TagContent content) {
		tag.setAlbumImage(content.binary, content.type);
	}

	public void setWriteID3(boolean write) {
		writeID3 = write;
	}

	public void setWriteID3v2(boolean write) {
		writeID3v2 = write;
	}

	/**
	 * mp3agic saves to another file only, so the tagged copy then replaces this one.
	 */
	public void update() throws IOException, NotSupportedException {
		if (writeID3v2) mp3.setId3v2Tag(tag);
		if (writeID3) {
			ID3v1Tag v1 = new ID3v1Tag();
			v1.setArtist(tag.getArtist());
			v1.setAlbum(tag.getAlbum());
			v1.setTitle(tag.getTitle());
			mp3.setId3v1Tag(v1);
		}
		File tagged = new File(getPath() + ".tag");
		mp3.save(tagged.getPath());
		if (!tagged.renameTo(this)) throw new IOException("cannot replace " + getPath());
	}
}
