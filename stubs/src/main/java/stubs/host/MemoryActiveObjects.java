/*
 * Stand-in for the host's Active Objects: a table per entity name, rows in memory. Each row is
 * handed out as a proxy of the entity interface with an ID; setters take effect on save().
 */
package stubs.host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ModelVersion;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.java.ao.Entity;

public class MemoryActiveObjects implements ActiveObjects {
    private final Map<String, Map<Integer, Map<String, Object>>> tables = new HashMap<>();
    private int nextId = 1;
    /** The schema's model version as stored for the plug-in; 0 before any upgrade task ran. */
    private ModelVersion modelVersion = ModelVersion.valueOf("0");

    public synchronized ModelVersion getModelVersion() {
        return modelVersion;
    }

    public synchronized void setModelVersion(ModelVersion modelVersion) {
        this.modelVersion = modelVersion;
    }

    @Override
    public synchronized <T extends Entity> T create(Class<T> type) {
        // One counter serves every table here, so an ID never repeats across entity types, whereas
        // Active Objects numbers each table's rows on its own.
        int id = nextId++;
        table(type).put(id, new HashMap<String, Object>());
        return row(type, id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Entity> T[] find(Class<T> type) {
        Integer[] ids = table(type).keySet().toArray(new Integer[0]);
        T[] rows = (T[]) Array.newInstance(type, ids.length);
        for (int i = 0; i < ids.length; i++) {
            rows[i] = row(type, ids[i]);
        }
        return rows;
    }

    @Override
    public synchronized void delete(Entity... entities) {
        for (Entity entity : entities) {
            for (Map<Integer, Map<String, Object>> table : tables.values()) {
                table.remove(entity.getID());
            }
        }
    }

    @Override
    @SafeVarargs
    public final synchronized void migrateDestructively(Class<? extends Entity>... entities) {
        for (Class<? extends Entity> type : entities) {
            table(type).clear();
        }
    }

    private Map<Integer, Map<String, Object>> table(Class<?> type) {
        return tables.computeIfAbsent(type.getSimpleName(), name -> new LinkedHashMap<>());
    }

    private <T extends Entity> T row(Class<T> type, int id) {
        Map<String, Object> changes = new HashMap<>();
        Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            String name = method.getName();
            synchronized (MemoryActiveObjects.this) {
                Map<String, Object> values = table(type).getOrDefault(id, new HashMap<String, Object>());
                if (name.equals("getID") || name.equals("hashCode")) {
                    return id;
                } else if (name.equals("equals")) {
                    // Two proxies of the same row are unequal here, whereas Active Objects treats
                    // entities of one type and ID as equal.
                    return self == args[0];
                } else if (name.equals("toString")) {
                    return type.getSimpleName() + "#" + id;
                } else if (name.equals("save")) {
                    values.putAll(changes);
                    changes.clear();
                    return null;
                } else if (name.startsWith("set")) {
                    changes.put(name.substring(3), args[0]);
                    return null;
                }
                String column = name.substring(name.startsWith("is") ? 2 : 3);
                return changes.containsKey(column) ? changes.get(column) : values.get(column);
            }
        });
        return type.cast(proxy);
    }
}
