/*
 * Serves an admin-only page for viewing and saving SAML single sign-on settings. GET builds a
 * template context from the stored configuration record and the plugin data, then renders it; if
 * no record exists, a default one is created and saved first. POST parses a multipart form through
 * uploadFiles, checks its token against the session, applies fields, certificates and IdP
 * metadata, saves the record and re-renders the same page. The session attribute "sso_atl_token"
 * is the token shared between the rendered form and the next POST. The request attribute "message"
 * carries any error from the save step into the page. Login, logout, cookie and expiry values go
 * to global plugin settings.
 */
package com.lanlavex.jira.servlet;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanlavex.jira.ao.SAMLConfigData;
import com.lanlavex.jira.data.PluginDataConfig;
import com.lanlavex.jira.service.IdPMetadataParser;
import com.lanlavex.jira.service.SAMLConfigService;
import com.lanlavex.jira.utils.Constants;
import com.lanlavex.jira.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds only injected collaborators and constants, so concurrent requests share nothing through
 * this object beyond those services.
 */
public class SAMLConfigServlet extends HttpServlet
{
	/**
	 * Settings-key prefixes; setAllMainProperties writes the same login and logout URLs under the
	 * key built from each one.
	 */
	private static final String PLUGIN_PREFIX_C = "com.lanlavex.labs.confluence:";

	private static final String PLUGIN_PREFIX_B = "com.lanlavex.labs.bamboo:";

	private static final String PLUGIN_PREFIX_F = "com.lanlavex.labs.fecru:";

	private static final String PLUGIN_PREFIX_BB = "com.lanlavex.labs.bitbucket:";

	private static final String CONSUMER_PLUGIN_PREFIX = "com.lanlavex.labs.consumer:";

	private static final String PLUGIN_PREFIX = "com.lanlavex.labs.jira:";

	/**
	 * Public so other code can read the stored login URL; getLoginUrl reads it for the page.
	 */
	public static final String LOGIN_URL = PLUGIN_PREFIX + "loginURL";

	public static final String LOGIN_URL_C = PLUGIN_PREFIX_C + "loginURL";

	public static final String LOGIN_URL_B = PLUGIN_PREFIX_B + "loginURL";

	public static final String LOGIN_URL_F = PLUGIN_PREFIX_F + "loginURL";

	public static final String LOGIN_URL_BB = PLUGIN_PREFIX_BB + "loginURL";

	private static final String LOGOUT_URL = PLUGIN_PREFIX + "logoutURL";

	private static final String LOGOUT_URL_C = PLUGIN_PREFIX_C + "logoutURL";

	private static final String LOGOUT_URL_B = PLUGIN_PREFIX_B + "logoutURL";

	private static final String LOGOUT_URL_F = PLUGIN_PREFIX_F + "logoutURL";

	private static final String LOGOUT_URL_BB = PLUGIN_PREFIX_BB + "logoutURL";

	/**
	 * Written from the request's server name whenever IdP metadata is imported.
	 */
	private static final String COOKIE_DOMAIN = CONSUMER_PLUGIN_PREFIX
			+ "cookieDomain";

	/**
	 * Written from the request's context path whenever IdP metadata is imported.
	 */
	private static final String SSO_PATH = CONSUMER_PLUGIN_PREFIX + "ssoPath";

	/**
	 * Stored as the string "14400" on every metadata import.
	 */
	private static final String TIME_EXPIRY = PLUGIN_PREFIX + "TimeExpiry";

	private static final long serialVersionUID = 1L;

	private final TemplateRenderer renderer;

	/**
	 * Both doGet and doPost render this template, so context keys must stay aligned between them.
	 */
	private String GENERAL_UI_TEMPLATE = "/templates/sso-jira-module/ssoconsumerconfigaction/input.vm";

	/**
	 * Uploaded parts larger than 3,145,728 bytes are written to the temp repository instead of
	 * kept in memory.
	 */
	private static final int MEMORY_THRESHOLD = 1024 * 1024 * 3; // 3MB
	
