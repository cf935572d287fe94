package com.lanlavex.jira.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.lanlavex.jira.data.PluginDataConfig;

import java.io.InputStream;

import net.java.ao.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrades the Active Objects schema to model version 3. It runs only when the stored version is
 * older than 3. Otherwise it just logs.
 */
public class SAMLConfigDataUpgradeTask001 implements ActiveObjectsUpgradeTask {
    private final static Logger log = LoggerFactory
            .getLogger(SAMLConfigDataUpgradeTask001.class);
    private final PluginDataConfig pluginData;

    public SAMLConfigDataUpgradeTask001(PluginDataConfig pluginData) {
        this.pluginData = pluginData;
    }

    @Override
    public ModelVersion getModelVersion() {
        // Must stay above any version already stored on installed instances, or this task is
        // skipped.
        return ModelVersion.valueOf("3");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects activeObjects) {

        log.warn("Check version before data upgrade");
        // Data is never copied between shapes here. Any value in a column the top-level entity no
        // longer declares is lost.
        if (modelVersion.isOlderThan(getModelVersion())) {
            log.warn("Should be upgraded..");

            log.warn("Starting data migration");
            // drops and recreates the table of the current top-level entity
            activeObjects.migrateDestructively(com.lanlavex.jira.ao.SAMLConfigData.class);
        }
        // This line is logged whether or not the migration ran.
        log.warn("Finished!");

    }

    /**
     * Describes the earlier column shape, with certificate and keys as binary streams. The
     * top-level entity replaced these with unlimited text fields. Since that entity is what gets
     * migrated, the stream columns do not survive the upgrade.
     */
    public interface SAMLConfigData extends Entity {

        /*
         * Getters and setters of login url for SSO
         */
        public void setIDPServerURL(String idpserverurl);

        public String getIDPServerURL();

        /*
         * Audience getters and setters
         */
        public void setAudience(String audience);

        public String getAudience();

        /*
         * Comsumerurl gettter and settters
         */
        public void setConsumerURL(String consumerurl);

        public String getConsumerURL();

        /*
         * Issuerurl getters and setters
         */
        public void setIssuerURL(String issuerurl);

        public String getIssuerURL();

        /*
         * Getters and setters for the name identifier
         */
        public void setNameAttr(String nameattr);

        public String getNameAttr();

        /*
         * Getters and setters for the target Link
         */
        public void setTargetURL(String targeturl);

        public String getTargetURL();

        /*
         * Getters and setters for the unauthorized page
         */
        public void setUnauthorizedPage(String unauthpage);

        public String getUnauthorizedPage();

        /*
         * Getters and setters for the error page
         */
        public void setErrorPage(String errorPage);

        public String getErrorPage();

        /*
         * Getters and setters for the Certificate
         */

        public InputStream getCertificate();

        public void setCertificate(InputStream Cert);

        /*
         * Getters and setters of public key for SSO
         */

        public InputStream getPublicKey();

        public void setPublicKey(InputStream Public);

        /*
         * Getters and setters of private key for SSO
         */

        public InputStream getPrivateKey();

        public void setPrivateKey(InputStream Private);
    }
}
