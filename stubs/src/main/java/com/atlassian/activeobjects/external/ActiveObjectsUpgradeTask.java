/* Stand-in for the host's Active Objects API: only the members this project calls. */
package com.atlassian.activeobjects.external;

public interface ActiveObjectsUpgradeTask {
    /** The model version that the schema has once this task has run. */
    ModelVersion getModelVersion();

    void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}
