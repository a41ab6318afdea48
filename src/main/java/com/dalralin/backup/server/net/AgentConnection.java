package com.dalralin.backup.server.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import com.dalralin.backup.server.facade.AgentException;
import com.dalralin.backup.server.om.entity.Agent;
import com.google.protobuf.ByteString;

/**
 * A connection to an agent: a plain TCP socket to the agent's hostname and port over which
 * length-delimited {@link RestoreProto} requests are sent one at a time.
 * A stream returned by {@link #readFile(String)} must be read to its end or closed before the
 * next request.
 */
public class AgentConnection implements Closeable {

    /**
     * Connecting gives up after 5 seconds.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;
    /**
     * Each read then waits up to 2 minutes before a SocketTimeoutException.
     */
    private static final int READ_TIMEOUT_MILLIS = 120000;
    /**
     * 64 KiB, 65536 bytes per written chunk.
     */
    private static final int CHUNK_SIZE = 64 * 1024;

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    private AgentConnection(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new BufferedInputStream(socket.getInputStream());
        // Buffered, so every request must be flushed before its response is read.
        this.out = new BufferedOutputStream(socket.getOutputStream());
    }

    /**
     * Opens a connection to the given agent.
     * @throws AgentException Errors.UI.could-not-connect-to-agent when nothing answers
     */
    public static AgentConnection open(Agent agent) throws AgentException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(agent.getHostname(), agent.getPortNumber()), CONNECT_TIMEOUT_MILLIS);
            // Set after connecting, so the read timeout covers every later response.
            socket.setSoTimeout(READ_TIMEOUT_MILLIS);
            return new AgentConnection(socket);
        } catch (IOException | RuntimeException e) {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
            throw new AgentException(e, "Errors.UI.could-not-connect-to-agent", agent.getHostname(),
                    agent.getPortNumber());
        }
    }

    /**
     * @return the agent's operating system
     */
    public Agent.AgentOSType getOSType() throws IOException {
        RestoreProto.Response response = call(request(RestoreProto.Request.Type.GET_OS_TYPE, null).build());
        switch (response.getOsType()) {
        case OS_LINUX:
            return Agent.AgentOSType.LINUX;
        case OS_WINDOWS:
            return Agent.AgentOSType.WINDOWS;
        // Any other value the agent sends becomes UNKNOWN.
        default:
            return Agent.AgentOSType.UNKNOWN;
        }
    }

    /**
     * @return the agent's devices (path, capacity, free space and mount point)
     */
    public List<RestoreProto.DeviceInfo> getDevices() throws IOException {
        return call(request(RestoreProto.Request.Type.GET_DEVICES, null).build()).getDevicesList();
    }

    /**
     * Lists one directory of the agent.
     * @param path absolute '/'-separated path
     * @param limit maximum number of entries, 0 for all
     * @return entries with absolute paths
     */
    public List<RestoreProto.FileInfo> listDirectory(String path, int limit) throws IOException {
        return call(request(RestoreProto.Request.Type.LIST_DIRECTORY, path).setLimit(limit).build()).getFilesList();
    }

    /**
     * @return the content of a file of the agent, streamed; read it to its end or close it
     */
    public InputStream readFile(String path) throws IOException {
        // The first response already carries the first chunk. Later chunks are read outside the
        // lock that call holds, so no other request may be sent until the stream ends or is
        // closed.
        final RestoreProto.Response first = call(request(RestoreProto.Request.Type.READ_FILE, path).build());
        return new InputStream() {
            private RestoreProto.FileChunk chunk = first.getChunk();
            private int pos;

            /** Makes the current chunk one with bytes left; false at the end of the file */
            private boolean fill() throws IOException {
                // Loops so that empty chunks are skipped; the last chunk may be empty.
                while (chunk != null && pos >= chunk.getData().size()) {
                    // The chunk flagged last ends the stream once used up, without reading another
                    // response.
                    if (chunk.getLast()) {
                        chunk = null;
                    } else {
                        chunk = readResponse().getChunk();
                        pos = 0;
                    }
                }
                return chunk != null;
            }

            @Override
            public int read() throws IOException {
                return fill() ? chunk.getData().byteAt(pos++) & 0xff : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) {
                    return 0;
                }
                if (!fill()) {
                    return -1;
                }
                int n = Math.min(len, chunk.getData().size() - pos);
                // Arguments are source offset, then target offset, then length.
                chunk.getData().copyTo(b, pos, off, n);
                pos += n;
                return n;
            }

            @Override
            public void close() throws IOException {
                // Reads the remaining chunks, so the next response read answers the next request.
                // A second close does nothing.
                while (chunk != null && !chunk.getLast()) {
                    chunk = readResponse().getChunk();
                }
                chunk = null;
            }
        };
    }

    /**
     * Writes a file on the agent, creating its parent folders.
     * @param modifyTime modification time to set, in milliseconds since the epoch (0 leaves it)
     */
    public synchronized void writeFile(String path, InputStream data, long modifyTime) throws IOException {
        // The request and all its chunks are sent while holding the lock, with no response
        // expected in between.
        request(RestoreProto.Request.Type.WRITE_FILE, path).setModifyTime(modifyTime).build().writeDelimitedTo(out);
        byte[] buffer = new byte[CHUNK_SIZE];
        int n;
        do {
            // readNBytes fills the buffer unless the data ends, so a short chunk marks the end.
            // 150000 bytes go as 65536, 65536 and 18928 (last). Exactly 131072 bytes end with an
            // empty chunk flagged last.
            n = data.readNBytes(buffer, 0, buffer.length);
            RestoreProto.FileChunk chunk = RestoreProto.FileChunk.newBuilder()
                    .setData(ByteString.copyFrom(buffer, 0, n)).setLast(n < buffer.length).build();
            RestoreProto.Request.newBuilder().setChunk(chunk).build().writeDelimitedTo(out);
        } while (n == buffer.length);
        out.flush();
        // A single response comes after all chunks. An error it reports is thrown; otherwise it is
        // discarded.
        readResponse();
    }

    /**
     * Creates a directory (and its parents) on the agent.
     */
    public void makeDirectory(String path) throws IOException {
        call(request(RestoreProto.Request.Type.MAKE_DIRECTORY, path).build());
    }

    /**
     * Makes the agent forget the server public key it trusts.
     */
    public void resetPublicKey() throws IOException {
        call(request(RestoreProto.Request.Type.RESET_PUBLIC_KEY, null).build());
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignore) {
        }
    }

    private static RestoreProto.Request.Builder request(RestoreProto.Request.Type type, String path) {
        RestoreProto.Request.Builder builder = RestoreProto.Request.newBuilder().setType(type);
        // A null path leaves the field unset.
        if (path != null) {
            builder.setPath(path);
        }
        return builder;
    }

    /**
     * Synchronized so only one request and its response are in flight at a time.
     */
    private synchronized RestoreProto.Response call(RestoreProto.Request request) throws IOException {
        request.writeDelimitedTo(out);
        out.flush();
        return readResponse();
    }

    /** Reads the agent's next response; an error the agent reports becomes an IOException */
    private RestoreProto.Response readResponse() throws IOException {
        RestoreProto.Response response = RestoreProto.Response.parseDelimitedFrom(in);
        // parseDelimitedFrom returns null when the stream ends before a message.
        if (response == null) {
            throw new EOFException("The agent closed the connection");
        }
        if (response.hasError()) {
            throw new IOException(response.getError());
        }
        return response;
    }
}
