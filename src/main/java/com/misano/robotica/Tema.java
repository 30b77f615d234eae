/*
 * Defines three fixed visual styles for the app and remembers which one the user picked. Each
 * style is built once, at class load, by filling a mutable Builder whose fields start at defaults
 * and then copying it into an immutable Estilo. The three results sit in ESTILOS at the index
 * equal to their id. actual() reads the stored style key from shared preferences into the static
 * elegido cache on first use, and elegir() updates that cache and the stored key together. The dp,
 * dpInt and sp helpers convert the styles' density-independent sizes into pixels for the current
 * display.
 */
package com.misano.robotica;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

public final class Tema {

    /**
     * Preferences file and key under which elegir stores the chosen style's clave string, and from
     * which actual reads it back.
     */
    private static final String PREFS = "ajustes_app";
    private static final String CLAVE_ESTILO = "estilo";

    /**
     * Style ids, each equal to that style's position in ESTILOS, because actual returns
     * ESTILOS[elegido] and elegir indexes ESTILOS by id.
     */
    public static final int LADRILLOS = 0;
    public static final int BLOQUES = 1;
    public static final int BURBUJAS = 2;

    /**
     * Category indexes into every per-category int[] in Estilo, in the same order as the
     * parameters of cuatro: sensor 0, motor 1, light 2, hub 3.
     */
    public static final int CAT_SENSOR = 0;
    public static final int CAT_MOTOR = 1;
    public static final int CAT_LUZ = 2;
    public static final int CAT_HUB = 3;

    /**
     * Values for Estilo.sombra; a style that sets nothing gets the Builder default SOMBRA_NINGUNA.
     */
    public static final int SOMBRA_NINGUNA = 0;
    public static final int SOMBRA_DURA = 1;
    public static final int SOMBRA_SUAVE = 2;

    /**
     * Read-only set of colors, sizes in dp and flags for one style; every field is final and set
     * only from a Builder.
     */
    public static final class Estilo {
        public final int id;
        public final String clave;

        public final int fondoPantalla;
        public final int texto;
        public final int textoSuave;
        public final int botonPrimario;
        public final int textoBotonPrimario;
        public final int botonSecundario;
        public final int textoBotonSecundario;
        public final int filaFondo;
        public final int bordeFila;
        public final float bordePantallaDp;
        public final float radioPantallaDp;
        public final int sombraBoton;

        public final int fondoLienzo;
        public final boolean lienzoConTacos;
        public final boolean lienzoConPuntos;
        public final int colorPuntosLienzo;

        public final int diseno;
        public final float anchoDp;
        public final float altoDp;
        public final float radioDp;
        public final float bordeDp;
        public final int colorBorde;
        public final int sombra;
        public final boolean tacos;
        public final boolean etiquetaCategoria;

        /**
         * Per-category colors, four entries each, read with a CAT_ constant as index; e.g.
         * fondoTarjeta[CAT_MOTOR] is the card background for a motor. The Builder leaves these
         * null, so each style method has to fill all six, and the three shown here do.
         */
        public final int[] fondoTarjeta;
        public final int[] textoTarjeta;
        public final int[] circuloIcono;
        public final int[] colorIcono;
        public final int[] fondoChip;
        public final int[] textoChip;
        public final boolean valorEnChip;

        public final int colorCable;
        public final int colorCableContorno;
        public final float grosorCableDp;
        public final boolean cableConFlecha;
        public final boolean cableConPuntos;
        public final int colorSeleccion;

        public final int jugar;
        public final int parar;
        public final int guardar;
        public final int anadir;
        public final int textoSobreAccion;

