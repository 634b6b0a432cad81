package com.zalvolix.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Reads the files of the app's earlier versions from the working directory: the configuration
 * file with the two AWS access keys, and the server lists {@code <group>.brdp}.
 */
public class Utils {

    /** The legacy configuration file: {"dev": {...}, "prod": {...}} with accessKeyId, secretAccessKey, region. */
    public static final String CONFIGURATION_FILE = "configuration.json";

    /** The access key of the development and staging servers, or null when there is none. */
    public static AWSConfig devAWSConfig;
    /** The access key of the production servers, or null when there is none. */
    public static AWSConfig prodAWSConfig;

    private Utils() {
    }

    /** Loads {@link #devAWSConfig} and {@link #prodAWSConfig}; both stay null without a readable file. */
    public static void fetchConfiguration() {
        devAWSConfig = null;
        prodAWSConfig = null;
        Object root = read(new File(CONFIGURATION_FILE));
        if (root instanceof JSONObject json) {
            devAWSConfig = awsConfig(json.get("dev"));
            prodAWSConfig = awsConfig(json.get("prod"));
        }
    }

    /**
     * The servers of {@code group}.brdp (dev, staging or prod): a JSON array of objects with
     * name, instance, port, username and password. Null when there is no readable file.
     */
    public static ArrayList<RDPInfo> fetchRDPInfo(String group) {
        Object root = read(new File(group + ".brdp"));
        if (!(root instanceof JSONArray array)) {
            return null;
        }
        ArrayList<RDPInfo> servers = new ArrayList<>();
        for (Object item : array) {
            if (item instanceof JSONObject o) {
                servers.add(new RDPInfo(str(o, "name"), str(o, "instance"), str(o, "port"),
                        str(o, "username"), str(o, "password")));
            }
        }
        return servers;
    }

    private static AWSConfig awsConfig(Object value) {
        return value instanceof JSONObject o
                ? new AWSConfig(str(o, "accessKeyId"), str(o, "secretAccessKey"), str(o, "region"))
                : null;
    }

    private static Object read(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            return new JSONParser().parse(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static String str(JSONObject o, String key) {
        Object value = o.get(key);
        return value == null ? null : value.toString();
    }
}
