/* Stand-in for the host's plug-in licensing API (UPM): only the members this project calls. */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {
    /** The licence installed for this plug-in, if any. */
    Option<PluginLicense> getLicense();
}
