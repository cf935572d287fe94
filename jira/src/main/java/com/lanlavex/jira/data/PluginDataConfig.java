/*
 * Stores plugin configuration as string entries in the SAL global plugin settings, one key per
 * value. Each key is a prefix plus a field name. Paths, cookie and sign-out values use the shared
 * consumer prefix, while the login URL, logout URL and expiry setters write one value under the
 * Bamboo, Confluence and Bitbucket prefixes. Getters read the Bamboo or consumer key and cast it
 * to String, giving null when nothing was saved. The factory is the only state held, so every call
 * goes to settings storage.
 */
package com.lanlavex.jira.data;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

/*
 * Plugin Data.
 * Save plugin configuration data using generic PluginSettings
 */
public class PluginDataConfig {

    /**
     * Keys are the prefix followed by the field name, so LOGIN_URL_C becomes
     * "com.lanlavex.labs.confluence:loginURL"; renaming a prefix orphans values already saved
     * under it.
     */
    private static final String PLUGIN_PREFIX = "com.lanlavex.labs.bamboo:";
    private static final String PLUGIN_PREFIX_C = "com.lanlavex.labs.confluence:";
    private static final String PLUGIN_PREFIX_BB = "com.lanlavex.labs.bitbucket:";

    private static final String CONSUMER_PLUGIN_PREFIX = "com.lanlavex.labs.consumer:";
    private static final String PATH_TO_PUBLIC_KEY = CONSUMER_PLUGIN_PREFIX + "pathToPublicKey";
    private static final String PATH_TO_PRIVATE_KEY = CONSUMER_PLUGIN_PREFIX + "pathToPrivateKey";
    private static final String COOKIE_DOMAIN = CONSUMER_PLUGIN_PREFIX + "cookieDomain";
    /**
     * This key backs getSsoPath and setSsoPath; its stored suffix is "ssoPath".
     */
    private static final String COOKIE_PATH = CONSUMER_PLUGIN_PREFIX + "ssoPath";
    private static final String SSOUT = CONSUMER_PLUGIN_PREFIX + "ssOut";
    private static final String SECURE_COOKIE = CONSUMER_PLUGIN_PREFIX + "secureCookie";
    private static final String PATH_TO_CERTIFICATE_KEY = CONSUMER_PLUGIN_PREFIX + "pathToCertificateKey";

    // Data for Bamboo plugin
    private static final String LOGIN_URL = PLUGIN_PREFIX + "loginURL";
    private static final String LOGOUT_URL = PLUGIN_PREFIX + "logoutURL";
    private static final String EXCLUDE = PLUGIN_PREFIX + "excludePath";
    private static final String IP_ADDRESSES = PLUGIN_PREFIX + "ipAddresses";
    /**
     * The suffix starts with a capital T, and the stored key matches it exactly, so changing its
     * case would stop saved expiry values from being found.
     */
    private static final String TIME_EXPIRY = PLUGIN_PREFIX + "TimeExpiry";

    // Data for Confluence plugin
    private static final String LOGIN_URL_C = PLUGIN_PREFIX_C + "loginURL";
    private static final String LOGOUT_URL_C = PLUGIN_PREFIX_C + "logoutURL";
    private static final String TIME_EXPIRY_C = PLUGIN_PREFIX_C + "TimeExpiry";

    // Data for Bitbucket plugin
    private static final String LOGIN_URL_BB = PLUGIN_PREFIX_BB + "loginURL";
    private static final String LOGOUT_URL_BB = PLUGIN_PREFIX_BB + "logoutURL";
    private static final String TIME_EXPIRY_BB = PLUGIN_PREFIX_BB + "TimeExpiry";

    /**
     * No settings object is cached; each accessor asks the factory for fresh global settings, so a
     * read reflects the latest stored value.
     */
    private final PluginSettingsFactory pluginSettingsFactory;

