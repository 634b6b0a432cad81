package com.zalvolix;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A dialog that the main window can show inside itself as a page instead of as a window of its
 * own. Subclasses build their content as for any dialog; {@link #open} hands the page to the
 * host, which takes the content with {@link #inline} and embeds it.
 */
class InlineDialog extends JDialog {

    /** The window that shows pages inside itself. */
    interface Host {
        void showInline(String key, InlineDialog page);
    }

    /** The content taken out of the dialog to be embedded; null while it is a dialog. */
    private JComponent inlineContent;
    /** Runs once when the embedded page is disposed. */
    private Runnable onDone;
    private boolean disposed;

    InlineDialog(Window owner, String title, Dialog.ModalityType modality) {
        super(owner, title, modality);
    }

    /** Shows this page in {@code host} under {@code key}. */
    void open(Host host, String key) {
        host.showInline(key, this);
    }

    /**
     * Takes the content pane out of the dialog for the host to embed, and keeps {@code onDone}
     * to run when the page is disposed.
     */
    JComponent inline(Runnable onDone) {
        this.onDone = onDone;
        if (inlineContent == null) {
            inlineContent = (JComponent) getContentPane();
            // The dialog keeps an empty pane, so the content has only the host as its parent.
            setContentPane(new JPanel());
            inlineContent.setCursor(getCursor());
        }
        return inlineContent;
    }

    /** True while the page is shown: embedded and not yet disposed, or visible as a dialog. */
    boolean isOpen() {
        return inlineContent != null ? !disposed : isVisible();
    }

    /** Where option panes and choosers of this page belong: the host window while embedded. */
    Component prompts() {
        return inlineContent != null && getOwner() != null ? getOwner() : this;
    }

    /** The button Enter presses on this page, for the host to install on its own root pane. */
    JButton inlineDefaultButton() {
        return getRootPane().getDefaultButton();
    }

    @Override
    public void setCursor(Cursor cursor) {
        super.setCursor(cursor);
        if (inlineContent != null) {
            inlineContent.setCursor(cursor);
        }
    }

    /** Closes the page; an embedded page tells its host once, however often it is disposed. */
    @Override
    public void dispose() {
        boolean first = !disposed;
        disposed = true;
        super.dispose();
        if (first && inlineContent != null && onDone != null) {
            onDone.run();
        }
    }

    /** Keeps {@code content} at the top of a taller area instead of stretching it. */
    static JPanel topAligned(JComponent content) {
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        top.add(content, BorderLayout.NORTH);
        return top;
    }
}
