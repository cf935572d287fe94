/*
 * Turns a multipart settings form into stored SAML and plugin settings, then passes the request on
 * down the chain. doFilter acts only on multipart requests: uploadFiles parses the parts, loads or
 * creates the first SAMLConfigData record, and sends each file part or plain field by its field
 * name to setters on that record or on the shared PluginData. Identity-provider metadata can
 * arrive as a file, pasted text or a URL. Each is parsed into a key/value map, and
 * setAllMainProperties fills in the service-provider URLs from the request's base URL along with
 * the provider's endpoints and certificate. The record is saved once, after every part has been
 * handled.
 */
package com.lanlavex.labs.bamboo.filters;

import com.lanlavex.jira.ao.SAMLConfigData;
import com.lanlavex.jira.data.PluginData;
import com.lanlavex.jira.service.ISAMLConfigService;
import com.lanlavex.jira.service.IdPMetadataParser;
import com.lanlavex.jira.utils.Constants;
import com.lanlavex.jira.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.ParserConfigurationException;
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
 * Servlet filter for uploading metadata and certificate files through import
 * settings form
 * 
 * 
 */
public class FileUploadFilter implements Filter {

	/**
	 * Parts larger than 3 MB (3 × 1024 × 1024 = 3,145,728 bytes) are written to disk in the
	 * repository directory instead of being held in memory.
	 */
	private static final int MEMORY_THRESHOLD = 1024 * 1024 * 3; // 3MB
	/**
	 * Exceeding this per-file limit or the 50 MB whole-request limit makes parseRequest throw. The
	 * outer catch handles it by setting the request "message" attribute, and nothing is saved.
	 */
	private static final int MAX_FILE_SIZE = 1024 * 1024 * 40; // 40MB
	private static final int MAX_REQUEST_SIZE = 1024 * 1024 * 50; // 50MB
	/**
	 * This is the subdirectory name placed under the container's context temp directory. The
	 * factory itself stages large parts in java.io.tmpdir.
	 */
	private static final String UPLOAD_DIRECTORY = "sso";

	private final static Logger log = LoggerFactory.getLogger(FileUploadFilter.class);

	private PluginData pluginData; 
	private ISAMLConfigService samlConfigService;

