/*
 * Builds one SAML AuthnRequest as XML with a StAX writer and returns it base64-encoded, either raw
 * or deflated first. The request reads the IdP SSO URL from SamlAccountSettings and the consumer
 * URL and issuer from SamlAppSettings. The ID and IssueInstant are fixed in the constructor, so
 * every getRequest call on one object writes the same values, and getId returns the ID in the XML.
 */
package com.lanlavex.jira.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A SAML 2.0 AuthnRequest for the configured IdP.
 */
public class SamlAuthRequest {
    /** The HTTP-Redirect binding's encoding: raw DEFLATE, then base64. */
    public static final int BASE64_DEFLATED = 1;

    private final String id;
    private final String issueInstant;
    private final SamlAppSettings appSettings;
    private final SamlAccountSettings accountSettings;

    public SamlAuthRequest(SamlAppSettings appSettings, SamlAccountSettings accountSettings) {
        this.appSettings = appSettings;
        this.accountSettings = accountSettings;
        // The XML ID must not start with a digit, which a hex UUID may do, so the underscore comes
        // first.
        this.id = "_" + UUID.randomUUID().toString().replace("-", "");
        // Instant.toString gives ISO-8601 in UTC ending in Z, and the truncation drops fractional
        // seconds.
        this.issueInstant = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    public String getId() {
        return id;
    }

    /**
     * The request, encoded for the HTTP-Redirect binding when format is BASE64_DEFLATED, else as
     * plain base64.
     */
    public String getRequest(int format) throws XMLStreamException {
        StringWriter xml = new StringWriter();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(xml);
        writer.writeStartElement("samlp", "AuthnRequest", Constants.NS_SAMLP);
        // The writer does not declare prefixes on its own, so both namespaces are written
        // explicitly before any attribute.
        writer.writeNamespace("samlp", Constants.NS_SAMLP);
        writer.writeNamespace("saml", Constants.NS_SAML);
        writer.writeAttribute("ID", id);
        writer.writeAttribute("Version", "2.0");
        writer.writeAttribute("IssueInstant", issueInstant);
        // String.valueOf writes an unset setting as the text "null" instead of passing null to the
        // writer.
        writer.writeAttribute("Destination", String.valueOf(accountSettings.getIdp_sso_target_url()));
        writer.writeAttribute("ProtocolBinding", Constants.BINDING_HTTP_POST);
        writer.writeAttribute("AssertionConsumerServiceURL", String.valueOf(appSettings.getAssertionConsumerServiceUrl()));
        writer.writeStartElement("saml", "Issuer", Constants.NS_SAML);
        writer.writeCharacters(String.valueOf(appSettings.getIssuer()));
        writer.writeEndElement();
        writer.writeEndElement();
        writer.close();
        byte[] bytes = xml.toString().getBytes(StandardCharsets.UTF_8);

        // Any other format value skips compression and returns base64 of the plain UTF-8 XML.
        if (format == BASE64_DEFLATED) {
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            // Passing true to Deflater gives raw DEFLATE with no zlib header or checksum, which
            // the test reads back with new Inflater(true). Closing the stream at the end of the
            // try writes the remaining compressed bytes, so the array is read only after it.
            try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true))) {
                out.write(bytes);
            } catch (IOException e) {
                // Writing to an in-memory stream is wrapped so the method declares
                // XMLStreamException alone.
                throw new XMLStreamException(e);
            }
            bytes = deflated.toByteArray();
        }
        return Base64.getEncoder().encodeToString(bytes);
    }
}
