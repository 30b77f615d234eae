/*
 * Draws the editor canvas for the active theme: the background color with an optional repeating
 * tile of studs or dots, the world rectangle with its border, the wires between components and the
 * component cards. Every public painting method shares the same few Paint, TextPaint, RectF and
 * Path objects and sets the color, width or size it needs right before each draw, so calls must
 * come from one thread. The background tile and its shader are built lazily and kept until the
 * theme id changes. Icon drawables are cached per resource id. Card drawing picks the centered or
 * block layout from the theme, and both layouts rely on ajustarTexto leaving its chosen size in
 * pTexto for the measuring and drawing that follow. Every dp measure is multiplied by the display
 * density.
 */
package com.misano.robotica;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Pinta el contenido gráfico del lienzo con el tema activo: la cuadrícula de fondo, las tarjetas de
 * componentes (con tacos o un diseño de bloque, categorizadas por color e icono) y los cables
 * (con flechas de sentido o puntos en los extremos). Reutiliza los objetos de pintura para no
 * producir basura en cada cuadro.
 */
public final class TarjetaPintor {

    /**
     * Valor opcional a mostrar en la tarjeta, con una muestra de color si la hay.
     */
    public static final class Valor {
        /**
         * Never null: the constructor turns a null text into an empty string, so the layouts can
         * call isEmpty on it directly.
         */
        public final String texto;
        /** Color de muestra, o 0 si no la hay. */
        public final int colorMuestra;

        /**
         * Private, so values are only built through de and conColor. A swatch color of 0 means no
         * swatch, so passing 0 to conColor gives the same result as de.
         */
        private Valor(String texto, int colorMuestra) {
            this.texto = texto == null ? "" : texto;
            this.colorMuestra = colorMuestra;
        }

        /** Valor simple, sin muestra de color. */
        public static Valor de(String texto) {
            return new Valor(texto, 0);
        }

        /** Valor con muestra de color. */
        public static Valor conColor(String texto, int colorMuestra) {
            return new Valor(texto, colorMuestra);
        }
    }

    private final Context ctx;
    /**
     * Screen density, used as the dp-to-pixel factor everywhere; at density 2, a 6dp radius
     * becomes 12 px.
     */
    private final float d;

    /**
     * The paint and geometry objects below are shared by every draw, and their state is
     * overwritten before each use.
     */
    private final Paint pRelleno = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pTrazo = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * No anti-aliasing because this paint only fills rectangles with the tile shader, which is
     * cleared after each use.
     */
    private final Paint pFondo = new Paint();
    private final TextPaint pTexto = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private final Path ruta = new Path();
    /**
     * Per-resource icon cache; the stored drawables are mutated so that tinting them does not
     * change other users of the same resource.
     */
    private final SparseArray<Drawable> iconos = new SparseArray<>();

    private BitmapShader sombreador;
    private Bitmap baldosa;
    /**
     * Id of the theme the current tile was built for; -1 means no tile has been built yet.
     */
    private int baldosaEstilo = -1;

