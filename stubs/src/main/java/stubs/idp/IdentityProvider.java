/*
 * Stand-in for the SAML identity provider, a sign-in service that is not rebuilt here. Under its
 * mount point (/idp) it serves its metadata (/metadata), a form that asks a user name and an email
 * for an AuthnRequest (GET /sso), and a Response signed with the key pair in idp/ that the page
 * posts on to the requester's consumer URL (POST /sso).
 */
package stubs.idp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.UUID;
import java.util.zip.InflaterInputStream;
import java.util.zip.Inflater;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

@SuppressWarnings("deprecation")
public class IdentityProvider extends HttpServlet {
    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";
    private static final String BINDINGS = "urn:oasis:names:tc:SAML:2.0:bindings:";
    private static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
    private static final String NAMEID_UNSPECIFIED = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";

    private final PrivateKey key;
    private final X509Certificate certificate;
    private final String certificateText;

    public IdentityProvider() throws GeneralSecurityException, IOException {
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pem("/idp/idp-key.pem")));
        byte[] der = pem("/idp/idp-cert.pem");
        certificateText = Base64.getEncoder().encodeToString(der);
        certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String base = request.getRequestURL().toString().replaceFirst("/[^/]*$", "");
        if ("/metadata".equals(request.getPathInfo())) {
            response.setContentType("text/xml;charset=UTF-8");
            response.getWriter().write("<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\""
                    + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" entityID=\"" + base + "/metadata\">"
                    + "<md:IDPSSODescriptor protocolSupportEnumeration=\"" + SAMLP + "\">"
                    + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>" + certificateText
                    + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
                    + "<md:SingleLogoutService Binding=\"" + BINDINGS + "HTTP-Redirect\" Location=\"" + base + "/slo\"/>"
                    + "<md:NameIDFormat>" + NAMEID_UNSPECIFIED + "</md:NameIDFormat>"
                    + "<md:SingleSignOnService Binding=\"" + BINDINGS + "HTTP-Redirect\" Location=\"" + base + "/sso\"/>"
                    + "<md:SingleSignOnService Binding=\"" + BINDINGS + "HTTP-POST\" Location=\"" + base + "/sso\"/>"
                    + "</md:IDPSSODescriptor></md:EntityDescriptor>");
        } else if ("/sso".equals(request.getPathInfo())) {
            // No sign-in session is kept here, so every AuthnRequest shows the form again, whereas
            // a real identity provider can let a user who is already signed in pass straight
            // through.
            Element authnRequest = readRequest(request.getParameter("SAMLRequest"));
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().write("<html><body><h1>IdP stand-in: sign in</h1>"
                    + "<p>Request from " + html(issuer(authnRequest)) + "</p><form method=\"post\" action=\"sso\">"
                    + hidden("SAMLRequest", request.getParameter("SAMLRequest"))
                    + hidden("RelayState", request.getParameter("RelayState"))
                    + "<p><label>User name <input name=\"username\"></label></p>"
                    + "<p><label>Email <input name=\"email\"></label></p>"
                    + "<button type=\"submit\">Sign in</button></form></body></html>");
        } else {
            // Any other path gets 404 here, /slo included, even though the metadata names it as
            // the logout location.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Element authnRequest = readRequest(request.getParameter("SAMLRequest"));
        // The consumer URL is taken from the request as it stands, whereas a real identity
        // provider checks it against the requester's registered metadata.
        String consumer = authnRequest.getAttribute("AssertionConsumerServiceURL");
        Instant now = Instant.now();
        // The user name and email typed into the form go into the assertion unchecked, with no
        // password asked, whereas a real identity provider authenticates the user before it
        // answers.
        String samlResponse = signedResponse(request.getRequestURL().toString().replaceFirst("/sso$", "/metadata"),
                authnRequest.getAttribute("ID"), consumer, issuer(authnRequest), request.getParameter("username"),
                request.getParameter("email"), now.minus(Duration.ofMinutes(2)), now.plus(Duration.ofMinutes(5)));
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<html><body onload=\"document.forms[0].submit()\">"
                + "<form method=\"post\" action=\"" + html(consumer) + "\">"
                + hidden("SAMLResponse", Base64.getEncoder().encodeToString(samlResponse.getBytes(StandardCharsets.UTF_8)))
                + hidden("RelayState", request.getParameter("RelayState"))
                + "<noscript><button type=\"submit\">Continue</button></noscript></form></body></html>");
    }

    /**
     * A SAML 2.0 Response with one assertion for the user, signed enveloped over the whole
     * Response (RSA-SHA256, exclusive canonicalisation).
     */
    public String signedResponse(String issuer, String inResponseTo, String destination, String audience, String user,
            String email, Instant notBefore, Instant notOnOrAfter) {
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        String id = "_" + UUID.randomUUID().toString().replace("-", "");
        String assertionId = "_" + UUID.randomUUID().toString().replace("-", "");
        String xml = "<samlp:Response xmlns:samlp=\"" + SAMLP + "\" xmlns:saml=\"" + SAML + "\" ID=\"" + id
                + "\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + xml(destination)
                + "\" InResponseTo=\"" + xml(inResponseTo) + "\">"
                + "<saml:Issuer>" + xml(issuer) + "</saml:Issuer>"
                + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                + "<saml:Assertion ID=\"" + assertionId + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">"
                + "<saml:Issuer>" + xml(issuer) + "</saml:Issuer>"
                + "<saml:Subject><saml:NameID Format=\"" + NAMEID_UNSPECIFIED + "\">" + xml(user) + "</saml:NameID>"
                + "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">"
                + "<saml:SubjectConfirmationData InResponseTo=\"" + xml(inResponseTo) + "\" NotOnOrAfter=\""
                + notOnOrAfter + "\" Recipient=\"" + xml(destination) + "\"/></saml:SubjectConfirmation></saml:Subject>"
                + "<saml:Conditions NotBefore=\"" + notBefore + "\" NotOnOrAfter=\"" + notOnOrAfter + "\">"
                + "<saml:AudienceRestriction><saml:Audience>" + xml(audience) + "</saml:Audience>"
                + "</saml:AudienceRestriction></saml:Conditions>"
                + "<saml:AuthnStatement AuthnInstant=\"" + now + "\" SessionIndex=\"" + assertionId + "\"><saml:AuthnContext>"
                + "<saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport"
                + "</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement>"
                + "<saml:AttributeStatement>" + attribute("username", user) + attribute("email", email)
                + "</saml:AttributeStatement></saml:Assertion></samlp:Response>";
        try {
            Document document = parse(xml);
            Element root = document.getDocumentElement();
            root.setIdAttribute("ID", true);
            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            Reference reference = factory.newReference("#" + id, factory.newDigestMethod(DigestMethod.SHA256, null),
                    Arrays.asList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                            factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                    null, null);
            SignedInfo signedInfo = factory.newSignedInfo(
                    factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                    factory.newSignatureMethod(RSA_SHA256, null), Collections.singletonList(reference));
            KeyInfoFactory keyInfos = factory.getKeyInfoFactory();
            KeyInfo keyInfo = keyInfos.newKeyInfo(Collections.singletonList(
                    keyInfos.newX509Data(Collections.singletonList(certificate))));
            // The signature goes right after the Response's Issuer, as the schema orders it.
            DOMSignContext context = new DOMSignContext(key, root, root.getFirstChild().getNextSibling());
            context.setDefaultNamespacePrefix("ds");
            factory.newXMLSignature(signedInfo, keyInfo).sign(context);
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot sign the SAML response", e);
        }
    }

    private static Element readRequest(String samlRequest) throws ServletException {
        try (InputStream in = new InflaterInputStream(
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(samlRequest)), new Inflater(true))) {
            return parse(IOUtils.toString(in, StandardCharsets.UTF_8)).getDocumentElement();
        } catch (Exception e) {
            throw new ServletException("Not a SAML AuthnRequest", e);
        }
    }

    private static String issuer(Element authnRequest) {
        return authnRequest.getElementsByTagNameNS(SAML, "Issuer").item(0).getTextContent();
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private static byte[] pem(String resource) throws IOException {
        try (InputStream in = IdentityProvider.class.getResourceAsStream(resource)) {
            String text = IOUtils.toString(in, StandardCharsets.UTF_8);
            return Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""));
        }
    }

    private static String attribute(String name, String value) {
        return "<saml:Attribute Name=\"" + name + "\"><saml:AttributeValue>" + xml(value)
                + "</saml:AttributeValue></saml:Attribute>";
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + html(value) + "\">";
    }

    private static String html(String text) {
        return StringEscapeUtils.escapeHtml4(text == null ? "" : text);
    }

    private static String xml(String text) {
        return StringEscapeUtils.escapeXml10(text == null ? "" : text);
    }
}
