package com.misano.robotica;

/**
 * Una acción de una regla: qué hace un componente y con qué parámetros.
 */
public class AccionRegla {

    public static final String MOTOR = "MOTOR";
    /** Llevar el motor destino a 0°. */
    public static final String GIRO_CERO = "GIRO_CERO";
    public static final String MATRIZ = "MATRIZ";
    /** Mostrar un efecto en la matriz del hub. */
    public static final String MATRIZ_HUB = "MATRIZ_HUB";
    /** Encender la luz del hub: uno de los colores de la paleta, luz automática o el color del sensor. */
    public static final String LED_HUB = "LED_HUB";
    public static final String SONIDO = "SONIDO";
    /** Cada ojo del hub por separado: intensidad y si parpadea o no. */
    public static final String OJOS = "OJOS";

    /** Color especial de {@link #getColor()}: luz automática. */
    public static final int COLOR_AUTOMATICO = -2;
    /** Color especial de {@link #getColor()}: luz del color que ve el sensor. */
    public static final int COLOR_DEL_SENSOR = -3;
    /** Efecto especial: la matriz en el color que ve el sensor de color. */
    public static final String EFECTO_COLOR_SENSOR = "__SOLIDO_SENSOR";

    /** Nombres de los ojos (índice 0-3). */
    public static final String[] NOMBRES_OJOS = {
            "\u2196 Arriba izquierda",
            "\u2197 Arriba derecha",
            "\u2199 Abajo izquierda",
            "\u2198 Abajo derecha"};

    private final String tipo;
    private Componente destino;

    // —— MOTOR ——
    private int velocidad = 50;
    private int sentido = 1;
    /** Grados de giro, de 0 a 3600 (0 = sin límite). */
    private int angulo = 0;

    // —— MOTORES DE VEHÍCULO ——
    /** Nombre del grupo al que actúa la acción.
     *  No vacío = esta regla ordena al vehículo completo. */
    private String grupo = "";
    /** Movimiento que hace el grupo. */
    private String movimiento = "";
    private boolean esIzquierdo = true;
    private boolean espejo = true;
    private boolean invertido = false;

    /** Indica si la acción va dirigida a un grupo de vehículo. */
    public boolean esDeVehiculo() { return !grupo.isEmpty(); }

    // —— LED_HUB ——
    /** Color de la paleta LEGO (uno de {@link PaletaLego}), {@link #COLOR_AUTOMATICO}
     *  o {@link #COLOR_DEL_SENSOR}. */
    private int color = 6;

    // —— MATRIZ ——
    private String efecto = "";

    // —— OJOS ——
    // Cada ojo por separado: intensidad 0-100 (múltiplo de 10) y si parpadea.
    // Los defectos son ojos abiertos y quietos (100/100/100/100).
    private int[] ojos = {100, 100, 100, 100};
    private boolean[] ojosIntermitente = new boolean[4];
    /** Periodo del parpadeo en milisegundos (lo comparten todos los ojos). */
    private int ojosPeriodoMs = 500;

    // —— SONIDO ——
    /** Número de pitidos, de 1 a 10. */
    private int beeps = 1;
    /** Duración de cada pitido en milisegundos. */
    private int duracionMs = 300;
    /** Silencio entre pitidos en milisegundos. */
    private int intervaloMs = 150;
    /** Volumen de los pitidos de 1 a 10. */
    private int volumen = 8;

    public AccionRegla(String tipo, Componente destino) {
        this.tipo = tipo;
        this.destino = destino;
    }

    /**
     * Makes an independent copy: the eye arrays are cloned so editing the copy's eyes never
     * changes the original, but destino is the same reference. Any new field must also be copied
     * here.
     */
    public AccionRegla copiar() {
        AccionRegla r = new AccionRegla(tipo, destino);
        r.velocidad = velocidad;
        r.sentido = sentido;
        r.angulo = angulo;
        r.grupo = grupo;
        r.movimiento = movimiento;
        r.esIzquierdo = esIzquierdo;
        r.espejo = espejo;
        r.invertido = invertido;
        r.color = color;
        r.efecto = efecto;
        r.beeps = beeps;
        r.duracionMs = duracionMs;
        r.intervaloMs = intervaloMs;
        r.volumen = volumen;
        r.ojos = ojos.clone();
        r.ojosIntermitente = ojosIntermitente.clone();
        r.ojosPeriodoMs = ojosPeriodoMs;
        return r;
    }

