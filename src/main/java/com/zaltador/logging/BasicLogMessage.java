package com.zaltador.logging;

import java.io.Serializable;

/**
 * Basic Message implementation that is used to store timestamps and messages by Logger.  Returns by value, 
 * so it is safe to use to pass around Strings and longs inside a LogMessage.
 *
 */
public class BasicLogMessage implements Serializable, LogMessage {
	/**
	 * Changing this value makes previously serialized messages unreadable, since
	 * ObjectOutputStream writes it with each instance sent to the remote server.
	 */
	private static final long serialVersionUID = 8271898578692351648L;
        protected long timestamp;
        protected String message;
        
        /**
         * No-arg constructor leaves timestamp at 0 and message null until the setters are called.
         */
        public BasicLogMessage() { }
        
        public BasicLogMessage(long timestamp, String message) {
                this.timestamp = timestamp;
                this.message = message;
        }

        /* (non-Javadoc)
         * @see com.zaltador.logging.LogMessage#getMessage()
         */
        public String getMessage() {
                return message;
        }

        /* (non-Javadoc)
         * @see com.zaltador.logging.LogMessage#getTimestamp()
         */
        public long getTimestamp() {
                return timestamp;
        }

        /* (non-Javadoc)
         * @see com.zaltador.logging.LogMessage#setMessage(java.lang.String)
         */
        public void setMessage(String message) {
                // Stores the reference as given; null is accepted and returned as is by
                // getMessage.
                this.message = message;
        }

        /* (non-Javadoc)
         * @see com.zaltador.logging.LogMessage#setTimestamp(long)
         */
        public void setTimestamp(long timestamp) {
                this.timestamp = timestamp;
        }
}
