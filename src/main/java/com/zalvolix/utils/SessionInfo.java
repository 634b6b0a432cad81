package com.zalvolix.utils;

/** One live tunnel of this app: the instance, its SSM session, the local port and who signs in. */
public class SessionInfo {

    private final String target;
    private final String session;
    private final String localPort;
    private final String username;
    private final String password;
    private final String env;

    public SessionInfo(String target, String session, String localPort, String username,
            String password, String env) {
        this.target = target;
        this.session = session;
        this.localPort = localPort;
        this.username = username;
        this.password = password;
        this.env = env;
    }

    public String getTarget() {
        return target;
    }

    public String getSession() {
        return session;
    }

    public String getLocalPort() {
        return localPort;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /** The id of the environment (tab) the session was opened from. */
    public String getEnv() {
        return env;
    }
}
