/*
 * Draws and handles a JTable column of action buttons whose cell values are the state strings
 * declared below. One set of components is shared across all rows: the renderer restyles
 * renderButton for each painted cell, the editor restyles editButton for the clicked row, and a
 * click runs the main or reconnect Action with the model row index as the command string. When a
 * reconnect Action is set and a cell holds the Disconnect state, the cell instead shows a green
 * Reconnect pill plus an icon-only Disconnect button. Panels built by wrap position both layouts
 * by hand, and a table mouse listener ends editing on mouse release.
 */
package com.zalvolix;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Acts as renderer, editor, click handler and mouse listener at once; the constructor installs it
 * on the given column and on the table.
 */
public class ButtonColumn extends AbstractCellEditor
	implements TableCellRenderer, TableCellEditor, ActionListener, MouseListener {
	
	/**
	 * Cell values the column understands; configure maps each to a label, icon and style, and
	 * shows any other string as plain text.
	 */
	static final String CONNECT = "Connect >>>";
	static final String DISCONNECT = "Disconnect >>>";
	static final String CONNECTING = "Connecting >>>";
	static final String DISCONNECTING = "Disconnecting >>>";

	/** The rail cell's button is a fixed-size pill, not a full-width slab. */
	private static final int PILL_HEIGHT = 26;
	/**
	 * Space between the pill and the side button; preferredColumnWidth reserves it too.
	 */
	private static final int GAP = 6;
	/**
	 * Size of the white state icons; pillWidth counts it plus a 5-pixel gap that matches
	 * iconTextGap in the styles.
	 */
	private static final int ICON_SIZE = 13;

	/** The states the rail cell shows while a transition is mid-air. */
	static boolean isBusy(Object value) {
		// String.valueOf turns null into "null", so a null value is never busy.
		return CONNECTING.equals(String.valueOf(value))
				|| DISCONNECTING.equals(String.valueOf(value));
	}

	/**
	 * 14 pixels on each side; doLayout and preferredColumnWidth both depend on these insets.
	 */
	private static final Border CELL_PADDING = new EmptyBorder(0, 14, 0, 14);

	/**
	 * FlatLaf reads these strings through the FlatLaf.style client property; SHAPE_STYLE feeds
	 * only the busy style, which keeps one fill for normal, hover and press so a busy cell gives
	 * no click feedback.
	 */
	private static final String SHAPE_STYLE =
		"arc: 999; borderWidth: 0; focusWidth: 0; innerFocusWidth: 0; " +
		"margin: 0,11,0,12; minimumWidth: 0; font: bold -1; iconTextGap: 5;";
	// Busy: a flat grey that does not change on hover or press.
	private static final String BUSY_STYLE =
		SHAPE_STYLE +
		" foreground: #FFFFFF; background: #8A94A6; " +
		"hoverBackground: #8A94A6; pressedBackground: #8A94A6;";
	// The pill shape with white text; each state adds its own fill.
	private static final String BASE_STYLE =
		"arc: 999; borderWidth: 0; focusWidth: 0; innerFocusWidth: 0; " +
		"margin: 0,11,0,12; minimumWidth: 0; font: bold -1; iconTextGap: 5; foreground: #FFFFFF;";

	/**
	 * Hover is decided per row by TableStyle.isHovered, not by the button, so each hover variant
	 * sets its darker tone as the plain background for the renderer to paint.
	 */
	private static final String CONNECT_STYLE =
		BASE_STYLE + " background: #2F80ED; hoverBackground: #4A90F0; pressedBackground: #1F6BD0;";
	// Hover darkens the fill.
	private static final String CONNECT_HOVER_STYLE =
		BASE_STYLE + " background: #1F6BD0; hoverBackground: #1F6BD0; pressedBackground: #1A5DB8;";

	private static final String DISCONNECT_STYLE =
		BASE_STYLE + " background: #E5484D; hoverBackground: #EC5E63; pressedBackground: #C93A3F;";
	private static final String DISCONNECT_HOVER_STYLE =
		BASE_STYLE + " background: #C93A3F; hoverBackground: #C93A3F; pressedBackground: #B03338;";

	// Reconnect: green.
	private static final String RECONNECT_STYLE =
		BASE_STYLE + " background: #16A34A; hoverBackground: #1DB954; pressedBackground: #12813B;";
	private static final String RECONNECT_HOVER_STYLE =
		BASE_STYLE + " background: #12813B; hoverBackground: #12813B; pressedBackground: #0F6E32;";

	private static final String RECONNECT_TIP = "Open Remote Desktop again through the running session";
	private static final String DISCONNECT_TIP = "Disconnect: close the session in AWS";

	/**
	 * reconnectAction stays null until setReconnectAction is called, and while it is null the
	 * Reconnect layout never appears.
	 */
	private JTable table;
	private Action action;
	private Action reconnectAction;
	private int mnemonic;
	/**
	 * Optional border drawn around the padding when a rendered cell has focus; null means no focus
	 * border.
	 */
	private Border focusBorder;

	// Idle state: one pill per cell. Connected state: a Reconnect pill plus
	// an icon-only Disconnect on its right.
	private final JButton renderButton;
	/**
	 * The render pair paints every row; the edit pair is live only for the row being edited and is
	 * the one that receives clicks.
	 */
	private final JButton editButton;
	private final JButton renderSide;
	private final JButton editSide;
	private final JPanel renderPanel;
	private final JPanel editPanel;

	private final Icon connectIcon;
	private final Icon disconnectIcon;
	private final Icon reconnectIcon;

	/**
	 * The value handed to the editor, kept so a click can tell the Reconnect layout from the
	 * others.
	 */
	private Object editorValue;
	/**
	 * Set on mouse press while this column is editing and cleared on every release.
	 */
	private boolean isButtonColumnEditor;

	public ButtonColumn(JTable table, Action action, int column) {
		this.table = table;
		this.action = action;

		connectIcon = Icons.of(Icons.Glyph.PLUG, ICON_SIZE, Color.WHITE);
		disconnectIcon = Icons.of(Icons.Glyph.UNPLUG, ICON_SIZE, Color.WHITE);
		reconnectIcon = Icons.of(Icons.Glyph.EXTERNAL, ICON_SIZE, Color.WHITE);

		// The render button gets no listener because it only paints.
		renderButton = new JButton();

		editButton = new JButton();
		editButton.setFocusPainted(false);
		// Pill clicks go to actionPerformed, which picks the reconnect or the main action.
		editButton.addActionListener(this);

		// The side button acts on the edited row, like the pill does.
		renderSide = new JButton();
		editSide = new JButton();
		editSide.setFocusPainted(false);
		// Always runs the main action, so in the Reconnect layout this icon button disconnects.
		editSide.addActionListener(e -> invoke(action));

		// Side buttons start hidden in wrap; configure shows them only in the Reconnect layout.
		renderPanel = wrap(renderButton, renderSide);
		editPanel = wrap(editButton, editSide);

		TableColumnModel columnModel = table.getColumnModel();
		// The same instance serves as renderer and editor, so painted and edited cells share one
		// configure path.
		columnModel.getColumn(column).setCellRenderer(this);
		columnModel.getColumn(column).setCellEditor(this);
		table.addMouseListener(this);
	}

	/** Lays the pill out by hand instead of letting a container own its size. */
	private JPanel wrap(JButton pill, JButton side) {
		// The null layout leaves all sizing to doLayout below.
		JPanel panel = new JPanel(null) {
			@Override
			public void doLayout() {
				Insets insets = getInsets();
				// Centres the pill vertically; for a 36-pixel row, y is (36 - 26) / 2 = 5.
				int y = (getHeight() - PILL_HEIGHT) / 2;
				// Clamp so the pill never spills into the side control or
				// off the cell when the column is dragged very narrow.
				int controls = insets.left + insets.right
						+ (side.isVisible() ? PILL_HEIGHT + GAP : 0);
				// Example: a 100-pixel cell with the side button visible reserves 14 + 14 + 26 + 6
				// = 60 pixels, so the pill gets at most 40, and never less than 0.
				int pillWidth = Math.min(pillWidth(pill), Math.max(0, getWidth() - controls));
				pill.setBounds(insets.left, y, pillWidth, PILL_HEIGHT);
				// The side button is a PILL_HEIGHT square placed GAP pixels right of the pill; it
				// is positioned even while hidden.
				side.setBounds(insets.left + pillWidth + GAP, y, PILL_HEIGHT, PILL_HEIGHT);
			}

			// Show the tooltip of whichever visible child is under the pointer.
			@Override
			public String getToolTipText(MouseEvent event) {
				// The table asks the renderer component for a tooltip with the point in cell
				// coordinates, so the visible child under that point supplies the text.
				for (Component component : getComponents()) {
					if (component.isVisible() && component.getBounds()
							.contains(event.getPoint()) && component instanceof JComponent c) {
						return c.getToolTipText();
					}
				}
				// Over the padding there is no tooltip.
				return null;
			}
		};
		panel.setBorder(CELL_PADDING);
		panel.add(pill);
		side.setVisible(false);
		panel.add(side);
		return panel;
	}

	/** One pill width for every state: wide enough for the longest label. */
	private int pillWidth(JButton button) {
		FontMetrics fm = button.getFontMetrics(button.getFont());
		// Uses the button's current font: the icon, the 5-pixel gap and the longest idle label,
		// compared with the longest busy label, which has no icon; labels of 70 and 95 pixels give
		// max(13 + 5 + 70, 95) = 95 plus insets.
		int idleContent = ICON_SIZE + 5 + Math.max(fm.stringWidth("Connect"),
				Math.max(fm.stringWidth("Disconnect"), fm.stringWidth("Reconnect")));
		int busyContent = Math.max(fm.stringWidth("Connecting\u2026"), fm.stringWidth("Disconnecting\u2026"));
		Insets m = button.getInsets();
		return Math.max(idleContent, busyContent) + m.left + m.right;
	}

	/** Left padding, pill, optional side control and right padding. */
	int preferredColumnWidth() {
		// Applies the Connect style first so the measurement uses the styled look; the next render
		// call restyles the button anyway.
		renderButton.putClientProperty("FlatLaf.style", CONNECT_STYLE);
		// The trailing 14 matches the right side of CELL_PADDING; the side slot is counted only
		// once a reconnect action is set.
		return CELL_PADDING.getBorderInsets(renderPanel).left
				+ pillWidth(renderButton)
				+ (reconnectAction != null ? PILL_HEIGHT + GAP : 0)
				+ 14;
	}

	/** Set after construction. */
	public void setReconnectAction(Action reconnectAction) {
		// preferredColumnWidth and showsReconnect read this value on every call.
		this.reconnectAction = reconnectAction;
	}

	private boolean showsReconnect(Object value) {
		// Reconnect applies only to the Disconnect state.
		return reconnectAction != null && DISCONNECT.equals(String.valueOf(value));
	}

	public void updateUI() {
		// The panels are never added to a visible component tree, so a look-and-feel change
		// reaches them only through this call.
		SwingUtilities.updateComponentTreeUI(renderPanel);
		SwingUtilities.updateComponentTreeUI(editPanel);
	}

	public Border getFocusBorder() { return focusBorder; }

	public void setFocusBorder(Border focusBorder) { this.focusBorder = focusBorder; }

	public int getMnemonic() { return mnemonic; }

	public void setMnemonic(int mnemonic) {
		this.mnemonic = mnemonic;
		renderButton.setMnemonic(mnemonic);
		editButton.setMnemonic(mnemonic);
	}
	
	private void configure(JButton main, JButton side, Object value, boolean hovered) {
		// Starts from the single-button state, then overrides the main button for the Reconnect
		// layout.
		configure(main, value, hovered);

		boolean connected = showsReconnect(value);
		// The side button is shown only in the Reconnect layout, which also makes doLayout reserve
		// room for it.
		side.setVisible(connected);
		if (!connected) {
			// The buttons are shared between rows, so a tooltip left over from a Reconnect row
			// must be cleared.
			main.setToolTipText(null);
			return;
		}

		main.setText("Reconnect");
		main.setIcon(reconnectIcon);
		main.setToolTipText(RECONNECT_TIP);
		main.putClientProperty("FlatLaf.style", hovered ? RECONNECT_HOVER_STYLE : RECONNECT_STYLE);

		// Glyph only; the tooltip carries the words.
		side.setText("");
		side.setIcon(disconnectIcon);
		side.setToolTipText(DISCONNECT_TIP);
		side.putClientProperty("FlatLaf.style", hovered ? DISCONNECT_HOVER_STYLE : DISCONNECT_STYLE);
	}

	private void configure(JButton button, Object value, boolean hovered) {
		// Null, an Icon value and any unknown string clear the style, so the default look applies.
		if (value == null) {
			button.setText("");
			button.setIcon(null);
			button.putClientProperty("FlatLaf.style", null);
		} else if (value instanceof Icon) {
			button.setText("");
			button.setIcon((Icon)value);
			button.putClientProperty("FlatLaf.style", null);
		} else if (CONNECT.equals(value.toString())) {
			button.setText("Connect");
			button.setIcon(connectIcon);
			button.putClientProperty("FlatLaf.style", hovered ? CONNECT_HOVER_STYLE : CONNECT_STYLE);
		} else if (isBusy(value)) {
			// Busy states show a label ending in an ellipsis, no icon and no hover variant.
			button.setText(CONNECTING.equals(value.toString()) ? "Connecting\u2026" : "Disconnecting\u2026");
			button.setIcon(null);
			button.putClientProperty("FlatLaf.style", BUSY_STYLE);
		} else if (DISCONNECT.equals(value.toString())) {
			button.setText("Disconnect");
			button.setIcon(disconnectIcon);
			button.putClientProperty("FlatLaf.style", hovered ? DISCONNECT_HOVER_STYLE : DISCONNECT_STYLE);
		} else {
			// Any other value is shown verbatim as the label.
			button.setText(value.toString());
			button.setIcon(null);
			button.putClientProperty("FlatLaf.style", null);
		}
	}

	/** The background for the cell around the pill. */
	private static Color cellBackground(JTable table, boolean selected, int row) {
		return TableStyle.background(table, row, selected);
	}
	
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		// Editing always uses the non-hovered style and the selected background, whatever state
		// the row is in.
		configure(editButton, editSide, value, false);
		editPanel.setBackground(cellBackground(table, true, row));
		// Stored so getCellEditorValue returns the value unchanged and actionPerformed can see the
		// state.
		editorValue = value;
		return editPanel;
	}
	
	public Object getCellEditorValue() {
		return editorValue;
	}
	
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus,
			int row, int column) {
		// The shared components are fully reconfigured for each cell, so nothing from the
		// previously painted row carries over.
		configure(renderButton, renderSide, value, TableStyle.isHovered(table, row));
		renderPanel.setBackground(cellBackground(table, isSelected, row));
		// With focus, the focus border wraps the padding, and the larger insets change what
		// doLayout reserves.
		renderPanel.setBorder(hasFocus && focusBorder != null
			? new CompoundBorder(focusBorder, CELL_PADDING) : CELL_PADDING);
		// Hand the panel its cell's size and lay it out, so the pill
		// gets its bounds before painting.
		TableColumnModel columnModel = table.getColumnModel();
		// The panel has no parent layout, so it is sized to the cell and laid out here before
		// painting.
		renderPanel.setSize(columnModel.getColumn(column).getWidth(), table.getRowHeight(row));
		renderPanel.doLayout();
		return renderPanel;
	}
	
	public void actionPerformed(ActionEvent e) {
		// A stored Disconnect value with a reconnect action set runs reconnect; every other value
		// runs the main action.
		invoke(showsReconnect(editorValue) ? reconnectAction : action);
	}

	private void invoke(Action action) {
		// With no editing row there is no clicked cell, so nothing runs.
		int row = table.getEditingRow();

		if (row < 0) return;

		// The view row is converted to the model row before editing stops, so sorting or filtering
		// does not point the action at the wrong row.
		row = table.convertRowIndexToModel(row);
		// Editing stops before the action runs, so a value the action sets is what the table then
		// paints.
		fireEditingStopped();

		// The action receives the table as source and the model row as the command string, for
		// example "3".
		action.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "" + row));
	}
	
	public void mousePressed(MouseEvent e) {
		// The flag is set only while this column's editor is active.
		if (table.isEditing() &&
			table.getCellEditor() == this)
				isButtonColumnEditor = true;
	}
	
	public void mouseReleased(MouseEvent e) {
		// Releasing the mouse ends the edit so the cell goes back to its rendered form; a release
		// with no active edit does nothing.
		if (isButtonColumnEditor && table.isEditing())
			table.getCellEditor().stopCellEditing();
		
		isButtonColumnEditor = false;
	}
	
	public void mouseClicked(MouseEvent e) { }
	public void mouseEntered(MouseEvent e) { }
	public void mouseExited(MouseEvent e) { }
}
