package com.dalralin.backup.server.facade;

import java.io.Serializable;

/**
 * The server options: disk quotas (minimum free space in percent), the task history limit, the
 * address agents are allowed from and the activation address. A setting left null is not changed by
 * ServerFacade.setServerProperties.
 */
public class ServerProperties implements Serializable {

    static final long serialVersionUID = 1L;

    private Integer hardQuota;

    private Integer softQuota;

    private Integer taskHistoryLimit;

    private String serverAllowIP;

    private String activationURL;

    public Integer getHardQuota() {
        return hardQuota;
    }

    public void setHardQuota(Integer hardQuota) {
        this.hardQuota = hardQuota;
    }

    public Integer getSoftQuota() {
        return softQuota;
    }

    public void setSoftQuota(Integer softQuota) {
        this.softQuota = softQuota;
    }

    public Integer getTaskHistoryLimit() {
        return taskHistoryLimit;
    }

    public void setTaskHistoryLimit(Integer taskHistoryLimit) {
        this.taskHistoryLimit = taskHistoryLimit;
    }

    public String getServerAllowIP() {
        return serverAllowIP;
    }

    public void setServerAllowIP(String serverAllowIP) {
        this.serverAllowIP = serverAllowIP;
    }

    /** @return where online activation posts to (this machine: no licence server runs there) */
    public String getActivationURL() {
        return activationURL;
    }

    public void setActivationURL(String activationURL) {
        this.activationURL = activationURL;
    }
}
