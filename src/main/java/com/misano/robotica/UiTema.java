package com.misano.robotica;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Utilidades de interfaz que aplican un {@link Tema.Estilo} a las vistas
 * ({@code GradientDrawable}, {@code LayerDrawable}…). Las pantallas solo
 * llaman a {@link #boton}, {@link #fila} o {@link #campo}.
 */
public final class UiTema {

    private UiTema() {
    }

    /**
     * Ajusta los iconos de la barra de estado al color que hay debajo:
     * oscuros sobre un fondo claro y claros sobre uno oscuro.
     */
    public static void iconosBarraEstado(Activity activity, int colorFondo) {
        iconosBarraEstado(activity.getWindow(), colorFondo);
    }

    /** Lo mismo, sobre una ventana. */
    public static void iconosBarraEstado(Window window, int colorFondo) {
        WindowInsetsControllerCompat mandos = WindowCompat.getInsetsController(
                window, window.getDecorView());
        // Barra clara → iconos oscuros; barra oscura → iconos claros.
        mandos.setAppearanceLightStatusBars(luminosidad(colorFondo) > 0.5);
    }

    /** Luminosidad 0–1 de un color (ponderación perceptual). */
    public static double luminosidad(int color) {
        // Alpha is ignored. Example: pure red gives 0.299 and white gives 1.0.
        return (0.299 * Color.red(color)
                + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255.0;
    }

    /** Texto legible encima del fondo {@code color} (oscuro o claro). */
    public static int textoSobre(int color) {
        // Example: #CCCCCC has luminosity 0.8, so it gets the dark text.
        return luminosidad(color) > 0.6 ? Color.parseColor("#1B1B1B") : Color.WHITE;
    }

    /**
     * Rectángulo redondeado y de relleno sólido, con un borde opcional.
     */
    public static GradientDrawable rectangulo(Context c, int color, float radioDp,
                                              float bordeDp, int colorBorde) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setColor(color);
        g.setCornerRadius(Tema.dp(c, radioDp));
        if (bordeDp > 0) {
            g.setStroke(Tema.dpInt(c, bordeDp), colorBorde);
        }
        return g;
    }

    /**
     * Fondo de una pieza con el estilo aplicado: radio, borde y, con sombra
     * dura ({@code sombra == 1}), una capa de sombra debajo.
     *
     * <p>{@code resaltado} pinta el fondo de blanco y, si el estilo no tiene
     * borde ni sombra, le pone un borde de 2 dp del color del texto.</p>
     */
    public static Drawable fondoPieza(Context c, Tema.Estilo e, int colorFondo,
                                      boolean resaltado, int colorTexto) {
        float radio = e.radioPantallaDp;
        float bordeDp = e.bordePantallaDp;
        int colorBorde = e.bordeFila;
        // This only applies with sombra 0. A highlighted piece with a soft shadow gets no added
        // border.
        if (resaltado && bordeDp <= 0 && e.sombra == Tema.SOMBRA_NINGUNA) {
            bordeDp = 2f;
            colorBorde = colorTexto;
        }
        int fondo = resaltado ? Color.WHITE : colorFondo;
        GradientDrawable principal = rectangulo(c, fondo, radio, bordeDp, colorBorde);

        if (e.sombra == Tema.SOMBRA_DURA) {
            // Sombra dura: un rectángulo del color de sombra, desplazado hacia abajo, detrás.
            int desp = Tema.dpInt(c, 4f);
            GradientDrawable sombra = rectangulo(c, e.sombraBoton, radio, 0, Color.TRANSPARENT);
            LayerDrawable capas = new LayerDrawable(new Drawable[]{sombra, principal});
            // The shadow is pushed 4 dp down and the face shrinks 4 dp from the bottom, so the
            // shadow shows as a 4 dp strip under the face.
            capas.setLayerInset(0, 0, desp, 0, 0);
            capas.setLayerInset(1, 0, 0, 0, desp);
            return capas;
        }
        return principal;
    }

    /** Relleno inferior extra que reserva la pieza para pintar su sombra dura. */
    public static int relleno(Context c, Tema.Estilo e) {
        // This must equal the 4 dp offset in fondoPieza, so that text is centred on the face and
        // not on the shadow strip.
        return e.sombra == Tema.SOMBRA_DURA ? Tema.dpInt(c, 4f) : 0;
    }

    /**
     * Pinta un botón conforme al estilo y lo atenúa al pulsarlo.
     *
     * @param colorFondo  color del fondo del botón.
     * @param colorTexto  color del texto.
     * @param resaltado   {@code true} para pintar el botón resaltado.
     */
    public static void boton(TextView v, Tema.Estilo e, int colorFondo,
                             int colorTexto, boolean resaltado) {
        Context c = v.getContext();
        v.setBackground(fondoPieza(c, e, colorFondo, resaltado, colorTexto));
        v.setTextColor(colorTexto);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        v.setGravity(Gravity.CENTER);
        int hPad = Tema.dpInt(c, 16f);
        int vPad = Tema.dpInt(c, 10f);
        // El bottom reserva hueco para la sombra dura.
        v.setPadding(hPad, vPad, hPad, vPad + relleno(c, e));
        // Sombra suave: la pinta la elevación de la vista.
        v.setElevation(e.sombra == Tema.SOMBRA_SUAVE ? Tema.dp(c, 4f) : 0f);
        // Being clickable makes the view consume ACTION_DOWN, so it also receives the matching UP.
        // Without that, the alpha would stay dimmed.
        v.setClickable(true);
        v.setFocusable(true);
        atenuarAlPulsar(v);
    }

    /**
     * Aplica el estilo a una fila del listado: fondo, sombra y relleno
     * inferior.
     */
    public static void fila(View v, Tema.Estilo e) {
        Context c = v.getContext();
        v.setBackground(fondoPieza(c, e, e.filaFondo, false, 0));
        // La elevación solo pinta la sombra suave.
        v.setElevation(e.sombra == Tema.SOMBRA_SUAVE ? Tema.dp(c, 3f) : 0f);
        // Left, top and right padding are kept. The bottom padding is recomputed each call, so
        // repeated calls do not accumulate.
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
                Tema.dpInt(c, 8f) + relleno(c, e));
    }

    /** Aplica el estilo a un campo de texto: fondo blanco, radio del estilo
     *  y borde del estilo o, si este no tiene, uno gris de 1,5 dp. */
    public static void campo(TextView v, Tema.Estilo estilo) {
        Context c = v.getContext();
        // With no style border, a 1.5 dp grey border is used so the white field still has an edge.
        float grosor = estilo.bordePantallaDp > 0 ? estilo.bordePantallaDp : 1.5f;
        int colorBorde = estilo.bordePantallaDp > 0 ? estilo.bordeFila : Color.parseColor("#C4CAD6");
        v.setBackground(rectangulo(c, Color.WHITE, estilo.radioPantallaDp, grosor, colorBorde));
        v.setTextColor(estilo.texto);
        v.setHintTextColor(estilo.textoSuave);
    }

    /** Baja la opacidad del botón mientras se toca, para acusar recibo. */
    private static void atenuarAlPulsar(View v) {
        // This replaces any touch listener already set on the view.
        v.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.setAlpha(0.8f);
                    break;
                case MotionEvent.ACTION_UP:
                // CANCEL also restores full opacity, so a gesture taken over by a parent does not
                // leave the button dim.
                case MotionEvent.ACTION_CANCEL:
                    view.setAlpha(1.0f);
                    break;
                default:
                    break;
            }
            return false; // sigue procesándose el onClick
        });
    }
}
