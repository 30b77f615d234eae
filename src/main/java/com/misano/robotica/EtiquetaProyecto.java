/*
 * Draws a small pill-shaped label with the project name and a pencil suffix at a canvas position,
 * and hit-tests touches on it. setNombre and colocar both rerun recalcular, which fits the text
 * into the space left of the right limit and sizes the box, so the box always matches the current
 * name and position. An empty or null name empties the box, so pintar draws nothing and contiene
 * returns false.
 */
package com.misano.robotica;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * Etiqueta discreta en la esquina del lienzo con el nombre del proyecto.
 * Su caja es tocable (editar).
 */
public final class EtiquetaProyecto {

    /**
     * Screen density; every size below is in dp times d.
     */
    private final float d;
    private String nombre = "";
    private String textoVisible = "";
    private final RectF caja = new RectF();

    private float izq = 10, arriba = 10, limiteDerecho = 0;

    private static final String LAPIZ = " ✏️";

    private final Paint pRelleno = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pTrazo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pTexto = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EtiquetaProyecto(Context ctx) {
        d = ctx.getResources().getDisplayMetrics().density;
        pTrazo.setStyle(Paint.Style.STROKE);
        pTrazo.setStrokeWidth(1.5f * d);
        pTexto.setTypeface(Typeface.DEFAULT_BOLD);
        pTexto.setTextSize(14 * d);
        pTexto.setTextAlign(Paint.Align.LEFT);
    }

    public void setNombre(String nombre) {
        this.nombre = nombre != null ? nombre.trim() : "";
        recalcular();
    }

    /** (izq, arriba) y el tope derecho que no debe pasar la etiqueta. */
    public void colocar(float izq, float arriba, float limiteDerecho) {
        this.izq = izq;
        this.arriba = arriba;
        this.limiteDerecho = limiteDerecho;
        recalcular();
    }

    private void recalcular() {
        if (nombre.isEmpty()) {
            textoVisible = "";
            caja.setEmpty();
            return;
        }
        // Width floor of 40 dp. Example at d = 1: izq 10 and limit 300 give 290 px, from which the
        // 24 px of padding and the pencil width are taken for the name.
        float anchoMax = Math.max(40 * d, limiteDerecho - izq);
        float padX = 12 * d;
        float maxTexto = anchoMax - 2 * padX - pTexto.measureText(LAPIZ);
        textoVisible = recortar(nombre, maxTexto) + LAPIZ;
        float w = pTexto.measureText(textoVisible) + 2 * padX;
        float h = 30 * d;
        caja.set(izq, arriba, izq + w, arriba + h);
    }

    private String recortar(String s, float maxPx) {
        if (pTexto.measureText(s) <= maxPx) return s;
        int hasta = s.length();
        while (hasta > 1 && pTexto.measureText(s.substring(0, hasta) + "…") > maxPx) hasta--;
        return s.substring(0, hasta) + "…";
    }

    public boolean contiene(float x, float y) {
        if (caja.isEmpty()) return false;
        // 4 dp of slack around the box makes it easier to tap.
        float tol = 4 * d;
        return x >= caja.left - tol && x <= caja.right + tol
                && y >= caja.top - tol && y <= caja.bottom + tol;
    }

    public void pintar(Canvas canvas, Tema.Estilo e) {
        if (textoVisible.isEmpty()) return;
        pRelleno.setColor(Color.argb(225, 255, 255, 255));
        // A 15 dp radius is half the 30 dp height, giving round ends.
        canvas.drawRoundRect(caja, 15 * d, 15 * d, pRelleno);
        pTrazo.setColor(e.textoSuave);
        canvas.drawRoundRect(caja, 15 * d, 15 * d, pTrazo);
        pTexto.setColor(e.texto);
        float by = caja.centerY() - (pTexto.descent() + pTexto.ascent()) / 2f;
        canvas.drawText(textoVisible, caja.left + 12 * d, by, pTexto);
    }
}
