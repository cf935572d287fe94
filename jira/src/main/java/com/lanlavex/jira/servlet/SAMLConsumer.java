/*
 * Handles the browser's return from the identity provider. It picks a redirect target, decodes and
 * validates the posted SAML response against the first stored configuration record, and, on
 * success, stores the user name in the session. Unless in test mode, it then sets an encrypted
 * atlassian.sso_key cookie and redirects. The target comes from the atlassian.sso_req cookie, else
 * the RelayState parameter, and falls back to the configured target URL unless isOwnUrl accepts
 * it. With the sso.test cookie, or certain user attributes already on the session or request, it
 * renders the consumer template with the decoded XML, attribute names and messages. Otherwise it
 * sets the SSO cookie to the value Empty and redirects.
 */
package com.lanlavex.jira.servlet;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanlavex.jira.ao.SAMLConfigData;
import com.lanlavex.jira.data.PluginDataConfig;
import com.lanlavex.jira.saml.Response;
import com.lanlavex.jira.service.CookieEncryptionService;
import com.lanlavex.jira.service.SAMLConfigService;
import com.lanlavex.jira.utils.SamlAccountSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Servlet to process assertion by IdP - open endpoint
 * - consume SAML Response - take name attribute - if valid - set cookie to user and redirect to destination
 * - error message otherwise.
 */

