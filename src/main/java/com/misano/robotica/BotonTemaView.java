/*
 * Draws a themed button entirely on a canvas: a rounded body whose shape comes from forma, an
 * optional hard or soft shadow, an optional icon and text, and an optional label underneath.
 * Builder-style setters store state and return the view for chaining; they call invalidate, and
 * also requestLayout when the change affects size. onMeasure reserves height for the body, label
 * and shadow using the same Tema.Estilo values that onDraw reads, so the two must change together.
 */
package com.misano.robotica;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

/** Botón dibujado con el estilo del tema actual: fondo, borde, sombra y tipografía. */
public class BotonTemaView extends View {

    /**
     * Shape codes passed to the constructor; FORMA_PILDORA also widens the view to 160 dp and
     * places icon and text side by side.
     */
    public static final int FORMA_CIRCULO = 0;
    public static final int FORMA_CUADRADO = 1;
    public static final int FORMA_PILDORA = 2;

    private final Tema.Estilo estilo;
    private final int forma;
    private final float ladoDp;
    private final float density;
    private final Paint pRelleno = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pTrazo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pTexto = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private String texto = "";
    private String etiqueta = "";
    private int colorEtiqueta = Color.BLACK;
    private boolean conSombra = true;
    private int iconoRes;
    /**
     * Body color, or the stroke color when contorno is set; it stays 0, fully transparent, until
     * colores is called.
     */
    private int fondo;
    private int colorContenido;
    private boolean contorno;

    public BotonTemaView(Context context, Tema.Estilo estilo, int forma, float ladoDp) {
        super(context);
        this.estilo = estilo;
        this.forma = forma;
        this.ladoDp = ladoDp;
        density = context.getResources().getDisplayMetrics().density;
        pTexto.setTypeface(Typeface.DEFAULT_BOLD);
        pTexto.setTextAlign(Paint.Align.CENTER);
        setClickable(true);
        setFocusable(true);
    }

    public BotonTemaView icono(int res) {
        iconoRes = res;
        invalidate();
        return this;
    }

    public BotonTemaView colores(int fondo, int contenido, boolean contorno) {
        this.fondo = fondo;
        colorContenido = contenido;
        this.contorno = contorno;
        invalidate();
        return this;
    }

    public BotonTemaView contentDescription(String text) {
        setContentDescription(text);
        return this;
    }

    /**
     * onMeasure includes the shadow margin, so turning the shadow off needs a layout request as
     * well as a redraw.
     */
    public BotonTemaView sinSombra() {
        conSombra = false;
        requestLayout();
        invalidate();
        return this;
    }

    /** Texto permanente del botón. */
    public BotonTemaView texto(String t) {
        texto = t == null ? "" : t;
        invalidate();
        return this;
    }

    /** Añade la etiqueta permanente bajo el botón. */
    public BotonTemaView etiqueta(String t, int color) {
        etiqueta = t == null ? "" : t;
        colorEtiqueta = color;
        requestLayout();
        invalidate();
        return this;
    }

    private float altoEtiqueta() {
        if (etiqueta.isEmpty()) return 0;
        // Label space depends on the theme: 30 dp for LADRILLOS, which draws the label inside a 22
        // dp rounded box, otherwise 20 dp.
        return density * (estilo.id == Tema.LADRILLOS ? 30f : 20f);
    }

    private float margenSombra() {
        if (!conSombra) return 0;
        if (estilo.sombra == Tema.SOMBRA_DURA) return 6f * density;
        if (estilo.sombra == Tema.SOMBRA_SUAVE) return 8f * density;
        return 0;
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Height ignores heightSpec; e.g. ladoDp 64 at density 2, with a label in LADRILLOS and a
        // hard shadow, gives 128 + 60 + 12 = 200 px.
        int h = Math.round(ladoDp * density + altoEtiqueta() + margenSombra());
        // A pill is 160 dp wide; other shapes take the side length, widened to 78 dp when there is
        // a label, and the parent spec then fixes or caps the width.
        int w = forma == FORMA_PILDORA
                ? Math.round(160f * density)
                : Math.round(Math.max(ladoDp * density,
                        etiqueta.isEmpty() ? 0f : 78f * density));
        int modo = MeasureSpec.getMode(widthSpec);
        int disponible = MeasureSpec.getSize(widthSpec);
        if (modo == MeasureSpec.EXACTLY) w = disponible;
        else if (modo == MeasureSpec.AT_MOST) w = Math.min(w, disponible);
        setMeasuredDimension(w, h);
    }

    /**
     * Redraws on state changes such as pressing, since onDraw dims the body to alpha 215 while
     * pressed.
     */
    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        float lado = ladoDp * density;
        float cx = getWidth() / 2f;
        float left;
        float right;
        if (forma == FORMA_PILDORA) {
            left = 2f * density;
            right = getWidth() - 2f * density;
        } else {
            left = cx - lado / 2f;
            right = cx + lado / 2f;
        }
        // Circles and pills round by half the side. Squares use 34% of the side, capped at 14 dp
        // for LADRILLOS or 22 dp otherwise; e.g. a 128 px side at density 2 gives min(43.52, 44) =
        // 43.52 px.
        float redondeo = forma == FORMA_CIRCULO ? lado / 2f
                : (forma == FORMA_CUADRADO
                    ? Math.min(0.34f * lado,
                        estilo.id == Tema.LADRILLOS ? 14f * density : 22f * density)
                    : lado / 2f);
        int alfa = isPressed() ? 215 : 255;