        /**
         * Copies each Builder field as it stands, so any field a style method did not set keeps
         * its Builder default; the int arrays are stored by reference.
         */
        Estilo(Builder b) {
            id = b.id;
            clave = b.clave;
            fondoPantalla = b.fondoPantalla;
            texto = b.texto;
            textoSuave = b.textoSuave;
            botonPrimario = b.botonPrimario;
            textoBotonPrimario = b.textoBotonPrimario;
            botonSecundario = b.botonSecundario;
            textoBotonSecundario = b.textoBotonSecundario;
            filaFondo = b.filaFondo;
            bordeFila = b.bordeFila;
            bordePantallaDp = b.bordePantallaDp;
            radioPantallaDp = b.radioPantallaDp;
            sombraBoton = b.sombraBoton;
            fondoLienzo = b.fondoLienzo;
            lienzoConTacos = b.lienzoConTacos;
            lienzoConPuntos = b.lienzoConPuntos;
            colorPuntosLienzo = b.colorPuntosLienzo;
            diseno = b.diseno;
            anchoDp = b.anchoDp;
            altoDp = b.altoDp;
            radioDp = b.radioDp;
            bordeDp = b.bordeDp;
            colorBorde = b.colorBorde;
            sombra = b.sombra;
            tacos = b.tacos;
            etiquetaCategoria = b.etiquetaCategoria;
            fondoTarjeta = b.fondoTarjeta;
            textoTarjeta = b.textoTarjeta;
            circuloIcono = b.circuloIcono;
            colorIcono = b.colorIcono;
            fondoChip = b.fondoChip;
            textoChip = b.textoChip;
            valorEnChip = b.valorEnChip;
            colorCable = b.colorCable;
            colorCableContorno = b.colorCableContorno;
            grosorCableDp = b.grosorCableDp;
            cableConFlecha = b.cableConFlecha;
            cableConPuntos = b.cableConPuntos;
            colorSeleccion = b.colorSeleccion;
            jugar = b.jugar;
            parar = b.parar;
            guardar = b.guardar;
            anadir = b.anadir;
            textoSobreAccion = b.textoSobreAccion;
        }
    }

    /**
     * Built during class initialization in id order, so LADRILLOS, BLOQUES and BURBUJAS land at
     * indexes 0, 1 and 2. DISENO_CENTRADO and DISENO_BLOQUE are declared further down, but they
     * are compile-time constants, so the style methods can already use them here.
     */
    public static final Estilo[] ESTILOS = {ladrillos(), bloques(), burbujas()};

    /**
     * Parses a #RRGGBB string into an opaque ARGB int; Color.parseColor throws
     * IllegalArgumentException on a string it cannot parse, and these calls run while the class
     * initializes.
     */
    private static int c(String hex) {
        return Color.parseColor(hex);
    }

    /**
     * Packs four colors into an array in CAT_ order, so the argument position decides which
     * category gets which color.
     */
    private static int[] cuatro(String sensor, String motor, String luz, String hub) {
        return new int[]{c(sensor), c(motor), c(luz), c(hub)};
    }

    /**
     * Builds the LADRILLOS style: bordered rows and cards with a hard shadow, studs on both cards
     * and canvas, and cables with an outline color. Fields it leaves unset, such as cableConFlecha
     * or textoSobreAccion, keep the Builder defaults.
     */
    private static Estilo ladrillos() {
        Builder b = new Builder();
        b.id = LADRILLOS;
        b.clave = "ladrillos";

        b.fondoPantalla = c("#F4F1E8");
        b.texto = c("#1B1B1B");
        b.textoSuave = c("#4A4A4A");
        b.botonPrimario = c("#237841");
        b.textoBotonPrimario = Color.WHITE;
        b.botonSecundario = c("#FFD500");
        b.textoBotonSecundario = c("#1B1B1B");
        b.filaFondo = Color.WHITE;
        b.bordeFila = c("#1B1B1B");
        b.bordePantallaDp = 3f;
        b.radioPantallaDp = 12f;
        b.sombraBoton = c("#1B1B1B");

        b.fondoLienzo = c("#3F9B5B");
        b.lienzoConTacos = true;

        b.diseno = DISENO_CENTRADO;
        b.anchoDp = 112f;
        b.altoDp = 142f;
        b.radioDp = 12f;
        b.bordeDp = 3f;
        b.colorBorde = c("#1B1B1B");
        b.sombra = SOMBRA_DURA;
        b.tacos = true;

        b.fondoTarjeta = cuatro("#FFD500", "#E3000B", "#0055BF", "#F2F2F2");
        b.textoTarjeta = cuatro("#1B1B1B", "#FFFFFF", "#FFFFFF", "#1B1B1B");
        b.circuloIcono = cuatro("#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF");
        b.colorIcono = cuatro("#1B1B1B", "#1B1B1B", "#1B1B1B", "#1B1B1B");
        b.fondoChip = cuatro("#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF");
        b.textoChip = cuatro("#1B1B1B", "#1B1B1B", "#1B1B1B", "#1B1B1B");
        b.valorEnChip = true;

        b.colorCable = c("#FFD500");
        b.colorCableContorno = c("#1B1B1B");
        b.grosorCableDp = 6f;
        b.colorSeleccion = c("#FFFFFF");

        b.jugar = c("#237841");
        b.parar = c("#E3000B");
        b.guardar = c("#0055BF");
        b.anadir = c("#E3000B");
        return new Estilo(b);
    }

