package com.misano.robotica;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Diálogos emergentes de una pieza (lista de opciones, alias, cable, velocidad y ángulo, color y luces
 * del hub). Lo elegido vuelve a quien llama a través de callbacks.
 */
public final class DialogosPieza {

    private DialogosPieza() { }

    // Una opción del menú: icono, su color, el texto, un detalle opcional y qué hacer al elegirla.
    public static final class Opcion {
        final int icono;
        final int categoria;
        final String texto;
        final String detalle;
        final Runnable alPulsar;

        public Opcion(int icono, int categoria, String texto, String detalle, Runnable alPulsar) {
            this.icono = icono;
            this.categoria = categoria;
            this.texto = texto;
            this.detalle = detalle;
            this.alPulsar = alPulsar;
        }
    }

    // Lista de opciones: al pulsar una se cierra el diálogo y se ejecuta su acción.
    public static void lista(Context ctx, String titulo, int icono, int categoria, List<Opcion> opciones) {
        final PanelUi ui = new PanelUi(ctx);
        // The dialog is created only after its rows, so the click lambdas read it through this
        // one-slot array. It is filled before show(), so no row can be tapped while the slot is
        // empty.
        final Dialog[] d = new Dialog[1];
        LinearLayout cuerpo = ui.vertical();
        for (final Opcion o : opciones) {
            cuerpo.addView(ui.filaOpcion(o.icono, o.categoria, o.texto, o.detalle, false, v -> {
                // Dismiss runs before the action, so the action can open another dialog without
                // stacking it over this one.
                d[0].dismiss();
                o.alPulsar.run();
            }), ui.anchoTotal(0, 8));
        }
        d[0] = ui.dialogoTarjeta(titulo, icono, categoria, cuerpo, null, null, ctx.getString(R.string.btn_cerrar), null);
        d[0].show();
    }

    // Alias (nombre propio) de una pieza.
    public static void alias(Context ctx, Componente c, Consumer<String> alAceptar, Runnable alCancelar) {
        final PanelUi ui = new PanelUi(ctx);
        final EditText campo = new EditText(ctx);
        campo.setHint(R.string.alias_hint);
        campo.setText(c.getAlias());
        campo.setSingleLine(true);
        campo.setTextSize(18);
        campo.setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(10));
        UiTema.campo(campo, ui.e);
        // Placed after setText so the cursor starts at the end of the current alias.
        campo.setSelection(campo.getText().length());

