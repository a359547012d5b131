/*
 * Converts objects to and from Java serialization bytes, either in memory or in a file. Each
 * method catches its own I/O and class-lookup exceptions, prints the stack trace and signals
 * failure by returning null or false instead of throwing. Streams are handed to StreamUtil.close
 * in finally blocks, outer stream first.
 */
package com.zaltador.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class ObjectUtil {

    /**
     * Returns null if writing fails, for example when the object graph holds a non-Serializable
     * value.
     */
    public static byte[] serialize(Object object) {
        byte[] ba = null;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(object);
            // Flushing pushes data still buffered in ObjectOutputStream into bos; without it
            // toByteArray could return a truncated stream.
            out.flush();
            ba = bos.toByteArray();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            StreamUtil.close(out);
            StreamUtil.close(bos);
        }

        return ba;
    }

    /**
     * A null result means null input, a failed read or a serialized null; callers cannot tell
     * these apart.
     */
    public static Object deserialize(byte[] byteArray) {
        if (byteArray == null) {
            return null;
        }

        Object object = null;
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new ByteArrayInputStream(byteArray));
            object = ois.readObject();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        finally {
            StreamUtil.close(ois);
        }

        return object;
    }

    /**
     * Creates or truncates the file; true only when writing and flushing both completed without an
     * exception.
     */
    public static boolean writeObject(File file, Object object) {
        boolean rc = false;
        ObjectOutputStream out = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            out = new ObjectOutputStream(fos);
            out.writeObject(object);
            out.flush();
            rc = true;
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            StreamUtil.close(out);
            StreamUtil.close(fos);
        }

        return rc;
    }

    public static Object readObject(String file) {
        return readObject(new File(file));
    }

    /**
     * A missing file, corrupt data or an unknown class each produces a printed stack trace and a
     * null result.
     */
    public static Object readObject(File file) {
        Object object = null;

        ObjectInputStream in = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            in = new ObjectInputStream(fis);
            object = in.readObject();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        finally {
            StreamUtil.close(in);
            StreamUtil.close(fis);
        }

        return object;
    }
}