    public TarjetaPintor(Context ctx) {
        this.ctx = ctx;
        this.d = ctx.getResources().getDisplayMetrics().density;
        pRelleno.setStyle(Paint.Style.FILL);
        pTrazo.setStyle(Paint.Style.STROKE);
        pTrazo.setStrokeCap(Paint.Cap.ROUND);
        pTexto.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /** Aplica al componente el tamaño que corresponde al tema activo, en píxeles. */
    public void ajustarTamano(Componente c, Tema.Estilo e) {
        // Converts the theme's dp size to pixels; for example, 150dp by 120dp at density 2 gives
        // 300 by 240 px.
        c.setTamano(e.anchoDp * d, e.altoDp * d);
    }

    /** Pinta el fondo del lienzo (color y, si el tema lo pide, la cuadrícula repetida). */
    public void pintarFondo(Canvas cv, int ancho, int alto, Tema.Estilo e) {
        cv.drawColor(e.fondoLienzo);
        if (e.lienzoConTacos || e.lienzoConPuntos) {
            // The tile is rebuilt only when none exists yet or the theme id has changed.
            if (baldosa == null || baldosaEstilo != e.id) crearBaldosa(e);
            pFondo.setShader(sombreador);
            cv.drawRect(0, 0, ancho, alto, pFondo);
            // The shader is removed so that pFondo does not keep it for later fills.
            pFondo.setShader(null);
        }
    }

    /**
     * Fills the world rectangle, overlays the tile only when the scale is at least 0.4, and
     * strokes a border in textoSuave. The border width is divided by escala so that the canvas
     * scaling brings it back to about 3dp on screen; at escala 0.5 and density 2, the stroke is 12
     * units and shows as 6 px.
     */
    public void pintarMundo(Canvas cv, float anchoMundoPx, float altoMundoPx, float escala, Tema.Estilo e) {
        r.set(0, 0, anchoMundoPx, altoMundoPx);
        pRelleno.setColor(e.fondoLienzo);
        cv.drawRect(r, pRelleno);

        if (e.lienzoConTacos || e.lienzoConPuntos) {
            if (escala >= 0.4f) {
                if (baldosa == null || baldosaEstilo != e.id) crearBaldosa(e);
                pFondo.setShader(sombreador);
                cv.drawRect(r, pFondo);
                pFondo.setShader(null);
            }
        }

        pTrazo.setColor(e.textoSuave);
        pTrazo.setStrokeWidth(d * 3f / escala);
        cv.drawRect(r, pTrazo);
    }

    /**
     * Darkens each RGB channel to 82% with truncation and drops alpha, because Color.rgb returns
     * an opaque color; for example, a channel of 200 becomes 164.
     */
    public static int colorFueraDelMundo(int colorFondo) {
        float factor = 0.82f;
        return Color.rgb(
                (int) (Color.red(colorFondo) * factor),
                (int) (Color.green(colorFondo) * factor),
                (int) (Color.blue(colorFondo) * factor));
    }

    /**
     * Builds one square cell of the background pattern, 28dp for studs or 24dp for dots but never
     * under 8 px, with its mark centered so the repeats form an even grid. It overwrites the
     * colors of pRelleno and pTrazo, which every later draw sets again anyway.
     */
    private void crearBaldosa(Tema.Estilo e) {
        int tamBase = e.lienzoConTacos ? 28 : 24;
        int tam = Math.max(8, Math.round(tamBase * d));
        baldosa = Bitmap.createBitmap(tam, tam, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(baldosa);
        float centro = tam / 2f;
        if (e.lienzoConTacos) {
            pRelleno.setColor(Color.argb(56, 255, 255, 255));
            c.drawCircle(centro, centro, 6f * d, pRelleno);
            pTrazo.setColor(Color.argb(40, 0, 0, 0));
            pTrazo.setStrokeWidth(1f * d);
            c.drawCircle(centro, centro, 6f * d, pTrazo);
        } else {
            pRelleno.setColor(e.colorPuntosLienzo);
            c.drawCircle(centro, centro, 1.6f * d, pRelleno);
        }
        sombreador = new BitmapShader(baldosa, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        baldosaEstilo = e.id;
    }

    // --------------------------------------------------------------- Cables

    /** Dibuja un cable del color del tema; lleva flecha de sentido en el extremo o puntos en ambos. */
    public void pintarCable(Canvas cv, Componente origen, Componente destino, Tema.Estilo e) {
        // The wire runs between the two component centers. The cards drawn later cover its ends.
        float ax = origen.getPosX(), ay = origen.getPosY();
        float bx = destino.getPosX(), by = destino.getPosY();
        float g = e.grosorCableDp * d;

        if (e.colorCableContorno != 0) {
            pTrazo.setColor(e.colorCableContorno);
            // The outline is drawn first and 5dp wider, so the colored line on top leaves a 2.5dp
            // rim on each side.
            pTrazo.setStrokeWidth(g + 5f * d);
            cv.drawLine(ax, ay, bx, by, pTrazo);
        }

        pTrazo.setColor(e.colorCable);
        pTrazo.setStrokeWidth(g);
        cv.drawLine(ax, ay, bx, by, pTrazo);

        if (!e.cableConFlecha && !e.cableConPuntos) return;

        // Decorations sit where the line leaves each card rectangle and not at the hidden centers.
        // Dots win when the theme sets both flags.
        float[] a = bordeHacia(origen, bx, by);
        float[] b = bordeHacia(destino, ax, ay);
        pRelleno.setColor(e.colorCable);
        if (e.cableConPuntos) {
            cv.drawCircle(a[0], a[1], 6f * d, pRelleno);
            cv.drawCircle(b[0], b[1], 6f * d, pRelleno);
        } else {
            cv.drawCircle(a[0], a[1], 5f * d, pRelleno);
            // A 5dp dot marks the origin edge, and the arrow tip lands on the destination edge.
            dibujarFlecha(cv, a[0], a[1], b[0], b[1]);
        }
    }

    /**
     * Builds a filled triangle with its tip at (x2, y2) and its base 15dp back along the unit
     * direction, offset 8dp each way along the perpendicular (-uy, ux). It draws nothing for
     * segments under 1 px, which also avoids dividing by zero. It fills with pRelleno's current
     * color.
     */
    private void dibujarFlecha(Canvas cv, float x1, float y1, float x2, float y2) {
        float dx = x2 - x1, dy = y2 - y1;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 1f) return;
        float ux = dx / len, uy = dy / len;
        float arrowLen = 15f * d;
        float arrowWidth = 8f * d;
        ruta.reset();
        ruta.moveTo(x2, y2);
        ruta.lineTo(x2 - ux * arrowLen - uy * arrowWidth,
                y2 - uy * arrowLen + ux * arrowWidth);
        ruta.lineTo(x2 - ux * arrowLen + uy * arrowWidth,
                y2 - uy * arrowLen - ux * arrowWidth);
        ruta.close();
        cv.drawPath(ruta, pRelleno);
    }

    /** Punto sobre el borde del rect del componente en la dirección de (tx, ty). */
    private float[] bordeHacia(Componente c, float tx, float ty) {
        float cx = c.getPosX(), cy = c.getPosY();
        float dx = tx - cx, dy = ty - cy;
        float hx = c.getAncho() / 2f, hy = c.getAlto() / 2f;
        float t = Math.min(dx == 0 ? Float.MAX_VALUE : hx / Math.abs(dx),
                dy == 0 ? Float.MAX_VALUE : hy / Math.abs(dy));
        if (t == Float.MAX_VALUE) t = 0f;
        return new float[]{cx + dx * t, cy + dy * t};
    }

    /** Dibuja una tarjeta de componente con el tema dado. */
    public void pintarTarjeta(Canvas cv, Componente c, Valor valor, boolean seleccionada,
                              boolean atenuada, Tema.Estilo e) {
        float ancho = c.getAncho(), alto = c.getAlto();
        // The component position is its center, so the top-left corner comes from subtracting half
        // the size.
        float x = c.getPosX() - ancho / 2f;
        float y = c.getPosY() - alto / 2f;
        // The category indexes all the per-category color arrays of the theme.
        int cat = Textos.categoria(c.getTipo());
        float rp = e.radioDp * d;
        int capaAtenuada = -1;

        // Capa semitransparente para la tarjeta atenuada.
        if (atenuada) {
            float margen = 18f * d;
            // Everything drawn until restoreToCount goes into one layer, composited at alpha 110
            // of 255, so overlapping parts fade together. The 18dp padding leaves room for the
            // studs that rise 12dp, the halo and the shadow.
            capaAtenuada = cv.saveLayerAlpha(x - margen, y - margen,
                    x + ancho + margen, y + alto + margen, 110);
        }
        if (e.sombra == Tema.SOMBRA_DURA) {
            // The hard shadow is the card shape shifted 5dp down and filled in the border color.
            r.set(x, y + 5f * d, x + ancho, y + alto + 5f * d);
            pRelleno.setColor(e.colorBorde);
            cv.drawRoundRect(r, rp, rp, pRelleno);
        } else if (e.sombra == Tema.SOMBRA_SUAVE) {
            pRelleno.setColor(Color.argb(14, 60, 50, 140));
            // The soft shadow stacks three translucent layers grown by 4.5dp, 3dp and 1.5dp, so
            // the overlap makes the core darker than the fringe.
            for (int i = 3; i >= 1; i--) {
                float expand = 3f * i * d / 2f;
                r.set(x - expand, y + 5f * d - expand, x + ancho + expand, y + alto + 5f * d + expand);
                cv.drawRoundRect(r, rp + expand, rp + expand, pRelleno);
            }
        }

        // Tacos superiores.
        if (e.tacos) {
            for (int i = 0; i < 2; i++) {
                // Two 24dp studs sit 20dp in from the left and right edges. Each one spans from
                // 12dp above the top edge to 8dp below it, and the body drawn afterwards hides the
                // lower part.
                float tx = (i == 0) ? (x + 20f * d) : (x + ancho - 20f * d - 24f * d);
                r.set(tx, y - 12f * d, tx + 24f * d, y + 8f * d);
                pRelleno.setColor(e.fondoTarjeta[cat]);
                cv.drawRoundRect(r, 8f * d, 8f * d, pRelleno);
                pTrazo.setColor(e.colorBorde);
                pTrazo.setStrokeWidth(e.bordeDp * d);
                // The stroke width is set even when the border is zero, but the outline is only
                // drawn when it is positive.
                if (e.bordeDp > 0) cv.drawRoundRect(r, 8f * d, 8f * d, pTrazo);
            }
        }

        // Cuerpo de la tarjeta.
        r.set(x, y, x + ancho, y + alto);
        pRelleno.setColor(e.fondoTarjeta[cat]);
        cv.drawRoundRect(r, rp, rp, pRelleno);
        if (e.bordeDp > 0) {
            pTrazo.setColor(e.colorBorde);
            pTrazo.setStrokeWidth(e.bordeDp * d);
            cv.drawRoundRect(r, rp, rp, pTrazo);
        }

        // Contenido según el diseño del tema.
        if (e.diseno == Tema.DISENO_BLOQUE) {
            contenidoBloque(cv, c, valor, e, cat, x, y, ancho, alto);
        } else {
            contenidoCentrado(cv, c, valor, e, cat, x, y, ancho, alto);
        }

        // Halo de selección.
        if (seleccionada) {
            // The halo sits 5dp outside the card, and its radius grows by the same 5dp so the
            // corners stay concentric.
            r.set(x - 5f * d, y - 5f * d, x + ancho + 5f * d, y + alto + 5f * d);
            pTrazo.setColor(e.colorSeleccion);
            pTrazo.setStrokeWidth(3f * d);
            cv.drawRoundRect(r, rp + 5f * d, rp + 5f * d, pTrazo);
        }
        // The check skips the restore when no layer was saved.
        if (capaAtenuada >= 0) cv.restoreToCount(capaAtenuada);
    }

    /** Diseño de tarjeta clásico: icono grande centrado, etiqueta y nº debajo, valor como cápsula. */
    private void contenidoCentrado(Canvas cv, Componente c, Valor valor, Tema.Estilo e, int cat,
                                   float x, float y, float ancho, float alto) {
        float cx = x + ancho / 2f;

        // Icono en medallón circular.
        float icDia = Math.min(0.46f * ancho, 0.38f * alto);
        float icCy = y + 10f * d + icDia / 2f;
        pRelleno.setColor(e.circuloIcono[cat]);
        cv.drawCircle(cx, icCy, icDia / 2f, pRelleno);
        if (e.bordeDp > 0) {
            pTrazo.setColor(e.colorBorde);
            pTrazo.setStrokeWidth(e.bordeDp * d);
            cv.drawCircle(cx, icCy, icDia / 2f, pTrazo);
        }
        dibujarIcono(cv, Textos.icono(c.getTipo()), cx, icCy, icDia * 0.58f, e.colorIcono[cat]);

        // Etiqueta del tipo y número.
        String etiqueta = Textos.nombreTipo(ctx, c.getTipo());
        pTexto.setColor(e.textoTarjeta[cat]);
        pTexto.setTextAlign(Paint.Align.CENTER);
        pTexto.setLetterSpacing(0f);
        // ajustarTexto leaves pTexto at the size it chose, and the baseline below uses that size,
        // with 0.8 of it standing in for the ascent.
        etiqueta = ajustarTexto(etiqueta, ancho - 14f * d, 14f * d, 10f * d);
        float baseLinea1 = icCy + icDia / 2f + 8f * d + pTexto.getTextSize() * 0.8f;
        cv.drawText(etiqueta, cx, baseLinea1, pTexto);

        // The number is followed by the alias only when the alias is not empty. getAlias must not
        // return null, since isEmpty is called on it.
        String num = "#" + c.getNumero() + (c.getAlias().isEmpty() ? "" : " " + c.getAlias());
        // Same color as the label at alpha 190, which dims the second line.
        pTexto.setColor(Color.argb(190, Color.red(e.textoTarjeta[cat]),
                Color.green(e.textoTarjeta[cat]), Color.blue(e.textoTarjeta[cat])));
        num = ajustarTexto(num, ancho - 14f * d, 11f * d, 9f * d);
        cv.drawText(num, cx, baseLinea1 + 13f * d, pTexto);

        // Cápsula de valor (si el componente lo trae).
        if (!valor.texto.isEmpty() || valor.colorMuestra != 0) {
            float altChip = 22f * d;
            float cyChip = y + alto - 9f * d - altChip / 2f;
            float anchoMuestra = (valor.colorMuestra != 0) ? 16f * d : 0f;
            // The usable width leaves out the 14dp card margin, 16dp of capsule padding (8dp per
            // side) and the swatch width.
            String txt = ajustarTexto(valor.texto, ancho - 14f * d - 16f * d - anchoMuestra, 13f * d, 9f * d);
            float anchoChip = 16f * d + pTexto.measureText(txt) + anchoMuestra;
            float izqChip = cx - anchoChip / 2f;
            r.set(izqChip, cyChip - altChip / 2f, izqChip + anchoChip, cyChip + altChip / 2f);
            pRelleno.setColor(e.fondoChip[cat]);
            cv.drawRoundRect(r, altChip / 2f, altChip / 2f, pRelleno);
            if (e.bordeDp > 0) {
                pTrazo.setColor(e.colorBorde);
                pTrazo.setStrokeWidth(2.5f * d);
                cv.drawRoundRect(r, altChip / 2f, altChip / 2f, pTrazo);
            }

            // The text center moves right by half the swatch width, so it is centered in the space
            // beside the swatch, whose center is 8dp of padding plus 7dp from the capsule's left
            // edge.
            float textoCx = cx + anchoMuestra / 2f;
            if (valor.colorMuestra != 0) {
                float sx = izqChip + 8f * d + 7f * d;
                pRelleno.setColor(valor.colorMuestra);
                cv.drawCircle(sx, cyChip, 6f * d, pRelleno);
                pTrazo.setColor(e.bordeDp > 0 ? e.colorBorde : e.textoChip[cat]);
                pTrazo.setStrokeWidth(1.5f * d);
                cv.drawCircle(sx, cyChip, 6f * d, pTrazo);
            }
            pTexto.setColor(e.textoChip[cat]);
            pTexto.setTextAlign(Paint.Align.CENTER);
            // Lowering the baseline by 0.35 of the text size roughly centers the text vertically
            // on the capsule.
            cv.drawText(txt, textoCx, cyChip + pTexto.getTextSize() * 0.35f, pTexto);
        }
    }

    /** Diseño de tarjeta "bloque": medallón a la izquierda, etiqueta de categoría, título y valor. */
    private void contenidoBloque(Canvas cv, Componente c, Valor valor, Tema.Estilo e, int cat,
                                 float x, float y, float ancho, float alto) {
        float margen = 12f * d;
        // The medallion here is a fixed 34dp rounded square placed 12dp from the left and 10dp
        // from the top.
        float icDia = 34f * d;
        float icCx = x + margen + icDia / 2f;
        float icCy = y + 10f * d + icDia / 2f;

        // Medallón del icono.
        pRelleno.setColor(e.circuloIcono[cat]);
        r.set(icCx - icDia / 2f, icCy - icDia / 2f, icCx + icDia / 2f, icCy + icDia / 2f);
        cv.drawRoundRect(r, 11f * d, 11f * d, pRelleno);
        dibujarIcono(cv, Textos.icono(c.getTipo()), icCx, icCy, icDia * 0.62f, e.colorIcono[cat]);

        // Etiqueta de categoría junto al icono (con interletrado).
        if (e.etiquetaCategoria) {
            pTexto.setColor(e.textoTarjeta[cat]);
            pTexto.setTextAlign(Paint.Align.LEFT);
            pTexto.setTextSize(10.5f * d);
            pTexto.setLetterSpacing(0.08f);
            cv.drawText(Textos.etiquetaCategoria(ctx, cat), icCx + icDia / 2f + 8f * d, icCy + 4f * d, pTexto);
            // Letter spacing is reset so that later text on this paint is not spread out.
            pTexto.setLetterSpacing(0f);
        }

        // Nombre del componente y número, debajo del icono.
        pTexto.setColor(e.textoTarjeta[cat]);
        pTexto.setTextAlign(Paint.Align.LEFT);
        String titulo = Textos.nombreTipo(ctx, c.getTipo()) + " #" + c.getNumero();
        titulo = ajustarTexto(titulo, ancho - 2f * margen, 15f * d, 10f * d);
        // The title baseline sits 8dp below the medallion, plus 0.8 of the size ajustarTexto
        // chose.
        float baseTitulo = y + 10f * d + icDia + 8f * d + pTexto.getTextSize() * 0.8f;
        cv.drawText(titulo, x + margen, baseTitulo, pTexto);

        // Valor en la parte inferior, con muestra de color opcional a la izquierda.
        if (!valor.texto.isEmpty() || valor.colorMuestra != 0) {
            // 26dp is reserved for a swatch drawn as a 20dp circle (radius 10dp) centered 10dp
            // from the margin, which leaves a 6dp gap before the text. The swatch center sits 7dp
            // above the text baseline.
            float anchoMuestra = (valor.colorMuestra != 0) ? 26f * d : 0f;
            float altVal = 22f * d;
            // The start size here is altVal (22dp) with an 11dp floor, so short values are drawn
            // large.
            String txt = ajustarTexto(valor.texto, ancho - 2f * margen - anchoMuestra, altVal, 11f * d);
            pTexto.setColor(e.textoChip[cat]);
            pTexto.setTextAlign(Paint.Align.LEFT);
            float cyVal = y + alto - 12f * d;
            if (valor.colorMuestra != 0) {
                pRelleno.setColor(valor.colorMuestra);
                cv.drawCircle(x + margen + 10f * d, cyVal - 7f * d, 10f * d, pRelleno);
                pTrazo.setColor(e.textoChip[cat]);
                pTrazo.setStrokeWidth(2.5f * d);
                cv.drawCircle(x + margen + 10f * d, cyVal - 7f * d, 10f * d, pTrazo);
            }
            cv.drawText(txt, x + margen + anchoMuestra, cyVal, pTexto);
        }
    }

    /**
     * Reduce el tamaño de fuente hasta que {@code txt} quepa en {@code maxAncho} sin bajar de
     * {@code min}; si aun así no cabe, lo recorta con puntos suspensivos.
     */
    private String ajustarTexto(String txt, float maxAncho, float tam, float min) {
        // Each pass shrinks the size by 0.5dp; from 14dp with a 10dp floor, there are at most 8
        // passes. The chosen size stays set on pTexto, and callers depend on this for measureText
        // and drawText.
        if (txt == null) txt = "";
        pTexto.setTextSize(tam);
        while (pTexto.measureText(txt) > maxAncho && tam > min) {
            tam -= 0.5f * d;
            pTexto.setTextSize(tam);
        }
        return pTexto.measureText(txt) > maxAncho
                ? TextUtils.ellipsize(txt, pTexto, maxAncho, TextUtils.TruncateAt.END).toString()
                : txt;
    }

    /** Dibuja un drawable teñido, centrado en (cx, cy). */
    private void dibujarIcono(Canvas cv, int resId, float cx, float cy, float tamPx, int tinte) {
        Drawable dr = iconos.get(resId);
        if (dr == null) {
            dr = AppCompatResources.getDrawable(ctx, resId);
            // A missing resource draws nothing and is not cached, so it is looked up again on the
            // next call.
            if (dr == null) return;
            dr = dr.mutate();
            iconos.put(resId, dr);
        }
        // The tint is set on every draw because one cached drawable serves every category color.
        dr.setTint(tinte);
        // The bounds form a square of side 2 × round(tamPx / 2) around the rounded center.
        int h = Math.round(tamPx / 2f);
        dr.setBounds(Math.round(cx) - h, Math.round(cy) - h, Math.round(cx) + h, Math.round(cy) + h);
        dr.draw(cv);
    }
}