	/**
	 * A single part over 41,943,040 bytes makes parseRequest throw, and uploadFiles turns that
	 * into the page message.
	 */
	private static final int MAX_FILE_SIZE = 1024 * 1024 * 40; // 40MB
	
	/**
	 * Limit of 52,428,800 bytes for the whole request, file and form fields together.
	 */
	private static final int MAX_REQUEST_SIZE = 1024 * 1024 * 50;

	private final PluginDataConfig pluginData;
	
	private final PluginSettingsFactory pluginSettingsFactory;
	
	private final UserManager userManager;

	private static final Logger log = LoggerFactory
			.getLogger(SAMLConfigServlet.class);



	/**
	 * Subfolder name created under the servlet context's temp directory in uploadFiles.
	 */
	private static final String UPLOAD_DIRECTORY = "sso";
	
	/**
	 * Name of the form field or request parameter compared against the session's "sso_atl_token".
	 */
	private static final String ATL_TOKEN = "atlToken";
	

	private SAMLConfigService samlConfigService;

	/**
	 * With 443, the port getBaseUrl leaves out of the URL; the port alone is checked, not the
	 * scheme.
	 */
	static final int HTTP_DEF_PORT = 80;

	static final int HTTPS_DEF_PORT = 443;

	public SAMLConfigServlet(TemplateRenderer renderer,
			PluginDataConfig pluginData,
			PluginSettingsFactory pluginSettingsFactory,
			SAMLConfigService samlConfigService,
			UserManager userManager) {
		this.renderer = renderer;
		this.pluginData = pluginData;
		this.pluginSettingsFactory = pluginSettingsFactory;
		this.samlConfigService = samlConfigService;
		this.userManager=userManager;
	}

	/**
	 * Non-admins get a plain-text message and the method returns before any token or record is
	 * created; the status code is left unset.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{
		log.info("doget calling....");
		String currentUser = userManager.getRemoteUsername();
		if (currentUser == null || !userManager.isAdmin(currentUser)) {
			PrintWriter writer = response.getWriter();
			writer.println("No authenticated for this operation");
			writer.flush();
			return;
		}
		// Must run before rendering so the session holds the token the form will post back.
		String atlToken = this.getCurrentAtlToken(request);
		final Map<String, Object> context = new HashMap<String, Object>();
		context.put("atl_token", atlToken);
		// May create and save a default record, so even a GET can write to storage.
		SAMLConfigData samlConfig = getConfigData();

		context.put("configData", samlConfig);
		context.put("pluginData", pluginData);
		context.put("loginUrl", getLoginUrl());
		context.put("idpServerURL", samlConfig.getIDPServerURL());
		context.put("audience", samlConfig.getAudience());
		context.put("consumerURL", samlConfig.getConsumerURL());
		context.put("issuerURL", samlConfig.getIssuerURL());
		context.put("nameAttr", samlConfig.getNameAttr());
		context.put("targetURL", samlConfig.getTargetURL());
		context.put("unauthorizedPage", samlConfig.getUnauthorizedPage());
		context.put("errorPage", samlConfig.getErrorPage());
		context.put("certificateAsText", samlConfig.getCertificateAsText());
		context.put("metadataText", samlConfig.getMetadataText());
		context.put("metadataUrl", samlConfig.getMetadataUrl());
		context.put("metadataType", samlConfig.getMetadataType());
		context.put("publicKey", samlConfig.getSecretKey());
		context.put("secretKey", samlConfig.getSecretKey());
		context.put("ssoOff", samlConfig.getSsoOff());
		context.put("cookieDomain", pluginData.getCookieDomain());
		context.put("ssoPath", pluginData.getSsoPath());
		context.put("ssOut", pluginData.getSsOut());
		response.setContentType("text/html");
		renderer.render(GENERAL_UI_TEMPLATE, context, response.getWriter());
	}

	/**
	 * Saving happens before the context is built, so the page shows the values just stored. If
	 * uploadFiles wrote an error line to the response, the template is still rendered after it.
	 */
	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException
	{
        String currentUser = userManager.getRemoteUsername();
        if (currentUser == null || !userManager.isAdmin(currentUser)) {
			PrintWriter writer = response.getWriter();
			writer.println("No authenticated for this operation");
			writer.flush();
			return;
		}
		this.uploadFiles(request, response);
		String atlToken = this.getCurrentAtlToken(request);
		final Map<String, Object> context = new HashMap<String, Object>();
		context.put("atl_token", atlToken);
		context.put("configData", this.getConfigData());
		context.put("pluginData", pluginData);
		context.put("loginUrl", this.getLoginUrl());
		// Reads the record again after the save so the individual keys match what configData
		// holds.
		SAMLConfigData samlConfig = getConfigData();
		context.put("idpServerURL", samlConfig.getIDPServerURL());
		context.put("audience", samlConfig.getAudience());
		context.put("consumerURL", samlConfig.getConsumerURL());
		context.put("issuerURL", samlConfig.getIssuerURL());
		context.put("nameAttr", samlConfig.getNameAttr());
		context.put("targetURL", samlConfig.getTargetURL());
		context.put("unauthorizedPage", samlConfig.getUnauthorizedPage());
		context.put("errorPage", samlConfig.getErrorPage());
		context.put("certificateAsText", samlConfig.getCertificateAsText());
		context.put("metadataText", samlConfig.getMetadataText());
		context.put("metadataUrl", samlConfig.getMetadataUrl());
		context.put("metadataType", samlConfig.getMetadataType());
		context.put("publicKey", samlConfig.getSecretKey());
		context.put("secretKey", samlConfig.getSecretKey());
		context.put("ssoOff", samlConfig.getSsoOff());
		context.put("cookieDomain", pluginData.getCookieDomain());
		context.put("ssoPath", pluginData.getSsoPath());
		context.put("ssOut", pluginData.getSsOut());
		// Set by uploadFiles or the metadata helpers on failure, and null when the save went
		// through.
		context.put("message", request.getAttribute("message"));
		request.setAttribute("decorator", "atl.admin");
		response.setContentType("text/html");
		renderer.render(GENERAL_UI_TEMPLATE, context, response.getWriter());
	}

