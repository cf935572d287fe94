/* Stand-in for the host's user API: only the members this project calls. */
package com.atlassian.user;

import java.security.Principal;

public interface User extends Principal {
}
