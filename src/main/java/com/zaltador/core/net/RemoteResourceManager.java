package com.zaltador.core.net;

import com.zaltador.logging.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A class to encapsulate GET, POST and PUT logic to a remote resource
 */
public class RemoteResourceManager {
    
    private static final String TAG = "RemoteResourceManager";
    
    /** for authentication to the remote API */
    protected String authToken;
    
    /** if set to true, and authToken is set, auth token will be added as an Authorization http header */
    protected boolean addAuthTokenHeader;
    
    /** the prefix of the auth token header value, for example "Bearer" */
    protected String domainPrefix;
    
    /** maximum number of retries for http access **/
    protected int maxAttempts =  MAX_ATTEMPTS;
    
    /** flag to indicate an error with any http access **/
    protected boolean error;
    
    /** flag to indicate a non-recoverable (hard) http error **/    
    protected boolean hardError;
    
    /** detailed exception information. may be null **/    
    protected Exception exception;
    
    /** detailed error information. may be null **/    
    protected ErrorResponse response;
    
    /** an HTTP response code from the last GET, POST or PUT **/    
    protected int responseCode;
    
    /** adds a custom User-Agent header to HTTP requests */
    protected UserAgentHandler userAgentHandler;
    
    /**
     * Default for maxAttempts; a value of 0 or less makes get, post and put return null without
     * any request.
     */
    static public final byte MAX_ATTEMPTS = 3;
    
    /** default constructor **/
    public RemoteResourceManager(){
        super();
    }

    /** constructor setting the authToken **/
    public RemoteResourceManager(String authToken) {
        super();
        this.authToken = authToken;
    }
    
    /** 
     * sets the authentication token for all subsequent service access 
     * @param authToken is the authentication token
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /** if set to true, and authToken is set, auth token will be added as an Authorization http header 
     *@param bool true to enable Authorization token, false otherwise
     */
    public void setAddAuthTokenHeader(boolean bool) {
        this.addAuthTokenHeader = bool;    
    }
    
    /**
     * sets the prefix of the auth token header value
     * @param domainPrefix the prefix, for example "Bearer"
     */
    public void setDomainPrefix(String domainPrefix) {
        this.domainPrefix = domainPrefix;
    }
    
    /**
     * the maximum number of retries to connect to the service
     * @returns the maximum number of retries to connect to the service
     */
    public int getMaxAttempts() {
        return maxAttempts;
    }

    /**
     * sets the maximum number of retries to connect to the service
     * @param maxAttempts the maximum number of retries to connect to the service
     */
    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public boolean isError() {
        return error;
    }
    
    /**
     * sets an indicator of error in http access
     * @param error set the error flag. true for error
     */
    public void setError(boolean error) {
        this.error = error;
    }
    
    /**
     * check for a non-recoverable http service error
     * @return true if it is a hard, non-recoverable http error, false otherwise
     */
    public boolean isHardError() {
        return hardError;
    }
    
    /**
     * sets the hard error flag
     * @param hardError the hard error flag.  true sets hard error, false otherwise
     */
    public void setHardError(boolean hardError) {
        this.hardError = hardError;
    }

    /**
     * @returns the detailed exception for an http access error.
     */
    public Exception getException() {
        return exception;
    }

    /**
     * sets the detailed exception information
     * @param exception is detailed exception information for an http access error
     */
    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * gets the last http response code
     * @returns the last http response code
     */
    public int getResponseCode() {
        return responseCode;
    }
    
    /**
     * gets the detailed error response
     * @returns the detailed error response, may be null
     */
    public ErrorResponse getResponse() {
        return response;
    }
    
	public UserAgentHandler getUserAgentHandler() {
		return userAgentHandler;
	}

	public void setUserAgentHandler(UserAgentHandler userAgent) {
		this.userAgentHandler = userAgent;
	}