	/**
	 * Returns an empty string rather than null when the setting was never written.
	 */
	private String getLoginUrl()
	{
		Object loginUrl = pluginSettingsFactory.createGlobalSettings().get(LOGIN_URL);

		return loginUrl != null ? loginUrl.toString() : "";
	}

	/**
	 * Used only when multipart parsing yields no items but plain parameters exist. Each named
	 * parameter must be present, because a missing one throws at the [0] index. The catch logs it,
	 * and the record is not saved if the failure comes before save(). A failure after save()
	 * leaves the record stored but the cookie domain and path unchanged.
	 */
	private void updateConfigValues(HttpServletRequest request)
	{
		Map<String, String[]> paramMap = request.getParameterMap();

		try
		{
			SAMLConfigData samlConfigData = samlConfigService.getFirst();

			samlConfigData.setConsumerURL(paramMap.get("consumUrl")[0]);
			samlConfigData.setIDPServerURL(paramMap.get("idpServUrl")[0]);
			samlConfigData.setIssuerURL(paramMap.get("issuerUrl")[0]);
			samlConfigData.setAudience(paramMap.get("audience")[0]);
			samlConfigData.setNameAttr(paramMap.get("nameAttr")[0]);
			samlConfigData
					.setUnauthorizedPage(paramMap.get("unauthorizedPage")[0]);
			samlConfigData.setErrorPage(paramMap.get("erroPage")[0]);
			samlConfigData.setTargetURL(paramMap.get("targetUrl")[0]);
			samlConfigData.setSsoOff(paramMap.get("ssoOff")[0]);
			samlConfigData.setSecretKey(paramMap.get("secretKey")[0]);
			String certificate = paramMap.get("uploadCertText")[0];

			setCertificate(samlConfigData, certificate);
			samlConfigData.save();

			// An unticked checkbox is not sent at all, so absence and any value other than "on"
			// both store "false".
			String[] ssoOutMap = paramMap.get("ssOut");
			if (null != ssoOutMap && ssoOutMap.length > 0) {
				if (ssoOutMap[0]
						.equals("on")) {
					pluginData.setSsOut("true");
				} else {
					pluginData.setSsOut("false");
				}
			} else {
				pluginData.setSsOut("false");
			}

			pluginData.setCookieDomain(paramMap.get("cookDomain")[0]);
			pluginData.setSsoPath(paramMap.get("cookPath")[0]);
		}
		catch (Exception ex)
		{
			log.error("Failed to Update config data", ex);
		}
	}

