/*
 * Builds the About window as two tabs, one for the app and one for the company. Each tab is a
 * vertical stack of labels and wrapped text, kept at the top of the tab. Link labels hand their
 * address to the desktop when clicked. The Close button, Enter and Escape all dispose the window,
 * which for an embedded page also notifies the host once through InlineDialog.
 */
package com.zalvolix;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

/** The About page: a card about the app, and one about the company that makes it. */
final class About extends InlineDialog {

    private final JTabbedPane cards = new JTabbedPane();

    About(Window owner, boolean modal) {
        // APPLICATION_MODAL blocks input to every other window of the app while this one is open;
        // MODELESS leaves them usable.
        super(owner, "About " + AppInfo.NAME, modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // The order of these two tabs is what showCompany relies on: the company card must be
        // added second so that it sits at index 1.
        cards.addTab(AppInfo.NAME, appCard());
        cards.addTab(CompanyBrand.NAME, companyCard());

        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        footer.setBorder(BorderFactory.createEmptyBorder(8, 16, 12, 16));
        footer.add(close);

        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(12, 16, 0, 16));
        content.add(cards, BorderLayout.CENTER);
        content.add(footer, BorderLayout.SOUTH);
        setContentPane(content);
        // Enter presses Close, and InlineDialog.inlineDefaultButton reads this button so an
        // embedded page can keep that behaviour.
        getRootPane().setDefaultButton(close);
        // WHEN_IN_FOCUSED_WINDOW fires Escape whichever component in the window has focus.
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // The size is set before centring, so setLocationRelativeTo centres the final bounds on
        // the owner.
        setSize(640, 600);
        setLocationRelativeTo(owner);
    }

    /** Switches to the company card. */
    void showCompany() {
        cards.setSelectedIndex(1);
    }

    private JComponent appCard() {
        JLabel name = new JLabel(AppInfo.NAME, new AppLogo(64), JLabel.LEFT);
        name.putClientProperty("FlatLaf.styleClass", "h1");
        name.setIconTextGap(14);
        return stack(name,
                new WrapText(AppInfo.TAGLINE),
                link("Support: " + AppInfo.SUPPORT_EMAIL, "mailto:" + AppInfo.SUPPORT_EMAIL),
                new WrapText(AppInfo.TRADEMARKS).small().muted());
    }

    private JComponent companyCard() {
        // The light or dark logo is chosen once, from the look and feel active when the card is
        // built.
        JLabel logo = new JLabel(CompanyBrand.logo(40, com.formdev.flatlaf.FlatLaf.isLafDark()));
        JLabel name = new JLabel(CompanyBrand.NAME);
        name.putClientProperty("FlatLaf.styleClass", "h2");
        JLabel slogan = new JLabel(CompanyBrand.SLOGAN);
        slogan.putClientProperty("FlatLaf.style", "foreground: $Label.disabledForeground");
        StringBuilder principles = new StringBuilder();
        for (String[] principle : CompanyBrand.PRINCIPLES) {
            // Each principle is a pair, name then text, joined by an em dash on a line of its own;
            // strip then drops the last newline.
            principles.append(principle[0]).append(" \u2014 ").append(principle[1]).append('\n');
        }
        return stack(logo, name, slogan, new WrapText(CompanyBrand.ABOUT),
                new WrapText(principles.toString().strip()),
                link(CompanyBrand.WEBSITE_LABEL, CompanyBrand.WEBSITE),
                link(CompanyBrand.EMAIL, "mailto:" + CompanyBrand.EMAIL));
    }

    /**
     * BoxLayout offsets components whose alignmentX differs, so every part is set to left
     * alignment. A 10 px strut follows each part, the last one included.
     */
    private static JComponent stack(JComponent... parts) {
        JPanel stack = new JPanel();
        stack.setOpaque(false);
        stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
        stack.setBorder(BorderFactory.createEmptyBorder(18, 18, 12, 18));
        for (JComponent part : parts) {
            part.setAlignmentX(Component.LEFT_ALIGNMENT);
            stack.add(part);
            stack.add(Box.createVerticalStrut(10));
        }
        // Placing the stack at NORTH stops a taller tab from spreading the extra height between
        // the parts.
        return topAligned(stack);
    }

    /** A label that opens {@code address} in the browser or mail app. */
    private static JLabel link(String text, String address) {
        JLabel link = new JLabel(text);
        link.putClientProperty("FlatLaf.style", "foreground: $Component.linkColor");
        link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        link.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    // The address goes to Desktop.browse. A malformed URI, a desktop without
                    // browse support or a failed launch all throw; the exception is logged at
                    // FINE, so a click never shows an error.
                    java.awt.Desktop.getDesktop().browse(java.net.URI.create(address));
                } catch (Exception ex) {
                    java.util.logging.Logger.getLogger(About.class.getName())
                            .log(java.util.logging.Level.FINE, null, ex);
                }
            }
        });
        return link;
    }
}