	public FileUploadFilter(PluginData pluginData, ISAMLConfigService samlConfigService) {
		this.pluginData = pluginData;
		this.samlConfigService = samlConfigService;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {

		// isMultipartContent is true only for POST requests with a multipart content type. Any
		// other request goes straight to the chain, untouched.
		if (ServletFileUpload.isMultipartContent((HttpServletRequest) servletRequest)) {
			System.out.println("Multipart request type - RUN");
			uploadFiles(servletRequest);
		}
		// This runs after parsing too. The chain receives a request whose body the upload parser
		// has already read.
		filterChain.doFilter(servletRequest, servletResponse);
	}

	/**
	 * Do file uploading
	 * 
	 * @param servletRequest
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	private void uploadFiles(ServletRequest servletRequest) throws IOException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;		
		DiskFileItemFactory factory = new DiskFileItemFactory();
		factory.setSizeThreshold(MEMORY_THRESHOLD);
		factory.setRepository(new File(System.getProperty("java.io.tmpdir")));

		ServletFileUpload upload = new ServletFileUpload(factory);
		upload.setFileSizeMax(MAX_FILE_SIZE);
		upload.setSizeMax(MAX_REQUEST_SIZE);
		String uploadPath = request.getServletContext().getAttribute("javax.servlet.context.tempdir") + File.separator + UPLOAD_DIRECTORY;

		File uploadDir = new File(uploadPath);
		if (!uploadDir.exists()) {
			uploadDir.mkdirs();
		}

		System.out.println("UPLOAD_DIRECTORY ->> " + uploadPath);

		try {
			List<FileItem> formItems = upload
					.parseRequest(request);
			// An empty form changes nothing. Neither the record nor ssOut is touched, and no save
			// happens.
			if (formItems != null && formItems.size() > 0) {
				// getFirst returns the stored config record. init creates one when none exists, so
				// the setters below always have a target.
				SAMLConfigData samlConfigData = samlConfigService.getFirst();
				if (samlConfigData == null) {
					samlConfigData = samlConfigService.init();
				}
				boolean ssoutProperty = false;
				for (FileItem item : formItems) {
					if (!item.isFormField()) {
						// A file input left empty arrives with an empty file name and is skipped.
						if (!item.getName().isEmpty()) {
							// Field names not listed here are ignored. Each case catches its own
							// errors, so one bad file does not stop the remaining parts.
							switch (item.getFieldName()) {
							case "uploadCert":
								try (InputStream inputStream = item.getInputStream();) {
									StringWriter writer = new StringWriter();
									// The certificate file is decoded as UTF-8 before the PEM
									// markers and whitespace are stripped.
									IOUtils.copy(inputStream, writer, "utf-8");
									String certificate = writer.toString();
									setCertificate(samlConfigData, certificate);
								} catch (Exception e) {
									log.error(e.getMessage(), e);
								}
								break;
							case "uploadMetadata":
								try (InputStream inputStream = item.getInputStream();) {
									uploadMetadata(samlConfigData, inputStream, request);
								} catch (Exception e) {
									log.error(e.getMessage(), e);
								}
								break;
							}
						}
					} else {
						String name = item.getFieldName();
						String value = item.getString();
						switch (name) {
						case "ssOut":							
							// Only the value "on" turns sign-out on. Any other value leaves the
							// flag false, so it is stored as "false" after the loop.
							if(value.equals("on")){
								ssoutProperty = true;
								pluginData.setSsOut("true");
							}
							System.out.println("ssOut was updated");
							break;
						case "cookDomain":
							pluginData.setCookieDomain(value);
							System.out.println("cookDomain was updated");
							break;
						case "cookPath":
							pluginData.setSsoPath(value);
							System.out.println("cookPath was updated");
							break;
						case "ssoOff":
							samlConfigData.setSsoOff(value);
							System.out.println("ssoOff was updated");
							break;
						case "issuerUrl":
							samlConfigData.setIssuerURL(value);
							System.out.println("issuerUrl was updated");
							break;
						case "idpServUrl":
							samlConfigData.setIDPServerURL(value);
							System.out.println("idpServUrl was updated");
							break;
						case "erroPage":
							samlConfigData.setErrorPage(value);
							System.out.println("erroPage was updated");
							break;
						case "targetUrl":
							samlConfigData.setTargetURL(value);
							System.out.println("targetUrl was updated");
							break;
						case "unauthorizedPage":
							samlConfigData.setUnauthorizedPage(value);
							System.out.println("unauthorizedPage was updated");
							break;
						case "audience":
							samlConfigData.setAudience(value);
							System.out.println("audience was updated");
							break;
						case "consumUrl":
							samlConfigData.setConsumerURL(value);
							System.out.println("consumUrl was updated");
							break;
						case "nameAttr":
							samlConfigData.setNameAttr(value);
							System.out.println("nameAttr was updated");
							break;
						// This stores the key that LoginServletFilter passes to the cookie
						// decryptor.
						case "secretKey":
							samlConfigData.setSecretKey(value);
							break;
						case "uploadCertText":
							setCertificate(samlConfigData, value);
							break;			
						// Parts are handled in form order. Metadata text or a metadata URL resets
						// the audience, consumer, issuer, target, IdP URL, name attribute and
						// certificate, so any of those fields sent earlier in the form are
						// overwritten.
						case "metadataText":							
							uploadMetadataText(samlConfigData, value, request);
							break;
						case "metadataUrl":
							uploadMetadataByUrl(samlConfigData, value, request);
							break;
						}
					}
				}
				if(!ssoutProperty){
					pluginData.setSsOut("false");
				}
				// There is a single save after all parts. If an exception leaves the loop, the
				// save is skipped and the earlier setter calls are not persisted here.
				samlConfigData.save();
			}
		} catch (Exception ex) {
			log.error("Failed to upload files", ex);
			// The error text is exposed to the page that renders the request as the "message"
			// attribute.
			request.setAttribute("message", "There was an error: " + ex.getMessage());
		}
	}

	@Override
	public void destroy() {
	}

	/**
	 * The PEM wrapper is reduced to its bare base64 body. For example, "-----BEGIN
	 * CERTIFICATE-----\nMIIC..\n-----END CERTIFICATE-----" becomes "MIIC..". Tabs are kept, and a
	 * null certificate leaves the stored value unchanged.
	 */
	private void setCertificate(SAMLConfigData samlConfigData, String certificate) {
		if (certificate != null) {
			certificate = certificate.replace("-----BEGIN CERTIFICATE-----", "");					
			certificate = certificate.replace("-----END CERTIFICATE-----", "");
			certificate = certificate.replaceAll("\n", "");
			certificate = certificate.replaceAll("\r", "");
			certificate = certificate.replaceAll(" ", "");
			samlConfigData.setCertificateAsText(certificate);
		}
	}

	/**
	 * The stream is parsed into a DOM and handed to IdPMetadataParser with the POST and redirect
	 * binding constants. Unlike the text and URL variants, this path stores no copy of the
	 * metadata source.
	 */
	private void uploadMetadata(SAMLConfigData samlConfigData, InputStream metadata, HttpServletRequest request) {		
		try {
			final String baseUrl = getBaseUrl(request);
			Document xmlDocument = Util.parseXML(new InputSource(metadata));
			Map<String, Object> meta = IdPMetadataParser.parseXML(xmlDocument, null, null, Constants.BINDING_HTTP_POST, Constants.BINDING_HTTP_REDIRECT);
			setAllMainProperties(samlConfigData, request, baseUrl, meta, "metaFile");
		} catch (XPathException | ParserConfigurationException | IOException | SAXException e) {
			e.printStackTrace();
			request.setAttribute("message", "There was an error: " + e.getMessage());
		}		
	}

	private void uploadMetadataByUrl(SAMLConfigData samlConfigData, String metadataUrl, HttpServletRequest request) {
		try {
			final String baseUrl = getBaseUrl(request);
			// The metadata is fetched and parsed from the given URL in the same way as a file
			// upload.
			Map<String, Object> meta = IdPMetadataParser.parseRemoteXML(new URL(metadataUrl), null, null, Constants.BINDING_HTTP_POST, Constants.BINDING_HTTP_REDIRECT);			
			setAllMainProperties(samlConfigData, request, baseUrl, meta, "metaUrl");	  
			// This must follow setAllMainProperties, which writes the entity ID into the metadata
			// URL field. This line replaces that value with the URL actually fetched.
			samlConfigData.setMetadataUrl(metadataUrl);			
		} catch (Exception e) {
			e.printStackTrace();
			request.setAttribute("message", "There was an error: " + e.getMessage());
		}
	}
	
	private void uploadMetadataText(SAMLConfigData samlConfigData, String metadataText, HttpServletRequest request) {
		// getBytes uses the platform default charset to turn the pasted text into bytes for the
		// XML parser.
		try(ByteArrayInputStream bais = new ByteArrayInputStream(metadataText.getBytes());) {
			final String baseUrl = getBaseUrl(request);
			Document xmlDocument = Util.parseXML(new InputSource(bais));
			Map<String, Object> meta = IdPMetadataParser.parseXML(xmlDocument, null, null, Constants.BINDING_HTTP_POST, Constants.BINDING_HTTP_REDIRECT);			
			setAllMainProperties(samlConfigData, request, baseUrl, meta, "metaText");	  
			// The raw pasted text is kept alongside the values derived from it.
			samlConfigData.setMetadataText(metadataText);	
		} catch (Exception e) {
			e.printStackTrace();
			request.setAttribute("message", "There was an error: " + e.getMessage());
		}
	}

	private void setAllMainProperties(SAMLConfigData samlConfigData, HttpServletRequest request, final String baseUrl, Map<String, Object> meta,
			String metadataType) {
		// These keys are the ones IdPMetadataParser puts into its result map. Any key it did not
		// find reads as null.
		Object certObj = meta.get("cprime.saml2.idp.x509cert");
		Object logoutUrlObj = meta.get("cprime.saml2.idp.single_logout_service.url");
		Object idpServerUrlObj = meta.get("cprime.saml2.idp.single_sign_on_service.url");
		Object entityIdObj = meta.get("cprime.saml2.idp.entityid");
		Object nameIdObj = meta.get("cprime.saml2.sp.nameidformat");

		samlConfigData.setAudience(baseUrl + "/plugins/servlet/globalconsumer");
		samlConfigData.setConsumerURL(baseUrl + "/plugins/servlet/globalconsumer");
		samlConfigData.setIssuerURL(baseUrl + "/plugins/servlet/globalconsumer");
		samlConfigData.setTargetURL(baseUrl);

		// Missing endpoint and entity ID values become empty strings, while a missing name-ID
		// format becomes null.
		samlConfigData.setIDPServerURL(idpServerUrlObj != null ? idpServerUrlObj.toString() : "");						
		samlConfigData.setMetadataUrl(entityIdObj != null ? entityIdObj.toString() : "");
		samlConfigData.setMetadataType(metadataType);
		samlConfigData.setNameAttr(nameIdObj != null ? nameIdObj.toString() : null);
		
		// The logout URL is replaced only when the metadata has one, so any earlier value is
		// otherwise kept.
		if(logoutUrlObj != null){
			pluginData.setLogoutURL(logoutUrlObj.toString());
		}
		pluginData.setLoginURL(baseUrl + "/plugins/servlet/sso/consumer/redirect?RelayState=" + baseUrl);
		// The cookie domain and path now come from the current request, replacing any "cookDomain"
		// and "cookPath" values handled earlier in the form.
		pluginData.setCookieDomain(request.getServerName());
		pluginData.setSsoPath(request.getContextPath());
		// Cookie lifetime is in seconds: 14400 is four hours. LoginServletFilter compares it
		// against epoch seconds.
		pluginData.setTimeExpiry("14400");
		
		// A missing certificate stores an empty string, clearing any certificate saved earlier.
		String certificate = certObj != null ? certObj.toString() : "";
		if(certificate != null) {
			certificate = certificate.replace("-----BEGIN CERTIFICATE-----", "");
			certificate = certificate.replace("-----END CERTIFICATE-----", "");
			certificate = certificate.replaceAll("\n", "");
			certificate = certificate.replaceAll("\r", "");
			certificate = certificate.replaceAll(" ", "");
			samlConfigData.setCertificateAsText(certificate);
		}
	}
	
	final static int HTTP_DEF_PORT = 80;
	final static int HTTPS_DEF_PORT = 443;
	public static String getBaseUrl(HttpServletRequest request) {
		if (request.getServerPort() != HTTP_DEF_PORT && request.getServerPort() != HTTPS_DEF_PORT) {
			return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
					+ request.getContextPath();
		} else {
			return request.getScheme() + "://" + request.getServerName() + request.getContextPath();
		}
	}
}
