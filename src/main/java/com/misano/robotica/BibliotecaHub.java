/*
 * Builds the 5x5 matrix template library from two sources: a fixed list of built-in drawings and
 * animations, and user-saved entries kept as one JSON array in private SharedPreferences. The
 * built-in list is rebuilt from string resources on every predefinidos call. Rows are written as
 * five digit strings, which niveles turns into 25 brightness levels. guardar and borrar each read
 * the stored list through guardados, change it, and replace the whole array through escribir.
 * Callers keep a string from referencia and turn it back into content with resolver or nombre:
 * built-ins by key with a prefix, saved entries by name.
 */
package com.misano.robotica;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

/**
 * Biblioteca de plantillas para la matriz 5x5: predefinidas y guardadas por el usuario.
 */
public final class BibliotecaHub {

    /**
     * Preferences file and key that hold the saved entries as a single JSON array text.
     */
    private static final String PREF = "pref_biblioteca_hub5";
    private static final String KEY = "items_json";
    /**
     * Prefix that marks a reference as a built-in; the rest of the reference is the template's
     * key, e.g. the prefix followed by "latido".
     */
    public static final String REF_PREDEFINIDO = "__HUB_";

    private BibliotecaHub() {}

    /**
     * Each call builds a new list of new objects, with names read from resources in the current
     * locale, so callers can change the result without affecting later calls.
     */
    public static List<ContenidoHub> predefinidos(Context c) {
        List<ContenidoHub> l = new ArrayList<>();

        // Dibujos simples con niveles 0..9.
        l.add(dib(c, "corazon", R.string.hub5_p_corazon,
                "09090", "99999", "99999", "09990", "00900"));
        l.add(dib(c, "corazon_tonos", R.string.hub5_p_corazon_tonos,
                "09090", "93939", "93339", "09390", "00900"));
        l.add(dib(c, "feliz", R.string.hub5_p_feliz,
                "09090", "09090", "00000", "90009", "09990"));
        l.add(dib(c, "triste", R.string.hub5_p_triste,
                "09090", "09090", "00000", "09990", "90009"));
        l.add(dib(c, "sorpresa", R.string.hub5_p_sorpresa,
                "09090", "09090", "00000", "09990", "09990"));
        l.add(dib(c, "flecha_arriba", R.string.hub5_p_flecha_arriba,
                "00900", "09990", "90909", "00900", "00900"));
        l.add(dib(c, "flecha_abajo", R.string.hub5_p_flecha_abajo,
                "00900", "00900", "90909", "09990", "00900"));
        l.add(dib(c, "flecha_izq", R.string.hub5_p_flecha_izq,
                "00900", "09000", "99999", "09000", "00900"));
        l.add(dib(c, "flecha_der", R.string.hub5_p_flecha_der,
                "00900", "00090", "99999", "00090", "00900"));
        l.add(dib(c, "visto", R.string.hub5_p_visto,
                "00000", "00009", "00090", "90900", "09000"));
        l.add(dib(c, "cruz", R.string.hub5_p_cruz,
                "90009", "09090", "00900", "09090", "90009"));
        l.add(dib(c, "sol", R.string.hub5_p_sol,
                "40904", "04940", "99999", "04940", "40904"));
        l.add(dib(c, "luna", R.string.hub5_p_luna,
                "09990", "99000", "99000", "99000", "09990"));
        l.add(dib(c, "estrella", R.string.hub5_p_estrella,
                "00900", "09990", "99999", "09990", "09090"));
        l.add(dib(c, "casa", R.string.hub5_p_casa,
                "00900", "09990", "99999", "09690", "09690"));
        l.add(dib(c, "coche", R.string.hub5_p_coche,
                "00000", "09990", "99999", "99999", "09090"));
        l.add(dib(c, "robot", R.string.hub5_p_robot,
                "99999", "90909", "99999", "95559", "99999"));
        l.add(dib(c, "marco", R.string.hub5_p_marco,
                "99999", "90009", "90009", "90009", "99999"));
        l.add(dib(c, "anillos", R.string.hub5_p_anillos,
                "99999", "95559", "95259", "95559", "99999"));
        l.add(dib(c, "todo", R.string.hub5_p_todo,
                "99999", "99999", "99999", "99999", "99999"));
        l.add(dib(c, "suave", R.string.hub5_p_suave,
                "33333", "33333", "33333", "33333", "33333"));
        l.add(dib(c, "degrade_h", R.string.hub5_p_degrade_h,
                "13579", "13579", "13579", "13579", "13579"));
        l.add(dib(c, "degrade_v", R.string.hub5_p_degrade_v,
                "11111", "33333", "55555", "77777", "99999"));
        l.add(dib(c, "ajedrez", R.string.hub5_p_ajedrez,
                "90909", "09090", "90909", "09090", "90909"));
        l.add(dib(c, "escalera", R.string.hub5_p_escalera,
                "00009", "00099", "00999", "09999", "99999"));
        l.add(dib(c, "punto", R.string.hub5_p_punto,
                "00000", "00000", "00900", "00000", "00000"));
        l.add(dib(c, "exclamacion", R.string.hub5_p_exclamacion,
                "00900", "00900", "00900", "00000", "00900"));
        l.add(dib(c, "interrogacion", R.string.hub5_p_interrogacion,
                "09990", "90009", "00990", "00000", "00900"));

        // Animaciones de pocos fotogramas.
        ContenidoHub latido = nueva(c, "latido", R.string.hub5_p_latido, 5, false);
        // Two frames of 300 ms each, with vueltas set to 5 through nueva.
        latido.getPasos().add(ContenidoHub.Paso.dibujo(
                niveles("00000", "09090", "09990", "00900", "00000"), 300));
        latido.getPasos().add(ContenidoHub.Paso.dibujo(
                niveles("09090", "99999", "99999", "09990", "00900"), 300));
        l.add(latido);

        ContenidoHub respira = nueva(c, "respira", R.string.hub5_p_respira, 3, false);
        // Brightness rises from 1 to 9 and falls back without repeating either end, so looping the
        // eight frames gives a smooth rise and fall; each frame fills all 25 cells with one level
        // for 120 ms.
        int[] ciclo = {1, 3, 5, 7, 9, 7, 5, 3};
        for (int nivel : ciclo) {
            int[] fotograma = new int[25];
            Arrays.fill(fotograma, nivel);
            respira.getPasos().add(ContenidoHub.Paso.dibujo(fotograma, 120));
        }
        l.add(respira);

        // Textos/frases.
        ContenidoHub hola = nueva(c, "hola_corazon", R.string.hub5_p_hola_corazon, 1, true);
        // A message step followed by a heart drawing held for 1500 ms; dejarFinal is true here,
        // unlike the plain animations.
        hola.getPasos().add(ContenidoHub.Paso.mensaje(c.getString(R.string.hub5_texto_hola), 120, 9));
        hola.getPasos().add(ContenidoHub.Paso.dibujo(
                niveles("09090", "99999", "99999", "09990", "00900"), 1500));
        l.add(hola);

        ContenidoHub te = nueva(c, "te_quiero", R.string.hub5_p_te_quiero, 1, true);
        te.getPasos().add(ContenidoHub.Paso.mensaje(c.getString(R.string.hub5_texto_te_quiero), 120, 9));
        te.getPasos().add(ContenidoHub.Paso.dibujo(
                niveles("09090", "93939", "93339", "09390", "00900"), 1500));
        l.add(te);

        ContenidoHub cuenta = nueva(c, "cuenta_atras", R.string.hub5_p_cuenta_atras, 1, false);
        // Three message steps "3", "2" and "1" with the same numeric arguments, then a drawing
        // shown for 1200 ms.
        cuenta.getPasos().add(ContenidoHub.Paso.mensaje("3", 100, 9));
        cuenta.getPasos().add(ContenidoHub.Paso.mensaje("2", 100, 9));
        cuenta.getPasos().add(ContenidoHub.Paso.mensaje("1", 100, 9));
        cuenta.getPasos().add(ContenidoHub.Paso.dibujo(
                niveles("00900", "09990", "99999", "09990", "09090"), 1200));
        l.add(cuenta);

        ContenidoHub ondas = nueva(c, "ondas", R.string.hub5_p_ondas, 4, false);
        ondas.getPasos().add(ContenidoHub.Paso.dibujo(niveles("00000","00000","00900","00000","00000"), 150));
        ondas.getPasos().add(ContenidoHub.Paso.dibujo(niveles("00000","00900","09090","00900","00000"), 150));
        ondas.getPasos().add(ContenidoHub.Paso.dibujo(niveles("00900","09090","90009","09090","00900"), 150));
        ondas.getPasos().add(ContenidoHub.Paso.dibujo(niveles("90009","00000","00000","00000","90009"), 150));
        l.add(ondas);

        ContenidoHub carga = nueva(c, "carga", R.string.hub5_p_carga, 1, true);
        // Frame i fills the first i columns of every row, because in row-major storage x*5+y is
        // row x, column y; e.g. i = 2 sets indexes 0, 1, 5, 6, 10, 11, 15, 16, 20, 21, and frame 5
        // sets all 25 cells to level 9.
        for (int i = 1; i <= 5; i++) {
            int[] fotograma = new int[25];
            for (int x = 0; x < 5; x++) {
                for (int y = 0; y < i; y++) fotograma[x * 5 + y] = 9;
            }
            carga.getPasos().add(ContenidoHub.Paso.dibujo(fotograma, 250));
        }
        l.add(carga);

        return l;
    }

