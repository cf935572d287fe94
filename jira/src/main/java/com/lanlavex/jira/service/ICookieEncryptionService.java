/*
 * Contract for reversible string encryption in which each call names the secret key to use.
 */
package com.lanlavex.jira.service;

public interface ICookieEncryptionService {
    
    String encrypt(String stringToEncrypt, String secretKey) throws EncryptionException;
    
    String decrypt(String stringToDecrypt, String secretKey) throws EncryptionException;
}
