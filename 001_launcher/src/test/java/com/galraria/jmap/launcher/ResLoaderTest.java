/*
 * Checks that ResLoader returns texts in the JVM default locale and wraps unknown keys in # marks.
 * Each lookup sets the default locale and loads ResLoader in a fresh class loader, so any locale
 * fixed when the class initialises is chosen again. The original default is restored afterwards.
 */
package com.galraria.jmap.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class ResLoaderTest
{
	@Test
	void givesTheTextsOfTheJvmLocaleAndMarksUnknownKeys() throws Exception {
		Locale defaultLocale = Locale.getDefault();
		try {
			assertEquals("Salir", getString(new Locale("es"), "quit"));
			assertEquals("Sélectionnez une application ou entrez un URL valide", getString(Locale.FRENCH, "select_app_or_enter_url"));
			assertEquals("#unknown#", getString(Locale.FRENCH, "unknown"));
		}
		finally {
			Locale.setDefault(defaultLocale);
		}
	}

	/** Loads ResLoader afresh, as a launcher started in that locale does. */
	private static String getString(Locale locale, String key) throws Exception {
		Locale.setDefault(locale);
		URL classes = ResLoader.class.getProtectionDomain().getCodeSource().getLocation();
		// With the platform loader as parent, the class is defined anew from its own class folder
		// instead of reusing the copy already loaded by the test's loader.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader())) {
			return (String)loader.loadClass(ResLoader.class.getName()).getMethod("getString", String.class).invoke(null, key);
		}
	}
}
