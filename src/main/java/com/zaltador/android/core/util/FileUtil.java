package com.zaltador.android.core.util;

import android.os.Environment;

import com.zaltador.core.util.StreamUtil;
import com.zaltador.logging.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Paths here are plain strings passed straight to java.io.
 */
public final class FileUtil {

    private static final String TAG = FileUtil.class.getSimpleName();
    
    public static final String MEMCARD_ROOT = "SDCard/";
    
    public static final String MEMCARD_USER_ROOT = MEMCARD_ROOT; 
    
    public static final String PHONE_ROOT = "store/";

    /**
     * Concatenation gives "store//home/user/", with a doubled slash.
     */
    public static final String PHONE_USER_ROOT = PHONE_ROOT + "/home/user/";
    
    public static boolean hasSDCard() {
       String state = Environment.getExternalStorageState();
       Log.d(TAG, "state="+state);
      // Only MEDIA_MOUNTED counts; a read-only mount returns false.
      return (state.equals(Environment.MEDIA_MOUNTED));
    }
    
	public static void listFiles(String path ) {
	}

	/**
	 * @param absPath
	 * @return Always -1; the size is not determined.
	 */
	public static long getFileSize(String absPath) throws IOException {
	  return -1;
	}
	
  /***
   * Input stream assumes byte encoding, for read(), skip(), and availability(), so it
   * should be in favorable wrapped in a more specific or buffered stream.
   * @return The opened stream, or null if it could not be opened.
   ***/
  public static InputStream openFile (String path) {
    
    // An open failure is logged and gives null instead of throwing, so callers must check for
    // null.
    InputStream fs = null;
    try {
      fs = new FileInputStream(path);
    }
    catch (IOException ioe) {
      Log.e(TAG, "path="+path);
      Log.e(TAG, ioe.toString());
    }
    return fs;
  }
  
  /***
   * FileOutputStream assumes byte encoding for write(byte[],int,int).
   *  
   ***/
  public static FileOutputStream createFile (String path) throws IOException {
    
    FileOutputStream fos = new FileOutputStream(path);
    return fos;
  
  }
  
  /***
   * This method works transparently whether the file already exists or not. Beware
   * that if the file exists, it will be overwritten. Note also that if this throws
   * an IOException, the file may nonetheless have been created.
   * 
   * @param data To be written using default encoding. No encoding is applied.
   * @return Number of bytes written.
   ***/
  public static int writeFile (String path, byte[] data) throws IOException {
    // Null data is not checked here.
    if (path == null)  throw new IllegalArgumentException("path=="+null);
    FileOutputStream fs = null;
    InputStream is = null;
    try {
      fs = new FileOutputStream(path);
      is = new ByteArrayInputStream(data);
      // Returns the count from StreamUtil.readUntilEOF, which the javadoc describes as the number of
      // bytes written.
      return StreamUtil.readUntilEOF(is, fs);
    }
    finally {
      // Both streams are closed even when the copy throws.
      StreamUtil.close(is);
      StreamUtil.close(fs);
    }
  }
  
  public static boolean deleteFile (String path) {
    if (path == null)  throw new IllegalArgumentException("path == "+null);
    return new File(path).delete();
  }

  /**
   * Splits a path at its last '/': element 0 is the directory ("" if there is none), element 1
   * the file name.
   */
  public static String[] parseComponents(String path) {
    int i = path.lastIndexOf('/');
    return new String[] { path.substring(0, i + 1), path.substring(i + 1) };
  }

  /**
   * Returns the text after the last '/', or the whole string if there is none; "a/b/" gives "".
   */
  public static String basename(String s) {
    return s.substring(s.lastIndexOf('/') + 1, s.length());
  }

}
