package com.lanlavex.jira.service;

public class EncryptionException extends RuntimeException {

    public EncryptionException(String buildName, Throwable throwable) {
        super(buildName, throwable);
    }
}
