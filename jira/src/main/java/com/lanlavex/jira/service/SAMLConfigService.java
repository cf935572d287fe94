/*
 * Keeps SAML configuration records in Active Objects. init creates a new record, getFirst returns
 * the first one find yields or null when none exist, getAll lists them, and deleteAll removes each
 * one. Store failures in deleteAll and getFirst are rethrown as IllegalStateException, while
 * getAll lets them pass unwrapped.
 */
package com.lanlavex.jira.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.lanlavex.jira.ao.SAMLConfigData;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SAMLConfigService implements ISAMLConfigService {
    private final ActiveObjects ao;

    public SAMLConfigService(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public SAMLConfigData init() {
        return ao.create(SAMLConfigData.class);
    }

    @Override
    public void deleteAll() {
        try {
            for (SAMLConfigData f : ao.find(SAMLConfigData.class)) {
                ao.delete(f);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Failed to delete the SAML settings", e);
        }
    }

    @Override
    public SAMLConfigData getFirst() {
        try {
            for (SAMLConfigData f : ao.find(SAMLConfigData.class)) {
                // Returns on the first iteration. find is given no query, so no ordering is
                // requested and the store decides which record comes first.
                return f;
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to read the SAML settings", e);
        }
    }

    @Override
    public List<SAMLConfigData> getAll() {
        final SAMLConfigData[] configData = ao.find(SAMLConfigData.class);
        return configData != null ? Arrays.asList(configData) : Collections.emptyList();
    }
}
