package com.zaltador.logging;

/**
 * Interface class used to enforce a unique id on message data being passed around.
 *
 */
public interface ExtendedLogMessage extends LogMessage {   
        /**
         * Used to group log messages together by some unique identification string.
         * 
         * @return String unique id for a particular logger
         */
        public String getUid();
        
        /**
         * Used to group log messages together by some unique identification string.
         * 
         * @param uid  Unique id for a particular logger
         */
        public void setUid(String uid);
}
