package com.misano.robotica;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.List;

/**
 * Mini-mapa superpuesto sobre el esquema: dibuja los componentes como
 * puntos, el recuadro de la zona visible y, debajo, un botón con el
 * porcentaje de zoom. Se dibuja con {@link #pintar} y se recoloca con
 * {@link #colocar}.
 */
public final class MiniMapaLienzo {

    private final float densidad;

    private final Paint pRelleno = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pTrazo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pTexto = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Rectángulo del mapa en la vista. */
    private final RectF mapa = new RectF();
    /** Rectángulo del botón de zoom (debajo del mapa). */
    private final RectF boton = new RectF();
    private final RectF r = new RectF();

    public MiniMapaLienzo(Context ctx) {
        densidad = ctx.getResources().getDisplayMetrics().density;
        pTrazo.setStyle(Paint.Style.STROKE);
        pTexto.setTypeface(Typeface.DEFAULT_BOLD);
        pTexto.setTextAlign(Paint.Align.CENTER);
        pTexto.setTextSize(12 * densidad);
    }

    /** Márgenes adicionales: espacio superior y derecho que el mapa deja libres. */
    private float margenArriba, margenDerecha;

    public void setMargenes(float arriba, float derecha) {
        margenArriba = arriba;
        margenDerecha = derecha;
    }

    /** Coordenada X (vista) más a la izquierda que ocupa el mini-mapa o
     *  su botón. */
    public float izquierda() {
        return Math.min(mapa.left, boton.left);
    }

    /**
     * Coloca el mapa arriba a la derecha, con el botón de zoom debajo.
     * {@code mundoAncho/Alto} es el tamaño total del esquema en unidades
     * de mundo.
     */
    public void colocar(float vistaAncho, float vistaAlto, float mundoAncho, float mundoAlto) {
        // The map is 104 dp wide, and its height follows the world's proportions. Math.max(1f, …)
        // keeps an empty or zero-width world from dividing by zero. Example: density 2 and a
        // 1000×500 world give 208×104 px.
        float ancho = 104 * densidad;
        float alto = ancho * mundoAlto / Math.max(1f, mundoAncho);
        // Limita la altura del mapa si el mundo es muy alargado.
        float altoMax = 84 * densidad;
        // A tall world is capped at 84 dp high, and the width is recomputed to keep the ratio.
        // Example: density 1 and a 500×1000 world give 104×208, which becomes 42×84.
        if (alto > altoMax) {
            alto = altoMax;
            ancho = alto * mundoAncho / Math.max(1f, mundoAlto);
        }
        float margen = 10 * densidad;
        float tope = margenArriba + margen;
        float derecha = vistaAncho - margen - margenDerecha;
        mapa.set(derecha - ancho, tope, derecha, tope + alto);
        float gap = 6 * densidad;
        float altoBoton = 30 * densidad;
        // The button is at least 84 dp wide even when the map is narrower. It shares the map's
        // right edge, so izquierda() must take the smaller left.
        float anchoBoton = Math.max(ancho, 84 * densidad);
        boton.set(derecha - anchoBoton, mapa.bottom + gap,
                derecha, mapa.bottom + gap + altoBoton);
    }

    public boolean contieneMapa(float vx, float vy) {
        // A 4 dp margin around the map still counts as a touch on it.
        float tol = 4 * densidad;
        return vx >= mapa.left - tol && vx <= mapa.right + tol
                && vy >= mapa.top - tol && vy <= mapa.bottom + tol;
    }

    public boolean contieneBoton(float vx, float vy) {
        float tol = 4 * densidad;
        return vx >= boton.left - tol && vx <= boton.right + tol
                && vy >= boton.top - tol && vy <= boton.bottom + tol;
    }

