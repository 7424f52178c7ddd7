/*
 * French launcher messages, chosen by ResourceBundle for French locales; every key in Res has a
 * French entry here, so lookups never fall back to English.
 */
package com.galraria.jmap.launcher;

import java.util.ListResourceBundle;

public class Res_fr extends ListResourceBundle {
    static final Object[][] contents = {
            { "quit", "Quitter" },
            { "getting_config", "Chargement de la configuration..." },
            { "launching", "Démarrage de l'application..." },
            { "select_app_or_enter_url", "Sélectionnez une application ou entrez un URL valide" },
            { "unable_to_download_app", "Impossible de télécharger l'application!" },
    };

    @Override
    public Object[][] getContents() {
        return contents;
    }
}
