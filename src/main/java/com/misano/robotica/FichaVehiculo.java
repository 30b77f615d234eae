package com.misano.robotica;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Ficha visual para crear/editar un COCHE: representación gráfica de las dos ruedas (cómo gira cada una y si empuja hacia
 * delante o atrás), qué hace el coche y los movimientos posibles, con su velocidad y hasta cuándo.
 *
 * <p>«Probar» corre las acciones de {@link Vehiculo#acciones} para una copia de la configuración.
 *
 * <p>Cada rueda se puede ajustar por separado en el panel avanzado (↺ / ■ / ↻), y el espejo invierte el giro de la
 * rueda derecha.
 */
public final class FichaVehiculo {

    /** Lo que el anfitrión (el panel de herramientas) aporta a la ficha, sin que la ficha tenga que conocerlo. */
    public interface Anfitrion {
        /** Etiqueta corta legible de un motor. */
        String etiquetaMotor(Componente c);

        /** Corre las acciones probando y avisa al acabar. */
        void probarMotores(List<AccionRegla> acciones, Runnable alTerminar);

        /** Aborta la prueba en curso. Nada por defecto. */
        default void pararPrueba() {}

        /** 1 si los dos de la ficha están unidos, 2 si no, 0 si no se sabe. */
        default int estadoUnion(Componente izquierdo, Componente derecho) { return 0; }
    }

    /** Devolución de la ficha: el coche definitivo. */
    public interface Resultado {
        void alAceptar(Vehiculo.Config coche);
    }

    private static final int VERDE = Color.parseColor("#1E8E3E");
    private static final int ROJO = Color.parseColor("#D93025");
    private static final int GRIS = Color.parseColor("#8A93A8");

    private final Context ctx;
    private final PanelUi ui;
    private final Tema.Estilo estilo;
    private final Anfitrion host;
    private final Vehiculo.Config config;

    private boolean probando = false;
    private boolean avisoMostrado = false; // el aviso previo a probar se da una vez por ficha
    private TextView btnProbar;
    private LinearLayout seccionMov;
    private LinearLayout avanzado;
    private TextView etiquetaIzq, etiquetaDer, tvUnion;
    private CheckBox cbEspejo;

    // DIBUJO DE LAS RUEDAS: glifo grande + color de su empuje (verde delante, rojo atrás, gris parada).
    private TextView glifoIzq, glifoDer, tvCoche;
    private TextView letraIzq, letraDer; // la etiqueta de cada motor en su caja
    private final List<TextView> losetas = new ArrayList<>();

    // MOVIMIENTO: velocidad y hasta cuándo, en rejilla.
    private TextView tvVel, tvResumen;
    private final List<TextView> chipsHasta = new ArrayList<>();

    // AVANZADO: el giro de cada rueda por separado (↺ / ■ / ↻).
    private final TextView[] chipsIzq = new TextView[3], chipsDer = new TextView[3];

    private FichaVehiculo(Context ctx, Anfitrion host, Vehiculo.Config inicial) {
        this.ctx = ctx;
        this.ui = new PanelUi(ctx);
        this.estilo = ui.e;
        this.host = host;
        // The dialog edits its own copia() of the initial config, so the caller's object is left
        // as it was, even on cancel.
        this.config = inicial.copia();
        // El ángulo guardado se ajusta al más cercano de los disponibles.
        int mejor = 0;
        // Snaps the saved angle to the closest entry of ANGULOS. Only a strictly smaller gap
        // replaces the current choice, so on a tie the earlier candidate wins. With entries 90 and
        // 180, a saved 130 becomes 90. Because the search starts at 0, an angle of 0 is always
        // kept.
        for (int a : Vehiculo.ANGULOS) if (Math.abs(a - config.angulo) < Math.abs(mejor - config.angulo)) mejor = a;
        config.angulo = mejor;
    }

    /** Abre la ficha (añadir con {@code nuevo=true}, editar con {@code false}). Si {@code alTituloBoton} no es null,
     * se añade un chip con el texto {@code idTituloBoton} que cierra la ficha y lo ejecuta. */
    public static void mostrar(Context ctx, Anfitrion host, Vehiculo.Config inicial,
                               boolean nuevo, int idTituloBoton, Runnable alTituloBoton, Resultado res) {
        new FichaVehiculo(ctx, host, inicial).abrir(nuevo, idTituloBoton, alTituloBoton, res);
    }

    private void abrir(boolean nuevo, int idTituloBoton, Runnable alTituloBoton, Resultado res) {
        LinearLayout raiz = ui.vertical();

        // Vista con las DOS ruedas y los dos motores; debajo, una nota centrada.
        raiz.addView(dibujo(), ui.anchoTotal(0, 0));
        TextView nota = ui.texto(ctx.getString(R.string.veh_visto_fuera), 12, estilo.textoSuave, false);
        nota.setGravity(Gravity.CENTER);
        raiz.addView(nota, ui.anchoTotal(6, 0));

        // Intercambiar los motores izquierdo y derecho.
        TextView toggle = ui.chip("⇄ " + ctx.getString(R.string.veh_intercambiar), false);
        toggle.setOnClickListener(v -> { config.intercambiar(); refrescar(); });
        raiz.addView(toggle, ui.anchoTotal(8, 0));

        raiz.addView(ui.texto(ctx.getString(R.string.veh_punto_ayuda), 12, estilo.textoSuave, false),
                ui.anchoTotal(4, 0));

        tvCoche = ui.texto("", 16, estilo.texto, true); tvCoche.setGravity(Gravity.CENTER);
        raiz.addView(tvCoche, ui.anchoTotal(10, 8));

        // MOVIMIENTO: una loseta por movimiento, con lo que hace cada motor.
        List<View> losetasV = new ArrayList<>();
        for (String mv : Vehiculo.MOVIMIENTOS) {
            TextView loseta = ui.chip("", false);
            loseta.setOnClickListener(v -> { config.movimiento = mv; refrescar(); });
            losetas.add(loseta); losetasV.add(loseta);
        }
        raiz.addView(ui.rejilla(losetasV, 2, 8), ui.anchoTotal(0, 0));

        // Velocidad y «hasta cuándo» (se ocultan con el movimiento de parada)
        seccionMov = ui.vertical();
        tvVel = ui.texto("", 15, estilo.texto, true);
        seccionMov.addView(tvVel, ui.anchoTotal(14, 0));
        SeekBar sb = new SeekBar(ctx);
        sb.setMax(19);
        // Inverse of the listener's mapping, clamped to the bar's 0..19 range. Integer division
        // means a speed of 47 shows at step 8, the 45 position, but config keeps 47 until the bar
        // is moved.
        sb.setProgress(Math.max(0, Math.min(19, config.velocidad / 5 - 1)));
        // Step p maps to speed (p + 1) * 5, so the 0..19 range covers 5..100 in steps of 5. Barra
        // ignores changes made from code, so setProgress never rewrites the speed.
        sb.setOnSeekBarChangeListener(new Barra(p -> { config.velocidad = (p + 1) * 5; refrescar(); }));
        seccionMov.addView(sb, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 4));

        seccionMov.addView(ui.texto(ctx.getString(R.string.veh_hasta), 15, estilo.texto, true),
                ui.anchoTotal(6, 4));
        List<View> hastaV = new ArrayList<>();
        for (int a : Vehiculo.ANGULOS) {
            String rotulo = (a == 0) ? ctx.getString(R.string.veh_siempre) : Vehiculo.textoHasta(ctx, a);
            TextView chip = ui.chip(rotulo, false);
            chip.setOnClickListener(v -> { config.angulo = a; refrescar(); });
            chipsHasta.add(chip); hastaV.add(chip);
        }
        seccionMov.addView(ui.rejilla(hastaV, 2, 8), ui.anchoTotal(0, 0));
        raiz.addView(seccionMov, ui.anchoTotal(0, 0));

        tvResumen = ui.texto("", 13, estilo.textoSuave, false);
        raiz.addView(tvResumen, ui.anchoTotal(12, 0));

        // PRUEBA + AVANZADO
        LinearLayout fila = ui.horizontal();
        btnProbar = ui.boton("▶ " + ctx.getString(R.string.veh_probar), estilo.botonSecundario,
                estilo.textoBotonSecundario, estilo.botonSecundario == Color.WHITE);
        btnProbar.setOnClickListener(v -> probar());
        fila.addView(btnProbar, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 6, 0));
        ((LinearLayout.LayoutParams) btnProbar.getLayoutParams()).weight = 1;

        TextView btnAvanzado = ui.boton("⚙ " + ctx.getString(R.string.veh_cada_motor), estilo.botonSecundario,
                estilo.textoBotonSecundario, estilo.botonSecundario == Color.WHITE);
        btnAvanzado.setOnClickListener(v -> avanzado.setVisibility(avanzado.getVisibility() == View.VISIBLE
                ? View.GONE : View.VISIBLE));
        fila.addView(btnAvanzado, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 6, 0, 0, 0));
        ((LinearLayout.LayoutParams) btnAvanzado.getLayoutParams()).weight = 1;
        raiz.addView(fila, ui.anchoTotal(14, 0));

        // ¿Están los dos motores unidos? Solo se muestra si el anfitrión lo sabe.
        tvUnion = ui.texto("", 12, estilo.textoSuave, false);
        raiz.addView(tvUnion, ui.anchoTotal(8, 0));
        // Only works once tvUnion has been created just above.
        refrescarUnion();

        // AVANZADO (cada motor por aparte y el espejo), oculto al abrir.
        avanzado = panelAvanzado();
        avanzado.setVisibility(View.GONE);
        raiz.addView(avanzado, ui.anchoTotal(10, 0));

        // The array lets the chip's lambda reach the dialog, which is only built further down
        // after the chip exists.
        final Dialog[] holder = new Dialog[1];
        if (alTituloBoton != null) {
            TextView irTitulo = ui.chip(ctx.getString(idTituloBoton), false);
            // Dismissing here also fires the dismiss listener, which stops any running test before
            // alTituloBoton runs.
            irTitulo.setOnClickListener(v -> { holder[0].dismiss(); alTituloBoton.run(); });
            raiz.addView(irTitulo, ui.anchoTotal(12, 0));
        }

        // Pintado inicial antes de mostrar.
        refrescar();

        // The title icon follows the left motor's type as it is when the dialog opens. On accept,
        // a fresh copia() is handed out, so later edits in this dialog don't change what the
        // caller received.
        holder[0] = ui.dialogoTarjeta(ctx.getString(R.string.veh_titulo), Textos.icono(config.izquierdo.getTipo()),
                1, raiz,
                ctx.getString(nuevo ? R.string.veh_anadir : R.string.btn_guardar),
                () -> res.alAceptar(config.copia()), ctx.getString(R.string.btn_cancelar), null);
        // Closing the dialog in any way while a test is running stops the motors.
        holder[0].setOnDismissListener(d -> { if (probando) { probando = false; host.pararPrueba(); } });
        holder[0].show();
    }

    // DIBUJO: rueda izquierda, motor izquierdo, motor derecho y rueda derecha, en fila.
    private View dibujo() {
        LinearLayout medio = ui.horizontal();
        medio.setGravity(Gravity.CENTER);
        // getChildAt(0) is the glyph because rueda() adds it as its only child.
        FrameLayout ruedaIzq = rueda(); glifoIzq = (TextView) ruedaIzq.getChildAt(0);
        FrameLayout ruedaDer = rueda(); glifoDer = (TextView) ruedaDer.getChildAt(0);
        // In motor(), the label is added before the black mark, so child 0 is the label.
        FrameLayout motorIzq = motor(true); letraIzq = (TextView) motorIzq.getChildAt(0);
        FrameLayout motorDer = motor(false); letraDer = (TextView) motorDer.getChildAt(0);
        medio.addView(ruedaIzq, ui.lp(ui.dp(64), ui.dp(64), 0, 0, 0, 0));
        medio.addView(motorIzq, ui.lp(ui.dp(52), ui.dp(72), 6, 0, 2, 0));
        medio.addView(motorDer, ui.lp(ui.dp(52), ui.dp(72), 2, 0, 6, 0));
        medio.addView(ruedaDer, ui.lp(ui.dp(64), ui.dp(64), 0, 0, 0, 0));
        return medio;
    }

    /** La caja del motor con su etiqueta y una marca negra en la esquina superior exterior. */
    private FrameLayout motor(boolean izquierda) {
        FrameLayout motor = new FrameLayout(ctx);
        motor.setBackground(UiTema.rectangulo(ctx, estilo.circuloIcono[1],
                8, 2, estilo.colorIcono[1]));
        TextView letra = ui.texto("", 22, estilo.colorIcono[1], true);
        letra.setGravity(Gravity.CENTER);
        motor.addView(letra, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        View hueco = new View(ctx);
        hueco.setBackground(UiTema.rectangulo(ctx, Color.BLACK, 6, 0, 0));
        FrameLayout.LayoutParams lHueco = new FrameLayout.LayoutParams(ui.dp(12), ui.dp(12),
                Gravity.RIGHT | Gravity.TOP);
        // The mark sits on the outer top corner: left for the left motor, right for the right one.
        if (izquierda) lHueco.gravity = Gravity.LEFT | Gravity.TOP;
        lHueco.setMargins(ui.dp(6), ui.dp(6), ui.dp(6), 0);
        motor.addView(hueco, lHueco);
        return motor;
    }

    /** La rueda: un aro con su glifo grande en el centro. */
    private FrameLayout rueda() {
        FrameLayout aro = new FrameLayout(ctx);
        aro.setBackground(UiTema.rectangulo(ctx, Color.WHITE, 32, 3, Color.parseColor("#B8BECC")));
        TextView glifo = ui.texto("", 38, GRIS, true);
        glifo.setGravity(Gravity.CENTER);
        aro.addView(glifo, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        return aro;
    }

    // ── AVANZADO: el mapa de los motores ───────────────────────────────────────

    private LinearLayout panelAvanzado() {
        LinearLayout a = ui.vertical();
        a.setPadding(ui.dp(10), ui.dp(8), ui.dp(10), ui.dp(10));
        a.setBackground(UiTema.rectangulo(ctx, Color.parseColor("#F3F4F8"), 14, 0, 0));

        // GIRO LIBRE: para cada rueda, su etiqueta y una fila de tres chips (↺ / ■ / ↻).
        a.addView(etiquetaIzq = ui.texto("", 14, estilo.texto, true), ui.anchoTotal(0, 4));
        a.addView(filaGiros(chipsIzq, true), ui.anchoTotal(0, 8));
        a.addView(etiquetaDer = ui.texto("", 14, estilo.texto, true), ui.anchoTotal(0, 4));
        a.addView(filaGiros(chipsDer, false), ui.anchoTotal(0, 4));
        a.addView(ui.texto(ctx.getString(R.string.veh_leyenda_giros), 12, estilo.textoSuave, false),
                ui.anchoTotal(2, 8));

        // ESPEJO: casilla ligada a config.espejo.
        cbEspejo = new CheckBox(ctx);
        cbEspejo.setText(R.string.veh_espejo);
        cbEspejo.setTextColor(estilo.texto);
        cbEspejo.setTextSize(14);
        cbEspejo.setChecked(config.espejo);
        // Returns early when the box already matches config. That way the setChecked call in
        // refrescar doesn't trigger a second refresh.
        cbEspejo.setOnCheckedChangeListener((b, marcado) -> {
            if (config.espejo == marcado) return;
            config.espejo = marcado;
            refrescar();
        });
        a.addView(cbEspejo, ui.anchoTotal(0, 0));
        a.addView(ui.texto(ctx.getString(R.string.veh_espejo_ayuda), 12, estilo.textoSuave, false),
                ui.anchoTotal(0, 0));
        return a;
    }

    /** La hilera de tres botones de una rueda (giro -1 / 0 / 1). */
    private LinearLayout filaGiros(TextView[] destino, boolean izquierda) {
        LinearLayout fila = ui.horizontal();
        final int[] vals = {-1, 0, 1};
        final String[] glifos = {"↺", "■", "↻"};
        for (int i = 0; i < 3; i++) {
            final int g = vals[i];
            TextView chip = ui.chip(glifos[i], false);
            chip.setTextSize(22);
            chip.setOnClickListener(v -> {
                // Runs on every click, before the chosen wheel's value is written.
                config.pasarALibre();
                // The chip at index i stores giro i - 1. refrescar relies on the same mapping to
                // mark chips.
                if (izquierda) config.libreIzq = g; else config.libreDer = g;
                refrescar();
            });
            destino[i] = chip;
            fila.addView(chip, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT,
                    i == 0 ? 0 : 4, 0, i == 2 ? 0 : 4, 0));
            ((LinearLayout.LayoutParams) chip.getLayoutParams()).weight = 1;
        }
        return fila;
    }

    /** Pinta UN glifo de rueda con su color (verde delante, rojo atrás, gris sin empuje). */
    private void pintarRueda(TextView cara, int dir, int empuje) {
        cara.setText(Vehiculo.glifo(dir));
        // dir decides the glyph and its size, while empuje alone decides the colour. A spinning
        // wheel with zero push is drawn large but grey.
        cara.setTextSize(dir == 0 ? 24 : 38); // la parada se dibuja más pequeña
        cara.setTextColor(empuje > 0 ? VERDE : empuje < 0 ? ROJO : GRIS);
    }

    // ── ACTUALIZAR TODO DE CARA AL MODELO ──────────────────────────────────────

    private void refrescar() {
        int izq = config.giroIzquierdo(), der = config.giroDerecho();
        int fIzq = config.efectoRuedaIzq(), fDer = config.efectoRuedaDer();

        // DIBUJO: cada rueda con su glifo, su color y la etiqueta de su motor; debajo, qué hace el coche.
        String nIzq = ctx.getString(R.string.veh_motor_n, host.etiquetaMotor(config.izquierdo));
        String nDer = ctx.getString(R.string.veh_motor_n, host.etiquetaMotor(config.derecho));
        pintarRueda(glifoIzq, izq, fIzq);
        pintarRueda(glifoDer, der, fDer);
        letraIzq.setText(host.etiquetaMotor(config.izquierdo));
        letraDer.setText(host.etiquetaMotor(config.derecho));
        tvCoche.setText("🚗 " + Vehiculo.queHaceElCoche(ctx, fIzq, fDer));

        // Losetas MOVIMIENTO: nombre del movimiento y el giro de cada motor en él.
        for (int i = 0; i < Vehiculo.MOVIMIENTOS.length; i++) {
            String mv = Vehiculo.MOVIMIENTOS[i];
            // Only the right wheel's glyph depends on espejo. The left one comes from the movement
            // alone.
            String ruedas = host.etiquetaMotor(config.izquierdo) + " " + Vehiculo.glifo(Vehiculo.giroIzq(Vehiculo.ruedaIzq(mv)))
                    + "   " + host.etiquetaMotor(config.derecho) + " " + Vehiculo.glifo(Vehiculo.giroDer(Vehiculo.ruedaDer(mv), config.espejo));
            TextView b = losetas.get(i);
            b.setText(Vehiculo.nombreMovimiento(ctx, mv) + "\n" + ruedas);
            // The tile list and MOVIMIENTOS share the same order, so index i refers to the same
            // movement in both.
            ui.marcarChip(b, mv.equals(config.movimiento));
        }

        // Velocidad y «hasta» se ocultan con el movimiento de parada.
        seccionMov.setVisibility(!"PA".equals(config.movimiento) ? View.VISIBLE : View.GONE);
        tvVel.setText(ctx.getString(R.string.motor_velocidad, config.velocidad));
        // Chips were created in ANGULOS order, so index i matches ANGULOS[i]. If the angle isn't
        // in the list, no chip is marked.
        for (int i = 0; i < chipsHasta.size(); i++) ui.marcarChip(chipsHasta.get(i), Vehiculo.ANGULOS[i] == config.angulo);

        // Avanzado: nombre de cada motor y el chip de su giro actual marcado.
        etiquetaIzq.setText(nIzq);
        etiquetaDer.setText(nDer);
        for (int i = 0; i < 3; i++) {
            // Index 0, 1, 2 stands for giro -1, 0, 1, the same mapping as in filaGiros.
            ui.marcarChip(chipsIzq[i], (i - 1) == izq);
            ui.marcarChip(chipsDer[i], (i - 1) == der);
        }
        // Only writes when the values differ. The listener returns early on equal values in any
        // case.
        if (cbEspejo.isChecked() != config.espejo) cbEspejo.setChecked(config.espejo);

        // El resumen en letras: «motor: glifo giro» por cada rueda.
        StringBuilder s = new StringBuilder();
        s.append(nIzq).append(": ").append(Vehiculo.glifo(izq)).append(' ').append(Vehiculo.nombreGiro(ctx, izq)).append('\n');
        s.append(nDer).append(": ").append(Vehiculo.glifo(der)).append(' ').append(Vehiculo.nombreGiro(ctx, der));
        // Con las dos ruedas en marcha, se indica si giran igual o al revés.
        if (izq != 0 && der != 0) {
            s.append('\n').append(ctx.getString(izq == der ? R.string.veh_giran_igual : R.string.veh_giran_reves));
        }
        tvResumen.setText(s.toString());
    }

    // ── PROBAR ─────────────────────────────────────────────────────────────────

    private void probar() {
        // While a test is running, the same button acts as stop.
        if (probando) {       // segunda pulsación: parar la prueba en curso
            host.pararPrueba();
            finDeLaPrueba();
            return;
        }
        // Both motors must be online. Otherwise there is only a toast and no test.
        if (!config.izquierdo.isEnLinea() || !config.derecho.isEnLinea()) {
            Toast.makeText(ctx, R.string.veh_prueba_sin_conexion, Toast.LENGTH_LONG).show();
            return;
        }
        // The warning is marked as shown before the user answers, so cancelling it still skips it
        // on the next press.
        if (!avisoMostrado) { // el aviso previo se da una sola vez
            avisoMostrado = true;
            ui.dialogoTarjeta(ctx.getString(R.string.veh_probar_titulo), Textos.icono(config.izquierdo.getTipo()),
                    1,
                    ui.texto(ctx.getString(R.string.veh_probar_msg), 15, estilo.texto, false),
                    ctx.getString(R.string.veh_probar), this::lanzarPrueba,
                    ctx.getString(R.string.btn_cancelar), null).show();
        } else lanzarPrueba();
    }

    private void lanzarPrueba() {
        // The test runs a snapshot, so edits made during it don't change what is being tested.
        // mvProbado keeps the question tied to the movement actually tested.
        Vehiculo.Config c = config.copia();
        final String mvProbado = c.movimiento;
        probando = true;
        btnProbar.setText("■ " + ctx.getString(R.string.veh_parar));
        host.probarMotores(Vehiculo.acciones(c, Vehiculo.nuevoGrupo()), () -> {
            finDeLaPrueba();
            // Only "AV" and "RE" lead to the follow-up question. Every other movement just shows a
            // toast.
            if (!"AV".equals(mvProbado) && !"RE".equals(mvProbado)) {
                Toast.makeText(ctx, R.string.veh_prueba_hecha, Toast.LENGTH_LONG).show();
                return;
            }
            preguntarResultado("RE".equals(mvProbado)); // avanzar/retroceder: se pregunta qué hizo
        });
    }

    private void finDeLaPrueba() {
        probando = false;
        btnProbar.setText("▶ " + ctx.getString(R.string.veh_probar));
        refrescarUnion();
    }

    /** Pinta si los dos motores están unidos; oculto si no se sabe. */
    private void refrescarUnion() {
        int u = host.estadoUnion(config.izquierdo, config.derecho);
        tvUnion.setText(u == 1 ? ctx.getString(R.string.veh_union_si)
                : (u == 2 ? ctx.getString(R.string.veh_union_no) : ""));
        tvUnion.setVisibility(u == 0 ? View.GONE : View.VISIBLE);
    }

    /** Tras probar avanzar o retroceder, pregunta qué hizo el robot: según la respuesta se invierte el avance,
     * se conmuta el espejo o no se cambia nada. La opción esperada para el movimiento probado va en segundo lugar. */
    private void preguntarResultado(boolean eraAtras) {
        final Dialog[] holder = new Dialog[1];
        LinearLayout c = ui.vertical();
        int ico = Textos.icono(config.izquierdo.getTipo());

        // If the robot went forward when a reverse was tested, the invertido flag is toggled. The
        // same happens with back on a forward test. A matching answer changes nothing.
        View recto = ui.filaOpcion(ico, 1,
                        (eraAtras ? "⬆️ " : "✅ ") + ctx.getString(R.string.veh_hizo_recto), null, false,
                v -> { holder[0].dismiss();
                    if (eraAtras) { config.invertido = !config.invertido; refrescar();
                        Toast.makeText(ctx, R.string.veh_ok_atras, Toast.LENGTH_LONG).show(); }
                    else Toast.makeText(ctx, R.string.veh_ok_recto, Toast.LENGTH_LONG).show(); });
        View atras = ui.filaOpcion(ico, 1,
                        (eraAtras ? "✅ " : "⬇️ ") + ctx.getString(R.string.veh_hizo_atras), null, false,
                v -> { holder[0].dismiss();
                    if (eraAtras) Toast.makeText(ctx, R.string.veh_ok_recto, Toast.LENGTH_LONG).show();
                    else { config.invertido = !config.invertido; refrescar();
                        Toast.makeText(ctx, R.string.veh_ok_atras, Toast.LENGTH_LONG).show(); } });
        // The option marked ✅, the one matching the tested movement, is always added first.
        c.addView(eraAtras ? atras : recto, ui.anchoTotal(0, 8));
        c.addView(eraAtras ? recto : atras, ui.anchoTotal(0, 8));
        c.addView(ui.filaOpcion(ico, 1, "🔄 " + ctx.getString(R.string.veh_hizo_giro), null, false,
                v -> { holder[0].dismiss(); config.espejo = !config.espejo; refrescar();
                    Toast.makeText(ctx, R.string.veh_ok_giro, Toast.LENGTH_LONG).show(); }),
                ui.anchoTotal(0, 8));
        c.addView(ui.filaOpcion(ico, 1, "❓ " + ctx.getString(R.string.veh_hizo_nada), null, false,
                        v -> { holder[0].dismiss();
                        Toast.makeText(ctx, R.string.veh_ok_nada, Toast.LENGTH_LONG).show(); }),
                ui.anchoTotal(0, 0));

        // There is no accept button. Only the option rows and cancel close it, and cancel leaves
        // config unchanged.
        holder[0] = ui.dialogoTarjeta(ctx.getString(R.string.veh_que_hizo), ico, 1,
                c, null, null, ctx.getString(R.string.btn_cancelar), null);
        holder[0].show();
    }

    /** Oyente para SeekBars que solo atiende los cambios hechos por el usuario. */
    private static final class Barra implements SeekBar.OnSeekBarChangeListener {
        private final AlCambiar accion;
        Barra(AlCambiar accion) { this.accion = accion; }

        /**
         * delUsuario is false for changes made with setProgress, so only the user's dragging
         * reaches accion.
         */
        @Override public void onProgressChanged(SeekBar s, int v, boolean delUsuario) { if (delUsuario) accion.valor(v); }
        @Override public void onStartTrackingTouch(SeekBar s) {}
        @Override public void onStopTrackingTouch(SeekBar s) {}
    }

    private interface AlCambiar { void valor(int valor); }
}
