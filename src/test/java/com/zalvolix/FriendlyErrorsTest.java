/*
 * Checks FriendlyErrors, which turns exceptions or error texts into short messages. explain
 * classifies a type name and message into a title and message. forLine gives one line and
 * forDialog a title, a blank line and the rest.
 */
package com.zalvolix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

class FriendlyErrorsTest {

    @Test
    void explainsTheProblemsThisProgramMeets() {
        // A missing aws executable shows as an IOException whose text has error=2.
        assertEquals("The AWS CLI is missing", FriendlyErrors.explain("IOException",
                "Cannot run program \"aws\": error=2, No such file or directory", "").title());
        // AWS's own AccessDeniedException is a refusal, not a file problem.
        assertEquals("AWS refused the request", FriendlyErrors.explain("Command error",
                "An error occurred (AccessDeniedException) when calling the StartSession operation", "").title());
        // Null message and detail still yield a title and a non-empty message.
        FriendlyErrors.Explanation unknown = FriendlyErrors.explain("IllegalStateException", null, null);
        assertEquals("Something went wrong", unknown.title());
        assertFalse(unknown.message().isEmpty());
    }

    @Test
    void oneLineUnwrapsAndNeverSaysNull() {
        // forLine looks through ExecutionException to the cause's own message.
        assertEquals("These AWS credentials are not allowed.", FriendlyErrors.forLine(
                new ExecutionException(new AwsCli.AwsException("These AWS credentials are not allowed."))));
        // An exception with no message must not print the word null.
        String line = FriendlyErrors.forLine(new NullPointerException());
        assertFalse(line.contains("null"), line);
        assertFalse(FriendlyErrors.forLine(null).isEmpty());
        // A local time-out is not a network problem.
        assertEquals("Windows did not answer in time.",
                FriendlyErrors.forLine(new IOException("Windows did not answer in time.")));
        // A file-system AccessDeniedException on a local path is a file problem, unlike AWS's
        // error of the same name.
        assertTrue(FriendlyErrors.forDialog(new AccessDeniedException("/x/settings.json"))
                .startsWith("A file could not be used\n\n"));
    }
}