    /** Mundo X,Y (unidades de mundo) que corresponde a un toque sobre el
     *  mapa. */
    public float[] mundoDesdeMapa(float vx, float vy, float mundoAncho, float mundoAlto) {
        float nx = (vx - mapa.left) / Math.max(1f, mapa.width());
        float ny = (vy - mapa.top) / Math.max(1f, mapa.height());
        // Clamping to 0..1 maps touches in the tolerance band to the world's edge instead of
        // beyond it.
        nx = Math.max(0f, Math.min(1f, nx));
        ny = Math.max(0f, Math.min(1f, ny));
        return new float[]{nx * mundoAncho, ny * mundoAlto};
    }

    public void pintar(Canvas c, CamaraLienzo cam, List<Componente> componentes, Tema.Estilo st) {
        float mundoAncho = cam.mundoAncho();
        float mundoAlto = cam.mundoAlto();
        // One horizontal factor serves both axes. This holds only while the map keeps the world's
        // proportions as colocar sets them.
        float factor = mapa.width() / Math.max(1f, mundoAncho);

        // Fondo y marco
        pRelleno.setColor(Color.argb(225, 255, 255, 255));
        c.drawRoundRect(mapa, 6 * densidad, 6 * densidad, pRelleno);
        pTrazo.setColor(st.textoSuave);
        pTrazo.setStrokeWidth(1.5f * densidad);
        c.drawRoundRect(mapa, 6 * densidad, 6 * densidad, pTrazo);

        // Componentes (puntos de color, sin texto).
        for (Componente co : componentes) {
            float mx = mapa.left + co.getPosX() * factor;
            float my = mapa.top + co.getPosY() * factor;
            // Points falling outside the map rectangle are skipped, not drawn over its border.
            if (mx < mapa.left || mx > mapa.right || my < mapa.top || my > mapa.bottom) continue;
            boolean hub = co.getTipo().contains("Hub");
            int idx = Textos.categoria(co.getTipo());
            // The category index is clamped into fondoTarjeta, so an out-of-range value takes the
            // first or last colour.
            pRelleno.setColor(st.fondoTarjeta[Math.max(0, Math.min(st.fondoTarjeta.length - 1, idx))]);
            c.drawCircle(mx, my, (hub ? 3.6f : 2.4f) * densidad, pRelleno);
            pTrazo.setColor(Color.argb(160, 0, 0, 0));
            pTrazo.setStrokeWidth(0.8f * densidad);
            c.drawCircle(mx, my, (hub ? 3.6f : 2.4f) * densidad, pTrazo);
        }

        // Recuadro de lo visible.
        float vx0 = Math.max(0f, cam.mundoX(0));
        float vy0 = Math.max(0f, cam.mundoY(0));
        float vx1 = Math.min(mundoAncho, cam.mundoX(cam.vistaAncho()));
        float vy1 = Math.min(mundoAlto, cam.mundoY(cam.vistaAlto()));
        r.set(mapa.left + vx0 * factor, mapa.top + vy0 * factor,
                mapa.left + vx1 * factor, mapa.top + vy1 * factor);
        pRelleno.setColor(Color.argb(40, Color.red(st.guardar), Color.green(st.guardar), Color.blue(st.guardar)));
        c.drawRect(r, pRelleno);
        pTrazo.setColor(st.guardar);
        pTrazo.setStrokeWidth(2f * densidad);
        c.drawRect(r, pTrazo);

        // Botón con el porcentaje de zoom.
        pRelleno.setColor(Color.argb(225, 255, 255, 255));
        c.drawRoundRect(boton, 15 * densidad, 15 * densidad, pRelleno);
        pTrazo.setColor(st.textoSuave);
        pTrazo.setStrokeWidth(1.5f * densidad);
        c.drawRoundRect(boton, 15 * densidad, 15 * densidad, pTrazo);
        pTexto.setColor(st.texto);
        String pct = "🔍 " + Math.round(cam.escala * 100) + " %";
        // The baseline is moved by half of (ascent + descent), and ascent is negative, so the text
        // sits vertically centred in the button.
        float ty = boton.centerY() - (pTexto.descent() + pTexto.ascent()) / 2f;
        c.drawText(pct, boton.centerX(), ty, pTexto);
    }
}
