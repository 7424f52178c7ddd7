/*
 * Loads TrueType fonts from the classpath's /fonts/ folder for subclasses to store in static
 * constants, and derives styled variants.
 */
package com.galraria.jmap.launcher.fonts;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractFontLoader {
    protected static Font loadFont(String resourceName) {
        try (InputStream inputStream = AbstractFontLoader.class.getResourceAsStream("/fonts/" + resourceName)) {
            return Font.createFont(Font.TRUETYPE_FONT, inputStream);
        } catch (IOException | FontFormatException e) {
            // Checked read or format errors are rethrown unchecked so static initializers can call
            // this.
            throw new RuntimeException("Could not load " + resourceName, e);
        }
    }

    public static Font deriveFont(Font font, int style) {
        return font.deriveFont(style);
    }
}
