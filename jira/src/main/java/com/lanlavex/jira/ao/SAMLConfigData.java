package com.lanlavex.jira.ao;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

/**
 * Active Objects entity holding the SAML settings. Changing, adding or removing a getter changes
 * the table's columns, so existing rows need an upgrade task such as SAMLConfigDataUpgradeTask001.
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
	 * Getters and setters for the Error page
	 */

    public void setErrorPage(String errorPage);

    public String getErrorPage();

    /**
     * UNLIMITED maps this column to an unbounded text type. Without it the column gets the default
     * bounded string length, and a long PEM certificate would not fit.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getCertificateAsText();

    public void setCertificateAsText(String certificateAsText);
    
    /**
     * Unbounded because a full metadata document is stored here. Only the URL below keeps the
     * default bounded length.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getMetadataText();

    public void setMetadataText(String metadataText);
    
    public String getMetadataUrl();

    public void setMetadataUrl(String metadataUrl);

    @StringLength(StringLength.UNLIMITED)    
    public String getMetadataType();

    public void setMetadataType(String metadataType);
    
    /**
     * Left unbounded like the other long text fields.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getSecretKey();

    public void setSecretKey(String secretKey);
    
    /**
     * Stored as text, not a boolean column.
     */
    public void setSsoOff(String ssoOff);

    public String getSsoOff();
}
