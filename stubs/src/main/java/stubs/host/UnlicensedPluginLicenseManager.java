/* Stand-in for the host's plug-in licensing (UPM): no licence is installed, always. */
package stubs.host;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class UnlicensedPluginLicenseManager implements PluginLicenseManager {
    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
