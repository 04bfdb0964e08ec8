// Stand-in for the native QUIC library's connection: it reaches the peer over TCP, and each stream is one
// HTTP/1.1 exchange on a socket of its own (see Handler), so a plain local HTTP server answers.
package com.heytap.nearx.net.quiche;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

public class Connection {

    private final long maxIdleTimeout;
    private final Set<Socket> streams = new HashSet<>();
    private InetSocketAddress peer;
    private Stats stats;
    private boolean closed;
    private long lastActive;

    public Connection(Config config) {
        maxIdleTimeout = config.maxIdleTimeout;
    }

    /**
     * Reaches hostPort ("ip:port" or "[ipv6]:port") within connectTimeout milliseconds. The host name and
     * the connect option mean nothing to a TCP peer.
     */
    public void connect(String hostPort, String host, int connectOption, int connectTimeout) throws IOException {
        int colon = hostPort.lastIndexOf(':');
        String ip = hostPort.substring(0, colon).replace("[", "").replace("]", "");
        InetSocketAddress address =
                new InetSocketAddress(InetAddress.getByName(ip), Integer.parseInt(hostPort.substring(colon + 1)));
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(address, connectTimeout);
        }
        synchronized (this) {
            peer = address;
            stats = new Stats(this, (System.nanoTime() - start) / 1000);
            lastActive = System.currentTimeMillis();
        }
    }

    /** The connection loop: returns once the connection is closed, or idle with no open stream for the idle timeout. */
    public synchronized void start() {
        while (!closed) {
            long wait = 0;
            if (maxIdleTimeout > 0 && streams.isEmpty()) {
                wait = lastActive + maxIdleTimeout - System.currentTimeMillis();
                if (wait <= 0) {
                    return;
                }
            }
            try {
                wait(wait);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public synchronized void close() {
        closed = true;
        for (Socket socket : streams) {
            closeQuietly(socket);
        }
        streams.clear();
        notifyAll();
    }

    /** Null until connected. */
    public synchronized Stats stats() {
        return stats;
    }

    synchronized boolean isClosed() {
        return closed;
    }

    Socket openStream(int timeout) throws IOException {
        InetSocketAddress address;
        synchronized (this) {
            if (closed || peer == null) {
                throw new IOException("connection closed");
            }
            address = peer;
        }
        Socket socket = new Socket();
        socket.connect(address, timeout);
        synchronized (this) {
            if (closed) {
                closeQuietly(socket);
                throw new IOException("connection closed");
            }
            streams.add(socket);
        }
        return socket;
    }

    synchronized void closeStream(Socket socket) {
        if (streams.remove(socket)) {
            lastActive = System.currentTimeMillis();
            notifyAll();
        }
        closeQuietly(socket);
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
