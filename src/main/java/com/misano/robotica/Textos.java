/*
 * Turns raw device type strings and numeric codes into category indexes, icon resources and
 * localized labels. Type strings are classified by substring tests checked in a fixed order, where
 * the first match wins. categoria, icono and nombreTipo share the same first three tests (hub,
 * motor, light), so they agree on those types. The remaining methods map small integer codes to
 * string resources, with a fallback for anything out of range.
 */
package com.misano.robotica;

import android.content.Context;

public final class Textos {

    private Textos() {
    }

    /**
     * Hub is tested before motor and light, so a type containing both "Hub" and "Motor" counts as
     * a hub. Null and any unmatched string, such as one containing only "Distancia", count as
     * sensors.
     */
    public static int categoria(String tipo) {
        if (tipo == null) {
            return Tema.CAT_SENSOR;
        }
        if (tipo.contains("Hub")) {
            return Tema.CAT_HUB;
        }
        if (tipo.contains("Motor")) {
            return Tema.CAT_MOTOR;
        }
        if (tipo.contains("Matriz") || tipo.contains("LED") || tipo.contains("Led")) {
            return Tema.CAT_LUZ;
        }
        return Tema.CAT_SENSOR;
    }

    /**
     * Null and unmatched strings both get the hub icon, unlike categoria, which treats them as
     * sensors. Accented and unaccented spellings are both listed because contains compares exact
     * characters.
     */
    public static int icono(String tipo) {
        if (tipo == null) {
            return R.drawable.ic_t_hub;
        }
        if (tipo.contains("Hub")) {
            return R.drawable.ic_t_hub;
        }
        if (tipo.contains("Motor")) {
            return R.drawable.ic_t_motor;
        }
        if (tipo.contains("Matriz") || tipo.contains("LED") || tipo.contains("Led")) {
            return R.drawable.ic_t_matriz;
        }
        if (tipo.contains("Distancia")) {
            return R.drawable.ic_t_distancia;
        }
        if (tipo.contains("Color")) {
            return R.drawable.ic_t_color;
        }
        if (tipo.contains("Presión") || tipo.contains("Presion") || tipo.contains("Fuerza")) {
            return R.drawable.ic_t_presion;
        }
        if (tipo.contains("Inclinacion") || tipo.contains("Inclinación")) {
            return R.drawable.ic_t_inclinacion;
        }
        if (tipo.contains("Giroscopio")) {
            return R.drawable.ic_t_giroscopio;
        }
        return R.drawable.ic_t_hub;
    }

    /**
     * Returns "" for null, and the raw tipo when no test matches, so unknown types still show
     * text. Within the hub branch the last fallback is tipo_hub_wedo; within the motor branch a
     * type containing "Motor" alone yields the generic tipo_motor.
     */
    public static String nombreTipo(Context ctx, String tipo) {
        if (tipo == null) {
            return "";
        }
        if (tipo.contains("Hub")) {
            if (tipo.contains("Essential")) {
                return ctx.getString(R.string.tipo_hub_essential);
            }
            if (tipo.contains("Prime")) {
                return ctx.getString(R.string.tipo_hub_prime);
            }
            if (tipo.contains("EV3")) {
                return ctx.getString(R.string.tipo_hub_ev3);
            }
            return ctx.getString(R.string.tipo_hub_wedo);
        }
        if (tipo.contains("Motor")) {
            if (tipo.contains("Grande")) {
                return ctx.getString(R.string.tipo_motor_grande);
            }
            if (tipo.contains("Mediano")) {
                return ctx.getString(R.string.tipo_motor_mediano);
            }
            if (tipo.contains("Pequeño") || tipo.contains("Pequeno") || tipo.contains("Essential")) {
                return ctx.getString(R.string.tipo_motor_pequeno);
            }
            return ctx.getString(R.string.tipo_motor);
        }
        if (tipo.contains("Matriz") || tipo.contains("LED") || tipo.contains("Led")) {
            return ctx.getString(R.string.tipo_matriz);
        }
        if (tipo.contains("Distancia")) {
            if (tipo.contains("Prime")) {
                return ctx.getString(R.string.tipo_sensor_distancia_prime);
            }
            return ctx.getString(R.string.tipo_sensor_distancia);
        }
        if (tipo.contains("Color")) {
            return ctx.getString(R.string.tipo_sensor_color);
        }
        if (tipo.contains("Presión") || tipo.contains("Presion") || tipo.contains("Fuerza")) {
            return ctx.getString(R.string.tipo_sensor_presion);
        }
        if (tipo.contains("Inclinacion") || tipo.contains("Inclinación")) {
            return ctx.getString(R.string.tipo_sensor_inclinacion);
        }
        if (tipo.contains("Giroscopio")) {
            return ctx.getString(R.string.tipo_sensor_giroscopio);
        }
        return tipo;
    }

