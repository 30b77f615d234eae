package com.misano.robotica;

import java.util.ArrayList;
import java.util.List;

/**
 * Calibración del sensor de color del EV3: para cada color enseñable se
 * guardan hasta cinco muestras r,g,b.
 *
 * Al leer, cada muestra guardada vota con su propia distancia: la más cercana
 * gana. La distancia mira la proporción R:G:B (que pesa menos con poca luz)
 * y la intensidad en escala logarítmica.
 */
public final class Ev3Color {

    /** Los códigos de color que se pueden enseñar. */
    public static final int[] COLORES = {10, 0, 9, 6, 3, 7, 8, 2, 1, 4};

    /** Con tres colores enseñados ya hay algo contra lo que comparar. */
    public static final int MIN_COLORES = 3;

    public static final int MAX_MUESTRAS = 5;

    // Por debajo de esta suma r+g+b la proporción pesa menos en la distancia
    private static final float LUZ_FIABLE = 90f;
    // Se suma a las intensidades antes de compararlas en escala logarítmica
    private static final float SUAVIZADO_LUZ = 20f;

    // Dispersiones con que se normalizan la proporción y la intensidad
    private static final float SIGMA_PROPORCION = 0.04f;
    private static final float SIGMA_LUZ = 0.7f;

    /**
     * The outer index is the colour code itself (0..10), each holding up to MAX_MUESTRAS r,g,b
     * samples.
     */
    private final List<List<float[]>> muestras = new ArrayList<>();

    public Ev3Color() {
        // indexado por código directo (0..10)
        for (int i = 0; i <= 10; i++) muestras.add(new ArrayList<>());
    }

    /** Guarda una muestra; si ya hay cinco, se descarta la más antigua. */
    public void anadir(int codigo, float r, float g, float b) {
        // Codes outside 0..10 are ignored. Negative components are clamped to 0.
        if (codigo < 0 || codigo > 10) return;
        List<float[]> lista = muestras.get(codigo);
        lista.add(new float[]{Math.max(0, r), Math.max(0, g), Math.max(0, b)});
        while (lista.size() > MAX_MUESTRAS) lista.remove(0);
    }

    public void borrar() {
        for (List<float[]> lista : muestras) lista.clear();
    }

    public int cuantas(int codigo) {
        if (codigo < 0 || codigo > 10) return 0;
        return muestras.get(codigo).size();
    }

    /** En cuántos colores hay al menos una muestra. */
    public int coloresEnsenados() {
        int n = 0;
        for (List<float[]> lista : muestras) if (!lista.isEmpty()) n++;
        return n;
    }

    /** Calibrado = al menos tres colores enseñados. */
    public boolean estaCalibrado() {
        return coloresEnsenados() >= MIN_COLORES;
    }

    /**
     * Código del color de la muestra guardada más cercana a la lectura,
     * o -1 si no hay muestras.
     */
    public int clasificar(float r, float g, float b) {
        // Returns -1 with no samples at all. On equal distances the lower code wins, because the
        // comparison is strict.
        int mejor = -1;
        float mejorDist = Float.MAX_VALUE;
        for (int c = 0; c <= 10; c++) {
            for (float[] m : muestras.get(c)) {
                float dist = distancia2(r, g, b, m);
                if (dist < mejorDist) { mejorDist = dist; mejor = c; }
            }
        }
        return mejor;
    }

    // Distancia al cuadrado: diferencia de proporciones R:G:B, ponderada por
    // la luz de la más oscura de las dos, más la diferencia logarítmica de
    // intensidades.
    private static float distancia2(float r, float g, float b, float[] muestra) {
        // A floor of 1 avoids dividing by zero on an all-black reading.
        float sl = Math.max(1f, r + g + b);
        float sm = Math.max(1f, muestra[0] + muestra[1] + muestra[2]);
        float dr = (r / sl) - (muestra[0] / sm);
        float dg = (g / sl) - (muestra[1] / sm);
        float db = (b / sl) - (muestra[2] / sm);
        // Weight = darker sum / 90, clamped to [0.05, 1]. A darker sum of 45 gives 0.5; a sum of 2
        // gives the 0.05 floor.
        float peso = Math.max(0.05f, Math.min(1f, Math.min(sl, sm) / LUZ_FIABLE));
        // Log ratio of smoothed intensities. For sums 180 and 80: log(200/100) ≈ 0.693, squared /
        // 0.49 ≈ 0.98.
        double logIntensidad = Math.log((sl + SUAVIZADO_LUZ) / (sm + SUAVIZADO_LUZ));
        // A proportion gap of 0.04 in one channel at full weight adds 0.0016 / 0.0016 = 1.
        return peso * ((dr * dr + dg * dg + db * db)
                / (SIGMA_PROPORCION * SIGMA_PROPORCION))
                + (float) (logIntensidad * logIntensidad
                / (SIGMA_LUZ * SIGMA_LUZ));
    }

