package com.misano.robotica.stubs;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the licence server that ALWAYS refuses. It listens on 127.0.0.1 (a free port) for
 * the form POST Licencia sends (accion, id, primer_uso, version, modelo, codigo) and answers
 * {"ok":false,...}: "codigo_no_valido" for activar, "sin_licencia" for estado. Licencia stores
 * nothing from a refusal, so the trial stays the one it works out locally. It makes no key and
 * grants nothing; it keeps the requests it got.
 */
public final class ServidorLicenciasSimulado {

    private static final List<Map<String, String>> RECIBIDAS = new CopyOnWriteArrayList<>();
    private static HttpServer servidor;

    private ServidorLicenciasSimulado() {
    }

    /**
     * Starts the server (once), forgets earlier requests, and points the app at it the way a
     * debug build is pointed at a test server: the application is debuggable and the
     * "servidor_pruebas" preference holds this address. Returns the address.
     */
    public static synchronized String instalar(Context c) {
        try {
            if (servidor == null) {
                servidor = HttpServer.create(
                        new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                servidor.createContext("/api.php", ServidorLicenciasSimulado::atender);
                servidor.start();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        RECIBIDAS.clear();
        c.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        String url = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/api.php";
        // What Licencia.guardarServidorPruebas stores.
        c.getApplicationContext().getSharedPreferences("licencia", Context.MODE_PRIVATE)
                .edit().putString("servidor_pruebas", url).apply();
        return url;
    }

    /** The forms received so far, oldest first. */
    public static List<Map<String, String>> recibidas() {
        return RECIBIDAS;
    }

    private static void atender(HttpExchange ex) throws java.io.IOException {
        Map<String, String> form = new HashMap<>();
        try (InputStream is = ex.getRequestBody()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) b.write(buf, 0, n);
            for (String par : b.toString("UTF-8").split("&")) {
                int i = par.indexOf('=');
                if (i > 0) form.put(URLDecoder.decode(par.substring(0, i), "UTF-8"),
                        URLDecoder.decode(par.substring(i + 1), "UTF-8"));
            }
        }
        RECIBIDAS.add(form);
        String error = "activar".equals(form.get("accion")) ? "codigo_no_valido" : "sin_licencia";
        byte[] r = ("{\"ok\":false,\"error\":\"" + error + "\"}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, r.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r);
        }
    }
}
