package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

/**
 * The outcome of restoring one file or folder in a file restore run.
 */
@Entity
public class RestoredFile extends BaseEntity {
    private static final long serialVersionUID = 1L;

    @ManyToOne
    private RestoreFilesTaskExecutionContext taskExecutionContext;
    /** the path restored */
    private String name;
    /** where it was written instead of its own place, or null */
    private String alternateLocation;
    /** the file type bits of its inode mode (e.g. 32768 for a file, 16384 for a folder) */
    private Integer inodeType;
    private boolean successful;
    /** true when the file was left as it was because it was already identical */
    private boolean identical;
    private String errorMsgKey;
    @Lob
    private ArrayList<Serializable> errorMsgParams;

    protected RestoredFile() {
    }

    public RestoredFile(RestoreFilesTaskExecutionContext taskExecutionContext, String name, String alternateLocation,
            Integer inodeType) {
        this.taskExecutionContext = taskExecutionContext;
        this.name = name;
        this.alternateLocation = alternateLocation;
        this.inodeType = inodeType;
        this.successful = true;
    }

    /** Marks the restore of this file as failed, with an i18n message. */
    public void setError(String errorMsgKey, Serializable... errorMsgParams) {
        this.successful = false;
        this.errorMsgKey = errorMsgKey;
        this.errorMsgParams = new ArrayList<Serializable>(Arrays.asList(errorMsgParams));
    }

    public RestoreFilesTaskExecutionContext getTaskExecutionContext() {
        return taskExecutionContext;
    }

    public String getName() {
        return name;
    }

    public String getAlternateLocation() {
        return alternateLocation;
    }

    public Integer getInodeType() {
        return inodeType;
    }

    public Boolean getSuccessful() {
        return successful;
    }

    public boolean isIdentical() {
        return identical;
    }

    public void setIdentical(boolean identical) {
        this.identical = identical;
    }

    public String getErrorMsgKey() {
        return errorMsgKey;
    }

    public Collection<Serializable> getErrorMsgParams() {
        return errorMsgParams == null ? new ArrayList<Serializable>() : errorMsgParams;
    }
}
