/*
 * Material Icons font, loaded once when the class initializes.
 */
package com.galraria.jmap.launcher.fonts;

import java.awt.Font;

public class MaterialIcons extends AbstractFontLoader {
    public static final Font PLAIN = loadFont("MaterialIcons-Regular.ttf").deriveFont(Font.PLAIN);
}
