/*
 * Feeds hand-built metadata to IdPMetadataParser.parseXML and checks binding choice, certificate
 * choice, NameID format choice and fallbacks. The parse helper asks for no particular entity,
 * wants POST for sign-on and Redirect for logout, and varies the wanted format.
 */
package com.lanlavex.jira.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lanlavex.jira.utils.Constants;
import com.lanlavex.jira.utils.Util;

import java.io.StringReader;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class IdPMetadataParserTest {
    /**
     * The encryption key comes before the signing key, two formats are listed and Redirect sign-on
     * precedes POST. The LOGOUT text is a placeholder that each test either replaces with logout
     * services or removes.
     */
    private static final String METADATA = "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\""
            + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" entityID=\"https://idp.test/metadata\">"
            + "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
            + "<md:KeyDescriptor use=\"encryption\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>ENC"
            + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
            + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate> SIGN "
            + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
            + "LOGOUT"
            + "<md:NameIDFormat>urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified</md:NameIDFormat>"
            + "<md:NameIDFormat>urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress</md:NameIDFormat>"
            + "<md:SingleSignOnService Binding=\"" + Constants.BINDING_HTTP_REDIRECT + "\" Location=\"https://idp.test/redirect\"/>"
            + "<md:SingleSignOnService Binding=\"" + Constants.BINDING_HTTP_POST + "\" Location=\"https://idp.test/post\"/>"
            + "</md:IDPSSODescriptor></md:EntityDescriptor>";

    private static Map<String, Object> parse(String metadata, String nameIdFormat) throws Exception {
        // Passing null for the entity takes the first IdP entity in the document.
        return IdPMetadataParser.parseXML(Util.parseXML(new InputSource(new StringReader(metadata))), null,
                nameIdFormat, Constants.BINDING_HTTP_POST, Constants.BINDING_HTTP_REDIRECT);
    }

    @Test
    void readsTheWantedBindingsTheSigningCertificateAndTheNameIdFormat() throws Exception {
        // POST logout is listed before Redirect, so getting the Redirect URL shows the wanted
        // binding beats list order.
        Map<String, Object> meta = parse(METADATA.replace("LOGOUT", "<md:SingleLogoutService Binding=\""
                + Constants.BINDING_HTTP_POST + "\" Location=\"https://idp.test/slo-post\"/><md:SingleLogoutService Binding=\""
                + Constants.BINDING_HTTP_REDIRECT + "\" Location=\"https://idp.test/slo\"/>"),
                "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");

        assertEquals("https://idp.test/metadata", meta.get(IdPMetadataParser.IDP_ENTITYID));
        assertEquals("https://idp.test/post", meta.get(IdPMetadataParser.IDP_SSO_URL));
        assertEquals("https://idp.test/slo", meta.get(IdPMetadataParser.IDP_SLO_URL));
        // This shows both that ENC is skipped and that the spaces around SIGN are trimmed.
        assertEquals("SIGN", meta.get(IdPMetadataParser.IDP_X509CERT));
        assertEquals("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress", meta.get(IdPMetadataParser.SP_NAMEIDFORMAT));
    }

    @Test
    void withoutLogoutServiceOrWantedFormatLeavesTheUrlOutAndTakesTheFirstFormat() throws Exception {
        // Renaming the POST binding URI leaves no POST sign-on service. Removing LOGOUT leaves no
        // logout service, and the null format means no wish.
        Map<String, Object> meta = parse(METADATA.replace("LOGOUT", "").replace(Constants.BINDING_HTTP_POST, "other"), null);

        // A missing service leaves the key out rather than storing an empty string.
        assertFalse(meta.containsKey(IdPMetadataParser.IDP_SLO_URL));
        // With the wanted binding gone, the first listed service is used.
        assertEquals("https://idp.test/redirect", meta.get(IdPMetadataParser.IDP_SSO_URL));
        assertEquals("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", meta.get(IdPMetadataParser.SP_NAMEIDFORMAT));
    }
}
