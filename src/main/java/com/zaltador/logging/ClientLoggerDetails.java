package com.zaltador.logging;

import java.io.Serializable;

/**
 * Identifies a client to the remote Logging Server; RemoteLogger sends it first on each
 * connection, ahead of the LogMessages.
 *
 */
public class ClientLoggerDetails implements Serializable {
	/**
	 * Changing this value makes the details unreadable by a server built with the old one.
	 */
	private static final long serialVersionUID = -3921475034816209561L;
        protected String uid;
        
        /**
         * No-arg constructor leaves uid null until setUid is called.
         */
        public ClientLoggerDetails() { }
        
        public String getUid() {
                return uid;
        }

        public void setUid(String uid) {
                this.uid = uid;
        }
}
