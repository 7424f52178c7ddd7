/*
 * Holds the regular Roboto font, loaded from Roboto-Regular.ttf with plain style when the class is
 * initialised.
 */
package com.galraria.jmap.launcher.fonts;

import java.awt.Font;

public class Roboto extends AbstractFontLoader {
    public static final Font REGULAR = loadFont("Roboto-Regular.ttf").deriveFont(Font.PLAIN);
}
