package com.misano.robotica;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.function.IntConsumer;

/** Matriz LED 5x5: 25 celdas redondeadas de tamaño configurable sobre una placa oscura,
 *  cada una con un nivel 0-9 que se pinta interpolando del apagado al crema. Sirve tambien
 *  de editor al tocarla. */
public final class VistaMatriz5 {

    private static final int APAGADO = Color.parseColor("#37474F");
    private static final int CREMA = Color.parseColor("#F7E7C2");
    /** Presencia (%) del crema sobre el apagado para cada nivel 0-9. */
    private static final int[] INTENSIDAD = { 0, 6, 12, 20, 30, 42, 56, 70, 85, 100 };

    /** Color de un nivel (se limita a 0-9). Interpolacion lineal apagado->crema por cada
     *  canal. */
    public static int color(int nivel) {
        // Clamping keeps the index in range. Level 12 paints pure CREMA and -3 paints APAGADO.
        float f = INTENSIDAD[Math.max(0, Math.min(9, nivel))] / 100.0f;
        return Color.rgb(
                Math.round(Color.red(APAGADO) + (Color.red(CREMA) - Color.red(APAGADO)) * f),
                Math.round(Color.green(APAGADO) + (Color.green(CREMA) - Color.green(APAGADO)) * f),
                Math.round(Color.blue(APAGADO) + (Color.blue(CREMA) - Color.blue(APAGADO)) * f));
    }

    public final LinearLayout raiz; // columna: placa oscura + 5 filas de 5 celdas
    /**
     * Row-major: cell = fila * 5 + col.
     */
    private final View[] celdas = new View[25];
    private final Context ctx;
    private final float radioDp;
    private final int[] niveles = new int[25]; // nivel actual de cada celda (0-9)

    /** Monta la matriz con el tamaño de celda y el hueco entre celdas, ambos en dp. */
    public VistaMatriz5(Context ctx, PanelUi p, float tamañoDp, float huecoDp) {
        this.ctx = ctx;
        // Quarter of the cell, never under 2dp. A 20dp cell gives 5dp.
        radioDp = Math.max(2, tamañoDp / 4f);
        raiz = p.vertical();
        raiz.setPadding(p.dp(huecoDp), p.dp(huecoDp), p.dp(huecoDp), p.dp(huecoDp));
        raiz.setBackground(UiTema.rectangulo(ctx, Color.parseColor("#263238"),
                Math.max(4, tamañoDp / 2.5f), 0, 0));
        for (int fila = 0; fila < 5; fila++) {
            LinearLayout hilera = new LinearLayout(ctx);
            hilera.setOrientation(LinearLayout.HORIZONTAL);
            for (int col = 0; col < 5; col++) {
                View celda = new View(ctx);
                celdas[fila * 5 + col] = celda;
                // Half the gap on each side puts a full gap between neighbours. Added to the
                // padding, the outer edge gets 1.5 gaps.
                hilera.addView(celda, p.lp(p.dp(tamañoDp), p.dp(tamañoDp),
                        huecoDp / 2, huecoDp / 2, huecoDp / 2, huecoDp / 2));
            }
            raiz.addView(hilera, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        pintar(niveles);
    }

    /** Pinta todas las celdas (nivel por celda, limitado a 0-9; null o celdas que faltan se
     *  apagan). */
    public void pintar(int[] lógicos) {
        for (int i = 0; i < 25; i++) {
            // A shorter array leaves the remaining cells off. Extra entries are ignored.
            niveles[i] = lógicos == null || i >= lógicos.length
                    ? 0 : Math.max(0, Math.min(9, lógicos[i]));
            pintarCelda(i);
        }
    }

    /** Pinta una celda. Fuera de rango, no hace nada. */
    public void pintarUno(int celda, int nivel) {
        if (celda < 0 || celda >= 25) return;
        niveles[celda] = Math.max(0, Math.min(9, nivel));
        pintarCelda(celda);
    }

    /** Copia de los niveles actuales. */
    public int[] niveles() {
        // A copy, so callers cannot change the stored levels.
        return niveles.clone();
    }

    private void pintarCelda(int i) {
        GradientDrawable s = new GradientDrawable();
        s.setShape(GradientDrawable.RECTANGLE);
        // The radius is kept in dp and converted to pixels with the screen density.
        s.setCornerRadius(radioDp * ctx.getResources().getDisplayMetrics().density);
        s.setColor(color(niveles[i]));
        celdas[i].setBackground(s);
    }

    /** Edicion por toque: el primer toque pasa la celda bajo el dedo a "empezar" y el
     *  arrastre la pasa a "seguir". */
    public void alTocar(IntConsumer empezar, IntConsumer seguir) {
        raiz.setOnTouchListener((v, e) -> {
            // Lift and cancel are consumed without calling back.
            if (e.getAction() == MotionEvent.ACTION_CANCEL || e.getAction() == MotionEvent.ACTION_UP)
                return true;
            if (v.getParent() != null) {
                v.getParent().requestDisallowInterceptTouchEvent(true); // el scroll no se come la pintura
            }
            // The minimum of 1 avoids dividing by zero before layout.
            int w = Math.max(1, v.getWidth()), h = Math.max(1, v.getHeight());
            // Cells are mapped proportionally over the whole view, padding included. Edge touches
            // clamp to 0 or 4.
            int col = Math.max(0, Math.min(4, (int) (e.getX() * 5 / w)));
            int fil = Math.max(0, Math.min(4, (int) (e.getY() * 5 / h)));
            int celda = fil * 5 + col;
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                if (empezar != null) empezar.accept(celda);
            } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                // Called on every move event, even while staying on the same cell.
                if (seguir != null) seguir.accept(celda);
            }
            return true;
        });
    }
}