    /**
     * Creates a single-drawing template named from the string resource and tags it with the given
     * key, which referencia and resolver use to find built-ins.
     */
    private static ContenidoHub dib(Context c,
                                    String clave,
                                    int nombreRes,
                                    String... filas) {
        ContenidoHub h = ContenidoHub.dibujo(c.getString(nombreRes), niveles(filas));
        h.setClave(clave);
        return h;
    }

    /**
     * Creates an empty template that steps are appended to afterwards, carrying its key, round
     * count and dejarFinal flag.
     */
    private static ContenidoHub nueva(Context c,
                                      String clave,
                                      int nombreRes,
                                      int vueltas,
                                      boolean dejarFinal) {
        ContenidoHub h = new ContenidoHub(c.getString(nombreRes));
        h.setClave(clave);
        h.setVueltas(vueltas);
        h.setDejarFinal(dejarFinal);
        return h;
    }

    /**
     * Row-major, with niveles[y * 5 + x]. "09090" as row 0 sets niveles[1] and niveles[3] to 9.
     * Missing rows or characters stay 0, extra ones are ignored, and non-digits become 0.
     */
    static int[] niveles(String... filas) {
        int[] niveles = new int[25];
        for (int y = 0; y < 5; y++) {
            if (y >= filas.length) continue;
            String fila = filas[y];
            for (int x = 0; x < 5; x++) {
                if (x >= fila.length()) continue;
                char caracter = fila.charAt(x);
                niveles[y * 5 + x] = caracter >= '0' && caracter <= '9' ? caracter - '0' : 0;
            }
        }
        return niveles;
    }