        final Dialog d = ui.dialogoTarjeta(ctx.getString(R.string.alias_titulo,
                Textos.nombreTipo(ctx, c.getTipo()) + " #" + c.getNumero()), Textos.icono(c.getTipo()), Textos.categoria(c.getTipo()), campo,
                ctx.getString(R.string.btn_guardar), () -> alAceptar.accept(campo.getText().toString().trim()),
                ctx.getString(R.string.btn_cancelar), alCancelar);
        // Keeps the keyboard open on show and resizes the window so the field and buttons stay
        // visible above it.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        d.show();
        // Focus is requested after show() so the keyboard attaches to this field.
        campo.requestFocus();
    }

    // Cable: elegir a qué pieza va. Llama alElegir con la pieza elegida.
    public static void cable(Context ctx, Componente origen, List<Componente> conectados, Consumer<Componente> alElegir) {
        final PanelUi ui = new PanelUi(ctx);
        final Dialog[] d = new Dialog[1];
        int categoria = Textos.categoria(origen.getTipo());
        String nombre = ctx.getString(R.string.cable_titulo, Textos.nombreComponente(ctx, origen));

        LinearLayout cuerpo = ui.vertical();
        // With no connected pieces, a notice is shown instead of rows, and only the close button
        // remains.
        if (conectados.isEmpty()) {
            cuerpo.addView(ui.texto(ctx.getString(R.string.cable_vacio), 15, ui.e.texto, false));
        }
        for (final Componente c : conectados) {
            cuerpo.addView(ui.filaOpcion(Textos.icono(c.getTipo()), Textos.categoria(c.getTipo()),
                    Textos.nombreComponente(ctx, c), null, false, v -> {
                        d[0].dismiss();
                        alElegir.accept(c);
                    }), ui.anchoTotal(0, 8));
        }
        d[0] = ui.dialogoTarjeta(nombre, R.drawable.ic_t_hub, categoria, cuerpo, null, null,
                ctx.getString(R.string.btn_cerrar), null);
        d[0].show();
    }

    // Redondea al múltiplo más cercano del salto.
    private static int redondear(int valorCrudo, int paso) {
        // Rounds half up to the nearest multiple of paso, which must be non-zero. For example, 47
        // with paso 5 gives 9.4, which rounds to 9 and returns 45. 48 gives 9.6, which returns 50.
        // With paso 1 the value is returned unchanged.
        return Math.round((float) valorCrudo / paso) * paso;
    }

    // Fila de pastillas seleccionables de igual ancho; al pulsar una la marca y avisa.
    static LinearLayout pastillas(PanelUi ui, String[] etiquetas, int inicial, IntConsumer alElegir) {
        LinearLayout fila = new LinearLayout(ui.ctx);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        final List<TextView> pastillas = new ArrayList<>();
        for (int i = 0; i < etiquetas.length; i++) {
            final int idx = i;
            // If inicial is outside 0..length-1, the row starts with no pill marked.
            TextView pastilla = ui.chip(etiquetas[i], idx == inicial);
            pastilla.setOnClickListener(v -> {
                // Marks only the tapped pill and unmarks all the others. The list is already
                // complete by the time any tap can happen.
                for (int j = 0; j < pastillas.size(); j++) ui.marcarChip(pastillas.get(j), j == idx);
                alElegir.accept(idx);
            });
            pastillas.add(pastilla);
            // Separación entre pastillas: sin margen a la izquierda de la primera ni a la derecha de la última.
            fila.addView(pastilla, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, idx == 0 ? 0 : 3, 0, idx == etiquetas.length - 1 ? 0 : 3, 0));
            ((LinearLayout.LayoutParams) pastilla.getLayoutParams()).weight = 1;
        }
        return fila;
    }

    // Velocidad + ángulo en un solo diálogo; al guardar devuelve lo elegido.
    public interface AjusteMotor { void alGuardar(int velocidad, int angulo); }

    public static void velocidadAngulo(Context ctx, Componente m, AjusteMotor alGuardar, Runnable alCancelar) {
        final PanelUi ui = new PanelUi(ctx);
        final Tema.Estilo e = ui.e;

        LinearLayout cuerpo = ui.vertical();

        // --- Velocidad ---
        cuerpo.addView(ui.etiquetaSeccion("⚡ " + ctx.getString(R.string.va_velocidad)), ui.anchoTotal(0, 0));
        final TextView tv = ui.texto("", 36, e.texto, true);
        tv.setGravity(Gravity.CENTER);
        cuerpo.addView(tv, ui.anchoTotal(0, 0));

        final SeekBar sb = new SeekBar(ctx);
        sb.setMax(100);
        // SeekBar keeps progress within 0..100. The listener is attached afterwards, so this call
        // does not repaint. The explicit pintarV.run() below paints the initial value.
        sb.setProgress(m.getVelocidad());
        cuerpo.addView(sb, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 4));

        // Salto del deslizador (libre = 1).
        final int[] pasosV = {1, 5, 10};
        final int[] pasoActual = {1};

        // The bar keeps its raw progress. Only the shown value is rounded. The save action rounds
        // the same way, so the saved number matches the label.
        Runnable pintarV = () -> tv.setText(redondear(sb.getProgress(), pasoActual[0]) + "%");
        sb.setOnSeekBarChangeListener(new Simple(progreso -> pintarV.run()));

        cuerpo.addView(ui.texto(ctx.getString(R.string.va_saltos), 12, e.textoSuave, false), ui.anchoTotal(4f, 2f));
        LinearLayout vAjustes = pastillas(ui, new String[]{ctx.getString(R.string.va_libre), "5%", "10%"}, 0, idx -> {
            pasoActual[0] = pasosV[idx];
            pintarV.run();
        });
        cuerpo.addView(vAjustes, ui.anchoTotal(0, 0));
        pintarV.run();

        // --- Ángulo ---
        cuerpo.addView(ui.etiquetaSeccion("🔄 " + ctx.getString(R.string.va_angulo)), ui.anchoTotal(20f, 0));
        cuerpo.addView(ui.texto(ctx.getString(R.string.va_angulo_ayuda), 12, e.textoSuave, false), ui.anchoTotal(0, 4f));

        final RadialAnglePickerView rueda = new RadialAnglePickerView(ctx);
        rueda.setAnguloActual(m.getAngulo());
        // Al tocar la rueda, el padre no debe interceptar el gesto.
        rueda.setOnTouchListener((vista, evento) -> {
            if (vista.getParent() != null) {
                vista.getParent().requestDisallowInterceptTouchEvent(true);
            }
            // Returning false leaves the event to the wheel itself. The listener only stops the
            // scrolling parent from stealing the drag.
            return false;
        });
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ui.dp(220), ui.dp(220));
        rlp.gravity = Gravity.CENTER_HORIZONTAL;
        cuerpo.addView(rueda, rlp);

        // Saltos de la rueda en grados (libre = 1).
        final int[] pasosR = {45, 90, 15, 1};
        String[] saltosR = {"45°", "90°", "15°", ctx.getString(R.string.va_libre)};
        cuerpo.addView(ui.texto(ctx.getString(R.string.va_saltos), 12, e.textoSuave, false), ui.anchoTotal(4f, 2f));
        LinearLayout aAjustes = pastillas(ui, saltosR, 0, idx -> rueda.setPasoIncremento(pasosR[idx]));
        cuerpo.addView(aAjustes, ui.anchoTotal(0, 0));

        ui.dialogoTarjeta(ctx.getString(R.string.va_titulo,
                Textos.nombreComponente(ctx, m)), R.drawable.ic_t_motor, 1, cuerpo,
                ctx.getString(R.string.btn_guardar),
                () -> alGuardar.alGuardar(redondear(sb.getProgress(), pasoActual[0]), rueda.getAnguloActual()),
                ctx.getString(R.string.btn_cancelar), alCancelar).show();
    }

    // Texto legible de un color de luz del hub: 0 apaga, un valor negativo es sin luz.
    private static String nombreLuz(Context ctx, int idx) {
        if (idx == 0) return ctx.getString(R.string.led_apagar);
        if (idx < 0) return ctx.getString(R.string.led_sin_luz);
        return Textos.nombreColor(ctx, idx);
    }

    // Color con el que se pinta la ficha de una luz.
    private static int fondoLuz(int idx) {
        // Zero means off and gets a dark tile. A negative value gets neutral grey. Only positive
        // values are looked up in PaletaLego.
        if (idx == 0) return Color.parseColor("#212121");
        if (idx < 0) return Color.parseColor("#BDBDBD");            // gris neutro
        return Color.parseColor(PaletaLego.hex(idx));
    }

    // Selección de colores del hub.
    public interface ColorElegido { void alElegir(int indice, String nombre); }

    public static void colorHub(Context ctx, ColorElegido alElegir) {
        final PanelUi ui = new PanelUi(ctx);
        final Dialog[] d = new Dialog[1];
        // Fichas de colores del hub.
        List<View> fichas = new ArrayList<>();
        // Colours 1 to 10 come first and "off" comes last. No negative value appears here, so "no
        // light" is never offered.
        int[] idxs = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0};
        for (final int idx : idxs) {
            String nombre = nombreLuz(ctx, idx);
            fichas.add(ui.fichaColor(nombre, fondoLuz(idx), 60f, v -> {
                d[0].dismiss();
                alElegir.alElegir(idx, nombre);
            }));
        }
        d[0] = ui.dialogoTarjeta(ctx.getString(R.string.led_titulo), R.drawable.ic_t_paleta, 2,
                ui.rejilla(fichas, 3, 8f), null, null, ctx.getString(R.string.btn_cerrar), null);
        d[0].show();
    }

    // Oyente de SeekBar que solo avisa de cada cambio de progreso.
    private static class Simple implements SeekBar.OnSeekBarChangeListener {
        private final AlCambiar accion;
        Simple(AlCambiar accion) { this.accion = accion; }
        /**
         * The user flag is ignored, so programmatic progress changes also reach the action.
         */
        @Override public void onProgressChanged(SeekBar sb, int progreso, boolean user) { accion.valor(progreso); }
        @Override public void onStartTrackingTouch(SeekBar sb) { }
        @Override public void onStopTrackingTouch(SeekBar sb) { }
    }

    private interface AlCambiar { void valor(int valor); }

    // ---- Luces del hub tras un ajuste ----
    // Modo vehículo o una luz fija; alElegir recibe la luz elegida (-1 = sin luz).
    public static void lucesTrasAjuste(Context ctx, int led, int ledSecundario, IntConsumer alElegir) {
        final PanelUi ui = new PanelUi(ctx);
        final Tema.Estilo e = ui.e;
        final Dialog[] d = new Dialog[1];

        LinearLayout cuerpo = ui.vertical();

        // Bloque destacado del modo vehículo, marcado por defecto.
        LinearLayout bloque = ui.vertical();
        bloque.setBackground(UiTema.rectangulo(ctx, Color.parseColor("#E8F5E9"), 14, 0, 0));
        bloque.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(10));
        final CheckBox vehiculo = new CheckBox(ctx);
        vehiculo.setText("🚗 " + ctx.getString(R.string.vehiculo_modo));
        vehiculo.setTextSize(16);
        vehiculo.setTextColor(Color.parseColor("#1B5E20"));
        // The box is checked before the listener exists, so no change event fires here. The
        // refrescar.run() call further down applies the initial dimmed state.
        vehiculo.setChecked(true);
        bloque.addView(vehiculo);
        bloque.addView(ui.texto(ctx.getString(R.string.vehiculo_desc), 13, Color.parseColor("#2E7D32"), false), ui.anchoTotal(2f, 0));
        cuerpo.addView(bloque, ui.anchoTotal(0, 0));

        cuerpo.addView(ui.texto(ctx.getString(R.string.luz_o_fijo), 14, e.texto, true), ui.anchoTotal(14f, 8f));

        List<View> fichas = new ArrayList<>();
        // A negative entry (-1) lets the user pick "no light" explicitly. Tiles only work with
        // vehicle mode unchecked, because refrescar disables them otherwise.
        int[] idxs = {6, 9, 8, 3, 7, 2, 1, 4, 10, 0, -1};
        for (final int idx : idxs) {
            fichas.add(ui.fichaColor(nombreLuz(ctx, idx), fondoLuz(idx), 52f, v -> {
                d[0].dismiss();
                alElegir.accept(idx);
            }));
        }
        cuerpo.addView(ui.rejilla(fichas, 3, 8f), ui.anchoTotal(0, 0));

        // Con el modo vehículo marcado, las fichas de luz fija quedan atenuadas y desactivadas.
        Runnable refrescar = () -> {
            boolean v = vehiculo.isChecked();
            for (View f : fichas) {
                f.setAlpha(v ? 0.35f : 1f);
                f.setEnabled(!v);
            }
        };
        vehiculo.setOnCheckedChangeListener((b, v) -> refrescar.run());
        refrescar.run();

        d[0] = ui.dialogoTarjeta(ctx.getString(R.string.luces_hub_titulo), R.drawable.ic_t_luz, 2, cuerpo,
                ctx.getString(R.string.vehiculo_guardar), () -> {
                    // Sin modo vehículo: sin luz. Con él: 8 si led es 0; si no, 6 o 9 según ledSecundario.
                    int elegida;
                    // Saving with vehicle mode off always yields -1, even though a tile was not
                    // tapped. For example, with vehicle mode on, led 0 gives 8, led 2 with
                    // ledSecundario 0 gives 6, and led 2 with ledSecundario -1 gives 9.
                    if (!vehiculo.isChecked()) elegida = -1;
                    else if (led == 0) elegida = 8;
                    else elegida = ledSecundario >= 0 ? 6 : 9;
                    alElegir.accept(elegida);
                }, ctx.getString(R.string.btn_omitir), () -> alElegir.accept(-1));
        d[0].show();
    }
}
