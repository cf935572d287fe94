/*
 * Runs end-to-end tests over HTTP against real Jetty servers. One identity provider serves the
 * whole class on a free port, and fresh /jira and /bamboo hosts start and stop around each test,
 * each on a free port. The helpers chain: `login` opens a session, `configure` sets up SAML from
 * the provider's metadata, `signIn` goes through the provider and can change the SAML XML before
 * posting it on, and `ssoUser` reads the user back from the encrypted cookie. Tests prefixed j
 * target the /jira host and b the /bamboo host.
 */
package com.lanlavex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ModelVersion;
import com.lanlavex.jira.ao.SAMLConfigData;
import com.lanlavex.jira.service.CookieEncryptionService;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.UnaryOperator;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.host.MemoryActiveObjects;

/** The jobs, driven over HTTP as a user would, in the example's hosts started from the descriptors. */
class JobsTest {
    private static final String JIRA_KEY = "com.lanlavex.jira.sso";
    private static final String ADMIN_PAGE = "/plugins/servlet/sso/consumer/admin";
    private static final String SETTINGS = "/plugins/servlet/sso/settings";
    /**
     * The same key `configure` saves is used by `ssoUser` to decrypt the cookie, so the two must
     * match.
     */
    private static final String SECRET = "a-secret-key-of-24-chars-or-more";
    private static final String LICENCE = "License Is Not Defined!";

    private static Server idp;
    private static String metadataUrl;
    private Server jira;
    private Server bamboo;
    private String jiraUrl;
    private String bambooUrl;

    @BeforeAll
    static void startIdp() throws Exception {
        // Port 0 lets the system pick a free port, read back by `Main.port` to build the metadata
        // URL.
        idp = Main.start(0, Main.identityProvider());
        metadataUrl = "http://localhost:" + Main.port(idp) + "/idp/metadata";
    }

    @AfterAll
    static void stopIdp() throws Exception {
        idp.stop();
    }

    @BeforeEach
    void startHosts() throws Exception {
        // Each test gets new hosts, each with its own new `MemoryActiveObjects`, so settings saved
        // in one test don't reach the next.
        jira = Main.start(0, new PluginHost("Jira", "/jira", JIRA_KEY).getContext());
        bamboo = Main.start(0, new PluginHost("Bamboo", "/bamboo", "com.lanlavex.labs.bamboo").getContext());
        jiraUrl = "http://localhost:" + Main.port(jira) + "/jira";
        bambooUrl = "http://localhost:" + Main.port(bamboo) + "/bamboo";
    }

    @AfterEach
    void stopHosts() throws Exception {
        jira.stop();
        bamboo.stop();
    }

    private static Browser login(String url, String user) throws Exception {
        // The password equals the user name. The query joins with & when the URL already has one,
        // e.g. "...?a=1&os_username=admin&os_password=admin".
        return new Browser().get(url + (url.contains("?") ? "&" : "?") + "os_username=" + user + "&os_password=" + user);
    }

    /** Imports the IdP's metadata and saves the secret key and cookie path, as the README says. */
    private static Browser configure(String base) throws Exception {
        // The admin page's token is read from each response in turn, since every post is given the
        // token from the page just returned.
        Browser admin = login(base + ADMIN_PAGE, "admin");
        // The first post imports the metadata, and the second sets the key and a cookie path of
        // "/" so the cookie reaches every path.
        admin.multipart(base + ADMIN_PAGE, "atlToken", admin.field("atlToken"), "metadataUrl", metadataUrl);
        return admin.multipart(base + ADMIN_PAGE, "atlToken", admin.field("atlToken"), "secretKey", SECRET, "cookPath", "/");
    }

    /** Starts SSO, signs in at the IdP as the user, and posts the IdP's answer, changed, on to the consumer. */
    private static Browser signIn(String base, String user, Browser browser, UnaryOperator<String> change) throws Exception {
        // The redirect's Location is the provider's URL with SAMLRequest and RelayState in the
        // query, as j4 checks.
        browser.get(base + "/plugins/servlet/sso/consumer/redirect?RelayState=" + base + "/browse");
        // A separate browser for the provider, so its cookies stay apart from the host's.
        Browser idpUser = new Browser().get(browser.location);
        // Posts to the same provider URL without its query, sending the form's hidden fields plus
        // the chosen user and email.
        idpUser.post(browser.location.replaceFirst("\\?.*", ""), "SAMLRequest", idpUser.field("SAMLRequest"),
                "RelayState", idpUser.field("RelayState"), "username", user, "email", user + "@example.com");
        // The response is decoded so `change` can edit plain XML, then re-encoded for the
        // consumer.
        String xml = new String(Base64.getDecoder().decode(idpUser.field("SAMLResponse")), StandardCharsets.UTF_8);
        // Posted with the caller's browser, so any cookie the consumer sets lands in that
        // browser's jar.
        return browser.post(base + "/plugins/servlet/globalconsumer", "SAMLResponse", Base64.getEncoder()
                .encodeToString(change.apply(xml).getBytes(StandardCharsets.UTF_8)), "RelayState", idpUser.field("RelayState"));
    }

