/*
 * Stand-in for the Datalogger app's library class org.obdevik.android.util.DataUtil (that code
 * can't be had). Written from DECOService's call: saveTempData only.
 */
package org.obdevik.android.util;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class DataUtil {

	private DataUtil() {
	}

	/**
	 * Writes the bytes to a new temporary file and returns the file's uri as a string, or null
	 * when the file can't be written.
	 */
	public static String saveTempData(byte[] data) {
		try {
			File file = File.createTempFile("data", ".tmp");
			// The receiver reads the file while this process runs; nothing else removes it.
			file.deleteOnExit();
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return Uri.fromFile(file).toString();
		} catch (IOException e) {
			return null;
		}
	}

}
