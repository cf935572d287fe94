/*
 * Lets a user see why single sign-on does or does not log them in. GET finds the atlassian.sso_key
 * cookie, decrypts it with the secret key from samlConfigService.getFirst(), and splits out the
 * user name and issue time. It then renders the sso-problem template with whether that user exists
 * and how long the cookie has left. POST writes bare HTML message boxes for the license and expiry
 * problems reported by CustomSSOComponent.
 */
package com.lanlavex.labs.bamboo.servlet;

import com.atlassian.bamboo.user.BambooUser;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanlavex.jira.data.PluginData;
import com.lanlavex.jira.service.ICookieEncryptionService;
import com.lanlavex.jira.service.ISAMLConfigService;
import com.lanlavex.labs.bamboo.CustomSSOComponent;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SSOLoginProblem extends HttpServlet {

    private PluginData pluginData;
    private final TemplateRenderer templateRenderer;
    private final BambooUserManager bambooUserManager;
    private CustomSSOComponent customSSOComponent;
    private ISAMLConfigService samlConfigService;
    private ICookieEncryptionService cookieEncryptionService;

    public SSOLoginProblem(final TemplateRenderer templateRenderer,
                           CustomSSOComponent customSSOComponent,
                           PluginData pluginData,
                           BambooUserManager bambooUserManager,
                           ISAMLConfigService samlConfigService,
                           ICookieEncryptionService cookieEncryptionService) {

        this.templateRenderer = templateRenderer;
        this.customSSOComponent = customSSOComponent;
        this.pluginData = pluginData;
        this.bambooUserManager = bambooUserManager;
        this.samlConfigService = samlConfigService;
        this.cookieEncryptionService = cookieEncryptionService;
    }

    /**
     * Service that returns the result of SSO cookie validation
     *
     * @param req  httpRequest
     * @param resp httpResponse
     * @throws ServletException
     * @throws IOException
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        resp.setContentType("text/html");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("path", req.getContextPath());

        // An empty string from validateLicense means the license is fine. Any other text is shown
        // as the only message, and no cookie is examined.
        if (!customSSOComponent.validateLicense().equals("")) {
            params.put("message", customSSOComponent.validateLicense());
            templateRenderer.render("/templates/sso-problem.vm", params, resp.getWriter());
        } else {

            Cookie[] cookies = req.getCookies();

            // getCookies returns null when the request has no cookies, which falls through to the
            // not-found message.
            if (cookies != null) {
                for (Cookie cookie : cookies) {

                    if (cookie.getName().equals("atlassian.sso_key")) {

                        String userName = null;
                        String timeMessage = "";
                        String encodeduPN = cookie.getValue();

                        // Any value other than Empty is treated as encrypted. For Empty itself,
                        // the else branch below uses the raw value as the user name.
                        if (!encodeduPN.equals("Empty")) {

                            String userTime;
                            try {
                                // A cookie that fails to decrypt is skipped and the loop moves to
                                // the next cookie. If no later atlassian.sso_key cookie decrypts,
                                // the page reports the cookie as not found.
                                userTime = cookieEncryptionService.decrypt(encodeduPN, samlConfigService.getFirst().getSecretKey());
                            } catch (Exception e) {
                                e.printStackTrace();
                                continue;
                            }

                            Long longTime = null;

                            // The decrypted text is the user name, a semicolon, then the issue
                            // time in epoch seconds, split at the first semicolon. Text without a
                            // semicolon is all user name and gets the Wrong cookie message, as
                            // does a non-numeric time.
                            if (userTime.contains(";")) {
                                String time = userTime.substring(userTime.indexOf(";") + 1);
                                try {
                                    longTime = Long.parseLong(time);
                                } catch (NumberFormatException nfe) {
                                    longTime = null;
                                }
                                userName = userTime.substring(0, userTime.indexOf(";"));
                            } else
                                userName = userTime;

                            Long currentTime = System.currentTimeMillis() / 1000;
                            Long timeDiff = longTime != null ? currentTime - longTime : null;

                            Integer expiryTime = 0;

                            try {
                                // A missing or non-numeric expiry setting falls back to 14400
                                // seconds, the same default ConfiguringServlet uses.
                                expiryTime = Integer.parseInt(pluginData.getTimeExpiry());
                            } catch (NumberFormatException e) {
                                expiryTime = 4 * 60 * 60;
                            }

                            if (longTime != null) {
                                // Example: issued at 1000, now 1600, expiry 14400 gives timeDiff
                                // 600 and (14400 - 600) / 60 = 230 minutes. The integer division
                                // drops any partial minute, and a future issue time gives a
                                // negative difference that still counts as valid.
                                if (timeDiff < expiryTime)
                                    timeMessage = "Cookie will expire in " + (expiryTime - timeDiff) / 60 + "(minutes).";
                                else
                                    timeMessage = "Cookie is expired!";
                            } else
                                timeMessage = "Wrong cookie!";

                        } else {
                            userName = encodeduPN;
                            timeMessage = "sso=off!";
                        }

                        // The user lookup runs for every branch, so even an expired or malformed
                        // cookie reports whether its user name exists.
                        BambooUser user = bambooUserManager.getBambooUser(userName);
                        if (user == null) {
                            params.put("message", "Such user doesn't exist - " + userName + " | " + timeMessage);
                            templateRenderer.render("/templates/sso-problem.vm", params, resp.getWriter());
                            return;
                        }
                        params.put("message", "SSO login is - " + userName + " | " + timeMessage);
                        // Only a found user gets the info type; every other message renders with
                        // no type set.
                        params.put("type", "info");
                        templateRenderer.render("/templates/sso-problem.vm", params, resp.getWriter());
                        // The first atlassian.sso_key cookie that decrypts or holds Empty decides
                        // the page; later cookies are not examined.
                        return;
                    }
                }
            }

            params.put("message", "atlassian.sso_key cookie not found!");
            templateRenderer.render("/templates/sso-problem.vm", params, resp.getWriter());
        }
    }

    /**
     * Validate license and local expiry
     *
     * @param req  httpRequest
     * @param resp httpResponse
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {

        resp.setContentType("text/html");
        PrintWriter out = resp.getWriter();

        // The license and expiry checks are independent, so a response can hold an error box, a
        // warning box, both, or neither.
        String messageValidateLicense = customSSOComponent.validateLicense();

        if (!messageValidateLicense.equals("")) {
            out.write("<div class=\"aui-message aui-message-error\">\n" +
                    "    <p class=\"title\">\n" +
                    "        <strong>Error!</strong>\n" +
                    "    </p>\n" +
                    "    <p>" + messageValidateLicense + "</p>\n" +
                    "</div>");
        }

        String messageExpiryDate = customSSOComponent.checkExpiryDate();

        if (!messageExpiryDate.equals("")) {
            out.write("<div class=\"aui-message aui-message-warning\">\n" +
                    "    <p class=\"title\">\n" +
                    "        <strong>Warning!</strong>\n" +
                    "    </p>\n" +
                    "    <p>" + messageExpiryDate + "</p>\n" +
                    "</div>");
        } else {
            // With no expiry message, the body contains only the license error box, if one was
            // written above.
            out.write("");
        }
    }
}
