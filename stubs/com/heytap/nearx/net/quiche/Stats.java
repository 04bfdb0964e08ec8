// Stand-in for the native QUIC library's connection statistics.
package com.heytap.nearx.net.quiche;

import java.io.IOException;

public class Stats {

    private final Connection connection;
    private final long rtt;

    Stats(Connection connection, long rtt) {
        this.connection = connection;
        this.rtt = rtt;
    }

    /** The round trip measured at connect, in microseconds; a closed connection has none. */
    public long getRtt() throws IOException {
        if (connection.isClosed()) {
            throw new IOException("connection closed");
        }
        return rtt;
    }
}
