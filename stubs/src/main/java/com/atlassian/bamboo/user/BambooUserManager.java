/* Stand-in for Bamboo's user API: only the members this project calls. */
package com.atlassian.bamboo.user;

import com.atlassian.user.User;
import com.atlassian.user.search.SearchResult;

public interface BambooUserManager {
    User getUser(String username);

    SearchResult getUsersByEmail(String email);

    BambooUser getBambooUser(String username);
}