	/**
	 * Falls back to creating a default record when the service returns none.
	 */
	private SAMLConfigData getConfigData()
	{
		SAMLConfigData samlConfigData = samlConfigService.getFirst();

		if (samlConfigData == null)
		{
			return initWithEmpty();
		}

		return samlConfigData;
	}

	/**
	 * Fills the new record with empty URLs, default error and unauthorized page names and SSO set
	 * to "off". The secret key and metadata fields are left as init() sets them.
	 */
	private SAMLConfigData initWithEmpty()
	{
		SAMLConfigData samlConfigData = samlConfigService.init();

		samlConfigData.setConsumerURL("");
		samlConfigData.setErrorPage("error.html");
		samlConfigData.setUnauthorizedPage("403.html");
		samlConfigData.setIDPServerURL("");
		samlConfigData.setIssuerURL("");
		samlConfigData.setAudience("");
		samlConfigData.setNameAttr("");
		samlConfigData.setTargetURL("");
		samlConfigData.setSsoOff("off");
		samlConfigData.setCertificateAsText("");

		samlConfigData.save();

		return samlConfigData;
	}

	/**
	 * Non-multipart requests get an error line and return, and doPost still renders the page
	 * afterwards. Every failure inside the try ends up as the "message" request attribute.
	 */
	private void uploadFiles(HttpServletRequest request, HttpServletResponse res)
			throws IOException
	{
		

		// checks if the request actually contains upload file
		if (!ServletFileUpload.isMultipartContent(request))
		{
			PrintWriter writer = res.getWriter();
			writer.println("Error: Form must has enctype=multipart/form-data.");
			writer.flush();
			return;
		}

		// configures upload settings
		DiskFileItemFactory factory = new DiskFileItemFactory();
		// sets memory threshold - beyond which files are stored in disk
		factory.setSizeThreshold(MEMORY_THRESHOLD);
		// sets temporary location to store files
		factory.setRepository(new File(System.getProperty("java.io.tmpdir")));

		// The factory settings above decide where large parts are buffered; the limits below
		// decide when parsing fails.
		ServletFileUpload upload = new ServletFileUpload(factory);

		// sets maximum size of upload file
		upload.setFileSizeMax(MAX_FILE_SIZE);

		// sets maximum size of request (include file + form data)
		upload.setSizeMax(MAX_REQUEST_SIZE);

		// constructs the directory path to store upload file
		String uploadPath = request.getServletContext().getAttribute("javax.servlet.context.tempdir") + File.separator + UPLOAD_DIRECTORY;
		// creates the directory if it does not exist
		File uploadDir = new File(uploadPath);
		if (!uploadDir.exists())
		{
			uploadDir.mkdirs();
		}

		try
		{
			// parses the request's content to extract file data
			@SuppressWarnings("unchecked")
			List<FileItem> formItems = upload.parseRequest(request);

			// Multipart path: the token is checked once, before any field is applied, so a
			// mismatch changes nothing.
			if (formItems != null && formItems.size() > 0)
			{
				// If no record exists yet, the first setter throws and the outer catch reports it
				// as the page message.
				SAMLConfigData samlConfigData = samlConfigService.getFirst();

				// Becomes true only when an "ssOut" field arrives with "on"; otherwise the stored
				// value is reset to "false" after the loop.
				boolean ssoutProperty=false;
				if (!isCsrfTokenCorrect(
						formItems, request.getSession().getAttribute("sso_atl_token"))) {
					PrintWriter writer = res.getWriter();
					writer.println("Error: not authenticated");
					writer.flush();
					return;
				}
				// iterates over form's fields
				for (FileItem item : formItems)
				{
					// processes only fields that are not form fields
					if (!item.isFormField())
					{
						// A file input submitted without a file has an empty name, so it is
						// skipped and the stored certificate or metadata stays as it was.
						if (!item.getName().isEmpty())
						{
							if (item.getFieldName().equals("uploadCert"))
							{
								try(InputStream inputStream = item
										.getInputStream()) 
								{
									StringWriter writer = new StringWriter();
									// Reads the uploaded bytes as UTF-8 before setCertificate
									// strips the PEM framing.
									IOUtils.copy(inputStream, writer, "utf-8");
									String certificate = writer.toString();
									setCertificate(samlConfigData, certificate);
								}
								catch (Exception e)
								{
									// Errors here are only logged; the page message is not set and
									// the other fields are still processed.
									log.error(e.getMessage(), e);
								}
							}
							else if (item.getFieldName().equals(
									"uploadMetadata"))
							{
								try (InputStream inputStream = item
										.getInputStream()) 
								{
									uploadMetadata(samlConfigData, inputStream,
											request);
								}
								catch (Exception e)
								{
									log.error(e.getMessage(), e);
								}
							}
						}
					}
					else
					{
						String name = item.getFieldName();
						String value = item.getString();

						// Fields are applied in form order. A metadata import overwrites audience,
						// consumer, issuer, target, IdP URL, name attribute and certificate, so
						// whichever of the import and a plain field comes later wins. Unlisted
						// names, including the token field, are ignored.
						switch (name)
						{
						case "consumUrl":
							samlConfigData.setConsumerURL(value);
							break;
						case "cookDomain":
							pluginData.setCookieDomain(value);
							break;
						case "idpServUrl":
							samlConfigData.setIDPServerURL(value);
							break;
						case "audience":
							samlConfigData.setAudience(value);
							break;
						case "issuerUrl":
							samlConfigData.setIssuerURL(value);
							break;
						case "ssoOff":
							samlConfigData.setSsoOff(value);
							break;
						case "nameAttr":
							samlConfigData.setNameAttr(value);
							break;
						case "cookPath":
							pluginData.setSsoPath(value);
							break;
						case "unauthorizedPage":
							samlConfigData.setUnauthorizedPage(value);
							break;
						case "erroPage":
							samlConfigData.setErrorPage(value);
							break;
						case "targetUrl":
							samlConfigData.setTargetURL(value);
							break;
						case "secretKey":
							samlConfigData.setSecretKey(value);
							break;
						case "metadataUrl":
							// An empty value makes the URL constructor throw; the helper catches
							// this and sets the page message.
							uploadMetadataByUrl(samlConfigData, value, request);
							break;
						case "metadataText":
							// Unparseable or empty text is caught in the helper and reported
							// through the page message.
							uploadMetadataText(samlConfigData, value, request);
							break;
						case "uploadCertText":
							setCertificate(samlConfigData, value);
							break;
						case "ssOut":
							if (value.equals("on")) {
								ssoutProperty=true;
								pluginData.setSsOut("true");
							}
							break;
						}

					}
				}
				
				if(!ssoutProperty){
					pluginData.setSsOut("false");
				}

				// The record is saved once, after all fields. The plugin-data setters above have
				// already taken effect even if this save fails.
				samlConfigData.save();
			}
			else
			{
				// No parts were parsed, so plain request parameters such as a query string are
				// used instead. The token comes from the atlToken parameter, and a missing or
				// empty session token is rejected.
				if (!request.getParameterMap().isEmpty())
				{
					Object sessionToken = request.getSession().getAttribute("sso_atl_token");
					String requestToken = request.getParameter(ATL_TOKEN);
					if (sessionToken == null || sessionToken.toString().isEmpty()
							|| !sessionToken.toString().equals(requestToken)) {
						PrintWriter writer = res.getWriter();
						writer.println("Error: not authenticated");
						writer.flush();
						return;
					}
					updateConfigValues(request);
				}

			}

		}
		catch (Exception ex)
		{
			log.error("",ex);
			request.setAttribute("message",
					"There was an error: " + ex.getMessage());
		}
	}

