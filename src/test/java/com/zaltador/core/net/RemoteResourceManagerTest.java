/*
 * Runs the remote resource managers against a local JDK HttpServer that records the last request's
 * headers, method, query and body and counts requests. Tests cover the Accept and Content-Type
 * headers of each manager type, the auth token in the query or in an Authorization header, and
 * gzip replies. They also cover how the status sets isError, isHardError and the retry count, and
 * how an XML error body parses into ErrorResponse. The handler runs on server threads, so the
 * shared fields are volatile for the test thread that reads them after each call.
 */
package com.zaltador.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RemoteResourceManagerTest {

    /**
     * Tags are lower case to match the setter keys ErrorResponseSAX builds; the response and ack
     * elements match no setter and set nothing.
     */
    static final String ERROR_XML = "<ns2:response>\n  <ack>Failure</ack>\n  <errors>\n"
            + "    <errorcode>InvalidRequest</errorcode>\n    <shortmessage>Report not found</shortmessage>\n"
            + "    <longmessage>Could not find the requested report</longmessage>\n  </errors>\n</ns2:response>";

    private static HttpServer server;
    private static String base;
    // what the server saw last, and how many requests it got
    private static volatile Headers headers;
    private static volatile String method, query, body;
    private static volatile int hits;

    /**
     * /status/N answers N with no body, /error answers 404 with ERROR_XML, anything else 200 with
     * "reply:" and the request body, gzipped when gzip is accepted.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Counts every request, including retries, for the attempt-count assertions.
            hits++;
            headers = exchange.getRequestHeaders();
            method = exchange.getRequestMethod();
            query = exchange.getRequestURI().getQuery();
            // The whole request body is read before replying and is echoed after "reply:".
            body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            byte[] out = ("reply:" + body).getBytes("UTF-8");
            if (path.startsWith("/status/")) {
                // The status is the path after "/status/" (8 characters), so /status/503 answers
                // 503 with no body.
                status = Integer.parseInt(path.substring(8));
                out = new byte[0];
            } else if (path.equals("/error")) {
                status = 404;
                out = ERROR_XML.getBytes("UTF-8");
            } else if ("gzip".equals(headers.getFirst("Accept-Encoding"))) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
                    gz.write(out);
                }
                out = bos.toByteArray();
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            // For HttpServer, -1 means no body, while 0 would mean a chunked body of unknown
            // length.
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void resetHits() {
        // Each test starts its request count from zero.
        hits = 0;
    }

    @Test
    public void xmlGetSendsHeadersAndTokenAndReadsGzipReply() throws Exception {
        // A token given to the constructor is sent as the authtoken query parameter.
        RemoteXmlResourceManager manager = new RemoteXmlResourceManager("tok");
        UserAgentHandler agent = new UserAgentHandler();
        agent.setAppName("deco");
        manager.setUserAgentHandler(agent);
        byte[] reply = manager.get(base + "/doc?x=1");
        // GET sends no body, so the echo is just "reply:". The server gzipped it because gzip was
        // accepted, so this shows the manager returns the body decompressed.
        assertEquals("reply:", new String(reply, "UTF-8"));
        // The token is appended after the URL's own query with &.
        assertEquals("x=1&authtoken=tok", query);
        assertEquals("application/xml", headers.getFirst("Accept"));
        assertEquals("gzip", headers.getFirst("Accept-Encoding"));
        // With no version or device set, the user agent falls back to unknown-version and
        // unknown-device.
        assertTrue(headers.getFirst("User-Agent").startsWith("deco/unknown-version unknown-device/"));
        assertFalse(manager.isError() || manager.isHardError());
        assertEquals(200, manager.getResponseCode());

        // With gzip off, no Accept-Encoding header is sent. With no query in the URL, the token
        // becomes the whole query.
        manager.setGzipEncoding(false);
        manager.get(base + "/doc");
        assertNull(headers.getFirst("Accept-Encoding"));
        assertEquals("authtoken=tok", query);
    }

    @Test
    public void eachManagerSendsItsContentAndAcceptTypes() throws Exception {
        RemoteXmlResourceManager xml = new RemoteXmlResourceManager();
        assertEquals("reply:<a/>", new String(xml.post(base + "/p", "<a/>"), "UTF-8"));
        assertEquals("POST", method);
        assertEquals("application/xml", headers.getFirst("Content-Type"));
        assertEquals("application/xml", headers.getFirst("Accept"));
        // A manager built without a token adds nothing to the query.
        assertNull(query);
        xml.put(base + "/p", "<b/>");
        assertEquals("PUT <b/> application/xml", method + " " + body + " " + headers.getFirst("Content-Type"));

        RemoteJsonResourceManager json = new RemoteJsonResourceManager();
        json.post(base + "/p", "{}");
        assertEquals("application/json", headers.getFirst("Content-Type"));
        assertEquals("application/json", headers.getFirst("Accept"));
        json.put(base + "/p", "[]");
        assertEquals("application/json", headers.getFirst("Content-Type"));
        assertEquals("application/json", headers.getFirst("Accept"));
        json.get(base + "/p");
        assertEquals("application/json", headers.getFirst("Accept"));

        RemoteOctectStreamResourceManager octets = new RemoteOctectStreamResourceManager();
        octets.post(base + "/p", new byte[] {1, 2});
        assertEquals("application/octet-stream", headers.getFirst("Content-Type"));
        assertEquals("application/octet-stream", headers.getFirst("Accept"));
        octets.get(base + "/p");
        assertEquals("application/octet-stream", headers.getFirst("Accept"));
        // The octet-stream manager also asks for gzip by default.
        assertEquals("gzip", headers.getFirst("Accept-Encoding"));
    }

    @Test
    public void statusSetsFlagsAndOnlyOtherStatusesRetry() throws Exception {
        RemoteResourceManager manager = new RemoteResourceManager();
        // Columns are status, error flag, hard-error flag and request count. 200 and 202 pass. 400
        // and 404 are hard errors tried once. 403 is an error but not hard and is tried once. 500
        // is retried to three requests.
        int[][] cases = {
            // status, error, hardError, requests
            {200, 0, 0, 1}, {202, 0, 0, 1}, {400, 1, 1, 1}, {404, 1, 1, 1}, {403, 1, 0, 1}, {500, 1, 0, 3},
        };
        for (int[] c : cases) {
            hits = 0;
            // /status replies have no body, so get returns null for every status in the table.
            assertNull(manager.get(base + "/status/" + c[0]));
            String at = "status " + c[0];
            assertEquals(at, c[1] == 1, manager.isError());
            assertEquals(at, c[2] == 1, manager.isHardError());
            assertEquals(at, c[3], hits);
        }
        hits = 0;
        // Lowering the attempt limit caps a 503 PUT at two requests.
        manager.setMaxAttempts(2);
        manager.put(base + "/status/503", "x");
        assertEquals(2, hits);
        hits = 0;
        // A 404 on POST is likewise hard and not retried.
        manager.post(base + "/status/404", new byte[0]);
        assertTrue(manager.isHardError());
        assertEquals(1, hits);
    }

    @Test
    public void errorBodyIsReturnedAndParsed() throws Exception {
        RemoteResourceManager manager = new RemoteResourceManager();
        byte[] reply = manager.get(base + "/error");
        assertEquals(404, manager.getResponseCode());
        // This 404 carries a body, which is returned with isError false, unlike the empty 404 from
        // /status/404.
        assertFalse(manager.isError());
        ErrorResponse response = manager.parseErrorResponse(reply);
        assertEquals("InvalidRequest", response.getErrorCode());
        assertEquals("Report not found", response.getShortMessage());
        assertEquals("Could not find the requested report", response.getLongMessage());

        // A body that is not XML yields "Unknown" in all three fields instead of an exception.
        response = manager.parseErrorResponse("not xml".getBytes());
        assertEquals("Unknown Unknown Unknown", response.getErrorCode() + " " + response.getShortMessage()
                + " " + response.getLongMessage());
    }

    @Test
    public void headerTokenModeSendsPrefixedTokenAndKeepsItOutOfUrl() throws Exception {
        RemoteJsonResourceManager manager = new RemoteJsonResourceManager("tok123");
        // Header mode sends "prefix token" in Authorization and keeps the token out of the query.
        manager.setAddAuthTokenHeader(true);
        manager.setDomainPrefix("Token");
        manager.get(base + "/doc");
        assertEquals("Token tok123", headers.getFirst("Authorization"));
        // The Accept header is sent once, not duplicated, in header mode.
        assertEquals(java.util.Arrays.asList("application/json"), headers.get("Accept"));
        assertNull(query);

        AuthenticationHandler handler = new AuthenticationHandler("tok");
        try {
            // Header mode requires a domain prefix; without one, process throws
            // IllegalStateException.
            handler.process(new org.apache.http.client.methods.HttpGet(base), null);
            fail("no domain prefix is set for the token header");
        } catch (IllegalStateException e) {
            assertEquals("domainPrefix == null", e.getMessage());
        }
        handler.setDomainPrefix("Bearer");
        org.apache.http.client.methods.HttpGet get = new org.apache.http.client.methods.HttpGet(base);
        handler.process(get, null);
        // A second process on the same request, even with a new token, leaves the single first
        // Authorization value in place.
        handler.setAuthToken("other");
        handler.process(get, null);
        assertEquals(1, get.getHeaders(AuthenticationHandler.AUTHORIZATION_HEADER).length);
        assertEquals("Bearer tok", get.getFirstHeader(AuthenticationHandler.AUTHORIZATION_HEADER).getValue());
    }
}
