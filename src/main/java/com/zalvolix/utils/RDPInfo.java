/*
 * Immutable record of one server entry: name, instance, port, user name and password, each kept as
 * a string exactly as given to the constructor, with no checks or defaults applied.
 */
package com.zalvolix.utils;

/** One server of a legacy .brdp file. */
public class RDPInfo {

    private final String name;
    private final String instance;
    /**
     * Kept as text, not a number, so no parsing or range check happens here.
     */
    private final String port;
    private final String username;
    /**
     * Held in plain text in memory for as long as the object lives.
     */
    private final String password;

    public RDPInfo(String name, String instance, String port, String username, String password) {
        this.name = name;
        this.instance = instance;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getInstance() {
        return instance;
    }

    public String getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