    /**
     * Promedia las primeras {@code a} filas r,g,b si forman un solo racimo:
     * cada fila a menos del 30% de la intensidad media y, con intensidad
     * media por encima de 40, con una proporción R:G:B a menos de 0,08 de la
     * media. Devuelve null con menos de 3 filas o si alguna se sale.
     */
    public static float[] promediar(float[][] filas, int a) {
        // Needs at least 3 rows and a ≤ filas.length. Rows beyond a are ignored.
        if (filas == null || a < 3 || a > filas.length) return null;
        float sr = 0, sg = 0, sb = 0;
        for (int i = 0; i < a; i++) {
            sr += filas[i][0]; sg += filas[i][1]; sb += filas[i][2];
        }
        float mr = sr / a, mg = sg / a, mb = sb / a;
        float intensidadM = Math.max(1f, mr + mg + mb);
        for (int i = 0; i < a; i++) {
            float intensidadFila = Math.max(1f, filas[i][0] + filas[i][1] + filas[i][2]);
            // The tolerance is 30% of the mean intensity, but never under 9. For a mean of 100,
            // row sums from 70 to 130 pass.
            if (Math.abs(intensidadFila - intensidadM) > Math.max(intensidadM, 30f) * 0.30f) return null;
            // Proportions are checked only when the mean intensity is above 40.
            if (intensidadM > 40f) {
                float dr = filas[i][0] / intensidadFila - mr / intensidadM;
                float dg = filas[i][1] / intensidadFila - mg / intensidadM;
                float db = filas[i][2] / intensidadFila - mb / intensidadM;
                // 0.0064 is 0.08 squared, the allowed proportion distance from the mean.
                if (dr * dr + dg * dg + db * db > 0.0064f) return null;
            }
        }
        return new float[]{mr, mg, mb};
    }

    /** Formato propio: "código:r,g,b|r,g,b;código:...". */
    public String aTexto() {
        StringBuilder sb = new StringBuilder();
        for (int c = 0; c <= 10; c++) {
            List<float[]> lista = muestras.get(c);
            if (lista.isEmpty()) continue;
            if (sb.length() > 0) sb.append(';');
            sb.append(c).append(':');
            for (int i = 0; i < lista.size(); i++) {
                if (i > 0) sb.append('|');
                float[] m = lista.get(i);
                // Components are rounded to one decimal, so a deTexto round trip loses finer
                // precision.
                sb.append(Math.round(m[0] * 10) / 10f).append(',')
                        .append(Math.round(m[1] * 10) / 10f).append(',')
                        .append(Math.round(m[2] * 10) / 10f);
            }
        }
        return sb.toString();
    }

    public static Ev3Color deTexto(String texto) {
        Ev3Color c = new Ev3Color();
        // Null or empty text gives an empty calibration.
        if (texto == null || texto.isEmpty()) return c;
        try {
            // Malformed segments and samples are skipped, and out-of-range codes are dropped by
            // anadir. Any unparseable number discards everything and returns an empty calibration.
            // More than five samples keep the last five.
            for (String tramo : texto.split(";")) {
                String[] mitades = tramo.split(":");
                if (mitades.length != 2) continue;
                int codigo = Integer.parseInt(mitades[0].trim());
                for (String muestra : mitades[1].split("\\|")) {
                    String[] partes = muestra.split(",");
                    if (partes.length != 3) continue;
                    c.anadir(codigo, Float.parseFloat(partes[0]),
                            Float.parseFloat(partes[1]), Float.parseFloat(partes[2]));
                }
            }
        } catch (NumberFormatException e) {
            return new Ev3Color();
        }
        return c;
    }
}
