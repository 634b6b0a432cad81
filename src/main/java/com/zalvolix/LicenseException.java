package com.zalvolix;

/** A refusal from the licence server, or a licence token that cannot be trusted. */
final class LicenseException extends Exception {

    /** The HTTP status of the server's answer; 0 when the refusal did not come from the server. */
    final int status;
    /** The server's machine-readable reason, for example "invalid_token". */
    final String code;

    LicenseException(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }
}
