/*
 * Spanish launcher messages, picked by ResourceBundle for Spanish locales; it holds the same five
 * keys as Res, so no lookup falls back to English.
 */
package com.galraria.jmap.launcher;

import java.util.ListResourceBundle;

public class Res_es extends ListResourceBundle {
    static final Object[][] contents = {
        { "quit", "Salir" },
        { "getting_config", "Obteniendo la configuración..." },
        { "launching", "Abriendo la aplicación..." },
        { "select_app_or_enter_url", "Seleccione una aplicación o ingrese una URL valida" },
            { "unable_to_download_app", "Impossible descargar la aplicación" },
    };

    @Override
    public Object[][] getContents() {
        return contents;
    }
}