    private static String ssoUser(Browser browser) {
        String cookie = browser.setCookies.get("atlassian.sso_key");
        // Takes the text before the first ';' of the decrypted cookie as the user.
        return new CookieEncryptionService().decrypt(cookie, SECRET).split(";")[0];
    }

    @Test
    void j1SamlSettingsPageShowsTheStoredRecordToAdminsOnly() throws Exception {
        // An anonymous user and a non-admin both get the same refusal text.
        assertTrue(new Browser().get(jiraUrl + ADMIN_PAGE).body.startsWith("No authenticated for this operation"));
        assertTrue(login(jiraUrl + ADMIN_PAGE, "alice").body.startsWith("No authenticated for this operation"));

        // The second get reads the page again with the logged-in session.
        Browser admin = login(jiraUrl + ADMIN_PAGE, "admin").get(jiraUrl + ADMIN_PAGE);
        assertFalse(admin.field("atlToken").isEmpty());
        // Default values of a fresh record, with the field names as the page uses them.
        assertEquals("error.html", admin.field("erroPage"));
        assertEquals("403.html", admin.field("unauthorizedPage"));
        assertEquals("off", admin.field("ssoOff"));
    }

    @Test
    void j2SavingSettingsNeedsTheTokenAndAMultipartBody() throws Exception {
        Browser admin = login(jiraUrl + ADMIN_PAGE, "admin");
        String token = admin.field("atlToken");

        // Certificate text with armour lines, spaces and CRLF; the page shows just "ABCDEF", so
        // those are all stripped.
        admin.multipart(jiraUrl + ADMIN_PAGE, "atlToken", token, "idpServUrl", "http://idp.test/sso",
                "uploadCert:file", "-----BEGIN CERTIFICATE-----\nAB CD\r\nEF\n-----END CERTIFICATE-----\n");
        assertEquals("http://idp.test/sso", admin.field("idpServUrl"));
        assertTrue(admin.body.contains(">ABCDEF</textarea>"));

        // A wrong token returns an error page, and the stored URL on it is unchanged.
        admin.multipart(jiraUrl + ADMIN_PAGE, "atlToken", "wrong", "idpServUrl", "http://evil.test/sso");
        assertTrue(admin.body.startsWith("Error: not authenticated"));
        assertEquals("http://idp.test/sso", admin.field("idpServUrl"));

        // The right token in a URL-encoded body is still refused, since this page accepts
        // multipart only.
        admin.post(jiraUrl + ADMIN_PAGE, "atlToken", token, "idpServUrl", "http://evil.test/sso");
        assertTrue(admin.body.startsWith("Error: Form must has enctype=multipart/form-data."));
        assertEquals("http://idp.test/sso", admin.field("idpServUrl"));
    }

