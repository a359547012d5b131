package com.zaltador.core.net;

import com.zaltador.logging.Log;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A class to encapsulate GET, POST and PUT logic for JSON content
 */
public class RemoteJsonResourceManager extends RemoteResourceManager {

    public static final String CONTENT_TYPE_JSON = "application/json";

    private static final String TAG = "RemoteJsonResourceManager";
    
    /** constructor */
    public RemoteJsonResourceManager() {
        super();
    }

    /** constructor with authentication */
    public RemoteJsonResourceManager(String authToken) {
        super();
        // Sets the inherited field directly, same effect as the superclass token constructor.
        this.authToken = authToken;
    }

    /**
     * POST some JSON to the caller-specified URL with a data string
     * 
     * @param url the URL to POST data to
     * @param jsonQuery a parameter string to POST
     * @return a byte array representing the data from the service or <i>null</i> if no data was available
     * @throws IOException 
     */
    @Override
    protected byte[] getResponseBodyByPost(String url, String jsonQuery)
            throws IOException {
        Log.d(TAG, "getResponseBodyByPost(String url, String xmlQuery)");
        commonSetup();
        DefaultHttpClient httpClient = httpClientSetup();
        // Accept is set to JSON for POST, PUT and GET.
        httpClient.addRequestInterceptor(new AcceptJsonHandler());
        HttpPost httpPost = httpPostSetup(url);
        StringEntity entity = newStringEntity(jsonQuery);
        if (entity != null) {
            // Overrides the entity's default text content type so the body is labelled as JSON.
            entity.setContentType(CONTENT_TYPE_JSON);
            httpPost.setEntity(entity);
        }
        return getResponseBody(httpClient, httpPost);
    }

    /**
     * PUT some JSON to the caller-specified URL with a data string
     * 
     * @param url the URL to PUT data to
     * @param jsonQuery a parameter string to PUT
     * @return a byte array representing the data from the service or <i>null</i> if no data was available
     * @throws IOException 
     */
    @Override
    protected byte[] getResponseBodyByPut(String url, String jsonQuery)
            throws IOException {
        Log.d(TAG, "getResponseBodyByPut(String url, String xmlQuery)");
        commonSetup();
        DefaultHttpClient httpClient = httpClientSetup();
        httpClient.addRequestInterceptor(new AcceptJsonHandler());
        HttpPut httpPut = httpPutSetup(url);
        StringEntity entity = newStringEntity(jsonQuery);
        if (entity != null) {
            entity.setContentType(CONTENT_TYPE_JSON);
            httpPut.setEntity(entity);
        }
        return getResponseBody(httpClient, httpPut);
    }
    
    /**
     * GET some JSON from the caller-specified URL
     * 
     * @param url the URL to GET data from
     * @return a byte array representing the data from the service or <i>null</i> if no data was available
     * @throws IOException 
     */
    @Override
    protected byte[] getResponseBody(String url)
            throws IOException {
        Log.d(TAG, "getResponseBody(String url)");
        commonSetup();
        DefaultHttpClient httpClient = httpClientSetup();
        // Interceptors run in the order added, after the ones added by httpClientSetup().
        httpClient.addRequestInterceptor(new AcceptJsonHandler());
        HttpGet httpGet = httpGetSetup(url);
        return getResponseBody(httpClient, httpGet);
    }
}
