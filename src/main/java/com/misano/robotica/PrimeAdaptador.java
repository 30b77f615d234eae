package com.misano.robotica;

import com.misano.robotica.prime.PrimeBleManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Hub PRINCIPAL (estilo Prime). Cubre toda la oferta: motores, LED del hub, matriz
 * (externa y la del propio hub), ojos, matriz con animación EN EL HUB y sensores.
 */
public class PrimeAdaptador implements HubAdaptador {

    private final PrimeBleManager gestor;

    public PrimeAdaptador(PrimeBleManager gestor) {
        this.gestor = gestor;
    }

    @Override
    public String familia() {
        return "Prime";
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
        return true;
    }

    @Override
    public boolean soportaMatrizHub() {
        // Prime tiene su propia matriz dentro del hub: reproduce dibujos y textos.
        return true;
    }

    @Override
    public boolean soportaOjos() {
        return true;
    }

    @Override
    public boolean matrizAnimaEnHub() {
        return true;
    }

    @Override
    public boolean ojosParpadeanEnHub() {
        return true;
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
        // Callers number ports from 1 while the gestor takes a 0-based index, so port 1 becomes
        // index 0. The same shift applies to every puertoFicha below.
        gestor.ordenarMotor(puerto - 1, potencia);
    }

    @Override
    public void colorLedHub(String mac, int indiceColorLego) {
        gestor.ordenarColorLed(indiceColorLego);
    }

    @Override
    public void matrizColoresYBrillos(String mac, int puertoFicha, int[] colores, int[] brillo) {
        gestor.ordenarMatriz(puertoFicha - 1, colores, brillo);
    }

    @Override
    public void matrizAnimacion(String mac, int puertoFicha, List<int[]> frames,
                                List<int[]> brillos, int msPorFrame, int loops) {
        gestor.ordenarMatrizAnimacion(puertoFicha - 1, frames, brillos, msPorFrame, loops);
    }

    /**
     * Envía al hub el contenido de su matriz: una secuencia de pasos en los que cada
     * uno es TEXTO o DIBUJO. Los pasos que no se pueden codificar se omiten.
     */
    @Override
    public void matrizHub(String mac, ContenidoHub contenido) {
        // A null content sends nothing. A content with no encodable steps still sends an empty
        // step list along with its loop count and dejarFinal flag.
        if (contenido == null) return;
        List<String> pasos = new ArrayList<>();
        for (ContenidoHub.Paso p : contenido.getPasos()) {
            String linea = p.esTexto()
                    ? PrimeBleManager.pasoHubTexto(p.getMs(), p.getTono(), p.getMensaje())
                    : PrimeBleManager.pasoHubDibujo(p.getMs(), p.getNiveles());
            // A step the encoder cannot turn into a line comes back null and is dropped. The
            // remaining steps keep their order and close up.
            if (linea != null) pasos.add(linea);
        }
        gestor.ordenarHub(pasos, contenido.getVueltas(), contenido.isDejarFinal());
    }

    @Override
    public void ojosSensorDistancia(String mac, int puertoFicha, int[] niveles) {
        // Static eyes: no blink pattern and 0 ms per step.
        gestor.ordenarOjos(puertoFicha - 1, niveles, null, 0);
    }

    @Override
    public void ojosConParpadeo(String mac, int puertoFicha, int[] niveles,
                                boolean[] parpadeo, int msPorPaso) {
        gestor.ordenarOjos(puertoFicha - 1, niveles, parpadeo, msPorPaso);
    }

    @Override
    public int cmPorPasoDistancia() {
        // One distance step stands for 5 cm. ReglaAccion uses this only for its text, so 3 steps
        // read as "15 cm".
        return 5;
    }

    /**
     * tipoSensor must not be null. Matching is by substring, so any type name containing
     * "Distancia" or "Color" gets converted.
     */
    @Override
    public int normalizarLectura(String tipoSensor, int valor) {
        // Distancia: de milímetros a pasos.
        if (tipoSensor.contains("Distancia")) {
            return HubAdaptador.pasosDistanciaDesdeMm(valor);
        }
        // Color: un valor negativo (no ve color) se reduce a "ninguno" (0) para no
        // salir del rango 0–10 de las reglas.
        if (tipoSensor.contains("Color") && valor < 0) {
            return 0;
        }
        return valor;
    }
}
