package com.dalralin.backup.server.task;

import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.backup.server.filebrowser.selection.FileBrowserSelectionModel;
import com.dalralin.backup.server.om.entity.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The settings of a data protection policy kept with its task instance: the files and folders to leave out,
 * and how many recovery points to keep.
 */
public class DataProtectionPolicySpec implements Serializable {

    static final long serialVersionUID = 1L;

    private FileBrowserSelectionModel fileAndFolderExcludes = new FileBrowserSelectionModel();
    private List<FileExclusion> advancedExcludes = new ArrayList<FileExclusion>();
    private Integer recoveryPointLimit;
    private Date lastEdited;
    private User lastEditedBy;

    public DataProtectionPolicySpec() {
    }

    /** The files and folders selected in the file browser to be left out. */
    public FileBrowserSelectionModel getFileAndFolderExcludes() {
        return fileAndFolderExcludes;
    }

    public void setFileAndFolderExcludes(FileBrowserSelectionModel fileAndFolderExcludes) {
        this.fileAndFolderExcludes = fileAndFolderExcludes;
    }

    /** The exclusion patterns typed in by a user. */
    public List<FileExclusion> getAdvancedExcludes() {
        return advancedExcludes;
    }

    public void setAdvancedExcludes(List<FileExclusion> advancedExcludes) {
        this.advancedExcludes = advancedExcludes;
    }

    /** The most recovery points to keep; null or 0 keeps all. */
    public Integer getRecoveryPointLimit() {
        return recoveryPointLimit;
    }

    public void setRecoveryPointLimit(Integer recoveryPointLimit) {
        this.recoveryPointLimit = recoveryPointLimit;
    }

    public Date getLastEdited() {
        return lastEdited;
    }

    public void setLastEdited(Date lastEdited) {
        this.lastEdited = lastEdited;
    }

    public User getLastEditedBy() {
        return lastEditedBy;
    }

    public void setLastEditedBy(User lastEditedBy) {
        this.lastEditedBy = lastEditedBy;
    }
}
