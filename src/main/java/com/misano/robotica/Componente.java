package com.misano.robotica;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Tablero de Robótica: Representa un hardware (Motor, Sensor, LED).
 * Cada pieza guarda su estado actual y su conexión física real (MAC + puerto).
 */
public class Componente {
    private String tipo;
    private int numero;
    private float posX;
    private float posY;
    private int imagenResId;

    // Tamaño de la tarjeta en el lienzo (píxeles).
    private float ancho = 160f;
    private float alto = 160f;

    private List<Componente> conexiones;
    private List<String> opciones;

    private boolean enLinea;
    // La MAC del hub y el puerto físico identifican la pieza real.
    private String macHub = "";
    /**
     * Starts at 0, so before any reading the colour name is "Negro / Nada".
     */
    private int ultimoValorSensor;
    private int puertoFisico = 1;

    // Las acciones conectadas a este sensor.
    private List<ReglaAccion> reglas = new ArrayList<>();

    // Apodo elegido para la pieza.
    private String alias = "";

    // El montaje físico (optativo); null si no se eligió.
    private MontajeVehiculo montaje = null;

    // Estado del componente en el laboratorio
    private int velocidad = 100; // Del 0 al 100 (para motores)
    private int angulo = 0;      // Grados de giro (-180 a 180)

    // Ángulo de inclinación real del Essential Hub.
    private int anguloInclinacionReal = 0;

    // Estado de los 2 botones del Essential Hub.
    private int botonesHub = 0;

    /**
     * Connections and options start empty, speed starts at 100 and angle at 0.
     */
    public Componente(String tipo, int numero, float posX, float posY, int imagenResId) {
        this.tipo = tipo;
        this.numero = numero;
        this.posX = posX;
        this.posY = posY;
        this.imagenResId = imagenResId;
        this.conexiones = new ArrayList<>();
        this.opciones = new ArrayList<>();
    }

    public boolean contienePunto(float x, float y) {
        // posX and posY are the centre of the card, and points on the edges count as inside.
        return x >= posX - ancho / 2 && x <= posX + ancho / 2 &&
                y >= posY - alto / 2 && y <= posY + alto / 2;
    }

    public void conectarCon(Componente otro) {
        // Componente does not override equals, so this compares identity. The link is added only
        // on this side, and a piece never links to itself.
        if (!conexiones.contains(otro) && otro != this) {
            conexiones.add(otro);
        }
    }

    /**
     * Returns the stored list itself, so changes made by the caller change this piece.
     */
    public List<Componente> getConexiones() { return conexiones; }
    public void agregarOpcion(String opcion) { opciones.add(opcion); }
    public List<String> getOpciones() { return opciones; }

    public String getTipo() { return tipo; }
    public int getNumero() { return numero; }
    public float getPosX() { return posX; }
    public void setPosX(float posX) { this.posX = posX; }
    public float getPosY() { return posY; }
    public void setPosY(float posY) { this.posY = posY; }
    public int getImagenResId() { return imagenResId; }

    public float getAncho() { return ancho; }
    public float getAlto() { return alto; }
    public void setTamano(float ancho, float alto) { this.ancho = ancho; this.alto = alto; }

    // --- Conexión física real con el cubito Lego ---
    public boolean isEnLinea() { return enLinea; }
    public void setEnLinea(boolean estado) { this.enLinea = estado; }

    /**
     * Stores the MAC as given, null included; setMacHub is the one that turns null into "".
     */
    public void setOrigenFisico(String mac, int puerto) {
        this.macHub = mac;
        this.puertoFisico = puerto;
    }

    // Tolera null (null → "").
    public void setMacHub(String mac) {
        this.macHub = mac != null ? mac : "";
    }

    public String getMacHub() { return macHub; }
    public int getPuertoFisico() { return puertoFisico; }
    public void setPuertoFisico(int p) { this.puertoFisico = p; }
    public int getUltimoValorSensor() { return ultimoValorSensor; }
    public void setUltimoValorSensor(int valor) { this.ultimoValorSensor = valor; }

