/*
 * A background panel for dialogs. It applies either a caller-chosen layout or, by default, a new
 * GridBagLayout, then sets a light grey fill and a zero-width empty border. The public layout and
 * border fields let callers pass ready-made instances back in.
 */
package ru.ixravik.uc.uccontainer.trayicon.dialogs.mycomponents.panel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.border.Border;

/**
 * Основная панель диалога
 */
public class JMainPanel extends JPanelApp {

    public final BorderLayout borderLayout = new BorderLayout(0, 0);
    public final GridBagLayout gridLayout = new GridBagLayout();
    public final Border border = BorderFactory.createEmptyBorder(0,0,0,0);
    /**
     * This BoxLayout is bound to this panel instance, so it is valid only as this panel's own
     * layout.
     */
    public final BoxLayout boxLayout = new BoxLayout(this, BoxLayout.Y_AXIS);
    private final Color color = new Color(245, 245, 245);

    public JMainPanel() {
        // Without an argument the panel gets a fresh GridBagLayout rather than the shared
        // gridLayout field.
        this(new GridBagLayout());
    }

    public JMainPanel(LayoutManager layout) {
        super();
        setLayout(layout);
        setBackground(color);
        setBorder(border);
    }

}