    /**
     * Builds the BLOQUES style: no borders or shadow, a dotted white canvas, DISENO_BLOQUE cards
     * wider than they are tall (140 by 112 dp), category labels shown, the value kept out of the
     * chip, and arrowed cables.
     */
    private static Estilo bloques() {
        Builder b = new Builder();
        b.id = BLOQUES;
        b.clave = "bloques";

        b.fondoPantalla = c("#F5F7FB");
        b.texto = c("#1E2433");
        b.textoSuave = c("#4A5368");
        b.botonPrimario = c("#1E8E3E");
        b.textoBotonPrimario = Color.WHITE;
        b.botonSecundario = c("#FFFFFF");
        b.textoBotonSecundario = c("#1F6FD0");
        b.filaFondo = Color.WHITE;
        b.bordeFila = Color.TRANSPARENT;
        b.bordePantallaDp = 0f;
        b.radioPantallaDp = 18f;

        b.fondoLienzo = Color.WHITE;
        b.lienzoConPuntos = true;
        b.colorPuntosLienzo = c("#C4CAD6");

        b.diseno = DISENO_BLOQUE;
        b.anchoDp = 140f;
        b.altoDp = 112f;
        b.radioDp = 18f;
        b.bordeDp = 0f;
        b.sombra = SOMBRA_NINGUNA;
        b.etiquetaCategoria = true;

        b.fondoTarjeta = cuatro("#1F6FD0", "#FFA94D", "#FFA94D", "#6A3CC9");
        b.textoTarjeta = cuatro("#FFFFFF", "#2B1700", "#2B1700", "#FFFFFF");
        // Icon circles are translucent white: alpha 56 of 255 for sensor and hub, and 140 for
        // motor and light, so more of the card color shows through on the first two.
        b.circuloIcono = new int[]{
                Color.argb(56, 255, 255, 255),
                Color.argb(140, 255, 255, 255),
                Color.argb(140, 255, 255, 255),
                Color.argb(56, 255, 255, 255)};
        b.colorIcono = cuatro("#FFFFFF", "#2B1700", "#2B1700", "#FFFFFF");
        // Chips get no fill of their own, only the per-category text color set below.
        b.fondoChip = new int[]{Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT};
        b.textoChip = cuatro("#FFFFFF", "#2B1700", "#2B1700", "#FFFFFF");
        b.valorEnChip = false;

        b.colorCable = c("#6A3CC9");
        b.grosorCableDp = 4f;
        b.cableConFlecha = true;
        b.colorSeleccion = c("#1E2433");

        b.jugar = c("#1E8E3E");
        b.parar = c("#C62828");
        b.guardar = c("#1F6FD0");
        b.anadir = c("#6A3CC9");
        return new Estilo(b);
    }

    /**
     * Builds the BURBUJAS style: rounder corners (28 dp cards, 24 dp screen), a soft shadow, and
     * white cards with per-category pastel icon circles and chips. Cables are dotted, and the
     * canvas repeats the screen background with neither studs nor dots.
     */
    private static Estilo burbujas() {
        Builder b = new Builder();
        b.id = BURBUJAS;
        b.clave = "burbujas";

        b.fondoPantalla = c("#EEF0FF");
        b.texto = c("#1F2340");
        b.textoSuave = c("#4B4586");
        b.botonPrimario = c("#5B4BDB");
        b.textoBotonPrimario = Color.WHITE;
        b.botonSecundario = c("#FFFFFF");
        b.textoBotonSecundario = c("#3B2FB0");
        b.filaFondo = Color.WHITE;
        b.bordeFila = Color.TRANSPARENT;
        b.bordePantallaDp = 0f;
        b.radioPantallaDp = 24f;

        b.fondoLienzo = c("#EEF0FF");

        b.diseno = DISENO_CENTRADO;
        b.anchoDp = 112f;
        b.altoDp = 128f;
        b.radioDp = 28f;
        b.bordeDp = 0f;
        b.sombra = SOMBRA_SUAVE;

        b.fondoTarjeta = cuatro("#FFFFFF", "#FFFFFF", "#FFFFFF", "#FFFFFF");
        b.textoTarjeta = cuatro("#1F2340", "#1F2340", "#1F2340", "#1F2340");
        b.circuloIcono = cuatro("#D9E8FF", "#FFE0DA", "#D5F3E3", "#FFEFC2");
        b.colorIcono = cuatro("#1B4FA8", "#A3261A", "#17703F", "#7A4E00");
        b.fondoChip = cuatro("#D9E8FF", "#FFE0DA", "#D5F3E3", "#FFEFC2");
        b.textoChip = cuatro("#12397A", "#7A1A10", "#0F4A29", "#5C3A00");
        b.valorEnChip = true;

        b.colorCable = c("#5B4BDB");
        b.grosorCableDp = 4f;
        b.cableConPuntos = true;
        b.colorSeleccion = c("#5B4BDB");

        b.jugar = c("#1E8E3E");
        b.parar = c("#C62828");
        b.guardar = c("#3B2FB0");
        b.anadir = c("#5B4BDB");
        return new Estilo(b);
    }

