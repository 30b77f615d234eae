/*
 * Models content for a 5x5 LED matrix as a list of steps, where each step is either a drawing with
 * one level 0..9 per LED or a text message with a per-column time and a tone, plus a repeat count
 * and a flag that keeps the last step shown. Every Paso setter clamps its value, so the factory
 * methods and JSON loading all pass through the same range checks. toJson and fromJson round-trip
 * the content, with fromJson keeping at most MAX_PASOS steps.
 */
package com.misano.robotica;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contenido que se envía a la matriz del Hub: una secuencia de pasos (dibujos o
 * mensajes de texto) que puede repetirse varias veces.
 */
public final class ContenidoHub {

    public static final int MAX_PASOS = 24;
    public static final int LADO = 5;
    public static final int LEDS = LADO * LADO;
    /** Tiempos por columna en ms. */
    public static final int MS_COLUMNA_RAPIDO = 70;
    public static final int MS_COLUMNA_NORMAL = 120;
    public static final int MS_COLUMNA_LENTO = 200;
    /** Tiempo por defecto de un dibujo suelto. */
    public static final int MS_DIBUJO = 1000;
    /** Caracteres máximos de un mensaje. */
    public static final int MAX_MENSAJE = 40;
    public static final int TONO_MAX = 9;

    /** Un paso: un dibujo (niveles 0..9 por LED) o un mensaje de texto. */
    public static final class Paso {
        private final boolean texto;
        /**
         * Always LEDS long. Text steps never fill it, so their levels stay all zero.
         */
        private final int[] niveles = new int[LEDS];
        private String mensaje = "";
        private int ms;
        /**
         * This default only matters for drawings, because the mensaje factory always overwrites it
         * through setTono.
         */
        private int tono = TONO_MAX;

        private Paso(boolean texto) { this.texto = texto; }

        public static Paso dibujo(int[] niveles, int ms) {
            Paso p = new Paso(false);
            p.setNiveles(niveles);
            p.setMs(ms);
            return p;
        }

        public static Paso mensaje(String texto, int ms, int tono) {
            Paso p = new Paso(true);
            p.setMensaje(texto);
            p.setMs(ms);
            p.setTono(tono);
            return p;
        }

        public boolean esTexto() { return texto; }
        public int[] getNiveles() { return niveles; }
        public String getMensaje() { return mensaje; }
        public int getMs() { return ms; }
        public int getTono() { return tono; }

        public void setNiveles(int[] n) {
            for (int i = 0; i < LEDS; i++) {
                // A null array or missing entries leave LEDs at 0, and entries past LEDS are
                // ignored. For example, {12, -3} gives levels 9 and 0, and the other 23 LEDs are
                // 0.
                niveles[i] = (n != null && i < n.length) ? Math.max(0, Math.min(9, n[i])) : 0;
            }
        }

        public void setMensaje(String s) {
            String t = s == null ? "" : s.trim();
            // The text is trimmed before it is cut. A 50-character text with surrounding spaces
            // keeps its first 40 characters after trimming.
            if (t.length() > MAX_MENSAJE) t = t.substring(0, MAX_MENSAJE);
            mensaje = t;
        }

        public void setMs(int v) {
            // Texto: 30..1000 ms; dibujo: 50..10000 ms.
            ms = Math.max(texto ? 30 : 50, Math.min(texto ? 1000 : 10000, v));
        }

        /**
         * The tone's lower bound is 1, unlike LED levels, so setTono(0) stores 1.
         */
        public void setTono(int v) { tono = Math.max(1, Math.min(9, v)); }

        public boolean hayLedEncendido() {
            for (int n : niveles) if (n > 0) return true;
            return false;
        }

        public Paso copiar() {
            Paso c = new Paso(texto);
            System.arraycopy(niveles, 0, c.niveles, 0, LEDS);
            c.mensaje = mensaje;
            c.ms = ms;
            c.tono = tono;
            return c;
        }

        /**
         * Drawings are packed as one digit character per LED, so the 25 levels become a
         * 25-character string. Text steps write "x" and "o" instead of "n".
         */
        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("t", texto ? 1 : 0);
            o.put("m", ms);
            if (texto) {
                o.put("x", mensaje);
                o.put("o", tono);
            } else {
                StringBuilder sb = new StringBuilder(LEDS);
                for (int n : niveles) sb.append((char) ('0' + n));
                o.put("n", sb.toString());
            }
            return o;
        }

