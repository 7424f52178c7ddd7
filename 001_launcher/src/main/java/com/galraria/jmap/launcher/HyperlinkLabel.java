/*
 * Label shown in darkened blue with a hand cursor, with optional click handling supplied by the
 * caller.
 */
package com.galraria.jmap.launcher;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseListener;

import javax.swing.JLabel;

public class HyperlinkLabel extends JLabel {
	public HyperlinkLabel(String label, MouseListener mouseListener) {
		super(label);
		
		setForeground(Color.BLUE.darker());
		setCursor(new Cursor(Cursor.HAND_CURSOR));
	
		// A null listener leaves the label without click handling.
		if(mouseListener!=null)
			addMouseListener(mouseListener);
	}
}
