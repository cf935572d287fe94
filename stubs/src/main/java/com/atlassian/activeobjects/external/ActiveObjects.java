/* Stand-in for the host's Active Objects API: only the members this project calls. */
package com.atlassian.activeobjects.external;

import net.java.ao.Entity;

public interface ActiveObjects {
    <T extends Entity> T create(Class<T> type);

    <T extends Entity> T[] find(Class<T> type);

    void delete(Entity... entities);

    /** Drops the tables of the given entities and creates them anew, empty. */
    void migrateDestructively(Class<? extends Entity>... entities);
}
