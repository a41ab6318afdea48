package com.dalralin.backup.server.web;

/**
 * Static helpers for threads, such as the server push threads.
 */
public class ThreadUtil {

    /**
     * Returns the live thread with the given id, or null.
     */
    public static Thread getThreadById(Long id) {
        if (id == null) {
            return null;
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getId() == id.longValue()) {
                return thread;
            }
        }
        return null;
    }
}