    @Test
    void j3ImportingIdpMetadataByTextOrUrlFillsTheSettings() throws Exception {
        Browser admin = login(jiraUrl + ADMIN_PAGE, "admin");
        // Fetches the provider's metadata directly to use as the upload text.
        String metadata = IOUtils.toString(new URL(metadataUrl), StandardCharsets.UTF_8);

        // Swaps the provider's SSO URL, e.g. ".../idp/metadata" becomes ".../idp/sso", for another
        // one to show the text was parsed.
        admin.multipart(jiraUrl + ADMIN_PAGE, "atlToken", admin.field("atlToken"),
                "metadataText", metadata.replace(metadataUrl.replace("metadata", "sso"), "http://other.test/sso"));
        assertEquals("http://other.test/sso", admin.field("idpServUrl"));

        admin.multipart(jiraUrl + ADMIN_PAGE, "atlToken", admin.field("atlToken"), "metadataUrl", metadataUrl);
        assertEquals(metadataUrl.replace("metadata", "sso"), admin.field("idpServUrl"));
        // These values come from the host, not the metadata: its consumer URL, "localhost" as the
        // cookie domain and the context path "/jira".
        assertEquals(jiraUrl + "/plugins/servlet/globalconsumer", admin.field("consumUrl"));
        assertEquals("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", admin.field("nameAttr"));
        assertEquals("localhost", admin.field("cookDomain"));
        assertEquals("/jira", admin.field("cookPath"));
        // Cuts away the text around the X509Certificate content to compare it with the page.
        String certificate = metadata.replaceAll(".*<ds:X509Certificate>|</ds:X509Certificate>.*", "");
        assertTrue(admin.body.contains(">" + certificate + "</textarea>"));
        // The page offers a login link whose RelayState is the host's base URL.
        assertTrue(admin.body.contains(jiraUrl + "/plugins/servlet/sso/consumer/redirect?RelayState=" + jiraUrl));
    }

