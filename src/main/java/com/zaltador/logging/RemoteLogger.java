/*
 * Runs a background thread that mirrors log text to a remote server as serialized objects over a
 * socket. Producers call log, or the level methods that format and then log, to add a message to a
 * bounded queue and notify the waiting thread. run connects, first resends any messages that
 * failed before and are kept on a stack, then takes queued messages one at a time and writes each
 * with sendMessage. A failed send closes the socket, and the next loop pass reconnects. Running
 * out of connection attempts marks the logger stopped and failed, and stopLogging ends the loop,
 * after which the connection is closed.
 */
package com.zaltador.logging;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Provides a way to log messages to a remote Logging Server.
 *
 */
public class RemoteLogger extends Thread {
        private static final boolean DEBUG = false;
        public static final int DEFAULT_MAX_CONNECTION_ATTEMPTS = 3;
        public static final int DEFAULT_QUEUE_CAPACITY = 500;
        private static final String NAME = "RemoteLogger";
        private static final String NAME_LABEL = NAME + ": ";
       
        /**
         * Sent ahead of the first message on each connection; when null, sendMessage builds a
         * default that carries only uid.
         */
        private ClientLoggerDetails clientDetails = null;
       
        /**
         * Only reaches the server through the default client details, so it matters only when
         * clientDetails is null and must be set before the first send.
         */
        private String uid;       
        private String host = null;
        private int port;
        private Socket socket = null;
        private ObjectOutputStream socketStream = null;
        /**
         * Last failure from openConnection; read to build the printed error and exposed through
         * its getter, as communicationException is for sendMessage.
         */
        private Exception connectionException = null;
        private Exception communicationException = null;
       
        private int maxConnectionAttempts = DEFAULT_MAX_CONNECTION_ATTEMPTS;
        private int queueCapacity = DEFAULT_QUEUE_CAPACITY;
        /**
         * High-water mark of the queue size, sampled by run before each take and reported in the
         * periodic status message.
         */
        private int queueSizeMax;
       
        /**
         * Set by each successful openConnection so sendMessage writes client details before the
         * next message.
         */
        private boolean firstMessage = true;
        /**
         * One instance reused for every status report; because sendMessage resets the stream after
         * each write, its new contents are serialized again instead of being sent as a back
         * reference.
         */
        private final LogMessage statusMessage = new BasicLogMessage();

        // synchronize access to msgQueue on the queue itself
        private Queue<LogMessage> msgQueue = null;
       
        // messages that failed to send and are retried first
        private Stack<LogMessage> msgStack = null;
       
        /**
         * Both flags are written by one thread and read by others, so they are volatile.
         */
        private volatile boolean stop = false;
        private volatile boolean failed = false;
       
        /**
         * Field initializers run before this body, so the queue gets queueCapacity of 500; the
         * thread is named after NAME, and start must be called for run to begin.
         */
        public RemoteLogger(String host, int port) {
                super(NAME);
                this.host = host;
                this.port = port;
               
                msgQueue = new ArrayBlockingQueue<LogMessage>(queueCapacity);
                // Used only by the run thread, so it needs no lock.
                msgStack = new Stack<LogMessage>();
        }

        public void setUid(String uid) {
                this.uid = uid;
        }
       
        public String getUid() {
                return uid;
        }
       
        public void setClientDetails(ClientLoggerDetails clientDetails) {
                this.clientDetails = clientDetails;
        }
       
        /**
         * Setting stop before notifying under the queue lock wakes run if it waits on an empty
         * queue; from then on log drops new messages.
         */
        public void stopLogging() {
                stop = true;
                synchronized (msgQueue) {
                        msgQueue.notify();
                }
        }
       
        public boolean isStopped() {
                return stop;
        }
       
        public boolean hasFailed() {
                return failed;
        }
       
        /**
         * closeConnection nulls the socket, so this is false after any failed open or send.
         */
        public boolean isConnected() {
                return socket != null;
        }

        /**
         * Stamps the text with the current time at the moment of queuing, not of sending.
         */
        public void log(String message) {
                log(new BasicLogMessage(System.currentTimeMillis(), message));
        }
       
        /**
         * When the queue is full (500 messages by default), offer returns false and the message is
         * dropped without blocking the caller; otherwise notify wakes run if it waits on an empty
         * queue.
         */
        public void log(LogMessage msg) {
                if (!stop) {
                        synchronized (msgQueue) {
                                try {
                                        if (!msgQueue.offer(msg)) {
                                                debug("msgQueue is full; returning.");
                                } else {
                                        msgQueue.notify();
                                        debug("Added msg to msgQueue; notified waiters.");
                                }
                        } catch (IndexOutOfBoundsException ex) {
                                debug("IndexOutOfBoundsException in log()");
                        }
                        }
                }
        }
       
