/*
 * Reads a SAML 2.0 response and checks it against the IdP certificate. Callers decode base64 with
 * `loadXmlFromBase64`, parse it with `loadXml`, and read the NameID or attributes from the DOM.
 * `setDestinationUrl` must come before `isValid`, since a Destination in the response is compared
 * with that field. `isValid` marks ID attributes before verifying signatures, so that a reference
 * such as "#_abc" resolves to the element with that ID.
 */
package com.lanlavex.jira.saml;

import com.lanlavex.jira.ao.SAMLConfigData;
import com.lanlavex.jira.utils.Constants;
import com.lanlavex.jira.utils.SamlAccountSettings;
import com.lanlavex.jira.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A SAML 2.0 Response from the IdP: decoding, reading its assertion and checking it against the
 * configured certificate.
 */
public class Response {
    /**
     * Null when no certificate is configured, which `isValid` reports as a failure.
     */
    private final X509Certificate certificate;
    /**
     * Stays null until set, and then any non-empty Destination fails the check.
     */
    private String destinationUrl;

    /**
     * Reads the IdP certificate from the account settings' base64 text. Without one the response
     * can still be read, but isValid refuses it.
     */
    public Response(SamlAccountSettings accountSettings) throws CertificateException {
        String cert = accountSettings.getCertificate();
        // Blank or whitespace-only text counts as no certificate.
        if (cert == null || cert.trim().isEmpty()) {
            certificate = null;
        } else {
            // The MIME decoder skips line breaks and other characters outside the base64 alphabet,
            // so wrapped text decodes.
            byte[] der = Base64.getMimeDecoder().decode(cert);
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
        }
    }

    public String loadXmlFromBase64(String response) {
        // Uses the MIME decoder, so line-wrapped input decodes too.
        return new String(Base64.getMimeDecoder().decode(response), StandardCharsets.UTF_8);
    }

    public Document loadXml(String xml) throws Exception {
        return Util.parseXML(new InputSource(new StringReader(xml)));
    }

    public void setDestinationUrl(String destinationUrl) {
        this.destinationUrl = destinationUrl;
    }

    public String getNameId(Document document) {
        // Takes the first NameID in the SAML assertion namespace anywhere in the document, or null
        // when there is none.
        NodeList nameIds = document.getElementsByTagNameNS(Constants.NS_SAML, "NameID");
        return nameIds.getLength() > 0 ? nameIds.item(0).getTextContent() : null;
    }

    /**
     * The values of the named attribute, as a list in text, or null when the response has no such
     * attribute.
     */
    public String getAttribute(String name, Document document) {
        for (Element attribute : elements(document, "Attribute")) {
            if (attribute.getAttribute("Name").equals(name)) {
                List<String> values = new ArrayList<>();
                for (Element value : elements(attribute, "AttributeValue")) {
                    values.add(value.getTextContent());
                }
                return values.toString();
            }
        }
        return null;
    }

    /** Adds the name of every attribute in the response. */
    public void getAttribute(Document document, List<String> names) {
        // Appends to the caller's list in document order, keeping duplicates.
        for (Element attribute : elements(document, "Attribute")) {
            names.add(attribute.getAttribute("Name"));
        }
    }

    /**
     * Checks status, signature, audience, time window and destination. Each failed check adds one
     * message.
     */
    public boolean isValid(Document document, String audience, List<String> messages, SAMLConfigData configData) {
        if (document == null) {
            messages.add("No SAML response to check.");
            return false;
        }
        // Counts the messages already present, so the caller may pass a non-empty list; the result
        // is true only if no message is added.
        int failures = messages.size();
        Element response = document.getDocumentElement();
        // Takes the first Assertion anywhere below the response, in document order.
        List<Element> assertions = elements(response, "Assertion");
        Element assertion = assertions.isEmpty() ? null : assertions.get(0);

        List<Element> statusCodes = elements(response, "StatusCode");
        // A missing StatusCode fails like a non-Success one; only the first StatusCode counts.
        if (statusCodes.isEmpty() || !Constants.STATUS_SUCCESS.equals(statusCodes.get(0).getAttribute("Value"))) {
            messages.add("The response status is not Success.");
        }
        // Must run before `isSigned`, since the signature's reference finds its element by ID.
        markIds(response);
        if (certificate == null) {
            messages.add("No IdP certificate is configured.");
        } else if (!isSigned(response) && (assertion == null || !isSigned(assertion))) {
            messages.add("No signature of the response verifies with the IdP certificate.");
        }
        // Returns here because the checks below all read the assertion.
        if (assertion == null) {
            messages.add("The response holds no assertion.");
            return false;
        }

        List<String> audiences = new ArrayList<>();
        for (Element element : elements(assertion, "Audience")) {
            audiences.add(element.getTextContent().trim());
        }
        // Audiences are compared after trimming, and the assertion must list this exact value.
        if (!audiences.contains(audience)) {
            messages.add("The assertion is not meant for audience " + audience + ".");
        }

        Instant now = Instant.now();
        // Each Conditions element must allow now, with NotBefore <= now < NotOnOrAfter; a
        // NotOnOrAfter equal to now fails. Either attribute may be absent.
        for (Element conditions : elements(assertion, "Conditions")) {
            String notBefore = conditions.getAttribute("NotBefore");
            String notOnOrAfter = conditions.getAttribute("NotOnOrAfter");
            if ((!notBefore.isEmpty() && now.isBefore(OffsetDateTime.parse(notBefore).toInstant()))
                    || (!notOnOrAfter.isEmpty() && !now.isBefore(OffsetDateTime.parse(notOnOrAfter).toInstant()))) {
                messages.add("The assertion is not valid at this time.");
            }
        }

        String destination = response.getAttribute("Destination");
        // A missing Destination reads as "" and is not checked.
        if (!destination.isEmpty() && !destination.equals(destinationUrl)) {
            messages.add("The response is meant for " + destination + ", not " + destinationUrl + ".");
        }
        return messages.size() == failures;
    }

    /** Whether a signature that is a child of the element, and covers it, verifies. */
    private boolean isSigned(Element element) {
        // Looks only at direct children in the XML-DSig namespace named Signature.
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!XMLSignature.XMLNS.equals(child.getNamespaceURI()) || !"Signature".equals(child.getLocalName())) {
                continue;
            }
            try {
                // Verifies with the configured certificate's public key, ignoring any key info in
                // the signature.
                DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), child);
                XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
                List<?> references = signature.getSignedInfo().getReferences();
                // Needs exactly one reference, pointing at this element's own ID, e.g. ID "_abc"
                // and URI "#_abc".
                if (references.size() == 1
                        && ("#" + element.getAttribute("ID")).equals(((Reference) references.get(0)).getURI())
                        && signature.validate(context)) {
                    return true;
                }
            } catch (Exception e) {
                // Any exception while reading or validating returns false at once.
                return false;
            }
        }
        return false;
    }

    private static void markIds(Element element) {
        // Declaring the ID attribute lets the signature's reference resolve to this element.
        if (element.hasAttribute("ID")) {
            element.setIdAttribute("ID", true);
        }
        // The "*" search covers every descendant element, not only direct children.
        for (Element child : elements(element, "*")) {
            if (child.hasAttribute("ID")) {
                child.setIdAttribute("ID", true);
            }
        }
    }

    /**
     * Matches the local name in any namespace, across all descendants in document order.
     */
    private static List<Element> elements(Node parent, String localName) {
        NodeList nodes = parent instanceof Document
                ? ((Document) parent).getElementsByTagNameNS("*", localName)
                : ((Element) parent).getElementsByTagNameNS("*", localName);
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }
}