        static Paso fromJson(JSONObject o) throws JSONException {
            // Any "t" other than 1 is read as a drawing. A missing "m" defaults per kind, and the
            // factories then clamp it.
            if (o.optInt("t", 0) == 1) {
                return Paso.mensaje(o.optString("x", ""), o.optInt("m", MS_COLUMNA_NORMAL),
                        o.optInt("o", TONO_MAX));
            }
            int[] d = new int[LEDS];
            String dato = o.optString("n", "");
            for (int i = 0; i < LEDS && i < dato.length(); i++) {
                char c = dato.charAt(i);
                // Non-digit characters become 0, and a string shorter than LEDS leaves the
                // trailing LEDs off.
                d[i] = c >= '0' && c <= '9' ? c - '0' : 0;
            }
            return Paso.dibujo(d, o.optInt("m", MS_DIBUJO));
        }
    }

    private String nombre = "";
    private String clave = "";
    private final List<Paso> pasos = new ArrayList<>();
    private int vueltas = 1;            // 0..99
    private boolean dejarFinal = false; // el último paso queda en la matriz

    public ContenidoHub(String nombre) {
        this.nombre = nombre == null ? "" : nombre;
    }

    /**
     * A lone drawing is shown once and left on the matrix.
     */
    public static ContenidoHub dibujo(String nombre, int[] niveles) {
        ContenidoHub c = new ContenidoHub(nombre);
        c.pasos.add(Paso.dibujo(niveles, MS_DIBUJO));
        c.vueltas = 1;
        c.dejarFinal = true;
        return c;
    }

    /**
     * A lone message is shown once and not kept on the matrix afterwards.
     */
    public static ContenidoHub mensaje(String nombre, String texto, int ms, int tono) {
        ContenidoHub c = new ContenidoHub(nombre);
        c.pasos.add(Paso.mensaje(texto, ms, tono));
        c.vueltas = 1;
        c.dejarFinal = false;
        return c;
    }

    public String getNombre() { return nombre; }
    public void setNombre(String n) { nombre = n == null ? "" : n; }
    public String getClave() { return clave; }
    public void setClave(String c) { clave = c == null ? "" : c; }
    /**
     * A non-empty clave marks predefined content. setClave turns null into "", so this check never
     * meets null.
     */
    public boolean esPredefinido() { return !clave.isEmpty(); }
    public List<Paso> getPasos() { return pasos; }
    public int getVueltas() { return vueltas; }
    public void setVueltas(int v) { vueltas = Math.max(0, Math.min(99, v)); }
    public boolean isDejarFinal() { return dejarFinal; }
    public void setDejarFinal(boolean d) { dejarFinal = d; }

    public boolean esDibujoSimple() {
        return pasos.size() == 1 && !pasos.get(0).esTexto();
    }

    public boolean tieneMensajes() {
        for (Paso p : pasos) if (p.esTexto()) return true;
        return false;
    }

    /** Primer dibujo del contenido o null. */
    public int[] primerDibujo() {
        // Returns the step's own array rather than a copy, so writes to it change that step.
        for (Paso p : pasos) if (!p.esTexto()) return p.getNiveles();
        return null;
    }

    public String primerMensaje() {
        for (Paso p : pasos) if (p.esTexto()) return p.getMensaje();
        return "";
    }

    public ContenidoHub copiar() {
        ContenidoHub c = new ContenidoHub(nombre);
        c.clave = clave;
        // Each step is copied with Paso.copiar, so the copy owns separate level arrays.
        for (Paso p : pasos) c.pasos.add(p.copiar());
        c.vueltas = vueltas;
        c.dejarFinal = dejarFinal;
        return c;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject raiz = new JSONObject();
        raiz.put("nombre", nombre);
        raiz.put("vueltas", vueltas);
        raiz.put("dejar", dejarFinal);
        JSONArray arr = new JSONArray();
        for (Paso p : pasos) arr.put(p.toJson());
        raiz.put("pasos", arr);
        return raiz;
    }

    public static ContenidoHub fromJson(JSONObject o) throws JSONException {
        // getString throws JSONException when "nombre" is absent, unlike the other keys, which
        // fall back to defaults. setVueltas clamps any stored repeat count to 0..99.
        ContenidoHub c = new ContenidoHub(o.getString("nombre"));
        c.setVueltas(o.optInt("vueltas", 1));
        c.setDejarFinal(o.optBoolean("dejar", false));
        JSONArray arr = o.optJSONArray("pasos");
        if (arr != null) {
            // Steps beyond MAX_PASOS are dropped. getJSONObject throws if an entry is not an
            // object, which aborts the whole load.
            for (int i = 0; i < arr.length() && i < MAX_PASOS; i++) {
                c.pasos.add(Paso.fromJson(arr.getJSONObject(i)));
            }
        }
        return c;
    }
}
