package com.dalralin.backup.server.web.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContext;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.anonymous.AnonymousAuthenticationToken;

/**
 * Servlet filter used to redirect the user after a successful login to the proper place.
 * To make use of this, store the last URL visited (for example, /backup/2) in
 * the session.
 */
public class LoginRedirectFilter implements Filter {

    /**
     * The key is prefixed with the class name, with no separator, to keep it apart from other
     * session attributes. It ends in "LoginRedirectFilterLAST_URL_REDIRECT".
     */
    public static final String LAST_URL_REDIRECT_KEY = LoginRedirectFilter.class.getName() + "LAST_URL_REDIRECT";

    /** Strings to be excluded (regex) are put in this array. */
    private static final String[] REDIRECT_EXCLUSION_REGEXS = new String[] {
        "^.*favicon.ico$",
        "^http://[^/]+/zkau.*$",
        "^http://[^/]+/images.*$",
        "^http://[^/]+/css.*$",
    };

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpSession session = ((HttpServletRequest)req).getSession();
        String redirectUrl = (String)session.getAttribute(LAST_URL_REDIRECT_KEY);

        if(redirectUrl != null) {
            // Removed before redirecting so the stored URL is used once; the following request
            // passes through the chain.
            session.removeAttribute(LAST_URL_REDIRECT_KEY);

            boolean excluded = false;

            for(String regex : REDIRECT_EXCLUSION_REGEXS) {
                if(redirectUrl.matches(regex)) {
                    excluded = true;
                    break;
                }
            }

            String newURL = "/";

            // The stored URL is followed only for an authenticated, non-anonymous user and a
            // non-empty URL that no pattern excluded. Every other case redirects to "/".
            if(isAuthenticated() && !redirectUrl.isEmpty() && !excluded)
                newURL = redirectUrl;
            else if(excluded)
                newURL = "/";

            // redirect the user
            ((HttpServletResponse)resp).sendRedirect(newURL);

            // Stops the chain, because the redirect has already produced the response.
            return;
        }

        chain.doFilter(req, resp);
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
    }

    /**
     * Determines if the current user is logged in.
     *
     * @return if the user is logged in
     */
    protected boolean isAuthenticated() {
        // Spring must be used to determine if the user is currently logged in
        SecurityContext context = SecurityContextHolder.getContext();

        if(context instanceof SecurityContext) {
            Authentication authentication = context.getAuthentication();

            // Anonymous tokens are non-null but do not count as logged in.
            if(authentication instanceof AnonymousAuthenticationToken)
                return false;
            else if(authentication instanceof Authentication)
                return true;
        }

        // A missing context or a null authentication also counts as not logged in.
        return false;
    }
}
