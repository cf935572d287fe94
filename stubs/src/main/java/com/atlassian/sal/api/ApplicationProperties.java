/* Stand-in for the host's application properties API (SAL): only the members this project calls. */
package com.atlassian.sal.api;

public interface ApplicationProperties {
    String getDisplayName();
}
