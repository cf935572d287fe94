/*
 * Serves the plugin's admin settings page. GET renders the current SSO settings, and POST saves
 * the submitted settings into the shared PluginData; both do this only for users who pass the
 * admin check. A per-session token is created or reused on GET and put into the page as atl_token.
 * That token must come back unchanged in the atlToken parameter on POST before anything is saved.
 * Users without admin rights get the error template, and a POST with a missing or mismatched token
 * gets a plain-text error.
 */
package com.lanlavex.labs.bamboo.servlet;

import com.atlassian.bamboo.security.BambooPermissionManager;
import com.atlassian.bamboo.user.BambooAuthenticationContext;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.user.User;
import com.lanlavex.jira.data.PluginData;
import com.lanlavex.labs.bamboo.CustomSSOComponent;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The configuration servlet for the plugin.
 */
public class ConfiguringServlet extends HttpServlet {
    private final TemplateRenderer templateRenderer;
    private final BambooUserManager userManager;
    private final BambooAuthenticationContext bambooAuthenticationContext;
    private final BambooPermissionManager bambooPermissionManager;
    /**
     * Name of the request parameter that a POST must carry the session token in.
     */
    private static final String ATL_TOKEN = "atlToken";

    private PluginData pluginData;
    private CustomSSOComponent customSSOComponent;

    public ConfiguringServlet(TemplateRenderer templateRenderer, BambooUserManager userManager,
                              BambooAuthenticationContext bambooAuthenticationContext, BambooPermissionManager bambooPermissionManager,
                              PluginData pluginData, CustomSSOComponent customSSOComponent) {

        this.templateRenderer = templateRenderer;
        this.userManager = userManager;
        this.bambooAuthenticationContext = bambooAuthenticationContext;
        this.bambooPermissionManager = bambooPermissionManager;
        this.pluginData = pluginData;
        this.customSSOComponent = customSSOComponent;
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        req.setAttribute("decorator", "atl.admin");
        resp.setContentType("text/html");


        String atlToken = "";
        // The token is kept in the session, so every GET within one session shows the same value
        // and a later POST can compare against it. A new token is made only when none is stored or
        // the stored one is empty.
        Object currentAtlToken = req.getSession().getAttribute("sso_atl_token");

        if (currentAtlToken != null && !currentAtlToken.toString().isEmpty()) {
            atlToken = currentAtlToken.toString();
        } else {
            atlToken = generateCsrfToken();
            req.getSession().setAttribute("sso_atl_token", atlToken);
        }

        // The token is issued even to users who then get the error page, because the session step
        // runs before the permission check.
        if (bambooAuthenticationContext.getUser() != null && hasAdminPermission()) {
            Map<String, Object> params = new HashMap<String, Object>();

            params.put("loginUrl", pluginData.getLoginURL());
            params.put("excludePath", pluginData.getExcludePath());
            params.put("secureCookies", pluginData.isSecureCookie());
            params.put("timeExpiry", pluginData.getTimeExpiry());
            params.put("authType", pluginData.getAuthType());
            params.put("ipAddresses", pluginData.getIpAddresses());
            params.put("path", req.getContextPath());
            params.put("logoutUrl", pluginData.getLogoutURL());
            // The license check's message is passed to the template unchanged; elsewhere an empty
            // string from validateLicense means the license is valid.
            params.put("licenseMessage", customSSOComponent.validateLicense());
            params.put("atl_token", atlToken);

            templateRenderer.render("/templates/settings.vm", params, resp.getWriter());
        } else {
            templateRenderer.render("/templates/error.vm", new HashMap(), resp.getWriter());
        }

    }


    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Permission is checked before the token, so a non-admin always gets the error template,
        // whatever token it sends.
        if (bambooAuthenticationContext.getUser() != null && hasAdminPermission()) {

            Object currentCsrfToken = req.getSession().getAttribute("sso_atl_token");
            String atlToken = req.getParameter(ATL_TOKEN);
            // Both the stored and the submitted token must be non-empty and equal. String.equals
            // on the stored attribute matches only when that attribute is a String, which is how
            // doGet stores it.
            if (currentCsrfToken != null && !currentCsrfToken.toString().isEmpty() && atlToken != null && !atlToken.isEmpty() && atlToken.equals(currentCsrfToken)) {

                req.setAttribute("decorator", "atl.admin");
                resp.setContentType("text/html");

                String secure = req.getParameter("secureCookies");
                String authType = req.getParameter("authType");
                String ipAddresses = req.getParameter("ipAddresses");
                String loginUrl = req.getParameter("loginUrl");
                String logoutUrl = req.getParameter("logoutUrl");
                String excludePath = req.getParameter("excludePath");
                // With no timeExpiry parameter, or one that is not a number, the value defaults to
                // 14400 seconds (4 * 60 * 60), the same fallback SSOLoginProblem uses.
                Integer timeExpiry;
                try {
                    timeExpiry = Integer.parseInt(req.getParameter("timeExpiry") != null ? req.getParameter("timeExpiry") : "14400");
                } catch (NumberFormatException e) {
                    timeExpiry = 4 * 60 * 60;
                }

                // Fields absent from the request are passed to their setters as null.
                pluginData.setLoginURL(loginUrl);
                pluginData.setIpAddresses(ipAddresses);
                pluginData.setLogoutURL(logoutUrl);
                pluginData.setExcludePath(excludePath);
                pluginData.setAuthType(authType);
                pluginData.setTimeExpiry(timeExpiry + "");
                // An HTML checkbox sends on when ticked and nothing when not, so any other value,
                // including a missing one, stores false.
                pluginData.setSecureCookie(secure != null && secure.equals("on"));


                Map<String, Object> params = new HashMap<String, Object>();
                params.put("loginUrl", loginUrl);
                params.put("ipAddresses", ipAddresses);
                params.put("authType", authType);
                params.put("logoutUrl", logoutUrl);
                // The page echoes the submitted values, except secureCookies, which is read back
                // from PluginData after saving.
                params.put("timeExpiry", timeExpiry);
                params.put("secureCookies", pluginData.isSecureCookie());
                params.put("message", true);
                params.put("excludePath", excludePath);
                params.put("licenseMessage", customSSOComponent.validateLicense());
                params.put("path", req.getContextPath());
                // The same session token is returned, so the rendered form can be submitted again
                // without a new GET.
                params.put("atl_token", currentCsrfToken.toString());

                templateRenderer.render("/templates/settings.vm", params, resp.getWriter());

            } else {
                PrintWriter writer = resp.getWriter();
                writer.println("Error: not authenticated");
                writer.flush();
            }
        } else {
            templateRenderer.render("/templates/error.vm", new HashMap(), resp.getWriter());

        }

    }

    /**
     * Grants access to admins or system admins. If isAdmin is absent from the permission manager
     * at runtime, the NoSuchMethodError is caught and only system admins pass.
     */
    private boolean hasAdminPermission() {
        User user = bambooAuthenticationContext.getUser();
        try {
            return user != null && (bambooPermissionManager.isAdmin(user.getName()) || bambooPermissionManager.isSystemAdmin(user.getName()));
        } catch (NoSuchMethodError e) {
            return user != null && bambooPermissionManager.isSystemAdmin(user.getName());
        }
    }

    /**
     * A random type 4 UUID string serves as the session token.
     */
    private String generateCsrfToken() {
        return UUID.randomUUID().toString();
    }

}