    public String getTipo() { return tipo; }

    public Componente getDestino() { return destino; }

    public void setDestino(Componente d) { destino = d; }

    public int getVelocidad() { return velocidad; }

    public void setVelocidad(int p) { velocidad = Math.max(0, Math.min(100, p)); }

    public int getSentido() { return sentido; }

    /**
     * Any negative value becomes -1. Zero and positive values become 1, so direction is always ±1.
     */
    public void setSentido(int s) { sentido = s < 0 ? -1 : 1; }

    public int getAngulo() { return angulo; }

    public void setAngulo(int a) { angulo = Math.max(0, Math.min(3600, a)); }

    public String getGrupo() { return grupo; }

    public void setGrupo(String g) { grupo = g == null ? "" : g; }

    public String getMovimiento() { return movimiento; }

    public void setMovimiento(String m) { movimiento = m == null ? "" : m; }

    public boolean isEsIzquierdo() { return esIzquierdo; }

    public void setEsIzquierdo(boolean izquierdo) { esIzquierdo = izquierdo; }

    public boolean isEspejo() { return espejo; }

    public void setEspejo(boolean espejo) { this.espejo = espejo; }

    public boolean isInvertido() { return invertido; }

    public void setInvertido(boolean invertido) { this.invertido = invertido; }

    public int getColor() { return color; }

    /**
     * No clamping here, because the negative values COLOR_AUTOMATICO and COLOR_DEL_SENSOR must be
     * accepted.
     */
    public void setColor(int c) { this.color = c; }

    public String getEfecto() { return efecto; }

    public void setEfecto(String e) { this.efecto = e == null ? "" : e; }

    public int getBeeps() { return beeps; }

    public void setBeeps(int n) { this.beeps = Math.max(1, Math.min(10, n)); }

    public int getDuracionMs() { return duracionMs; }

    public void setDuracionMs(int ms) { this.duracionMs = Math.max(50, Math.min(5000, ms)); }

    public int getIntervaloMs() { return intervaloMs; }

    public void setIntervaloMs(int ms) { this.intervaloMs = Math.max(0, Math.min(1000, ms)); }

    public int getVolumen() { return volumen; }

    public void setVolumen(int v) { this.volumen = Math.max(1, Math.min(10, v)); }

    /**
     * Returns the internal array, so writes through it change this action directly and skip the
     * rounding in setOjo.
     */
    public int[] getOjos() { return ojos; }

    public boolean[] getOjosIntermitente() { return ojosIntermitente; }

    public int getOjosPeriodoMs() { return ojosPeriodoMs; }

    public void setOjosPeriodoMs(int ms) {
        // The period is kept between 150 and 3000 ms.
        ojosPeriodoMs = Math.max(150, Math.min(3000, ms));
    }

    /** Fija la intensidad de un ojo ajustada al múltiplo de 10 válido. */
    public void setOjo(int ojo, int intensidad) {
        // An index outside 0-3 is ignored without any error.
        if (ojo < 0 || ojo > 3) return;
        // Rounds to the nearest multiple of 10, then clamps to 0-100. For example 44 becomes 40,
        // 45 and 47 become 50, 104 becomes 100, and -30 becomes 0.
        ojos[ojo] = Math.max(0, Math.min(100, Math.round(intensidad / 10f) * 10));
    }

    public boolean hayOjosIntermitentes() {
        for (boolean b : ojosIntermitente) {
            if (b) return true;
        }
        return false;
    }