    /**
     * GET from some http data from the caller-specified URL
     * 
     * @param url the URL to GET data from
     * @return a byte array representing the data from the service or <i>null</i> if no data was available
     * @throws IOException 
     */
    public byte[] get(String url)
            throws IOException {
        // Each attempt builds and shuts down its own client, so retries share no connection.
        byte[] bytes = null;
        int i = 0;
        // Pessimistic start: if every attempt falls through to the default branch, the flags stay
        // error and not hard.
        error = true;
        hardError = true;
        for ( ; i < maxAttempts; ++i) {
            bytes = getResponseBody(url);
            // Any non-empty body counts as success and leaves the flags as commonSetup() reset
            // them, whatever the status.
            if (bytes != null) {
                break;
            }
            
            switch(responseCode) {
                // An empty body with a 2xx status is success with null data.
                case HttpStatus.SC_OK:
                case HttpStatus.SC_CREATED:
                case HttpStatus.SC_ACCEPTED:
                    error = hardError = false;
                    break;
                // 400 and 404 stop retrying and are marked non-recoverable.
                case HttpStatus.SC_BAD_REQUEST:
                case HttpStatus.SC_NOT_FOUND:
                    error = hardError = true;
                    break;
                // 403 stops retrying but is marked recoverable.
                case HttpStatus.SC_FORBIDDEN:
                    error = true;
                    hardError = false;
                    break;
                default:
                    error = true;
                    hardError = false;
                    // Any other status, including 0 when no response was read, retries until
                    // maxAttempts runs out.
                    continue;
            }
            // we are done
            break;            
        }
        return bytes;
    }

    
    public byte[] post(String url, String stringEntity)
            throws IOException {
        return post(url, stringEntity, null);
    }

    /**
     * POST with an entity to the caller-specified URL
     * 
     * @param url the URL to POST data to
     * @param byteEntity the bytes to POST 
     * @return a byte array representing the data from the service or <i>null</i> if no data was available
     * @throws IOException 
     */
    public byte[] post(String url, byte[] byteEntity)
            throws IOException {
        return post(url, null, byteEntity);
    }

    // POSTs the string entity if there is one, else the bytes
    private byte[] post(String url, String stringEntity, byte[] byteEntity)
            throws IOException {
        byte[] bytes = null;
        int i = 0;
        error = true;
        hardError = true;
        for ( ; i < maxAttempts; ++i) {
            bytes = (stringEntity != null) ? getResponseBodyByPost(url, stringEntity)
                                           : getResponseBodyByPost(url, byteEntity);
            if (bytes != null) {
                break;
            }
            
            switch(responseCode) {
                case HttpStatus.SC_OK:
                case HttpStatus.SC_CREATED:
                case HttpStatus.SC_ACCEPTED:
                    error = hardError = false;
                    break;
                case HttpStatus.SC_BAD_REQUEST:
                case HttpStatus.SC_NOT_FOUND:
                    error = hardError = true;
                    break;
                case HttpStatus.SC_FORBIDDEN:
                    error = true;
                    hardError = false;
                    break;
                default:
                    error = true;
                    hardError = false;
                    continue;
            }
            // we are done
            break;            
        }
        return bytes;
    }

    /**
     * PUT to the caller-specified URL
     * 
     * @param url the URL to PUT data to
     * @param stringEntity a parameter string to PUT
     * 
     * @return a byte array representing the data from the service or <i>null</i> if no data was available
     * @throws IOException 
     */
    public byte[] put(String url, String stringEntity)
            throws IOException {
        byte[] bytes = null;
        int i = 0;
        error = true;
        hardError = true;
        for ( ; i < maxAttempts; ++i) {
            // String PUT goes straight to the overridable getResponseBodyByPut, unlike post().
            bytes = getResponseBodyByPut(url, stringEntity);
            if (bytes != null) {
                break;
            }
            
            switch(responseCode) {
                case HttpStatus.SC_OK:
                case HttpStatus.SC_CREATED:
                case HttpStatus.SC_ACCEPTED:
                    error = hardError = false;
                    break;
                case HttpStatus.SC_BAD_REQUEST:
                case HttpStatus.SC_NOT_FOUND:
                    error = hardError = true;
                    break;
                case HttpStatus.SC_FORBIDDEN:
                    error = true;
                    hardError = false;
                    break;
                default:
                    error = true;
                    hardError = false;
                    continue;
            }
            // we are done
            break;            
        }
        return bytes;
    }
    
    // **************** protected methods ******************************* //
    
    /**
     * get a response body for a URL
     * 
     * @param url the URL to GET data from
     * @return a byte array representing the data from the service or <i>null</i> if no data was available
     * @throws IOException 
     */
    protected byte[] getResponseBody(String url)
            throws IOException {
        Log.d(TAG, "_get(String url)");
        commonSetup();
        return (getResponseBody(httpClientSetup(), httpGetSetup(url))) ;
    }

