/*
 * Runs the AWS command-line tool as a child process to look up the caller's identity, list and end
 * active SSM sessions, and open a port-forwarding session. Every call goes through builder, which
 * pins one credential's keys and region into the child's environment. For the short calls, run
 * adds a credential check, a 60-second limit, stdout and stderr draining on Drain threads, and a
 * nonzero-exit message built by friendly. JSON output becomes a JSONObject through object and is
 * read with str, which gives an empty string for absent keys. Caller ARNs are cached per
 * credential in a process-wide concurrent map; callerArn reads it and both identity methods fill
 * it.
 */
package com.zalvolix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/** Enough of the AWS CLI for this single-purpose app. */
final class AwsCli {

    /**
     * Carries a message meant to be shown to the user as is; run builds these from timeouts,
     * missing credentials, a missing CLI and the CLI's stderr.
     */
    static final class AwsException extends Exception {
        AwsException(String message) { super(message); }
    }

    /**
     * One row of describe-sessions output; text fields hold an empty string when the CLI omits
     * them, and started is null when the start date is absent or unparseable.
     */
    record Session(String sessionId, String target, String owner,
                   String status, OffsetDateTime started, String documentName) {}

    /**
     * Upper bound on how long run waits for a CLI call before killing the process;
     * startPortForwarding does not use it.
     */
    private static final long TIMEOUT_SECONDS = 60;

    /** Caller ARNs per credential, memoized for the life of the process. */
    private static final Map<String, String> IDENTITIES = new ConcurrentHashMap<>();

    private AwsCli() {}

    static String callerArn(AppConfig.Credential c) throws AwsException {
        // The cache key pairs the access key id with the secret's hash, so the same id with a
        // different secret gets its own entry; for example, id AKX and a secret hashing to 42 give
        // the key "AKX|42".
        String key = c.accessKeyId + "|" + c.secretAccessKey.hashCode();
        // A hit skips the CLI call entirely; entries never expire, so a cached ARN lasts until the
        // process exits.
        String cached = IDENTITIES.get(key);
        if (cached != null) return cached;
        // On a miss get-caller-identity runs, and a failure throws before anything is stored, so
        // errors are not cached.
        JSONObject out = object(run(c, "sts", "get-caller-identity", "--output", "json"));
        String arn = str(out, "Arn");
        IDENTITIES.put(key, arn);
        return arn;
    }

    /** "Account 123456789012  ·  arn:aws:iam::…" */
    static String describeIdentity(AppConfig.Credential c) throws AwsException {
        // Always calls the CLI rather than the cache, and refreshes the cached ARN using the same
        // key format as callerArn.
        JSONObject out = object(run(c, "sts", "get-caller-identity", "--output", "json"));
        IDENTITIES.put(c.accessKeyId + "|" + c.secretAccessKey.hashCode(), str(out, "Arn"));
        return "Account " + str(out, "Account") + "  ·  " + str(out, "Arn");
    }

    /** Active sessions, optionally narrowed to a target instance or owner. */
    static List<Session> activeSessions(AppConfig.Credential c, String targetFilter, String ownerFilter)
            throws AwsException {
        // Only active sessions are requested, and at most one filter is sent: the target if it is
        // non-blank, otherwise the owner.
        List<String> args = new ArrayList<>(List.of("ssm", "describe-sessions",
                "--state", "Active", "--output", "json"));
        if (targetFilter != null && !targetFilter.isBlank()) {
            args.add("--filters");
            // For example, a target of i-123 adds the argument key=Target,value=i-123.
            args.add("key=Target,value=" + targetFilter);
        } else if (ownerFilter != null && !ownerFilter.isBlank()) {
            args.add("--filters");
            args.add("key=Owner,value=" + ownerFilter);
        }

        // Empty stdout becomes an empty object, so a missing Sessions key yields an empty list
        // rather than an error.
        JSONObject out = object(run(c, args.toArray(String[]::new)));

        List<Session> sessions = new ArrayList<>();
        Object list = out.get("Sessions");
        // A missing or non-array Sessions value also leaves the list empty.
        if (list instanceof JSONArray arr) {
            for (Object o : arr) {
                JSONObject s = (JSONObject) o;
                // The local owner check runs only when targetFilter is non-null; with a null
                // target, the owner filter was already sent to the CLI.
                String owner = str(s, "Owner");
                // Honour the owner filter even if it was not pushed server-side.
                if (targetFilter != null && ownerFilter != null
                        && !ownerFilter.isBlank() && !ownerFilter.equals(owner)) continue;

                // started goes through parseDate, which accepts ISO-8601 text or epoch seconds.
                sessions.add(new Session(
                        str(s, "SessionId"),
                        str(s, "Target"),
                        owner,
                        str(s, "Status"),
                        parseDate(str(s, "StartDate")),
                        str(s, "DocumentName")));
            }
        }
        return sessions;
    }

