/*
 * Stores and reads the SSO plugin's configuration as string values in the global plugin settings.
 * Each accessor obtains the global settings from the factory on every call and reads or writes one
 * key built from a namespace prefix and a field name, so no value is cached in this object. Login
 * and logout URLs are written under four prefixes at once but read back only from the Bamboo
 * prefix. Consumer-prefixed keys and the auth type key sit outside the Bamboo namespace.
 */
package com.lanlavex.labs.bamboo.data;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.lanlavex.jira.data.PluginData;

public class PluginDataImpl implements PluginData {

	/** The settings key prefixes. */
	private static final String PLUGIN_PREFIX_C = "com.lanlavex.labs.confluence:";
	/**
	 * This prefix and the neighbouring confluence and fecru prefixes are used only for the copies
	 * of the login and logout URLs.
	 */
	private static final String PLUGIN_PREFIX_J = "com.lanlavex.labs.jira:";
	private static final String PLUGIN_PREFIX_F = "com.lanlavex.labs.fecru:";
	/**
	 * Namespace for keys specific to this Bamboo plugin, e.g. LOGIN_URL becomes
	 * "com.lanlavex.labs.bamboo:loginURL".
	 */
	private static final String PLUGIN_PREFIX = "com.lanlavex.labs.bamboo:";
	/**
	 * Namespace for the consumer settings: secure cookie, key paths, cookie domain, ssOut and SSO
	 * path.
	 */
	private static final String CONSUMER_PLUGIN_PREFIX = "com.lanlavex.labs.consumer:";


    /** The Constant SECURE_COOKIE. */
   private static final String SECURE_COOKIE = CONSUMER_PLUGIN_PREFIX + "secureCookie";
	
	/** The Constant PATH_TO_PUBLIC_KEY. */
	private static final String PATH_TO_PUBLIC_KEY = CONSUMER_PLUGIN_PREFIX + "pathToPublicKey";

	/** The Constant PATH_TO_PRIVATE_KEY. */
	private static final String PATH_TO_PRIVATE_KEY = CONSUMER_PLUGIN_PREFIX + "pathToPrivateKey";

	/** The Constant PATH_TO_CERTIFICATE_KEY. */
	private static final String PATH_TO_CERTIFICATE_KEY = CONSUMER_PLUGIN_PREFIX + "pathToCertificateKey";
	
	/** The Constant AUTH_TYPE. */
	private static final String AUTH_TYPE = "com.lanlavex.sso:authType";
	
	/** The Constant LOGIN_URL. */
	private static final String LOGIN_URL = PLUGIN_PREFIX + "loginURL";
	
	/**
	 * Copies of the login URL under the other prefixes; setLoginURL writes them but no method in
	 * this class reads them.
	 */
	private static final String LOGIN_URL_C = PLUGIN_PREFIX_C + "loginURL";
	private static final String LOGIN_URL_J = PLUGIN_PREFIX_J + "loginURL";
	private static final String LOGIN_URL_F = PLUGIN_PREFIX_F + "loginURL";
	
	/** The Constant COOKIE_DOMAIN. */
	private static final String COOKIE_DOMAIN = CONSUMER_PLUGIN_PREFIX + "cookieDomain";
	
	/** The Constant SSOUT. */
	private static final String SSOUT = CONSUMER_PLUGIN_PREFIX + "ssOut";
	
	/** The Constant SSO_PATH. */
	private static final String SSO_PATH = CONSUMER_PLUGIN_PREFIX + "ssoPath";
	
	/** The Constant LOGOUT_URL. */
	private static final String LOGOUT_URL = PLUGIN_PREFIX + "logoutURL";
	
	/**
	 * Logout URL copies, written together with LOGOUT_URL by setLogoutURL.
	 */
	private static final String LOGOUT_URL_C = PLUGIN_PREFIX_C + "logoutURL";
	private static final String LOGOUT_URL_J = PLUGIN_PREFIX_J + "logoutURL";
	private static final String LOGOUT_URL_F = PLUGIN_PREFIX_F + "logoutURL";
	
	/** The Constant excludePath. */
	private static final String EXCLUDE = PLUGIN_PREFIX + "excludePath";
	
	/** The Constant ipAddresses. */
	private static final String IP_ADDRESSES = PLUGIN_PREFIX + "ipAddresses";
	
