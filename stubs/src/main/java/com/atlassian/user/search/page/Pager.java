/* Stand-in for the host's user search API: only the members this project calls. */
package com.atlassian.user.search.page;

import java.util.List;

public interface Pager {
    List getCurrentPage();
}
