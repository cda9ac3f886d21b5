/*
 * A white, line-bordered panel that shows labelled rows. Each add method builds a horizontal row
 * holding a caption and one or more value components, appends it to the panel, and records it in
 * mapRows under its caption. updatePanel later uses those captions as keys to find rows. It
 * rewrites their value components, choosing what to set from both the component's type and the
 * update value's type. The gbc constraints are kept for callers that place this panel in a
 * GridBagLayout.
 */
package ru.ixravik.uc.uccontainer.trayicon.dialogs.mycomponents.panel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.LayoutManager;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.Border;

import ru.ixravik.uc.uccontainer.trayicon.dialogs.mycomponents.label.JLabelDataTime;
import ru.ixravik.uc.uccontainer.trayicon.dialogs.mycomponents.label.JLabelImage;
import ru.ixravik.uc.uccontainer.trayicon.dialogs.mycomponents.label.JLabelInfo;
import ru.ixravik.uc.uccontainer.trayicon.dialogs.mycomponents.label.JLabelValue;
import ru.ixravik.uc.uccontainer.trayicon.dialogs.mycomponents.label.JTextAreaValue;
import ru.ixravik.uc.uccontainer.trayicon.dto.DataBaseInfo;
import ru.ixravik.uc.uccontainer.trayicon.dto.DataTimeFormat;
import ru.ixravik.uc.uccontainer.trayicon.dto.StatusType;

/**
 * Информационная панель с рамкой
 */
public class JPanelInfo extends JPanelApp {



