/*
 * Six static dialogs let the user pick the condition of a rule for a component and report it
 * through Elegida as a rule type plus a minimum and maximum. Each one builds its body with a
 * PanelUi and shows it with dialogoTarjeta. Color, pressure, tilt and buttons deliver their result
 * when a tile or button is tapped, dismissing the dialog first. Distance and turn deliver it from
 * the dialog's next button. The slider dialogs share one pattern: a pintar Runnable redraws the
 * number, chips and summary from the slider and a one-element boolean flag, and it runs once
 * before showing and again on every change.
 */
package com.misano.robotica;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Asistentes para elegir la condición de una regla: Distancia, Color,
 * Presión, Inclinación, Botones y Giro. Cada elección entrega
 * (tipoRegla, valorMin, valorMax) a quien la pidió.
 */
public final class Condiciones {

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private Condiciones() {
    }

    /** Lo que entrega cada asistente al elegir: tipo de regla, mínimo y máximo. */
    public interface Elegida {
        /**
         * min and max bound the accepted reading; conditions that need an exact match pass the
         * same value for both.
         */
        void alElegir(String tipoRegla, int min, int max);
    }

    // ---- DISTANCIA ------------------------------------------------------

    /**
     * @param unidad multiplicador del nivel en cm (1 = mostrar solo el nivel).
     * @param conOjos elige el texto de ayuda para la pieza con ojos.
     */
    public static void distancia(Context ctx, Componente comp, int unidad, boolean conOjos, Elegida elegida) {
        PanelUi ui = new PanelUi(ctx);
        Tema.Estilo e = ui.e;
        LinearLayout cuerpo = ui.vertical();

        // The help text comes from one of three strings: the one for the piece with eyes always
        // formats unidad, the other formatted one is used when unidad is above 1, and otherwise a
        // plain text is shown.
        cuerpo.addView(ui.texto(conOjos
                        ? ctx.getString(R.string.dist_con_ojos, unidad)
                        : (unidad > 1
                                ? ctx.getString(R.string.dist_sin_ojos, unidad)
                                : ctx.getString(R.string.dist_sencillo)),
                13, e.textoSuave, false), ui.anchoTotal(0, 8));

        TextView numero = ui.texto("", 40, e.texto, true);
        numero.setGravity(Gravity.CENTER);
        cuerpo.addView(numero, ui.anchoTotal(0, 0));

        SeekBar deslizador = new SeekBar(ctx);
        // Progress 0..9 becomes a level of 1..10 through progress + 1; the starting progress of 4
        // shows level 5.
        deslizador.setMax(9);
        deslizador.setProgress(4);
        cuerpo.addView(deslizador,
                ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 8));

