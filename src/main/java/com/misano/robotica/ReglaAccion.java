package com.misano.robotica;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReglaAccion {
    // Tipos de condición disparada por un sensor.
    public static final String COLOR_CUALQUIERA = "COLOR_CUALQUIERA";
    public static final String GIRO_DERECHA = "GIRO_DERECHA";
    public static final String GIRO_IZQUIERDA = "GIRO_IZQUIERDA";
    // Botones del hub: el valor leído llega codificado
    // (0 = ninguno, 1 = izquierdo, 2 = derecho, 3 = los dos).
    public static final String BOTONES_IGUAL = "BOTONES_IGUAL";

    // Marca de "sin valor disparado".
    private static final int SIN_VALOR = Integer.MIN_VALUE;

    private final String tipoCondicion;
    private final int valorMin;
    private final int valorMax;

    private final List<AccionRegla> acciones = new ArrayList<>();
    private int tiempoOffsetMs = 0;
    /** Centímetros por paso de distancia. Solo cambia el TEXTO de la descripción;
     *  las reglas siguen comparando pasos. */
    private int cmPorPaso = 1;

    // Indica si la regla está activa en este momento.
    private boolean activa = false;

    public ReglaAccion(String tipoCondicion, int valorMin, int valorMax) {
        this.tipoCondicion = tipoCondicion;
        this.valorMin = valorMin;
        this.valorMax = valorMax;
    }

    /**
     * Unknown condition types never match. valorMax matters only for DISTANCIA_MENOR and
     * DISTANCIA_ENTRE; every other type compares against valorMin.
     */
    public boolean cumpleCondicion(int valorLeido) {
        // The 0–10 range includes 0, which PrimeAdaptador reports when no colour is seen, so on
        // that hub losing the colour also matches.
        if (COLOR_CUALQUIERA.equals(tipoCondicion)) {
            // Cualquier color válido de la paleta (0–10)
            return valorLeido >= 0 && valorLeido <= 10;
        }
        if ("COLOR_IGUAL".equals(tipoCondicion))
            return valorLeido == valorMin;// Compara con el índice exacto de la paleta
        // A reading of 0 never counts as near, whatever valorMax is.
        if ("DISTANCIA_MENOR".equals(tipoCondicion))
            return valorLeido <= valorMax && valorLeido > 0;
        if ("DISTANCIA_ENTRE".equals(tipoCondicion))
            return valorLeido >= valorMin && valorLeido <= valorMax;
        // Sin tope superior.
        if ("DISTANCIA_MAYOR".equals(tipoCondicion)) return valorLeido >= valorMin;

        if ("INCLINACION_IGUAL".equals(tipoCondicion)) return valorLeido == valorMin;
        if ("PRESION_MAYOR".equals(tipoCondicion)) return valorLeido >= valorMin;
        // PRESION_MAYOR includes valorMin and PRESION_MENOR excludes it, so a reading equal to
        // valorMin satisfies only the first.
        if ("PRESION_MENOR".equals(tipoCondicion)) return valorLeido < valorMin;
        if (GIRO_DERECHA.equals(tipoCondicion)) return valorLeido >= valorMin;
        // valorMin holds positive degrees for both turns. Left turns read negative, so valorMin 90
        // matches -90 or lower.
        if (GIRO_IZQUIERDA.equals(tipoCondicion)) return valorLeido <= -valorMin;

        // BOTONES_IGUAL: se pulsó exactamente esa combinación (código 0-3).
        if (BOTONES_IGUAL.equals(tipoCondicion)) return valorLeido == valorMin;

        return false;
    }

    public boolean esDeBotones() {
        return BOTONES_IGUAL.equals(tipoCondicion);
    }

    public String getTipoCondicion() { return tipoCondicion; }
    public int getValorMin() { return valorMin; }
    public int getValorMax() { return valorMax; }

    public int getTiempoOffsetMs() { return tiempoOffsetMs; }
    public void setTiempoOffsetMs(int ms) { this.tiempoOffsetMs = ms; }

    public boolean isActiva() { return activa; }
    public void setActiva(boolean activa) {
        this.activa = activa;
        // Al desactivarse se olvida el último valor disparado: al reactivarse,
        // el primer dato cuenta como "nuevo".
        if (!activa) valorDisparo = SIN_VALOR;
    }

    // Último valor con el que se disparó la regla. Solo COLOR_CUALQUIERA sigue
    // al sensor: dispara con cada color distinto del último disparado.
    private int valorDisparo = SIN_VALOR;

    public boolean sigueAlSensor() { return COLOR_CUALQUIERA.equals(tipoCondicion); }

    public boolean valorNuevo(int valor) {
        // Always false for types other than COLOR_CUALQUIERA. While nothing has fired, any reading
        // except Integer.MIN_VALUE counts as new.
        return sigueAlSensor() && valor != valorDisparo;
    }

    /** El último valor disparado, o 0 si no hay ninguno. */
    public int getValorDisparo() {
        // Returns 0 both when nothing has fired and after a real reading of 0, so the two cannot
        // be told apart here.
        return valorDisparo == SIN_VALOR ? 0 : valorDisparo;
    }

    /** Almacena el ÚLTIMO VALOR DISPARADO. */
    public void setValorDisparo(int c) {
        this.valorDisparo = c;
    }

    /**
     * This is the live list, so changes made through it change the rule.
     */
    public List<AccionRegla> getAcciones() { return acciones; }

    public void setAcciones(List<AccionRegla> nuevas) {
        acciones.clear();
        // The contents are copied into the rule's own list; null leaves it empty.
        if (nuevas != null) acciones.addAll(nuevas);
    }

    /** La primera acción de un tipo, o null si no hay ninguna. */
    public AccionRegla primeraAccion(String tipo) {
        for (AccionRegla a : acciones) {
            if (a.getTipo().equals(tipo)) return a;
        }
        return null;
    }

    public boolean usaDestino(Componente c) {
        for (AccionRegla a : acciones) {
            // Matched by identity, not equals, so only that exact Componente instance counts.
            if (a.getDestino() == c) return true;
        }
        return false;
    }

    /** Quita las acciones DIRIGIDAS al componente borrado. Devuelve cuántas. */
    public int quitarAccionesDe(Componente destino) {
        Iterator<AccionRegla> it = acciones.iterator();
        int quitadas = 0;
        while (it.hasNext()) {
            // Compared by identity, as in usaDestino.
            if (it.next().getDestino() == destino) {
                it.remove();
                quitadas++;
            }
        }
        return quitadas;
    }

    public static String describirCondicion(String tipo, int min, int max) {
        // Sin escala: las distancias se muestran en pasos.
        return describirCondicion(tipo, min, max, 1);
    }

    /** "3" o "15 cm" según la resolución del adaptador (v. cmPorPaso): 1 paso vale
     *  tantos cm. Solo afecta al texto; las reglas siguen comparando pasos crudos. */
    private static String distancia(int pasos, int cmPorPaso) {
        // With 1 cm per step the bare step count is shown: 3 steps give "3", or "15 cm" at 5 cm
        // per step.
        return cmPorPaso > 1 ? (pasos * cmPorPaso) + " cm" : String.valueOf(pasos);
    }

    /** Igual que describirCondicion(tipo, min, max) pero con la resolución del hub:
     *  "🎨 Ve el color rojo", "📏 Algo se acerca (a 10 cm o menos)", "📐 ⬆️ Se inclina hacia adelante" */
    public static String describirCondicion(String tipo, int min, int max, int cmPorPaso) {
        if (COLOR_CUALQUIERA.equals(tipo))
            return "🎨 Cambia el color que ve";
        if ("COLOR_IGUAL".equals(tipo))
            return "🎨 Ve el color " + PaletaLego.nombre(min).toLowerCase();
        if ("DISTANCIA_MENOR".equals(tipo)) return "📏 Algo se acerca (a " + distancia(max, cmPorPaso) + " o menos)";
        if ("DISTANCIA_MAYOR".equals(tipo)) return "📏 Algo se aleja (a " + distancia(min, cmPorPaso) + " o más)";
        if ("DISTANCIA_ENTRE".equals(tipo)) return "📏 Algo está entre " + distancia(min, cmPorPaso) + " y " + distancia(max, cmPorPaso);

        if ("INCLINACION_IGUAL".equals(tipo)) {
            // Orientation codes run from 0 to 4; any other code is shown as its number.
            switch (min) {
                case 0: return "📐 Está plano";
                case 1: return "📐 ⬆️ Se inclina hacia adelante";
                case 2: return "📐 ➡️ Se inclina a la derecha";
                case 3: return "📐 ⬇️ Se inclina hacia atrás";
                case 4: return "📐 ⬅️ Se inclina a la izquierda";
                default: return "📐 Orientación " + min;
            }
        }

        if ("PRESION_MAYOR".equals(tipo)) return "🤏 Lo aprietan (" + min + "% o más)";

        if ("PRESION_MENOR".equals(tipo)) return "✋ Lo sueltan";

        // ----- SÍMBOLOS PARA GIROS -----
        if (GIRO_DERECHA.equals(tipo)) return "↻ Gira a la derecha " + min + "° o más";
        if (GIRO_IZQUIERDA.equals(tipo)) return "↺ Gira a la izquierda " + min + "° o más";

        if (BOTONES_IGUAL.equals(tipo)) {
            switch (min) {
                case 0: return "⏹️ No hay ningún botón pulsado";
                case 1: return "◀️ Se pulsa el botón izquierdo";
                case 2: return "▶️ Se pulsa el botón derecho";
                case 3: return "◀️▶️ Se pulsan los dos botones";
                default: return "Botones " + min;
            }
        }

        // An unrecognised type is shown as its raw name.
        return tipo;
    }

    /**
     * Fija cuántos cm representa un paso de distancia (mínimo 1). Solo cambia el
     * texto de la descripción de la condición.
     */
    public void setCmPorPaso(int cm) { this.cmPorPaso = Math.max(1, cm); }

    public String getDescripcionCondicion() {
        return describirCondicion(tipoCondicion, valorMin, valorMax, cmPorPaso);
    }

    /**
     * Descripción de la condición seguida de sus acciones, una por línea:
     *   "🎨 Ve el color rojo
     *    ➔  acción 1
     *        acción 2"
     */
    public String getSimbolosVisualesNinos() {
        StringBuilder s = new StringBuilder(getDescripcionCondicion());
        s.append("\n   ➔  ");
        if (acciones.isEmpty()) {
            s.append("(no hace nada)");
        } else {
            for (int i = 0; i < acciones.size(); i++) {
                // Later actions are indented so they sit under the first one after the arrow.
                if (i > 0) s.append("\n        ");
                s.append(acciones.get(i).resumen());
            }
        }
        return s.toString();
    }

    public String getDescripcionVisual() {
        StringBuilder s = new StringBuilder("SI (" + getDescripcionCondicion() + ")");
        // A rule with no actions still shows its condition, followed by "sin acciones".
        if (acciones.isEmpty()) s.append(" ➔ sin acciones");
        for (AccionRegla a : acciones) {
            s.append("\n ➔ ").append(a.resumen());
        }
        return s.toString();
    }
}