    static void terminate(AppConfig.Credential c, String sessionId) throws AwsException {
        // The JSON output is not read; a nonzero exit throws through run.
        run(c, "ssm", "terminate-session", "--session-id", sessionId, "--output", "json");
    }

    /** Keep alive: this process is the network client for the duration. */
    static Process startPortForwarding(AppConfig.Credential c, String target, String localPort)
            throws AwsException {
        // Unlike run, this starts the process and returns at once, without the isComplete check,
        // the timeout or stream draining; the tunnel lasts as long as the returned process runs.
        try {
            // Forwards remote port 3389 on the target to localPort on this machine through the
            // named SSM document.
            return builder(c, "ssm", "start-session",
                    "--target", target,
                    "--document-name", "AWS-StartPortForwardingSession",
                    "--parameters", "portNumber=3389,localPortNumber=" + localPort)
                    .start();
        } catch (IOException e) {
            // Any IOException from start() is reported as a missing CLI.
            throw notInstalled();
        }
    }

    // --------------------------------------------------------------------

    /** Build a command with the credentials pinned in its environment. */
    private static ProcessBuilder builder(AppConfig.Credential c, String... subCommand) {
        List<String> cmd = new ArrayList<>();
        // A system property can override the executable; otherwise macOS resolves a full path
        // through Platform.which, and other systems rely on PATH.
        cmd.add(System.getProperty("rackhatch.aws",
                Platform.MAC ? Platform.which("aws") : "aws"));
        cmd.addAll(List.of(subCommand));
        // A null or blank region falls back to us-east-1; a set region is trimmed, so " eu-west-1
        // " becomes eu-west-1.
        String region = c.region == null || c.region.isBlank() ? "us-east-1" : c.region.trim();
        cmd.addAll(List.of("--region", region));

        ProcessBuilder pb = new ProcessBuilder(cmd);
        // Removing the profile and session-token variables inherited from the parent keeps the CLI
        // from mixing another identity or a stale token with the keys pinned below.
        pb.environment().remove("AWS_PROFILE");
        pb.environment().remove("AWS_DEFAULT_PROFILE");
        pb.environment().remove("AWS_SESSION_TOKEN");
        pb.environment().remove("AWS_SECURITY_TOKEN");
        // Keys are trimmed so stray whitespace around a stored key does not end up in the
        // environment.
        pb.environment().put("AWS_ACCESS_KEY_ID", c.accessKeyId.trim());
        pb.environment().put("AWS_SECRET_ACCESS_KEY", c.secretAccessKey.trim());
        // An empty AWS_PAGER turns off the CLI's output pager, so output is never held back
        // waiting on a terminal.
        pb.environment().put("AWS_PAGER", "");

        // On macOS, hand the CLI the tool search path.
        if (Platform.MAC) pb.environment().put("PATH", Platform.toolPath());
        return pb;
    }

