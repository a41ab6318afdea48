/*
 * Streams one recovery-point file by reading its blocks from the block store in list order and
 * handing out their bytes until the list is used up; only one block is held in memory at a time.
 */
package com.dalralin.backup.server.fs.io;

import com.dalralin.backup.server.disksafe.blockstore.BlockStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads a file of a recovery point: its blocks, one after another, from the block store.
 */
public class BlockPointerInputStream extends InputStream {

    private final BlockStore blockStore;
    private final List<String> blocks;
    private int nextBlock;
    /**
     * Starting empty makes the first read call fill(), so the first block is loaded only when
     * bytes are wanted.
     */
    private byte[] current = new byte[0];
    private int pos;

    public BlockPointerInputStream(BlockStore blockStore, List<String> blocks) {
        this.blockStore = blockStore;
        this.blocks = blocks;
    }

    /** Loads the next non-empty block; false at the end. */
    private boolean fill() throws IOException {
        // A loop rather than an if, so zero-length blocks are skipped instead of ending the stream
        // early.
        while (pos >= current.length) {
            if (nextBlock >= blocks.size()) {
                return false;
            }
            current = blockStore.read(blocks.get(nextBlock++));
            pos = 0;
        }
        return true;
    }

    @Override
    public int read() throws IOException {
        return fill() ? current[pos++] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        // Never copies past the current block, so a read may return fewer bytes than asked: with
        // pos 4000 in a 4096-byte block and len 1000, n is 96.
        int n = Math.min(len, current.length - pos);
        System.arraycopy(current, pos, b, off, n);
        pos += n;
        return n;
    }
}
