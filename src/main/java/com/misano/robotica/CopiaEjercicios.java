package com.misano.robotica;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Copia de seguridad de los ejercicios/proyectos: exporta todos a un único JSON y
 * los importa de vuelta, contando los "repetidos" (mismo contenido que uno ya
 * presente) y los "no válidos" (archivo defectuoso).
 *
 * Formato: { "formato": "roboresort-ejercicios", "version": 1, "fecha": "...",
 *            "proyectos": [ {"nombre":"...", "datos": {...el JSON del proyecto...},
 *                            "recurso": {"tipo":"YOUTUBE","uri":"..."}? }, ... ] }
 * El "recurso" solo viaja para vídeos de YouTube.
 */
public final class CopiaEjercicios {

    private CopiaEjercicios() { }

    static final String FORMATO = "roboresort-ejercicios";
    private static final String PREFS_RECURSOS = "RecursosProyectos";

    /** Exporta todos los proyectos de este dispositivo a un JSON. */
    static String exportar(Context ctx) throws JSONException {
        JSONObject raiz = new JSONObject();
        raiz.put("formato", FORMATO);
        raiz.put("version", 1);
        // Locale.ROOT keeps ASCII digits whatever the device language; the time is in the device's
        // zone.
        raiz.put("fecha", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date()));
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_RECURSOS, Context.MODE_PRIVATE);
        JSONArray arr = new JSONArray();
        for (String nombre : ProyectoManager.listarProyectos(ctx)) {
            String json = ProyectoManager.leerProyectoJson(ctx, nombre);
            // Unreadable or malformed projects are skipped without being counted anywhere.
            if (json == null) continue;
            JSONObject datos;
            try {
                datos = new JSONObject(json);
            } catch (JSONException e) {
                continue; // defectuoso: no se exporta
            }
            JSONObject p = new JSONObject();
            p.put("nombre", nombre);
            p.put("datos", datos);
            // Resources live in prefs under "TIPO_" and "URI_" plus the project name. Only YouTube
            // links are exported.
            String tipo = prefs.getString("TIPO_" + nombre, null);
            String uri = prefs.getString("URI_" + nombre, null);
            if ("YOUTUBE".equalsIgnoreCase(tipo) && uri != null && !uri.isEmpty()) {
                JSONObject rec = new JSONObject();
                rec.put("tipo", "YOUTUBE");
                rec.put("uri", uri);
                p.put("recurso", rec);
            }
            arr.put(p);
        }
        raiz.put("proyectos", arr);
        return raiz.toString(2);
    }

    /** Nº de proyectos contenidos en el JSON (0 si no válido). */
    static int contar(String json) {
        try {
            JSONObject o = new JSONObject(json);
            JSONArray arr = o.optJSONArray("proyectos");
            return arr == null ? 0 : arr.length();
        } catch (JSONException e) {
            return 0;
        }
    }

    static final class Resultado {
        int nuevos;
        int repetidos;
        int noValidos;
    }

    /**
     * Importa un JSON: valida cada proyecto y añade los nuevos con nombre SIN duplicados
     * (si el nombre ya existe y es el mismo contenido → "repetido"; si otro → sufijo
     * " (2)", " (3)"…). Un proyecto defectuoso cuenta como "no válido" sin afectar a los
     * demás. Si trae vídeo de YouTube y el proyecto no tenía uno asignado, lo deja.
     */
    static Resultado importar(Context ctx, String json, String nombreFichero) {
        Resultado res = new Resultado();
        JSONObject raiz;
        try {
            raiz = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            res.noValidos++;
            return res;
        }
        // The wrapper is recognised only by this exact "formato"; "version" is not checked.
        if (FORMATO.equals(raiz.optString("formato"))) {
            JSONArray arr = raiz.optJSONArray("proyectos");
            if (arr == null) {
                res.noValidos++;
                return res;
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject p = arr.optJSONObject(i);
                JSONObject datos = p == null ? null : p.optJSONObject("datos");
                // The presence of "componentes" is the only test that this is a project.
                if (datos == null || !datos.has("componentes")) {
                    res.noValidos++;
                    continue;
                }
                // The name comes from the wrapper entry, then the project's own "nombre", then "".
                guardarUno(ctx, p.optString("nombre", datos.optString("nombre", "")), datos,
                        p.optJSONObject("recurso"), res);
            }
            return res;
        }
        // Un proyecto suelto (sin envoltorio).
        if (raiz.has("componentes")) {
            String nom = raiz.optString("nombre", "");
            if (nom.trim().isEmpty() && nombreFichero != null) {
                // The extension is stripped case-insensitively, so "Robot.JSON" becomes "Robot".
                nom = nombreFichero.replaceAll("(?i)\\.json$", "");
            }
            guardarUno(ctx, nom, raiz, null, res);
            return res;
        }
        res.noValidos++;
        return res;
    }

    private static void guardarUno(Context ctx, String nombreIn, JSONObject datos,
                                   JSONObject recurso, Resultado res) {
        String base = limpiarNombre(nombreIn);
        String nombre = base;
        int n = 2;
        // Names are probed in order. With "Robot" and "Robot (2)" both present and different, the
        // project is saved as "Robot (3)". Identical content under an unrelated name is not
        // detected.
        while (ProyectoManager.existeProyecto(ctx, nombre)) {
            if (mismoContenido(ProyectoManager.leerProyectoJson(ctx, nombre), datos)) {
                res.repetidos++;
                return;
            }
            nombre = base + " (" + n + ")";
            n++;
        }
        try {
            // This writes into the caller's object so the stored JSON carries the final name.
            datos.put("nombre", nombre);
            if (!ProyectoManager.guardarJson(ctx, nombre, datos.toString(2))) {
                res.noValidos++;
                return;
            }
        } catch (JSONException e) {
            res.noValidos++;
            return;
        }
        // A project counts as new before its video is handled, so the video step never changes the
        // counts.
        res.nuevos++;
        if (recurso != null && "YOUTUBE".equalsIgnoreCase(recurso.optString("tipo"))) {
            String uri = recurso.optString("uri", "");
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_RECURSOS, Context.MODE_PRIVATE);
            // A URI already assigned to that name is never overwritten.
            if (!uri.isEmpty() && prefs.getString("URI_" + nombre, null) == null) {
                prefs.edit()
                        .putString("URI_" + nombre, uri)
                        .putString("TIPO_" + nombre, "YOUTUBE")
                        .apply();
            }
        }
    }

    /** ¿Mismo contenido ignorando el nombre del proyecto? */
    private static boolean mismoContenido(String jsonLocal, JSONObject datos) {
        if (jsonLocal == null) return false;
        try {
            JSONObject a = new JSONObject(jsonLocal);
            // Working on a copy keeps remove from stripping the name out of the caller's datos.
            JSONObject b = new JSONObject(datos.toString());
            a.remove("nombre");
            b.remove("nombre");
            return a.toString().equals(b.toString());
        } catch (JSONException e) {
            return false;
        }
    }

    private static String limpiarNombre(String nombre) {
        // Slashes become dashes so the name holds no path separators.
        String n = nombre == null ? "" : nombre.trim().replace('/', '-').replace('\\', '-');
        // After the cut to 60 characters the name is trimmed again; if nombreValido rejects the
        // result, a fixed fallback name is used.
        if (n.length() > 60) n = n.substring(0, 60).trim();
        if (!ProyectoManager.nombreValido(n)) n = "Proyecto importado";
        return n;
    }
}
