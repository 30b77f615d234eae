/*
 * Picks the drawable resource id for a component from substrings of its type text, testing them in
 * a fixed order so that the first match wins; a null type or one that matches nothing gets the
 * same default icon.
 */
package com.misano.robotica;

// Icono de cada tipo de componente, elegido por el texto de su tipo.
public final class IconosComponentes {

    private IconosComponentes() {}

    public static int resIdPorTipo(String tipo) {
        if (tipo == null) return R.drawable.ic_wedo;
        // The size tests come before the generic "Motor" test, so "Motor Grande" gets the
        // large-motor icon rather than the plain one.
        if (tipo.contains("Grande") || tipo.contains("LARGE")) {
            return R.drawable.ic_motor_g_p;
        }
        if (tipo.contains("Mediano") || tipo.contains("MEDIUM")) {
            return R.drawable.ic_motor_m_p;
        }
        if (tipo.contains("Motor")) {
            return R.drawable.ic_motor;
        }
        // Prime with Distancia is tested before plain Distancia, and plain Prime only after the
        // sensor and light tests, so a Prime distance sensor keeps its own icon.
        if (tipo.contains("Prime") && tipo.contains("Distancia")) {
            return R.drawable.ic_distancia_p;
        }
        if (tipo.contains("Distancia")) {
            return R.drawable.ic_distancia;
        }
        if (tipo.contains("Color")) {
            return R.drawable.ic_color;
        }
        if (tipo.contains("Presión") || tipo.contains("Presion")
                || tipo.contains("Fuerza")) {
            return R.drawable.ic_presion;
        }
        if (tipo.contains("Matriz") || tipo.contains("Led")
                || tipo.contains("LED")) {
            return R.drawable.ic_led;
        }
        if (tipo.contains("Prime")) {
            return R.drawable.ic_prime;
        }
        if (tipo.contains("Essential")) {
            return R.drawable.ic_essential;
        }
        if (tipo.contains("EV3")) {
            return R.drawable.ic_ev3;
        }
        if (tipo.contains("Inclinacion") || tipo.contains("Inclinación")) {
            return R.drawable.ic_inclinacion;
        }
        if (tipo.contains("Giroscopio")) {
            return R.drawable.ic_giroscopio;
        }
        return R.drawable.ic_wedo;
    }
}
