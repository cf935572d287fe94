/*
 * Stand-in for the hosts' user directory, permissions and login. The users come from
 * users.properties. As both products do, os_username and os_password on any request put the user
 * into the session under seraph_defaultauthenticator_user; the user APIs read that session.
 */
package stubs.host;

import com.atlassian.bamboo.security.BambooPermissionManager;
import com.atlassian.bamboo.user.BambooAuthenticationContext;
import com.atlassian.bamboo.user.BambooUser;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.user.User;
import com.atlassian.user.search.SearchResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class HostUsers implements Filter, UserManager, BambooAuthenticationContext, BambooPermissionManager,
        BambooUserManager, CrowdService {
    public static final String SESSION_USER = "seraph_defaultauthenticator_user";

    private final Map<String, HostUser> users = new LinkedHashMap<>();
    private final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<>();

    public HostUsers() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = HostUsers.class.getResourceAsStream("/users.properties")) {
            properties.load(in);
        }
        for (String name : properties.stringPropertyNames()) {
            String[] fields = properties.getProperty(name).split(",");
            users.put(name, new HostUser(name, fields[0], Boolean.parseBoolean(fields[1]), fields[2]));
        }
    }

    /** Logs in the user named by os_username and os_password, and keeps the request for the user APIs. */
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HostUser user = users.get(String.valueOf(request.getParameter("os_username")));
        if (user != null && user.password.equals(request.getParameter("os_password"))) {
            request.getSession().setAttribute(SESSION_USER, user);
        }
        currentRequest.set(request);
        try {
            chain.doFilter(request, response);
        } finally {
            currentRequest.remove();
        }
    }

    @Override
    public User getUser() {
        HttpServletRequest request = currentRequest.get();
        HttpSession session = request == null ? null : request.getSession(false);
        Object user = session == null ? null : session.getAttribute(SESSION_USER);
        return user instanceof User ? (User) user : null;
    }

    @Override
    public String getRemoteUsername() {
        User user = getUser();
        return user == null ? null : user.getName();
    }

    @Override
    public boolean isAdmin(String username) {
        HostUser user = users.get(username);
        return user != null && user.admin;
    }

    @Override
    public boolean isSystemAdmin(String username) {
        // Any admin counts as a system admin in this stub, whereas the hosts can grant admin
        // rights without system admin rights.
        return isAdmin(username);
    }

    @Override
    public User getUser(String username) {
        return users.get(username);
    }

    @Override
    public SearchResult getUsersByEmail(String email) {
        List<User> found = new ArrayList<>();
        for (HostUser user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) {
                found.add(user);
            }
        }
        return () -> () -> found;
    }

    @Override
    public BambooUser getBambooUser(String username) {
        return users.get(username);
    }

    @Override
    public UserWithAttributes getUserWithAttributes(String name) {
        return users.get(name);
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }

    static final class HostUser implements User, BambooUser, UserWithAttributes {
        private final String name;
        private final String password;
        private final boolean admin;
        private final String email;

        HostUser(String name, String password, boolean admin, String email) {
            this.name = name;
            this.password = password;
            this.admin = admin;
            this.email = email;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isActive() {
            // Every user here is active, whereas host directories can hold deactivated users for
            // whom this returns false.
            return true;
        }
    }
}
