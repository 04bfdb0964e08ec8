// Stand-in for the native QUIC library's connection settings.
package com.heytap.nearx.net.quiche;

public class Config {

    /** Milliseconds an idle connection lives; 0, the default, keeps it until it is closed. */
    long maxIdleTimeout;

    public void setMaxIdleTimeout(long maxIdleTimeout) {
        this.maxIdleTimeout = maxIdleTimeout;
    }

    /** Streams travel as plain HTTP/1.1 here, so there is no peer certificate to verify. */
    public void enableVerifyPeer(boolean verifyPeer) {
    }

    /** Nothing native to release. */
    public void close() {
    }
}
