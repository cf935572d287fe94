/*
 * Lets an admin change the name attribute on the stored SAML settings with a GET request. The
 * caller must be an admin and send an atlToken parameter equal to the session's sso_atl_token
 * attribute. Otherwise a plain-text refusal is written and the status stays at its default. Once
 * the check passes, the first stored settings record takes the nameAttribute parameter and is
 * saved, or 404 is sent when none exists. POST requests get no response body.
 */
package com.lanlavex.jira.servlet;

import com.atlassian.sal.api.user.UserManager;
import com.lanlavex.jira.ao.SAMLConfigData;
import com.lanlavex.jira.service.SAMLConfigService;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfServlet extends HttpServlet {
    private final SAMLConfigService samlConfigService;
    private final UserManager userManager;

    public ConfServlet(SAMLConfigService samlConfigService, UserManager userManager) {

        this.samlConfigService = samlConfigService;
        this.userManager = userManager;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Only an admin whose link carries the session's token, as the test result page's links do.
        String currentUser = userManager.getRemoteUsername();
        // getSession creates a session when none exists; its token is then null, so the request is
        // refused.
        Object sessionToken = request.getSession().getAttribute("sso_atl_token");
        if (currentUser == null || !userManager.isAdmin(currentUser) || sessionToken == null
                || sessionToken.toString().isEmpty() || !sessionToken.toString().equals(request.getParameter("atlToken"))) {
            PrintWriter writer = response.getWriter();
            writer.println("No authenticated for this operation");
            writer.flush();
            return;
        }
        String nameAttribute = request.getParameter("nameAttribute");
        SAMLConfigData conf = samlConfigService.getFirst();
        if (conf == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No SAML settings are saved yet");
            return;
        }
        // An absent nameAttribute parameter stores null.
        conf.setNameAttr(nameAttribute);
        conf.save();
        response.setStatus(200);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) {

    }
}
