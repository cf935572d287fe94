/*
 * Builds an AuthnRequest from set URLs, takes its redirect encoding, undoes the base64 and raw
 * DEFLATE, and checks the parsed XML.
 */
package com.lanlavex.jira.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class SamlAuthRequestTest {
    @Test
    void redirectFormatInflatesBackToTheAuthnRequest() throws Exception {
        SamlAppSettings app = new SamlAppSettings();
        app.setAssertionConsumerServiceUrl("https://sp.test/plugins/servlet/globalconsumer");
        app.setIssuer("https://sp.test/issuer");
        SamlAccountSettings account = new SamlAccountSettings();
        account.setIdpSsoTargetUrl("https://idp.test/sso");
        SamlAuthRequest request = new SamlAuthRequest(app, account);

        // 1 is BASE64_DEFLATED, the redirect encoding.
        byte[] deflated = Base64.getDecoder().decode(request.getRequest(1));
        // Inflater(true) reads raw DEFLATE without a zlib header, matching how the request is
        // compressed.
        Element xml = Util.parseXML(new InputSource(new InputStreamReader(new InflaterInputStream(
                new ByteArrayInputStream(deflated), new Inflater(true)), StandardCharsets.UTF_8))).getDocumentElement();

        assertEquals("AuthnRequest", xml.getLocalName());
        // The ID in the XML must equal the one getId reports.
        assertEquals(request.getId(), xml.getAttribute("ID"));
        assertEquals("https://idp.test/sso", xml.getAttribute("Destination"));
        assertEquals("https://sp.test/plugins/servlet/globalconsumer", xml.getAttribute("AssertionConsumerServiceURL"));
        // The Issuer is found by the assertion namespace, not the protocol one its parent uses.
        assertEquals("https://sp.test/issuer", xml.getElementsByTagNameNS(Constants.NS_SAML, "Issuer").item(0).getTextContent());
    }
}