    private static String run(AppConfig.Credential c, String... subCommand) throws AwsException {
        // Precondition for every call through run: a non-null credential whose isComplete() is
        // true; otherwise the user is told to fill in Settings.
        if (c == null || !c.isComplete()) {
            throw new AwsException("These AWS credentials have no access key or secret key. "
                    + "Add them under Settings.");
        }

        Process process;
        try {
            process = builder(c, subCommand).start();
        } catch (IOException e) {
            throw notInstalled();
        }

        try {
            process.getOutputStream().close(); // never wait on a prompt
            // Both streams are read on their own threads while the process runs, so a full pipe
            // buffer cannot block the CLI and stall waitFor until the timeout.
            Drain out = new Drain(process.getInputStream());
            Drain err = new Drain(process.getErrorStream());
            out.start();
            err.start();

            // On timeout the process is killed and any partial output is discarded.
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new AwsException("AWS did not answer in time. Check your network connection.");
            }
            // Joining after exit makes sure each Drain has copied everything before text() is
            // read.
            out.join();
            err.join();

            if (process.exitValue() != 0) {
                // On failure only stderr shapes the message; stdout is ignored.
                throw new AwsException(friendly(err.text()));
            }
            return out.text();
        } catch (InterruptedException e) {
            // An interrupt kills the child and restores the thread's interrupt flag so callers
            // further up can still see it.
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new AwsException("Cancelled.");
        } catch (IOException e) {
            // The only IOException source in this block is closing stdin; its message is passed on
            // as is.
            throw new AwsException(e.getMessage());
        }
    }

    /**
     * Returned rather than thrown, so callers write "throw notInstalled()" and the compiler sees
     * the branch end.
     */
    private static AwsException notInstalled() {
        return new AwsException("The AWS CLI (aws) was not found. Install AWS CLI version 2 and "
                + "the Session Manager plugin, then restart RackHatch.");
    }

    /** Turn the CLI's error noise into something worth reading. */
    static String friendly(String stderr) {
        // Null stderr counts as empty; matching is case-insensitive on the whole text, while
        // firstLine keeps the original case of the first non-blank line.
        String text = stderr == null ? "" : stderr.trim();
        String lower = text.toLowerCase();
        String firstLine = text.isEmpty() ? "" : text.lines().filter(l -> !l.isBlank()).findFirst().orElse("").trim();

        // Checks run in this order, and the first match wins: rejected keys, then network, then
        // permission, then the first line as is.
        if (lower.contains("invalidclienttokenid") || lower.contains("signaturedoesnotmatch")
                || lower.contains("unrecognizedclient")) {
            return "AWS did not accept these access keys. Check them under Settings.";
        }
        if (lower.contains("could not connect") || lower.contains("endpointconnectionerror")
                || lower.contains("connect timeout") || lower.contains("name resolution")) {
            return "Could not reach AWS. Check your network connection.";
        }
        if (lower.contains("accessdenied") || lower.contains("not authorized")) {
            // For example, stderr beginning "An error occurred (AccessDenied) when calling" yields
            // the permission sentence followed by that same line.
            return "These AWS credentials are not allowed to do this. " + firstLine;
        }
        // Empty or all-blank stderr gets a generic message.
        return firstLine.isEmpty() ? "The AWS CLI reported an error." : firstLine;
    }

    // --------------------------------------------------------------------

    /** Reads a stream to completion, independently of the process exiting. */
    static final class Drain extends Thread {
        private final InputStream in;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        Drain(InputStream in) {
            this.in = in;
            // A daemon thread, so one stuck on a stream never keeps the JVM from exiting.
            setDaemon(true);
        }

        @Override
        public void run() {
            // try-with-resources closes the stream once it is fully read or reading fails.
            try (InputStream ignored = in) {
                in.transferTo(buffer);
            } catch (IOException ignored) {
                // A stream vanishing means the process died; text() says what was read.
            }
        }

        /**
         * Decodes whatever has been read so far as UTF-8; call it after join for complete output.
         */
        String text() { return buffer.toString(StandardCharsets.UTF_8); }
    }

    private static JSONObject object(String text) throws AwsException {
        String trimmed = text == null ? "" : text.trim();
        // Blank output yields an empty object, so commands with no stdout still succeed.
        if (trimmed.isEmpty()) return new JSONObject();
        try {
            Object parsed = new JSONParser().parse(trimmed);
            // Valid JSON that is not an object, such as an array, falls through to the same error
            // as unparseable text.
            if (parsed instanceof JSONObject o) return o;
        } catch (Exception ignored) {
            // handled below
        }
        throw new AwsException("Unexpected answer from the AWS CLI.");
    }

    private static String str(JSONObject object, String key) {
        Object value = object.get(key);
        // Missing keys and JSON nulls both come back as an empty string; numbers come back in
        // their toString form.
        return value == null ? "" : value.toString();
    }

    private static OffsetDateTime parseDate(String value) {
        // Null or blank gives null rather than throwing.
        if (value == null || value.isBlank()) return null;
        try {
            // First tries ISO-8601 text with an offset.
            return OffsetDateTime.parse(value.trim());
        } catch (Exception ignored) {
            // fall through
        }
        // Fractional seconds are scaled to milliseconds, so "12.5" becomes 12500 ms after the
        // epoch, placed in the system time zone.
        try {
            // Fall back to epoch seconds.
            return OffsetDateTime.ofInstant(
                    Instant.ofEpochMilli((long) (Double.parseDouble(value.trim()) * 1000)),
                    ZoneId.systemDefault());
        } catch (Exception e) {
            // Anything unparseable yields null.
            return null;
        }
    }
}
