/* Stand-in for the host's plugin settings API (SAL): only the members this project calls. */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    Object get(String key);

    Object put(String key, Object value);
}
