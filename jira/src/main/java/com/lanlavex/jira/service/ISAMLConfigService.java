/*
 * Contract for creating, reading and deleting stored SAML configuration records.
 */
package com.lanlavex.jira.service;

import com.lanlavex.jira.ao.SAMLConfigData;

import java.util.List;

public interface ISAMLConfigService {
    SAMLConfigData init();

    void deleteAll();

    SAMLConfigData getFirst();

    List<SAMLConfigData> getAll();
}
