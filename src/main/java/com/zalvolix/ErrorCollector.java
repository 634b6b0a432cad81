package com.zalvolix;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Collects the problems RackHatch hits so they can be reviewed in the app
 * instead of lost on the console.
 *
 * <p>Three producers feed it, each posting onto the EDT model:</p>
 * <ul>
 *   <li><b>Logger</b>: a handler on the root logger, so every
 *       {@code SEVERE}/{@code WARNING} record is a row.</li>
 *   <li><b>Uncaught exceptions</b> on any thread, reported with their
 *       stack trace.</li>
 *   <li><b>stderr</b>: System.err and the error streams of watched
 *       processes are captured line-by-line and grouped into entries.</li>
 * </ul>
 */
public final class ErrorCollector {

    /**
     * Caps the model size. Once it is reached, `add` drops the oldest rows.
     */
    private static final int MAX_ENTRIES = 500;

    /**
     * One entry: what happened, a one-line summary, and the long form
     * (command-line details, or a full stack trace) kept intact.
     */
    public static final class Entry {
        private final LocalDateTime time;
        private final boolean error;
        private final String title;
        private final String message;
        private final String source;
        private final String details;
        private final FriendlyErrors.Explanation friendly;

        Entry(boolean error, String title, String message, String source, String details) {
            this.time = LocalDateTime.now();
            this.error = error;
            // A blank or null title falls back to "Error" or "Warning", depending on the level.
            this.title = title != null && !title.isBlank() ? title.trim() : error ? "Error" : "Warning";
            this.message = message == null ? "" : message.trim();
            this.source = source == null ? "" : source.trim();
            this.details = details == null ? "" : details;
            // translated once, when captured, so the list shows plain language
            // and the report can include the friendly story next to the raw one.
            this.friendly = FriendlyErrors.explain(this.title, this.message, this.details);
        }

        public String getUserTitle() { return friendly.title(); }
        public String getUserMessage() { return friendly.message(); }
        public String getHint() { return friendly.hint(); }

        /** A self-contained text block with everything a report needs, for copy, saving or attaching. */
        public String getReport() {
            StringBuilder sb = new StringBuilder();
            sb.append("RackHatch error report\n");
            sb.append("Time:     ").append(time).append('\n');
            sb.append("Level:    ").append(error ? "ERROR" : "WARNING").append('\n');
            sb.append("Shown as: ").append(getUserTitle()).append(" - ").append(getUserMessage()).append('\n');
            sb.append("Java:     ").append(System.getProperty("java.version"))
                    .append(", ").append(System.getProperty("os.name"))
                    .append(' ').append(System.getProperty("os.version")).append('\n');
            sb.append("Kind:     ").append(title).append('\n');
            if (!message.isEmpty()) sb.append("Message:  ").append(message.replace("\n", "\n          ")).append('\n');
            if (!source.isEmpty()) sb.append("Where:    ").append(source).append('\n');
            // Details are left out when they equal the message. Plain log records pass the same
            // text for both.
            if (!details.isEmpty() && !details.equals(message)) {
                sb.append('\n').append(details.strip()).append('\n');
            }
            return sb.toString();
        }
        public LocalDateTime getTime() { return time; }
        public boolean isError() { return error; }
        public String getTitle() { return title; }
        public String getMessage() { return message; }
        public String getSource() { return source; }
        public String getDetails() { return details; }
    }

    /** "... Exception: message", with or without the thread prefix. Group 1 fully qualified, 2 optional message. */
    private static final Pattern EXCEPTION_LINE = Pattern.compile(
        "^(?:Exception in thread \"[^\"]*\" )?([\\w$]+(?:\\.[\\w$]+)*(?:Exception|Error|Throwable))(?::\\s*(.*))?$");
    /** Password arguments must never reach this list or the log. */
    private static final Pattern PASSWORD_ARG = Pattern.compile("(?i)/pass:(\"[^\"]*\"|\\S+)");
    private static final Pattern ERROR_WORDS = Pattern.compile(
        "(?i)\\b(error|exception|failed|failure|cannot|can't|denied|invalid|not found|unable|expired)\\b");

    private static final DefaultListModel<Entry> MODEL = new DefaultListModel<>();
    private static final List<Consumer<Entry>> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * The original System.err is captured at class initialisation, before `install` replaces it.
     * Writing here never re-enters the capture.
     */
    private static final PrintStream ORIGINAL_ERR = System.err;

    private static volatile boolean installed;

