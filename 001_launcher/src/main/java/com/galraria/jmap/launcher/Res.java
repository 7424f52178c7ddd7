/*
 * English base bundle of launcher messages, which ResourceBundle falls back to when no Res_es or
 * Res_fr matches the locale; each row pairs a key with its text.
 */
package com.galraria.jmap.launcher;

import java.util.ListResourceBundle;

public class Res extends ListResourceBundle {
    static final Object[][] contents = {
            { "quit", "Quit" },
            { "getting_config", "Getting configuration..." },
            { "launching", "Launching application..." },
            { "select_app_or_enter_url", "Select an application or enter a valid URL" },
            { "unable_to_download_app", "Unable to download the application!" },
    };

    @Override
    public Object[][] getContents() {
        return contents;
    }
}