    public PluginDataConfig(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    /**
     * The stored object is cast to String, so a value saved under this key as another type would
     * throw ClassCastException here.
     */
    public String getPathToPublicKey() {
        return (String) pluginSettingsFactory.createGlobalSettings().get(PATH_TO_PUBLIC_KEY);
    }

    public void setPathToPublicKey(String publicKey) {
        pluginSettingsFactory.createGlobalSettings().put(PATH_TO_PUBLIC_KEY, publicKey);
    }

    public String getPathToPrivateKey() {
        return (String) pluginSettingsFactory.createGlobalSettings().get(PATH_TO_PRIVATE_KEY);
    }

    public void setPathToPrivateKey(String privateKey) {
        pluginSettingsFactory.createGlobalSettings().put(PATH_TO_PRIVATE_KEY, privateKey);
    }

    public String getPathToCertificateKey() {
        return (String) pluginSettingsFactory.createGlobalSettings().get(PATH_TO_CERTIFICATE_KEY);
    }

    public void setPathToCertificateKey(String certificateKey) {
        pluginSettingsFactory.createGlobalSettings().put(PATH_TO_CERTIFICATE_KEY, certificateKey);
    }

    public String getCookieDomain() {
        return (String) pluginSettingsFactory.createGlobalSettings().get(COOKIE_DOMAIN);
    }

    public void setCookieDomain(String cookieDomain) {
        pluginSettingsFactory.createGlobalSettings().put(COOKIE_DOMAIN, cookieDomain);
    }

    public String getSsOut() {
        return (String) pluginSettingsFactory.createGlobalSettings().get(SSOUT);
    }

    public void setSsOut(String ssOut) {
        pluginSettingsFactory.createGlobalSettings().put(SSOUT, ssOut);
    }

    public String getSsoPath() {
        return (String) pluginSettingsFactory.createGlobalSettings().get(COOKIE_PATH);
    }

    public void setSsoPath(String ssoPath) {
        pluginSettingsFactory.createGlobalSettings().put(COOKIE_PATH, ssoPath);
    }

    // Login URL
    public String getLoginURL() {
        return (String) pluginSettingsFactory.createGlobalSettings().get(LOGIN_URL);
    }

    /**
     * One value is mirrored under three product keys, but getLoginURL reads only the Bamboo key.
     */
    public void setLoginURL(String loginURL) {
        pluginSettingsFactory.createGlobalSettings().put(LOGIN_URL, loginURL);
        pluginSettingsFactory.createGlobalSettings().put(LOGIN_URL_C, loginURL);
        pluginSettingsFactory.createGlobalSettings().put(LOGIN_URL_BB, loginURL);
    }

    // Logout URL
    public String getLogoutURL() {
        return (String) pluginSettingsFactory.createGlobalSettings().get(LOGOUT_URL);
    }

    public void setLogoutURL(String logoutURL) {
        pluginSettingsFactory.createGlobalSettings().put(LOGOUT_URL, logoutURL);
        pluginSettingsFactory.createGlobalSettings().put(LOGOUT_URL_C, logoutURL);
        pluginSettingsFactory.createGlobalSettings().put(LOGOUT_URL_BB, logoutURL);
    }

    public String getExcludePath() {
        return (String) pluginSettingsFactory.createGlobalSettings().get(EXCLUDE);
    }

    public void setExcludePath(String line) {
        pluginSettingsFactory.createGlobalSettings().put(EXCLUDE, line);
    }

    public String getIpAddresses() {
        return (String) pluginSettingsFactory.createGlobalSettings().get(IP_ADDRESSES);
    }

    public void setIpAddresses(String ips) {
        pluginSettingsFactory.createGlobalSettings().put(IP_ADDRESSES, ips);
    }
    
    /**
     * Boolean.valueOf returns true only for "true" in any case; an unset key gives null, which
     * becomes false.
     */
    public Boolean isSecureCookie() {
    	String secureCookie = (String) pluginSettingsFactory.createGlobalSettings().get(SECURE_COOKIE);
    	return Boolean.valueOf(secureCookie);
    }

    public void setSecureCookie(Boolean secureCookie) {
        // The argument must be non-null because toString is called on it; it is stored as "true"
        // or "false", which isSecureCookie parses back.
        pluginSettingsFactory.createGlobalSettings().put(SECURE_COOKIE, secureCookie.toString());
    }

    public String getTimeExpiry() {
        return (String) pluginSettingsFactory.createGlobalSettings().get(TIME_EXPIRY);
    }

    /**
     * Mirrors the expiry to all three product keys, like the login and logout setters;
     * getTimeExpiry reads the Bamboo one.
     */
    public void setTimeExpiry(String timeExpiry) {
        pluginSettingsFactory.createGlobalSettings().put(TIME_EXPIRY, timeExpiry);
        pluginSettingsFactory.createGlobalSettings().put(TIME_EXPIRY_C, timeExpiry);
        pluginSettingsFactory.createGlobalSettings().put(TIME_EXPIRY_BB, timeExpiry);
    }
}
