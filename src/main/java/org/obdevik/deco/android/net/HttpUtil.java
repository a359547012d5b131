/*
 * Fetches a URL over HTTP GET and turns a 200 response into raw bytes, a decoded Bitmap, or a body
 * logged as UTF-8 text. Each public method builds its own DefaultHttpClient, runs one request, and
 * throws an IOException carrying the status code for any other status. On success it shuts down
 * that client's connection manager. getResponseBody is the shared step that buffers an entity
 * fully into memory. Calls share no state apart from the debug flag and the log tag.
 */
package org.obdevik.deco.android.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Utility class to get access to remote resources.
 */
public final class HttpUtil {
    /**
     * When true, every request URL is logged, and the object variant also logs the whole response
     * body.
     */
    private static final boolean DEBUG = true;

    private static final String LOGTAG = HttpUtil.class.getSimpleName();

    /**
     * Returns the full body as bytes, or null when the response carries no entity.
     */
    public static byte[] getResource(String url) throws IOException {
        if (DEBUG) Log.d(LOGTAG, "url=" + url);

        // Create an instance of DefaultHttpClient
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet request = new HttpGet(url);

        HttpResponse response = httpClient.execute(request);
        int statusCode = response.getStatusLine().getStatusCode();

        // Only exactly 200 counts as success; a 204 with no body, for example, still throws.
        if (statusCode != HttpStatus.SC_OK) {
            throw new IOException("statusCode=" + statusCode);
        }

        // Create byte array to hold the response
        byte[] responseBody = null;
        try {
            responseBody = getResponseBody(response.getEntity());
        } finally {
            // Shutting down in finally releases the connection whether or not reading the body
            // throws.
            httpClient.getConnectionManager().shutdown();
        }

        return responseBody;
    }


    /**
     * BitmapFactory.decodeStream returns null for bytes it cannot decode as an image, so callers
     * get null rather than an exception in that case.
     */
    public static Bitmap getResourceAsBitmap(String url) throws IOException {
        if (DEBUG) Log.d(LOGTAG, "url=" + url);

        // Create an instance of DefaultHttpClient
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet request = new HttpGet(url);

        HttpResponse response = httpClient.execute(request);
        int statusCode = response.getStatusLine().getStatusCode();

        if (statusCode != HttpStatus.SC_OK) {
            throw new IOException("statusCode=" + statusCode);
        }

        BufferedInputStream bis = null;
        Bitmap bitmap = null;
        try {
            bis = new BufferedInputStream(
                    response.getEntity().getContent());
            // Decodes directly from the entity stream instead of first buffering the body through
            // getResponseBody.
            bitmap = BitmapFactory.decodeStream(bis);
        } finally {
            if (bis != null) {
                try {
                    // A failure while closing is ignored so it cannot replace the decoded bitmap
                    // or an exception raised while decoding.
                    bis.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        // Reached only after decoding finished and the stream was closed.
        httpClient.getConnectionManager().shutdown();

        // Return the data from specified url
        return bitmap;
    }

    public static Object getResource(String url, Object object) throws IOException {
        if (DEBUG) Log.d(LOGTAG, "url=" + url);

        // Create an instance of DefaultHttpClient
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet request = new HttpGet(url);

        
        HttpResponse response = httpClient.execute(request);
        int statusCode = response.getStatusLine().getStatusCode();

        if (statusCode != HttpStatus.SC_OK) {
            throw new IOException("statusCode=" + statusCode);
        }


        // Create byte array to hold the response
        byte[] responseBody = getResponseBody(response.getEntity());
        // Needs a non-null entity: with none, responseBody is null and reading its length throws
        // NullPointerException.
        String responseBodyString = new String(responseBody, 0, responseBody.length, "UTF-8");
        if (DEBUG) Log.d(LOGTAG, "responseBody=" + responseBodyString);

        // The body is already fully in memory, so the connection can be released before the
        // remaining steps run.
        httpClient.getConnectionManager().shutdown();

        Reader reader = null;
        try {
            reader = new InputStreamReader(new ByteArrayInputStream(responseBody));
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return object;
    }


    /**
     * Streams the response body content into a buffer.
     */
    protected static byte[] getResponseBody(HttpEntity entity) throws IOException {
        // A response without an entity yields null rather than an empty array, so callers must
        // check for null.
        if (entity == null)
            return null;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Copies the whole entity into memory; a 2048-byte XML file becomes a 2048-byte array.
        entity.writeTo(bos);

        return bos.toByteArray();
    }
}
