/*
 * Describes one LED matrix effect: an animated type with a single color, intensity, step time and
 * repeat count, or a static design that also carries nine per-point colors and brightnesses.
 * estatico builds the static form and derives the single color and intensity from the points.
 * toJson and fromJson carry every field through org.json, with the two arrays written and read
 * only as a pair of nine entries. The factory and the array getters copy the arrays, so no caller
 * shares them with the effect.
 */
package com.misano.robotica;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Efecto animado o diseño estático para las matrices LED.
 */
public class EfectoMatriz {

    // Constantes de tipos de efecto estándar
    public static final String TIPO_ROTACION_HORARIA = "ROT_HORARIA";
    public static final String TIPO_ROTACION_ANTIHORARIA = "ROT_ANTIHORARIA";
    public static final String TIPO_PERSIANA_ARRIBA_ABAJO = "PERSIANA_ARR_ABA";
    public static final String TIPO_PERSIANA_ABAJO_ARRIBA = "PERSIANA_ABA_ARR";
    public static final String TIPO_PERSIANA_IZQ_DER = "PERSIANA_IZQ_DER";
    public static final String TIPO_PERSIANA_DER_IZQ = "PERSIANA_DER_IZQ";
    public static final String TIPO_ESTATICO = "ESTATICO";

    private String nombre;
    private String tipoEfecto;
    private int color;
    private int intensidad;
    private int tiempoPasoMs; // Duración de cada paso de la animación
    private int repeticiones;

    // Colores y brillos por punto de los diseños estáticos
    private int[] colores;
    private int[] brillos;

    public EfectoMatriz(String nombre, String tipoEfecto, int color, int intensidad, int tiempoPasoMs, int repeticiones) {
        this.nombre = nombre;
        this.tipoEfecto = tipoEfecto;
        this.color = color;
        this.intensidad = intensidad;
        this.tiempoPasoMs = tiempoPasoMs;
        this.repeticiones = repeticiones;
    }

    /**
     * Crea un efecto estático con colores e intensidades por punto independientes.
     */
    public static EfectoMatriz estatico(String nombre, int[] colores, int[] brillos) {
        // Color representativo: el primero no apagado; intensidad: la mayor
        int color = 0;
        int intensidad = 1;
        // Reads exactly nine entries, so shorter arrays throw and extra ones are ignored. Example:
        // colores {0,0,5,8,…} and brillos {2,7,3,…} give color 5 and intensidad 7; all-zero
        // colores leave color 0, and intensidad never drops below its starting 1.
        for (int i = 0; i < 9; i++) {
            if (color == 0 && colores[i] != 0) color = colores[i];
            intensidad = Math.max(intensidad, brillos[i]);
        }
        // Static designs always get a 100 ms step and one repetition.
        EfectoMatriz em = new EfectoMatriz(nombre, TIPO_ESTATICO, color, intensidad, 100, 1);
        em.colores = colores.clone();
        em.brillos = brillos.clone();
        return em;
    }

    public String getNombre() {
        return nombre;
    }

    public String getTipoEfecto() {
        return tipoEfecto;
    }

    public int getColor() {
        return color;
    }

    public int getIntensidad() {
        return intensidad;
    }

    public int getTiempoPasoMs() {
        return tiempoPasoMs;
    }

    public int getRepeticiones() {
        return repeticiones;
    }

    public boolean esEstatico() {
        // The type alone is not enough: an ESTATICO effect whose arrays were absent or malformed
        // in the JSON reports false.
        return TIPO_ESTATICO.equals(tipoEfecto) && colores != null && brillos != null;
    }

    public int[] getColores() {
        // A copy, so changing the result leaves the effect intact.
        return colores != null ? colores.clone() : null;
    }

    public int[] getBrillos() {
        return brillos != null ? brillos.clone() : null;
    }

    // Conversión a JSON
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("nombre", nombre);
        obj.put("tipoEfecto", tipoEfecto);
        obj.put("color", color);
        obj.put("intensidad", intensidad);
        obj.put("tiempoPasoMs", tiempoPasoMs);
        obj.put("repeticiones", repeticiones);

        // Both arrays must be set, and only their first nine values are written.
        if (colores != null && brillos != null) {
            JSONArray arrCol = new JSONArray();
            JSONArray arrInt = new JSONArray();
            for (int i = 0; i < 9; i++) {
                arrCol.put(colores[i]);
                arrInt.put(brillos[i]);
            }
            obj.put("colores", arrCol);
            obj.put("brillos", arrInt);
        }
        return obj;
    }

    public static EfectoMatriz fromJson(JSONObject obj) throws JSONException {
        // getString and getInt throw JSONException on a missing key, so all six scalar fields are
        // required.
        EfectoMatriz em = new EfectoMatriz(
                obj.getString("nombre"),
                obj.getString("tipoEfecto"),
                obj.getInt("color"),
                obj.getInt("intensidad"),
                obj.getInt("tiempoPasoMs"),
                obj.getInt("repeticiones")
        );

        JSONArray arrCol = obj.optJSONArray("colores");
        JSONArray arrInt = obj.optJSONArray("brillos");
        // The arrays are optional; if either is missing or not exactly nine long, both stay null.
        if (arrCol != null && arrInt != null && arrCol.length() == 9 && arrInt.length() == 9) {
            em.colores = new int[9];
            em.brillos = new int[9];
            for (int i = 0; i < 9; i++) {
                em.colores[i] = arrCol.getInt(i);
                em.brillos[i] = arrInt.getInt(i);
            }
        }
        return em;
    }
}
