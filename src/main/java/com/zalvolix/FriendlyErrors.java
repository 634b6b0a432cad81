package com.zalvolix;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

/**
 * Turns what went wrong into words for people: a title, one plain sentence and what to do about
 * it. Never returns null, never throws, and never logs or writes to System.err, since the
 * ErrorCollector calls it for everything it collects.
 */
final class FriendlyErrors {

    /** What the user reads: a short title, the problem in one or two sentences, and a hint (may be empty). */
    record Explanation(String title, String message, String hint) {}

    /**
     * One known kind of problem, matched against the title, message and details together. A null
     * message keeps the original message.
     */
    private record Rule(Pattern match, String title, String message, String hint) {}

    /** Checked in order; the first that matches decides. Files come before AWS's own "AccessDenied". */
    private static final List<Rule> RULES = List.of(
            new Rule(Pattern.compile("cannot run program \"[^\"]*aws[^\"]*\"|aws cli \\(aws\\) was not found|aws: (command )?not found"),
                    "The AWS CLI is missing",
                    "RackHatch needs the AWS CLI to open tunnels to your servers, and it was not found.",
                    "Install AWS CLI version 2 and the Session Manager plugin, then restart RackHatch."),
            new Rule(Pattern.compile("sessionmanagerplugin is not found|session manager plugin"),
                    "The Session Manager plugin is missing",
                    "The AWS CLI needs the Session Manager plugin to open port forwarding sessions.",
                    "Install the Session Manager plugin for the AWS CLI, then try again."),
            new Rule(Pattern.compile("invalidclienttokenid|signaturedoesnotmatch|unrecognizedclient|did not accept these access keys"),
                    "AWS did not accept the access keys",
                    "AWS refused the access key or secret key of these credentials.",
                    "Check the access key and secret key under Settings \u203a AWS credentials."),
            new Rule(Pattern.compile("expiredtoken|token (has )?expired"),
                    "The AWS credentials have expired",
                    "AWS says the credentials have expired.",
                    "Create new access keys in AWS and enter them under Settings."),
            new Rule(Pattern.compile("targetnotconnected"),
                    "The server is not reachable",
                    "The instance is not connected to AWS Systems Manager, or it is stopped.",
                    "Check that the instance is running and that the SSM agent is online."),
            new Rule(Pattern.compile("java\\.nio\\.file\\.accessdenied|accessdeniedexception: [a-z]?:?[\\\\/]|permission denied|read-only file system"),
                    "A file could not be used",
                    "RackHatch is not allowed to write or read one of its files.",
                    "Check that your user may write to the RackHatch data folder, and that the file is not in use."),
            new Rule(Pattern.compile("nosuchfileexception|filenotfoundexception|no such file"),
                    "A file was not found",
                    "A file RackHatch needed was not there.",
                    "Check that the file still exists and try again."),
            new Rule(Pattern.compile("no space left|disk full"),
                    "The disk is full",
                    "There is no room left on the disk to save the file.",
                    "Free some disk space and try again."),
            new Rule(Pattern.compile("accessdenied|not authorized|unauthorizedoperation"),
                    "AWS refused the request",
                    null,
                    "Ask your AWS administrator to allow Systems Manager sessions for these credentials."),
            new Rule(Pattern.compile("licenseexception|licen[cs]e server|activation"),
                    "License problem",
                    null,
                    "Open License & Subscription to sign in again or check your plan."),
            new Rule(Pattern.compile("could not connect|could not reach|endpointconnectionerror|unknownhostexception"
                            + "|connectexception|connection refused|connect timeout|timed out|httptimeoutexception"
                            + "|name resolution|network is unreachable"),
                    "No connection",
                    "RackHatch could not reach the server it needed.",
                    "Check your network connection and try again."),
            new Rule(Pattern.compile("outofmemoryerror"),
                    "Out of memory",
                    "RackHatch ran out of memory.",
                    "Close RackHatch and start it again."));

    private FriendlyErrors() {
    }

    /** Explains one collected problem: its title (often an exception name), message and details. */
    static Explanation explain(String title, String message, String details) {
        String shownTitle = title == null || title.isBlank() ? "Error" : title.trim();
        String shownMessage = message == null ? "" : message.trim();
        try {
            String all = (shownTitle + "\n" + shownMessage + "\n" + (details == null ? "" : details))
                    .toLowerCase(Locale.ROOT);
            for (Rule rule : RULES) {
                if (rule.match().matcher(all).find()) {
                    String text = rule.message() != null || shownMessage.isEmpty()
                            ? (rule.message() != null ? rule.message() : rule.title() + ".")
                            : shownMessage;
                    return new Explanation(rule.title(), text, rule.hint());
                }
            }
        } catch (RuntimeException ignored) {
            // Falls through to the general explanation below.
        }
        boolean technical = shownTitle.endsWith("Exception") || shownTitle.endsWith("Error")
                || shownTitle.endsWith("Throwable");
        return new Explanation(technical ? "Something went wrong" : shownTitle,
                shownMessage.isEmpty() ? "RackHatch ran into an unexpected problem." : shownMessage,
                technical ? "If it keeps happening, copy the error report and send it to " + AppInfo.SUPPORT_EMAIL + "." : "");
    }

    /** One short sentence for a toast, status line or form footer. */
    static String forLine(Throwable error) {
        Throwable t = unwrap(error);
        if (t == null) {
            return "Something went wrong.";
        }
        String message = t.getMessage() == null ? "" : t.getMessage().trim();
        // These messages are already written for people.
        if ((t instanceof AwsCli.AwsException || t instanceof LicenseException) && !message.isEmpty()) {
            return message;
        }
        return explain(t.getClass().getSimpleName(), message, causes(t)).message();
    }

    /** Plain multi-line text for a message dialog: what happened, and what to do about it. */
    static String forDialog(Throwable error) {
        Throwable t = unwrap(error);
        if (t instanceof AwsCli.AwsException || t instanceof LicenseException) {
            return forLine(t);
        }
        String message = t == null || t.getMessage() == null ? "" : t.getMessage().trim();
        Explanation e = explain(t == null ? "Error" : t.getClass().getSimpleName(), message, causes(t));
        return e.title() + "\n\n" + e.message() + (e.hint().isEmpty() ? "" : "\n\n" + e.hint());
    }

    /** {@code t} and its causes, one a line, for the rules to match. */
    private static String causes(Throwable t) {
        StringBuilder text = new StringBuilder();
        for (Throwable c = t; c != null && text.length() < 4000; c = c.getCause()) {
            text.append(c).append('\n');
        }
        return text.toString();
    }

    /** The cause inside the wrappers that futures and reflection put around it. */
    private static Throwable unwrap(Throwable error) {
        Throwable t = error;
        while ((t instanceof ExecutionException || t instanceof CompletionException
                || t instanceof InvocationTargetException) && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }
}
