package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.net.RestoreProto;

import java.io.Serializable;

/**
 * One entry of a file listing (agent folder or recovery point), as the file browsers show it.
 */
public class FileSystemEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String filePath;
    protected Boolean isDirectory;
    protected Long fileSize;
    protected Long accessTime;
    protected Long modifyTime;

    public FileSystemEntry() {
    }

    /** An entry from an agent listing; the path is the agent's full '/' path. */
    public FileSystemEntry(RestoreProto.FileInfo info) {
        this.filePath = info.getFilePath();
        this.isDirectory = info.getFileType() == RestoreProto.FileInfo.FileType.FT_DIRECTORY;
        this.fileSize = info.getSize();
        this.accessTime = info.hasAtime() ? info.getAtime() : null;
        this.modifyTime = info.hasMtime() ? info.getMtime() : null;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Boolean getIsDirectory() {
        return isDirectory;
    }

    public void setIsDirectory(Boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public Long getAccessTime() {
        return accessTime;
    }

    public Long getModifyTime() {
        return modifyTime;
    }
}