        public void run() {
                LogMessage msg;
                int queueSize;
                int reportCounter = 0;
                int i = 0;
               
                while (!stop) {
                        if (!isConnected()) {
                                // Up to maxConnectionAttempts tries, 3 by default, made back to
                                // back; each failed try prints its own error through
                                // openConnection.
                                for (i = 0; i < maxConnectionAttempts; i++) {
                                        openConnection(host, port);
                                        if (isConnected()) {
                                                break;
                                        }
                                }
                                // No connection after all tries: stop ends the loop, and failed
                                // lets callers tell this case apart from stopLogging.
                                if (!isConnected()) {
                                        stop = true;
                                        failed = true;
                                        error("maxConnectionAttempts exhausted; RemoteLogger has failed!");
                                }
                                // Returns to the loop test, so a failure exits at once and a
                                // success goes on to sending.
                                continue;
                        }
                        debug("msgStack.size()=" + msgStack.size());
                        // Earlier failures go out before new messages, newest failure first. On
                        // another failure the message is pushed back and the loop breaks, because
                        // sendMessage has closed the socket and run must reconnect.
                        while(!msgStack.empty() && !stop) {
                                msg = msgStack.pop();
                                                debug("msg=" + msg);
                                                if (!sendMessage(msg)) {
                                        msgStack.push(msg);
                                        break;
                                                }
                        }
                        // A failed retry above leaves the logger disconnected; the next pass then
                        // reconnects instead of taking from the queue.
                        if (!stop && isConnected()) {
                                synchronized (msgQueue) {
                                        queueSize = msgQueue.size();
                                        debug("msgQueue.size()=" + queueSize);
                                        // Sampled under the lock before poll, so the count
                                        // includes the message about to be sent.
                                        if (queueSize > queueSizeMax) {
                                                queueSizeMax = queueSize;
                                        }

                                        if (msgQueue.isEmpty()) {
                                                debug("msgQueue is empty");
                                                // Waits while holding the queue lock, unless stop was
                                                // set meanwhile; wait releases it so log can add a
                                                // message and notify.
                                                if (!stop) {
                                                        msgQueueWait();
                                                }
                                                continue;
                                        }

                                        // Taken under the lock, but sent after the lock is
                                        // released, so producers calling log are not held up
                                        // during socket writes.
                                        msg = msgQueue.poll();
                                        debug("msg=" + msg);
                                }
                                if (!sendMessage(msg)) {
                                        msgStack.push(msg);
                                } else {
                                        reportCounter++;
                                        // Every tenth successful send (the 10th, 20th and so on)
                                        // adds a status message with the current and maximum queue
                                        // size; status sends do not advance the counter.
                                        if (reportCounter % 10 == 0) {
                                                synchronized (msgQueue) {
                                                        queueSize = msgQueue.size();
                                                }
                                                // Include a queue stats information message
                                                String message = Log.format(Log.DEBUG_TAG + NAME_LABEL + 
                                                                "Queue Stats: " + " size=" + queueSize + "; max=" + queueSizeMax);
                                                statusMessage.setTimestamp(System.currentTimeMillis());
                                                statusMessage.setMessage(message);
                                                if (!sendMessage(statusMessage)) {
                                                        msgStack.push(statusMessage);
                                                }
                                        }
                                }
                        }
                }
                // Reached after stopLogging or after the connection attempts run out; messages
                // still queued or stacked are not sent.
                closeConnection();
        }
       
        /**
         * Returns true only after the object is written and the stream reset and flushed. An
         * IOException records the exception, closes the connection and prints an error, and the
         * caller keeps the message for a retry.
         */
        private boolean sendMessage(LogMessage logMessage) {
                boolean result = false;
                boolean error = true;
                try {
                        // Must send the client details with the first message
                        if (firstMessage) {
                                // Details go first on every new connection because openConnection
                                // sets firstMessage; if no details were set, a default object
                                // carries uid.
                                ClientLoggerDetails details = clientDetails;
                                if (details == null) {
                                        details = new ClientLoggerDetails();
                                        details.setUid(uid);            
                                }
                                socketStream.writeObject(details);
                                // If the message write below then fails, the reconnect sets the
                                // flag again, so the details are resent.
                                firstMessage = false;
                        }

                        socketStream.writeObject(logMessage);
                        // Reset so the stream keeps no written object, and a reused one is sent
                        // anew; flush so each message goes out right away instead of waiting in
                        // the stream buffer.
                        socketStream.reset();
                        socketStream.flush();
                        error = false;
                        result = true;
                } catch (IOException ex) {
                        communicationException = ex;
                } finally {
                        if (error) {
                                closeConnection();
                                error("sendMessage failed!; " + communicationException.getMessage());
                        }
                }
                return result;
        }
       
        public Exception getConnectionException() {                
                return connectionException;
        }
       
        public Exception getCommunicationException() {
                return communicationException;
        }
       