    // --- Regla SI/SINO ---
    public void agregarRegla(ReglaAccion a) { reglas.add(a); }
    public List<ReglaAccion> getReglas() { return reglas; }

    // --- Apodo + montaje físico ---
    public String getAlias() { return alias; }
    // Se recorta; null queda como apodo vacío.
    public void setAlias(String alias) { this.alias = alias != null ? alias.trim() : ""; }

    /**
     * Tipo y número de la pieza, con el apodo entre paréntesis si lo hay.
     */
    public String getNombreCompleto() {
        // Example: "Motor #2 (Rueda)" with an alias, "Motor #2" without one.
        return (alias == null || alias.isEmpty()) ? tipo + " #" + numero : tipo + " #" + numero + " (" + alias + ")";
    }

    public MontajeVehiculo getMontaje() { return montaje; }
    public void setMontaje(MontajeVehiculo montaje) { this.montaje = montaje; }

    public int getVelocidad() { return velocidad; }
    // Acotado al rango 0..100.
    public void setVelocidad(int velocidad) { this.velocidad = Math.max(0, Math.min(100, velocidad)); }

    public int getAngulo() { return angulo; }
    // Acotado al rango -180..180.
    public void setAngulo(int angulo) { this.angulo = Math.max(-180, Math.min(180, angulo)); }

    // --- Familia del Hub físico ---
    // "WEDO" por defecto; el tipo de la pieza manda si nombra Essential o WeDo.
    private String familiaHub = "WEDO";

    public String getFamiliaHub() {
        // Essential is tested first, so a type naming both gives ESSENTIAL. The match is
        // case-sensitive, and familiaHub is used only when the type names neither.
        if (tipo.contains("Essential")) {
            return "ESSENTIAL";
        }
        if (tipo.contains("WeDo")) {
            return "WEDO";
        }
        return familiaHub;
    }

    /**
     * Has no effect on getFamiliaHub while the type names Essential or WeDo.
     */
    public void setFamiliaHub(String familia) { this.familiaHub = familia; }

    /** Los hubs Essential llevan sensores internos. */
    public boolean esHubConSensorInterno() { return tipo.contains("Essential"); }

    /** Ángulo REAL devuelto por el Essential Hub, 0 hasta establecerlo. */
    public int getAnguloInclinacionReal() { return anguloInclinacionReal; }
    /**
     * Stored as given, without the -180..180 limit of setAngulo.
     */
    public void setAnguloInclinacionReal(int angulo) { this.anguloInclinacionReal = angulo; }

    /** Estado de los 2 botones del Essential Hub. */
    public int getBotonesHub() { return botonesHub; }
    /**
     * Stored as given, with no range check.
     */
    public void setBotonesHub(int botones) { this.botonesHub = botones; }

    /** Interpreta el código de color LEGO del 0 al 10 como nombre del color. */
    public String getNombreColorLego() {
        switch (getUltimoValorSensor()) {
            case 0: return "Negro / Nada";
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
            default: return "Sin lectura (" + getUltimoValorSensor() + ")";
        }
    }

    // Convierte el código de color LEGO a un color representativo para pintar la tarjeta.
    public int getColorRgbLego() {
        switch (getUltimoValorSensor()) {
            case 1:  return Color.parseColor("#E91E63"); // Rosa
            case 2:  return Color.parseColor("#9C27B0"); // Morado
            case 3:  return Color.parseColor("#2196F3"); // Azul
            case 4:  return Color.parseColor("#00BCD4"); // Celeste
            case 5:  return Color.parseColor("#009688"); // Turquesa
            case 6:  return Color.parseColor("#4CAF50"); // Verde
            case 7:  return Color.parseColor("#FFEB3B"); // Amarillo
            case 8:  return Color.parseColor("#FF9800"); // Naranja
            case 9:  return Color.parseColor("#F44336"); // Rojo
            case 10: return Color.parseColor("#FFFFFF"); // Blanco
            // Code 0 and unknown readings share this colour; only getNombreColorLego tells them
            // apart.
            default: return Color.parseColor("#212121"); // 0 (negro / nada) y lecturas desconocidas
        }
    }
}
