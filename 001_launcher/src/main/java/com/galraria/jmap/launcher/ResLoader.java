/*
 * Looks up launcher messages in the Res bundle family, picked once for the default locale when the
 * class loads.
 */
package com.galraria.jmap.launcher;

import java.util.ResourceBundle;

public class ResLoader {

    private static final String BUNDLE_NAME = "com.galraria.jmap.launcher.Res";

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private ResLoader() {
    }

    public static String getString(String key) {
        // A missing key comes back wrapped in hashes, so "foo" gives "#foo#" rather than an
        // exception.
        return (RESOURCE_BUNDLE.containsKey(key)) ? RESOURCE_BUNDLE.getString(key) : '#' + key + '#';
    }
}
