/*
 * Checks two AwsCli behaviours without reaching AWS. friendly turns raw AWS CLI error output into
 * one readable line. callerArn refuses a credential with a blank secret before any call is made.
 * Both tests use only static methods, so they need no window or stub programs.
 */
package com.zalvolix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AwsCliTest {

    @Test
    void cliErrorsBecomeReadableMessages() {
        // The endpoint-connection text maps to a fixed network sentence, and none of the URL is
        // kept.
        assertEquals("Could not reach AWS. Check your network connection.", AwsCli.friendly(
                "Could not connect to the endpoint URL: \"https://sts.us-east-1.amazonaws.com/\""));
        // As asserted, leading blank lines are skipped and the first non-blank line follows a
        // permission sentence.
        assertEquals("These AWS credentials are not allowed to do this. "
                + "An error occurred (AccessDeniedException) when calling the StartSession operation: no",
                AwsCli.friendly("\n\nAn error occurred (AccessDeniedException) when calling the StartSession operation: no\n"));
        // Text with no known pattern keeps only its first non-blank line; the later line is
        // dropped.
        assertEquals("Unknown options: --bogus", AwsCli.friendly("\nUnknown options: --bogus\nmore"));
        // Null output still yields a generic sentence rather than an exception.
        assertEquals("The AWS CLI reported an error.", AwsCli.friendly(null));
    }

    @Test
    void credentialsWithoutASecretAreNotSentToAws() {
        AppConfig.Credential cred = new AppConfig.Credential();
        cred.accessKeyId = "AKIATESTKEY000000001";
        // A secret of one space counts as missing, as the asserted message shows.
        cred.secretAccessKey = " ";
        assertTrue(assertThrows(AwsCli.AwsException.class, () -> AwsCli.callerArn(cred))
                .getMessage().startsWith("These AWS credentials have no access key or secret key."));
    }
}