        // Interruptor: acercarse o alejarse.
        LinearLayout interruptor = new LinearLayout(ctx);
        interruptor.setOrientation(LinearLayout.HORIZONTAL);
        TextView chipCerca = ui.chip("\u27a1\ufe0f " + ctx.getString(R.string.dist_acerca), true);
        TextView chipLejos = ui.chip("\u2b05\ufe0f " + ctx.getString(R.string.dist_aleja), false);
        interruptor.addView(chipCerca, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 6, 0));
        interruptor.addView(chipLejos, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 6, 0, 0, 0));
        ((LinearLayout.LayoutParams) chipCerca.getLayoutParams()).weight = 1;
        ((LinearLayout.LayoutParams) chipLejos.getLayoutParams()).weight = 1;
        cuerpo.addView(interruptor, ui.anchoTotal(0, 0));

        TextView resumen = ui.texto("", 15, e.guardar, true);
        resumen.setGravity(Gravity.CENTER);
        cuerpo.addView(resumen, ui.anchoTotal(14, 0));

        // A one-element array so the chip listeners and pintar can share and change the choice
        // between approaching and moving away.
        final boolean[] acercando = {true};
        Runnable pintar = () -> {
            int valor = deslizador.getProgress() + 1;
            numero.setText(textoDistancia(ctx, valor, unidad));
            ui.marcarChip(chipCerca, acercando[0]);
            ui.marcarChip(chipLejos, !acercando[0]);
            // With level 5, approaching summarizes the range 0..5 and moving away summarizes
            // 5..10, the same ranges the next button delivers.
            resumen.setText(acercando[0]
                    ? TextosRegla.condicion(ctx, "DISTANCIA_MENOR", 0, valor, unidad)
                    : TextosRegla.condicion(ctx, "DISTANCIA_MAYOR", valor, 10, unidad));
        };
        deslizador.setOnSeekBarChangeListener(new Simple(v -> pintar.run()));
        chipCerca.setOnClickListener(v -> {
            acercando[0] = true;
            pintar.run();
        });
        chipLejos.setOnClickListener(v -> {
            acercando[0] = false;
            pintar.run();
        });
        pintar.run();

        ui.dialogoTarjeta(ctx.getString(R.string.dist_titulo), Textos.icono(comp.getTipo()), 0, cuerpo,
                ctx.getString(R.string.btn_siguiente) + " \u2794", () -> {
                    // The slider is read again when the user confirms, with the same + 1 mapping,
                    // so what is delivered matches the summary last shown.
                    int valor = deslizador.getProgress() + 1;
                    if (acercando[0]) {
                        elegida.alElegir("DISTANCIA_MENOR", 0, valor);
                    } else {
                        elegida.alElegir("DISTANCIA_MAYOR", valor, 10);
                    }
                }, ctx.getString(R.string.btn_cancelar), null).show();
    }

    /** El nivel en cm si hay unidad; si no, el nivel solo. */
    private static String textoDistancia(Context ctx, int valor, int unidad) {
        // For example, level 5 with unidad 3 shows 15 through dist_cm; with unidad 1 or less only
        // "5" is shown.
        if (unidad > 1) {
            return ctx.getString(R.string.dist_cm, valor * unidad);
        }
        return String.valueOf(valor);
    }

    // ---- COLOR ----------------------------------------------------------

    public static void color(Context ctx, Componente comp, Elegida elegida) {
        PanelUi ui = new PanelUi(ctx);
        // The tile listeners are created before the dialog exists, so they reach it through this
        // array. It is filled before show(), so any tap finds it set.
        final Dialog[] ventana = new Dialog[1];

        List<View> fichas = new ArrayList<>();
        // Orden de la carta: verde, rojo, azul, amarillo, naranja, morado,
        // rosa, celeste, blanco, negro.
        int[] orden = {6, 9, 3, 7, 8, 2, 1, 4, 10, 0};
        for (int codigo : orden) {
            // Code 0 gets its own label and a fixed dark grey instead of going through
            // Textos.nombreColor and PaletaLego.hex. Each tile delivers COLOR_IGUAL with min and
            // max both equal to its code.
            fichas.add(ui.fichaColor(codigo == 0 ? ctx.getString(R.string.color_negro_nada) : Textos.nombreColor(ctx, codigo),
                    Color.parseColor(codigo == 0 ? "#424242" : PaletaLego.hex(codigo)), 64, v -> {
                        ventana[0].dismiss();
                        elegida.alElegir("COLOR_IGUAL", codigo, codigo);
                    }));
        }
        LinearLayout cuerpo = ui.vertical();
        // "Cualquier color", encima de las fichas.
        TextView cualquiera = ui.boton("\ud83c\udf08 " + ctx.getString(R.string.color_cualquiera), ui.e.guardar, ui.e.textoSobreAccion, false);
        cualquiera.setOnClickListener(v -> {
            ventana[0].dismiss();
            // Any color carries no range, so it sends 0 for both bounds.
            elegida.alElegir("COLOR_CUALQUIERA", 0, 0);
        });
        cuerpo.addView(cualquiera, ui.anchoTotal(0, 4));
        cuerpo.addView(ui.texto(ctx.getString(R.string.color_cualquiera_ayuda), 12, ui.e.textoSuave, false), ui.anchoTotal(0, 10));
        cuerpo.addView(ui.texto(ctx.getString(R.string.color_o_concreto), 14, ui.e.texto, true), ui.anchoTotal(0, 6));
        // Three columns, so the ten tiles fill three full rows with one tile left over.
        cuerpo.addView(ui.rejilla(fichas, 3, 8), ui.anchoTotal(0, 0));
        // Null label and action mean there is no confirm button: a choice is made only by tapping,
        // and cancel just closes the dialog.
        ventana[0] = ui.dialogoTarjeta(ctx.getString(R.string.color_titulo), Textos.icono(comp.getTipo()), 0, cuerpo,
                null, null, ctx.getString(R.string.btn_cancelar), null);
        ventana[0].show();
    }

    // ---- PRESIÓN: "cuando lo aprietan más de N" o "cuando lo sueltan" ----

    public static void presion(Context ctx, Componente comp, Elegida elegida) {
        PanelUi ui = new PanelUi(ctx);
        Tema.Estilo e = ui.e;
        final Dialog[] ventana = new Dialog[1];

        LinearLayout cuerpo = ui.vertical();
        TextView texto = ui.texto("", 15, e.texto, true);
        cuerpo.addView(texto, ui.anchoTotal(0, 0));

        SeekBar deslizador = new SeekBar(ctx);
        deslizador.setMax(99); // progreso+1 va de 1 a 100
        deslizador.setProgress(19); // arranca en 20
        cuerpo.addView(deslizador, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                0, 8, 0, 12));

        // This only refreshes the label. The threshold is read from the slider when the press
        // button is tapped.
        Runnable pintar = () -> texto.setText("\ud83e\udd0f " + ctx.getString(R.string.presion_minima, deslizador.getProgress() + 1));
        deslizador.setOnSeekBarChangeListener(new Simple(v -> pintar.run()));
        pintar.run();

        TextView aprietan = ui.boton("\ud83e\udd0f " + ctx.getString(R.string.presion_aprietan), e.guardar, e.textoSobreAccion, false);
        aprietan.setOnClickListener(v -> {
            ventana[0].dismiss();
            // The threshold is progress + 1 with 100 as the top, so the default gives (20, 100).
            elegida.alElegir("PRESION_MAYOR", deslizador.getProgress() + 1, 100);
        });
        cuerpo.addView(aprietan, ui.anchoTotal(0, 8));

        TextView sueltan = ui.boton("\u270b " + ctx.getString(R.string.presion_sueltan), e.anadir, e.textoSobreAccion, false);
        sueltan.setOnClickListener(v -> {
            ventana[0].dismiss();
            // Released ignores the slider and always delivers the fixed pair (1, 1).
            elegida.alElegir("PRESION_MENOR", 1, 1);
        });
        cuerpo.addView(sueltan, ui.anchoTotal(0, 0));

        ventana[0] = ui.dialogoTarjeta(ctx.getString(R.string.presion_titulo), Textos.icono(comp.getTipo()), 0, cuerpo,
                null, null, ctx.getString(R.string.btn_cancelar), null);
        ventana[0].show();
    }

    // ---- INCLINACIÓN: 5 orientaciones en cruz ----------------------------

    public static void inclinacion(Context ctx, Componente comp, Elegida elegida) {
        PanelUi ui = new PanelUi(ctx);
        final Dialog[] ventana = new Dialog[1];

        // Cruz: 0 en el centro; 1..4 = flechas arriba, derecha, abajo, izquierda; -1 = celda vacía.
        int[][] cruz = {
                {-1, 1, -1},
                {4, 0, 2},
                {-1, 3, -1}
        };
        String[] flechas = {"\u23f9\ufe0f", "\u2b06\ufe0f", "\u27a1\ufe0f", "\u2b07\ufe0f", "\u2b05\ufe0f"};
        List<View> fichas = new ArrayList<>();
        // The 3×3 matrix is read row by row into a three-column grid. The empty views keep the
        // cross shape, so each arrow sits beside the centre.
        for (int[] fila : cruz) {
            for (int orientacion : fila) {
                if (orientacion < 0) {
                    fichas.add(new View(ctx)); // celda vacía de la cruz
                    continue;
                }
                // The centre (flat) tile is green and the four tilted directions are orange.
                int colorFicha = Color.parseColor(orientacion == 0 ? "#4CAF50" : "#FF9800");
                // The orientation value is also the index into flechas, so 0..4 must keep matching
                // the order of the emojis.
                fichas.add(ui.fichaColor(flechas[orientacion] + "\n" + Textos.orientacion(ctx, orientacion), colorFicha, 84, v -> {
                    ventana[0].dismiss();
                    // An exact orientation: min and max both carry the chosen value.
                    elegida.alElegir("INCLINACION_IGUAL", orientacion, orientacion);
                }));
            }
        }
        ventana[0] = ui.dialogoTarjeta(ctx.getString(R.string.incl_titulo), Textos.icono(comp.getTipo()), 0,
                ui.rejilla(fichas, 3, 8), null, null, ctx.getString(R.string.btn_cancelar), null);
        ventana[0].show();
    }

    // ---- BOTONES: qué combinación de los 2 botones cuenta ----------------

    public static void botones(Context ctx, Componente comp, Elegida elegida) {
        PanelUi ui = new PanelUi(ctx);
        final Dialog[] ventana = new Dialog[1];
        // 1=izquierdo, 2=derecho, 3=ambos, 0=ninguno.
        int[] combos = {1, 2, 3, 0};
        String[] flechas = {"\u25c0\ufe0f", "\u25b6\ufe0f", "\u25c0\ufe0f\u25b6\ufe0f", "\u23f9\ufe0f"};
        int[] nombres = {R.string.boton_ficha_izq, R.string.boton_ficha_der,
                R.string.boton_ficha_ambos, R.string.boton_ficha_ninguno};
        List<View> fichas = new ArrayList<>();
        // combos, flechas and nombres are parallel arrays indexed by i, and all three must keep
        // four entries in the same order.
        for (int i = 0; i < 4; i++) {
            int combo = combos[i];
            // As with tilt, the neutral choice (no button) is green and the pressed combinations
            // are orange.
            int color = Color.parseColor(combo == 0 ? "#4CAF50" : "#FF9800");
            fichas.add(ui.fichaColor(flechas[i] + "\n" + ctx.getString(nombres[i]), color, 84, v -> {
                ventana[0].dismiss();
                // An exact combination, delivered with min and max both equal to the combo code.
                elegida.alElegir("BOTONES_IGUAL", combo, combo);
            }));
        }
        // Two columns lay the four tiles out as a 2×2 grid.
        ventana[0] = ui.dialogoTarjeta(ctx.getString(R.string.botones_titulo), Textos.icono(comp.getTipo()), 0,
                ui.rejilla(fichas, 2, 8), null, null, ctx.getString(R.string.btn_cancelar), null);
        ventana[0].show();
    }

    // ---- GIRO: sentido y grados ------------------------------------------

    public static void giro(Context ctx, Componente comp, Elegida elegida) {
        PanelUi ui = new PanelUi(ctx);
        Tema.Estilo e = ui.e;
        LinearLayout cuerpo = ui.vertical();

        cuerpo.addView(ui.texto(ctx.getString(R.string.giro_ayuda), 13, e.textoSuave, false), ui.anchoTotal(0, 8));

        TextView numero = ui.texto("", 40, e.texto, true);
        numero.setGravity(Gravity.CENTER);
        cuerpo.addView(numero, ui.anchoTotal(0, 0));

        // 5° a 360° en saltos de 5.
        SeekBar deslizador = new SeekBar(ctx);
        // Progress 0..71 maps to (progress + 1) * 5, which is 5..360 degrees; the starting
        // progress of 17 gives 90°.
        deslizador.setMax(71);
        deslizador.setProgress(17); // arranca en 90°
        cuerpo.addView(deslizador,
                ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 8));

        LinearLayout interruptor = new LinearLayout(ctx);
        interruptor.setOrientation(LinearLayout.HORIZONTAL);
        TextView chipDerecha = ui.chip("\u21bb " + ctx.getString(R.string.giro_derecha), true);
        TextView chipIzquierda = ui.chip("\u21ba " + ctx.getString(R.string.giro_izquierda), false);
        interruptor.addView(chipDerecha, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 6, 0));
        interruptor.addView(chipIzquierda, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 6, 0, 0, 0));
        ((LinearLayout.LayoutParams) chipDerecha.getLayoutParams()).weight = 1;
        ((LinearLayout.LayoutParams) chipIzquierda.getLayoutParams()).weight = 1;
        cuerpo.addView(interruptor, ui.anchoTotal(0, 0));

        TextView resumen = ui.texto("", 15, e.guardar, true);
        resumen.setGravity(Gravity.CENTER);
        cuerpo.addView(resumen, ui.anchoTotal(14, 0));

        // The direction flag sits in an array so the chip lambdas can change it and pintar can
        // read it.
        final boolean[] derecha = {true};
        Runnable pintar = () -> {
            int grados = (deslizador.getProgress() + 1) * 5;
            numero.setText(ctx.getString(R.string.valor_grados, grados));
            ui.marcarChip(chipDerecha, derecha[0]);
            ui.marcarChip(chipIzquierda, !derecha[0]);
            resumen.setText(TextosRegla.condicion(ctx,
                    derecha[0] ? "GIRO_DERECHA" : "GIRO_IZQUIERDA", grados, grados, 1));
        };
        deslizador.setOnSeekBarChangeListener(new Simple(v -> pintar.run()));
        chipDerecha.setOnClickListener(v -> {
            derecha[0] = true;
            pintar.run();
        });
        chipIzquierda.setOnClickListener(v -> {
            derecha[0] = false;
            pintar.run();
        });
        pintar.run();

        ui.dialogoTarjeta(ctx.getString(R.string.giro_titulo), Textos.icono(comp.getTipo()), 0, cuerpo,
                ctx.getString(R.string.btn_siguiente) + " \u2794", () -> {
                    // The same formula as pintar, read again at confirm time, so the degrees
                    // delivered match the number on screen.
                    int grados = (deslizador.getProgress() + 1) * 5;
                    elegida.alElegir(derecha[0]
                            ? "GIRO_DERECHA" : "GIRO_IZQUIERDA", grados, grados);
                }, ctx.getString(R.string.btn_cancelar), null).show();
    }

    /** Mini-adaptador para los SeekBar que solo escuchan el progreso. */
    private static class Simple implements SeekBar.OnSeekBarChangeListener {
        interface AlCambiar {
            void valor(int progreso);
        }

        private final AlCambiar accion;

        Simple(AlCambiar accion) {
            this.accion = accion;
        }

        @Override
        public void onProgressChanged(SeekBar sb, int progreso, boolean desdeUsuario) {
            // desdeUsuario is ignored, so changes made by the user and changes made in code both
            // trigger a redraw.
            accion.valor(progreso);
        }

        @Override
        public void onStartTrackingTouch(SeekBar sb) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar sb) {
        }
    }
}
