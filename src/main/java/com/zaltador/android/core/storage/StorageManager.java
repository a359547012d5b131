package com.zaltador.android.core.storage;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.zaltador.android.core.util.AppManager;
import com.zaltador.android.core.util.FileUtil;
import com.zaltador.core.util.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * This class encapsulates saving and loading application data to and from storage. 
 */
public final class StorageManager
{
	private static final String LOGTAG = "StorageManager"; //$NON-NLS-1$

	// global DEBUG is used for the external storage methods
	private static boolean DEBUG = true;

	public static void setDEBUG(boolean DEBUG) 
	{
		StorageManager.DEBUG = DEBUG;
	}

	/**
	 * Save a {@link Serializable} object to the specified file.
	 * @param store
	 * @param object
	 */
	public static void save(String store, Serializable object)
	{
		Log.d(LOGTAG, "Saving: " + store); //$NON-NLS-1$

		Context context = AppManager.getContext();

		ObjectOutputStream os = null;
		FileOutputStream fos = null;
		try
		{
			// get rid of the existing file (if any)
			context.deleteFile(store); 
			fos = context.openFileOutput(store, Context.MODE_PRIVATE);
			os = new ObjectOutputStream(fos);
			os.writeObject(object);
			os.flush();
		}
		catch (Exception e)
		{
			Log.e(LOGTAG, e.getMessage());
		}
		finally 
		{
			StreamUtil.close(os);
			StreamUtil.close(fos);
		}

		Log.d(LOGTAG, "Saved: " + store); //$NON-NLS-1$
	}

	/**
	 * Load a {@link Serializable} object from the specified file.
	 * @param store
	 * @return the loaded object, or null on failure
	 */
	public static Serializable load(String store) 
	{
		if (store == null) 
		{
			throw new IllegalArgumentException("store == null"); //$NON-NLS-1$
		}

		Log.d(LOGTAG, "Loading: " + store); //$NON-NLS-1$

		Serializable obj = null;
		Context context = AppManager.getContext();

		ObjectInputStream is = null;
		FileInputStream fis = null;
		try 
		{
			fis = context.openFileInput(store);
			is = new ObjectInputStream(fis);
			obj = (Serializable)is.readObject();
		}
		catch (FileNotFoundException e) 
		{
			// This may not actually be an error in the case of
			// file not found. If the disk gets corrupted we could have an issue.
			// What we are trying to do, though, is have a generic method to cover
			// all possible failures of opening or reading a file. If there's an issue
			// with the fs clean-booting the fs (and device) will presumably not be possible
			// anyway.
			Log.e(LOGTAG, e.getMessage()); 
		}
		catch (Throwable t) 
		{
			String message = t.getMessage();
			if (message == null) { message = t.getClass().getSimpleName(); } 
			Log.e(LOGTAG, message); 
		}
		finally 
		{
			// don't forget to clean up
			StreamUtil.close(is);
			StreamUtil.close(fis);
		}

		Log.d(LOGTAG, "Loaded: " + obj); //$NON-NLS-1$
		return obj;
	}

