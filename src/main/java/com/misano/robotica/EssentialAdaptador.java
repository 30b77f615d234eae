package com.misano.robotica;

import com.misano.robotica.essential.EssentialBleManager;

/** El puente del Essential: delega en su gestor. */
public class EssentialAdaptador implements HubAdaptador {

    private final EssentialBleManager gestor;

    public EssentialAdaptador(EssentialBleManager gestor) {
        this.gestor = gestor;
    }

    @Override public String familia() { return "Essential"; }

    @Override public boolean soportaMatriz() { return true; }
    @Override public boolean soportaLedHub() { return true; }
    @Override public boolean soportaOjos() { return true; }
    @Override public boolean soportaMotores() { return true; }

    @Override public void buscar() { gestor.buscarHubs(); }
    @Override public void detenerBusqueda() { gestor.detenerBusqueda(); }
    @Override public void conectar(String address) { gestor.conectar(address); }

    // El gestor cuenta los puertos desde 0; la app, desde 1.
    @Override public void potenciaMotor(String a, int puerto, int potencia) {
        // App port 1 becomes gestor index 0. A puerto of 0 reaches the gestor as -1.
        gestor.setVelocidadMotor(puerto - 1, potencia);
    }

    @Override public void colorLedHub(String a, int colorLego) { gestor.setColorLedHub(colorLego); }

    // Movimiento preciso de un motor o de una pareja de motores
    @Override public boolean soportaMovimientoPreciso() { return gestor.ordenesAvanzadas(); }
    @Override public void movimientoMotor(String a, int motor, int potencia, int grados) {
        // Only the motor numbers shift by one. Power and grados pass through unchanged.
        gestor.moverMotor(motor - 1, potencia, grados);
    }
    @Override public void movimientoPareja(String a, int puertoA, int potenciaA, int puertoB, int potenciaB, int grados) {
        gestor.moverPareja(puertoA - 1, potenciaA, puertoB - 1, potenciaB, grados);
    }
    @Override public boolean motoresUnidos(String a, int puertoA, int puertoB) {
        return gestor.hayPuertoDoble(puertoA - 1, puertoB - 1);
    }
    @Override public void soltarPareja(String a, int puertoA, int puertoB) { gestor.soltarPareja(puertoA - 1, puertoB - 1); }
    @Override public void matrizMismoColor(String a, int puerto, int colorLego) {
        // Un puerto 0 o menor se queda en el índice 0
        gestor.setMatrizLedMismoColor(Math.max(0, puerto - 1), colorLego);
    }

    @Override public void matrizColoresYBrillos(String a, int puerto, int[] colores, int[] brillos) {
        // Clamped like matrizMismoColor, whereas motors and eyes pass puerto - 1 unclamped.
        gestor.setMatrizLedColoresYBrillosIndividuales(Math.max(0, puerto - 1), colores, brillos);
    }

    @Override public void ojosSensorDistancia(String a, int puerto, int[] luces) {
        // Not clamped: puerto 0 arrives as -1.
        gestor.setLucesSensorDistancia(puerto - 1, luces);
    }

    // Cada paso de distancia equivale a 5 cm
    @Override public int cmPorPasoDistancia() { return 5; }

    @Override public int normalizarLectura(String tipo, int valor) {
        // Any reading type whose name contains "Distancia" is converted from millimetres to steps.
        // All other readings pass through unchanged. A null tipo throws.
        return tipo.contains("Distancia") ? HubAdaptador.pasosDistanciaDesdeMm(valor) : valor;
    }
}
