/*
 * Declares accessor pairs for plugin settings: login, logout, cookie, exclusion, IP, key path,
 * expiry, sign-out, auth type and secure-cookie values, each written by its setter and read back
 * by its getter.
 */
package com.lanlavex.jira.data;

public interface PluginData {
    // urls
    public String getLoginURL();

    public void setLoginURL(String loginURL);

    public String getCookieDomain();

    public void setCookieDomain(String cookieDomain);

    public String getExcludePath();

    public void setExcludePath(String excludePath);

    public String getIpAddresses();

    public void setIpAddresses(String ipAddresses);

    // Paths
    public String getPathToPublicKey();

    public void setPathToPublicKey(String publicKey);

    public String getLogoutURL();

    public void setLogoutURL(String logoutURL);

    public String getSsoPath();

    public void setSsoPath(String ssoPath);

    public String getTimeExpiry();

    public void setTimeExpiry(String timeExpiry);

    public String getSsOut();

    public void setSsOut(String ssOut);
    
    public String getAuthType();

    public void setAuthType(String authType);
    
    /**
     * Returns the Boolean wrapper, so an implementation may return null, and callers that unbox it
     * must handle that case.
     */
    public Boolean isSecureCookie();
    
    public void setSecureCookie(Boolean secureCookie);
}
