/*
 * Paints a light gray bar whose width is value divided by maxValue times the minimum width.
 */
package com.galraria.jmap.launcher;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

class CustomProgressBar
extends JComponent {
    private double value = 0.0d;
    private double maxValue = 100.0d;

    public CustomProgressBar() {
    }

    public void setValue(double v) {
        this.value = v;
        this.repaint();
    }

    public void setMaxValue(double v) {
        this.maxValue = v;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.setColor(Color.LIGHT_GRAY);
        // Example: value 25, maxValue 100 and a minimum width of 200 give a 50-pixel bar, as tall
        // as the maximum height.
        g.fillRect(0, 0, (int)((this.value / this.maxValue) * this.getMinimumSize().getWidth()), (int)this.getMaximumSize().getHeight());
    }
}