        /**
         * Must be called while holding the msgQueue lock, as run does; wait releases the lock
         * until log or stopLogging notifies. An interrupt just returns, and run's loop checks stop
         * again.
         */
        private void msgQueueWait() {
                try {
                        debug("msgQueue.wait()...");
                        msgQueue.wait();
                        debug("msgQueue notified!");
                } catch (InterruptedException ex) {
                }
        }
       
        /**
         * The Socket constructor resolves the host and connects. Any IOException, including an
         * unknown host, is stored, any half-open socket is closed and an error is printed, leaving
         * isConnected false. Success sets firstMessage so client details precede the next message.
         */
        private void openConnection(String host, int port) {
                boolean error = true;                
                try {
                        socket = new Socket(host, port);
                        socketStream = new ObjectOutputStream(socket.getOutputStream());
                        if (socketStream != null) {
                                error = false;
                                firstMessage = true;
                                debug("Got connection to: " + host + ":" + port);
                        }
                } catch (UnknownHostException e) {
                        connectionException = e;
                } catch (IOException ex) {
                        connectionException = ex;
                } finally {
                        if (error) {
                                closeConnection();
                                error("openConnection failed!; " + connectionException.getMessage());
                        }
                }
        }

        /**
         * The fields are cleared before closing, so isConnected reports false at once; the object
         * stream is closed before the socket under it.
         */
        private void closeConnection() {
                Socket mSocket = socket;
                OutputStream mStream = socketStream;
                socket = null;
                socketStream = null;
                close(mStream);
                close(mSocket);
        }
       
        /**
         * Close errors are ignored, since the connection is discarded either way.
         */
        private void close(OutputStream os) {
                if (os != null) {
                        try {
                                os.close();
                        } catch (IOException ex) { }
                }
        }
       
        private void close(Socket socket) {
                if (socket != null) {
                        try {
                                socket.close();
                        } catch (IOException ex) { }
                }
        }

        // Debug output is disabled
        private void debug(String msg) {
        }
       
        /**
         * Prints to System.out only and never calls log, so connection failures are not queued for
         * the server that failed.
         */
        private void error(String msg) {
                System.out.println(Log.format(Log.ERROR_TAG + NAME_LABEL + msg));
        }
       
        /**
         * These level methods build "TAG tag: msg", with the exception's class name and message
         * appended when a Throwable is given, then println adds the thread prefix and queues the
         * result. For example, w("Net", "slow") queues "[main, 5] WARN: Net: slow" when called
         * from thread main at priority 5.
         */
        public void d (String tag, String msg) {
                println(Log.DEBUG_TAG + tag + ": " + msg);
        }
       
        public void d (String tag, String msg, Throwable t) {
                println(Log.DEBUG_TAG + tag + ": " + msg + ": " + t.getClass().getName() + ": " + t.getMessage());
        }
       
        public void v (String tag, String msg) {
                println(Log.VERBOSE_TAG + tag + ": " + msg);
        }
       
        public void v (String tag, String msg, Throwable t) {
                println(Log.VERBOSE_TAG + tag + ": " + msg + ": " + t.getClass().getName() + ": " + t.getMessage());
        }
       
        public void i (String tag, String msg) {
                println(Log.INFO_TAG + tag + ": " + msg);
        }
       
        public void i (String tag, String msg, Throwable t) {
                println(Log.INFO_TAG + tag + ": " + msg + ": " + t.getClass().getName() + ": " + t.getMessage());
        }
       
        public void w (String tag, String msg) {
                println(Log.WARN_TAG + tag + ": " + msg);
        }
       
        public void w (String tag, String msg, Throwable t) {
                println(Log.WARN_TAG + tag + ": " + msg + ": " + t.getClass().getName() + ": " + t.getMessage());
        }
       
        public void e (String tag, String msg) {
                println(Log.ERROR_TAG + tag + ": " + msg);
        }
       
        public void e (String tag, Throwable t) {
                println(Log.ERROR_TAG + tag + ": " + t.getClass().getName() + ": " + t.getMessage());
        }
       
        public void e (String tag, String msg, Throwable t) {
                println(Log.ERROR_TAG + tag + ": " + msg + ": " + t.getClass().getName() + ": " + t.getMessage());
        }

        /**
         * Formats the given text and queues it for the remote server.
         * 
         * @param message la log message
         */
        private void println(String message) {                          
                log(format(message));                
        }
       
        /**
         * Prefixes the calling thread's name and priority and adds a newline. Unlike Log.format it
         * adds no clock time, because the time travels as the message timestamp set in log.
         */
        static String format(String msg) {                        
                StringBuilder sb = new StringBuilder("[");                              
               
                sb.append(Thread.currentThread().getName());
                sb.append(", ");
                sb.append(Thread.currentThread().getPriority());
                sb.append("] ");
               
                sb.append(msg);
                sb.append("\n");
                return sb.toString();
        }
}
