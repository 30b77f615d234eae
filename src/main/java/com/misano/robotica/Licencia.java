/*
 * Tracks the trial and license state of the device in a private preferences file and refreshes it
 * from a remote server. local() works out the state from stored values only, while comprobar and
 * activarCodigo post a form on a single background thread, store a successful reply through
 * guardar, then rebuild the state with local() and hand it back on the main thread. The stored
 * "ultima_vista" time, which both the device clock and the server reply can set, keeps the local
 * idea of now from moving back with the system clock. A device id is generated once, cached, and
 * sent with every request.
 */
package com.misano.robotica;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class Licencia {

    public static final String SERVIDOR =
            "https://licencias.example/api.php";

    public static final int DIAS_PRUEBA = 14;

    private static final String PREFS = "licencia";
    /**
     * One day in milliseconds, used both for the trial length and for counting the remaining days.
     */
    private static final long DIA = 86400000L;
    /**
     * A single thread runs the requests one at a time, in the order they were submitted.
     */
    private static final ExecutorService HILO =
            Executors.newSingleThreadExecutor();
    /**
     * Callbacks are posted through this handler, so Respuesta.listo always runs on the main
     * thread.
     */
    private static final Handler UI =
            new Handler(Looper.getMainLooper());

    // Código interno para "no hay red / sin respuesta".
    public static final String ERROR_RED = "red";

    public enum Estado { PRUEBA, LICENCIA, CADUCADA, BLOQUEADA }

    public static final class Info {
        public Estado estado;
        public long finPrueba;
        public long hasta;
        public String nombre = "";
        public String mensaje = "";

        // días que quedan del tiempo vigente (el de prueba o el de
        // licencia según el estado); 0 si ya ha caducado todo.
        public int diasRestantes() {
            long fin = estado == Estado.LICENCIA ? hasta : finPrueba;
            long ms = fin - System.currentTimeMillis();
            if (ms <= 0) return 0;
            // Partial days round up: with 1.5 days left (129600000 ms), (129600000 + 86399999) /
            // 86400000 gives 2.
            return (int) ((ms + DIA - 1) / DIA);
        }

        public boolean sePuedeUsar() {
            return estado == Estado.PRUEBA || estado == Estado.LICENCIA;
        }
    }

    public interface Respuesta {
        // error: null si todo fue bien; ERROR_RED si no se llegó al
        // servidor; cualquier otro texto es el aviso del servidor.
        void listo(Info info, String error);
    }

    private Licencia() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // La hora más alta vista como "ahora": si el reloj retrocede se
    // sigue usando la hora guardada.
    private static long ahora(Context c) {
        SharedPreferences sp = prefs(c);
        long sistema = System.currentTimeMillis();
        long guardada = sp.getLong("ultima_vista", 0);
        if (sistema >= guardada) {
            sp.edit().putLong("ultima_vista", sistema).apply();
            return sistema;
        }
        return guardada;
    }

    public static Info local(Context c) {
        SharedPreferences sp = prefs(c);
        long ahora = ahora(c);
        long primerUso = sp.getLong("primer_uso", 0);
        // The first call ever stores the current time as the start of the trial, so by default the
        // trial ends DIAS_PRUEBA days later.
        if (primerUso == 0) {
            primerUso = ahora;
            sp.edit().putLong("primer_uso", primerUso).apply();
        }
        Info info = new Info();
        // After a successful reply this holds the server's fin_prueba, which guardar stores as 0
        // when the reply lacks it.
        info.finPrueba = sp.getLong("fin_prueba",
                primerUso + DIAS_PRUEBA * DIA);
        info.hasta = sp.getLong("hasta", 0);
        info.nombre = sp.getString("nombre", "");
        info.mensaje = sp.getString("mensaje", "");
        // The checks run in priority order: a block beats a valid license, and a valid license
        // beats the trial. A hasta of 0 or in the past falls through to the trial check.
        if (sp.getBoolean("bloqueada", false)) {
            info.estado = Estado.BLOQUEADA;
        } else if (info.hasta > ahora) {
            info.estado = Estado.LICENCIA;
        } else if (ahora < info.finPrueba) {
            info.estado = Estado.PRUEBA;
        } else {
            info.estado = Estado.CADUCADA;
        }
        return info;
    }

    public static void comprobar(Context c, Respuesta r) {
        enviar(c, "estado", null, r);
    }

    public static void activarCodigo(Context c, String codigo, Respuesta r) {
        enviar(c, "activar", codigo, r);
    }

    // Los primeros 8 caracteres del id, en 2 grupos de 4.
    public static String idCorto(Context c) {
        // Both ways of building the id give at least 8 characters (16 or 32 hex digits), so both
        // substrings are in range.
        String id = idDispositivo(c).toUpperCase();
        return id.substring(0, 4) + "-" + id.substring(4, 8);
    }

    private static void enviar(final Context ctx, final String accion,
                               final String codigo, final Respuesta r) {
        // Only the application context is used inside the background task.
        final Context app = ctx.getApplicationContext();
        // Asegura que primer_uso exista antes de leerlo.
        local(app);
        // The value is read on the calling thread, before the task is queued, right after local()
        // has made sure it is set.
        final long primerUso = prefs(app).getLong("primer_uso", 0);
        HILO.execute(() -> {
            String error;
            HttpURLConnection con = null;
            try {
                StringBuilder f = new StringBuilder();
                campo(f, "accion", accion);
                campo(f, "id", idDispositivo(app));
                campo(f, "primer_uso", String.valueOf(primerUso));
                campo(f, "version", version(app));
                campo(f, "modelo", Build.MANUFACTURER + " " + Build.MODEL);
                if (codigo != null) campo(f, "codigo", codigo);
                byte[] cuerpo = f.toString().getBytes(
                        StandardCharsets.UTF_8);
                con = (HttpURLConnection) new URL(servidor(app))
                        .openConnection();
                con.setConnectTimeout(8000);
                con.setReadTimeout(8000);
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");
                // The declared length is the byte count of the UTF-8 body, not the character
                // count.
                con.setFixedLengthStreamingMode(cuerpo.length);
                try (OutputStream os = con.getOutputStream()) {
                    os.write(cuerpo);
                }
                // Codes of 400 and above read the error stream, so a JSON error body still yields
                // its "error" text. A null stream becomes "{}", which gives the generic "servidor"
                // error.
                InputStream is = con.getResponseCode() < 400
                        ? con.getInputStream() : con.getErrorStream();
                JSONObject json = new JSONObject(leer(is));
                if (json.optBoolean("ok", false)) {
                    guardar(app, json);
                    error = null;
                } else {
                    // El aviso que mande el servidor.
                    error = json.optString("error", "servidor");
                }
            } catch (Exception e) {
                // Sin red / servidor caído: se sigue con lo guardado.
                error = ERROR_RED;
            } finally {
                if (con != null) con.disconnect();
            }
            final String errorFinal = error;
            // Whatever the outcome, the caller gets the state rebuilt from storage, which has
            // changed only when the reply had ok set to true.
            UI.post(() -> r.listo(local(app), errorFinal));
        });
    }

    /**
     * Overwrites every stored field with the reply's values and falls back to 0 or an empty string
     * for missing ones, so a reply without hasta clears an earlier license date.
     */
    private static void guardar(Context c, JSONObject json) {
        SharedPreferences.Editor ed = prefs(c).edit();
        // el reloj del servidor también mueve el anclaje.
        long ahoraServ = json.optLong("ahora", 0);
        if (ahoraServ > 0) ed.putLong("ultima_vista", ahoraServ);
        ed.putLong("fin_prueba", json.optLong("fin_prueba", 0));
        ed.putLong("hasta", json.optLong("hasta", 0));
        ed.putString("nombre", json.optString("nombre", ""));
        ed.putString("mensaje", json.optString("mensaje", ""));
        // Only the exact estado "bloqueada" sets the flag, and any other value clears a previous
        // block.
        ed.putBoolean("bloqueada",
                "bloqueada".equals(json.optString("estado", "")));
        ed.apply();
    }

    // Id de 16 hex derivado del ANDROID_ID con SHA-256 y sal de la app.
    // Si el ANDROID_ID no sirve (vacío o el conocido "9774...") se parte
    // de uno aleatorio.
    private static String idDispositivo(Context c) {
        SharedPreferences sp = prefs(c);
        String id = sp.getString("id", null);
        // The id is built only once and then cached, so later calls return it unchanged even if
        // ANDROID_ID changes.
        if (id == null) {
            String aid = Settings.Secure.getString(
                    c.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (aid == null || aid.isEmpty()
                    || "9774d56d682e549c".equals(aid)) {
                aid = UUID.randomUUID().toString();
            }
            try {
                byte[] d = MessageDigest.getInstance("SHA-256")
                        .digest(("roboresort:" + aid).getBytes(
                                StandardCharsets.UTF_8));
                StringBuilder b = new StringBuilder();
                // Keeps the first 8 digest bytes as 16 lowercase hex digits.
                for (int i = 0; i < 8; i++) {
                    b.append(String.format("%02x", d[i]));
                }
                id = b.toString();
            } catch (Exception e) {
                // If hashing fails, the id is a random UUID with its dashes removed: 32 hex
                // digits.
                id = UUID.randomUUID().toString().replace("-", "");
            }
            sp.edit().putString("id", id).apply();
        }
        return id;
    }

    static String servidor(Context c) {
        // El servidor de pruebas solo se usa en depuración.
        if (esDepuracion(c)) {
            String propio = prefs(c).getString("servidor_pruebas", "");
            if (!propio.isEmpty()) return propio;
        }
        return SERVIDOR;
    }

    static void guardarServidorPruebas(Context c, String url) {
        prefs(c).edit()
                .putString("servidor_pruebas", url == null ? "" : url.trim())
                .apply();
    }

    static String servidorPruebas(Context c) {
        return prefs(c).getString("servidor_pruebas", "");
    }

    static boolean esDepuracion(Context c) {
        return (c.getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private static String version(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(
                    c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    private static void campo(StringBuilder sb, String k, String v)
            throws Exception {
        // Fields are joined with '&' and each key and value is URL-encoded as UTF-8, matching the
        // form content type set in enviar.
        if (sb.length() > 0) sb.append('&');
        sb.append(URLEncoder.encode(k, "UTF-8"))
                .append('=')
                .append(URLEncoder.encode(v, "UTF-8"));
    }

    private static String leer(InputStream is) throws Exception {
        if (is == null) return "{}";
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toString("UTF-8");
        } finally {
            is.close();
        }
    }
}
