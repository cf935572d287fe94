package com.lanlavex.jira.utils;

/**
 * The service provider's side of an authentication request: where the IdP posts its response,
 * and who asks.
 */
public class SamlAppSettings {
    private String assertionConsumerServiceUrl;
    private String issuer;

    public String getAssertionConsumerServiceUrl() {
        return assertionConsumerServiceUrl;
    }

    public void setAssertionConsumerServiceUrl(String assertionConsumerServiceUrl) {
        this.assertionConsumerServiceUrl = assertionConsumerServiceUrl;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }
}
