package com.lanlavex.jira.utils;

/**
 * The IdP's side: its certificate as base64 text, its SSO URL and the SAML version.
 */
public class SamlAccountSettings {
    private String certificate;
    private String idpSsoTargetUrl;
    private String samlVersion;

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getIdp_sso_target_url() {
        return idpSsoTargetUrl;
    }

    public void setIdpSsoTargetUrl(String idpSsoTargetUrl) {
        this.idpSsoTargetUrl = idpSsoTargetUrl;
    }

    public String getSamlVersion() {
        return samlVersion;
    }

    public void setSamlVersion(String samlVersion) {
        this.samlVersion = samlVersion;
    }
}
