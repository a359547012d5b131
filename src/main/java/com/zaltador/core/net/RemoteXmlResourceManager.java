package com.zaltador.core.net;

import com.zaltador.logging.Log;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A class to encapsulate GET, POST and PUT logic for XML content
 */
public class RemoteXmlResourceManager extends RemoteResourceManager {

    private static final String LOGTAG = RemoteXmlResourceManager.class.getSimpleName();
        
    /**
     * On by default; adds a gzip Accept-Encoding interceptor for GET, POST and PUT.
     */
    private boolean gzipEncoding = true;
    
    /** constructor **/
    public RemoteXmlResourceManager() {
        super();
    }

    /** constructor **/
    public RemoteXmlResourceManager(String authToken) {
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
     * GET some XML from the caller-specified URL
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
        // Added after the gzip interceptor, so both run on each request.
        httpClient.addRequestInterceptor(new AcceptXmlHandler());
        HttpGet httpGet = httpGetSetup(url);
        return getResponseBody(httpClient, httpGet);
    }

    /**
     * POST some XML to the caller-specified URL with an xml parameter
     * 
     * @param url the URL to POST data to
     * @param xmlQuery an xml parameter string to POST
     * @return a byte array representing the data from the service or <i>null</i> if no data was available
     * @throws IOException 
     */
    @Override
    protected byte[] getResponseBodyByPost(String url, String xmlQuery)
            throws IOException {
        Log.d(LOGTAG, "getResponseBodyByPost(String url, String xmlQuery)");
        commonSetup();
        DefaultHttpClient httpClient = httpClientSetup();
        if (gzipEncoding) {
            httpClient.addRequestInterceptor(new AcceptEncodingGzipHandler());
        }
        httpClient.addRequestInterceptor(new AcceptXmlHandler());
        HttpPost httpPost = httpPostSetup(url);
        StringEntity entity = newStringEntity(xmlQuery);
        if (entity != null) {
            // Replaces the entity's default text type so the body is labelled as XML.
            entity.setContentType("application/xml");
            httpPost.setEntity(entity);
        }
        return getResponseBody(httpClient, httpPost);
    }

    /**
     * PUT some xml to the caller-specified URL with an xml string parameter
     * 
     * @param url the URL to PUT data to
     * @param xmlQuery an xml parameter string to PUT
     * @return a byte array representing the data from the service or <i>null</i> if no data was available
     * @throws IOException 
     */
    @Override
    protected byte[] getResponseBodyByPut(String url, String xmlQuery)
            throws IOException {
        Log.d(LOGTAG, "getResponseBodyByPut(String url, String xmlQuery)");
        commonSetup();
        DefaultHttpClient httpClient = httpClientSetup();
        if (gzipEncoding) {
            httpClient.addRequestInterceptor(new AcceptEncodingGzipHandler());
        }
        httpClient.addRequestInterceptor(new AcceptXmlHandler());
        HttpPut httpPut = httpPutSetup(url);
        StringEntity entity = newStringEntity(xmlQuery);
        if (entity != null) {
            entity.setContentType("application/xml");
            httpPut.setEntity(entity);
        }
        return getResponseBody(httpClient, httpPut);
    }
}
