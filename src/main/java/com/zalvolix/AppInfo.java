package com.zalvolix;

/** Public identity of the application. */
final class AppInfo {
    static final String NAME = "RackHatch";
    static final String COMPANY = "Northwind Software";
    static final String TAGLINE = "Remote Desktop for Amazon EC2, simplified.";
    static final String SUPPORT_EMAIL = "support@vendor.example";
    static final String TRADEMARKS = "Amazon Web Services, AWS and Amazon EC2 are trademarks of Amazon.com, "
            + "Inc. or its affiliates. Microsoft, Windows and Remote Desktop are trademarks of the "
            + "Microsoft group of companies. RackHatch is not affiliated with or endorsed by Amazon "
            + "or Microsoft.";

    /** Activation server. Overridable with the rackhatch.licenseApi system property. */
    private static final String LICENSE_API = "https://activation.example/api";

    /**
     * When the system property is set it wins, and it is read again on every call.
     */
    static String licenseApi() {
        return System.getProperty("rackhatch.licenseApi", LICENSE_API);
    }

    /** Base64 public key that license token payloads are verified against. */
    static String LICENSE_PUBLIC_KEY = "ISHHfWLo4aNGDHIl7P0uRCy2HRMChrX9VRaRV7pAHC8=";

    /**
     * The class holds constants only and is never instantiated.
     */
    private AppInfo() {
    }
}
