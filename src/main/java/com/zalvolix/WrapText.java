package com.zalvolix;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;

/**
 * Read-only text that wraps at word boundaries, with a height that follows its width. It looks
 * like a label: transparent, no border, not focusable. Line breaks in the text are kept.
 */
final class WrapText extends JTextPane {

    /** The width to wrap at before a layout has given the text a width of its own. */
    private static final int NATURAL_WIDTH = 420;

    WrapText(String text) {
        this(text, false);
    }

    /** {@code centred} centres every line. */
    WrapText(String text, boolean centred) {
        setEditable(false);
        setFocusable(false);
        setOpaque(false);
        setHighlighter(null);
        setBorder(BorderFactory.createEmptyBorder());
        setMargin(new Insets(0, 0, 0, 0));
        if (centred) {
            StyledDocument doc = getStyledDocument();
            SimpleAttributeSet centre = new SimpleAttributeSet();
            StyleConstants.setAlignment(centre, StyleConstants.ALIGN_CENTER);
            doc.setParagraphAttributes(0, doc.getLength(), centre, false);
            setParagraphAttributes(centre, false);
        }
        setText(text);
    }

    /** A size smaller than the body text. */
    WrapText small() {
        putClientProperty("FlatLaf.styleClass", "small");
        setFont(getFont().deriveFont(getFont().getSize2D() - 1f));
        return this;
    }

    /** The theme's muted text colour. */
    WrapText muted() {
        setForeground(UIManager.getColor("Label.disabledForeground"));
        return this;
    }

    @Override
    public void setText(String text) {
        // The paragraph alignment of the document survives replacing its text.
        super.setText(text == null ? "" : text);
        revalidate();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // Read the theme's label font, so wrapped text matches the labels around it.
        if (UIManager.getFont("Label.font") != null && getClientProperty("FlatLaf.styleClass") == null) {
            setFont(UIManager.getFont("Label.font"));
        }
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        Insets in = getInsets();
        View root = getUI().getRootView(this);
        int natural = (int) Math.ceil(root.getPreferredSpan(View.X_AXIS));
        // Until laid out, wrap at a comfortable width; afterwards at the width given.
        int width = getWidth() > 0 ? getWidth() - in.left - in.right : Math.min(natural, NATURAL_WIDTH);
        root.setSize(Math.max(1, width), Integer.MAX_VALUE);
        int height = (int) Math.ceil(root.getPreferredSpan(View.Y_AXIS));
        return new Dimension(Math.min(natural, Math.max(1, width)) + in.left + in.right, height + in.top + in.bottom);
    }

    @Override
    public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }
}