    /**
     * POST some data to a specified URL and return a data string
     * 
     * @param url the URL to POST data to
     * @param xmlQuery a parameter string to POST
     * @return a byte array representing the data from the service or <i>null</i> if no data was available
     * @throws IOException 
     */
    protected byte[] getResponseBodyByPost(String url, 
                                                 String xmlQuery)
            throws IOException {
        Log.d(TAG, "getResponseBodyByPost(String url, String xmlQuery)");
        commonSetup();
        HttpPost httpPost = httpPostSetup(url);
        StringEntity entity = newStringEntity(xmlQuery);
        if (entity != null) {
            httpPost.setEntity(entity);
        }
        return getResponseBody(httpClientSetup(), httpPost);
    }

    /**
     * POST some data to a specified URL and return a data string
     * 
     * @param url the URL to POST data to
     * @param body the bytes to POST
     * @return a byte array representing the data from the service or <i>null</i> if no data was available
     * @throws IOException 
     */
    protected byte[] getResponseBodyByPost(String url, byte[] body)
            throws IOException {
        Log.d(TAG, "getResponseBodyByPost(String url, byte[] body)");
        commonSetup();
        HttpPost httpPost = httpPostSetup(url);
        ByteArrayEntity entity = newByteArrayEntity(body);
        if (entity != null) {
            httpPost.setEntity(entity);
        }
        return getResponseBody(httpClientSetup(), httpPost);
    }

    /**
     * PUT some data to the caller-specified URL with a string parameter
     * 
     * @param url the URL to PUT data to
     * @param xmlQuery a parameter string to PUT
     * @return a byte array representing the data from the service or <i>null</i> if no data was available
     * @throws IOException 
     */
    protected byte[] getResponseBodyByPut(String url, 
                                                String xmlQuery)
            throws IOException {
        Log.d(TAG, "getResponseBody(String url, String xmlQuery)");
        commonSetup();
        HttpPut httpPut = httpPutSetup(url);
        StringEntity entity = newStringEntity(xmlQuery);
        if (entity != null) {
            httpPut.setEntity(entity);
        }
        return getResponseBody(httpClientSetup(), httpPut);
    }

    /**
     * internal method used to reset all member variables to default
     */
    protected void commonSetup() {
        // Called at the start of each attempt, so flags from an earlier attempt do not carry over.
        error = false;
        hardError = false;
        exception = null;
        response = null;
        responseCode = 0;
    }

    /**
     * internal method used to set the httpClient
     */
    protected DefaultHttpClient httpClientSetup() {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        if (addAuthTokenHeader) {
        	// Token goes in a header only when addAuthTokenHeader is set; otherwise
        	// appendAuthToken puts it in the URL.
        	AuthenticationHandler authenticationHandler = new AuthenticationHandler(authToken);
        	authenticationHandler.setDomainPrefix(domainPrefix);
        	httpClient.addRequestInterceptor(authenticationHandler);
        }
        
        if (this.userAgentHandler != null) {
        	httpClient.addRequestInterceptor(this.userAgentHandler);
        }
        
        // Added to every client, so gzip responses are handled even when a subclass does not ask
        // for gzip.
        httpClient.addResponseInterceptor(new GzipResponseEncodingHandler());
        return httpClient;
    }
    
    /**
     * internal method used to create the HttpGet
     */
    protected HttpGet httpGetSetup(String url) {
        String newUrl = appendAuthToken(url);
        // Logs the URL before the token is appended, keeping the token out of the log.
        Log.d(TAG, "httpGetSetup().url=" + url);
        HttpGet httpGet = new HttpGet(newUrl);
        return httpGet;
    }

    /**
     * internal method used to create the HttpPost
     */
    protected HttpPost httpPostSetup(String url) {
        String newUrl = appendAuthToken(url);
        Log.d(TAG, "httpPostSetup().url=" + url);
        HttpPost httpPost = new HttpPost(newUrl);
        return httpPost;
    }

    /**
     * internal method used to create the HttpPut
     */
    protected HttpPut httpPutSetup(String url) {
        String newUrl = appendAuthToken(url);
        Log.d(TAG, "httpPutSetup().url=" + url);
        HttpPut httpPut = new HttpPut(newUrl);
        return httpPut;
    }
    
    private String appendAuthToken(String urlString) {
        String fixedUrl = urlString;
        // Query-string and header modes are mutually exclusive; a null token adds neither.
        if (authToken != null && !addAuthTokenHeader) {
            // append authtoken as request param
            StringBuilder sb = new StringBuilder(urlString);
            if (sb.indexOf("?") < 0) {
                sb.append("?");
            } else {
                sb.append("&");
            }
            sb.append("authtoken=").append(authToken);
            fixedUrl = sb.toString();
        }
        return fixedUrl;
    }

