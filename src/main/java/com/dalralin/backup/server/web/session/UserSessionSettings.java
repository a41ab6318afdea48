package com.dalralin.backup.server.web.session;

import com.dalralin.backup.server.om.entity.User;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class is used to maintain a user's session settings.  Note that the user
 * session settings should not get destroyed when a user logs out; they should
 * be updated accordingly.
 */
public class UserSessionSettings implements Serializable {

    /**
     * Changing this value makes previously serialized instances unreadable. The object is
     * Serializable because it is held in the session across logins and logouts.
     */
    static final long serialVersionUID = 1L;

    /** Used when manipulating this object from the ZK session. */
    public static final String USER_SESSION_SETTINGS_PROPERTY = "userSessionSettings";

    /** Used as a key for maintaining user results per page. */
    public static final String DISK_SAFE_LIST_RESULTS_KEY = "diskSafeListPerPage";

    /** Used as a key for maintaining user results per page. */
    public static final String RECOVERY_POINT_LIST_RESULTS_KEY = "recoveryPointListPerPage";

    /** Used as a key for maintaining user results per page. */
    public static final String FILE_BROWSER_LIST_RESULTS_KEY = "fileBrowserListPerPage";

    /** Used as a key for maintaining user results per page. */
    public static final String POLICY_LIST_RESULTS_KEY = "policyListPerPage";

    // Keys for maintaining user results per page of Task History data
    public static final String TASK_HISTORY_TASK_LIST_RESULTS_KEY = "taskHistoryTaskListPerPage";
    public static final String TASK_HISTORY_LOG_LIST_RESULTS_KEY = "taskHistoryLogMsgListPerPage";
    /**
     * Each key string must be distinct, or two constants would share one stored count.
     */
    public static final String TASK_HISTORY_FILE_LIST_RESULTS_KEY = "taskHistoryFileListPerPage";

    /** The currently selected locale. */
    private Locale selectedLocale = Locale.getDefault();

    /** The currently selected skin. */
    private String selectedSkin = "classic";

    /** The currently active sidebar item. */
    private String activeSidebarItem = "dashboard";

    /** Maintains the number of results per page for certain items. */
    private Map<String, Integer> resultsPerPage = new HashMap<String, Integer>();

    /**
     * The currently logged in user if there is one, otherwise this variable
     * should be null.
     */
    private User user = null;

    /**
     * Defaults to the JVM default locale at the time the settings object is created.
     */
    public Locale getSelectedLocale() {
        return selectedLocale;
    }

    public void setSelectedLocale(Locale selectedLocale) {
        this.selectedLocale = selectedLocale;
    }

    /**
     * Defaults to "classic" until set.
     */
    public String getSelectedSkin() {
        return selectedSkin;
    }

    public void setSelectedSkin(String selectedSkin) {
        this.selectedSkin = selectedSkin;
    }

    public User getUser() {
        return user;
    }

    /**
     * Null means no user is logged in, and isUserLoggedIn() and logout() rely on that.
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Defaults to "dashboard" until set.
     */
    public String getActiveSidebarItem() {
        return activeSidebarItem;
    }

    public void setActiveSidebarItem(String activeSidebarItem) {
        this.activeSidebarItem = activeSidebarItem;
    }

    /**
     * Determines if there is a currently logged in user.
     *
     * @return if there is a currently logged in user
     */
    public Boolean isUserLoggedIn() {
        // Reflects only whether a user is stored here, not whether that user still exists.
        return (user != null);
    }

    /**
     * Used to log the current user out.
     */
    public void logout() {
        // Clears only the user; locale, skin, sidebar item and page sizes are kept for the next
        // login.
        user = null;
    }

    /**
     * Used to retrieve the number of results per page the user prefers for a specified entity that has the number of rows a user can change.
     * 
     * @param mapKey entity's HashMap key to the map of results per page
     * @return the number of results per page the user prefers
     */
    public Integer getResultsPerPage(String mapKey) {
        // Returns null for a key that was never set, including the named keys below, so callers
        // must supply their own default.
        return resultsPerPage.get(mapKey);
    }

    /**
     * Sets the number of results per page the user prefers.
     *
     * @param mapKey entity's HashMap key to the map of results per page
     * @param results the number of results per page the user prefers
     */
    public void setResultsPerPage(String mapKey, Integer results) {
        // Any key string is accepted. A null count is stored and then reads back the same as an
        // unset one.
        this.resultsPerPage.put(mapKey, results);
    }

