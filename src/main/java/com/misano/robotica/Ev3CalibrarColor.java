package com.misano.robotica;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Diálogo de calibración del sensor de color del EV3: diez botones de los
 * colores enseñables, cada uno con el número de muestras que ya conoce.
 * Con el color físico delante se toca y se lee el medidor RGB en vivo.
 * Tres colores ya es un calibrado.
 */
public final class Ev3CalibrarColor {

    private Ev3CalibrarColor() { }

    public static void mostrar(Context ctx, Ev3Gestor g) {
        // Checked before anything is built. Without a colour sensor only a toast is shown and no
        // dialog opens.
        if (g.puertoSensorColor() < 0) {
            Toast.makeText(ctx, R.string.ev3_calibrar_sin_sensor, Toast.LENGTH_LONG).show();
            return;
        }
        // The live meter and the samples need raw RGB, so the dialog is not opened without it.
        if (!g.rgbDisponible()) {
            Toast.makeText(ctx, R.string.ev3_color_sin_rgb, Toast.LENGTH_LONG).show();
            return;
        }
        PanelUi ui = new PanelUi(ctx);
        final Ev3Color cal = g.calibracion();
        final int[] codigos = Ev3Color.COLORES;

        LinearLayout cuerpo = ui.vertical();
        TextView info = ui.texto(ctx.getString(R.string.ev3_calibrar_ayuda),
                14, ui.e.texto, false);
        cuerpo.addView(info, ui.anchoTotal(0, 10));

        // Muestra del medidor en vivo, valor numérico y cuadrícula de diez
        TextView msg = ui.texto(ctx.getString(R.string.ev3_calibrar_esperando),
                16, ui.e.texto, true);
        View muestra = new View(ctx);
        muestra.setBackground(UiTema.rectangulo(ctx, Color.parseColor("#DADDE6"), 12, 0, 0));
        TextView vivo = ui.texto("", 12, ui.e.textoSuave, false);
        LinearLayout nivelVivo = ui.horizontal();
        nivelVivo.setGravity(Gravity.CENTER_VERTICAL);
        nivelVivo.addView(muestra, ui.lp(ui.dp(52), ui.dp(52), 0, 0, 12, 0));
        LinearLayout txtVivo = ui.vertical();
        txtVivo.addView(msg);
        txtVivo.addView(vivo);
        nivelVivo.addView(txtVivo, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        cuerpo.addView(nivelVivo, ui.anchoTotal(0, 12));

        // Indexed like codigos so pintar can relabel each chip with its sample count.
        final TextView[] celdas = new TextView[codigos.length];
        final TextView total = ui.texto("", 13, ui.e.textoSuave, false);
        // Rewrites every chip label and the total line from the current calibration. It runs on
        // opening, after a sample and after clearing.
        Runnable pintar = () -> {
            for (int i = 0; i < codigos.length; i++) {
                int n = cal.cuantas(codigos[i]);
                celdas[i].setText(nombre(ctx, codigos[i])
                        + (n > 0 ? "\n✓ " + n : ""));
            }
            int colores = cal.coloresEnsenados();
            total.setText(cal.estaCalibrado()
                    ? ctx.getString(R.string.ev3_calibrar_estado_si, colores)
                    : ctx.getString(R.string.ev3_calibrar_estado_no, colores, Ev3Color.MIN_COLORES));
        };

        List<View> lista = new ArrayList<>();
        for (int i = 0; i < codigos.length; i++) {
            final int cod = codigos[i];
            celdas[i] = ui.fichaColor(nombre(ctx, cod),
                    Color.parseColor(PaletaLego.hex(cod)), 64, v -> {
                // Re-checked on every tap because the sensor may disappear while the dialog is
                // open.
                if (g.puertoSensorColor() < 0) {
                    Toast.makeText(ctx, R.string.ev3_calibrar_sin_sensor, Toast.LENGTH_LONG).show();
                    return;
                }
                // On false, the ev3_calibrar_quieto message is shown instead of the saved
                // confirmation.
                if (g.tomarMuestra(cod)) {
                    pintar.run();
                    Toast.makeText(ctx, ctx.getString(R.string.ev3_calibrar_guardada, nombre(ctx, cod)),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ctx, R.string.ev3_calibrar_quieto, Toast.LENGTH_LONG).show();
                }
            });
            lista.add(celdas[i]);
        }
        cuerpo.addView(ui.rejilla(lista, 3, 8), ui.anchoTotal(0, 0));
        cuerpo.addView(total, ui.anchoTotal(12, 0));

        TextView borrar = ui.boton(ctx.getString(R.string.ev3_calibrar_borrar),
                ui.e.botonSecundario, ui.e.textoBotonSecundario, ui.e.botonSecundario == Color.WHITE);
        borrar.setOnClickListener(v -> new AlertDialog.Builder(ctx)
                .setMessage(R.string.ev3_calibrar_borrar_pregunta)
                .setPositiveButton(R.string.ev3_calibrar_borrar, (dd, w) -> {
                    g.borrarCalibracion();
                    pintar.run();
                    Toast.makeText(ctx, R.string.ev3_calibrar_borrado, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(R.string.btn_cancelar, null)
                .show());
        cuerpo.addView(borrar, ui.anchoTotal(10, 0));

        pintar.run();
        // El medidor va con el diálogo: al abrirlo se pide, al cerrarlo se calla
        g.setColorEnVivo((rojo, verde, azul, color) -> {
            vivo.setText(ctx.getString(R.string.ev3_calibrar_valores, rojo, verde, azul));
            // With nothing taught there is nothing to compare against, so the swatch stays grey
            // and color is not shown.
            if (cal.coloresEnsenados() == 0) {
                muestra.setBackground(UiTema.rectangulo(ctx, Color.parseColor("#DADDE6"), 12, 0, 0));
                msg.setText(R.string.ev3_calibrar_vivo_nada);
            } else {
                muestra.setBackground(UiTema.rectangulo(ctx, Color.parseColor(PaletaLego.hex(color)), 12, 0, 0));
                msg.setText(ctx.getString(R.string.ev3_calibrar_vivo, nombre(ctx, color)));
            }
        });
        // Started only after the listener is set. The dismiss listener below undoes both, so the
        // meter never outlives the dialog.
        g.calibrar(true);

        Dialog d = ui.dialogoTarjeta(ctx.getString(R.string.ev3_calibrar_titulo),
                R.drawable.ic_t_paleta, 2, cuerpo, null, null,
                ctx.getString(R.string.btn_cerrar), null);
        d.setOnDismissListener(dl -> { g.setColorEnVivo(null); g.calibrar(false); });
        d.show();
    }

    // El código 0 se nombra con su propio texto ("negro / nada")
    private static String nombre(Context ctx, int codigo) {
        return codigo == 0 ? ctx.getString(R.string.color_negro_nada) : Textos.nombreColor(ctx, codigo);
    }
}
