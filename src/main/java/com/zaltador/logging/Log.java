package com.zaltador.logging;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Simple system-level logging utility.
 *
 */
public final class Log {
        /**
         * Levels rise with verbosity; a message is printed when maxLevel is at or above its level,
         * so maxLevel 0 keeps only errors.
         */
        public final static int      ERROR_LEVEL     = 0;
        public final static int      WARN_LEVEL      = 1;
        public final static int      INFO_LEVEL      = 2;
        public final static int      VERBOSE_LEVEL   = 3;
        public final static int      DEBUG_LEVEL     = 4;
       
        final static String   ERROR_TAG       = "ERROR: ";
        final static String   WARN_TAG        = "WARN: ";
        final static String   INFO_TAG        = "INFO: ";
        final static String   DEBUG_TAG       = "DEBUG: ";
        final static String   VERBOSE_TAG     = "VERBOSE: ";
        
        private static TimeZone timezone = null;
        
        static {
                timezone = TimeZone.getTimeZone("GMT");
        }
        
        /**
         * Shared by every Log instance; set at most once by enableRemoteLogging and never reset.
         */
        private static RemoteLogger remoteLogger = null;        
        private int maxLevel = Log.DEBUG_LEVEL;
        private String tag = null;
        
        public Log(String tag, int maxLevel) {
                this.tag = tag;
                this.maxLevel = maxLevel;
        }
        
        /**
         * Constructs a Log with a default level of DEBUG_LEVEL.
         *  
         * @param tag    The tag
         */
        public Log(String tag) {
                this(tag, Log.DEBUG_LEVEL);
        }
        
        /**
         * Indicates the system level error message.
         *  
         * @param text          Error text
         */
        public void e(String text)  {                   
                // Errors are never filtered by maxLevel.
                e(tag, text);
        }
        
        /**
         * Indicates the system level error message.
         *  
         * @param t              Error exception
         */
        public void e(Throwable t) {                   
                e(tag, t);
        }
        
        /**
         * Warning level message.
         * 
         * @param   text         Warning text
         */
        public void w(String text) {
                if (maxLevel >= Log.WARN_LEVEL) {
                        println(WARN_TAG + tag + ": " + text);
                }
        }
        
        /**
         * Info level message.
         * 
         * @param   text         Info text
         */
        public void i(String text) {
                if (maxLevel >= Log.INFO_LEVEL) {
                        i(tag, text);
                }
        }
        
        /**
         * Debug level message.
         * 
         * @param   text         Debug text
         */
        public void d(String text) {
                if (maxLevel >= Log.DEBUG_LEVEL) {
                        d(tag, text);
                }
        }
       
        /**
         * Prints an info message.
         * 
         * @param tag   The tag
         * @param text  The message text
         */
        public static void i(String tag, String text) {
                println(INFO_TAG + tag + ": " + text);
        }
       
        /**
         * Prints a verbose message.
         * 
         * @param tag   The tag
         * @param text  The message text
         */
        public static void v(String tag, String text) {
                println(VERBOSE_TAG + tag + ": " + text);
        }
       
        /**
         * Prints a debug message.
         * 
         * @param tag   The tag
         * @param text  The message text
         */
        public static void d(String tag, String text) {
                println(DEBUG_TAG + tag + ": " + text);
        }
       
       
        /**
         * Prints a error message.
         * 
         * @param tag   The tag
         * @param text  The message text
         */
        public static void e(String tag, String text) {
                println(ERROR_TAG + tag + ": " + text);
        }
        
        /**
         * Prints a error message.
         * 
         * @param tag    The tag
         * @param t      The exception to print
         */
        public static void e(String tag, Throwable t) {
                // Only the class name and message are printed, not the stack trace; a null message
                // prints as "null".
                println(ERROR_TAG + tag + ": " + t.getClass().getName() + ": " + t.getMessage());
        }

        /**
         * Prints a error message.
         * 
         * @param tag    The tag
         * @param text   The message text
         * @param t      The exception to print
         */
        public static void e(String tag, String text, Throwable t) {
                println(ERROR_TAG + tag + ": " + text + ": " + t.getClass().getName() + ": " + t.getMessage());
        }

        /**
         * Prints the given text to System.out.  If remote logging is enabled, writes the message to the 
         * remote logger as well. 
         * 
         * @param message la log message
         */
        private static void println(String message) {                             
                // Console output gets the timestamp and thread prefix; the remote copy below
                // receives the unformatted message.
                String msg = format(message);         
                System.out.println(msg);
               
                if (remoteLogger != null) {
                        // log only queues the message; a full or stopped queue drops it without
                        // reporting anything.
                        remoteLogger.log(message);
                }
        }
       
        /**
         * Formats the current time, not a supplied timestamp, so the stamp records when the line
         * is printed.
         */
        static String format(String text) {
                // Use Calander for GMT date time stamp; not for a locale thing
                Calendar cal = Calendar.getInstance(timezone);

                StringBuilder sb = new StringBuilder("[");
                sb.append(String.valueOf(cal.get(Calendar.YEAR)));      
                sb.append("/");
                int month = cal.get(Calendar.MONTH) + 1;
                if (month < 10) {
                        sb.append("0");
                }
                sb.append(String.valueOf(month));
                sb.append("/");
                sb.append(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
                sb.append(" ");
                sb.append(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
                sb.append(":");
                sb.append(String.valueOf(cal.get(Calendar.MINUTE)));
                sb.append(":");
                sb.append(String.valueOf(cal.get(Calendar.SECOND)));
                sb.append(".");
                sb.append(String.valueOf(cal.get(Calendar.MILLISECOND)));
                sb.append(" ");
                sb.append(timezone.getID());
                sb.append("] ");
                
                sb.append("[");
                // The thread name and priority are added so interleaved output from several
                // threads can be told apart.
                sb.append(Thread.currentThread().getName());
                sb.append(", ");
                sb.append(Thread.currentThread().getPriority());
                sb.append("] ");
               
                sb.append(text);
                // Adds a newline although println adds another, so each console entry is followed
                // by a blank line.
                sb.append("\n");
                return sb.toString();
        }
       
        /**
         * Enables (mirror) message logging to to a remote server.
         * 
         * @param host  the remote host name
         * @param port  the start port to connect
         */
        public synchronized static void enableRemoteLogging(String host, int port) {
                // Synchronized check so repeated calls keep the first host and port and start only
                // one logger thread.
                if (remoteLogger == null) {
                        remoteLogger = new RemoteLogger(host, port);
                        remoteLogger.start();
                }
        }
}