    /**
     * Used to retrieve the number of results per page the user prefers for
     * DiskSafes.
     *
     * @return the number of results per page the user prefers
     */
    public Integer getDiskSafesResultsPerPage() {
        // Shares the map entry with getResultsPerPage(DISK_SAFE_LIST_RESULTS_KEY), so both forms
        // read and write one value.
        return resultsPerPage.get(DISK_SAFE_LIST_RESULTS_KEY);
    }

    /**
     * Sets the number of DiskSafes to display per page the user prefers.
     *
     * @param resultsPerPage the number of DiskSafes to display per page the user prefers
     */
    public void setDiskSafesResultsPerPage(Integer resultsPerPage) {
        // Passing null leaves a null entry, which reads back the same as an unset value.
        this.resultsPerPage.put(DISK_SAFE_LIST_RESULTS_KEY, resultsPerPage);
    }

    /**
     * Used to retrieve the number of results per page the user prefers for
     * recovery points.
     *
     * @return the number of results per page the user prefers
     */
    public Integer getRecoveryPointsResultsPerPage() {
        return resultsPerPage.get(RECOVERY_POINT_LIST_RESULTS_KEY);
    }

    /**
     * Sets the number of recovery points to display per page the user prefers.
     *
     * @param resultsPerPage the number of recovery points to display per page the user prefers
     */
    public void setRecoveryPointsResultsPerPage(Integer resultsPerPage) {
        this.resultsPerPage.put(RECOVERY_POINT_LIST_RESULTS_KEY, resultsPerPage);
    }

    /**
     * Used to retrieve the number of results per page the user prefers for
     * policies.
     *
     * @return the number of results per page the user prefers
     */
    public Integer getPolicyResultsPerPage() {
        return resultsPerPage.get(POLICY_LIST_RESULTS_KEY);
    }

    /**
     * Sets the number of policies to display per page the user prefers.
     *
     * @param resultsPerPage the number of policies to display per page the user prefers
     */
    public void setPolicyResultsPerPage(Integer resultsPerPage) {
        this.resultsPerPage.put(POLICY_LIST_RESULTS_KEY, resultsPerPage);
    }

    /**
     * Used to retrieve the number of results per page the user prefers for
     * file browser files.
     *
     * @return the number of results per page the user prefers
     */
    public Integer getFileBrowserResultsPerPage() {
        return resultsPerPage.get(FILE_BROWSER_LIST_RESULTS_KEY);
    }

    /**
     * Sets the number of file browser files to display per page the user prefers.
     *
     * @param resultsPerPage the number of file browser files to display per page the user prefers
     */
    public void setFileBrowserResultsPerPage(Integer resultsPerPage) {
        this.resultsPerPage.put(FILE_BROWSER_LIST_RESULTS_KEY, resultsPerPage);
    }

    /**
     * Used to retrieve the number of results per page the user prefers for task history tasks.
     *
     * @return the number of results per page the user prefers
     */
    public Integer getTaskHistoryTaskListResultsPerPage() {
        return resultsPerPage.get(TASK_HISTORY_TASK_LIST_RESULTS_KEY);
    }

    /**
     * Sets the number of task history tasks to display per page the user prefers.
     *
     * @param resultsPerPage the number of task history tasks to display per page the user prefers
     */
    public void setTaskHistoryTaskListResultsPerPage(Integer resultsPerPage) {
        this.resultsPerPage.put(TASK_HISTORY_TASK_LIST_RESULTS_KEY, resultsPerPage);
    }

    /**
     * Used to retrieve the number of results per page the user prefers for task history log messages.
     *
     * @return the number of results per page the user prefers
     */
    public Integer getTaskHistoryLogMsgResultsPerPage() {
        return resultsPerPage.get(TASK_HISTORY_LOG_LIST_RESULTS_KEY);
    }

    /**
     * Sets the number of task history log messages to display per page the user prefers.
     *
     * @param resultsPerPage the number of task history log messages to display per page the user prefers
     */
    public void setTaskHistoryLogMsgResultsPerPage(Integer resultsPerPage) {
        this.resultsPerPage.put(TASK_HISTORY_LOG_LIST_RESULTS_KEY, resultsPerPage);
    }

    /**
     * Used to retrieve the number of results per page the user prefers for task history file list.
     *
     * @return the number of results per page the user prefers
     */
    public Integer getTaskHistoryFileListResultsPerPage() {
        return resultsPerPage.get(TASK_HISTORY_FILE_LIST_RESULTS_KEY);
    }

    /**
     * Sets the number of task history file list to display per page the user prefers.
     *
     * @param resultsPerPage the number of task history file list to display per page the user prefers
     */
    public void setTaskHistoryFileListResultsPerPage(Integer resultsPerPage) {
        this.resultsPerPage.put(TASK_HISTORY_FILE_LIST_RESULTS_KEY, resultsPerPage);
    }
}
