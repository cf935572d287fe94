/*
 * Guards the SSO consumer admin pages, letting requests through only when the current Bamboo user
 * is an admin or system admin. doFilter checks the full request URL for the admin servlet path and
 * redirects matching requests from users without permission to the application base URL. All other
 * requests continue down the chain unchanged. The permission check reads the user from the
 * authentication context on every call, so the filter keeps no per-request state.
 */
package com.lanlavex.labs.bamboo.filters;

import com.atlassian.bamboo.security.BambooPermissionManager;
import com.atlassian.bamboo.user.BambooAuthenticationContext;
import com.atlassian.user.User;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerPageFilter implements javax.servlet.Filter {

    private static final Logger log = LoggerFactory.getLogger(ConsumerPageFilter.class);

    private final BambooAuthenticationContext bambooAuthenticationContext;
    private final BambooPermissionManager bambooPermissionManager;

    public ConsumerPageFilter(BambooAuthenticationContext bambooAuthenticationContext,
            BambooPermissionManager bambooPermissionManager) {
        this.bambooAuthenticationContext = bambooAuthenticationContext;
        this.bambooPermissionManager = bambooPermissionManager;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws ServletException, IOException {

        final HttpServletRequest req = (HttpServletRequest) servletRequest;
        final HttpServletResponse resp = (HttpServletResponse) servletResponse;

        // Get the requested URL
        final String requestUrl;
        // getRequestURL excludes the query string, so the path test below matches against scheme,
        // host and path only.
        requestUrl = req.getRequestURL().toString();

        // If it's an admin page
        if (requestUrl.contains("plugins/servlet/sso/consumer/admin")) {

            // Check for the admin permission
            if (!hasAdminPermission()) {
                // Does not have permission
                // Redirect to the application's base URL
                final StringBuffer url = req.getRequestURL();
                final String uri = req.getRequestURI();
                final String ctx = req.getContextPath();
                final String base = url.substring(0, url.length() - uri.length() + ctx.length()) + "/";
                // The chain is not continued after the redirect, so the admin page never renders
                // for this request.
                resp.sendRedirect(base);
            } else {
                // User has permission to view the admin page
                chain.doFilter(req, resp);
            }
        } else {
            // non-admin pages are allowed
            chain.doFilter(req, resp);
        }

    }

    /**
     * Checks if is admin or sysadmin.
     * 
     * @return true, if is admin or sysadmin
     */
    private boolean hasAdminPermission() {
        boolean isAdminOrSysadmin = false;

        // A null user, as on an anonymous request, makes the check false without calling the
        // permission manager.
        final User user = this.bambooAuthenticationContext.getUser();

        // Fall back to the system admin check when isAdmin is not available
        try {
            isAdminOrSysadmin = user != null
                    && (this.bambooPermissionManager.isAdmin(user.getName()) || this.bambooPermissionManager
                            .isSystemAdmin(user.getName()));
        } catch (NoSuchMethodError error) {
            // When the running permission manager lacks isAdmin, the call fails to link with
            // NoSuchMethodError and only system admin rights are checked.
            isAdminOrSysadmin = user != null && this.bambooPermissionManager.isSystemAdmin(user.getName());
        }

        return isAdminOrSysadmin;
    }
}
