package de.vdheide.mp3;

/**
 * Stand-in for the de.vdheide.mp3 library, which no registry serves: the content of one tag
 * field, text or binary (a picture, with its MIME type).
 */
public class TagContent {

	String text, type;
	byte[] binary;

	public void setContent(String text) {
		this.text = text;
	}

	public void setContent(byte[] binary) {
		this.binary = binary;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTextContent() {
		return text;
	}

	public byte[] getBinaryContent() {
		return binary;
	}
}
