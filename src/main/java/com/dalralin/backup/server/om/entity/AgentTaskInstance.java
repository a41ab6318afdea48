/*
 * Task instance entity that adds a many-to-one link to the agent it works on and inherits
 * everything else from TaskInstance.
 */
package com.dalralin.backup.server.om.entity;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

/**
 * A task instance working on one agent.
 */
@Entity
public class AgentTaskInstance extends TaskInstance {
    private static final long serialVersionUID = 1L;

    @ManyToOne
    private Agent agent;

    public Agent getAgent() {
        return agent;
    }

    public void setAgent(Agent agent) {
        this.agent = agent;
    }
}
