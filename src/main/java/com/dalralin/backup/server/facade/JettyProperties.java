/*
 * Holds the web server's HTTP and HTTPS connector settings as boxed fields with built-in defaults.
 * ServerFacade.getJettyProperties starts from a fresh instance and replaces a field only when
 * server.properties has its key, so these initializers are the values used when a key is absent.
 * changeJettyProperties writes every field back.
 */
package com.dalralin.backup.server.facade;

import java.io.Serializable;

/**
 * The web server options: HTTP and HTTPS connectors.
 */
public class JettyProperties implements Serializable {

    static final long serialVersionUID = 1L;

    private Boolean httpEnabled = true;

    /**
     * Used when server.properties has no http.port. A stored empty or "null" value also falls back
     * to the field's value through ServerFacade.getInteger.
     */
    private Integer httpPort = 8080;

    private Integer httpMaxConnections = 100;

    private Boolean sslEnabled = false;

    private Integer sslPort = 8443;

    private Integer sslMaxConnections = 100;

    /**
     * Empty by default. changeJettyProperties stores a null path as the empty string, so saving
     * and reloading gives "" rather than null.
     */
    private String sslKeystorePath = "";

    public Boolean isHttpEnabled() {
        return httpEnabled;
    }

    public void setHttpEnabled(Boolean httpEnabled) {
        this.httpEnabled = httpEnabled;
    }

    public Integer getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(Integer httpPort) {
        this.httpPort = httpPort;
    }

    public Integer getHttpMaxConnections() {
        return httpMaxConnections;
    }

    public void setHttpMaxConnections(Integer httpMaxConnections) {
        this.httpMaxConnections = httpMaxConnections;
    }

    public Boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(Boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public Integer getSslPort() {
        return sslPort;
    }

    public void setSslPort(Integer sslPort) {
        this.sslPort = sslPort;
    }

    public Integer getSslMaxConnections() {
        return sslMaxConnections;
    }

    public void setSslMaxConnections(Integer sslMaxConnections) {
        this.sslMaxConnections = sslMaxConnections;
    }

    public String getSslKeystorePath() {
        return sslKeystorePath;
    }

    public void setSslKeystorePath(String sslKeystorePath) {
        this.sslKeystorePath = sslKeystorePath;
    }
}
