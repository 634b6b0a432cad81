/*
 * Tests the in-window page types on the Swing event thread through invokeAndWait, so every
 * component change and assertion runs where Swing expects it. One test opens an InlineDialog over
 * a JFrame and checks its done callback, its open state and which window it prompts on. The other
 * test fills a PageStack with two panels, switches between them and empties it. Each test builds
 * and disposes its own frame or stack, so the two share no state.
 */
package com.zalvolix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The in-window pages: InlineDialog handed to a host, and the PageStack that swaps them. */
class PagesTest {

    @Test
    void inlinePageRunsItsDoneCallbackOnceAndPromptsOnTheHost() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame();
            InlineDialog page = new InlineDialog(frame, "Page", Dialog.ModalityType.APPLICATION_MODAL);
            JLabel content = new JLabel("content");
            page.getContentPane().add(content);
            AtomicInteger done = new AtomicInteger();
            // The open callback checks that inline returns the container holding the label added
            // above, and registers a counter as the done action so disposals can be counted
            // afterwards.
            page.open((key, p) -> assertSame(content.getParent(), p.inline(done::incrementAndGet)), "page");
            assertTrue(page.isOpen());
            assertSame(frame, page.prompts());
            // Disposing twice is deliberate: the counter must still read 1, so the done action
            // runs only on the first dispose.
            page.dispose();
            page.dispose();
            assertEquals(1, done.get());
            assertFalse(page.isOpen());
            frame.dispose();
        });
    }

    @Test
    void stackShowsOnePageAtATime() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            PageStack stack = new PageStack();
            JPanel first = new JPanel(), second = new JPanel();
            stack.addPage("a", first);
            stack.addPage("b", second);
            // The first page added is shown at once and later pages stay hidden until showPage
            // selects one.
            assertTrue(first.isVisible());
            assertFalse(second.isVisible());
            stack.showPage("b", second, true);
            assertTrue(second.isVisible());
            assertFalse(first.isVisible());
            stack.removePages();
            assertEquals(0, stack.getComponentCount());
        });
    }
}