	/**
	 * Strips the PEM begin and end markers and every LF, CR and space, leaving the base64 body.
	 * For example, markers around "MIIB AB" split over two lines give "MIIBAB". Tabs are kept. A
	 * null argument leaves the stored certificate unchanged.
	 */
	private void setCertificate(SAMLConfigData samlConfigData,
			String certificate)
	{
		if (certificate != null)
		{
			certificate = certificate.replace("-----BEGIN CERTIFICATE-----",
					"");
			certificate = certificate
					.replace("-----END CERTIFICATE-----", "");
			certificate = certificate.replaceAll("\n", "");
			certificate = certificate.replaceAll("\r", "");
			certificate = certificate.replaceAll(" ", "");
			samlConfigData.setCertificateAsText(certificate);
		}
	}

	/**
	 * Records the type "metaFile". Only the four listed checked exceptions are caught here;
	 * anything else goes to the caller's catch, which only logs it.
	 */
	private void uploadMetadata(SAMLConfigData samlConfigData,
			InputStream metadata, HttpServletRequest request)
	{
		try
		{
			String baseUrl = getBaseUrl(request);

			Document xmlDocument = Util.parseXML(
					new InputSource(metadata));

			// The null and binding arguments are passed through as given to the metadata parser.
			Map<String, Object> meta = IdPMetadataParser.parseXML(xmlDocument,
					null, null, Constants.BINDING_HTTP_POST,
					Constants.BINDING_HTTP_REDIRECT);

			setAllMainProperties(samlConfigData, request, baseUrl, meta,
					"metaFile");
		}
		catch (XPathException | ParserConfigurationException | IOException
				| SAXException e)
		{
			 e.printStackTrace();
			 request.setAttribute("message", "There was an error: " + e.getMessage());
		}
	}

