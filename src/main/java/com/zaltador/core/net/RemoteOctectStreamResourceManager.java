package com.zaltador.core.net;

import com.zaltador.logging.Log;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A class to encapsulate GET, POST and PUT logic for Octet-Stream content
 */
public class RemoteOctectStreamResourceManager extends RemoteResourceManager {

    private static final String LOGTAG = "RemoteOctectStreamResourceManager";
        
    /**
     * On by default; adds a gzip Accept-Encoding interceptor on each request type.
     */
    private boolean gzipEncoding = true;
    
    /** constructor **/
    public RemoteOctectStreamResourceManager() {
        super();
    }
    
    /** constructor **/
    public RemoteOctectStreamResourceManager(String authToken) {
        super();
        // Sets the inherited field directly, same effect as the superclass token constructor.
        this.authToken = authToken;
    }

    public void setGzipEncoding(boolean gzipEncoding) {
        this.gzipEncoding = gzipEncoding;
    }

    public boolean isGzipEncoding() {
        return this.gzipEncoding;
    }
    
    /**
     * GET some octet-stream from the caller-specified URL
     * 
     * @param url the URL to GET data from
     * @return a byte array representing the data from the service or <i>null</i> if no data was available
     * @throws IOException 
     */
    @Override
    protected byte[] getResponseBody(String url)
            throws IOException {
        Log.d(LOGTAG, "getResponseBody(String url)");
        commonSetup();
        DefaultHttpClient httpClient = httpClientSetup();
        if (gzipEncoding) {
            httpClient.addRequestInterceptor(new AcceptEncodingGzipHandler());
        }
        httpClient.addRequestInterceptor(new AcceptOctetStreamHandler());
        HttpGet httpGet = httpGetSetup(url);
        return getResponseBody(httpClient, httpGet);
    }

    /**
     * POST to the service with one byte array and receives an octet-stream.
     * 
     * @param url is the service URL.
     * @param octetQuery is the byte[] to send to the service
     * @return a byte array representing the data from the service or <i>null</i> if no data was available
     * @throws IOException 
     */
    @Override
    protected byte[] getResponseBodyByPost(String url, byte[] octetQuery)
            throws IOException {
        Log.d(LOGTAG, "getResponseBodyByPost(String url, byte[] bytes)");
        commonSetup();
        DefaultHttpClient httpClient = httpClientSetup();
        
        // disable the Expect: 100-continue handshake for the posted stream
        httpClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);    
                
        if (gzipEncoding) {
            httpClient.addRequestInterceptor(new AcceptEncodingGzipHandler());
        }
        httpClient.addRequestInterceptor(new AcceptOctetStreamHandler());
        HttpPost httpPost = httpPostSetup(url);
        ByteArrayEntity entity = newByteArrayEntity(octetQuery);
        if (entity != null) {
            // Labels the posted bytes, which ByteArrayEntity does not type by default.
            entity.setContentType("application/octet-stream");
            httpPost.setEntity(entity);
        }
        return getResponseBody(httpClient, httpPost);
    }

    /**
     * PUT some octet-stream to the caller-specified URL with a byte array parameter
     * 
     * @param url the URL to PUT data to
     * @param bytes a byte array of data to PUT
     * @return a byte array representing the data from the service or <i>null</i> if no data was available
     * @throws IOException 
     */
    protected byte[] getResponseBodyByPut(String url, 
                                             byte[] bytes)
            throws IOException {
        Log.d(LOGTAG, "getResponseBodyByPut(String url, byte[] bytes)");
        commonSetup();
        DefaultHttpClient httpClient = httpClientSetup();
        if (gzipEncoding) {
            httpClient.addRequestInterceptor(new AcceptEncodingGzipHandler());
        }
        httpClient.addRequestInterceptor(new AcceptOctetStreamHandler());
        HttpPut httpPut = httpPutSetup(url);
        ByteArrayEntity entity = newByteArrayEntity(bytes);
        if (entity != null) {
            entity.setContentType("application/octet-stream");
            httpPut.setEntity(entity);
        }
        return getResponseBody(httpClient, httpPut);
    }
    
}
