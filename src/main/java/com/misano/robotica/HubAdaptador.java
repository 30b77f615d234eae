package com.misano.robotica;

import java.util.Arrays;
import java.util.List;

/**
 * One adapter per hub family. The soporta* flags say which features it has. The default methods
 * either do nothing or fall back to plainer calls, so a family only overrides what it supports.
 */
public interface HubAdaptador {
    boolean soportaMotores();

    boolean soportaMatriz();

    boolean soportaLedHub();

    default boolean soportaOjos() {
        return false;
    }

    default boolean matrizAnimaEnHub() {
        return false;
    }

    void buscar();

    void detenerBusqueda();

    void conectar(String direccion);

    void potenciaMotor(String direccion, int puerto, int potencia);

    /**
     * The default ignores grados and only sets the power, so the motor keeps running until a
     * later call changes it.
     */
    default void movimientoMotor(String direccion, int puerto, int potencia,
                                 int grados) {
        potenciaMotor(direccion, puerto, potencia);
    }

    default boolean soportaMovimientoPreciso() {
        return false;
    }

    default boolean motoresUnidos(String direccion, int puertoA,
                                  int puertoB) {
        return false;
    }

    /**
     * The default drives the two motors one after the other through movimientoMotor, not as one
     * synchronised move.
     */
    default void movimientoPareja(String direccion, int puertoA, int potenciaA,
                                  int puertoB, int potenciaB,
                                  int grados) {
        movimientoMotor(direccion, puertoA, potenciaA, grados);
        movimientoMotor(direccion, puertoB, potenciaB, grados);
    }

    default int cmPorPasoDistancia() {
        return 1;
    }

    /**
     * Stops both motors by setting each to power 0.
     */
    default void soltarPareja(String direccion, int puertoA, int puertoB) {
        potenciaMotor(direccion, puertoA, 0);
        potenciaMotor(direccion, puertoB, 0);
    }

    default boolean soportaMatrizHub() {
        return false;
    }

    /**
     * The default drops parpadear and periodoMs and shows the lights steadily.
     */
    default void ojosConParpadeo(String direccion, int puerto,
                                 int[] niveles, boolean[] parpadear,
                                 int periodoMs) {
        ojosSensorDistancia(direccion, puerto, niveles);
    }

    default void ojosSensorDistancia(String direccion, int puerto,
                                     int[] niveles) {
    }

    default void matrizAnimacion(String direccion, int puerto,
                                 List<int[]> cuadros,
                                 List<int[]> brilloCuadros,
                                 int intervaloMs, int repeticiones) {
    }

    default void matrizHub(String direccion, ContenidoHub contenido) {
    }

    // Pinta toda la matriz a la vez: un color y un brillo por píxel.
    default void matrizColoresYBrillos(String direccion, int puerto,
                                       int[] colores, int[] brillos) {
    }

    // Toda la matriz del mismo color; el color 0 la apaga.
    default void matrizMismoColor(String direccion, int puerto, int color) {
        // Nine entries, one per matrix pixel. Any non-zero colour gets brightness 10, and colour 0
        // gets brightness 0.
        int[] colores = new int[9];
        int[] brillos = new int[9];
        Arrays.fill(colores, color);
        Arrays.fill(brillos, color == 0 ? 0 : 10);
        matrizColoresYBrillos(direccion, puerto, colores, brillos);
    }

    default boolean ojosParpadeanEnHub() {
        return false;
    }

    void colorLedHub(String direccion, int colorLego);

    String familia();

    int normalizarLectura(String tipo, int valor);

    // milímetros -> pasos (50 mm por paso, entre 0 y 10). Una distancia
    // negativa cuenta como el máximo.
    static int pasosDistanciaDesdeMm(int distanciaMm) {
        if (distanciaMm < 0) {
            return 10;
        }
        // Divides by 50, rounds and clamps to 0..10. For example, 120 mm gives 2.4, so 2 steps;
        // 125 mm gives 2.5, so 3; 600 mm gives 12, clamped to 10.
        return Math.max(0, Math.min(10, Math.round(distanciaMm / 50f)));
    }
}
