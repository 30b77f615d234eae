/*
 * Turns a rule's stored condition and its actions into short readable phrases built from Android
 * string resources. condicion picks a phrase from a type string and two integer values, and scales
 * distances through distancia. accion does the same for a single action, reusing luz, efecto and
 * ojos. acciones joins the phrases of a whole result, one per line, and folds paired vehicle
 * actions into one line through Vehiculo. Every method is static and keeps no state, and a type
 * with no phrase is shown by its raw name.
 */
package com.misano.robotica;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Textos de las reglas: traducen una condición o un resultado a una frase
 * fácil de leer, para el resumen de reglas y el editor.
 */
public final class TextosRegla {

    /**
     * The private constructor keeps the class from being instantiated, so its methods are only
     * used statically.
     */
    private TextosRegla() {
    }

    /**
     * Frase de una condición. Las distancias se muestran en centímetros
     * cuando {@code cmPorUnidad} es mayor que 1; si no, en unidades del
     * sensor.
     */
    public static String condicion(Context context, String tipo, int valor1, int valor2,
                                   int cmPorUnidad) {
        // Each branch calls equals on the constant, so a null tipo matches no branch and is
        // returned unchanged at the end.
        if ("COLOR_CUALQUIERA".equals(tipo)) {
            return context.getString(R.string.cond_color_cambia);
        } else if ("COLOR_IGUAL".equals(tipo)) {
            return context.getString(R.string.cond_color,
                    Textos.nombreColor(context, valor1).toLowerCase(Locale.getDefault()));
        } else if ("DISTANCIA_MENOR".equals(tipo)) {
            // valor1 acts as the lower limit and valor2 as the upper one. "Less than" shows only
            // valor2, "greater than" only valor1, and "between" shows both in that order.
            return context.getString(R.string.cond_dist_menor,
                    distancia(context, valor2, cmPorUnidad));
        } else if ("DISTANCIA_MAYOR".equals(tipo)) {
            return context.getString(R.string.cond_dist_mayor,
                    distancia(context, valor1, cmPorUnidad));
        } else if ("DISTANCIA_ENTRE".equals(tipo)) {
            return context.getString(R.string.cond_dist_entre,
                    distancia(context, valor1, cmPorUnidad),
                    distancia(context, valor2, cmPorUnidad));
        } else if ("INCLINACION_IGUAL".equals(tipo)) {
            // Tilt values 0 to 4 each have their own phrase, and any other value falls back to a
            // generic phrase that carries the number.
            if (valor1 == 0) {
                return context.getString(R.string.cond_incl_0);
            } else if (valor1 == 1) {
                return context.getString(R.string.cond_incl_1);
            } else if (valor1 == 2) {
                return context.getString(R.string.cond_incl_2);
            } else if (valor1 == 3) {
                return context.getString(R.string.cond_incl_3);
            } else if (valor1 == 4) {
                return context.getString(R.string.cond_incl_4);
            }
            return context.getString(R.string.cond_incl_otro, valor1);
        } else if ("PRESION_MAYOR".equals(tipo)) {
            return context.getString(R.string.cond_presion_mayor, valor1);
        } else if ("PRESION_MENOR".equals(tipo)) {
            return context.getString(R.string.cond_presion_menor);
        } else if ("GIRO_DERECHA".equals(tipo)) {
            return context.getString(R.string.cond_giro_der, valor1);
        } else if ("GIRO_IZQUIERDA".equals(tipo)) {
            return context.getString(R.string.cond_giro_izq, valor1);
        } else if ("BOTONES_IGUAL".equals(tipo)) {
            // Only button values 0 to 3 have a phrase. Any other value leaves the chain and the
            // raw type name is returned.
            if (valor1 == 0) {
                return context.getString(R.string.cond_botones_0);
            } else if (valor1 == 1) {
                return context.getString(R.string.cond_botones_1);
            } else if (valor1 == 2) {
                return context.getString(R.string.cond_botones_2);
            } else if (valor1 == 3) {
                return context.getString(R.string.cond_botones_3);
            }
        }
        // Condición sin traducción: se muestra su nombre técnico.
        return tipo;
    }

    /**
     * With cmPorUnidad 5 and 12 units the resource receives 60. With cmPorUnidad 1, 0 or negative
     * the bare number "12" is shown without a unit.
     */
    private static String distancia(Context context, int unidades, int cmPorUnidad) {
        if (cmPorUnidad > 1) {
            return context.getString(R.string.dist_cm, unidades * cmPorUnidad);
        }
        return String.valueOf(unidades);
    }

