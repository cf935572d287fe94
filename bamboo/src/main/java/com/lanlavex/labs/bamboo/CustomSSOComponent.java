/*
 * Declares the SSO component's name, license validation and expiry check operations.
 */
package com.lanlavex.labs.bamboo;

public interface CustomSSOComponent
{
    String getName();
    
    String validateLicense();
	  
    String checkExpiryDate();
}
