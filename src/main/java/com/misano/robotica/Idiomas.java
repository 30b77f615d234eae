package com.misano.robotica;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

public final class Idiomas {

    // El nombre de cada idioma se escribe en él mismo, sin traducir.
    public static final class Idioma {
        public final String codigo;
        public final String bandera;
        public final String nombre;

        Idioma(String codigo, String bandera, String nombre) {
            this.codigo = codigo;
            this.bandera = bandera;
            this.nombre = nombre;
        }
    }

    public static final Idioma[] DISPONIBLES = {
            new Idioma("es", "🇪🇸", "Español"),
            new Idioma("en", "🇬🇧", "English"),
            new Idioma("fr", "🇫🇷", "Français"),
            new Idioma("nl", "🇳🇱", "Nederlands"),
    };

    private Idiomas() {}

    // El idioma en uso si es uno de los disponibles; si no, español.
    public static String actual(Context c) {
        // Only the first locale is used, and only its language part is compared, so "en-US" counts
        // as "en".
        String codigo = c.getResources().getConfiguration()
                .getLocales().get(0).getLanguage();
        for (Idioma i : DISPONIBLES) {
            if (i.codigo.equals(codigo)) return codigo;
        }
        return "es";
    }

    public static void elegir(String codigo) {
        // Applies the chosen language to the whole app through AppCompat rather than to one
        // screen.
        AppCompatDelegate.setApplicationLocales(
                LocaleListCompat.forLanguageTags(codigo));
    }
}
