// Stand-in for the native QUIC library's HTTP/3 stream handler: the stream's headers and body go out as one
// HTTP/1.1 request (body chunked, one chunk per send) on a socket of its own, and the response comes back.
package com.heytap.nearx.net.quiche;

import java.io.EOFException;
import java.io.IOException;
import java.net.ProtocolException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class Handler {

    public enum StreamDirection { READ }

    private final Connection connection;
    private Socket socket;
    private BufferedSink out;
    private BufferedSource in;
    private boolean chunked;
    /** Bytes left in the fixed-length body or the current chunk; -1 reads to the end of the socket. */
    private long bodyLeft;
    private boolean bodyDone;
    private boolean head;

    public Handler(Connection connection) {
        this.connection = connection;
    }

    /** Sends the pseudo-headers (:method, :path, :authority) and headers; without a body the request ends here. */
    public void sendHeaders(Map<String, String> headers, boolean hasBody, long timeout) throws IOException {
        socket = connection.openStream((int) timeout);
        head = "HEAD".equals(headers.get(":method"));
        out = Okio.buffer(Okio.sink(socket));
        in = Okio.buffer(Okio.source(socket));
        out.writeUtf8(headers.get(":method") + " " + headers.get(":path") + " HTTP/1.1\r\n")
                .writeUtf8("Host: " + headers.get(":authority") + "\r\n");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            String name = header.getKey();
            if (!name.startsWith(":") && !name.equals("host") && !name.equals("content-length")
                    && !name.equals("transfer-encoding")) {
                out.writeUtf8(name + ": " + header.getValue() + "\r\n");
            }
        }
        out.writeUtf8(hasBody ? "Transfer-Encoding: chunked\r\n\r\n" : "\r\n").flush();
    }

    /** Sends the data left in body as one chunk; fin ends the request. */
    public void sendBody(ByteBuffer body, boolean fin, long timeout) throws IOException {
        int size = body.remaining();
        if (size > 0) {
            out.writeHexadecimalUnsignedLong(size).writeUtf8("\r\n");
            out.write(body);
            out.writeUtf8("\r\n");
        }
        if (fin) {
            out.writeUtf8("0\r\n\r\n");
        }
        out.flush();
    }

    /** The response's ":status" and its headers, names in lower case. */
    public Map<String, String> receiveHeaders(long timeout) throws IOException {
        socket.setSoTimeout((int) timeout);
        String[] status = in.readUtf8LineStrict().split(" ", 3);
        if (status.length < 2 || !status[0].startsWith("HTTP/1.")) {
            throw new ProtocolException("unexpected status line: " + String.join(" ", status));
        }
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put(":status", status[1]);
        for (String line = in.readUtf8LineStrict(); !line.isEmpty(); line = in.readUtf8LineStrict()) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                throw new ProtocolException("unexpected header: " + line);
            }
            headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        chunked = "chunked".equalsIgnoreCase(headers.remove("transfer-encoding"));
        String length = headers.get("content-length");
        bodyLeft = chunked ? 0 : length != null ? Long.parseLong(length) : -1;
        // A HEAD answer and 1xx, 204 and 304 responses end with their headers.
        int code = Integer.parseInt(status[1]);
        bodyDone = head || code / 100 == 1 || code == 204 || code == 304;
        return headers;
    }

    /** Reads body bytes into buffer; the count read, or -1 at the end of the body. */
    public long receiveBody(ByteBuffer buffer, long timeout) throws IOException {
        socket.setSoTimeout((int) timeout);
        if (chunked && bodyLeft == 0 && !bodyDone) {
            String size = in.readUtf8LineStrict();
            if (size.isEmpty()) {
                size = in.readUtf8LineStrict(); // the line end after the last chunk's data
            }
            bodyLeft = Long.parseLong(size.split(";")[0].trim(), 16);
            if (bodyLeft == 0) {
                while (!in.readUtf8LineStrict().isEmpty()) {
                    // trailers
                }
            }
        }
        if (bodyDone || bodyLeft == 0) {
            bodyDone = true;
            return -1;
        }
        byte[] bytes = new byte[(int) (bodyLeft < 0 ? buffer.remaining() : Math.min(buffer.remaining(), bodyLeft))];
        int read = in.read(bytes, 0, bytes.length);
        if (read == -1) {
            if (bodyLeft > 0) {
                throw new EOFException("body ended early");
            }
            bodyDone = true;
            return -1;
        }
        buffer.put(bytes, 0, read);
        if (bodyLeft > 0) {
            bodyLeft -= read;
        }
        return read;
    }

    /** The reader wants no more of the response: the stream's socket closes. */
    public void shutdown(StreamDirection direction) {
        close();
    }

    public void close() {
        if (socket != null) {
            connection.closeStream(socket);
        }
    }
}
