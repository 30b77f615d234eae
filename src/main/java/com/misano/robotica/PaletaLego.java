/*
 * Maps a palette color index from 0 to 10 to four things: a display name, a lowercase feminine
 * name used in light texts, a hex color string and an emoji. Each one has its own switch. An index
 * outside 0 to 10 gets a fallback value instead of an error.
 */
package com.misano.robotica;

/**
 * Colores de la paleta LEGO: nombre, color hexadecimal y emoji por índice.
 */
public final class PaletaLego {
    /**
     * Ten of the eleven palette indices in a fixed order. Index 5 is left out and 0 comes last.
     */
    public static final int[] IDS_LUZ = {6, 9, 3, 7, 8, 2, 1, 4, 10, 0};

    /**
     * The private constructor means the class cannot be instantiated, so only its static methods
     * are used.
     */
    private PaletaLego() {}

    public static String nombre(int idx) {
        switch (idx) {
            case 0: return "Apagado";
            case 1: return "Rosa";
            case 2: return "Morado";
            case 3: return "Azul";
            case 4: return "Celeste";
            case 5: return "Turquesa";
            case 6: return "Verde";
            case 7: return "Amarillo";
            case 8: return "Naranja";
            case 9: return "Rojo";
            case 10: return "Blanco";
            // An unknown index gives "Color " followed by the number, so 12 gives "Color 12" and
            // the result is never null.
            default: return "Color " + idx;
        }
    }

    /** Nombre en femenino y minúsculas para textos de luz (ej. "roja"). */
    public static String nombreLuz(int idx) {
        switch (idx) {
            case 0: return "apagada";
            case 2: return "morada";
            case 7: return "amarilla";
            case 9: return "roja";
            case 10: return "blanca";
            // Indices whose name already reads correctly fall through to the lowercased name, so 6
            // gives "verde" and an unknown 12 gives "color 12".
            default: return nombre(idx).toLowerCase();
        }
    }

    /** Color en hexadecimal. */
    public static String hex(int idx) {
        switch (idx) {
            case 0: return "#37474F";
            case 1: return "#E91E63";
            case 2: return "#9C27B0";
            case 3: return "#2196F3";
            case 4: return "#00BCD4";
            case 5: return "#26A69A";
            case 6: return "#4CAF50";
            case 7: return "#FFEB3B";
            case 8: return "#FF9800";
            case 9: return "#F44336";
            case 10: return "#ECEFF1";
            // Every out-of-range index shares this single fallback color.
            default: return "#9E9E9E";
        }
    }

    public static String emoji(int idx) {
        switch (idx) {
            case 0: return "⚫";
            case 1: return "🌸";
            case 2: return "🟣";
            case 3: return "🔵";
            case 4: return "🔷";
            case 5: return "💠";
            case 6: return "🟢";
            case 7: return "🟡";
            case 8: return "🟠";
            case 9: return "🔴";
            case 10: return "⚪";
            // An unknown index gets this generic emoji instead of a color-specific one.
            default: return "💡";
        }
    }
}
