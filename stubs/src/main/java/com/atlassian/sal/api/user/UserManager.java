/* Stand-in for the host's user API (SAL): only the members this project calls. */
package com.atlassian.sal.api.user;

public interface UserManager {
    /** The name of the user logged in on the current request, or null. */
    String getRemoteUsername();

    boolean isAdmin(String username);
}
