/*
 * Shared helpers for the Swing tests. They start the licence server stub and the main window, run
 * code on the Swing thread and pass its exceptions back, and poll for conditions. They also click
 * option-pane buttons and reach private fields and methods by reflection. Tests call mainWindow
 * after saving settings, use edt for work on components and waitFor for work finished in the
 * background. answer runs on the test thread while a modal dialog, opened with invokeLater, is
 * showing.
 */
package com.zalvolix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Test helpers: the stand-ins, the Swing thread, option panes, and private members of the app. */
final class Gui {

    /**
     * The first line the licence server printed, used as its API address; null until the first
     * licenseServer call.
     */
    private static String licenseApi;

    private Gui() {
    }

    static File basedir() {
        // Falls back to the working directory when the basedir property is unset.
        return new File(System.getProperty("basedir", "."));
    }

    /** Starts the licence server stand-in once and points the app at it. */
    static synchronized String licenseServer() throws Exception {
        // synchronized plus the null check start the server at most once per JVM; the shutdown
        // hook ends it at exit.
        if (licenseApi == null) {
            Process server = new ProcessBuilder(new File(basedir(), "stubs/license-server").getPath()).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Blocks until the server prints its first line.
            licenseApi = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        }
        // Set on every call, so each test points the app at the same server.
        System.setProperty("rackhatch.licenseApi", licenseApi);
        return licenseApi;
    }

    /** Starts the main window the way main does, with no licence and the settings on disk. */
    static MainUI mainWindow() throws Exception {
        licenseServer();
        // An empty saved licence, so every window starts unlicensed and connect opens the licence
        // page.
        LicenseStore.save(new LicenseStore.Saved(null, null, 0));
        MainUI[] ui = new MainUI[1];
        // Setup and construction run in one invokeAndWait, so the window is built and showing when
        // this returns.
        edt(() -> {
            ErrorCollector.install();
            ThemeManager.init();
            LicenseManager.get().init();
            ui[0] = new MainUI();
            ui[0].setVisible(true);
        });
        return ui[0];
    }

    interface Action {
        void run() throws Exception;
    }

    static void edt(Action action) throws Exception {
        Exception[] failure = new Exception[1];
        // invokeAndWait blocks until the action ends, and it cannot be called from the Swing
        // thread itself; the stored exception is rethrown so the test fails on its own thread.
        SwingUtilities.invokeAndWait(() -> {
            try {
                action.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Polls every 50 ms for up to 20 seconds, then fails naming what was awaited.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Clicks {@code button} on the next option pane that shows, and returns its message. */
    static String answer(String button) throws Exception {
        String[] message = new String[1];
        waitFor("an option pane", () -> {
            for (Window w : Window.getWindows()) {
                // Only a showing dialog containing a JOptionPane counts; its message is kept even
                // on passes where the button is not found.
                if (w instanceof JDialog d && d.isShowing() && find(d, JOptionPane.class) instanceof JOptionPane pane) {
                    message[0] = String.valueOf(pane.getMessage());
                    for (Component c : all(pane)) {
                        if (c instanceof AbstractButton b && button.equals(b.getText())) {
                            // The click is queued on the Swing thread and the poll ends at once,
                            // so the caller does not wait for the dialog to close.
                            SwingUtilities.invokeLater(b::doClick);
                            return true;
                        }
                    }
                }
            }
            return false;
        });
        return message[0];
    }

    static Component find(Container root, Class<?> type) {
        for (Component c : all(root)) {
            if (type.isInstance(c)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Depth-first with each parent before its children; find returns the first match in this
     * order.
     */
    static java.util.List<Component> all(Container root) {
        java.util.List<Component> out = new java.util.ArrayList<>();
        for (Component c : root.getComponents()) {
            out.add(c);
            if (c instanceof Container child) {
                out.addAll(all(child));
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String name) throws Exception {
        // getDeclaredField sees only fields declared by the object's runtime class, not inherited
        // ones.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(target);
    }

    /** Calls the private method {@code name} that takes {@code args.length} arguments. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // Matches by name and argument count only, so the first such overload wins; an exception
        // thrown inside arrives wrapped in InvocationTargetException.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
