package com.zaltador.logging;

/**
 * Interface associated with the timestamp and string message pair for a log message.  Implementing objects 
 * must override the following methods: 
 *
 * <pre>
 * public interface LogMessage {
 *   public String getMessage();
 *   public long   getTimestamp();
 *   public void   setMessage(String message);
 *   public void   setTimestamp(long timestamp);
 * }
 * </pre>
 */
public interface LogMessage {
        /**
         * Returns the commit time.
         * 
         * @return     commit time given by the last call of setTimeStamp.
         */
        public long getTimestamp();
        
        /**
         * Set the commit time.
         * 
         * @param timestamp  timestamp of the current change.
         */
        public void setTimestamp(long timestamp);
        
        /**
         * Returns the message.
         * 
         * @return String message
         */
        public String getMessage();
        
        /**
         * Set the message.
         * 
         * @param  message
         */
        public void setMessage(String message);
}