    /**
     * Rows are keyed by caption text. Adding a second row with the same caption replaces the map
     * entry, so only the newest row stays reachable by updatePanel, while both remain displayed.
     */
    HashMap<String, JPanel> mapRows = new HashMap<>();
    BorderLayout rowBorderLayout = new BorderLayout(5, 1);
    Border rowBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);

    private final GridBagConstraints gbc = new GridBagConstraints();

    /**
     * This constructor keeps JPanel's default layout and prepares gbc as one column wide, two rows
     * high, with horizontal weight 3.5.
     */
    public JPanelInfo() {
        super();
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(200, 200, 200)),
                BorderFactory.createEmptyBorder(0, 0, 0, 10)));

        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 1;
        gbc.gridheight = 2;
        gbc.weightx = 3.5;
        gbc.gridx = 0;
    }

    /**
     * This variant uses the caller's layout, adds a 10-unit left inset and gives gbc a horizontal
     * weight of 5.
     */
    public JPanelInfo(LayoutManager layout) {
        super();
        setLayout(layout);
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(200, 200, 200)),
                BorderFactory.createEmptyBorder(0, 10, 0, 10)));

        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 5;
        gbc.gridx = 0;
    }

    public void addInfoRow(String label, String value) {
        JPanel rowPanel = new JPanel();

        rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.X_AXIS));
        rowPanel.setBackground(Color.WHITE);
        // The row height is the scaled 30 minus 3. For example, if scaling multiplies by 1.5, 30
        // becomes 45 and the row is fixed at 42.
        final  Dimension rowDimension = scalingSizeService.scaleDimension(new Dimension(Integer.MAX_VALUE, 30));
        rowDimension.setSize(rowDimension.getWidth(), rowDimension.getHeight() - 3);
        rowPanel.setPreferredSize(rowDimension);
        rowPanel.setMinimumSize(rowDimension);
        rowPanel.setMaximumSize(rowDimension);


        JLabel labelLabel = new JLabelInfo(label);
        JLabel valueLabel = new JLabelValue(value);

        rowPanel.add(labelLabel);
        rowPanel.add(valueLabel);

        mapRows.put(label,rowPanel);
        add(rowPanel);
    }

    /**
     * This row uses JPanelRow, so it grows to its tallest child. It holds the caption, a 20 by 20
     * icon, a 10-unit gap and a value label 200 by 25.
     */
    public void addInfoRow(String label, String value, String pathImage) {

        JPanelRow rowPanel = new JPanelRow();
        rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.X_AXIS));

        JLabelInfo labelInfo = new JLabelInfo(label);
        JLabelImage labelImage = new JLabelImage(pathImage, 20,20);
        JLabelValue labelValue = new JLabelValue(value, new Dimension(200, 25));


        labelValue.setVerticalAlignment(JLabel.CENTER);

        rowPanel.add(labelInfo);
        rowPanel.add(labelImage);
        rowPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        rowPanel.add(labelValue);

        mapRows.put(label, rowPanel);
        add(rowPanel);
    }

    /**
     * This is the same fixed-height row as the two-string variant, except that the value label
     * receives the date-time format.
     */
    public void addInfoRow(String label, String value, DataTimeFormat format) {
        JPanel rowPanel = new JPanel();

        rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.X_AXIS));
        rowPanel.setBackground(Color.WHITE);
        final  Dimension rowDimension = scalingSizeService.scaleDimension(new Dimension(Integer.MAX_VALUE, 30));
        rowDimension.setSize(rowDimension.getWidth(), rowDimension.getHeight() - 3);
        rowPanel.setPreferredSize(rowDimension);
        rowPanel.setMinimumSize(rowDimension);
        rowPanel.setMaximumSize(rowDimension);


        JLabel labelLabel = new JLabelInfo(label);
        JLabel valueLabel = new JLabelValue(value, format);

        rowPanel.add(labelLabel);
        rowPanel.add(valueLabel);

        mapRows.put(label,rowPanel);
        add(rowPanel);
    }


    /**
     * A text area can be taller than one line. Because JPanelRow raises its height on add, the row
     * expands to fit it.
     */
    public void addInfoRowText(String label, String value) {

        JPanelRow rowPanel = new JPanelRow();
        rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.X_AXIS));

        JLabelInfo labelLabel = new JLabelInfo(label);
        JTextAreaValue valueArea = new JTextAreaValue(value);

        rowPanel.add(labelLabel);
        rowPanel.add(valueArea);

        mapRows.put(label,rowPanel);
        add(rowPanel);
    }

    /**
     * Components are ordered as caption, check time, status icon and status text. The time starts
     * as the moment the row is built, until updatePanel sets a real check time.
     */
    public void addInfoRowStatus(String label, StatusType status) {
        JPanelRow rowPanel = new JPanelRow();
        rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.X_AXIS));

        JLabelInfo labelInfo = new JLabelInfo(label);
        JLabelImage labelImage = new JLabelImage(status.getIconPath());
        JLabelValue labelValue1 = new JLabelValue(status.getDisplayText(), new Dimension(150, 25));

        LocalDateTime lastCheckTime = LocalDateTime.now();
        JLabelDataTime labelValue2 = new JLabelDataTime(lastCheckTime, DataTimeFormat.TIME_FORMAT);

        rowPanel.add(labelInfo);
        rowPanel.add(labelValue2);
        rowPanel.add(labelImage);
        rowPanel.add(labelValue1);

        mapRows.put(label,rowPanel);
        add(rowPanel);
    }

    /**
     * Each key must match a caption given to one of the add methods. A String value rewrites value
     * labels and text areas. A DataBaseInfo value sets the icon, the status text and the check
     * time from its status and last check time.
     */
    public void updatePanel(HashMap<String, Object> updateMap) {
        for (Map.Entry<String, Object> row : updateMap.entrySet()) {
            JPanel rowPanel = mapRows.get(row.getKey());
            // Every component in the row is tested against every rule, so a single row can take
            // several of these updates.
            for (Component component : rowPanel.getComponents()) {
                if(component instanceof JLabelValue && row.getValue() instanceof String) {
                    ((JLabelValue) component).setText((String)row.getValue());
                }
                if(component instanceof JTextArea && row.getValue() instanceof String) {
                    ((JTextAreaValue) component).setText((String)row.getValue());
                }
                if(component instanceof JLabelImage && row.getValue() instanceof DataBaseInfo) {
                    ((JLabelImage) component).setIcon(((DataBaseInfo) row.getValue()).getStatus().getIconPath());
                }
                if(component instanceof JLabelValue && row.getValue() instanceof DataBaseInfo) {
                    ((JLabelValue) component).setText(((DataBaseInfo) row.getValue()).getStatus().getDisplayText());
                }
                if(component instanceof JLabelDataTime && row.getValue() instanceof DataBaseInfo) {
                    ((JLabelDataTime)component).setDateTime(((DataBaseInfo) row.getValue()).getLastCheckTime());
                }
            }
        }
    }

    /**
     * This returns the live constraints object, so a caller's changes carry over to every later
     * use of it.
     */
    public GridBagConstraints getGbc() {
        return gbc;
    }
}
