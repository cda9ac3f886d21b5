/*
 * Read-only, non-focusable, word-wrapping text area used as a value field, with a scaled font and
 * a fixed scaled size that grows with the length of the text.
 */
package ru.ixravik.uc.uccontainer.trayicon.dialogs.mycomponents.label;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;

import ru.ixravik.uc.uccontainer.trayicon.object.SpringContext;
import ru.ixravik.uc.uccontainer.trayicon.service.ScalingSizeService;

public class JTextAreaValue extends JTextArea {
    //шрифт и цвет
    private Font fontTextArea = new Font("Arial", Font.PLAIN, 12);
    private Color colorTextArea = new Color(44, 62, 80);
    private final Dimension defDimension = new Dimension(300, 25);
    //Сервис изменения размера
    protected final ScalingSizeService scalingSizeService = SpringContext.getBean(ScalingSizeService.class);

    public JTextAreaValue(String text) {
        this(text, new Dimension(300, 30));
    }

    /**
     * text must not be null, since its length picks the border and the height. The
     * scalingSizeService field is initialised before this body runs, so the scaling calls can use
     * it here.
     */
    public JTextAreaValue(String text, Dimension dimension) {
        //настраиваем текстовую область
        // 1. Устанавливаем шрифт с масштабированием
        setScalingFont(fontTextArea);
        // 2. Цвета - прямая установка
        setForeground(colorTextArea);
        setBackground(Color.WHITE);
        // 3. Свойства текста
        setLineWrap(true);
        setWrapStyleWord(true);
        // 4. Поведение
        setEditable(false);
        setFocusable(false);
        // 5. Текст
        setText(text);
        // 6. Границы и отступы
        if (text.length() <= 50) {
            // Short texts of 50 characters or fewer keep the given dimension and get a scaled
            // border.
            setBorder(scalingSizeService.scaleBorder(8, 0, 3, 0));
            this.setScalingSize(dimension);
        } else {
            setBorder(BorderFactory.createEmptyBorder(3, 0, 1, 0));
            // One row per 50 characters, rounded up, adding 15 to the height for each row past the
            // first: 120 characters give 3 rows, so the default height of 30 becomes 60 before
            // scaling.
            double rowCount = Math.ceil((double) (text.length()) / (double) (50));
            this.setScalingSize(new Dimension((int) dimension.getWidth(), (int) (dimension.getHeight() + 15 * (rowCount - 1))));
        }
        setAutoscrolls(true);
        setRows(1);
    }

    public void setScalingFont(Font baseFont) {
        setFont(scalingSizeService.scaleFont(baseFont));
    }

    public void setScalingSize(Dimension baseDimension) {
        Dimension newDimension = scalingSizeService.scaleDimension(baseDimension);
        setPreferredSize(newDimension);
        setMinimumSize(newDimension);
        setMaximumSize(newDimension);
    }
}
