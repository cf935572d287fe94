/*
 * For each request, decides whether to let it through, sign the user in from an encrypted SSO
 * cookie, or redirect to the configured login or logout URL. doFilter first runs an ordered series
 * of pass-through checks: Office or missing user agents, two fixed ports, a non-empty license
 * check result, an Authorization header, URLs containing set words, excluded IPs and paths, and
 * the "sso" opt-out parameter. When the session holds no user, it decrypts the "atlassian.sso_key"
 * cookie into "name;epochSeconds". If the timestamp is within the expiry, it resolves the user and
 * stores them in the session; otherwise it saves the requested URL in a relay-state cookie and
 * redirects to the login URL. When the session already holds a user, single sign-out is on and the
 * SSO cookie is gone, it logs out and redirects to the logout URL.
 */
package com.lanlavex.labs.bamboo.filters;

import com.atlassian.bamboo.user.BambooAuthenticationContext;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.user.search.SearchResult;
import com.lanlavex.jira.data.PluginData;
import com.lanlavex.jira.service.ICookieEncryptionService;
import com.lanlavex.jira.service.ISAMLConfigService;
import com.lanlavex.labs.bamboo.CustomSSOComponent;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebFilter("/*")
public class LoginServletFilter implements Filter {
	private final Logger logger = LoggerFactory.getLogger(LoginServletFilter.class);
	/**
	 * The opt-out value accepted for the "sso" parameter when no custom value is configured.
	 */
	private static final String SSO_OFF_DEFAULT_VALUE = "off";
	private static final String SEMICOLON = ";";
	/**
	 * Marker value for the SSO cookie. When the cookie holds it, requests pass without any login
	 * redirect.
	 */
	private static final String EMPTY_SSO_COOKIE = "Empty";
	static final String ROOT_PATH = "/";
	private static final String SSO_COOKIE_NAME = "atlassian.sso_key";
	/**
	 * Holds the URL the user first asked for, escaped by rememberRequestUrl.
	 */
	private static final String RELAY_STATE_COOKIE_NAME = "atlassian.sso_req";

	private PluginData pluginData;
	private final CustomSSOComponent customSSOComponent;
	private ISAMLConfigService samlConfigService;
	private final BambooAuthenticationContext bambooAuthenticationContext;
	private final BambooUserManager bambooUserManager;
	private final CrowdService crowdService;
	private ICookieEncryptionService cookieEncryptionService;

	public LoginServletFilter(PluginData pluginData, CustomSSOComponent customSSOComponent, ISAMLConfigService samlConfigService,
			BambooAuthenticationContext bambooAuthenticationContext, BambooUserManager bambooUserManager, CrowdService crowdService,
			ICookieEncryptionService cookieEncryptionService) {
		this.pluginData = pluginData;
		this.customSSOComponent = customSSOComponent;
		this.samlConfigService = samlConfigService;
		this.bambooAuthenticationContext = bambooAuthenticationContext;
		this.bambooUserManager = bambooUserManager;
		this.crowdService = crowdService;
		this.cookieEncryptionService = cookieEncryptionService;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws ServletException, IOException {

		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;		

		String userAgent = request.getHeader("user-agent");

		if((null != userAgent) && userAgent.contains("Microsoft Office")){
			chain.doFilter(request, response);
			return;
		}
		if((null != userAgent) && userAgent.contains("ms-office")){
			chain.doFilter(request, response);
			return;
		}

		if(null == userAgent){
			chain.doFilter(request, response);
			return;	
		}

		// Requests arriving on either of these two server ports always pass untouched.
		if(request.getServerPort() == 54663 || request.getServerPort() == 54667){
			chain.doFilter(request, response);
			return;
		}

		// A non-empty result from validateLicense turns off every check below it.
		if (!customSSOComponent.validateLicense().isEmpty()) {
			chain.doFilter(req, res);
			return;
		}

		// Any Authorization header at all lets the request through, whatever its scheme.
		if (checkForAppLink(request, response, chain)) {
			chain.doFilter(request, response);
			return;
		}		

		// This is a substring test on the URL without its query string. It lets the login URL
		// built in FileUploadFilter (".../sso/consumer/redirect?...") through, so redirecting to
		// it does not loop.
		if (request.getRequestURL().toString().contains("redirect")) {
			chain.doFilter(request, response);
			return;
		}

		String ipAddress = request.getRemoteAddr();
		String excludeIpAddresses = pluginData.getIpAddresses();
		// The exclusion list is separated by semicolons and must match the remote address exactly.
		if (excludeIpAddresses != null && !excludeIpAddresses.equals("")) {
			for (String ip : excludeIpAddresses.split(SEMICOLON)) {
				if (ipAddress.equals(ip)) {
					chain.doFilter(request, response);
					return;
				}
			}
		}

		String sso = req.getParameter("sso");
		if (sso != null) {
			String ssoOff = samlConfigService.getFirst().getSsoOff();
			// A matching custom opt-out value writes the "Empty" cookie, so later requests without
			// the parameter are also let through.
			if (ssoOff != null && !ssoOff.equals("") && sso.equals(ssoOff)) {
				generateEmptyCookie(req, response);
				chain.doFilter(req, response);
				return;
			}
			// "off" works only while no custom opt-out value is set.
			if (sso.equals(SSO_OFF_DEFAULT_VALUE) && (ssoOff == null || ssoOff.equals(""))) {
				generateEmptyCookie(req, response);
				chain.doFilter(req, response);
				return;
			}
		}

		if (request.getRequestURL().toString().contains("agentServer")) {
			chain.doFilter(req, res);
			return;
		}

		String excludePath = pluginData.getExcludePath();
		if (null != excludePath && !excludePath.isEmpty()) {
			for (String path : excludePath.split(SEMICOLON)) {
				if (request.getRequestURL().toString().contains(path)) {
					chain.doFilter(req, res);
					return;
				}
			}
		}

		// This is the consumer path that setAllMainProperties configures as the assertion target.
		// It must pass unauthenticated to complete login.
		if (request.getRequestURL().toString().contains("globalconsumer")) {
			chain.doFilter(req, res);
			return;
		}

		String ssoCookie = null;
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				Cookie cookie = cookies[i];
				// If several cookies share this name, the last one wins.
				if (cookie.getName().equals(SSO_COOKIE_NAME)) {
					ssoCookie = cookie.getValue();
				}
			}
		}