    @Test
    void j4SsoRedirectSendsAnAuthnRequestToTheIdp() throws Exception {
        configure(jiraUrl);
        // No login is needed to start SSO.
        Browser user = new Browser().get(jiraUrl + "/plugins/servlet/sso/consumer/redirect?RelayState=" + jiraUrl + "/browse");

        assertEquals(302, user.status);
        assertTrue(user.location.startsWith(metadataUrl.replace("metadata", "sso") + "?SAMLRequest="), user.location);
        assertTrue(user.location.endsWith("&RelayState=" + jiraUrl + "/browse"), user.location);
        // Takes the SAMLRequest value from the query. It is URL-decoded, base64-decoded and
        // raw-inflated, with `Inflater(true)` meaning no zlib header.
        String request = user.location.replaceAll(".*SAMLRequest=|&.*", "");
        String xml = IOUtils.toString(new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(
                URLDecoder.decode(request, "UTF-8"))), new Inflater(true)), StandardCharsets.UTF_8);
        assertTrue(xml.contains("AssertionConsumerServiceURL=\"" + jiraUrl + "/plugins/servlet/globalconsumer\""), xml);
        // Following the redirect shows the provider's login form.
        assertTrue(new Browser().get(user.location).body.contains("name=\"username\""));

        // Without a RelayState the redirect to the provider still happens.
        Browser withoutRelayState = new Browser().get(jiraUrl + "/plugins/servlet/sso/consumer/redirect");
        assertEquals(302, withoutRelayState.status);
        assertTrue(withoutRelayState.location.startsWith(metadataUrl.replace("metadata", "sso") + "?SAMLRequest="));
    }

    @Test
    void j5ConsumerSetsTheEncryptedCookieForAValidResponseOnly() throws Exception {
        Browser admin = configure(jiraUrl);
        // An unchanged response gives a 302 to the RelayState and a cookie for the user.
        Browser user = signIn(jiraUrl, "alice", new Browser(), xml -> xml);
        assertEquals(302, user.status);
        assertEquals(jiraUrl + "/browse", user.location);
        assertEquals("alice", ssoUser(user));

        // Changing the signed name after signing still redirects, but the cookie is set to
        // "Empty".
        Browser intruder = signIn(jiraUrl, "alice", new Browser(), xml -> xml.replace(">alice<", ">admin<"));
        assertEquals(302, intruder.status);
        assertEquals(jiraUrl + "/browse", intruder.location);
        assertEquals("Empty", intruder.setCookies.get("atlassian.sso_key"));

        // A long name must come back unchanged through the cookie's encryption.
        String longName = "a-user-whose-name-is-long-enough-for-two-lines-of-base64";
        assertEquals(longName, ssoUser(signIn(jiraUrl, longName, new Browser(), xml -> xml)));

        // A RelayState, or a remembered URL, on another site sends the user to the target URL instead.
        Browser away = new Browser();
        // With this remembered-URL cookie, the user lands on the base URL even though RelayState
        // asks for "/browse".
        away.cookies.put("atlassian.sso_req", "http/%%%///elsewhere.test/");
        assertEquals(jiraUrl, signIn(jiraUrl, "alice", away, xml -> xml).location);
        assertEquals("alice", ssoUser(away));
        // An empty response with a RelayState on another site also lands on the base URL.
        assertEquals(jiraUrl, new Browser().post(jiraUrl + "/plugins/servlet/globalconsumer", "SAMLResponse", "",
                "RelayState", "http://elsewhere.test/").location);

        // After the stored certificate is replaced by text that is not a certificate, no sign-in
        // gets a user cookie.
        admin.multipart(jiraUrl + ADMIN_PAGE, "atlToken", admin.field("atlToken"), "uploadCertText", "not-a-certificate");
        Browser unchecked = signIn(jiraUrl, "alice", new Browser(), xml -> xml);
        assertEquals(302, unchecked.status);
        assertEquals("Empty", unchecked.setCookies.get("atlassian.sso_key"));
    }

    @Test
    void j6TestPageLinksChooseTheNameAttribute() throws Exception {
        Browser tester = configure(jiraUrl);
        String token = tester.field("atlToken");
        // The sso.test cookie makes the consumer answer with a test page that lists the response's
        // values.
        tester.cookies.put("sso.test", "true");
        signIn(jiraUrl, "alice", tester, xml -> xml);
        assertTrue(tester.body.contains("NameId: alice"), tester.body);
        String link = jiraUrl + "/plugins/servlet/sso/consumer/conf?nameAttribute=email";
        // The token in the test page's link is the admin page's token, with & escaped as &amp; in
        // the HTML.
        assertTrue(tester.body.contains("href=\"" + link + "&amp;atlToken=" + token + "\""), tester.body);

        // Choosing the name attribute needs both an admin session and the token; either alone is
        // refused.
        assertTrue(new Browser().get(link + "&atlToken=" + token).body.startsWith("No authenticated for this operation"));
        assertTrue(tester.get(link).body.startsWith("No authenticated for this operation"));
        assertEquals(200, tester.get(link + "&atlToken=" + token).status);
        // After email is chosen, the next sign-in's cookie holds the email, not the NameID.
        assertEquals("alice@example.com", ssoUser(signIn(jiraUrl, "alice", new Browser(), xml -> xml)));

        Browser bambooAdmin = login(bambooUrl + SETTINGS, "admin");
        // The /bamboo host has no such servlet, so the path gives 404.
        assertEquals(404, bambooAdmin.get(bambooUrl + "/plugins/servlet/sso/consumer/conf?nameAttribute=email&atlToken="
                + bambooAdmin.field("atlToken")).status);
    }

    @Test
    void j7UpgradeTaskEmptiesTheTableOfAnOlderModelOnly() throws Exception {
        // Seeds one record at model version 2; building a host runs the upgrade task, which
        // empties the table and stores 3.
        MemoryActiveObjects older = new MemoryActiveObjects();
        older.create(SAMLConfigData.class).save();
        older.setModelVersion(ModelVersion.valueOf("2"));
        new PluginHost("Jira", "/jira", JIRA_KEY, older);
        assertEquals(0, older.find(SAMLConfigData.class).length);
        assertEquals("3", older.getModelVersion().toString());

        // At version 3 the task is skipped and the record stays.
        MemoryActiveObjects current = new MemoryActiveObjects();
        current.create(SAMLConfigData.class).save();
        current.setModelVersion(ModelVersion.valueOf("3"));
        new PluginHost("Jira", "/jira", JIRA_KEY, current);
        assertEquals(1, current.find(SAMLConfigData.class).length);
    }

    @Test
    void b1SsoSettingsPageSavesForAdminsAndShowsTheLicenceStatusB7() throws Exception {
        // A non-admin is refused with an access-denied page.
        assertTrue(login(bambooUrl + SETTINGS, "alice").body.contains("Access denied"));

        Browser admin = login(bambooUrl + SETTINGS, "admin");
        assertTrue(admin.body.contains(LICENCE));
        // Posts a URL-encoded form, including an empty IP list and the checkbox value "on".
        admin.post(bambooUrl + SETTINGS, "atlToken", admin.field("atlToken"), "loginUrl", "http://sso.test/login",
                "logoutUrl", "http://sso.test/logout", "excludePath", "/rest", "ipAddresses", "", "authType", "email",
                "timeExpiry", "600", "secureCookies", "on");
        assertTrue(admin.body.contains("Settings saved."));
        admin.get(bambooUrl + SETTINGS);
        assertEquals("http://sso.test/login", admin.field("loginUrl"));
        assertEquals("600", admin.field("timeExpiry"));
        assertTrue(admin.body.contains("value=\"email\" selected"));
        assertTrue(admin.body.contains("name=\"secureCookies\" checked"));

        // An empty expiry is saved as 14400.
        admin.post(bambooUrl + SETTINGS, "atlToken", admin.field("atlToken"), "timeExpiry", "");
        assertEquals("14400", admin.field("timeExpiry"));

        // With a wrong token the body is only the error, and no settings page is shown.
        admin.post(bambooUrl + SETTINGS, "atlToken", "wrong", "loginUrl", "http://evil.test/", "timeExpiry", "1");
        assertEquals("Error: not authenticated", admin.body.trim());
    }

    @Test
    void b2SamlSettingsPageSendsNonAdminsToTheBaseUrl() throws Exception {
        // A non-admin is redirected to the base URL with a trailing slash, not refused.
        Browser alice = login(bambooUrl + ADMIN_PAGE, "alice");
        assertEquals(302, alice.status);
        assertEquals(bambooUrl + "/", alice.location);
        assertEquals(200, login(bambooUrl + ADMIN_PAGE, "admin").status);
    }

    @Test
    void b3ImportFilterAppliesTheUploadedMetadata() throws Exception {
        Browser admin = login(bambooUrl + SETTINGS, "admin");
        // Sets 600 first, so the reset to 14400 after the import is visible.
        admin.post(bambooUrl + SETTINGS, "atlToken", admin.field("atlToken"), "timeExpiry", "600");
        String metadata = IOUtils.toString(new URL(metadataUrl), StandardCharsets.UTF_8);

        // The chained get runs before the `admin.field` argument is evaluated, so the token comes
        // from the page just fetched.
        admin.get(bambooUrl + ADMIN_PAGE).multipart(bambooUrl + ADMIN_PAGE, "atlToken", admin.field("atlToken"),
                "uploadMetadata:file", metadata);
        assertEquals(metadataUrl.replace("metadata", "sso"), admin.field("idpServUrl"));
        assertEquals(bambooUrl + "/plugins/servlet/globalconsumer", admin.field("consumUrl"));
        // The filter, not the page, resets Bamboo's own cookie lifetime.
        assertEquals("14400", admin.get(bambooUrl + SETTINGS).field("timeExpiry"));
        // The import also points the login URL at the SAML redirect with the base URL as
        // RelayState.
        assertEquals(bambooUrl + "/plugins/servlet/sso/consumer/redirect?RelayState=" + bambooUrl, admin.field("loginUrl"));
    }

    @Test
    void b4LoginFilterPassesRequestsThroughWithoutLicence() throws Exception {
        // Signing in as admin through SAML gives a cookie for admin.
        configure(bambooUrl);
        Browser user = signIn(bambooUrl, "admin", new Browser(), xml -> xml);
        assertEquals("admin", ssoUser(user));

        // The next request reaches the catch-all servlet not logged in, and no cookie is set, so
        // the login filter let it through unchanged.
        user.get(bambooUrl + "/browse");
        assertEquals(200, user.status);
        assertEquals("Bamboo: not logged in", user.body.trim());
        assertTrue(user.setCookies.isEmpty(), user.setCookies.toString());
    }

    @Test
    void b5LogoutFilterPassesRequestsThroughWithoutLicence() throws Exception {
        // Saves a logout URL.
        Browser admin = login(bambooUrl + SETTINGS, "admin");
        admin.post(bambooUrl + SETTINGS, "atlToken", admin.field("atlToken"), "logoutUrl", "http://sso.test/logout");

        // The logout path still reaches the catch-all servlet with no redirect, the session stays
        // logged in and the SSO cookie is not cleared.
        admin.get(bambooUrl + "/userLogout.action");
        assertEquals(200, admin.status);
        assertNull(admin.location);
        assertEquals("Bamboo: logged in as admin", admin.body.trim());
        assertFalse(admin.setCookies.containsKey("atlassian.sso_key"));
    }

    @Test
    void b6DiagnosticsShowTheLicenceStatusB7() throws Exception {
        // With an "Empty" cookie, both GET and POST of the problem page show the licence text, and
        // POST also shows an error message.
        Browser user = new Browser();
        user.cookies.put("atlassian.sso_key", "Empty");
        assertTrue(user.get(bambooUrl + "/plugins/servlet/sso/problem").body.contains(LICENCE + "</p>"));
        assertTrue(user.post(bambooUrl + "/plugins/servlet/sso/problem").body.contains("aui-message-error"));
        assertTrue(user.body.contains(LICENCE));
    }
}
