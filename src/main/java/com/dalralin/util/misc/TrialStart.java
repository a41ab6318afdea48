package com.dalralin.util.misc;

import com.dalralin.backup.server.om.entity.BaseEntity;

import javax.persistence.Entity;

/**
 * The start of the trial, recorded in the database at the server's first start (see UIInsulator), so
 * that it is lost only with the server's data.
 */
@Entity
public class TrialStart extends BaseEntity {
    private static final long serialVersionUID = 1L;

    private long startMillis;

    protected TrialStart() {
    }

    public TrialStart(long startMillis) {
        this.startMillis = startMillis;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
    }
}
