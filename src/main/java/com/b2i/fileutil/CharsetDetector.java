package com.b2i.fileutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps all bytes of a stream and hands them to Android's ICU detector to guess their charset.
 */
public class CharsetDetector {

	private byte[] rawInput = new byte[0];

	public void setRawData(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int read;
		while ((read = is.read(buf)) != -1) {
			baos.write(buf, 0, read);
		}
		rawInput = baos.toByteArray();
	}

	public byte[] getRawInput() {
		return rawInput;
	}

	public android.icu.text.CharsetMatch detect() {
		android.icu.text.CharsetDetector detector = new android.icu.text.CharsetDetector();
		detector.setText(rawInput);
		return detector.detect();
	}
}
