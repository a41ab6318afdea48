package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.disksafe.blockstore.BlockStore;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.fs.io.BlockPointerInputStream;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A regular file of a recovery point's file tree: its size and the hashes of its blocks in the block store.
 */
public class File extends FsObject {

    static final long serialVersionUID = 1L;

    private final long size;
    private final ArrayList<String> blocks;
    private transient BlockStore blockStore;

    public File(String name, long size, List<String> blocks, long modifyTime, long accessTime) {
        super(name, modifyTime, accessTime);
        this.size = size;
        this.blocks = new ArrayList<String>(blocks);
    }

    @Override
    public long getSize() {
        return size;
    }

    public List<String> getBlocks() {
        return blocks;
    }

    public void setBlockStore(BlockStore blockStore) {
        this.blockStore = blockStore;
    }

    /** The file's content, read block by block from the disk safe. */
    public BlockPointerInputStream getData() throws MetaDataException {
        if (blockStore == null) {
            throw new MetaDataException("Errors.UI.path-is-not-a-file", new Serializable[] { name });
        }
        return new BlockPointerInputStream(blockStore, blocks);
    }

    @Override
    public int getInodeType() {
        return S_IFREG;
    }
}