	/** The Constant TIME_EXPIRY. */
	private static final String TIME_EXPIRY = PLUGIN_PREFIX + "TimeExpiry";
	
	/**
	 * Each accessor calls createGlobalSettings on this factory rather than keeping a settings
	 * object in a field.
	 */
	private final PluginSettingsFactory pluginSettingsFactory;
	
	/**
	 * Instantiates a new plugin data impl.
	 * 
	 * @param pluginSettingsFactory
	 *            the plugin settings factory
	 */
	public PluginDataImpl(PluginSettingsFactory pluginSettingsFactory) {
		this.pluginSettingsFactory = pluginSettingsFactory;
	}

	/* (non-Javadoc)
	 * @see com.lanlavex.jira.data.PluginData#getSsoPath()
	 */
	@Override
	public String getSsoPath() {
		// The stored value is cast to String, so a non-string value would throw
		// ClassCastException; an unset key comes back as null, and the other getters follow the
		// same pattern.
		return (String) this.pluginSettingsFactory.createGlobalSettings().get(SSO_PATH);
	}

	/* (non-Javadoc)
	 * @see com.lanlavex.jira.data.PluginData#setSsoPath(java.lang.String)
	 */
	@Override
	public void setSsoPath(String ssoPath) {
		this.pluginSettingsFactory.createGlobalSettings().put(SSO_PATH, ssoPath);
	}

	/* (non-Javadoc)
	 * @see com.lanlavex.jira.data.PluginData#getLoginURL()
	 */
	@Override
	public String getLoginURL() {
		return (String) this.pluginSettingsFactory.createGlobalSettings().get(LOGIN_URL);
	}

	/* (non-Javadoc)
	 * @see com.lanlavex.jira.data.PluginData#setLoginURL(java.lang.String)
	 */
	@Override
	public void setLoginURL(String loginURL) {
		// All four keys receive the same value, each through its own settings call; if a later put
		// throws, the earlier keys stay written.
		this.pluginSettingsFactory.createGlobalSettings().put(LOGIN_URL, loginURL);
		this.pluginSettingsFactory.createGlobalSettings().put(LOGIN_URL_C, loginURL);
		this.pluginSettingsFactory.createGlobalSettings().put(LOGIN_URL_J, loginURL);
		this.pluginSettingsFactory.createGlobalSettings().put(LOGIN_URL_F, loginURL);
	}

	/* (non-Javadoc)
	 * @see com.lanlavex.jira.data.PluginData#getCookieDomain()
	 */
	@Override
	public String getCookieDomain() {
		return (String) this.pluginSettingsFactory.createGlobalSettings().get(COOKIE_DOMAIN);
	}

	/* (non-Javadoc)
	 * @see com.lanlavex.jira.data.PluginData#setCookieDomain(java.lang.String)
	 */
	@Override
	public void setCookieDomain(String cookieDomain) {
		this.pluginSettingsFactory.createGlobalSettings().put(COOKIE_DOMAIN, cookieDomain);
	}

	/* (non-Javadoc)
	 * @see com.lanlavex.jira.data.PluginData#getLogoutURL()
	 */
	@Override
	public String getLogoutURL() {
		// Reads only the Bamboo copy, so a value stored directly under another prefix is not seen
		// here.
		return (String) this.pluginSettingsFactory.createGlobalSettings().get(LOGOUT_URL);
	}

	/* (non-Javadoc)
	 * @see com.lanlavex.jira.data.PluginData#setLogoutURL(java.lang.String)
	 */
	@Override
	public void setLogoutURL(String logoutURL) {
		// Mirrors setLoginURL: the same logout URL goes to the Bamboo, confluence, jira and fecru
		// keys.
		this.pluginSettingsFactory.createGlobalSettings().put(LOGOUT_URL, logoutURL);
		this.pluginSettingsFactory.createGlobalSettings().put(LOGOUT_URL_C, logoutURL);
		this.pluginSettingsFactory.createGlobalSettings().put(LOGOUT_URL_J, logoutURL);
		this.pluginSettingsFactory.createGlobalSettings().put(LOGOUT_URL_F, logoutURL);
	}

