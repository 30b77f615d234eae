/*
 * Builds the dialogs that compose light patterns for a 3×3 LED matrix block and hand them to a
 * host through Anfitrion, which is the editors' only way out. The mix editor sends or saves
 * per-LED colour and brightness arrays. The animation editor tests or saves a movement type with
 * colour, brightness, speed and cycle count. The library lists the saved effects and replays one
 * when its row is tapped. Each editor keeps its state in one-element arrays captured by the
 * listener lambdas, so clicks, seek bars and redraw Runnables all share the same values; alCambiar
 * runs after a save or from the library's create button.
 */
package com.misano.robotica;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Editores visuales de la matriz: mezcla fija, animaciones (rotaciones, persianas) y
 * biblioteca de efectos guardados.
 */
public final class EditoresMatriz {

    /** Acciones que el contenedor del editor ejecuta sobre el bloque. */
    public interface Anfitrion {
        /** Los 9 leds. Colores + brillo por led (1..10, 0 si color == 0). */
        void enviarMezcla(Componente co, int[] colores, int[] brillos);

        /** Prueba la animación sin guardarla. */
        void probarAnimacion(Componente co, String tipo, int color, int brillo,
                             int velocidadMs, int ciclos);

        /** Guarda una animación en la biblioteca. */
        String guardarAnimacion(String nombre, String tipo, int color, int brillo,
                                int velocidadMs, int ciclos);

        /** Guarda una mezcla fija (9 leds) en la biblioteca. */
        String guardarMezcla(String nombre, int[] colores, int[] brillos);

        /**
         * The library reads this list once, when it opens; an empty list shows the empty-state
         * card instead of rows.
         */
        List<EfectoMatriz> efectos();

        /**
         * Called from a library row click with the effect shown on that row.
         */
        void reproducir(Componente co, EfectoMatriz e);
    }

    // 0 = LED apagado; el resto, índices de PaletaLego.
    private static final int[] PALETA = {0, 6, 9, 3, 7, 8, 2, 1, 4, 10};
    /**
     * Same indices as PALETA without 0, so an animation cannot pick "off"; the order must match
     * fichasAnim, because pintarColor compares positions.
     */
    private static final int[] PALETA_ANIM = {6, 9, 3, 7, 8, 2, 1, 4, 10};

    /**
     * Strings handed to the host as the animation type; their order must match the cases of
     * nombreTipo, where index 5 falls to the default branch.
     */
    private static final String[] TIPOS = {"ROT_HORARIA", "ROT_ANTIHORARIA",
            "PERSIANA_IZQ_DER", "PERSIANA_DER_IZQ", "PERSIANA_ARR_ABA", "PERSIANA_ABA_ARR"};

    private EditoresMatriz() {
    }

    /**
     * Index 0 gets the "off" label from resources, and every other index is named by Textos.
     */
    private static String nombreColor(Context context, int indice) {
        // 0 = LED apagado
        return indice == 0 ? context.getString(R.string.led_apagar)
                : Textos.nombreColor(context, indice);
    }

    /**
     * Turns a palette index into an ARGB int by parsing the hex text that PaletaLego returns for
     * it.
     */
    private static int fondoColor(int indice) {
        return Color.parseColor(PaletaLego.hex(indice));
    }

