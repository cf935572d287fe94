/*
 * Reads an identity provider's SAML 2.0 metadata document and returns a map of settings keyed by
 * the public constants. parseXML picks one EntityDescriptor that has an IDPSSODescriptor, and from
 * that descriptor reads the SSO and logout locations, the signing certificate and a NameID format.
 * putLocation resolves the SSO and logout locations the same way: it tries the wanted binding,
 * then falls back to the first service listed. parseRemoteXML fetches the document from a URL,
 * parses it with Util.parseXML and passes it to parseXML. All XPath steps match on local-name(),
 * so any namespace prefix works.
 */
package com.lanlavex.jira.service;

import com.lanlavex.jira.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads an IdP's SAML 2.0 metadata into the settings that the metadata import stores. A value the
 * metadata lacks leaves its key out of the map.
 */
public class IdPMetadataParser {
    public static final String IDP_ENTITYID = "cprime.saml2.idp.entityid";
    public static final String IDP_SSO_URL = "cprime.saml2.idp.single_sign_on_service.url";
    public static final String IDP_SLO_URL = "cprime.saml2.idp.single_logout_service.url";
    public static final String IDP_X509CERT = "cprime.saml2.idp.x509cert";
    public static final String SP_NAMEIDFORMAT = "cprime.saml2.sp.nameidformat";

    private static final String IDP_DESCRIPTOR = "*[local-name()='IDPSSODescriptor']";

    /**
     * @param entityId     the IdP to read; null takes the first one
     * @param nameIdFormat the wanted NameID format; when not listed, the first one
     * @param ssoBinding   the wanted SSO binding; when not listed, the first service
     * @param sloBinding   the wanted logout binding; when not listed, the first service
     */
    public static Map<String, Object> parseXML(Document document, String entityId, String nameIdFormat,
            String ssoBinding, String sloBinding) throws XPathException {
        Map<String, Object> meta = new HashMap<>();
        XPath xpath = XPathFactory.newInstance().newXPath();

        String entityFilter = entityId != null ? "[@entityID='" + entityId + "']" : "";
        // The trailing predicate keeps only entities that have an IDPSSODescriptor child, so an
        // entity without one is never chosen even when it matches the entityID.
        NodeList entities = (NodeList) xpath.evaluate("//*[local-name()='EntityDescriptor']" + entityFilter + "[" + IDP_DESCRIPTOR + "]",
                document, XPathConstants.NODESET);
        // When nothing matches, the map is returned empty, so callers find none of the keys rather
        // than empty values.
        if (entities.getLength() == 0) {
            return meta;
        }
        // With several matches, the first in document order wins.
        Element entity = (Element) entities.item(0);
        meta.put(IDP_ENTITYID, entity.getAttribute("entityID"));
        // The filter in the query above guarantees this descriptor exists for the chosen entity.
        Element idp = (Element) xpath.evaluate(IDP_DESCRIPTOR, entity, XPathConstants.NODE);

        putLocation(meta, IDP_SSO_URL, xpath, idp, "SingleSignOnService", ssoBinding);
        putLocation(meta, IDP_SLO_URL, xpath, idp, "SingleLogoutService", sloBinding);

        // A string-valued XPath gives the text of the first matching certificate, or "" when none
        // matches. A KeyDescriptor marked use="encryption" is skipped, so ENC listed before SIGN
        // still yields SIGN. The trim removes the whitespace around the base64 text, so " SIGN "
        // becomes "SIGN".
        String cert = xpath.evaluate("*[local-name()='KeyDescriptor'][not(@use) or @use='signing']"
                + "//*[local-name()='X509Certificate']", idp).trim();
        if (!cert.isEmpty()) {
            meta.put(IDP_X509CERT, cert);
        }

        NodeList formats = (NodeList) xpath.evaluate("*[local-name()='NameIDFormat']", idp, XPathConstants.NODESET);
        // The first format is stored at index 0, and a later one replaces it only if it equals
        // nameIdFormat. For [unspecified, emailAddress] with emailAddress wanted, unspecified is
        // put and then overwritten. A null wish never matches and keeps the first format, and no
        // formats leaves the key out.
        for (int i = 0; i < formats.getLength(); i++) {
            String format = formats.item(i).getTextContent().trim();
            if (i == 0 || format.equals(nameIdFormat)) {
                meta.put(SP_NAMEIDFORMAT, format);
            }
        }
        return meta;
    }

    public static Map<String, Object> parseRemoteXML(URL metadataUrl, String entityId, String nameIdFormat,
            String ssoBinding, String sloBinding) throws XPathException, ParserConfigurationException, SAXException, IOException {
        // The try-with-resources closes the URL stream even when parsing throws.
        try (InputStream in = metadataUrl.openStream()) {
            return parseXML(Util.parseXML(new InputSource(in)), entityId, nameIdFormat, ssoBinding, sloBinding);
        }
    }

    private static void putLocation(Map<String, Object> meta, String key, XPath xpath, Element idp, String service,
            String binding) throws XPathException {
        String path = "*[local-name()='" + service + "']";
        // This takes the Location of the first service whose Binding equals the wanted one, or ""
        // when none does.
        String location = xpath.evaluate(path + "[@Binding='" + binding + "']/@Location", idp);
        if (location.isEmpty()) {
            // This falls back to the first service of that kind whatever its binding. With POST
            // wanted but only Redirect listed, the Redirect URL is used. If this is still empty,
            // the key stays out of the map.
            location = xpath.evaluate(path + "/@Location", idp);
        }
        if (!location.isEmpty()) {
            meta.put(key, location);
        }
    }
}
