/* Stand-in for Bamboo's user API: this project only checks it for null. */
package com.atlassian.bamboo.user;

public interface BambooUser {
}
