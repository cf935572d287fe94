/*
 * Builds the SSO component's display name and turns the plugin license state from the license
 * manager into a user-facing message. validateLicense returns an empty string when a license is
 * defined and no problem is found. It returns an error text for a matched license error or an
 * invalid license, and a separate text when no license is defined. checkExpiryDate returns an
 * empty string.
 */
package com.lanlavex.labs.bamboo;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

public class CustomSSOComponentImpl implements CustomSSOComponent
{
    private final ApplicationProperties applicationProperties;
    private final PluginLicenseManager licenseManager;
 
    public CustomSSOComponentImpl(ApplicationProperties applicationProperties, PluginLicenseManager licenseManager)
    {
        this.applicationProperties = applicationProperties;
        this.licenseManager = licenseManager;
    }
 
    /**
     * With display name "Bamboo" this yields "custom-SSO:Bamboo"; with no application properties
     * only the prefix is returned.
     */
    public String getName()
    {
        if(null != applicationProperties)
        {
            return "custom-SSO:" + applicationProperties.getDisplayName();
        }
        
        return "custom-SSO:";
    }
    
	public String validateLicense() {
		
		  String licenseMessage = "";
		  
		  // An undefined license option skips the loop and reaches the final not-defined message.
		  if (licenseManager.getLicense().isDefined()) {
		    for (PluginLicense pluginLicense : licenseManager.getLicense()) {
		      // A license carrying an error returns at the end of this block whatever the error
		      // is; an error other than the four matched below leaves the message empty.
		      if (pluginLicense.getError().isDefined()) {
		    	  
		        if (((LicenseError)pluginLicense.getError().get()).equals(LicenseError.EXPIRED)) {
		          licenseMessage = licenseMessage + "Global SSO Invalid license: Your evaluation license of Global SSO expired. Please use the 'Buy' button to purchase a new license.";
		        }else if (((LicenseError)pluginLicense.getError().get()).equals(LicenseError.TYPE_MISMATCH)) {
		          // The license type appears twice in the text: once as the type that does not
		          // match and once as the type to obtain.
		          licenseMessage = licenseMessage + "Global SSO Invalid license: Your Global SSO license does not match the " + pluginLicense
		            .getLicenseType().toString() + " license on this Bamboo installation. Please get a " + pluginLicense
		            .getLicenseType().toString() + " license for Global SSO and try again.";
		        }else if (((LicenseError)pluginLicense.getError().get()).equals(LicenseError.USER_MISMATCH)) {
		          licenseMessage = licenseMessage + "Global SSO Invalid license: Your Global SSO is only licensed for " + pluginLicense
		            .getMaximumNumberOfUsers() + " users. Your Bamboo installation requires a license for another limit users. Please get a Global SSO license for correct count of users and try again.";
		        }
		        else if (((LicenseError)pluginLicense.getError().get()).equals(LicenseError.VERSION_MISMATCH)) {
			          licenseMessage = licenseMessage + "Global SSO Invalid license: Your license for maintenance of Global SSO is not valid for version X.Y.Z. Please use the 'Renew' button to renew your Global SSO license.";
			    }		        

		        return licenseMessage;
		      }if ((!pluginLicense.isValid())) {
		        return "There is a problem with your license!";
		      }
		    }
		    
		    // Reached when the defined license has no error and is valid, so the message is still
		    // empty.
		    return licenseMessage;
		  }
		  
		  return "Global SSO License Is Not Defined!";
		
	}
	
	public String checkExpiryDate(){
		String licenseMessage = "";
		return licenseMessage;
	}
}