	/**
	 * Save a {@link Serializable} object to the specified file, encrypting it with 
	 * the specified password.
	 * @param store
	 * @param object
	 * @param password
	 */
	public static void save(String store, Serializable object, String password)
	{
		Log.d(LOGTAG, "Saving: " + store); //$NON-NLS-1$

		Context context = AppManager.getContext();

		ObjectOutputStream os = null;
		try
		{
			DESKeySpec desKeySpec = new DESKeySpec(password.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES"); //$NON-NLS-1$
			SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
			Cipher cipher = Cipher.getInstance("DES"); //$NON-NLS-1$
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			
			// get rid of the existing file (if any)
			context.deleteFile(store); 
			
			os = new ObjectOutputStream(new CipherOutputStream(context.openFileOutput(store, Context.MODE_PRIVATE), cipher));
			os.writeObject(object);
			os.flush();
		}
		catch (Exception e)
		{
			Log.e(LOGTAG, e.getMessage());
		}
		finally 
		{
			StreamUtil.close(os);
		}

		Log.d(LOGTAG, "Saved: " + store); //$NON-NLS-1$
	}

	/**
	 * Load a {@link Serializable} object from the specified file, decrypting it using the
	 * specified password.
	 * @param store
	 * @param password
	 * @return the loaded object, or null on failure
	 */
	public static Serializable load(String store, String password) 
	{
		if (store == null) 
		{
			throw new IllegalArgumentException("store == null"); //$NON-NLS-1$
		}

		Log.d(LOGTAG, "Loading: " + store); //$NON-NLS-1$
		
		Serializable obj = null;
		Context context = AppManager.getContext();

		ObjectInputStream is = null;
		FileInputStream fis = null;
		try 
		{
			DESKeySpec desKeySpec = new DESKeySpec(password.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES"); //$NON-NLS-1$
			SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
			Cipher cipher = Cipher.getInstance("DES"); //$NON-NLS-1$
			cipher.init(Cipher.DECRYPT_MODE, secretKey);

			fis = context.openFileInput(store);
			is = new ObjectInputStream(new CipherInputStream(fis, cipher));
			obj = (Serializable)is.readObject();
		}
		catch (FileNotFoundException e) 
		{
			// This may not actually be an error in the case of
			// file not found. If the disk gets corrupted we could have an issue.
			// What we are trying to do, though, is have a generic method to cover
			// all possible failures of opening or reading a file. If there's an issue
			// with the fs clean-booting the fs (and device) will presumably not be possible
			// anyway.
			Log.e(LOGTAG, e.getMessage()); 
		}
		catch (Throwable t) 
		{
			String message = t.getMessage();
			if (message == null) { message = t.getClass().getSimpleName(); } 
			Log.e(LOGTAG, message); 
		}
		finally 
		{
			// don't forget to clean up
			StreamUtil.close(is);
			StreamUtil.close(fis);
		}

		Log.d(LOGTAG, "Loaded: " + obj); //$NON-NLS-1$
		return obj;
	}

	/**
	 * Delete the specified file.
	 * @param store
	 */
	public static void delete(String store) 
	{
		Log.d(LOGTAG, "Deleting: " + store); //$NON-NLS-1$

		Context context = AppManager.getContext();
		context.deleteFile(store);
		
		Log.d(LOGTAG, "Deleted: " + store); //$NON-NLS-1$
	}

	/**
	 *  Convenience method that opens a private application file for reading.
	 *  
	 * @param filename
	 * @return the opened stream
	 * @throws IOException
	 */
	public static FileInputStream openFileInput(String filename) throws IOException 
	{ 
		Context context = AppManager.getContext();
		FileInputStream fis = context.openFileInput(filename);
		
		return fis;
	}

	/**
	 *  Convenience method that opens a private application file for writing.
	 *  
	 * @param filename
	 * @return the opened stream
	 * @throws IOException
	 */
	public static FileOutputStream openFileOutput(String filename) throws IOException 
	{ 
		Context context = AppManager.getContext();
		FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
		
		return fos;
	}

	/**
	 * Save a {@link Serializable} object to the specified file.
	 * 
	 * @param absPath - the absolute path of the external file. The file path specified must not
	 * already exist as a directory or the file cannot be created.
	 * @param object - the object to store
	 *
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public static void saveToExternalFile(String absPath, Serializable object) throws IOException 
	{
		if (absPath == null) { throw new IllegalArgumentException("absPath == null"); }
		if (object == null) { throw new IllegalArgumentException("object == null"); } //$NON-NLS-1$
	
		saveToExternalFile(new File(absPath), object);
	}

	public static void saveToExternalFile(File file, Serializable object) throws IOException 
	{
		if (file == null) { throw new IllegalArgumentException("file == null"); }
		if (object == null) { throw new IllegalArgumentException("object == null"); } //$NON-NLS-1$
	
		if (DEBUG) Log.d(LOGTAG, "Saving: " + file.getAbsolutePath()); //$NON-NLS-1$
	
		ObjectOutputStream os = null;
		FileOutputStream fos = null;
		try
		{
			deleteExternalFile(file);
	
			// will throw if no storage
			fos = openExternalFileForWriting(file);
			os = new ObjectOutputStream(fos);
			os.writeObject(object);
			os.flush();
		}
		catch (Exception e)
		{
			String message = e.getMessage();
			Log.e(LOGTAG, message);
			throw new IOException(message);
		}
		finally 
		{
			if (os != null ) { StreamUtil.close(os); }
			StreamUtil.close(fos);
		}
	
		if (DEBUG) Log.d(LOGTAG, "Saved: " + file.getAbsolutePath()); //$NON-NLS-1$
	}

	/**
	 * Intended to save a {@link Serializable} object encrypted with the specified password.
	 * TODO - encryption has not been implemented yet; the object is saved unencrypted
	 * through {@link #save(String, Serializable)} and the password is ignored.
	 * 
	 * @param absPath - the name passed on to {@link #save(String, Serializable)}
	 * @param object - the object to store
	 * @param password - currently unused
	 *
	 */
	public static void saveToExternalFile(String absPath, Serializable object, String password)
	{
		// TODO: encrypt
		save(absPath, object);
	}

	/**
	 * Load a {@link Serializable} object from the specified file.
	 * 
	 * @param absPath
	 * 
	 * @return the {@link Serializable} object, or null if none
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public static Serializable loadFromExternalFile(String absPath) throws IOException 
	{
		if (absPath == null) { throw new IllegalArgumentException("absPath == null"); } //$NON-NLS-1$
	
		return loadFromExternalFile(new File(absPath));
	}

	public static Serializable loadFromExternalFile(File file) throws IOException 
	{
		if (file == null) { throw new IllegalArgumentException("file == null"); } //$NON-NLS-1$
	
		if (DEBUG) Log.d(LOGTAG, "Loading: " + file.getAbsolutePath()); //$NON-NLS-1$
	
		Serializable obj = null;
		ObjectInputStream is = null;
		FileInputStream fis = null;
		try 
		{
			fis = openExternalFileForReading(file);
			is = new ObjectInputStream(fis);
			obj = (Serializable)is.readObject();
		}
		catch (FileNotFoundException e)
		{
			// This may not actually be an error in the case of
			// file not found. If the disk gets corrupted we could have an issue.
			// What we are trying to do, though, is have a generic method to cover
			// all possible failures of opening or reading a file. If there's an issue
			// with the fs clean-booting the fs (and device) will presumably not be possible
			// anyway.
			Log.e(LOGTAG, e.getMessage()); 
			throw new IOException(e.getMessage());
		}
		catch (Throwable t)
		{
			String message = t.getMessage();
			if (message == null) { message = t.toString(); } 
			Log.e(LOGTAG, message); 
			throw new IOException(message);
		}
		finally 
		{
			// don't forget to clean up
			if( is != null ) StreamUtil.close(is);
			StreamUtil.close(fis);
		}
	
		Log.d(LOGTAG, "Loaded: " + obj); //$NON-NLS-1$
		return obj;
	}

	public static boolean deleteExternalFile(String absPath) 
	{
		if (absPath == null) { throw new IllegalArgumentException("absPath == null"); }
	
		return deleteExternalFile(new File(absPath));
	}

	public static boolean deleteExternalFile(File file) 
	{
		if (file == null) { throw new IllegalArgumentException("file == null"); }
		if (!file.isFile()) return false;
	
		return (file.delete());
	}

	public static FileOutputStream openExternalFileForWriting(String absPath) throws IOException 
	{
		if (!isExternalStorageAvailable())
		{
			throw new IOException("External storage unavailable."); //$NON-NLS-1$
		}

		// if the directory path doesn't exist, create it
		String[] components = FileUtil.parseComponents(absPath);
		File dest = new File(components[0]);
		if (!dest.exists())
		{
			if (!dest.mkdirs())
			{
				throw new IOException("mkdirs failed: " + components[0]); //$NON-NLS-1$
			}
		}

		FileOutputStream fos = new FileOutputStream(absPath);
		
		return fos;
	}

	public static FileOutputStream openExternalFileForWriting(File file) throws IOException 
	{
		if (!isExternalStorageAvailable())
		{
			throw new IOException("External storage unavailable."); //$NON-NLS-1$
		}

		// if the directory path doesn't exist, create it
		String[] components = FileUtil.parseComponents(file.getAbsolutePath());
		File dest = new File(components[0]);
		if (!dest.exists())
		{
			if (!dest.mkdirs())
			{
				throw new IOException("mkdirs failed: " + components[0]); //$NON-NLS-1$
			}
		}

		FileOutputStream fos = new FileOutputStream(file);
		
		return fos;
	}

	/**
	 * @param absPath
	 * @return the opened stream, or null if the file doesn't exist or can't be read
	 * @throws IOException
	 */
	public static FileInputStream openExternalFileForReading(String absPath) throws IOException 
	{
		File file = new File(absPath);
		
		return openExternalFileForReading(file);
	}

	/**
	 * @param file
	 * @return the opened stream, or null if the file doesn't exist or can't be read
	 * @throws IOException
	 */
	public static FileInputStream openExternalFileForReading(File file) throws IOException 
	{
		FileInputStream fis = null;
		if (file.exists() && file.canRead())
		{
			fis = new FileInputStream(file);
		}
		
		return fis;
	}

	/**
	 * Write a string to a file on the external storage. 
	 * If the file already exists, it is deleted first.
	 * 
	 * @param absPath
	 * @param s
	 */
	public static void saveToExternalFile(String absPath, String s) throws IOException 
	{
		if (s == null) { throw new IllegalArgumentException("s == null"); } //$NON-NLS-1$
	
		saveToExternalFile(absPath, s.getBytes());
	}

	/**
	 * Write a byte array to a file on the external storage. 
	 * If the file already exists, it is deleted first.
	 * 
	 * @param absPath
	 * @param bytes
	 */
	public static void saveToExternalFile(String absPath, byte[] bytes) throws IOException 
	{
		if (absPath == null) { throw new IllegalArgumentException("absPath == null"); } //$NON-NLS-1$
		if (bytes == null) { throw new IllegalArgumentException("bytes == null"); } //$NON-NLS-1$
	
		File file = new File(absPath);
		if (file.exists())
		{
			file.delete();
		}
	
		FileOutputStream fos = openExternalFileForWriting(file);
		try
		{
			fos.write(bytes);
		}
		finally
		{
			fos.close();
		}
	}

	/**
	 * Read the entire contents of a file from the external storage and return it as a byte array.
	 * 
	 * @pre file.length() must be between Integer.MIN_VALUE and Integer.MAX_VALUE
	 * @param absPath
	 * @return the file contents, or null on failure
	 */ 
	public static byte[] readFromExternalStorage(String absPath) 
	{
		if (absPath == null) { throw new IllegalArgumentException("absPath == null"); } //$NON-NLS-1$
	
		byte[] result = null;
		FileInputStream fis = null;
		File file = new File(absPath);
		try 
		{
			result = new byte[(int)file.length()];
			fis = openExternalFileForReading(file);
			int count = fis.read(result);
			if (count != result.length)
			{
				Log.e(LOGTAG, "count != buffer.length"); //$NON-NLS-1$
				result = null;
			}
		} 
		catch (Throwable e) { Log.e(LOGTAG, e.getMessage()); result = null; }
		finally 
		{
			StreamUtil.close(fis);
		}
	
		return result;
	}

	/**
	 * Checks whether external storage is mounted, either read-write or read-only.
	 */
	public static boolean isExternalStorageAvailable()
	{
		boolean external = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) 
		{
			external = true;
		} 
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
		{
			external = true;
		}

		return external;
	}
}
