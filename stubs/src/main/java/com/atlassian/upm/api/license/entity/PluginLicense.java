/* Stand-in for the host's plug-in licensing API (UPM): only the members this project calls. */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    Option<LicenseError> getError();

    String getLicenseType();

    int getMaximumNumberOfUsers();

    boolean isValid();
}