	/**
	 * setAllMainProperties stores the entity ID in the metadata URL field; the setter after it
	 * then replaces that with the URL actually fetched.
	 */
	private void uploadMetadataByUrl(SAMLConfigData samlConfigData,
			String metadataUrl, HttpServletRequest request)
	{
		try
		{
			String baseUrl = getBaseUrl(request);

			// The remote document is fetched inside this call while the POST is being handled.
			Map<String, Object> meta = IdPMetadataParser.parseRemoteXML(
					new URL(metadataUrl), null, null,
					Constants.BINDING_HTTP_POST,
					Constants.BINDING_HTTP_REDIRECT);

			// Type "metaUrl" is stored so the page can show which import source was used.
			setAllMainProperties(samlConfigData, request, baseUrl, meta,
					"metaUrl");

			samlConfigData.setMetadataUrl(metadataUrl);

		}
		catch (Exception e)
		{
			 e.printStackTrace();
			 request.setAttribute("message", "There was an error: " + e.getMessage());
		}
	}

	private void uploadMetadataText(SAMLConfigData samlConfigData,
			String metadataText, HttpServletRequest request)
	{

		// getBytes uses the platform default charset, so non-ASCII text depends on the JVM
		// setting.
		try (ByteArrayInputStream bais = new ByteArrayInputStream(
				metadataText.getBytes()))
		{
			String baseUrl = getBaseUrl(request);

			// On a fresh stream the mark is position 0, so parsing starts at the first byte.
			bais.reset();

			Document xmlDocument = Util.parseXML(
					new InputSource(bais));

			Map<String, Object> meta = IdPMetadataParser.parseXML(xmlDocument,
					null, null, Constants.BINDING_HTTP_POST,
					Constants.BINDING_HTTP_REDIRECT);

			setAllMainProperties(samlConfigData, request, baseUrl, meta,
					"metaText");

			// Stored only after a successful parse, so text that fails to parse leaves the
			// previous metadata text in place.
			samlConfigData.setMetadataText(metadataText);
		}
		catch (Exception e)
		{
			 e.printStackTrace();
			 request.setAttribute("message", "There was an error: " + e.getMessage());
		}
	}