    /**
     * Returns an empty list when nothing is stored. If parsing fails, the error is logged and the
     * entries read before the failure are returned, so one bad entry hides itself and every entry
     * after it.
     */
    public static List<ContenidoHub> guardados(Context c) {
        List<ContenidoHub> l = new ArrayList<>();
        try {
            SharedPreferences p = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            String txt = p.getString(KEY, null);
            if (txt != null && !txt.isEmpty()) {
                JSONArray a = new JSONArray(txt);
                for (int i = 0; i < a.length(); i++) {
                    l.add(ContenidoHub.fromJson(a.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            Log.e("BibliotecaHub", "No se pudo leer la biblioteca de la matriz 5x5", e);
        }
        return l;
    }

    /**
     * Serializes the whole list and replaces the stored array; apply writes asynchronously, and an
     * exception during serialization leaves the stored data unchanged.
     */
    private static void escribir(Context c, List<ContenidoHub> l) {
        try {
            JSONArray a = new JSONArray();
            for (ContenidoHub h : l) a.put(h.toJson());
            c.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .edit().putString(KEY, a.toString()).apply();
        } catch (Exception e) {
            Log.e("BibliotecaHub", "No se pudo guardar la biblioteca de la matriz 5x5", e);
        }
    }

    /**
     * Saves a copy of h under a unique name and returns that name, which can differ from h's own
     * name, so callers should keep the returned value.
     */
    public static String guardar(Context c, ContenidoHub h) {
        List<ContenidoHub> l = guardados(c);
        String nombre = h.getNombre().trim();
        // A blank name gets the default resource, formatted with the next position, e.g. 4 when
        // three entries are already saved.
        if (nombre.isEmpty()) nombre = c.getString(R.string.hub5_nombre_defecto, l.size() + 1);

        String base = nombre;
        int n = 2;
        // Clashes are checked ignoring case against both saved and built-in names, appending "
        // (2)", " (3)" and so on to the base until the name is free; e.g. with "Dibujo" taken, a
        // new "dibujo" becomes "dibujo (2)".
        while (existe(c, l, nombre)) {
            nombre = base + " (" + n + ")";
            n++;
        }

        // The stored entry is the copy, with the final name and an empty key, because resolver
        // finds saved entries by name only.
        ContenidoHub g = h.copiar();
        g.setNombre(nombre);
        g.setClave("");
        l.add(g);
        escribir(c, l);
        return nombre;
    }

    /**
     * Removes only the first entry whose name matches ignoring case, and rewrites the store even
     * when nothing matched.
     */
    public static void borrar(Context c, String nombre) {
        List<ContenidoHub> l = guardados(c);
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i).getNombre().equalsIgnoreCase(nombre)) {
                l.remove(i);
                break;
            }
        }
        escribir(c, l);
    }

    /**
     * predefinidos is rebuilt on every call, so each check reloads every built-in name from
     * resources.
     */
    private static boolean existe(Context c, List<ContenidoHub> guardados, String nombre) {
        for (ContenidoHub h : guardados) {
            if (h.getNombre().equalsIgnoreCase(nombre)) return true;
        }
        for (ContenidoHub h : predefinidos(c)) {
            if (h.getNombre().equalsIgnoreCase(nombre)) return true;
        }
        return false;
    }

    /**
     * For built-ins the reference holds the fixed key rather than the translated name, so resolver
     * still matches it after a language change; saved entries are referenced by their unique name.
     */
    public static String referencia(ContenidoHub h) {
        return h.esPredefinido() ? REF_PREDEFINIDO + h.getClave() : h.getNombre();
    }

    /**
     * Returns null for a blank reference, an unknown built-in key, or a name that no saved entry
     * has; saved names are matched after trimming and ignoring case.
     */
    public static ContenidoHub resolver(Context c, String ref) {
        if (ref == null || ref.trim().isEmpty()) return null;
        if (ref.startsWith(REF_PREDEFINIDO)) {
            String clave = ref.substring(REF_PREDEFINIDO.length());
            for (ContenidoHub h : predefinidos(c)) {
                if (h.getClave().equals(clave)) return h;
            }
            return null;
        }
        for (ContenidoHub h : guardados(c)) {
            if (h.getNombre().equalsIgnoreCase(ref.trim())) return h;
        }
        return null;
    }

    /**
     * Returns the resolved entry's name. Blank references and unresolvable built-ins get the
     * hub5_sin_elegir string. A saved name that no longer exists, e.g. after borrar, is returned
     * as the raw reference text.
     */
    public static String nombre(Context c, String ref) {
        if (ref == null || ref.trim().isEmpty()) return c.getString(R.string.hub5_sin_elegir);
        ContenidoHub h = resolver(c, ref);
        if (h != null) return h.getNombre();
        return ref.startsWith(REF_PREDEFINIDO)
                ? c.getString(R.string.hub5_sin_elegir)
                : ref;
    }
}
