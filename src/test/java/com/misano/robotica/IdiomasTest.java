/*
 * Checks that the language flags on the project list switch the app locale and highlight the
 * chosen flag, starting from Spanish through the "es" qualifier. Expected texts are read from the
 * app's own resources for each language, so no translation is hard-coded.
 */
package com.misano.robotica;

import static com.misano.robotica.Pantalla.ctx;
import static com.misano.robotica.Pantalla.idle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.Configuration;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.misano.robotica.stubs.ServidorLicenciasSimulado;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class IdiomasTest {

    @Before
    public void servidor() {
        // The simulated licence server is installed on the app context before each activity is
        // built.
        ServidorLicenciasSimulado.instalar(ctx());
    }

    @Test
    public void laBanderaCambiaElIdiomaYSeMarcaActiva() {
        ActivityController<ProyectosActivity> c = Robolectric.buildActivity(ProyectosActivity.class).setup();
        assertEquals(texto(c.get(), "es"), nuevo(c.get()));

        tocarBandera(c, 1);
        // Flag 1 sets the app locales to exactly "en".
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        assertEquals(texto(c.get(), "en"), nuevo(c.get()));
        LinearLayout banderas = c.get().findViewById(R.id.filaIdiomas);
        // The active flag is fully opaque and the others are drawn at 0.55.
        assertEquals(1f, banderas.getChildAt(1).getAlpha(), 0f);
        assertEquals(0.55f, banderas.getChildAt(0).getAlpha(), 0f);

        tocarBandera(c, 0);
        assertEquals(texto(c.get(), "es"), nuevo(c.get()));
    }

    /** Taps a flag; then the system applies the app's chosen locale as it does on Android 13+. */
    private static void tocarBandera(ActivityController<ProyectosActivity> c, int i) {
        ((LinearLayout) c.get().findViewById(R.id.filaIdiomas)).getChildAt(i).performClick();
        // Copies the current configuration and swaps in the app locales when unwrap yields a
        // LocaleList, otherwise keeping the current ones; configurationChange then applies it and
        // idle runs the pending work.
        Configuration nueva = new Configuration(c.get().getResources().getConfiguration());
        nueva.setLocales(AppCompatDelegate.getApplicationLocales().unwrap() instanceof android.os.LocaleList
                ? (android.os.LocaleList) AppCompatDelegate.getApplicationLocales().unwrap() : nueva.getLocales());
        c.configurationChange(nueva);
        idle();
    }

    private static String nuevo(Activity a) {
        return ((TextView) a.findViewById(R.id.btnNuevoProyecto)).getText().toString();
    }

    private static String texto(Activity a, String idioma) {
        Configuration c = new Configuration(a.getResources().getConfiguration());
        // Builds a context for the given language and reads proyectos_nuevo from it.
        c.setLocale(new Locale(idioma));
        return a.createConfigurationContext(c).getString(R.string.proyectos_nuevo);
    }
}
