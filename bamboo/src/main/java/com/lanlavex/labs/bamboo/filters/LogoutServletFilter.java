package com.lanlavex.labs.bamboo.filters;

import com.lanlavex.jira.data.PluginData;
import com.lanlavex.labs.bamboo.CustomSSOComponent;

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

/**
 * Logs the user out of SSO by expiring the SSO cookie and the session. While the license check
 * reports a problem, requests pass through unchanged.
 */
public class LogoutServletFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger( LogoutServletFilter.class );
	private PluginData pluginData;
	private final CustomSSOComponent customSSOComponent;

	public LogoutServletFilter(PluginData pluginData, CustomSSOComponent customSSOComponent) {
        this.pluginData = pluginData;
        this.customSSOComponent = customSSOComponent;
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void destroy(){
    }

    /**
     * Clears the SSO cookie and session. If a logout URL is configured and the response
     * is not yet committed, redirects there instead of forwarding to the next filter.
     */
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
    throws ServletException, IOException {
        HttpServletRequest req = (HttpServletRequest) servletRequest;
        HttpServletResponse resp = (HttpServletResponse) servletResponse;

		// A non-empty validateLicense message means the license is not valid. The chain then runs
		// with no cookie or session cleared.
		if (!customSSOComponent.validateLicense().isEmpty()) {
			chain.doFilter(req, resp);
			return;
		}

        LogoutUtils.doLogout(req, resp, pluginData);

        String logoutUrl = pluginData.getLogoutURL();
        // A null, empty or whitespace-only logout URL counts as not configured, so the chain
        // continues after the logout.
        if (logoutUrl != null && !logoutUrl.trim().equals("")) {
        	// sendRedirect on a committed response throws IllegalStateException, so a committed
        	// response falls through to the chain instead.
        	if (resp.isCommitted()) {
        		/* Response already committed; a redirect is no longer possible. */
        	} else {
        		resp.sendRedirect(logoutUrl);
                return; /* done here */
        	}
        }
        
        chain.doFilter(servletRequest, servletResponse);
    }
}
