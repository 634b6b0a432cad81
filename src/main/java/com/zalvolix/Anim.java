package com.zalvolix;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.Timer;

/**
 * Small easing animations. One timer is shared by every running animation, each tick advancing
 * all of them along the same curve. Animations retarget freely: ask a {@link Value} to
 * {@link Value#animateTo(float)} something else and it starts a fresh run from the current
 * in-between value, so it settles on the latest target without a visible snap.
 *
 * <p>Animations can be switched off in the preferences; {@link #run} honours the setting itself
 * by jumping straight to the final frame.</p>
 */
final class Anim {

    /** ~60fps. A single timer for the whole app. */
    private static final int FRAME_MS = 15;

    private static final String PREF_ENABLED = "ui.animations";
    /**
     * A copy-on-write list, because tick removes entries while iterating and callbacks may start
     * or stop animations mid-tick.
     */
    private static final List<Anim> RUNNING = new CopyOnWriteArrayList<>();
    /**
     * Swing Timer fires on the event dispatch thread, so frame callbacks can touch components.
     */
    private static final Timer TIMER = new Timer(FRAME_MS, e -> tick());
    /** Cached so the preference is read only once. */
    private static Boolean enabled;

    private final long start = System.nanoTime();
    private final int duration;
    private final Consumer<Float> frame;
    private final Runnable done;
    private boolean stopped;

    private Anim(int durationMs, Consumer<Float> frame, Runnable done) {
        // At least 1ms avoids division by zero in tick. A zero duration completes on the first
        // tick.
        this.duration = Math.max(1, durationMs);
        this.frame = frame;
        this.done = done;
    }

    /**
     * Animate {@code frame} from 0 to 1 over {@code durationMs}; the progress handed to
     * {@code frame} is already eased with {@link #easeOutCubic}. With animations off this calls
     * {@code frame} with the final value and then {@code done} synchronously.
     *
     * @return the handle - {@link #stop} cancels without calling {@code done}
     */
    static Anim run(int durationMs, Consumer<Float> frame, Runnable done) {
        Anim anim = new Anim(isEnabled() ? durationMs : 0, frame, done);
        if (!isEnabled()) {
            frame.accept(1f);
            if (done != null) done.run();
            // Marked stopped so isRunning reports false even though it was never queued.
            anim.stopped = true;
            return anim;
        }
        RUNNING.add(anim);
        if (!TIMER.isRunning()) TIMER.start();
        return anim;
    }

    void stop() {
        stopped = true;
        RUNNING.remove(this);
    }

    boolean isRunning() {
        return !stopped;
    }

    private static void tick() {
        long now = System.nanoTime();
        for (Anim a : RUNNING) {
            // The iteration snapshot can still hold an animation stopped earlier in this tick.
            if (a.stopped) continue;
            // For example, 75ms into a 150ms run gives t = 0.5, which eases to 0.875.
            float t = Math.min(1f, (now - a.start) / 1_000_000f / a.duration);
            a.frame.accept(easeOutCubic(t));
            if (t >= 1f) {
                // Removed before done runs, so done can start a new animation cleanly.
                a.stopped = true;
                RUNNING.remove(a);
                if (a.done != null) a.done.run();
            }
        }
        // The timer idles when nothing runs; run restarts it.
        if (RUNNING.isEmpty()) TIMER.stop();
    }

    /** Fast out, soft landing: the curve a thing settles into rather than glides into. */
    static float easeOutCubic(float t) {
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    static boolean isEnabled() {
        if (enabled == null) {
            enabled = Preferences.userNodeForPackage(Anim.class)
                    .getBoolean(PREF_ENABLED, true);
        }
        return enabled;
    }

    static void setEnabled(boolean on) {
        enabled = on;
        Preferences.userNodeForPackage(Anim.class).putBoolean(PREF_ENABLED, on);
    }

    /**
     * A float that eases toward whatever it is last told, over time, repainting its owner as it
     * moves. Retargeting mid-flight animates from wherever the value currently is - no snap,
     * no queue: only the latest answer matters.
     */
    static final class Value {
        private final java.awt.Component owner;
        private final int duration;
        private float value;
        private float target;
        private Anim anim;

        Value(java.awt.Component owner, int durationMs, float value) {
            this.owner = owner;
            this.duration = durationMs;
            this.value = value;
            this.target = value;
        }

        float get() {
            return value;
        }

        float target() {
            return target;
        }

        boolean isAnimating() {
            return anim != null && anim.isRunning();
        }

        /** Ease to {@code to}. A no-op when already settled there or on the way to it. */
        void animateTo(float to) {
            // The same target again leaves a run in flight alone, so it still lands on time. Any
            // other target restarts from the current value.
            if (to == target) return;
            target = to;
            if (anim != null) anim.stop();
            // Captured once so every frame interpolates from the in-between value at retarget
            // time.
            float from = value;
            anim = Anim.run(duration, t -> {
                value = from + (to - from) * t;
                owner.repaint();
            }, null);
        }

        /** Jump, cancelling any run in flight. */
        void set(float to) {
            if (anim != null) anim.stop();
            value = to;
            target = to;
            owner.repaint();
        }
    }
}
