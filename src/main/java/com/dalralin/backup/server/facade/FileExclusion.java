package com.dalralin.backup.server.facade;

import java.io.Serializable;

/**
 * One exclude rule of a policy: a path selected in the file browser, or an advanced (typed) pattern where '*'
 * matches within one path component. Recursive: a selected folder excludes all beneath it; an advanced pattern's
 * last component is also matched in every folder below the pattern's parent.
 */
public class FileExclusion implements Serializable {
    private static final long serialVersionUID = 1L;

    private String exclusionPattern;
    private Boolean isRecursive;
    private Boolean isAdvanced;

    public FileExclusion(String pattern, Boolean recursive, boolean isAdvanced) {
        this.exclusionPattern = pattern;
        this.isRecursive = recursive == null ? Boolean.FALSE : recursive;
        this.isAdvanced = isAdvanced;
    }

    public String getExclusionPattern() {
        return exclusionPattern;
    }

    public void setExclusionPattern(String exclusionPattern) {
        this.exclusionPattern = exclusionPattern;
    }

    public Boolean getIsRecursive() {
        return isRecursive;
    }

    public Boolean getIsAdvanced() {
        return isAdvanced;
    }
}
