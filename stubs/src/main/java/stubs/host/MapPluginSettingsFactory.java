/* Stand-in for the host's plugin settings store: one map per host, kept in memory. */
package stubs.host;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MapPluginSettingsFactory implements PluginSettingsFactory {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    @Override
    public PluginSettings createGlobalSettings() {
        return new PluginSettings() {
            @Override
            public Object get(String key) {
                return values.get(key);
            }

            @Override
            public Object put(String key, Object value) {
                // Keeps any value; SAL rejects types other than String, List, Map, Properties.
                return value == null ? values.remove(key) : values.put(key, value);
            }
        };
    }
}
