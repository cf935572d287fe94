/*
 * Starts a login at the identity provider. It builds a SAML authentication request from the stored
 * consumer, issuer and IdP URLs, then redirects the browser to the IdP URL with that request as a
 * URL-encoded SAMLRequest parameter in BASE64_DEFLATED form, followed by the relay target. The
 * request id is kept in the session as sso_request_id. POST requests return an empty response.
 */
package com.lanlavex.jira.servlet;

import com.lanlavex.jira.data.PluginDataConfig;
import com.lanlavex.jira.service.SAMLConfigService;
import com.lanlavex.jira.utils.SamlAccountSettings;
import com.lanlavex.jira.utils.SamlAppSettings;
import com.lanlavex.jira.utils.SamlAuthRequest;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

/**
 *
 * Servlet to redirect to IdP - open endpoint
 * - create SAML authentication request and redirect to IdP
 *
 */
public class SAMLRedirect extends HttpServlet {
    private final SAMLConfigService samlConfigService;
    private final PluginDataConfig pluginData;

    public SAMLRedirect(SAMLConfigService samlConfigService, PluginDataConfig pluginData) {
        this.samlConfigService = samlConfigService;
        this.pluginData = pluginData;
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A missing RelayState becomes an empty target, which leaves RelayState blank in the IdP
        // URL.
        String target = request.getParameter("RelayState");
        if (target == null) {
            target = "";
        }



        SamlAppSettings appSettings = new SamlAppSettings();
        // Each getFirst call reads the configuration afresh; the values used are the consumer,
        // issuer and IdP server URLs.
        appSettings.setAssertionConsumerServiceUrl( samlConfigService.getFirst().getConsumerURL());
        appSettings.setIssuer(samlConfigService.getFirst().getIssuerURL());

        SamlAccountSettings accSettings = new SamlAccountSettings();
        accSettings.setIdpSsoTargetUrl(samlConfigService.getFirst().getIDPServerURL());
        accSettings.setSamlVersion("2.0");

        // Uses the same rewrite as the consumer. An os_destination or next value is URL-encoded
        // after the first question mark, and any other query is dropped along with the question
        // mark.
        if (target.contains("?")) {
            String query = target.substring(target.indexOf("?") + 1);
            target = target.substring(0, target.indexOf("?") + 1);
            if (query.contains("os_destination")) {
                query = query.replace("os_destination=", "");
                query = URLEncoder.encode(query, "UTF-8");
                target = target + "os_destination="
                        + query;
            } else if (query.contains("next=")) {
                query = query.replace("next=", "");
                query = URLEncoder.encode(query, "UTF-8");
                target = target + "next=" + query;
            } else {
                target = target.replace("?", "");
            }
        }

        SamlAuthRequest authReq = new SamlAuthRequest(appSettings, accSettings);

        String reqString = null;

        try {
            // Only the SAMLRequest value is URL-encoded here; the target is appended in its
            // rewritten form.
            reqString = accSettings.getIdp_sso_target_url() + "?SAMLRequest=" + URLEncoder.encode(authReq.getRequest(SamlAuthRequest.BASE64_DEFLATED),"UTF-8") + "&RelayState=" + target;
        } catch (XMLStreamException e) {
            e.printStackTrace();
        }
        // The generated request id is stored in the session under sso_request_id before the
        // redirect.
        request.getSession().setAttribute("sso_request_id", authReq.getId());

        response.sendRedirect(reqString);
    }
 }
