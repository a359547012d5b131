/*
 * Tests that start a log server as a separate Java process once for the whole class, then check
 * what RemoteLogger and Log's remote mode send to it. A daemon thread copies every server output
 * line into a shared queue. next takes lines from that queue and discards those that do not match,
 * so each test must expect lines in the order the server prints them. The server is given port 0,
 * and the port actually used is read from its startup line.
 */
package com.zaltador.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the logging server stand-in (stubs/logserver) as its own process, with the README's command.
 */
public class RemoteLoggerTest {

    private static Process server;
    private static int port;
    /**
     * The reader thread fills this queue and every test drains it through next, so a test may skip
     * lines left over from an earlier test.
     */
    private static final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

    @BeforeClass
    public static void startServer() throws Exception {
        // The directory or jar that holds ClientLoggerDetails becomes the server's classpath.
        String classes = new File(ClientLoggerDetails.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // Running the java launcher on a .java file runs it in source-file mode; stderr is merged
        // into stdout so the server's errors also reach the queue.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes,
                "stubs/logserver/LogServer.java", "0").redirectErrorStream(true).start();
        final BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()));
        Thread reader = new Thread() {
            public void run() {
                try {
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (Exception e) { }
            }
        };
        // As a daemon thread, the reader does not keep the JVM alive after the tests finish.
        reader.setDaemon(true);
        reader.start();
        // 23 is the length of "LogServer listening on ", so the rest of the line is the port
        // number; this requires the prefix to start the line.
        port = Integer.parseInt(next("LogServer listening on ").substring(23));
        // Log's remote logging stays on once enabled, so the server stays up for the later tests
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
    }

    /** the next server line that contains text; lines before it are skipped */
    private static String next(String text) throws InterruptedException {
        // Each poll waits up to 20 seconds; a timeout returns null, which ends the loop and fails
        // the test.
        for (String line; (line = lines.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (line.contains(text)) {
                return line;
            }
        }
        fail("server printed no line with: " + text);
        // Never reached, because fail throws; it is present only so the method compiles.
        return null;
    }

    @Test
    public void logMirrorsMessagesToServerInOrder() throws Exception {
        Log.enableRemoteLogging("127.0.0.1", port);
        Log.i("Mirror", "first");
        Log.e("Mirror", "second");
        // No uid has been set for Log's remote mode, so the connection announces uid=null before
        // the two messages.
        next("client uid=null");
        next("INFO: Mirror: first");
        next("ERROR: Mirror: second");
    }

    @Test
    public void everyTenthMessageIsFollowedByQueueStats() throws Exception {
        RemoteLogger logger = new RemoteLogger("127.0.0.1", port);
        logger.setUid("device-7");
        logger.start();
        for (int i = 1; i <= 10; i++) {
            logger.i("T", "m" + i);
        }
        assertEquals("client uid=device-7", next("client uid=device-7"));
        for (int i = 1; i <= 10; i++) {
            // Each message line starts with the uid and a space, and the lines arrive in the order
            // they were sent; after the tenth comes a Queue Stats line.
            assertTrue(next("device-7 ").endsWith("] INFO: T: m" + i));
        }
        assertTrue(next("device-7 ").contains("Queue Stats:"));
        logger.stopLogging();
        logger.join(30000);
        // After stopLogging, the thread must end within the timeout and must not report a failure.
        assertFalse(logger.isAlive() || logger.hasFailed());
    }

    @Test
    public void closedPortEndsInFailure() throws Exception {
        // a port held by a socket that does not listen: no other listener can take it meanwhile
        Socket socket = new Socket();
        // The socket is bound but never listens, so a connection to its port is refused.
        socket.bind(new InetSocketAddress("127.0.0.1", 0));
        RemoteLogger logger = new RemoteLogger("127.0.0.1", socket.getLocalPort());
        logger.start();
        logger.join(30000);
        socket.close();
        assertTrue(logger.hasFailed() && logger.isStopped());
        assertFalse(logger.isConnected());
        // A refused connection leaves the logger failed, stopped and not connected, and keeps the
        // ConnectException.
        assertTrue(logger.getConnectionException() instanceof java.net.ConnectException);
    }

    @Test
    public void stopJustBeforeTheWaitEndsTheThread() throws Exception {
        RemoteLogger logger = new RemoteLogger("127.0.0.1", port) {
            int calls;

            // run's calls: not connected, connected twice after opening, then each pass checks it
            // before and after the retries; stop comes with the fifth, the last before the wait
            public boolean isConnected() {
                // Only calls from the logger's own thread are counted, so the test thread's later
                // isConnected check does not shift the count.
                if (Thread.currentThread() == this && ++calls == 5) {
                    stopLogging();
                }
                return super.isConnected();
            }
        };
        logger.start();
        logger.join(20000);
        // The join ends only if the stop request was seen and the thread did not block in its
        // wait.
        assertFalse(logger.isAlive() || logger.isConnected());
    }

    @Test
    public void sentMessagesAreNotKeptByTheStream() throws Exception {
        RemoteLogger logger = new RemoteLogger("127.0.0.1", port);
        logger.setUid("device-8");
        logger.start();
        // Time 0 makes the server line carry the epoch timestamp 1970/01/1 0:0:0.0 GMT.
        LogMessage msg = new BasicLogMessage(0, "kept?");
        java.lang.ref.WeakReference<LogMessage> sent = new java.lang.ref.WeakReference<LogMessage>(msg);
        logger.log(msg);
        logger.log("next");
        // Once the test's own reference is dropped, only the logger could keep the message
        // reachable.
        msg = null;
        // Waiting for both lines ensures the message has been sent and that a later message has
        // gone out after it.
        next("device-8 1970/01/1 0:0:0.0 GMT kept?");
        next("GMT next");
        // System.gc is only a hint, so collection is retried up to 100 times, about ten seconds in
        // all.
        for (int i = 0; i < 100 && sent.get() != null; i++) {
            System.gc();
            Thread.sleep(100);
        }
        assertTrue(sent.get() == null);
        logger.stopLogging();
        logger.join(30000);
    }
}