    /** Nombre de una luz; el 0 es la luz apagada. */
    public static String luz(Context context, int color) {
        // Light 0 is handled here, so adjetivoLuz only ever gets non-zero colours from this path.
        if (color == 0) {
            return context.getString(R.string.luz_apagada);
        }
        return context.getString(R.string.luz_nombre, adjetivoLuz(context, color));
    }

    /**
     * Values 1 to 9 each map to their own adjective. Any other value, including negatives and
     * anything above 9, gets the last one.
     */
    private static String adjetivoLuz(Context context, int color) {
        switch (color) {
            case 1: return context.getString(R.string.luz_c1);
            case 2: return context.getString(R.string.luz_c2);
            case 3: return context.getString(R.string.luz_c3);
            case 4: return context.getString(R.string.luz_c4);
            case 5: return context.getString(R.string.luz_c5);
            case 6: return context.getString(R.string.luz_c6);
            case 7: return context.getString(R.string.luz_c7);
            case 8: return context.getString(R.string.luz_c8);
            case 9: return context.getString(R.string.luz_c9);
            default: return context.getString(R.string.luz_c10);
        }
    }

    /** Nombre de un efecto de la matriz, para el selector de efecto. */
    public static String efecto(Context context, String efecto) {
        // A null or empty effect means nothing has been chosen yet.
        if (efecto == null || efecto.isEmpty()) {
            return context.getString(R.string.efecto_sin_elegir);
        } else if ("__SOLIDO_SENSOR".equals(efecto)) {
            // This check must come before the prefix test, because the sensor effect shares the
            // prefix and its suffix is not a number.
            return context.getString(R.string.efecto_color_sensor);
        } else if (efecto.startsWith("__SOLIDO_")) {
            try {
                // "__SOLIDO_3" parses to 3 and yields the whole-matrix phrase with that colour
                // name in lower case. A non-numeric suffix returns the raw effect string.
                int color = Integer.parseInt(efecto.substring("__SOLIDO_".length()));
                return context.getString(R.string.efecto_todo,
                        Textos.nombreColor(context, color).toLowerCase(Locale.getDefault()));
            } catch (NumberFormatException e) {
                return efecto;
            }
        }
        return efecto;
    }

    /** Descripción de una configuración de ojos. */
    public static String ojos(Context context, AccionRegla accion) {
        // Both arrays are read at indices 0 to 3, so each must hold at least four entries. The
        // loop marks the eyes as off only if every level is 0 or less, and as open only if every
        // level is 100 or more.
        int[] niveles = accion.getOjos();
        boolean[] inter = accion.getOjosIntermitente();
        boolean apagados = true;
        boolean abiertos = true;
        for (int v : niveles) {
            if (v > 0) apagados = false;
            if (v < 100) abiertos = false;
        }
        // Blinking takes priority over the brightness levels, so blinking eyes are never described
        // as off, open or by their values.
        if (accion.hayOjosIntermitentes()) {
            // Parpadean. Los guiños conocidos reciben su nombre.
            boolean guinoIzq = inter[0] && inter[2] && !inter[1] && !inter[3];
            boolean guinoDer = inter[1] && inter[3] && !inter[0] && !inter[2];
            if (guinoIzq) return context.getString(R.string.ojos_desc_guino_izq);
            if (guinoDer) return context.getString(R.string.ojos_desc_guino_der);
            return context.getString(R.string.ojos_desc_parpadean);
        }
        if (apagados) return context.getString(R.string.ojos_desc_apagados);
        if (abiertos) return context.getString(R.string.ojos_desc_abiertos);
        return context.getString(R.string.ojos_desc_valores, niveles[0], niveles[1], niveles[2], niveles[3]);
    }

    /** Nombre de una luz de un ojo para el selector de ojos. */
    public static String luzOjo(Context context, int luz) {
        // Lights 0 to 2 have their own name, and every other value shares the last name.
        switch (luz) {
            case 0: return context.getString(R.string.ojos_luz_0);
            case 1: return context.getString(R.string.ojos_luz_1);
            case 2: return context.getString(R.string.ojos_luz_2);
            default: return context.getString(R.string.ojos_luz_3);
        }
    }