    /**
     * Editor de la mezcla fija de los 9 leds: pincel de color e intensidad, y pintar led a
     * led o todos a la vez.
     */
    public static void mezcla(Context context, Anfitrion anfitrion, Componente co,
                              Runnable alCambiar) {
        // Full-screen editor for the static mix; nothing reaches the block until Enviar or a save
        // is pressed.
        PanelUi ui = new PanelUi(context);
        Tema.Estilo e = ui.e;

        // Per-LED colour index for cells 0..8, where 0 means off; Java zero-fills the array, so
        // the editor opens with every LED off.
        final int[] mapaColores = new int[9];
        // Per-LED brightness 0..10, kept at 0 exactly when the colour is 0, as the enviarMezcla
        // contract requires.
        final int[] mapaBrillo = new int[9];
        // The brush starts on palette index 6 at 100 % intensity.
        final int[] pincelColor = {6};
        final int[] pincelIntensidad = {100};
        // Set only after a successful save, so closing afterwards skips the discard prompt.
        final boolean[] guardado = {false};
        // Holds the dialog because the close lambdas are created before pantallaCompleta returns
        // it.
        final Dialog[] refDialogo = new Dialog[1];

        // al salir con cambios sin guardar, pide confirmación.
        final Runnable alFinalMezcla = () -> {
            // Asks only when something is lit and unsaved; a grid of all-off LEDs closes at once.
            if (!guardado[0] && hayAlgo(mapaColores)) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.descartar_titulo)
                        .setMessage(R.string.descartar_mensaje)
                        .setPositiveButton(R.string.btn_descartar,
                                (d, w) -> refDialogo[0].dismiss())
                        .setNegativeButton(R.string.btn_seguir, null).show();
            } else {
                // Nothing to lose, so the dialog closes without asking.
                refDialogo[0].dismiss();
            }
        };

        final TextView[] fichaLed = new TextView[9];
        LinearLayout panel = ui.vertical();
        panel.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(16));

        // los 9 leds de la matriz, 3×3: pinchas para pintarle el color del pincel.
        panel.addView(ui.texto(context.getString(R.string.matriz_toca_led), 14,
                e.textoSuave, false), ui.anchoTotal(0, 8));
        List<View> fichasLed = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            final int celda = i;
            // Tapping a cell copies the brush into that LED's slot of both arrays and repaints
            // only that cell.
            TextView ficha = ui.fichaColor("", Color.parseColor("#37474F"), 84, v -> {
                mapaColores[celda] = pincelColor[0];
                // Maps 1..100 % to 1..10: 55 % → 5.5 → 6, 100 % → 10, and 1 % → 0.1 → 0, which is
                // then clamped up to 1. The off colour forces 0.
                mapaBrillo[celda] = pincelColor[0] == 0 ? 0
                        : Math.max(1, Math.min(10, Math.round(pincelIntensidad[0] / 10f)));
                pintarLed(context, ui, fichaLed[celda], celda, mapaColores, mapaBrillo);
            });
            fichaLed[i] = ficha;
            // First paint, which shows every cell off because the arrays start zeroed.
            pintarLed(context, ui, ficha, i, mapaColores, mapaBrillo);
            fichasLed.add(ficha);
        }
        // Lays the nine cells out three per row, in index order.
        panel.addView(ui.rejilla(fichasLed, 3, 8), ui.anchoTotal(0, 0));

        // pincel: color + intensidad; lo activo se ve en el texto y en las fichas.
        final TextView estado = ui.texto("", 16, e.guardar, true);
        panel.addView(estado, ui.anchoTotal(18, 8));
        final List<TextView> fichasPincel = new ArrayList<>();
        final Runnable[] pintarEstado = new Runnable[1];
        // Refreshes the brush text and dims every colour chip except the current one; position j
        // of fichasPincel matches PALETA[j] because both are filled in the same loop.
        pintarEstado[0] = () -> {
            estado.setText("\ud83d\udd8c\ufe0f " + context.getString(R.string.matriz_pincel,
                    nombreColor(context, pincelColor[0]), pincelIntensidad[0]));
            for (int j = 0; j < fichasPincel.size(); j++) {
                fichasPincel.get(j).setAlpha(PALETA[j] == pincelColor[0] ? 1f : 0.55f);
            }
        };
        List<View> fichasColor = new ArrayList<>();
        // Ten chips, including "off" (index 0), which turns the brush into an eraser.
        for (int indiceColor : PALETA) {
            TextView ficha = ui.fichaColor(nombreColor(context, indiceColor),
                    fondoColor(indiceColor), 48, v -> {
                        pincelColor[0] = indiceColor;
                        pintarEstado[0].run();
                    });
            fichasPincel.add(ficha);
            fichasColor.add(ficha);
        }
        // Four columns, so the ten chips fill rows of 4, 4 and 2.
        panel.addView(ui.rejilla(fichasColor, 4, 8), ui.anchoTotal(0, 0));

        final TextView textoIntensidad = ui.texto("", 14, e.texto, true);
        panel.addView(textoIntensidad, ui.anchoTotal(16, 0));
        SeekBar barra = new SeekBar(context);
        barra.setMax(100);
        barra.setProgress(100);
        panel.addView(barra, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                0, 4, 0, 4));
        // Step size for the intensity bar. It starts at 10, which equals saltosVal[2].
        final int[] paso = {10};
        final Runnable[] pintarIntensidad = new Runnable[1];
        pintarIntensidad[0] = () -> {
            textoIntensidad.setText("\ud83d\udd06 " + context.getString(R.string.matriz_intensidad,
                    pincelIntensidad[0]));
            pintarEstado[0].run();
        };
        // Changes made in code are ignored; the preset chips call setProgress and set the
        // intensity themselves.
        barra.setOnSeekBarChangeListener(new Simple((p, desdeUsuario) -> {
            if (!desdeUsuario) {
                return;
            }
            // Rounds to the chosen step without moving the thumb: p = 47 gives 50 with step 10, 45
            // with step 5 and 47 with step 1; p = 3 with step 10 rounds to 0 and is clamped to 1.
            pincelIntensidad[0] = Math.max(1, Math.round(p / (float) paso[0]) * paso[0]);
            pintarIntensidad[0].run();
        }));
        // porcentajes rápidos y saltos de la barra.
        LinearLayout fila = new LinearLayout(context);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        // Preset chips store their value directly and move the bar; because that move is not from
        // the user, the listener leaves the value as it is.
        int[] presetsPct = {25, 50, 75, 100};
        for (int i = 0; i < presetsPct.length; i++) {
            final int pct = presetsPct[i];
            TextView chip = ui.chip(pct + "%", false);
            chip.setOnClickListener(v -> {
                pincelIntensidad[0] = pct;
                barra.setProgress(pct);
                pintarIntensidad[0].run();
            });
            // Zero width with weight 1 splits the row into four equal chips, with 3 dp gaps only
            // between neighbours (index 3 is the last).
            fila.addView(chip, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT,
                    i == 0 ? 0 : 3, 0, i == 3 ? 0 : 3, 0));
            ((LinearLayout.LayoutParams) chip.getLayoutParams()).weight = 1;
        }
        panel.addView(fila, ui.anchoTotal(4, 0));
        panel.addView(ui.texto(context.getString(R.string.va_saltos), 12,
                e.textoSuave, false), ui.anchoTotal(8, 2));

        String[] lblSaltos = {context.getString(R.string.va_libre), "5%", "10%"};
        int[] saltosVal = {1, 5, 10};
        // Selecting a pill stores the matching step (1, 5 or 10) in paso for the bar listener to
        // use.
        panel.addView(DialogosPieza.pastillas(ui, lblSaltos, 2, i -> paso[0] = saltosVal[i]),
                ui.anchoTotal(0, 0));
        // Fills both labels once, since pintarIntensidad also runs pintarEstado.
        pintarIntensidad[0].run();

        // "pintar todos": rellena los 9 leds con el pincel actual.
        TextView pintar = ui.boton("\ud83d\udd8c\ufe0f " + context.getString(R.string.matriz_pintar_todos),
                e.botonSecundario, e.textoBotonSecundario, e.botonSecundario == Color.WHITE);
        // Fills all nine LEDs with the brush, using the same 1..10 brightness mapping as a
        // single-cell tap.
        pintar.setOnClickListener(v -> {
            int colorTodos = pincelColor[0];
            int brilloTodos = colorTodos == 0 ? 0
                    : Math.max(1, Math.min(10, Math.round(pincelIntensidad[0] / 10f)));
            for (int j = 0; j < 9; j++) {
                mapaColores[j] = colorTodos;
                mapaBrillo[j] = brilloTodos;
                pintarLed(context, ui, fichaLed[j], j, mapaColores, mapaBrillo);
            }
        });
        panel.addView(pintar, ui.anchoTotal(16, 0));

        LinearLayout contenido = ui.vertical();
        // The header's close control runs alFinalMezcla, so it also asks before discarding a
        // painted, unsaved mix.
        contenido.addView(ui.cabeceraPantalla(context.getString(R.string.matriz_mezcla_titulo),
                Textos.nombreComponente(context, co),
                v -> alFinalMezcla.run()), ui.anchoTotal(0, 0));
        ScrollView scroll = new ScrollView(context);
        scroll.addView(panel);
        // Zero height with weight 1 lets the scroll area take the leftover space, which keeps the
        // action row pinned at the bottom.
        contenido.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1));

        LinearLayout acciones = new LinearLayout(context);
        acciones.setOrientation(LinearLayout.HORIZONTAL);
        TextView bGuardar = ui.boton("\ud83d\udcbe " + context.getString(R.string.matriz_guardar_mezcla),
                e.botonSecundario, e.textoBotonSecundario,
                e.botonSecundario == Color.WHITE);
        TextView bEnviar = ui.boton(context.getString(R.string.matriz_enviar) + " \u2794", e.guardar,
                e.textoSobreAccion, false);
        acciones.addView(bGuardar, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 6, 0));
        acciones.addView(bEnviar, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 6, 0, 0, 0));
        ((LinearLayout.LayoutParams) bGuardar.getLayoutParams()).weight = 1;
        ((LinearLayout.LayoutParams) bEnviar.getLayoutParams()).weight = 1;
        contenido.addView(acciones, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 16, 4, 16, 12));

        // "Enviar": manda la mezcla al bloque sin cerrar el editor.
        bEnviar.setOnClickListener(v -> anfitrion.enviarMezcla(co, mapaColores.clone(), mapaBrillo.clone()));

        // Saving needs at least one lit LED; otherwise a toast asks the user to paint first and no
        // name is requested.
        bGuardar.setOnClickListener(v -> {
            if (!hayAlgo(mapaColores)) {
                Toast.makeText(context, R.string.matriz_pinta_algo, Toast.LENGTH_SHORT).show();
                return;
            }
            pedirNombre(context, ui, context.getString(R.string.mezcla_nombre_titulo),
                    context.getString(R.string.mezcla_nombre_hint), nombre -> {
                        // The toast shows the name that guardarMezcla returns, not the text that
                        // was typed.
                        String fijado = anfitrion.guardarMezcla(nombre, mapaColores.clone(),
                                mapaBrillo.clone());
                        Toast.makeText(context, context.getString(R.string.efecto_guardado, fijado),
                                Toast.LENGTH_SHORT).show();
                        // Marked as saved before closing, then the caller is told through
                        // alCambiar when one was given.
                        guardado[0] = true;
                        refDialogo[0].dismiss();
                        if (alCambiar != null) {
                            alCambiar.run();
                        }
                    });
        });

        // alFinalMezcla is passed as the dialog's close action, so this path goes through the same
        // unsaved-changes check as the header.
        Dialog dialog = ui.pantallaCompleta(contenido, alFinalMezcla);
        // Stored before show() so every lambda that closes the dialog finds it.
        refDialogo[0] = dialog;
        dialog.show();
    }

    /**
     * True as soon as any LED has a nonzero colour; an empty or all-off array gives false.
     */
    private static boolean hayAlgo(int[] mapa) {
        for (int c : mapa) {
            if (c != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pinta la ficha de un led: fondo de su color, opacidad según el brillo, número del led
     * y porcentaje impreso.
     */
    private static void pintarLed(Context context, PanelUi ui, TextView ficha, int celda,
                                  int[] mapaColores, int[] mapaBrillo) {
        // Reads only this cell's colour and brightness; other cells stay as they are.
        int color = mapaColores[celda];
        // Off LEDs use a fixed dark grey instead of a palette colour.
        int fondo = color == 0 ? Color.parseColor("#37474F") : fondoColor(color);
        ficha.setBackground(UiTema.fondoPieza(context, ui.e, fondo, false, 0));
        ficha.setTextColor(color == 0 ? Color.WHITE : UiTema.textoSobre(fondo));
        // Opacity follows brightness with a floor of 0.35: level 1 → 0.1 → 0.35, level 7 → 0.7.
        // Off cells stay fully opaque.
        ficha.setAlpha(color == 0 ? 1f : Math.max(0.35f, mapaBrillo[celda] / 10f));
        // Label is the 1-based LED number over its percentage, e.g. cell 4 at level 7 reads "5"
        // then "70%".
        ficha.setText((celda + 1) + "\n"
                + (color == 0 ? context.getString(R.string.matriz_led_apagado)
                : mapaBrillo[celda] * 10 + "%"));
    }

    /** Pide un nombre en un diálogo con el teclado abierto. */
    private static void pedirNombre(Context context, PanelUi ui, String titulo, String pista,
                                    Consumer<String> alAceptar) {
        // The callback receives the trimmed text, which may be empty; no check is made here.
        EditText campo = new EditText(context);
        campo.setHint(pista);
        campo.setSingleLine(true);
        campo.setTextSize(18);
        campo.setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(10));
        UiTema.campo(campo, ui.e);
        Dialog dlg = ui.dialogoTarjeta(titulo, R.drawable.ic_t_guardar, 2,
                campo, context.getString(R.string.btn_guardar),
                () -> alAceptar.accept(campo.getText().toString().trim()),
                context.getString(R.string.btn_cancelar), null);
        // Asks for the keyboard to show and for the window to resize around it, so the field stays
        // visible.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dlg.show();
        // Focus is requested after show() so the field is in the window that the keyboard attaches
        // to.
        campo.requestFocus();
    }

    // -------- ANIMACIONES DE LA MATRIZ --------

    private static String nombreTipo(Context context, int indice) {
        // Index order follows TIPOS; any index other than 0..4 gets the bottom-to-top shutter
        // label.
        switch (indice) {
            case 0:
                return context.getString(R.string.anim_rot_horaria);
            case 1:
                return context.getString(R.string.anim_rot_antihoraria);
            case 2:
                return context.getString(R.string.anim_persiana_izq_der);
            case 3:
                return context.getString(R.string.anim_persiana_der_izq);
            case 4:
                return context.getString(R.string.anim_persiana_arr_aba);
            default:
                return context.getString(R.string.anim_persiana_aba_arr);
        }
    }

    /**
     * Editor de animaciones: tipo + color + brillo + velocidad + ciclos, con prueba y
     * guardado en la biblioteca.
     */
    public static void animacion(Context context, Anfitrion anfitrion, Componente co,
                                 Runnable alCambiar) {
        // Full-screen editor for one animation. Nothing is stored until Guardar, and Probar only
        // previews on the block.
        PanelUi ui = new PanelUi(context);
        Tema.Estilo e = ui.e;
        final Dialog[] refDialogo = new Dialog[1];
        // Index into TIPOS, starting with the first chip, which is created already marked.
        final int[] tipo = {0};
        // Palette index that starts on 6, the same default as the mix brush.
        final int[] color = {6};
        // Starts at 10, which matches barraBrillo's initial progress.
        final int[] brillo = {10};
        // Starts at 90 ms, which matches barraVel's progress of 9 times 10.
        final int[] velocidad = {90};
        // Starts at 3, which matches barraCiclos's initial progress.
        final int[] ciclos = {3};

        LinearLayout panel = ui.vertical();
        panel.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(16));

        // nombre con el que quedará guardada.
        panel.addView(ui.etiquetaSeccion(context.getString(R.string.anim_nombre)),
                ui.anchoTotal(0, 4));
        // The trimmed contents of this field become the saved name; an empty field is passed on as
        // it is.
        EditText campoNombre = new EditText(context);
        campoNombre.setHint(R.string.anim_nombre_hint);
        campoNombre.setSingleLine(true);
        campoNombre.setTextSize(17);
        campoNombre.setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(10));
        UiTema.campo(campoNombre, e);
        panel.addView(campoNombre, ui.anchoTotal(0, 0));

        panel.addView(ui.etiquetaSeccion(context.getString(R.string.anim_movimiento)),
                ui.anchoTotal(16, 4));
        List<TextView> chips = new ArrayList<>();
        for (int i = 0; i < TIPOS.length; i++) {
            final int indice = i;
            // Only chip 0 starts marked, matching tipo's initial value.
            TextView chip = ui.chip(nombreTipo(context, i), i == 0);
            chip.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            chip.setOnClickListener(v -> {
                tipo[0] = indice;
                // Re-marks every chip so that only the tapped one shows as selected.
                for (int j = 0; j < chips.size(); j++) {
                    ui.marcarChip(chips.get(j), j == indice);
                }
            });
            chips.add(chip);
            panel.addView(chip, ui.anchoTotal(0, 6));
        }

        final TextView colorLabel = ui.etiquetaSeccion("");
        panel.addView(colorLabel, ui.anchoTotal(12, 4));
        List<TextView> fichasAnim = new ArrayList<>();
        final Runnable[] pintarColor = new Runnable[1];
        // Upper-cases the colour heading in the default locale and dims every colour chip except
        // the chosen one.
        pintarColor[0] = () -> {
            colorLabel.setText(context.getString(R.string.anim_color,
                    Textos.nombreColor(context, color[0])).toUpperCase(Locale.getDefault()));
            for (int j = 0; j < fichasAnim.size(); j++) {
                fichasAnim.get(j).setAlpha(PALETA_ANIM[j] == color[0] ? 1f : 0.55f);
            }
        };
        List<View> paletaAnim = new ArrayList<>();
        for (int indice : PALETA_ANIM) {
            TextView ficha = ui.fichaColor(Textos.nombreColor(context, indice),
                    fondoColor(indice), 48, v -> {
                        color[0] = indice;
                        pintarColor[0].run();
                    });
            fichasAnim.add(ficha);
            paletaAnim.add(ficha);
        }
        // Nine colours in three columns form a 3×3 grid.
        panel.addView(ui.rejilla(paletaAnim, 3, 8), ui.anchoTotal(0, 0));
        // Runs once so the heading and chip opacity show the initial colour.
        pintarColor[0].run();

        // - brillo (1..10).
        final TextView lblBrillo = ui.texto("", 14, e.texto, true);
        panel.addView(lblBrillo, ui.anchoTotal(16, 0));
        SeekBar barraBrillo = new SeekBar(context);
        barraBrillo.setMax(10);
        barraBrillo.setProgress(10);
        panel.addView(barraBrillo, ui.anchoTotal(0, 0));
        final Runnable[] pintarBrillo = new Runnable[1];
        pintarBrillo[0] = () -> lblBrillo.setText("\ud83d\udd06 "
                + context.getString(R.string.anim_brillo, brillo[0] * 10));
        // Unlike the mix editor, this listener takes both user and code changes; progress 0
        // becomes 1, and the label shows brillo × 10 %.
        barraBrillo.setOnSeekBarChangeListener(new Simple((p, desdeUsuario) -> {
            brillo[0] = Math.max(1, p);
            pintarBrillo[0].run();
        }));
        pintarBrillo[0].run();

        // - velocidad en ms: pasos de 10 ms, como mínimo 40 ms.
        final TextView lblVel = ui.texto("", 14, e.texto, true);
        panel.addView(lblVel, ui.anchoTotal(10, 0));
        SeekBar barraVel = new SeekBar(context);
        barraVel.setMax(40);
        barraVel.setProgress(9);
        panel.addView(barraVel, ui.anchoTotal(0, 0));
        final Runnable[] pintarVel = new Runnable[1];
        pintarVel[0] = () -> lblVel.setText("\u23f1 "
                + context.getString(R.string.anim_velocidad, velocidad[0]));
        barraVel.setOnSeekBarChangeListener(new Simple((p, desdeUsuario) -> {
            // Progress 0..40 maps to 10 ms steps, with anything under 4 raised to 40 ms, so the
            // range is 40..400 ms.
            velocidad[0] = Math.max(40, p * 10);
            pintarVel[0].run();
        }));
        pintarVel[0].run();

        // - ciclos: cuántas veces se repite la animación (como mínimo 1).
        final TextView lblCiclos = ui.texto("", 14, e.texto, true);
        panel.addView(lblCiclos, ui.anchoTotal(10, 0));
        SeekBar barraCiclos = new SeekBar(context);
        barraCiclos.setMax(10);
        barraCiclos.setProgress(3);
        panel.addView(barraCiclos, ui.anchoTotal(0, 0));
        final Runnable[] pintarCiclos = new Runnable[1];
        pintarCiclos[0] = () -> lblCiclos.setText("\ud83d\udd01 "
                + (ciclos[0] == 1 ? context.getString(R.string.anim_ciclo_uno)
                : context.getString(R.string.anim_ciclos, ciclos[0])));
        barraCiclos.setOnSeekBarChangeListener(new Simple((p, desdeUsuario) -> {
            // Progress 0 is raised to 1, so the range is 1..10 cycles.
            ciclos[0] = Math.max(1, p);
            pintarCiclos[0].run();
        }));
        pintarCiclos[0].run();

        LinearLayout contenido = ui.vertical();
        contenido.addView(ui.cabeceraPantalla(context.getString(R.string.anim_nueva_titulo),
                Textos.nombreComponente(context, co),
                v -> refDialogo[0].dismiss()), ui.anchoTotal(0, 0));
        ScrollView scroll = new ScrollView(context);
        scroll.addView(panel);
        contenido.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1));
        LinearLayout acciones = new LinearLayout(context);
        acciones.setOrientation(LinearLayout.HORIZONTAL);
        TextView bPreview = ui.boton("\u25b6\ufe0f " + context.getString(R.string.anim_probar),
                e.botonSecundario, e.textoBotonSecundario,
                e.botonSecundario == Color.WHITE);
        TextView bGuardar = ui.boton("\ud83d\udcbe " + context.getString(R.string.anim_guardar),
                e.guardar, e.textoSobreAccion, false);
        acciones.addView(bPreview, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 6, 0));
        acciones.addView(bGuardar, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 6, 0, 0, 0));
        ((LinearLayout.LayoutParams) bPreview.getLayoutParams()).weight = 1;
        ((LinearLayout.LayoutParams) bGuardar.getLayoutParams()).weight = 1;
        contenido.addView(acciones, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 16, 4, 16, 12));

        // Passes the TIPOS string for the chosen chip, together with the current values, without
        // saving.
        bPreview.setOnClickListener(v -> anfitrion.probarAnimacion(co, TIPOS[tipo[0]],
                color[0], brillo[0], velocidad[0], ciclos[0]));
        // Saves, shows the name the host returned, closes, and then notifies the caller through
        // alCambiar if it was given.
        bGuardar.setOnClickListener(v -> {
            String fijado = anfitrion.guardarAnimacion(campoNombre.getText().toString().trim(),
                    TIPOS[tipo[0]], color[0], brillo[0], velocidad[0], ciclos[0]);
            Toast.makeText(context, context.getString(R.string.efecto_guardado, fijado),
                    Toast.LENGTH_SHORT).show();
            refDialogo[0].dismiss();
            if (alCambiar != null) {
                alCambiar.run();
            }
        });

        // Closing through the dialog's own action also dismisses at once.
        Dialog dialog = ui.pantallaCompleta(contenido, () -> refDialogo[0].dismiss());
        refDialogo[0] = dialog;
        dialog.show();
    }

    /**
     * Shows saved effects as a card. Its "new" button runs alCambiar, which is passed in as the
     * button action.
     */
    public static void biblioteca(Context context, Anfitrion anfitrion, Componente co,
                                  Runnable alCambiar) {
        PanelUi ui = new PanelUi(context);
        List<EfectoMatriz> efectos = anfitrion.efectos();
        LinearLayout panel = ui.vertical();
        // With no effects, a card explains that the library is empty and offers the create action,
        // and the method ends there.
        if (efectos.isEmpty()) {
            panel.addView(ui.texto(context.getString(R.string.biblioteca_vacia), 15, ui.e.texto, false));
            ui.dialogoTarjeta(context.getString(R.string.biblioteca_vacia_titulo), R.drawable.ic_t_libro, 2, panel,
                    context.getString(R.string.btn_crear_una), alCambiar,
                    context.getString(R.string.btn_cerrar), null).show();
            return;
        }
        panel.addView(ui.texto(context.getString(R.string.biblioteca_ayuda), 13, ui.e.textoSuave, false),
                ui.anchoTotal(0, 8));
        for (EfectoMatriz efecto : efectos) {
            // Static mixes show a fixed label. Animations show their repetitions and intensity ×
            // 10 as a percentage.
            String detalle = efecto.esEstatico() ? context.getString(R.string.efecto_fijo)
                    : context.getString(R.string.efecto_detalle, efecto.getRepeticiones(),
                    efecto.getIntensidad() * 10);
            // The icon tells static effects from animated ones; tapping a row plays that effect
            // and confirms it with a toast.
            panel.addView(ui.filaOpcion(efecto.esEstatico() ? R.drawable.ic_t_matriz : R.drawable.ic_t_luz, 2,
                    efecto.getNombre(), detalle,
                    false, v -> {
                        anfitrion.reproducir(co, efecto);
                        Toast.makeText(context, context.getString(R.string.reproduciendo, efecto.getNombre()), Toast.LENGTH_SHORT).show();
                    }), ui.anchoTotal(0, 8));
        }
        ui.dialogoTarjeta(context.getString(R.string.biblioteca_titulo), R.drawable.ic_t_libro, 2, panel,
                context.getString(R.string.btn_nueva), alCambiar,
                context.getString(R.string.btn_cerrar), null).show();
    }

    /**
     * Single-method interface, so Simple can be built from a lambda.
     */
    private interface AlCambiar {
        void valor(int valor, boolean desdeUsuario);
    }

    /**
     * Adapter that forwards only progress changes, with the desdeUsuario flag; touch start and
     * stop do nothing.
     */
    private static class Simple implements SeekBar.OnSeekBarChangeListener {
        private final AlCambiar accion;

        Simple(AlCambiar accion) {
            this.accion = accion;
        }

        @Override
        public void onProgressChanged(SeekBar barra, int progreso, boolean desdeUsuario) {
            accion.valor(progreso, desdeUsuario);
        }

        @Override
        public void onStartTrackingTouch(SeekBar barra) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar barra) {
        }
    }
}
