/*
 * Bridges the generic hub interface to the WeDo BLE manager. Scanning, connecting, motor power and
 * hub LED colour are passed straight to the manager, keyed by the hub MAC. Readings come back
 * unchanged, and the capability flags report motors and hub LED but no matrix.
 */
package com.misano.robotica;

/** Adaptador de hubs WeDo sobre su gestor BLE. Las lecturas se devuelven sin
 *  normalizar. */
public class WedoAdaptador implements HubAdaptador {
    /**
     * Holds no state of its own; every operation goes through this manager.
     */
    private final WedoBleManager gestor;

    public WedoAdaptador(WedoBleManager gestor) {
        this.gestor = gestor;
    }

    @Override
    public String familia() {
        return "WeDo";
    }

    @Override
    public void buscar() {
        gestor.buscarHubs();
    }

    @Override
    public void detenerBusqueda() {
        gestor.detenerBusqueda();
    }

    @Override
    public void conectar(String mac) {
        gestor.conectar(mac);
    }

    @Override
    public void potenciaMotor(String mac, int puerto, int potencia) {
        gestor.setPotenciaMotor(mac, puerto, potencia);
    }

    @Override
    public void colorLedHub(String mac, int color) {
        gestor.setColorLedHub(mac, color);
    }

    /**
     * The tipo argument is ignored, so every sensor type gets its raw value back.
     */
    @Override
    public int normalizarLectura(String tipo, int valor) {
        return valor;
    }

    @Override
    public boolean soportaMotores() {
        return true;
    }

    @Override
    public boolean soportaLedHub() {
        return true;
    }

    @Override
    public boolean soportaMatriz() {
        return false;
    }
}