		String loginUrl = pluginData.getLoginURL();

		String encodeduPN = "default";
		String userName = null;
		String userTime = "";
		// getSession() creates a session when none exists. A brand-new session records the
		// requested URL before any redirect happens.
		if (request.getSession() == null || request.getSession().isNew()) {
			rememberRequestUrl(request, response);
		}

		// The session user is stored under this attribute. Its absence means no one is signed in
		// yet.
		if (request.getSession().getAttribute("seraph_defaultauthenticator_user") == null) {
			logger.info("Got SSOnCookie " + cookies);
			if (null != cookies) {
				for (Cookie cookie : cookies) {
					if (cookie.getName().equals(SSO_COOKIE_NAME)) {
						encodeduPN = cookie.getValue();

						if (!encodeduPN.equals(EMPTY_SSO_COOKIE)) {
							try {
								// The decrypted text is expected to be "name;epochSeconds". A
								// decryption failure leaves userTime as "", which later leads to a
								// login redirect.
								userTime = cookieEncryptionService.decrypt(encodeduPN, samlConfigService.getFirst().getSecretKey());
							} catch (Exception e) {
								logger.error("Cannot decrypt old cookie. Skipping. {} ", e.getMessage());
								logger.debug(e.getMessage(), e);
							}
						} else {
							userTime = EMPTY_SSO_COOKIE;
						}
					}
					// A cookie named "sso.test" lets the request through as soon as the loop
					// reaches it.
					if (cookie.getName().equals("sso.test")) {
						chain.doFilter(request, response);
						return;
					}
				}
				if (userTime.equals(EMPTY_SSO_COOKIE)) {
					chain.doFilter(request, response);
					return;
				}

				Long longTime = null;
				// Text such as "admin;1700000000" gives userName "admin" and longTime 1700000000.
				// A timestamp that is not a number leaves longTime null, which fails the expiry
				// check.
				if (userTime.contains(SEMICOLON)) {
					String time = userTime.substring(userTime.indexOf(SEMICOLON) + 1);
					try {
						longTime = Long.parseLong(time);
					} catch (java.lang.NumberFormatException e) {
						longTime = null;
					}
					userName = userTime.substring(0, userTime.indexOf(SEMICOLON));
				} else {
					// Without a semicolon there is no user or time. If no redirect is possible,
					// longTime stays null and control reaches the login branch at 565.
					rememberRequestUrl(request, response);
					if (!response.isCommitted() && null != loginUrl && !loginUrl.trim().isEmpty()) {
						response.sendRedirect(loginUrl);
						return;
					}
				}

				Long currentTime = System.currentTimeMillis() / 1000L;
				logger.info("currentTime: " + currentTime);
				Long timeDiff = longTime != null ? currentTime - longTime : null;
				Integer expiryTime = null;
				try {
					// The expiry is read in seconds. A value that is null or not a number makes
					// parseInt throw, which falls back to 14400 (four hours).
					expiryTime = Integer.parseInt(pluginData.getTimeExpiry());
				} catch (java.lang.NumberFormatException e) {
					expiryTime = 14400;
				}
				// For example, currentTime 1700010000 minus cookie time 1700000000 gives 10000,
				// which is below 14400, so sign-in is attempted.
				if (null != userName && null != timeDiff && timeDiff < expiryTime) {
					logger.info("Trying seamless Single Sign-on...");
					logger.info("Got username = " + userName);

					Principal ssoUser = getSSOUser(userName);
					// The user must resolve through the configured lookup and also be active in
					// Crowd.
					UserWithAttributes userWithAttributes = ssoUser != null ? crowdService.getUserWithAttributes(ssoUser.getName()) : null;

					if ((null != ssoUser) && userWithAttributes != null && userWithAttributes.isActive()) {
						request.getSession().setAttribute("seraph_defaultauthenticator_user", ssoUser);
						// Clears the logged-out marker so the new user stays signed in.
						request.getSession().setAttribute("seraph_defaultauthenticator_logged_out_user", null);
						chain.doFilter(request, response);
						return;
					} else {
						// An unknown or inactive user continues unauthenticated, with no redirect.
						logger.info("Wrong SSO username = " + userName);
						chain.doFilter(request, response);
						return;
					}
				} else if (null != loginUrl && !loginUrl.trim().isEmpty()) {
					rememberRequestUrl(request, response);
					if (!response.isCommitted()) {
						response.sendRedirect(loginUrl);
						return;
					}
				}
			} else {
				// A request with no cookies at all goes straight to the login URL.
				if (!response.isCommitted() && null != loginUrl && !loginUrl.trim().isEmpty()) {
					response.sendRedirect(loginUrl);
					return;
				}
			}
		} else {
			// ssOut is "true" when the upload form's checkbox was on. A signed-in session whose
			// SSO cookie has vanished is treated as signed out elsewhere.
			if (null != pluginData.getSsOut() && pluginData.getSsOut().equals("true") && null == ssoCookie) {
				LogoutUtils.doLogout(request, response, pluginData);
				String logoutUrl = pluginData.getLogoutURL();
				if (logoutUrl != null && !logoutUrl.trim().equals("")) {
					if (!response.isCommitted()) {
						response.sendRedirect(logoutUrl);
						return;
					}
				}
			}
		}