    /**
     * Frase de una acción, para el resumen de la regla.
     */
    public static String accion(Context context, AccionRegla a) {
        // Nombre de la pieza de destino; vacío si la acción no tiene destino.
        String quien = a.getDestino() != null
                ? Textos.nombreComponente(context, a.getDestino()) : "";
        // getTipo must not return null, because a switch on a null String throws
        // NullPointerException.
        switch (a.getTipo()) {
            case "LED_HUB":
                // The automatic colour and the sensor colour get their own phrases. Any other
                // colour is shown as its palette emoji plus its light name, placed on the target
                // piece.
                if (a.getColor() == AccionRegla.COLOR_AUTOMATICO) {
                    return context.getString(R.string.res_luz_auto, quien);
                } else if (a.getColor() == AccionRegla.COLOR_DEL_SENSOR) {
                    return context.getString(R.string.res_luz_sensor, quien);
                }
                return context.getString(R.string.res_en_pieza,
                        PaletaLego.emoji(a.getColor()) + " " + luz(context, a.getColor()), quien);
            // Without a target, quien is empty, so the bare effect phrase is returned instead of
            // the "on piece" wrapper.
            case "MATRIZ": {
                String fx = "\u2728 " + efecto(context, a.getEfecto());
                return a.getDestino() != null
                        ? context.getString(R.string.res_en_pieza, fx, quien) : fx;
            }
            case "MATRIZ_HUB": {
                String fx = "\uD83D\uDD32 " + BibliotecaHub.nombre(context, a.getEfecto());
                return a.getDestino() != null
                        ? context.getString(R.string.res_en_pieza, fx, quien) : fx;
            }
            case "OJOS": {
                String ojos = ojos(context, a);
                return a.getDestino() != null
                        ? context.getString(R.string.res_en_pieza, ojos, quien) : ojos;
            }
            case "GIRO_CERO":
                return context.getString(R.string.res_giro_cero, quien);
            case "MOTOR":
                // Speed 0 means stop, whatever the angle or direction.
                if (a.getVelocidad() == 0) {
                    return context.getString(R.string.res_parar_pieza, quien);
                }
                // Con ángulo 0 el motor gira sin límite.
                String duracion = a.getAngulo() != 0
                        ? ", " + a.getAngulo() + "\u00b0" : ", \u267e\ufe0f";
                // A positive direction takes one arrow symbol, and zero or negative takes the
                // other. Direction 1, speed 50 and angle 90 give arrow, piece name, " 50%, 90°".
                return (a.getSentido() > 0 ? "\u23e9 " : "\u23ea ") + quien
                        + " " + a.getVelocidad() + "%" + duracion;
            case "SONIDO":
                // Exactly one beep uses the singular phrase. Any other count, including 0, uses
                // the plural phrase with the number.
                return a.getBeeps() == 1
                        ? context.getString(R.string.res_pitido_uno)
                        : context.getString(R.string.res_pitidos, a.getBeeps());
            default:
                return a.getTipo();
        }
    }

    /**
     * Resumen de todo lo que hace un resultado, una línea por acción. Las
     * acciones de vehículo con su pareja en el mismo grupo se resumen en
     * una sola línea.
     */
    public static String acciones(Context context, ReglaAccion accion) {
        // An empty action list gives a single "nothing" phrase rather than an empty string.
        if (accion.getAcciones().isEmpty()) {
            return context.getString(R.string.res_nada);
        }
        StringBuilder resumen = new StringBuilder();
        Set<String> grupos = new HashSet<>();
        for (AccionRegla a : accion.getAcciones()) {
            // Cada grupo de vehículo se cuenta una sola vez.
            String linea;
            // The partner list is looked up for every action but only used for vehicle actions. A
            // vehicle action in a group of two or more adds one summary line the first time that
            // group is seen, and later members are skipped through the grupos set. For actions
            // [motor g1, motor g1, sound] the result is two lines: the vehicle summary, then the
            // beep phrase. A vehicle action with no partner falls back to its own phrase.
            List<AccionRegla> grupo = Vehiculo.pareja(accion.getAcciones(), a.getGrupo());
            if (a.esDeVehiculo() && grupo.size() >= 2) {
                if (!grupos.add(a.getGrupo())) {
                    continue;
                }
                linea = "\uD83D\uDE97 " + Vehiculo.resumen(context, grupo);
            } else {
                linea = accion(context, a);
            }
            // The newline goes only between lines, so the text never ends with one.
            if (resumen.length() > 0) {
                resumen.append('\n');
            }
            resumen.append(linea);
        }
        return resumen.toString();
    }

}
