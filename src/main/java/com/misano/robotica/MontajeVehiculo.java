/*
 * Holds how a vehicle is mounted and the state of its controls as public fields, and turns them
 * into a JSON object and back. aJson writes every field under a key of the same name. deJson
 * builds a new instance, uses each field's default when a key is absent, and normalizes two of the
 * values.
 */
package com.misano.robotica;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Datos de un vehículo/montaje, guardados y recuperados como JSON.
 *
 *  - lado/espejo/invertido: cómo está montado el vehículo.
 *  - movimiento/velocidad/angulo/libreIzq/libreDer: estado del mando.
 */
public final class MontajeVehiculo {
    public int lado = 1;
    public boolean espejo = true;
    public boolean invertido = false;

    public String movimiento = "AV";
    public int velocidad = 60;
    public int angulo = 0;
    /** Sentido (±1) por lado. */
    public int libreIzq = -1;
    public int libreDer = 1;

    public JSONObject aJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("lado", lado);
        o.put("espejo", espejo);
        o.put("invertido", invertido);
        o.put("movimiento", movimiento);
        o.put("velocidad", velocidad);
        o.put("angulo", angulo);
        o.put("libreIzq", libreIzq);
        o.put("libreDer", libreDer);
        return o;
    }

    public static MontajeVehiculo deJson(JSONObject o) {
        MontajeVehiculo m = new MontajeVehiculo();
        int l = o.optInt("lado", 1);
        // Any stored side other than 2 becomes 1, so a loaded object always has lado set to 1 or
        // 2.
        m.lado = (l == 2) ? 2 : 1;
        m.espejo = o.optBoolean("espejo", true);
        m.invertido = o.optBoolean("invertido", false);
        m.movimiento = o.optString("movimiento", "AV");
        // Speed is clamped to the range 5 to 100, so a stored 150 loads as 100 and a stored 0
        // loads as 5.
        m.velocidad = Math.max(5, Math.min(100, o.optInt("velocidad", 60)));
        m.angulo = o.optInt("angulo", 0);
        m.libreIzq = o.optInt("libreIzq", -1);
        m.libreDer = o.optInt("libreDer", 1);
        return m;
    }
}
