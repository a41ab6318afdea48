package com.dalralin.backup.server.web.servlet;

import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.web.FeatureUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.context.SecurityContextHolder;

/**
 * Servlet filter used to redirect a user who is attempting to access a section
 * of the site they do not have permissions for.
 */
public class AccessControlFilter implements Filter {

    /**
     * Each URI is the first path segment the constant guards, matched exactly and
     * case-sensitively. A request whose first segment matches no constant passes through
     * unchecked.
     */
    enum AccessControlledSection {
        AGENT("Agent"),
        CONFIGURATION("Configuration"),
        DISKSAFE("DiskSafe"),
        GROUP("Group"),
        POLICY("Policy"),
        RECOVERYPOINTS("RecoveryPoints"),
        TASKHISTORY("TaskHistory"),
        USER("User"),
        VOLUME("Volume");

        protected String URI;

        AccessControlledSection(String URI) {
            this.URI = URI;
        }

        /**
         * Returns null for a null or unmatched segment, and doFilter treats null as an unguarded
         * page.
         */
        public static AccessControlledSection fromURI(String URI) {
            if(URI != null) {
                for(AccessControlledSection s : values())
                    if(s.URI.equals(URI))
                        return s;
            }

            return null;
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;

        String URI = request.getRequestURI();

        // Takes the first path segment of the request URI, which includes any context path. For
        // example "/DiskSafe/list" gives "DiskSafe", "/Agent" gives "Agent", and "/" gives an
        // empty string that matches no section.
        String section = (URI.indexOf("/", 1) > 0 ? URI.substring(1, URI.indexOf("/", 1)) : URI.substring(1));

        AccessControlledSection acs = AccessControlledSection.fromURI(section);

        if(acs != null) {
            Object principal = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            User user = null;

            if(principal instanceof User) {
                user = (User)principal;
            }
            else if(principal != null) {
                user = UserFacade.getUser(principal.toString());
            }

            // When no user can be resolved the request goes on. Only a known non-superuser without
            // access is redirected.
            if(user != null) {
                if(!user.isSuperUser() && !userCanAccess(user, acs)) {
                    HttpServletResponse response = (HttpServletResponse) resp;
                    // Sends the user to the site root instead of returning an error status.
                    response.sendRedirect("/");
                    
                    // do not allow the chain to continue
                    return;
                }
            }
        }

        chain.doFilter(req, resp);
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
    }

    /**
     * This method determines whether the given user has access to the given
     * section.  Note that this method is assuming that the user is not a superuser.
     *
     * @param user the user to check permissions for
     * @param acs the section the user is trying to access
     * @return if the user can access the given section
     */
    protected boolean userCanAccess(User user, AccessControlledSection acs) {
        // doFilter calls this only for non-superusers, so the superuser checks below always deny
        // there.
        switch(acs) {
            case AGENT:
                return (FeatureUtil.hasMultipleAgents() && !UserFacade.getEditableAgents(user).isEmpty());
            case CONFIGURATION:
                return user.isSuperUser();
            case DISKSAFE:
                return !UserFacade.getAgentsWithDiskSafePermissions(user).isEmpty();
            case GROUP:
                return (FeatureUtil.hasMultipleUsers() && user.isSuperUser());
            case POLICY:
                return !UserFacade.getAgentsWithPolicyPermissions(user).isEmpty();
            case RECOVERYPOINTS:
                return !UserFacade.getAgentsWithBrowsePermissions(user).isEmpty();
            case TASKHISTORY:
                return !UserFacade.getAgentsWithTaskHistoryPermissions(user).isEmpty();
            case USER:
                return (FeatureUtil.hasMultipleUsers() && !UserFacade.getAgentsWithUserPermissions(user).isEmpty());
            case VOLUME:
                // This doesn't really fit in with the permission scheme because Volumes should only be visible to superusers
                return (!FeatureUtil.isStandardEdition() && user.isSuperUser());
            // Denies any section added to the enum without its own case here.
            default:
                return false;
        }
    }
}
