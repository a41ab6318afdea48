package com.dalralin.backup.server.web.taskhistory.vacuum;

import org.zkoss.zul.Window;

/**
 * Merged recovery points tab of a vacuum run (declared by {@link DetailWindow}, not shown).
 */
public class MergedRecoveryPointsWindow extends Window {
    static final long serialVersionUID = 1L;
}
