package com.misano.robotica;

/**
 * El puente del EV3: delega en su gestor y traduce los números de los
 * puertos de motor de la app a los del gestor.
 */
public class Ev3Adaptador implements HubAdaptador {

    /** El puerto de la app que el gestor cuenta como primer motor. */
    static final int PRIMER_PUERTO_MOTOR = 5;

    private final Ev3Gestor gestor;

    public Ev3Adaptador(Ev3Gestor gestor) {
        this.gestor = gestor;
    }

    @Override public String familia() { return "EV3"; }

    @Override public boolean soportaMatriz() { return false; }
    @Override public boolean soportaLedHub() { return true; }
    @Override public boolean soportaMotores() { return true; }

    @Override public void buscar() { gestor.buscarHubs(); }

    @Override public void detenerBusqueda() { gestor.detenerBusqueda(); }

    @Override public void conectar(String address) { gestor.conectar(address); }

    @Override public void potenciaMotor(String direccion, int puerto, int potencia) {
        // App port 5 becomes gestor motor 0, port 6 becomes 1, and so on. Ports below 5 give
        // negative indices.
        gestor.ordenarMotor(puerto - PRIMER_PUERTO_MOTOR, potencia);
    }

    @Override public void colorLedHub(String direccion, int colorLego) {
        gestor.ordenarColorLed(colorLego);
    }

    @Override public int normalizarLectura(String tipo, int valor) {
        // Same rule as the other hubs: only "Distancia" readings are converted from mm to steps.
        return tipo.contains("Distancia") ? HubAdaptador.pasosDistanciaDesdeMm(valor) : valor;
    }

    // Cada paso de distancia equivale a 5 cm
    @Override public int cmPorPasoDistancia() { return 5; }
}
