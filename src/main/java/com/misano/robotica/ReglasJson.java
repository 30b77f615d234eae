/*
 * Converts rules and their action lists to JSON and back, naming components by the "tipo#numero"
 * key from idDe. When reading, deJson looks those keys up in the caller's porId map. If a rule
 * object has no "acciones" array, deJson treats it as the old flat format and migrarFormatoAntiguo
 * rebuilds actions from it. The migration uses the sensor and the full component collection to
 * find a hub for the LED action.
 */
package com.misano.robotica;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializa/deserializa reglas (incluyendo el paquete de acciones) usando los
 * IDs globales de componente ("tipo#numero"). Si se carga el formato antiguo
 * (campos planos de motor, LED, matriz y sonido), se migra automáticamente
 * al modelo de acciones.
 */
public final class ReglasJson {

    private ReglasJson() {
    }

    /**
     * aJson writes this key as destinoId and deJson looks it up in porId, so that map must use the
     * same format; for example tipo "X" and numero 3 give "X#3".
     */
    public static String idDe(Componente c) {
        return c.getTipo() + "#" + c.getNumero();
    }

    /**
     * The condition fields and the generic action fields are written for every action. Vehicle
     * fields are written only when esDeVehiculo is true, and eye arrays only for type "OJOS".
     */
    public static JSONObject aJson(ReglaAccion regla) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("tipoCondicion", regla.getTipoCondicion());
        j.put("valorMin", regla.getValorMin());
        j.put("valorMax", regla.getValorMax());
        j.put("tiempoOffsetMs", regla.getTiempoOffsetMs());

