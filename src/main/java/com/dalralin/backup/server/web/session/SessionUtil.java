package com.dalralin.backup.server.web.session;

import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.web.FeatureUtil;

import java.util.Locale;

import org.springframework.security.context.SecurityContextHolder;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.Sessions;

/**
 * Provides static methods used to retrieve objects from the ZK session.
 */
public class SessionUtil {

    /**
     * Retrieves the user session settings from the ZK session.
     *
     * @return the user session settings from the ZK session
     */
    public static UserSessionSettings getUserSessionSettings() {
        // get the ZK session
        Session session = Sessions.getCurrent();

        // attempt to retrieve the attribute
        UserSessionSettings settings = (UserSessionSettings)session.getAttribute(UserSessionSettings.USER_SESSION_SETTINGS_PROPERTY);

        // Existing settings are kept as they are when they already hold a user. Otherwise the user
        // is refreshed from Spring, so locale, skin and page sizes survive a login or logout.
        if(settings == null || settings.getUser() == null) {
            // determine if a user is logged in using Spring
            Object principal = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            // Stays null when the principal is null or the username lookup finds nothing, which
            // leaves the settings without a user.
            User user = null;

            // if using Spring, the principal can either be a User or String representation of a User
            if(principal instanceof User) {
                user = (User)principal;
            }
            else if(principal != null) {
                // A principal that is not a User is looked up by its string form as a username.
                user = UserFacade.getUser(principal.toString());
            }

            // create our own UserSessionSettings, or keep the existing ones for this user
            if(settings == null)
                settings = createUserSessionSettings(user);
            else
                settings.setUser(user);
        }

        // Never null once a ZK session exists, but the user inside may be null.
        return settings;
    }

    /**
     * Determines if a user is logged in.
     *
     * @return if a user is logged in
     */
    public static Boolean isLoggedIn() {
        return getCurrentUser() != null;
    }

    /**
     * Retrieves the currently logged in user, if available.
     *
     * @return the currently logged in user, if available
     */
    public static User getCurrentUser() {
        // Each call reloads the user by id, so changes such as the superuser flag are seen. The
        // cost is an entity lookup every time.
        User user = getUserSessionSettings().getUser();

        if(user == null)
            return null;
        else {
            // make sure we retrieve an updated instance of the user
            return EntityManagerFacade.find(User.class, user.getId());
        }
    }

    /**
     * Returns the username of the currently logged in user, if available.
     *
     * @return the username of the currently logged in user, if available
     */
    public static String getCurrentUsername() {
        User user = getCurrentUser();

        // Returns an empty string, not null, when nobody is logged in.
        return (user == null ? "" : user.getUsername());
    }

    /**
     * Returns the locale selected by the user.
     *
     * @return the locale selected by the user
     */
    public static Locale getSelectedLocale() {
        return getUserSessionSettings().getSelectedLocale();
    }

    /**
     * Creates a UserSessionSettings object for the given user using default values.
     *
     * @param user the user to create the UserSessionSettings object for
     * @return the UserSessionSettings object for the given user
     */
    public static UserSessionSettings createUserSessionSettings(User user) {
        UserSessionSettings settings = new UserSessionSettings();
        settings.setUser(user);

        Session session = Sessions.getCurrent();
        // Replaces any settings already stored in the session under this property.
        session.setAttribute(UserSessionSettings.USER_SESSION_SETTINGS_PROPERTY, settings);

        return settings;
    }

    /**
     * Used to clear the user session settings stored with the current ZK session.
     */
    public static void clearUserSessionSettings() {
        Session session = Sessions.getCurrent();
        // The next call to getUserSessionSettings() creates fresh defaults.
        session.setAttribute(UserSessionSettings.USER_SESSION_SETTINGS_PROPERTY, null);
    }

    /**
     * Determines if the currently logged in user is a superuser.
     *
     * @return if the currently logged in user is a superuser
     */
    public static Boolean isSuperUser() {
        // Requires a logged-in user, because getCurrentUser() returns null otherwise.
        return getCurrentUser().isSuperUser();
    }

    /**
     * Expensive method to determine if the current user can edit any agent that
     * exists.  Users that can edit all agents include any superuser, as well as
     * any user that has been assigned EDIT permissions to an agent.
     * 
     * @return if there is at least one agent this user can edit
     */
    public static Boolean canEditAnyAgent() {
        // Without multiple-agent support this is false even for superusers.
        if(!FeatureUtil.hasMultipleAgents())
            return false;
        else {
            User user = getCurrentUser();

            if(user == null)
                return false;

            // Superusers skip the agent lookup.
            return (user.isSuperUser() ? true : !UserFacade.getEditableAgents(user).isEmpty());
        }
    }

