/* Stand-in for the host's user search API: only the members this project calls. */
package com.atlassian.user.search;

import com.atlassian.user.search.page.Pager;

public interface SearchResult {
    Pager pager();
}