    /**
     * Mutable scratch holder: a style method sets only what differs from these defaults before
     * passing it to the Estilo constructor. The hex int literals carry a 0xFF high byte, so they
     * are fully opaque.
     */
    private static final class Builder {
        int id;
        String clave;
        int fondoPantalla = Color.WHITE;
        int texto = Color.BLACK;
        int textoSuave = Color.DKGRAY;
        int botonPrimario = Color.BLACK;
        int textoBotonPrimario = Color.WHITE;
        int botonSecundario = Color.LTGRAY;
        int textoBotonSecundario = Color.BLACK;
        int filaFondo = Color.WHITE;
        int bordeFila = Color.TRANSPARENT;
        float bordePantallaDp = 0f;
        float radioPantallaDp = 12f;
        int sombraBoton = Color.TRANSPARENT;
        int fondoLienzo = Color.WHITE;
        boolean lienzoConTacos;
        boolean lienzoConPuntos;
        int colorPuntosLienzo = Color.LTGRAY;
        int diseno = DISENO_CENTRADO;
        float anchoDp = 116f;
        float altoDp = 136f;
        float radioDp = 12f;
        float bordeDp = 0f;
        int colorBorde = Color.BLACK;
        int sombra = SOMBRA_NINGUNA;
        boolean tacos;
        boolean etiquetaCategoria;
        int[] fondoTarjeta;
        int[] textoTarjeta;
        int[] circuloIcono;
        int[] colorIcono;
        int[] fondoChip;
        int[] textoChip;
        boolean valorEnChip = true;
        int colorCable = Color.DKGRAY;
        int colorCableContorno = Color.TRANSPARENT;
        float grosorCableDp = 4f;
        boolean cableConFlecha;
        boolean cableConPuntos;
        int colorSeleccion = 0xFF6B52A1;
        int jugar = 0xFF1E8E3E;
        int parar = 0xFFC62828;
        int guardar = 0xFF1F6FD0;
        int anadir = 0xFF6A3CC9;
        int textoSobreAccion = Color.WHITE;
    }

    public static final int DISENO_CENTRADO = 0;
    public static final int DISENO_BLOQUE = 1;

    /**
     * Cached index into ESTILOS, where -1 means preferences have not been read yet in this
     * process; as static state it is shared by every caller.
     */
    private static int elegido = -1;

    private Tema() {
    }

    /**
     * Reads preferences only while elegido is still -1; after that it returns the cached entry
     * without touching storage.
     */
    public static Estilo actual(Context ctx) {
        if (elegido < 0) {
            String clave = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(CLAVE_ESTILO, null);
            // Falls back to BLOQUES when nothing is stored or when the stored string equals no
            // style's clave.
            elegido = BLOQUES;
            if (clave != null) {
                // Matches on the clave string rather than a stored number. The loop does not
                // break, and with distinct keys at most one style matches.
                for (Estilo e : ESTILOS) {
                    if (e.clave.equals(clave)) {
                        elegido = e.id;
                    }
                }
            }
        }
        return ESTILOS[elegido];
    }

    /**
     * Ignores ids outside 0 to ESTILOS.length - 1 without touching the cache or storage.
     */
    public static void elegir(Context ctx, int id) {
        if (id < 0 || id >= ESTILOS.length) {
            return;
        }
        // Updates the cache before saving, so actual returns the new style at once; apply writes
        // in the background and reports no failure.
        elegido = id;
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(CLAVE_ESTILO, ESTILOS[id].clave).apply();
    }

    /**
     * Scales a dp value by display density; e.g. a density of 2.0 turns radioPantallaDp 12 into 24
     * px.
     */
    public static float dp(Context ctx, float valor) {
        return valor * ctx.getResources().getDisplayMetrics().density;
    }

    /**
     * Rounds to whole pixels with Math.round, halves going up: at density 1.5, bordeDp 3 becomes
     * 4.5 and then 5.
     */
    public static int dpInt(Context ctx, float valor) {
        return Math.round(dp(ctx, valor));
    }

    /**
     * Converts sp with the platform's scaled density, so unlike dp the result also follows the
     * user's font size setting.
     */
    public static float sp(Context ctx, float valor) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, valor,
                ctx.getResources().getDisplayMetrics());
    }
}
