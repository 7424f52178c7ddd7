package com.galraria.jmap.launcher.fonts;

import java.awt.Font;

public class MaterialIcons extends AbstractFontLoader {
    /**
     * Loaded once when the class initialises; a load failure makes that initialisation fail.
     */
    public static final Font PLAIN = loadFont("MaterialIcons-Regular.ttf").deriveFont(Font.PLAIN);
}