    /** Descripción breve del estado de los ojos. */
    public String describirOjos() {
        boolean todosApagados = true, todosAbiertos = true;
        for (int v : ojos) {
            if (v > 0) todosApagados = false;
            if (v < 100) todosAbiertos = false;
        }
        // Blinking takes priority over intensity. With any eye blinking, the intensities are not
        // described.
        if (hayOjosIntermitentes()) {
            // Solo parpadean los dos ojos de un lado = guiño de ese lado.
            boolean izq = ojosIntermitente[0] && ojosIntermitente[2]
                    && !ojosIntermitente[1] && !ojosIntermitente[3];
            // A wink needs exactly the two eyes of one column, which is 0 and 2 for the left or 1
            // and 3 for the right. Any other mix is reported as generic blinking.
            boolean der = ojosIntermitente[1] && ojosIntermitente[3]
                    && !ojosIntermitente[0] && !ojosIntermitente[2];
            if (izq) return "\uD83D\uDE09 Guiño izquierdo";
            if (der) return "\uD83D\uDE09 Guiño derecho";
            return "\u2728 Ojos que parpadean";
        }
        if (todosApagados) return "\uD83D\uDE11 Ojos apagados";
        if (todosAbiertos) return "\uD83D\uDC40 Ojos abiertos";
        return "\uD83D\uDC40 Ojos " + ojos[0] + "/" + ojos[1] + "/" + ojos[2] + "/" + ojos[3];
    }

    public static String nombreEfecto(String clave) {
        if (clave == null || clave.isEmpty()) return "(sin elegir)";
        // This must be checked before the general "__SOLIDO_" prefix, because the key shares that
        // prefix but has no number after it.
        if (EFECTO_COLOR_SENSOR.equals(clave)) return "Del color que ve el sensor";
        if (clave.startsWith("__SOLIDO_")) {
            try {
                // A key like "__SOLIDO_3" names palette color 3. A suffix that is not a number
                // falls through and the raw key is shown.
                int c = Integer.parseInt(clave.substring("__SOLIDO_".length()));
                return "Todo " + PaletaLego.nombre(c).toLowerCase();
            } catch (NumberFormatException ignored) { }
        }
        return clave;
    }

    /** Línea corta y visual para mostrar en la lista de la regla. */
    public String resumen() {
        // Without a destino, the summary uses an empty name instead of failing.
        String nombre = destino != null ? destino.getNombreCompleto() : "";
        // tipo must not be null, because switching on a null String throws NullPointerException.
        switch (tipo) {
            case MOTOR:
                // Speed 0 is shown as stopping, whatever the direction and angle are.
                if (velocidad == 0) {
                    return "\uD83D\uDED1 Parar " + nombre;
                }
                String dir = sentido > 0 ? "\u23E9 " : "\u23EA ";
                return dir + nombre + " " + velocidad + "%"
                        + (angulo != 0 ? ", " + angulo + "\u00B0" : ", \u267E\uFE0F");
            case MATRIZ:
                return "\u2728 " + nombreEfecto(efecto)
                        + (destino != null ? " en " + nombre : "");
            case MATRIZ_HUB:
                return "\uD83D\uDD32 " + nombreEfecto(efecto)
                        + (destino != null ? " en " + nombre : "");
            case LED_HUB:
                if (color == COLOR_AUTOMATICO) {
                    return "\uD83D\uDEA6 Luz automática " + nombre;
                }
                if (color == COLOR_DEL_SENSOR) {
                    return "\uD83C\uDF08 Luz del color que ve el sensor en " + nombre;
                }
                return PaletaLego.emoji(color) + " Luz " + PaletaLego.nombreLuz(color)
                        + " en " + nombre;
            case OJOS:
                return describirOjos()
                        + (destino != null ? " en " + nombre : "");
            case SONIDO:
                // The sound summary shows only the beep count, not the duration, interval or
                // volume.
                return "\uD83D\uDD0A " + beeps + (beeps == 1 ? " beep" : " beeps");
            case GIRO_CERO:
                return "\uD83E\uDDED " + nombre + " a 0\u00B0";
            default:
                // An unknown type is shown by its raw tipo string.
                return tipo;
        }
    }
}