	/**
	 * Takes the IdP values from the parsed metadata map and derives every service-provider URL
	 * from baseUrl. It also writes login, logout, cookie, path and expiry entries to global
	 * settings. The record itself is not saved here; callers save it later.
	 */
	private void setAllMainProperties(SAMLConfigData samlConfigData,
			HttpServletRequest request, String baseUrl,
			Map<String, Object> meta, String metadataType)
	{
		Object certObj = meta.get("cprime.saml2.idp.x509cert");
		Object logoutUrlObj = meta
				.get("cprime.saml2.idp.single_logout_service.url");
		Object idpServerUrlObj = meta
				.get("cprime.saml2.idp.single_sign_on_service.url");
		Object entityIdObj = meta.get("cprime.saml2.idp.entityid");
		Object nameIdObj = meta.get("cprime.saml2.sp.nameidformat");

		// Audience, consumer and issuer all get the same path under baseUrl.
		samlConfigData.setAudience(baseUrl + "/plugins/servlet/globalconsumer");
		samlConfigData
				.setConsumerURL(baseUrl + "/plugins/servlet/globalconsumer");
		samlConfigData.setIssuerURL(baseUrl + "/plugins/servlet/globalconsumer");
		samlConfigData.setTargetURL(baseUrl);
		samlConfigData.setIDPServerURL(
				idpServerUrlObj != null ? idpServerUrlObj.toString() : "");
		// Holds the IdP entity ID, or an empty string when the metadata has none.
		samlConfigData.setMetadataUrl(
				entityIdObj != null ? entityIdObj.toString() : "");
		samlConfigData.setMetadataType(metadataType);
		// Unlike the other fields, a missing name ID format becomes null here, not an empty
		// string.
		samlConfigData
				.setNameAttr(nameIdObj != null ? nameIdObj.toString() : null);

		// Logout keys are written only when the metadata names a logout URL, so an import without
		// one keeps the earlier value.
		if (logoutUrlObj != null)
		{
			pluginSettingsFactory.createGlobalSettings().put(LOGOUT_URL,
					logoutUrlObj);
			pluginSettingsFactory.createGlobalSettings().put(LOGOUT_URL_C,
					logoutUrlObj);
			pluginSettingsFactory.createGlobalSettings().put(LOGOUT_URL_B,
					logoutUrlObj);
			pluginSettingsFactory.createGlobalSettings().put(LOGOUT_URL_F,
					logoutUrlObj);
			pluginSettingsFactory.createGlobalSettings().put(LOGOUT_URL_BB,
					logoutUrlObj);
		}

		// The same redirect URL goes under all five login keys. RelayState is baseUrl appended
		// without URL encoding.
		pluginSettingsFactory.createGlobalSettings().put(LOGIN_URL,
				baseUrl + "/plugins/servlet/sso/consumer/redirect?RelayState="
						+ baseUrl);

		pluginSettingsFactory.createGlobalSettings().put(LOGIN_URL_C,
				baseUrl + "/plugins/servlet/sso/consumer/redirect?RelayState="
						+ baseUrl);

		pluginSettingsFactory.createGlobalSettings().put(LOGIN_URL_B,
				baseUrl + "/plugins/servlet/sso/consumer/redirect?RelayState="
						+ baseUrl);

		pluginSettingsFactory.createGlobalSettings().put(LOGIN_URL_F,
				baseUrl + "/plugins/servlet/sso/consumer/redirect?RelayState="
						+ baseUrl);

		pluginSettingsFactory.createGlobalSettings().put(LOGIN_URL_BB,
				baseUrl + "/plugins/servlet/sso/consumer/redirect?RelayState="
						+ baseUrl);

		// Overwrites the cookie domain and SSO path with this request's server name and context
		// path. The page's own cookie fields write to the plugin data separately.
		pluginSettingsFactory.createGlobalSettings().put(COOKIE_DOMAIN,
				request.getServerName());
		pluginSettingsFactory.createGlobalSettings().put(SSO_PATH,
				request.getContextPath());

		pluginSettingsFactory.createGlobalSettings().put(TIME_EXPIRY,
				"14400");

		// certObj absent gives an empty string, so an import without a certificate clears the
		// stored one; the null check below is then always true.
		String certificate = certObj != null ? certObj.toString() : "";

		if (certificate != null)
		{
			certificate = certificate.replace("-----BEGIN CERTIFICATE-----",
					"");
			certificate = certificate
					.replace("-----END CERTIFICATE-----", "");
			certificate = certificate.replaceAll("\n", "");
			certificate = certificate.replaceAll("\r", "");
			certificate = certificate.replaceAll(" ", "");
			samlConfigData.setCertificateAsText(certificate);
		}
	}