		chain.doFilter(request, response);
	}

	/**
	 * For the "username" auth type only a user-name lookup is done. For "email" the search must
	 * return exactly one user. Any other auth type tries the user name first, then a unique email
	 * match. Exceptions yield null.
	 */
	private Principal getSSOUser(String identificator) {
		String authType = pluginData.getAuthType();
		try {
			if (authType != null && authType.equals("username")) {
				return bambooUserManager.getUser(identificator);
			} else if (authType != null && authType.equals("email")) {
				SearchResult res = bambooUserManager.getUsersByEmail(identificator);
				if (res != null && res.pager() != null && res.pager().getCurrentPage().size() == 1) {
					return (Principal) res.pager().getCurrentPage().get(0);
				}
				return null;
			} else {
				Principal user = bambooUserManager.getUser(identificator);
				if (user != null) {
					return user;
				} else {
					SearchResult res = bambooUserManager.getUsersByEmail(identificator);
					if (res != null && res.pager() != null && res.pager().getCurrentPage().size() == 1) {
						return (Principal) res.pager().getCurrentPage().get(0);
					}
				}
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private boolean checkForAppLink(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		String authorization = request.getHeader("authorization");

		if (null != authorization) {
			return true;
		}

		return false;
	}

	private void rememberRequestUrl(HttpServletRequest req, HttpServletResponse resp) {

		Cookie cookie = new Cookie(RELAY_STATE_COOKIE_NAME, getFullURL(req).replaceAll(":", "/%%%/").replaceAll(",", "/###/")
				.replace("\"", "%22").replace(";", "%3B").replace("\\", "%5C"));

		String domain = pluginData.getCookieDomain();
		String path = pluginData.getSsoPath();

		if (null != domain) {
			cookie.setDomain(domain);
		}

		Boolean isSecure = pluginData.isSecureCookie();

		// One setting controls both HttpOnly and Secure.
		cookie.setHttpOnly(isSecure);
		cookie.setSecure(isSecure);

		// Uses the configured SSO path, or "/" when none is set, so the cookie covers the whole
		// site.
		if (null != path && !path.isEmpty()) {
			cookie.setPath(path);
		} else {
			cookie.setPath(ROOT_PATH);
		}

		resp.addCookie(cookie);
	}

	private void generateEmptyCookie(ServletRequest req, HttpServletResponse resp) {

		Cookie cookie = new Cookie(SSO_COOKIE_NAME, EMPTY_SSO_COOKIE);

		String domain = pluginData.getCookieDomain();
		String path = pluginData.getSsoPath();

		if (null != domain) {
			cookie.setDomain(domain);
		}

		Boolean isSecure = pluginData.isSecureCookie();
		cookie.setSecure(isSecure);
		cookie.setHttpOnly(isSecure);
		// A negative max age makes this a session cookie that the browser drops when it closes.
		cookie.setMaxAge(-1);

		if (null != path && !path.isEmpty()) {
			cookie.setPath(path);
		} else {
			cookie.setPath(ROOT_PATH);
		}

		resp.addCookie(cookie);
	}

	public static String getFullURL(HttpServletRequest request) {
		// The query string is appended after "?" when present, so the relay state keeps the
		// request's parameters.
		StringBuilder requestURL = new StringBuilder(request.getRequestURL().toString());
		String queryString = request.getQueryString();
		if (queryString == null) {
			return requestURL.toString();
		} else {
			return requestURL.append('?').append(queryString).toString();
		}
	}

}