    /**
     * internal method to execute a request and read its response body
     * 
     * @param httpClient the client to execute the request with
     * @param httpMethod the request to execute
     * @return the response body or <i>null</i> if it was empty
     * @throws IOException 
     */
    protected byte[] getResponseBody(HttpClient httpClient, HttpRequestBase httpMethod)
            throws IOException {

    	// Stays 0 when execute throws before a status is read, which get/post/put treat as
    	// retryable.
    	responseCode = 0;
    	byte[] bytes = null;
        try {
            HttpResponse response = httpClient.execute(httpMethod);
            responseCode = response.getStatusLine().getStatusCode();
            Log.d(TAG,"responseCode="+responseCode);
            bytes = getResponseBody(response.getEntity());
            int len = bytes == null ? 0 : bytes.length;
            Log.d(TAG,"responseBody.length()="+len);
            
            // An empty body is returned as null, the same as no entity.
            if (len == 0) {
            	// no bytes - get out
            	bytes = null;
            }
            else if (len < 5) {
            	// short msg
            }
            else if (! new String(bytes, 0, 5).startsWith("<?xml")) {
            	Log.d(TAG,"responseBody is not XML");
            }
            
        } catch (HttpResponseException e) {
        	responseCode = e.getStatusCode();
            Log.d(TAG,"responseCode="+responseCode);
            // Other IOExceptions skip both handlers, leave exception unset, and propagate to the
            // caller.
            throw e;
        } catch (ClientProtocolException e) {
            exception = e;
            Log.e(TAG, e.toString());
            throw e;
        } finally {
            // Runs on every path, so the client cannot be reused after this call.
            httpClient.getConnectionManager().shutdown();
        }
        return bytes;
    }

    protected byte[] getResponseBody(HttpEntity entity)
            throws IOException {
        byte[] bytes = null;
        if (entity != null) {
            // accumulate any response body
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Reads the whole body into memory.
            entity.writeTo(bos);
            bytes = bos.toByteArray();
        }
        return bytes;
    }
    
    /**
     * wrapper to handle exception of StringEntity constructor  
     * @param str a string to use as a String Entity (for PUT and POST)
     */
    protected StringEntity newStringEntity(String str)
    throws UnsupportedEncodingException {
        StringEntity entity = new StringEntity(str);
        return entity;
    }

    /**
     * wrapper to handle exception of ByteArrayEntity constructor  
     * @param bytes the bytes to use as a ByteArrayEntity (for PUT and POST)
     */
    protected ByteArrayEntity newByteArrayEntity(byte[] bytes)
    throws UnsupportedEncodingException {
        ByteArrayEntity entity = new ByteArrayEntity(bytes);
        return entity;
    }

    /**
     * parse an xml error response body
     * 
     * In case of 
     * <pre>HttpResponseException 404 Not Found</pre>
     * we can still parse the xml in the response body.
     * 
      * <pre>
     * &lt;ns2:response&gt;
     *   &lt;ack&gt;Failure&lt;/ack&gt;
     *   &lt;errors&gt;
     *       &lt;errorcode&gt;InvalidRequest&lt;/errorcode&gt;
     *       &lt;shortmessage&gt;Report not found&lt;/shortmessage&gt;
     *       &lt;longmessage&gt;Could not find the requested report&lt;/longmessage&gt;
     *   &lt;/errors&gt;
     * &lt;/ns2:response&gt;
     * </pre>
     * @param bytes the response body
     * @return the parsed error response, or a default "Unknown" one if parsing failed
     */
    public ErrorResponse parseErrorResponse(final byte[] bytes) {
        ErrorResponse response = null;
        try {
            ErrorResponseSAX saxParser = new ErrorResponseSAX();
            // Any parse exception is logged and replaced by the default response below.
            response = saxParser.parse(bytes);
        } catch(Exception e) {
            Log.e(TAG, e.toString());
        }
        // Never returns null; callers always get an ErrorResponse.
        if (response == null) {
            // generate a default error response
            response = new ErrorResponse();
            response.setErrorCode("Unknown");
            response.setShortMessage("Unknown");
            response.setLongMessage(response.getShortMessage());
        }
        return response;
    }

}
