/*
 * Declares what a window hosting an advanced-exclude editor must expose: read, write and reset of
 * a pattern, a recursive flag, and a list model.
 */
package com.dalralin.backup.server.web.policy;

import org.zkoss.zul.ListModel;

public interface AdvancedExcludesParentWindow {
    String getAdvancedExcludePattern();

    void setAdvancedExcludePattern(String pattern);

    void resetAdvancedExcludePattern();

    Boolean getAdvancedExcludeIsRecursive();

    void setAdvancedExcludeIsRecursive(Boolean recursive);

    ListModel getAdvancedExcludesDataModel();

    void setAdvancedExcludesDataModel(ListModel model);
}
