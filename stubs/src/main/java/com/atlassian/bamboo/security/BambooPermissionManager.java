/* Stand-in for Bamboo's permission API: only the members this project calls. */
package com.atlassian.bamboo.security;

public interface BambooPermissionManager {
    boolean isAdmin(String username);

    boolean isSystemAdmin(String username);
}
