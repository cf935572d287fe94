/*
 * Sends HTTP requests through `HttpURLConnection` for the tests and keeps a cookie jar between
 * calls. Each call sends the jar, then records the status, Location header, the cookies the
 * response set and the body, updating the jar. The methods return this, so calls chain, and
 * `field` reads values from the last body.
 */
package com.lanlavex.example;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/** A user's browser for one host: keeps that host's cookies, follows no redirects. */
class Browser {
    /**
     * Sent as one Cookie header in insertion order; tests may put entries directly to send chosen
     * cookies.
     */
    final Map<String, String> cookies = new LinkedHashMap<>();
    /**
     * These fields, with `setCookies`, describe only the latest response and are overwritten by
     * each send.
     */
    int status;
    String location;
    String body;
    /** The cookies that the last response set. */
    Map<String, String> setCookies;

    Browser get(String url) throws IOException {
        return send(url, null, null);
    }

    /** Posts a URL-encoded form of name, value pairs. */
    Browser post(String url, String... form) throws IOException {
        // Arguments alternate name, value. Names go out as given and values are UTF-8 URL-encoded,
        // e.g. ("a", "x y") gives "a=x+y". An odd count throws on the missing value.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        return send(url, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Posts multipart/form-data; a name ending in ":file" sends its value as an uploaded file. */
    Browser multipart(String url, String... form) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < form.length; i += 2) {
            // "uploadCert:file" gives the part name "uploadCert" and the file name
            // "uploadCert.xml"; other names get no filename.
            String name = form[i].replace(":file", "");
            String file = form[i].endsWith(":file") ? "; filename=\"" + name + ".xml\"" : "";
            // Values are written raw between boundaries, so a value containing "--XyZ" would split
            // the part.
            body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + name + "\"" + file + "\r\n\r\n" + form[i + 1]
                    + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.write("--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        return send(url, "multipart/form-data; boundary=XyZ", body.toByteArray());
    }

    /** The value of the first hidden or text input with that name on the page. */
    String field(String name) {
        // Needs `name="..."` directly followed by `value="..."` with one space between. The name
        // is put into the regex unquoted, and null means no match in the last body.
        Matcher matcher = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(body);
        // Only `&amp;` is unescaped, which turns links in hidden fields back into usable query
        // strings.
        return matcher.find() ? matcher.group(1).replace("&amp;", "&") : null;
    }

    private Browser send(String url, String contentType, byte[] content) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects stay unfollowed so tests can check the 302 and its Location themselves.
        connection.setInstanceFollowRedirects(false);
        StringBuilder cookie = new StringBuilder();
        cookies.forEach((name, value) -> cookie.append(cookie.length() == 0 ? "" : "; ").append(name).append('=').append(value));
        connection.setRequestProperty("Cookie", cookie.toString());
        if (content != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(content);
            }
        }
        // Opens the connection and sends the request here, after the headers and body are set.
        status = connection.getResponseCode();
        location = connection.getHeaderField("Location");
        // Replaced on every response, so a test sees only the cookies this response set.
        setCookies = new LinkedHashMap<>();
        List<String> headers = connection.getHeaderFields().get("Set-Cookie");
        for (String header : headers == null ? Collections.<String>emptyList() : headers) {
            // Keeps only the name=value before the first ';'. A value may contain '=' since only
            // the first one splits.
            String pair = header.split(";")[0];
            String name = pair.substring(0, pair.indexOf('='));
            String value = pair.substring(pair.indexOf('=') + 1);
            setCookies.put(name, value);
            // An empty value or Max-Age=0 drops the cookie from the jar, but `setCookies` still
            // records it.
            if (value.isEmpty() || header.contains("Max-Age=0")) {
                cookies.remove(name);
            } else {
                cookies.put(name, value);
            }
        }
        // Responses of 400 and above carry their body on the error stream, which can be null and
        // then gives an empty body.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
        return this;
    }
}