	/* (non-Javadoc)
	 * @see com.lanlavex.jira.data.PluginData#getExcludePath()
	 */
	@Override
	public String getExcludePath() {
		return (String) this.pluginSettingsFactory.createGlobalSettings().get(EXCLUDE);
	}

	/* (non-Javadoc)
	 * @see com.lanlavex.jira.data.PluginData#setExcludePath(java.lang.String)
	 */
	@Override
	public void setExcludePath(String line) {
		// The exclude value is stored exactly as given, with no splitting or validation here.
		this.pluginSettingsFactory.createGlobalSettings().put(EXCLUDE, line);
	}

	/**
	 * Gets the path to the public key.
	 */
	public String getPathToPublicKey() {
		// Key path settings live under the consumer prefix; only the public key path has accessors
		// in this class.
		return (String) this.pluginSettingsFactory.createGlobalSettings().get(PATH_TO_PUBLIC_KEY);
	}

	/**
	 * Sets the path to the public key.
	 */
	public void setPathToPublicKey(String publicKey) {
		this.pluginSettingsFactory.createGlobalSettings().put(PATH_TO_PUBLIC_KEY, publicKey);
	}

	/* (non-Javadoc)
	 * @see com.lanlavex.jira.data.PluginData#getIpAddresses()
	 */
	@Override
	public String getIpAddresses() {
		return (String) this.pluginSettingsFactory.createGlobalSettings().get(IP_ADDRESSES);
	}

	/* (non-Javadoc)
	 * @see com.lanlavex.jira.data.PluginData#setIpAddresses(java.lang.String)
	 */
	@Override
	public void setIpAddresses(String ips) {
		// The IP address list is kept as one string exactly as passed in.
		this.pluginSettingsFactory.createGlobalSettings().put(IP_ADDRESSES, ips);
	}

	/* (non-Javadoc)
	 * @see com.lanlavex.jira.data.PluginData#getTimeExpiry()
	 */
	@Override
	public String getTimeExpiry() {
		// The expiry time is held as text; no numeric parsing is done in this class.
		return (String) this.pluginSettingsFactory.createGlobalSettings().get(TIME_EXPIRY);
	}

	/* (non-Javadoc)
	 * @see com.lanlavex.jira.data.PluginData#setTimeExpiry(java.lang.String)
	 */
	@Override
	public void setTimeExpiry(String timeExpiry) {
		this.pluginSettingsFactory.createGlobalSettings().put(TIME_EXPIRY, timeExpiry);
	}

	/* (non-Javadoc)
	 * @see com.lanlavex.jira.data.PluginData#getSsOut()
	 */
	@Override
	public String getSsOut() {
		return (String) this.pluginSettingsFactory.createGlobalSettings().get(SSOUT);
	}

	/* (non-Javadoc)
	 * @see com.lanlavex.jira.data.PluginData#setSsOut(java.lang.String)
	 */
	@Override
	public void setSsOut(String ssOut) {
		this.pluginSettingsFactory.createGlobalSettings().put(SSOUT, ssOut);
	}

   /* (non-Javadoc)
    * @see com.lanlavex.jira.data.PluginData#getAuthType()
    */
   @Override
   public String getAuthType() {
       // The auth type key uses its own com.lanlavex.sso namespace rather than either plugin
       // prefix.
       return (String) this.pluginSettingsFactory.createGlobalSettings().get(AUTH_TYPE);
   }

   /* (non-Javadoc)
    * @see com.lanlavex.jira.data.PluginData#setAuthType(java.lang.String)
    */
   @Override
   public void setAuthType(String authType) {
       this.pluginSettingsFactory.createGlobalSettings().put(AUTH_TYPE, authType);
   }


	@Override
	public Boolean isSecureCookie() {
		// Boolean.valueOf gives true only for "true" in any letter case; an unset key (null) or
		// any other text gives false.
		return Boolean.valueOf((String) this.pluginSettingsFactory.createGlobalSettings().get(SECURE_COOKIE));
	}

	@Override
	public void setSecureCookie(Boolean secureCookie) {
		// Stored as the text "true" or "false" so isSecureCookie can parse it back; a null
		// argument throws NullPointerException from toString.
		this.pluginSettingsFactory.createGlobalSettings().put(SECURE_COOKIE,secureCookie.toString());
	}

}
