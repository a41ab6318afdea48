/*
 * Holds the choices of one file restore as a serializable bean: the recovery point, the base path
 * and the entries under it, where to write them, and which options to apply. Apart from the copy
 * made by setChildTokens and the unboxing in setRecoveryPointID, each setter stores its argument
 * as given. Nothing here checks that the fields agree with one another.
 */
package com.dalralin.backup.server.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a file restore writes back: the entries (child tokens) chosen under a base path of a recovery point,
 * to their own place or into an alternate folder of the agent.
 */
public class FileRestoreSpec implements Serializable {

    static final long serialVersionUID = 1L;

    private String basePath;
    /**
     * The list is never null: it starts empty, and setChildTokens turns null into an empty list.
     */
    private List<String> childTokens = new ArrayList<String>();
    private long recoveryPointID;
    private boolean encryptNetwork;
    private boolean overWriteExisting;
    private boolean windows;
    private boolean useAlternateLocation;
    /**
     * The folder to write into when useAlternateLocation is set; the two values are set
     * separately.
     */
    private String alternateLocation;
    private boolean estimateRestoreSize;
    /**
     * The three NTFS flags are independent booleans, and each is false until set.
     */
    private boolean restoringNTFSACLs;
    private boolean restoringNTFSDACLs;
    private boolean restoringNTFSSACLs;

    public FileRestoreSpec() {
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /** The names of the chosen entries under the base path; empty restores the base path itself. */
    public List<String> getChildTokens() {
        // Returns the held list itself, so changes made through it change this spec.
        return childTokens;
    }

    public void setChildTokens(List<String> childTokens) {
        // Takes a copy, so later changes to the caller's list do not reach this spec.
        this.childTokens = childTokens == null ? new ArrayList<String>() : new ArrayList<String>(childTokens);
    }

    public long getRecoveryPointID() {
        return recoveryPointID;
    }

    public void setRecoveryPointID(Long recoveryPointID) {
        // The Long is unboxed into a primitive field, so null throws NullPointerException; the id
        // reads 0 until it is set.
        this.recoveryPointID = recoveryPointID;
    }

    public boolean isEncryptNetwork() {
        return encryptNetwork;
    }

    public void setEncryptNetwork(boolean encryptNetwork) {
        this.encryptNetwork = encryptNetwork;
    }

    public boolean isOverWriteExisting() {
        return overWriteExisting;
    }

    public void setOverWriteExisting(boolean overWriteExisting) {
        this.overWriteExisting = overWriteExisting;
    }

    public boolean isWindows() {
        return windows;
    }

    public void setWindows(boolean windows) {
        this.windows = windows;
    }

    public boolean getUseAlternateLocation() {
        return useAlternateLocation;
    }

    public void setUseAlternateLocation(boolean useAlternateLocation) {
        this.useAlternateLocation = useAlternateLocation;
    }

    public String getAlternateLocation() {
        return alternateLocation;
    }

    public void setAlternateLocation(String alternateLocation) {
        this.alternateLocation = alternateLocation;
    }

    public boolean isEstimateRestoreSize() {
        return estimateRestoreSize;
    }

    public void setEstimateRestoreSize(boolean estimateRestoreSize) {
        this.estimateRestoreSize = estimateRestoreSize;
    }

    public boolean isRestoringNTFSACLs() {
        return restoringNTFSACLs;
    }

    public void setRestoringNTFSACLs(boolean restoringNTFSACLs) {
        this.restoringNTFSACLs = restoringNTFSACLs;
    }

    public boolean isRestoringNTFSDACLs() {
        return restoringNTFSDACLs;
    }

    public void setRestoringNTFSDACLs(boolean restoringNTFSDACLs) {
        this.restoringNTFSDACLs = restoringNTFSDACLs;
    }

    public boolean isRestoringNTFSSACLs() {
        return restoringNTFSSACLs;
    }

    public void setRestoringNTFSSACLs(boolean restoringNTFSSACLs) {
        this.restoringNTFSSACLs = restoringNTFSSACLs;
    }
}