        // The hard shadow is a copy of the body in the border color, shifted 5 dp down, inside the
        // 6 dp margin that onMeasure reserves.
        if (conSombra && estilo.sombra == Tema.SOMBRA_DURA) {
            bounds.set(left, 5f * density, right, lado + 5f * density);
            pRelleno.setColor(estilo.colorBorde);
            canvas.drawRoundRect(bounds, redondeo, redondeo, pRelleno);
        } else if (conSombra && estilo.sombra == Tema.SOMBRA_SUAVE) {
            pRelleno.setColor(Color.argb(16, 60, 50, 140));
            // Draws three translucent layers from widest to narrowest, growing by 4.5, 3 and 1.5
            // dp; their overlaps add up, so the shadow is darkest next to the body.
            for (int capa = 3; capa >= 1; capa--) {
                float extra = density * 3f * capa / 2f;
                bounds.set(left - extra, density * 5f - extra,
                        right + extra, density * 5f + lado + extra);
                canvas.drawRoundRect(bounds, redondeo + extra, redondeo + extra, pRelleno);
            }
        }

        bounds.set(left, 0, right, lado);
        pRelleno.setColor(contorno ? Color.WHITE : fondo);
        // Alpha is set after setColor because setColor replaces the alpha channel.
        pRelleno.setAlpha(alfa);
        canvas.drawRoundRect(bounds, redondeo, redondeo, pRelleno);
        // Outlined buttons get a white fill with a stroke in fondo; the stroke width falls back to
        // 3 dp when the theme has no border.
        if (estilo.bordeDp > 0 || contorno) {
            pTrazo.setStyle(Paint.Style.STROKE);
            pTrazo.setColor(contorno ? fondo : estilo.colorBorde);
            pTrazo.setStrokeWidth((estilo.bordeDp > 0 ? estilo.bordeDp : 3f) * density);
            canvas.drawRoundRect(bounds, redondeo, redondeo, pTrazo);
        }

        // Non-pill icons scale to 46% of the side, e.g. 29.44 dp for a 64 dp button; pills use a
        // fixed 26 dp.
        float iconoDp = forma == FORMA_PILDORA ? 26f : lado / density * 0.46f;
        float iconoPx = iconoDp * density;
        float cy = lado / 2f;
        Drawable icono = iconoRes != 0 ? AppCompatResources.getDrawable(getContext(), iconoRes) : null;
        // mutate keeps the tint applied in colocarIcono from changing other drawables loaded from
        // the same resource.
        if (icono != null) icono = icono.mutate();
        if (forma == FORMA_PILDORA && !texto.isEmpty()) {
            pTexto.setColor(colorContenido);
            pTexto.setTextSize(21f * density);
            float anchoTexto = pTexto.measureText(texto);
            // Icon, 10 dp gap and text are centred as one block. Alignment switches to LEFT so the
            // text is drawn from inicio, then returns to CENTER, which the label below relies on.
            float anchoConjunto = iconoPx + 10f * density + anchoTexto;
            float inicio = cx - anchoConjunto / 2f;
            if (icono != null) colocarIcono(canvas, icono, inicio + iconoPx / 2f, cy, iconoPx);
            pTexto.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(texto, inicio + iconoPx + 10f * density, cy + 7f * density, pTexto);
            pTexto.setTextAlign(Paint.Align.CENTER);
        } else if (icono != null) {
            colocarIcono(canvas, icono, cx, cy, iconoPx);
        }

        if (!etiqueta.isEmpty()) {
            // Under a hard shadow the label sits 8 dp below the body, clearing the shadow's 5 dp
            // offset; otherwise it sits 4 dp below.
            float distancia = conSombra && estilo.sombra == Tema.SOMBRA_DURA ? 8f : 4f;
            float y = lado + distancia * density;
            pTexto.setTextSize((estilo.id == Tema.LADRILLOS ? 13f : 12f) * density);
            if (estilo.id == Tema.LADRILLOS) {
                float ancho = pTexto.measureText(etiqueta) + 22f * density;
                bounds.set(cx - ancho / 2f, y, cx + ancho / 2f, y + 22f * density);
                pRelleno.setColor(Color.WHITE);
                pRelleno.setAlpha(255);
                canvas.drawRoundRect(bounds, 11f * density, 11f * density, pRelleno);
                pTrazo.setColor(estilo.colorBorde);
                pTrazo.setStrokeWidth(2f * density);
                canvas.drawRoundRect(bounds, 11f * density, 11f * density, pTrazo);
                pTexto.setColor(estilo.texto);
                canvas.drawText(etiqueta, cx, y + 16f * density, pTexto);
            } else {
                pTexto.setColor(colorEtiqueta);
                canvas.drawText(etiqueta, cx, y + 14f * density, pTexto);
            }
        }
    }

    /**
     * Tints the icon with the content color and centres it as a square of side 2 × round(px / 2)
     * on (cx, cy).
     */
    private void colocarIcono(Canvas canvas, Drawable icono, float cx, float cy, float px) {
        icono.setTint(colorContenido);
        int media = Math.round(px / 2f);
        icono.setBounds(Math.round(cx) - media, Math.round(cy) - media,
                Math.round(cx) + media, Math.round(cy) + media);
        icono.draw(canvas);
    }
}
