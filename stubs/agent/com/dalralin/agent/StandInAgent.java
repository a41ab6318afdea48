/*
 * STAND-IN for the agent program that runs on a protected machine (not available here).
 * It listens on localhost and answers the server's RestoreProto requests from the folders it is
 * given, each folder being one device: OS type, devices, directory listings, file contents for
 * backups and writes of restored files. It stores nothing of its own; it lists and reads only inside
 * its folders, and writes restored files where the server asks (as the agent program does).
 *
 * Start: mvn -o -q exec:java -Dexec.mainClass=com.dalralin.agent.StandInAgent
 *            -Dexec.args="--port 9001 --device /some/folder [--device /other/folder]"
 */
package com.dalralin.agent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import com.dalralin.backup.server.net.RestoreProto;
import com.dalralin.backup.server.net.RestoreProto.FileChunk;
import com.dalralin.backup.server.net.RestoreProto.FileInfo;
import com.dalralin.backup.server.net.RestoreProto.Request;
import com.dalralin.backup.server.net.RestoreProto.Response;
import com.google.protobuf.ByteString;

public class StandInAgent implements Closeable {

    private static final int CHUNK_SIZE = 64 * 1024;

    private final ServerSocket serverSocket;
    private final List<Path> devices = new ArrayList<Path>();

    /**
     * Starts listening on localhost.
     * @param port the port, 0 for any free one
     * @param deviceFolders the folders served as devices
     */
    public StandInAgent(int port, List<Path> deviceFolders) throws IOException {
        for (Path folder : deviceFolders) {
            devices.add(folder.toAbsolutePath().normalize());
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "stand-in-agent-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws Exception {
        int port = 9001;
        List<Path> folders = new ArrayList<Path>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--device")) {
                folders.add(Paths.get(args[i + 1]));
            } else {
                throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (folders.isEmpty()) {
            throw new IllegalArgumentException("Usage: --port <port> --device <folder> [--device <folder>...]");
        }
        StandInAgent agent = new StandInAgent(port, folders);
        System.out.println("Stand-in agent listening on localhost:" + agent.getPort() + " for " + agent.devices);
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "stand-in-agent-connection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Answers the requests of one connection until the server closes it */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            Request request;
            while ((request = Request.parseDelimitedFrom(in)) != null) {
                try {
                    answer(request, in, out);
                } catch (IOException | RuntimeException e) {
                    Response.newBuilder().setError(String.valueOf(e)).build().writeDelimitedTo(out);
                }
                out.flush();
            }
        } catch (IOException e) {
            // connection dropped
        }
    }

    private void answer(Request request, InputStream in, OutputStream out) throws IOException {
        Response.Builder response = Response.newBuilder();
        switch (request.getType()) {
        case GET_OS_TYPE:
            String os = System.getProperty("os.name").toLowerCase();
            response.setOsType(os.contains("windows") ? Response.OSType.OS_WINDOWS
                    : os.contains("linux") ? Response.OSType.OS_LINUX : Response.OSType.OS_UNKNOWN);
            break;
        case GET_DEVICES:
            for (Path device : devices) {
                FileStore store = Files.getFileStore(device);
                response.addDevices(RestoreProto.DeviceInfo.newBuilder().setPath(device.toString())
                        .setCapacity(store.getTotalSpace()).setFree(store.getUsableSpace())
                        .setMountPoint(mountPoint(device, store).toString()));
            }
            break;
        case LIST_DIRECTORY:
            List<Path> children = new ArrayList<Path>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(inside(request.getPath()))) {
                stream.forEach(children::add);
            }
            children.sort(null);
            for (Path child : children) {
                if (request.getLimit() > 0 && response.getFilesCount() >= request.getLimit()) {
                    break;
                }
                response.addFiles(fileInfo(child));
            }
            break;
        case READ_FILE:
            try (InputStream file = Files.newInputStream(inside(request.getPath()))) {
                byte[] buffer = new byte[CHUNK_SIZE];
                int n;
                do {
                    n = file.readNBytes(buffer, 0, buffer.length);
                    Response.newBuilder().setChunk(FileChunk.newBuilder().setData(ByteString.copyFrom(buffer, 0, n))
                            .setLast(n < buffer.length)).build().writeDelimitedTo(out);
                } while (n == buffer.length);
            }
            return;
        case WRITE_FILE:
            writeFile(request, in);
            break;
        case MAKE_DIRECTORY:
            Files.createDirectories(Paths.get(request.getPath()));
            break;
        case RESET_PUBLIC_KEY:
            // this stand-in keeps no key: nothing to forget
            break;
        }
        response.build().writeDelimitedTo(out);
    }

    /** Reads the chunks that follow a WRITE_FILE request into the file; an error is thrown after the last chunk */
    private void writeFile(Request request, InputStream in) throws IOException {
        OutputStream file = null;
        IOException failure = null;
        try {
            Path path = Paths.get(request.getPath()).toAbsolutePath();
            Files.createDirectories(path.getParent());
            file = Files.newOutputStream(path);
        } catch (IOException e) {
            failure = e;
        }
        try {
            FileChunk chunk;
            do {
                Request next = Request.parseDelimitedFrom(in);
                if (next == null) {
                    throw new IOException("Connection closed while writing " + request.getPath());
                }
                chunk = next.getChunk();
                if (file != null && failure == null) {
                    try {
                        chunk.getData().writeTo(file);
                    } catch (IOException e) {
                        failure = e;
                    }
                }
            } while (!chunk.getLast());
        } finally {
            if (file != null) {
                file.close();
            }
        }
        if (failure != null) {
            throw failure;
        }
        if (request.getModifyTime() != 0) {
            Files.setLastModifiedTime(Paths.get(request.getPath()), FileTime.fromMillis(request.getModifyTime()));
        }
    }

    /** @return the path, if it lies in one of the device folders */
    private Path inside(String path) throws IOException {
        Path p = Paths.get(path).toAbsolutePath().normalize();
        for (Path device : devices) {
            if (p.startsWith(device)) {
                return p;
            }
        }
        throw new IOException(path + " is not inside a device folder of this agent");
    }

    private static FileInfo fileInfo(Path path) throws IOException {
        BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        FileInfo.Builder info = FileInfo.newBuilder().setFilePath(path.toString().replace('\\', '/'))
                .setSize(attrs.size()).setMtime(attrs.lastModifiedTime().toMillis())
                .setAtime(attrs.lastAccessTime().toMillis());
        if (attrs.isSymbolicLink()) {
            info.setFileType(FileInfo.FileType.FT_SYMLINK).setLinkTarget(Files.readSymbolicLink(path).toString());
        } else {
            info.setFileType(attrs.isDirectory() ? FileInfo.FileType.FT_DIRECTORY : FileInfo.FileType.FT_FILE);
        }
        return info.build();
    }

    /** @return the topmost folder above the path that still lies on the same file store */
    private static Path mountPoint(Path path, FileStore store) throws IOException {
        Path mount = path;
        for (Path p = path.getParent(); p != null && Files.getFileStore(p).equals(store); p = p.getParent()) {
            mount = p;
        }
        return mount;
    }
}
