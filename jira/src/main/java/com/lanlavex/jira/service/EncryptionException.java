/*
 * Unchecked exception carrying a message and the cause of an encryption or decryption failure.
 */
package com.lanlavex.jira.service;

public class EncryptionException extends RuntimeException {

    public EncryptionException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
