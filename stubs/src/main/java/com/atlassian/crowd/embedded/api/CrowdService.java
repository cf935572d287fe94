/* Stand-in for the host's user directory API (Crowd): only the members this project calls. */
package com.atlassian.crowd.embedded.api;

public interface CrowdService {
    UserWithAttributes getUserWithAttributes(String name);
}
