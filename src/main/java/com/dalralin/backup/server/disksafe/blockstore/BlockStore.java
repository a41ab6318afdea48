package com.dalralin.backup.server.disksafe.blockstore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The blocks of a disk safe: one file per block of up to BLOCK_SIZE bytes, named by the SHA-256 of its
 * content, so equal blocks are stored once and shared between recovery points. The first byte of a block
 * file tells how the rest is stored (raw or zlib), so blocks stay readable when the compression changes.
 */
public class BlockStore {

    public static final int BLOCK_SIZE = 64 * 1024;

    private static final byte RAW = 0;
    private static final byte ZLIB = 1;

    private final File dir;

    public BlockStore(File dir) {
        this.dir = dir;
    }

    /** The hex SHA-256 of the first len bytes of data. */
    public static String hash(byte[] data, int len) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(data, 0, len);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private File blockFile(String hash) {
        return new File(new File(dir, hash.substring(0, 2)), hash);
    }

    public boolean contains(String hash) {
        return blockFile(hash).isFile();
    }

    /**
     * Stores a block unless it is already there.
     *
     * @return the bytes written, or -1 when the block was already stored
     */
    public synchronized long store(String hash, byte[] data, int len, CompressionType type, Integer level)
            throws IOException {
        File f = blockFile(hash);
        if (f.isFile()) {
            return -1;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(len + 1);
        if (type == CompressionType.ZLIB) {
            Deflater deflater = new Deflater(level == null ? Deflater.DEFAULT_COMPRESSION : level);
            deflater.setInput(data, 0, len);
            deflater.finish();
            out.write(ZLIB);
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                out.write(buf, 0, deflater.deflate(buf));
            }
            deflater.end();
        } else {
            out.write(RAW);
            out.write(data, 0, len);
        }
        f.getParentFile().mkdirs();
        File tmp = new File(f.getParentFile(), hash + ".tmp");
        Files.write(tmp.toPath(), out.toByteArray());
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return out.size();
    }

    /** The content of a block. */
    public byte[] read(String hash) throws IOException {
        byte[] stored = Files.readAllBytes(blockFile(hash).toPath());
        if (stored.length == 0 || stored[0] == RAW) {
            byte[] data = new byte[Math.max(0, stored.length - 1)];
            System.arraycopy(stored, 1, data, 0, data.length);
            return data;
        }
        Inflater inflater = new Inflater();
        inflater.setInput(stored, 1, stored.length - 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream(BLOCK_SIZE);
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("Truncated block " + hash);
                }
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IOException("Corrupt block " + hash, e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }

    /** The hashes of all stored blocks. */
    public Set<String> listBlocks() {
        Set<String> hashes = new HashSet<String>();
        File[] subDirs = dir.listFiles();
        if (subDirs != null) {
            for (File sub : subDirs) {
                String[] names = sub.list();
                if (names != null) {
                    for (String name : names) {
                        if (!name.endsWith(".tmp")) {
                            hashes.add(name);
                        }
                    }
                }
            }
        }
        return hashes;
    }

    /** The stored size of a block in bytes, 0 when absent. */
    public long size(String hash) {
        return blockFile(hash).length();
    }

    /**
     * Deletes a block.
     *
     * @return the bytes freed
     */
    public synchronized long delete(String hash) {
        File f = blockFile(hash);
        long len = f.length();
        return f.delete() ? len : 0;
    }
}