    /**
     * Expensive method to determine if the current user can edit any user that
     * exists.  Users that can edit all users include any superuser, as well as
     * any user that has been assigned EDIT permissions to an agent.
     *
     * @return if there is at least one user this user can edit
     */
    public static Boolean canEditAnyUser() {
        // Without multiple-user support this is false even for superusers.
        if(!FeatureUtil.hasMultipleUsers())
            return false;
        else {
            User user = getCurrentUser();

            if(user == null)
                return false;

            return (user.isSuperUser() ? true : !UserFacade.getAgentsWithUserPermissions(user).isEmpty());
        }
    }

    /**
     * Expensive method to determine if the current user can edit groups.
     *
     * Only superusers can edit groups, and only when multiple users are supported.
     * 
     * @return if the current user can edit groups
     */
    public static Boolean canEditGroups() {
        if(!FeatureUtil.hasMultipleUsers())
            return false;
        else {
            User user = getCurrentUser();

            if(user == null)
                return false;

            return user.isSuperUser();
        }
    }

    /**
     * Expensive method to determine if the current user can edit any DiskSafe that
     * exists.  Users that can edit all DiskSafes include any superuser, as well as
     * any user that has been assigned EDIT permissions to an agent with an existing DiskSafe.
     *
     * @return if there is at least one DiskSafe this user can edit
     */
    public static Boolean canEditAnyDiskSafe() {
        // Unlike the agent and user checks, DiskSafe, policy, browse and task history access are
        // not gated by a feature flag.
        User user = getCurrentUser();

        if(user == null)
            return false;

        // get the agents this user can edit DiskSafes for
        return (user.isSuperUser() ? true : !UserFacade.getAgentsWithDiskSafePermissions(user).isEmpty());
    }

    /**
     * Expensive method to determine if the current user can edit any Policy that
     * exists.  Users that can edit all Policies include any superuser, as well as
     * any user that has been assigned EDIT permissions to an agent with an existing Policy.
     *
     * @return if there is at least one Policy this user can edit
     */
    public static Boolean canEditAnyPolicy() {
        User user = getCurrentUser();

        if(user == null)
            return false;

        // get the agents this user can edit the policies for
        return (user.isSuperUser() ? true : !UserFacade.getAgentsWithPolicyPermissions(user).isEmpty());
    }

    /**
     * Expensive method to determine if the current user can browse any agent.  Users that can
     * browse all agents include any superuser, as well as any user that has been
     * assigned EDIT permissions to an agent.
     *
     * @return if the current user can browse any agent (if one exists)
     */
    public static Boolean canBrowseAnyAgent() {
        User user = getCurrentUser();

        if(user == null)
            return false;

        // get the agents this user can browse
        return (user.isSuperUser() ? true : !UserFacade.getAgentsWithBrowsePermissions(user).isEmpty());
    }

    /**
     * Expensive method to determine if the current user can view task history for any agent.
     * Users that can view task history for all agents include any superuser, as well as any user that
     * has been assigned EDIT permissions to an agent.
     *
     * @return if the current user can view task history for any agent (if one exists)
     */
    public static Boolean canViewTaskHistoryForAnyAgent() {
        User user = getCurrentUser();

        if(user == null)
            return false;

        // get the agents this user can retrieve task history from (if any)
        return (user.isSuperUser() ? true : !UserFacade.getAgentsWithTaskHistoryPermissions(user).isEmpty());
    }

    /**
     * This method is used to determine if the current user can manage volumes.
     * Volume management does not support sub-users, so this method will return
     * true if a superuser is logged in.  This will always return false if volumes
     * are not supported, or if the user is not logged in.
     *
     * @return if the current user can manage volumes
     */
    public static Boolean canManageVolumes() {
        // Both conditions must hold: volumes must be supported and the user must be a superuser.
        if(!FeatureUtil.supportsVolumes())
            return false; // volumes are not supported
        else {
            User user = getCurrentUser();

            if(user == null)
                return false; // we are not logged in

            return user.isSuperUser();
        }
    }

    /**
     * Determines if there are any sub-users defined.  Note that the current user is
     * not counted when determining this value.
     *
     * @return if the current user has any sub-users defined
     */
    public static Boolean hasAnySubUsers() {
        // The standard edition always reports no sub-users.
        if(FeatureUtil.isStandardEdition())
            return false;
        else {
            User user = SessionUtil.getCurrentUser();

            if(user == null)
                return false;

            // make sure we retrieve an updated instance of the user
            user = EntityManagerFacade.find(User.class, user.getId());

            // Superusers are reported as having sub-users whether or not any exist.
            return (user.isSuperUser() ? true : !user.getSubUsers().isEmpty());
        }
    }
}
