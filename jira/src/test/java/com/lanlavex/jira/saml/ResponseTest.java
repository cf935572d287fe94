/*
 * Checks Response against responses signed by IdentityProvider with a certificate read from test
 * resources. check base64-encodes a response, loads it and runs isValid with a given certificate
 * and audience, collecting the messages. Each refusal case must give exactly one message
 * containing a known fragment. signed builds a default response valid around NOW, and its overload
 * varies the user, destination and validity window.
 */
package com.lanlavex.jira.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlavex.jira.utils.SamlAccountSettings;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import stubs.idp.IdentityProvider;

/** Checks of SAML responses signed by the IdP stand-in. */
class ResponseTest {
    private static final String ACS = "http://sp.test/plugins/servlet/globalconsumer";
    /**
     * One instant for the whole class, so every validity window is measured from the same point.
     */
    private static final Instant NOW = Instant.now();

    private final IdentityProvider idp;

    ResponseTest() throws Exception {
        idp = new IdentityProvider();
    }

    private String signed(String user, String destination, Instant notBefore, Instant notOnOrAfter) {
        return idp.signedResponse("http://idp.test/metadata", "_request", destination, ACS, user, user + "@example.com",
                notBefore, notOnOrAfter);
    }

    private String signed() {
        // The window runs from two minutes before NOW to five after, so the current clock falls
        // inside it, and the destination equals ACS.
        return signed("alice", ACS, NOW.minus(Duration.ofMinutes(2)), NOW.plus(Duration.ofMinutes(5)));
    }

    private static String certificate(String resource) throws Exception {
        try (InputStream in = ResponseTest.class.getResourceAsStream(resource)) {
            // This removes the PEM armour lines and leaves only the base64 body.
            return IOUtils.toString(in, StandardCharsets.UTF_8).replaceAll("-----[A-Z ]+-----", "");
        }
    }

    /** The messages of isValid, empty when the response is valid. */
    private static List<String> check(String xml, String certificate, String audience) throws Exception {
        SamlAccountSettings settings = new SamlAccountSettings();
        settings.setCertificate(certificate);
        Response response = new Response(settings);
        // The destination set here is what the misaddressed case compares against.
        response.setDestinationUrl(ACS);
        // The XML is base64-encoded so it goes through loadXmlFromBase64 before loadXml.
        Document document = response.loadXml(response.loadXmlFromBase64(
                Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8))));
        List<String> messages = new ArrayList<>();
        boolean valid = response.isValid(document, audience, messages, null);
        // isValid's result must agree with whether any message was added, so an empty list alone
        // stands for acceptance.
        assertEquals(valid, messages.isEmpty());
        return messages;
    }

    private static void assertRefused(List<String> messages, String expected) {
        // Requiring exactly one message makes each case fail for the intended reason only, and the
        // list is printed on failure.
        assertEquals(1, messages.size(), messages.toString());
        assertTrue(messages.get(0).contains(expected), messages.toString());
    }

    @Test
    void acceptsTheSignedResponseAndReadsItsSubject() throws Exception {
        String xml = signed();
        assertEquals(Arrays.asList(), check(xml, certificate("/idp/idp-cert.pem"), ACS));

        // This second Response has no certificate, so reading the NameID and attributes is shown
        // to work without validation.
        SamlAccountSettings settings = new SamlAccountSettings();
        Response response = new Response(settings);
        Document document = response.loadXml(xml);
        List<String> names = new ArrayList<>();
        response.getAttribute(document, names);
        assertEquals("alice", response.getNameId(document));
        assertEquals(Arrays.asList("username", "email"), names);
        // A present attribute comes back in its list's text form, and an absent one as null.
        assertEquals("[alice@example.com]", response.getAttribute("email", document));
        assertEquals(null, response.getAttribute("missing", document));
    }

    @Test
    void refusesChangedUntrustedMisaddressedAndExpiredResponses() throws Exception {
        String idpCertificate = certificate("/idp/idp-cert.pem");
        String signature = "No signature";

        // Both a body edited after signing and an unrelated certificate must yield a message
        // containing "No signature".
        assertRefused(check(signed().replace(">alice<", ">admin<"), idpCertificate, ACS), signature);
        assertRefused(check(signed(), certificate("/other-cert.pem"), ACS), signature);
        assertRefused(check(signed(), "", ACS), "No IdP certificate");
        assertRefused(check(signed(), idpCertificate, "http://other.test/"), "audience");
        // This window ended a minute before NOW.
        assertRefused(check(signed("alice", ACS, NOW.minus(Duration.ofMinutes(10)), NOW.minus(Duration.ofMinutes(1))),
                idpCertificate, ACS), "not valid at this time");
        // The response names a different destination from the ACS set in check.
        assertRefused(check(signed("alice", "http://other.test/acs", NOW.minus(Duration.ofMinutes(2)),
                NOW.plus(Duration.ofMinutes(5))), idpCertificate, ACS), "meant for http://other.test/acs");
    }
}
