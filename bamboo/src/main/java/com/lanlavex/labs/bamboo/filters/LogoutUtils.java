/*
 * Ends a single sign-on login by sending an expired, empty atlassian.sso_key cookie and then
 * dropping the container session. Domain, path and the secure flag come from the plugin settings,
 * so the removal cookie has the same scope as the cookie it replaces.
 */
package com.lanlavex.labs.bamboo.filters;

import com.lanlavex.jira.data.PluginData;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LogoutUtils {
    public static void doLogout(HttpServletRequest request, HttpServletResponse response, PluginData pluginData) {
        String cookieDomain = pluginData.getCookieDomain();
        String path = pluginData.getSsoPath();

        /* Create an empty cookie that expires immediately. */
        Cookie cookie = new Cookie("atlassian.sso_key", "");
        if (cookieDomain != null) {
            cookie.setDomain(cookieDomain);
        }

        // A null or empty configured path falls back to the root path, so the cookie applies to
        // every path on the host.
        if (path == null || path.equals("")) {
            cookie.setPath("/");
        } else {
            cookie.setPath(path);
        }

        Boolean isSecureCookie = pluginData.isSecureCookie();
        cookie.setSecure(isSecureCookie);
        cookie.setHttpOnly(isSecureCookie);
        // A max age of zero tells the browser to delete its stored cookie with the same name,
        // domain and path.
        cookie.setMaxAge(0);
        response.addCookie(cookie);

        HttpSession session = request.getSession(false);
        request.getSession().setAttribute("seraph_defaultauthenticator_user", null);
        request.getSession().setAttribute("seraph_defaultauthenticator_logged_out_user", true);

        /* Clear session */
        if (session != null) {
            session.invalidate();
        }
    }
}
