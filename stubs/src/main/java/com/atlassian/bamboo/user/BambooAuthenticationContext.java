/* Stand-in for Bamboo's user API: only the members this project calls. */
package com.atlassian.bamboo.user;

import com.atlassian.user.User;

public interface BambooAuthenticationContext {
    /** The user logged in on the current request, or null. */
    User getUser();
}