    /**
     * Joins the label, " #" and the number, and appends the alias in parentheses only when it is
     * non-null and non-empty. E.g. a type with "Motor" and "Grande", number 2 and alias "brazo"
     * gives the large-motor label followed by " #2 (brazo)". c must not be null.
     */
    public static String nombreComponente(Context ctx, Componente c) {
        String base = nombreTipo(ctx, c.getTipo()) + " #" + c.getNumero();
        String alias = c.getAlias();
        if (alias != null && !alias.isEmpty()) {
            return base + " (" + alias + ")";
        }
        return base;
    }

    /**
     * Codes 0 to 10 each have their own string; every other value, negatives included, gets
     * color_sin_lectura.
     */
    public static String nombreColor(Context ctx, int idx) {
        switch (idx) {
            case 0:  return ctx.getString(R.string.color_0);
            case 1:  return ctx.getString(R.string.color_1);
            case 2:  return ctx.getString(R.string.color_2);
            case 3:  return ctx.getString(R.string.color_3);
            case 4:  return ctx.getString(R.string.color_4);
            case 5:  return ctx.getString(R.string.color_5);
            case 6:  return ctx.getString(R.string.color_6);
            case 7:  return ctx.getString(R.string.color_7);
            case 8:  return ctx.getString(R.string.color_8);
            case 9:  return ctx.getString(R.string.color_9);
            case 10: return ctx.getString(R.string.color_10);
            default: return ctx.getString(R.string.color_sin_lectura);
        }
    }

    /**
     * Codes 0 to 4 are localized; any other code is shown as its digits, e.g. 7 becomes "7".
     */
    public static String orientacion(Context ctx, int codigo) {
        switch (codigo) {
            case 0: return ctx.getString(R.string.orient_plano);
            case 1: return ctx.getString(R.string.orient_adelante);
            case 2: return ctx.getString(R.string.orient_derecha);
            case 3: return ctx.getString(R.string.orient_atras);
            case 4: return ctx.getString(R.string.orient_izquierda);
            default: return String.valueOf(codigo);
        }
    }

    /**
     * Any id other than LADRILLOS and BLOQUES, out-of-range ones included, gets the BURBUJAS name;
     * descripcionEstilo below follows the same rule.
     */
    public static String nombreEstilo(Context ctx, int estilo) {
        switch (estilo) {
            case Tema.LADRILLOS: return ctx.getString(R.string.estilo_ladrillos);
            case Tema.BLOQUES:   return ctx.getString(R.string.estilo_bloques);
            default:             return ctx.getString(R.string.estilo_burbujas);
        }
    }

    public static String descripcionEstilo(Context ctx, int estilo) {
        switch (estilo) {
            case Tema.LADRILLOS: return ctx.getString(R.string.estilo_ladrillos_desc);
            case Tema.BLOQUES:   return ctx.getString(R.string.estilo_bloques_desc);
            default:             return ctx.getString(R.string.estilo_burbujas_desc);
        }
    }

    /**
     * Only hubs and sensors get their own label; CAT_MOTOR, CAT_LUZ and any other value share
     * etiqueta_accion.
     */
    public static String etiquetaCategoria(Context ctx, int cat) {
        switch (cat) {
            case Tema.CAT_HUB: return ctx.getString(R.string.etiqueta_hub);
            case Tema.CAT_SENSOR: return ctx.getString(R.string.etiqueta_sensor);
            default: return ctx.getString(R.string.etiqueta_accion);
        }
    }
}