public class SAMLConsumer extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(SAMLConsumer.class);


    /**
     * Source of the stored SAML configuration; every request reads its first record through
     * getFirst.
     */
    private SAMLConfigService samlConfigService;
    /**
     * Supplies the cookie domain, the fallback SSO cookie path, the secure-cookie flag and the
     * certificate file path.
     */
    private final PluginDataConfig pluginData;
    private final TemplateRenderer renderer;
    /**
     * Encrypts the name;seconds string that becomes the atlassian.sso_key cookie value.
     */
    private final CookieEncryptionService encryptionService;
    /**
     * Read only by getLoginUrl, for the URL shown in the template.
     */
    private final PluginSettingsFactory pluginSettingsFactory;

    public SAMLConsumer(SAMLConfigService samlConfigService, PluginDataConfig pluginData,
                        TemplateRenderer renderer, CookieEncryptionService encryptionService,
                        PluginSettingsFactory pluginSettingsFactory) {
        this.samlConfigService = samlConfigService;
        this.pluginData = pluginData;
        this.renderer = renderer;
        this.encryptionService = encryptionService;
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    /**
     * Runs the whole consumer flow in one pass. Errors from each stage are appended to messages
     * rather than stopping the request, so later stages still run and the template can show every
     * collected message.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String redirectPage = "";
        String relayState = null;
        Map<String, Object> context = new HashMap<>();
        List<String> messages = new ArrayList<>();
        List<String> nameAttributes = new ArrayList<>();

        // Set by an sso.test cookie. It turns on the template view and adds relayState, NameId and
        // username to its context. It also skips the SSO cookie and the redirect after a valid
        // response.
        boolean cprimeTestSso = false;

        Cookie[] cookies = request.getCookies();
        boolean isRelayStateByCookie = false;
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals("atlassian.sso_req")) {
                    relayState = cookie.getValue();
                    log.info("atlassian.sso_req is: " + relayState);
                    relayState = relayState.replaceAll("/###/", ",");
                    relayState = relayState.replaceAll("/%%%/", ":");
                    isRelayStateByCookie = true;
                } else if(cookie.getName().equals("sso.test")){
                    cprimeTestSso = true;
                }
            }
        }

        String targetService;
        // A relay state from the cookie takes precedence over the RelayState request parameter.
        if (relayState != null) {
            targetService = relayState;
        } else {
            targetService = request.getParameter("RelayState");
        }

        SAMLConfigData configData = samlConfigService.getFirst();

        // Empty targets, and targets isOwnUrl rejects (a foreign host or an unparsable URL), are
        // replaced by the configured target URL.
        if (targetService == null || targetService.length() == 0 || !isOwnUrl(request, targetService)) {
            targetService = configData.getTargetURL();
        }
        if (cprimeTestSso) {
            context.put("relayState", targetService);
        }
        log.info("SAMLConsumer servlet called with relay state: " + targetService);

        SamlAccountSettings accountSettings = new SamlAccountSettings();
        String cert = null;
        String nameAttribute = configData.getNameAttr();
        // Exposes the configured name attribute to the template as curNameId.
        context.put("curNameId", nameAttribute);
        String audience = configData.getAudience();

        log.info("Certificate is read to validate SAML responses");
        cert = configData.getCertificateAsText();

        // With no stored certificate, neither a certificate nor a SAML version is set on the
        // account settings, and processing carries on regardless.
        if (cert == null || cert.equals("")) {
            log.error("Couldn't read certificate");
        } else {
            log.debug("Certificate set for request.");
            accountSettings.setCertificate(cert);
            accountSettings.setSamlVersion("2.0");
        }

        Response samlResponse = null;
        log.debug("Certificate & relay state set to process SAML Response");

        try {
            // Only the first question mark splits path from query. For
            // /secure/Dashboard.jspa?os_destination=/browse/X-1, the result is
            // /secure/Dashboard.jspa?os_destination=%2Fbrowse%2FX-1. A next= query is treated the
            // same way. Any other query, such as ?a=1, is dropped, leaving just the path.
            if (targetService.contains("?")) {
                String query = targetService.substring(targetService.indexOf("?") + 1);
                targetService = targetService.substring(0, targetService.indexOf("?") + 1);
                if (query.contains("os_destination")) {
                    query = query.replace("os_destination=", "");
                    query = URLEncoder.encode(query, "UTF-8");
                    targetService = targetService + "os_destination="
                            + query;
                } else if (query.contains("next=")) {
                    query = query.replace("next=", "");
                    query = URLEncoder.encode(query, "UTF-8");
                    targetService = targetService + "next=" + query;
                } else {
                    targetService = targetService.replace("?", "");
                }
            }
            // If this constructor throws CertificateException, samlResponse stays null and the
            // error is recorded in messages.
            samlResponse = new Response(accountSettings);
        } catch (CertificateException e) {
            messages.add("Invalid certificate: " + e.getMessage());
            log.error("Invalid certificate: ", e);
        } catch (UnsupportedEncodingException e) {
            messages.add("Unsupported Encoding: " + e.getMessage());
            log.error("Unsupported Encoding: " + e.getMessage(), e);
        }

        String decodedResponse = null;
        try {
            // The SAMLResponse parameter carries Base64-encoded XML. Any failure here, including
            // one caused by a null samlResponse, is caught and recorded, leaving decodedResponse
            // null.
            decodedResponse = samlResponse.loadXmlFromBase64(request.getParameter("SAMLResponse"));
        } catch (Exception e) {
            messages.add("Unable to decode SAML response: " + e.getMessage());
            log.error("Unable to decode SAML response: " + e.getMessage(), e);
        }
        // The pretty-printed XML is only used by the template view.
        context.put("SAMLResponse", SAMLConfigServlet.makePrettyXml(decodedResponse));
        Document xmlDoc = null;
        try {
            xmlDoc = samlResponse.loadXml(decodedResponse);

            // Fills nameAttributes, which is later passed to the template.
            samlResponse.getAttribute(xmlDoc, nameAttributes);
        } catch (Exception e) {
            messages.add("Unable to parse XML document: " + e.getMessage());
            log.error("Unable to parse XML document: " + e.getMessage(), e);
        }

        if (samlResponse != null) {
            // The destination URL is set from this request's URL before isValid runs on the same
            // response object.
            samlResponse.setDestinationUrl(request.getRequestURL().toString());
        }

        log.debug("SAML response after decoding: " + decodedResponse);



        // Only a response accepted by isValid leads to session attributes and a cookie. Otherwise
        // control drops straight to the template-or-redirect choice below.
        if (samlResponse != null && samlResponse.isValid(xmlDoc, audience, messages, configData)) {
            log.info("The signature of the SAML Response is valid. The source is trusted.");
            String nameId = "";
            String name = "";
            String ssoPath = "";
            try {
                // If a call throws, values read before it keep their result and the rest remain
                // empty strings.
                nameId = samlResponse.getNameId(xmlDoc);
                name = samlResponse.getAttribute(nameAttribute, xmlDoc);
                ssoPath = samlResponse.getAttribute("ssoPath", xmlDoc);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }

            if(ssoPath == null){
                ssoPath = "";
            } else {
                // Brackets, commas and double quotes are stripped from the returned text, so
                // ["jdoe"] becomes jdoe and ["a","b"] becomes ab.
                ssoPath = ssoPath.replace("[", "").replace("]", "");
                ssoPath = ssoPath.replaceAll(",", "");
                ssoPath = ssoPath.replaceAll("\"", "").trim();
            }

            nameId = nameId.replace("[", "").replace("]", "");
            nameId = nameId.replaceAll(",", "").trim();
            nameId = nameId.replaceAll("\"", "").trim();

            // When the configured name attribute is absent from the assertion, the NameID serves
            // as the user name.
            if (name == null) {
                name = nameId;
            }
            name = name.replace("[", "").replace("]", "");
            name = name.replaceAll(",", "").trim();
            name = name.replaceAll("\"", "").trim();

            log.info("Extracted assertion from SAML Response NameId: " + nameId + ", username: " + name);

            if (cprimeTestSso) {
                context.put("NameId", nameId);
                context.put("username", name);
            }
            if (null != name) {

                // Only the first address of a comma-separated X-Forwarded-For list is kept, and it
                // is used only for logging. The session value is the user name in both branches.
                String xForwarded = request.getHeader("X-FORWARDED-FOR");
                Boolean proxyRequest = false;
                String SSOsession = "";
                if (null != xForwarded) {
                    if (xForwarded.contains(",")) {
                        String[] clientIP = xForwarded.split(",");
                        xForwarded = clientIP[0];
                    }
                    proxyRequest = true;
                }
                if (proxyRequest) {
                    log.debug("Attempt to generate SSO session with parameters, Remote Address: "
                            + request.getRemoteAddr() + ", X-Forwarded-For: " + xForwarded);
                    SSOsession = name;
                } else {
                    log.debug("Attempt to generate SSO session with parameters, Remote Address: "
                            + request.getRemoteAddr());
                    SSOsession = name;
                }

                String cookieDomain = pluginData.getCookieDomain();

                String cookiePath = "/";

                // The cookie path is the assertion's ssoPath attribute when non-empty, else the
                // configured SSO path. It stays / only when the user name is empty.
                if (!SSOsession.equals("")) {
                    if (!(ssoPath.equals("")) && (ssoPath != null)) {
                        cookiePath = ssoPath;
                    } else {
                        cookiePath = pluginData.getSsoPath();
                    }
                    log.info("Generated session for user successfully: " + SSOsession);
                }
                // These session attributes are written in test mode too; only the cookie and
                // redirect depend on the test flag.
                request.getSession().setAttribute("LOGGED_IN_KEY", SSOsession);
                request.getSession().setAttribute("LOGGED_OUT_KEY", null);

                if (!cprimeTestSso) {
                    try {

                        // The plaintext is the user name, a semicolon and the current Unix time in
                        // seconds. It is encrypted with the configured secret key.
                        Long cTime = System.currentTimeMillis() / 1000;
                        String contextToEncrypt = SSOsession + ";" + cTime.toString();

                        log.info("Creating user context with details for SSO: " + contextToEncrypt);

                        response.addCookie(generateSSOCookie(request, cookieDomain, encryptionService.encrypt(contextToEncrypt, configData.getSecretKey()), cookiePath));

                        // The raw cookie relay state, which skipped the query rewriting above, is
                        // preferred when it came from the cookie and passes isOwnUrl. The
                        // isCommitted checks avoid redirecting a response that has already been
                        // sent.
                        if (isRelayStateByCookie && isOwnUrl(request, relayState)) {
                            log.info("Redirecting to targetService: " + relayState);

                            if (!response.isCommitted()) response.sendRedirect(relayState);
                        } else {
                            log.info("Redirecting to targetService: " + targetService);
                            if (!response.isCommitted()) {
                                response.sendRedirect(targetService);
                            }
                        }

                    } catch (IOException e) {
                        log.error("Error in Redirecting to target : " + e.getMessage(), e);
                    }
                }
            } else {
                log.info("User failed validation.");
                redirectPage = configData.getUnauthorizedPage();
                messages.add("User failed validation.");
            }
        }
        // The template view is chosen by the test flag or by any of these session or request
        // attributes. In every other case the request ends in a redirect.
        if (cprimeTestSso || (request.getSession().getAttribute("feuser") != null) || (request.getAttribute("feuser") != null) || (request.getSession().getAttribute("__bbs.security.ctx") != null) || (request.getSession().getAttribute("seraph_defaultauthenticator_user") != null)) {
            response.setContentType("text/html");

            // Expiring sso.test means the next login through this endpoint is not in test mode.
            removeTestCookie(request, response);
            try {
                context.put("nameAttributes", nameAttributes);
                context.put("messages", messages);
                context.put("size", messages.size());
                context.put("loginUrl", getLoginUrl());
                // The template receives the sso_atl_token stored in the session.
                context.put("atl_token", request.getSession().getAttribute("sso_atl_token"));

                context.put("baseurl", SAMLConfigServlet.getBaseUrl(request));
                renderer.render("/templates/sso-jira-module/ssoconsumerconfigaction/consumer.vm", context, response.getWriter());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            log.info("Redirecting to default page: " + configData.getTargetURL());

            if (!response.isCommitted()) {
                // Before the redirect, the atlassian.sso_key cookie is overwritten with the value
                // Empty.
                generateEmptyCookie(request, response);
                try {
                    if (targetService != null) {
                        response.sendRedirect(targetService);
                    } else {
                        response.sendRedirect(configData.getTargetURL());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Expires the sso.test cookie with max age zero at path /, scoped to the cookie domain when
     * one is configured.
     */
    private void removeTestCookie(HttpServletRequest request, HttpServletResponse resp) {
        Cookie rCookie = new Cookie("sso.test", "");
        String cookieDomain = pluginData.getCookieDomain();
        if(cookieDomain!= null ){
            rCookie.setDomain(cookieDomain);
        }
        rCookie.setPath("/");
        rCookie.setMaxAge(0);
        resp.addCookie(rCookie);
    }

    /**
     * True for a path on this server, or a URL whose host is this server or lies in the SSO
     * cookie's domain: the only places the consumer redirects to.
     */
    private boolean isOwnUrl(HttpServletRequest request, String url) {
        try {
            // Only the part before the query decides where the browser goes.
            URI uri = new URI(url.split("[?#]", 2)[0]);
            // Host-less URLs pass only as absolute paths. So /secure/x is accepted, while
            // //host/x, a relative a/b and a scheme URL such as mailto:x are rejected.
            if (uri.getHost() == null) {
                return uri.getScheme() == null && url.startsWith("/") && !url.startsWith("//");
            }
            String cookieDomain = pluginData.getCookieDomain();
            // A leading dot on the cookie domain is dropped and both sides get a dot prefix. With
            // domain .corp.test, the host jira.corp.test gives .jira.corp.test, which ends with
            // .corp.test and passes. The host notcorp.test gives .notcorp.test and fails.
            return uri.getHost().equalsIgnoreCase(request.getServerName()) || (cookieDomain != null && !cookieDomain.isEmpty()
                    && ("." + uri.getHost().toLowerCase()).endsWith("." + cookieDomain.toLowerCase().replaceFirst("^\\.", "")));
        } catch (URISyntaxException e) {
            // Unparsable URLs count as foreign, so callers fall back to the configured target.
            return false;
        }
    }

    /**
     * Sets atlassian.sso_key to Empty as a browser-session cookie (max age -1). Both HttpOnly and
     * Secure follow the configured secure flag, and the path is the configured SSO path or / when
     * that is empty.
     */
    private void generateEmptyCookie(HttpServletRequest request, HttpServletResponse resp) {
        Cookie cookie = new Cookie("atlassian.sso_key", "Empty");
        String cookieDomain = pluginData.getCookieDomain();
        String path = pluginData.getSsoPath();


        if (cookieDomain != null) {
            cookie.setDomain(cookieDomain);
        }

        Boolean isSecureCookie = pluginData.isSecureCookie();
        cookie.setHttpOnly(isSecureCookie);
        cookie.setSecure(isSecureCookie);

        cookie.setMaxAge(-1);
        if (path == null || path.equals("")) {
            cookie.setPath("/");
        } else {
            cookie.setPath(path);
        }
        resp.addCookie(cookie);

    }

    /**
     * Builds the atlassian.sso_key cookie with no max age set, so it lasts for the browser
     * session. Unlike the other cookie helpers, the domain and path are applied exactly as passed.
     */
    private Cookie generateSSOCookie(HttpServletRequest request, String cookieDomain, String cookieValue, String cookiePath) {
        Cookie SSOcookie = null;
        try {

            log.info("Creating cookie");
            SSOcookie = new Cookie("atlassian.sso_key", cookieValue);


        } catch (Exception e) {
            log.error("Exception in generating token cookie : " + e.getMessage(), e);
            return new Cookie("atlassian.sso_key", "");
        }
        
        Boolean isSecureCookie = pluginData.isSecureCookie();
        SSOcookie.setHttpOnly(isSecureCookie);
        SSOcookie.setSecure(isSecureCookie);
        
        SSOcookie.setDomain(cookieDomain);
        SSOcookie.setPath(cookiePath);
        log.info("Cookie Set");
        return SSOcookie;
    }


    /**
     * Returns the Base64 form of the name's bytes in the platform default charset, also printing
     * it to standard output.
     */
    private String encodeUser(String userName) {
        byte[] bytesEncoded = Base64.encodeBase64(userName.getBytes());
        System.out.println("encoded Header value is " + new String(bytesEncoded));
        return new String(bytesEncoded);
    }


    /**
     * POST requests go through the same flow as GET.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    /**
     * Strips a domain part from a login. DOMAIN\jdoe gives jdoe and jdoe@corp gives jdoe. A name
     * with neither a backslash nor an at sign gives null.
     */
    public static String cutLdap(String in) {
        String s = null;
        if (in.contains("\\")) {
            s = in.substring(in.indexOf("\\") + 1);
        } else if (in.contains("@")) {
            s = in.substring(0, in.indexOf("@"));
        }
        return s;
    }

    /**
     * Returns the stored certificate text. When none is stored, it reads the configured
     * certificate file and saves its text to the first configuration record. Newlines and the PEM
     * begin and end lines are removed, leaving the Base64 body. If reading the file fails, the
     * error is logged and null is returned.
     */
    private String getCertFileContent() {
        String certificate = samlConfigService.getFirst().getCertificateAsText();
        try {
            if (certificate == null) {
                String certificatePath = pluginData.getPathToCertificateKey();
                log.debug("Reading file by path for certificate.. / path = " + certificatePath);
                File file = new File(certificatePath);
                SAMLConfigData data = samlConfigService.getFirst();

                try (FileInputStream fis = new FileInputStream(file)) {
                    StringWriter writer = new StringWriter();
                    IOUtils.copy(fis, writer, "utf-8");
                    certificate = writer.toString();
                    data.setCertificateAsText(certificate);
                    data.save();
                }
                log.debug("Saved file of cert to the database");
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        if (certificate != null) {
            certificate = certificate.replaceAll("\n", "");
            certificate = certificate.replace("-----BEGIN CERTIFICATE-----", "");
            certificate = certificate.replace("-----END CERTIFICATE-----", "");
        }
        return certificate;
    }

    /**
     * Returns the global plugin setting under SAMLConfigServlet.LOGIN_URL as text, or an empty
     * string when it is unset.
     */
    private String getLoginUrl() {
        Object loginUrl = pluginSettingsFactory.createGlobalSettings().get(SAMLConfigServlet.LOGIN_URL);
        return (loginUrl != null) ? loginUrl.toString() : "";
    }
}
