/*
 * Holds the SAML binding, namespace and status URIs as strings. The request builder writes the two
 * namespaces and the POST binding into each AuthnRequest, and the tests use the bindings to build
 * metadata.
 */
package com.lanlavex.jira.utils;

/**
 * SAML 2.0 constants used by the SSO servlets and the metadata import.
 */
public class Constants {
    public static final String BINDING_HTTP_POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";

    public static final String BINDING_HTTP_REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";

    public static final String NS_SAML = "urn:oasis:names:tc:SAML:2.0:assertion";

    public static final String NS_SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";

    public static final String STATUS_SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";
}
