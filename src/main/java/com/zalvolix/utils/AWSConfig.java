/*
 * Immutable holder of one access key ID, its secret access key and a region, set once by the
 * constructor and only read through getters; nothing here checks or changes the values.
 */
package com.zalvolix.utils;

/** One AWS access key of the legacy configuration file. */
public class AWSConfig {

    private final String accessKeyID;
    private final String secretAccessKey;
    private final String region;

    public AWSConfig(String accessKeyID, String secretAccessKey, String region) {
        this.accessKeyID = accessKeyID;
        this.secretAccessKey = secretAccessKey;
        this.region = region;
    }

    public String getAccessKeyID() {
        return accessKeyID;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public String getRegion() {
        return region;
    }
}