    private ErrorCollector() {}

    /**
     * Installs the handler, the uncaught-exception hook and the stderr pipe.
     * Idempotent. Call as early as possible in main(), before anything that
     * might log: things logged before it are simply not collected.
     */
    public static synchronized void install() {
        // The flag is set before anything is installed, so a second call adds no second handler or
        // pipe.
        if (installed) return;
        installed = true;

        // loggers: keep the default console handler, add the collector.
        Logger root = Logger.getLogger("");
        root.getHandlers(); // touch, ensure root is initialised
        root.addHandler(new CollectorHandler());

        // Any thread's uncaught exception lands in the model whole, trace and all.
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> {
            report(exception, "uncaught, thread " + thread.getName(), null);
            // This goes to the original stream, not System.err. Otherwise the trace would also be
            // captured again as a stderr entry.
            exception.printStackTrace(ORIGINAL_ERR); // console users keep their trace
        });

        // everything written to System.err by anything sharing our process
        // is captured here too.
        System.setErr(new PrintStream(
            new LineCapture(ORIGINAL_ERR, "System error output"), true));
    }

    public static DefaultListModel<Entry> getModel() {
        return MODEL;
    }

    public static void addListener(Consumer<Entry> listener) {
        LISTENERS.add(listener);
    }

    public static void clear() {
        runOnEdt(MODEL::clear);
    }

    public static void report(Throwable exception, String context, String source) {
        if (exception == null) return;
        // where: prefer the app's own frame so the list shows our call site.
        String frame = source != null ? source : firstAppFrame(exception);
        String where = frame;
        if (context != null && !context.isBlank()) {
            where = frame.isEmpty() ? context : frame + "  \u00b7  " + context;
        }
        add(new Entry(true, exception.getClass().getSimpleName(), messageOf(exception),
            where, stackTrace(exception)));
    }

    public static void report(boolean error, String title, String message, String source, String details) {
        add(new Entry(error, title, message, source, details));
    }

    /**
     * Starts draining a process's stderr into this list, line by line, on a
     * daemon thread. Grouping the lines (a quiet window closes an entry) keeps
     * each problem as one readable row instead of one row per line.
     */
    public static void watchErrorStream(Process process, String command) {
        String label = describeCommand(command);
        Thread reader = new Thread(() -> {
            LineGrouper grouper = new LineGrouper(label);
            // Reads until the process closes its stderr. The finally block flushes whatever is
            // still grouped, so the last lines are never lost.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    process.getErrorStream(), Charset.defaultCharset()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    grouper.accept(line);
                }
            } catch (Exception ignore) {
                // the process going away mid-read is not worth reporting
            } finally {
                grouper.flush();
            }
        }, "stderr-" + label);
        // As a daemon, the reader never keeps the JVM alive after the app exits.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * The folder collected problems are appended to: RackHatch's data
     * folder, then logs.
     */
    public static File logFolder() {
        return new File(Platform.dataFolder(), "logs");
    }

    /**
     * A single thread keeps log writes in the same order as entries were accepted.
     */
    private static final ExecutorService LOG_WRITER = Executors.newSingleThreadExecutor(runner -> {
        Thread thread = new Thread(runner, "error-log");
        thread.setDaemon(true);
        return thread;
    });
    private static final long LOG_LIMIT_BYTES = 2L * 1024 * 1024; // rotate at 2 MB, keep 2 files

    /**
     * Appends one entry to logs\errors.log, off the caller's thread so a slow
     * disk can never stall the EDT or the process reader.
     */
    private static void writeToLog(Entry entry) {
        try {
            File folder = logFolder();
            folder.mkdirs();
            File log = new File(folder, "errors.log");
            // The size is checked before the append, so the log can run past 2 MB by one entry.
            // The older backup is deleted before the rename, leaving at most two files.
            if (log.length() > LOG_LIMIT_BYTES) {
                File older = new File(folder, "errors.1.log");
                older.delete();
                log.renameTo(older);
            }
            Files.writeString(log.toPath(),
                entry.getReport() + "\n----------------------------------------\n",
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException ignore) {
            // never fail over logging
        }
    }

    private static final int FLOOD_LIMIT = 40; // entries accepted per second, the rest are dropped
    /**
     * These fields are only touched inside `add`'s EDT task, so they need no synchronisation.
     */
    private static long floodWindowStart;
    private static int floodCount;

    private static void add(Entry entry) {
        runOnEdt(() -> {
            // one pathological loop must not be able to freeze the app by
            // flooding the list: past the budget, drop the entry.
            long now = System.currentTimeMillis();
            // The window restarts once more than 1000 ms have passed. Within one window the 41st
            // and later entries are dropped: they are not shown, logged or sent to listeners.
            if (now - floodWindowStart > 1000) { floodWindowStart = now; floodCount = 0; }
            if (++floodCount > FLOOD_LIMIT) return;

            // Newest first. Trimming from the end removes the oldest rows.
            MODEL.add(0, entry);
            while (MODEL.size() > MAX_ENTRIES) {
                MODEL.remove(MODEL.size() - 1);
            }
            // Only entries that passed the flood check are written to the log.
            LOG_WRITER.execute(() -> writeToLog(entry));
            for (Consumer<Entry> listener : LISTENERS) {
                try {
                    listener.accept(entry);
                } catch (RuntimeException e) {
                    // a listener must never break collection
                    e.printStackTrace(ORIGINAL_ERR);
                }
            }
        });
    }

    private static void runOnEdt(Runnable action) {
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
        } else {
            SwingUtilities.invokeLater(action);
        }
    }

    /** The command line with passwords masked, shortened to 120 characters. */
    static String describeCommand(String command) {
        if (command == null) return "External command";
        // Both forms are masked, and matching ignores case. For example /pass:"a b" and
        // /PASS:secret both become /pass:****.
        String safe = PASSWORD_ARG.matcher(command).replaceAll("/pass:****");
        // 117 characters plus "..." keeps the result at exactly 120.
        return safe.length() > 120 ? safe.substring(0, 117) + "..." : safe;
    }

    /**
     * The best one-line cause for a throwable: its message, else the message
     * embedded at the start of {@code toString()} ("java.lang.Xxx: words"),
     * else empty for the generic "java.lang.XxxException" toString, which is
     * never something a user should read. {@link FriendlyErrors} then supplies
     * a plain-language message anyway, so an empty cause is not a dead end.
     */
    private static String messageOf(Throwable t) {
        String message = t.getMessage();
        if (message != null && !message.isBlank()) return message;
        String text = String.valueOf(t);
        String className = t.getClass().getName();
        if (text.equals(className)) return ""; // java.lang.XxxException, not useful to a person
        // For example "java.lang.IllegalStateException: boom" gives "boom". Text that does not
        // start with the class name is returned whole.
        return text.startsWith(className + ": ") ? text.substring(className.length() + 2) : text;
    }

    private static String stackTrace(Throwable exception) {
        StringWriter out = new StringWriter();
        exception.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /** The first frame that is ours, so an entry points at RackHatch, and reads short. */
    private static String firstAppFrame(Throwable exception) {
        for (Throwable t = exception; t != null; t = t.getCause()) {
            for (StackTraceElement frame : t.getStackTrace()) {
                // The whole cause chain is searched, so a library exception wrapping app code
                // still points at the app. Without any app frame, the top frame of the outer
                // throwable is used.
                if (frame.getClassName().startsWith("com.zalvolix")) {
                    return frameText(frame);
                }
            }
        }
        StackTraceElement[] frames = exception.getStackTrace();
        return frames.length > 0 ? frameText(frames[0]) : "";
    }

    private static String frameText(StackTraceElement frame) {
        String cls = frame.getClassName();
        // Only the simple class name is kept, so the "Where" column stays short.
        cls = cls.substring(cls.lastIndexOf('.') + 1);
        return cls + "." + frame.getMethodName()
            + (frame.getLineNumber() > 0 ? " : line " + frame.getLineNumber() : "");
    }

    /** Turns a block of captured stderr lines into one entry. */
    private static Entry entryFromLines(String block, String origin) {
        // Splits on any line break, including CRLF.
        String[] lines = block.split("\\R");
        String first = lines.length > 0 ? lines[0].trim() : "";
        Matcher matcher = EXCEPTION_LINE.matcher(first);
        if (matcher.matches()) {
            String type = matcher.group(1);
            String message = matcher.group(2);
            String where = origin;
            for (String line : lines) {
                String trimmed = line.trim();
                // The first app frame becomes "where". When there is none, the origin label is
                // kept.
                if (trimmed.startsWith("at ") && trimmed.contains("com.zalvolix")) {
                    where = trimmed.substring(3);
                    break;
                }
            }
            return new Entry(true, type.substring(type.lastIndexOf('.') + 1), message, where, block);
        }
        // Non-exception blocks are flagged as errors only by the word match. Everything else is
        // shown as a warning-level "Command output".
        boolean error = ERROR_WORDS.matcher(block).find();
        return new Entry(error, error ? "Command error" : "Command output", first, origin, block);
    }

    // ---- producers ----------------------------------------------------------------

    /** Sees everything reported through java.util.logging at WARNING or above. */
    private static final class CollectorHandler extends Handler {

        CollectorHandler() {
            setLevel(Level.WARNING);
        }

        @Override
        public void publish(LogRecord record) {
            if (record == null || !isLoggable(record)) return;
            boolean error = record.getLevel().intValue() >= Level.SEVERE.intValue();
            String message = record.getMessage();
            // Parameters are substituted only when present, so literal braces in plain messages
            // are left alone.
            if (message != null && record.getParameters() != null && record.getParameters().length > 0) {
                try {
                    message = MessageFormat.format(message, record.getParameters());
                } catch (IllegalArgumentException ignore) {
                    // a malformed pattern must not lose us the entry
                }
            }
            String source = "";
            if (record.getSourceClassName() != null) {
                String cls = record.getSourceClassName();
                source = cls.substring(cls.lastIndexOf('.') + 1)
                    + (record.getSourceMethodName() != null ? "." + record.getSourceMethodName() : "");
            }
            Throwable thrown = record.getThrown();
            if (thrown != null) {
                String details = messageOf(thrown);
                if (message != null && !message.isBlank()) {
                    // The log message comes first, then the throwable's own cause text.
                    details = details == null ? message : message + "\n" + details;
                }
                String frame = firstAppFrame(thrown);
                add(new Entry(error, thrown.getClass().getSimpleName(), details,
                    frame.isEmpty() ? source : frame,
                    stackTrace(thrown)));
            } else {
                // The message is passed as details as well. `getReport` then omits the duplicate.
                add(new Entry(error, error ? "Error" : "Warning", message, source, message));
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    /**
     * Groups a stream of lines into entries: lines arriving close together
     * are one problem (an exception class, its message and its "at ..."
     * frames), any pause closes the current entry.
     */
    private static final class LineGrouper {

        private static final int QUIET_MS = 300;

        private final String origin;
        private final StringBuilder buffer = new StringBuilder();
        private final Timer timer;

        LineGrouper(String origin) {
            this.origin = origin;
            // The Swing Timer fires on the EDT. `flush` is synchronized against the reader
            // thread's `accept` calls.
            this.timer = new Timer(QUIET_MS, event -> flush());
            timer.setRepeats(false);
        }

        synchronized void accept(String line) {
            // Blank lines inside a block are kept. Only blank lines before its first content are
            // skipped.
            if (line.isBlank() && buffer.length() == 0) {
                return; // leading blank lines are noise
            }
            buffer.append(line).append('\n');
            // Each new line pushes the close back by another 300 ms. A continuous stream therefore
            // stays one entry until it pauses.
            timer.restart();
        }

        synchronized void flush() {
            timer.stop();
            String block = buffer.toString().strip();
            buffer.setLength(0);
            if (!block.isEmpty()) {
                add(entryFromLines(block, origin));
            }
        }
    }

    /**
     * Stands between System.err and its original destination: everything is
     * forwarded untouched (the console keeps working) and also line-grouped
     * into the model.
     */
    private static final class LineCapture extends OutputStream {

        private final PrintStream original;
        private final LineGrouper grouper;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        LineCapture(PrintStream original, String origin) {
            this.original = original;
            this.grouper = new LineGrouper(origin);
        }

        @Override
        public synchronized void write(int value) {
            // Every byte reaches the original stream before it is inspected, so console output is
            // unchanged.
            original.write(value);
            // '\r' is dropped, so CRLF and LF output produce the same lines.
            if (value == '\n') {
                emit();
            } else if (value != '\r') {
                line.write(value);
            }
        }

        @Override
        public synchronized void write(byte[] buf, int off, int len) {
            // original first, byte for byte: a console user sees exactly what
            // a terminal launch would have shown
            for (int i = off; i < off + len; i++) {
                write(buf[i]);
            }
        }

        @Override
        public synchronized void flush() {
            original.flush();
        }

        private void emit() {
            // Bytes are buffered for the whole line and decoded once. Multi-byte characters split
            // across writes still decode intact.
            String text = line.toString(Charset.defaultCharset());
            line.reset();
            grouper.accept(text);
        }
    }
}