	/**
	 * Re-indents the XML with two spaces per level. On any parse or transform failure it prints
	 * the stack trace and returns the input unchanged.
	 */
	public static String makePrettyXml(String xml)
	{
		try
		{
			StringReader reader = new StringReader(xml);
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount", "2");
			StreamResult result = new StreamResult(new StringWriter());
			transformer.transform(new StreamSource(reader), result);
			return result.getWriter().toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return xml;
	}
	
	/**
	 * Writes the uploaded item to filePath and returns that file's absolute path.
	 */
	@SuppressWarnings("unused")
	@Deprecated	
	private String saveFile(final FileItem item, final String filePath)
			throws Exception
	{

		File storeFile = new File(filePath);
		item.write(storeFile);

		return storeFile.getAbsolutePath();
	}
	
	

	/**
	 * The port is dropped when it is 80 or 443 and kept otherwise; for example, port 8080 puts
	 * ":8080" between the server name and the context path.
	 */
	public static String getBaseUrl(HttpServletRequest request)
	{
		if (request.getServerPort() == HTTP_DEF_PORT || request.getServerPort() == HTTPS_DEF_PORT)
		{
			return request.getScheme() + "://" + request.getServerName()
					+ request.getContextPath();
		}
		else
		{
			return request.getScheme() + "://" + request.getServerName() + ":"
					+ request.getServerPort() + request.getContextPath();
		}
	}
	
	/**
	 * Returns true for null or "", but false for strings made only of whitespace.
	 */
	public static boolean isNullOrEmpty(String data) {
        return (data == null || data.equals(""));
    }
	
	/**
	 * A random version-4 UUID in its 36-character text form.
	 */
	private String generateCsrfToken() {
		return UUID.randomUUID().toString();
	}
	
	
	
	/**
	 * Rejects any request when the session token is missing or empty. Only form fields are
	 * scanned, and any atlToken field with an exact match passes. For example, with session "abc"
	 * and fields atlToken="xyz" then atlToken="abc", the loop reaches the second one and returns
	 * true.
	 */
	private boolean isCsrfTokenCorrect(List<FileItem> formItems, Object currentCsrfToken) {
		if (currentCsrfToken==null || currentCsrfToken.toString().isEmpty()) {
			return false;
		}
		for(FileItem item:formItems) {
			if (item.isFormField()) {
				String name = item.getFieldName();
				String value = item.getString();
				if (name.equals(ATL_TOKEN) && value.equals(currentCsrfToken.toString())) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Reuses the session's token while it exists and creates one lazily otherwise, so every page
	 * load in a session carries the same token. getSession() also creates a session when there is
	 * none.
	 */
	private String getCurrentAtlToken(HttpServletRequest request) {
		String atlToken = "";
		Object currentAtlToken = request.getSession().getAttribute("sso_atl_token");
		if (currentAtlToken!=null && !currentAtlToken.toString().isEmpty()) {
			atlToken = currentAtlToken.toString();
		} else {
			atlToken = generateCsrfToken();
			request.getSession().setAttribute("sso_atl_token", atlToken);
		}
		return atlToken;
	}

}