        JSONArray acciones = new JSONArray();
        for (AccionRegla a : regla.getAcciones()) {
            JSONObject ja = new JSONObject();
            ja.put("tipo", a.getTipo());
            // An action without a destination gets no destinoId key, and deJson reads a missing
            // key back as a null destination.
            if (a.getDestino() != null) {
                ja.put("destinoId", idDe(a.getDestino()));
            }
            ja.put("velocidad", a.getVelocidad());
            ja.put("sentido", a.getSentido());
            ja.put("angulo", a.getAngulo());
            if (a.esDeVehiculo()) {
                ja.put("grupo", a.getGrupo());
                ja.put("movimiento", a.getMovimiento());
                ja.put("esIzquierdo", a.isEsIzquierdo());
                ja.put("espejo", a.isEspejo());
                ja.put("invertido", a.isInvertido());
            }
            ja.put("color", a.getColor());
            ja.put("efecto", a.getEfecto());
            ja.put("beeps", a.getBeeps());
            ja.put("duracionMs", a.getDuracionMs());
            ja.put("intervaloMs", a.getIntervaloMs());
            ja.put("volumen", a.getVolumen());
            if ("OJOS".equals(a.getTipo())) {
                JSONArray aOjos = new JSONArray();
                JSONArray aOjosInt = new JSONArray();
                // Exactly four eye entries are written, so both eye arrays must hold at least four
                // elements.
                for (int i = 0; i < 4; i++) {
                    aOjos.put(a.getOjos()[i]);
                    aOjosInt.put(a.getOjosIntermitente()[i]);
                }
                ja.put("ojos", aOjos);
                ja.put("ojosIntermitente", aOjosInt);
                ja.put("ojosPeriodoMs", a.getOjosPeriodoMs());
            }
            acciones.put(ja);
        }
        j.put("acciones", acciones);
        return j;
    }

    /**
     * tipoCondicion, valorMin and valorMax are required, and a missing one throws JSONException.
     * The presence of an "acciones" array selects the new format, so even an empty array skips
     * migration.
     */
    public static ReglaAccion deJson(JSONObject j, Componente sensor,
            Map<String, Componente> porId, Collection<Componente> todos) throws JSONException {
        ReglaAccion regla = new ReglaAccion(
                j.getString("tipoCondicion"), j.getInt("valorMin"), j.getInt("valorMax"));
        regla.setTiempoOffsetMs(j.optInt("tiempoOffsetMs", 0));

        JSONArray acciones = j.optJSONArray("acciones");
        if (acciones != null) {
            for (int i = 0; i < acciones.length(); i++) {
                JSONObject ja = acciones.getJSONObject(i);
                // A destinoId that is not in porId also gives null, so that action is dropped
                // unless its type is SONIDO or MATRIZ.
                Componente destino = ja.has("destinoId") ? porId.get(ja.getString("destinoId")) : null;
                String tipo = ja.getString("tipo");
                // Las acciones sin destino se descartan, salvo "SONIDO" y "MATRIZ",
                // que no lo necesitan.
                if (destino == null && !"SONIDO".equals(tipo) && !"MATRIZ".equals(tipo)) {
                    continue;
                }
                AccionRegla a = new AccionRegla(tipo, destino);
                // Missing fields fall back to defaults; an action holding only tipo and destinoId
                // gets velocidad 50, sentido 1, color 6, beeps 1 and volumen 8.
                a.setVelocidad(ja.optInt("velocidad", 50));
                a.setSentido(ja.optInt("sentido", 1));
                a.setAngulo(ja.optInt("angulo", 0));
                a.setGrupo(ja.optString("grupo", ""));
                a.setMovimiento(ja.optString("movimiento", ""));
                a.setEsIzquierdo(ja.optBoolean("esIzquierdo", true));
                a.setEspejo(ja.optBoolean("espejo", true));
                a.setInvertido(ja.optBoolean("invertido", false));
                a.setColor(ja.optInt("color", 6));
                a.setEfecto(ja.optString("efecto", ""));
                a.setBeeps(ja.optInt("beeps", 1));
                a.setDuracionMs(ja.optInt("duracionMs", 300));
                a.setIntervaloMs(ja.optInt("intervaloMs", 150));
                a.setVolumen(ja.optInt("volumen", 8));
                JSONArray aOjos = ja.optJSONArray("ojos");
                JSONArray aOjosInt = ja.optJSONArray("ojosIntermitente");
                // Only the indexes present in each array are set, and entries past the fourth are
                // ignored. With a shorter array, the remaining eyes keep the values AccionRegla
                // started with.
                for (int o = 0; o < 4; o++) {
                    if (aOjos != null && o < aOjos.length()) {
                        a.setOjo(o, aOjos.optInt(o, 100));
                    }
                    if (aOjosInt != null && o < aOjosInt.length()) {
                        a.getOjosIntermitente()[o] = aOjosInt.optBoolean(o, false);
                    }
                }
                a.setOjosPeriodoMs(ja.optInt("ojosPeriodoMs", 500));
                regla.getAcciones().add(a);
            }
        } else {
            migrarFormatoAntiguo(j, regla, sensor, porId, todos);
        }
        return regla;
    }

    /** Convierte el formato plano antiguo de reglas al paquete de acciones. */
    private static void migrarFormatoAntiguo(JSONObject j, ReglaAccion regla, Componente sensor,
            Map<String, Componente> porId, Collection<Componente> todos) {
        // A motor action is created only when motorDestinoId resolves to a known component.
        Componente destino = j.has("motorDestinoId") ? porId.get(j.optString("motorDestinoId")) : null;

        if (destino != null) {
            int potencia = j.optInt("potencia", 0);
            int velocidad = j.optBoolean("usarVelocidadConfigurada", false)
                    ? destino.getVelocidad() : j.optInt("velocidadRegla", 100);
            int angulo = j.optBoolean("usarAnguloConfigurado", false)
                    ? destino.getAngulo() : j.optInt("anguloRegla", 0);
            // A stop is chosen for accion "PARAR" in any case, for potencia 0 or for velocidad 0.
            // A missing potencia defaults to 0 and so always stops. With potencia -40 and no
            // velocidadRegla, velocidad is 100, there is no stop, and sentido is -1.
            boolean parar = "PARAR".equalsIgnoreCase(j.optString("accion", "")) || potencia == 0 || velocidad == 0;
            AccionRegla m = new AccionRegla("MOTOR", destino);
            m.setVelocidad(parar ? 0 : velocidad);
            m.setSentido(potencia < 0 ? -1 : 1);
            // The sign of the angle is dropped; direction comes only from the sign of potencia.
            m.setAngulo(Math.abs(angulo));
            regla.getAcciones().add(m);
        }

        // -1 means no LED. Any colour of zero or more adds a LED_HUB action on the hub found from
        // the motor destination, or from the sensor if there is no motor destination.
        int color = j.optInt("colorLedRegla", -1);
        if (color >= 0) {
            Componente hub = hubDe(destino != null ? destino : sensor, todos);
            if (hub != null) {
                AccionRegla led = new AccionRegla("LED_HUB", hub);
                led.setColor(color);
                regla.getAcciones().add(led);
            }
        }

        // A blank or whitespace-only effect adds no action. A non-blank effect is stored
        // untrimmed.
        String efecto = j.optString("efectoMatrizAsignado", "");
        if (!efecto.trim().isEmpty()) {
            AccionRegla mat = new AccionRegla("MATRIZ", null);
            mat.setEfecto(efecto);
            regla.getAcciones().add(mat);
        }

        // A missing sonidoBeeps, or zero or fewer beeps, adds no sound action.
        int beeps = j.optInt("sonidoBeeps", 0);
        if (beeps > 0) {
            AccionRegla snd = new AccionRegla("SONIDO", null);
            snd.setBeeps(beeps);
            snd.setDuracionMs(j.optInt("sonidoDuracionMs", 300));
            snd.setIntervaloMs(j.optInt("sonidoIntervaloMs", 150));
            snd.setVolumen(j.optInt("sonidoVolumen", 8));
            regla.getAcciones().add(snd);
        }
    }

    private static Componente hubDe(Componente origen, Collection<Componente> todos) {
        if (origen == null) {
            return null;
        }
        if (origen.getTipo().contains("Hub")) {
            return origen;
        }
        Componente primero = null;
        for (Componente c : todos) {
            if (!c.getTipo().contains("Hub")) {
                continue;
            }
            if (primero == null) {
                primero = c;
            }
            if (c.getConexiones().contains(origen)) {
                return c;
            }
        }
        return primero;
    }
}
