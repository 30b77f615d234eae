/*
 * Shows one component in a full-screen dialog: a fixed header with a back action and, below it, a
 * scrollable column that is rebuilt from scratch on open and after a rule is deleted. The column
 * holds the component's card, its rules when it produces data, the eye actions that other
 * components' rules aim at it, its settings buttons and a remove button. Almost every button
 * dismisses the dialog first and then hands the component to the Anfitrion. Deleting a rule is the
 * only step that changes data here: it removes the rule from the component's own list and redraws.
 * The dialog field is set in abrir before any listener can run.
 */
package com.misano.robotica;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

/**
 * Ficha de una pieza a pantalla completa: título y retroceso fijos, el
 * contenido desplazable abajo.
 *
 * <p>Las reglas son las de la propia pieza ({@link ReglaAccion}): la ficha
 * las muestra y las borra allí, sin copia.
 */
public final class FichaPieza {

    /** Lo que la pantalla no es capaz de hacer por sí misma. */
    public interface Anfitrion {
        /** La lectura actual de un sensor. */
        String lectura(Componente c);
        /** Subtítulo de la cabecera de la ficha. */
        String detalle(Componente c);
        /** Centímetros por paso de un Sensor de Distancia. */
        int cmPorPasoDistancia(Componente c);
        /** Si la pieza tiene ojos. */
        boolean tieneOjos(Componente c);
        /** Todos los componentes, para buscar las reglas cuyos ojos van a esta pieza. */
        List<Componente> componentes();

        /**
         * Edit and remove buttons call these only after the sheet is dismissed; the index is the
         * rule's position in c.getReglas() when the sheet was built.
         */
        void nuevaRegla(Componente c);
        void editarRegla(Componente c, int indice);
        /** Quita la pieza del lienzo. */
        void quitar(Componente c);
        /** Avisa de que las reglas han cambiado. */
        void reglasCambiadas();

        /**
         * Each of these settings callbacks is reached through botonAjuste, so the sheet is always
         * closed before it runs.
         */
        void velocidadAngulo(Componente c);
        void menuMatriz(Componente c);
        void opcionesHub(Componente c);
        void apodo(Componente c);
        void cable(Componente c);
    }

    private final Context ctx;
    private final Anfitrion anfitrion;
    /**
     * The rule list read from this component is the one that confirmarQuitarRegla changes
     * directly.
     */
    private final Componente c;
    private final PanelUi ui;
    private final Tema.Estilo e;
    /**
     * Read once in the constructor, so every es* check sees the type the component had when the
     * sheet opened.
     */
    private final String tipo;

    /**
     * Listeners read this field when they fire, which is why the header lambda in abrir can use it
     * before it is assigned.
     */
    private Dialog dialogo;
    private LinearLayout contenido;

    private FichaPieza(Context ctx, Anfitrion anfitrion, Componente c) {
        this.ctx = ctx;
        this.anfitrion = anfitrion;
        this.c = c;
        this.ui = new PanelUi(ctx);
        this.e = ui.e;
        this.tipo = c.getTipo();
    }

    /**
     * Each call builds a new sheet, and no reference to it is kept outside the dialog's listeners.
     */
    public static void mostrar(Context ctx, Anfitrion anfitrion, Componente c) {
        new FichaPieza(ctx, anfitrion, c).abrir();
    }

    private boolean esHub() { return tipo.contains("Hub"); }
    private boolean esMotor() { return tipo.contains("Motor"); }
    /**
     * These are case-sensitive substring tests, so one type can match several of them; filaAjustes
     * tests motor, then matrix, then hub, so a type containing both "Hub" and "LED" gets only the
     * matrix button.
     */
    private boolean esMatriz() { return tipo.contains("Matriz") || tipo.contains("LED") || tipo.contains("Led"); }
    private boolean esDistancia() { return tipo.contains("Distancia"); }
    /** Hub Essential o Prime, los que dan lecturas de inclinación. */
    private boolean esHubConInclinacion() {
        return esHub() && (tipo.contains("Essential") || tipo.contains("Prime"));
    }
    /**
     * Controls whether the card shows a live reading and whether the rules section is drawn.
     */
    private boolean emiteDatos() { return tipo.contains("Sensor") || esHubConInclinacion(); }

    /**
     * Centímetros por paso del componente: los del anfitrión para un sensor
     * de distancia, 1 para todo lo demás.
     */
    private int cmPaso(Componente c) {
        // Uses the parameter, not the field, so filaOjos can format conditions with the scale of
        // the rule's own source component.
        if (c.getTipo().contains("Distancia")) return anfitrion.cmPorPasoDistancia(c);
        return 1;
    }

    private void abrir() {
        LinearLayout raiz = ui.vertical();
        raiz.addView(ui.cabeceraPantalla(Textos.nombreComponente(ctx, c), anfitrion.detalle(c), b -> dialogo.dismiss()),
                ui.anchoTotal(0, 0));

        ScrollView cajon = new ScrollView(ctx);
        contenido = ui.vertical();
        contenido.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(20));
        cajon.addView(contenido);
        // A height of 0 with weight 1 lets the scroll view take the space left below the header,
        // so the header stays fixed while the content scrolls.
        raiz.addView(cajon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        dialogo = ui.pantallaCompleta(raiz, () -> dialogo.dismiss());
        // The content is filled before show so the first frame is complete.
        reconstruir();
        dialogo.show();
    }

    /** Reconstruye todo el contenido. Se llama al abrir y tras cada cambio. */
    private void reconstruir() {
        // Without this clear, every rebuild would add a second copy of each block.
        contenido.removeAllViews();

        contenido.addView(bloquePieza(), ui.anchoTotal(0, 12));

        if (emiteDatos()) {
            contenido.addView(ui.etiquetaSeccion(ctx.getString(R.string.reglas_titulo)), ui.anchoTotal(6, 6));

            List<ReglaAccion> reglas = c.getReglas();
            // An empty list still gets the "new rule" button below; only the placeholder text
            // replaces the cards.
            if (reglas.isEmpty()) {
                contenido.addView(ui.texto(ctx.getString(R.string.reglas_vacio), 14, e.textoSuave, false),
                        ui.anchoTotal(0, 8));
            }
            for (int i = 0; i < c.getReglas().size(); i++) {
                contenido.addView(bloqueRegla(i), ui.anchoTotal(0, 10));
            }

            TextView nueva = ui.botonGrande(ctx.getString(R.string.btn_nueva_regla), R.drawable.ic_t_mas, e.anadir, e.textoSobreAccion);
            // The dialog is closed before the host starts creating the rule, so the sheet is not
            // left open behind the editor.
            nueva.setOnClickListener(b -> {
                dialogo.dismiss();
                anfitrion.nuevaRegla(c);
            });
            contenido.addView(nueva, ui.anchoTotal(4, 14));
        }

        if (anfitrion.tieneOjos(c)) {
            contenido.addView(bloqueOjos(), ui.anchoTotal(4, 14));
        }
        contenido.addView(filaAjustes(), ui.anchoTotal(4, 0));

        TextView quitar = ui.boton(ctx.getString(R.string.btn_quitar_lienzo), e.parar, e.textoSobreAccion, false);
        quitar.setOnClickListener(b -> {
            dialogo.dismiss();
            anfitrion.quitar(c);
        });
        contenido.addView(quitar, ui.anchoTotal(22, 0));
    }

    /** La pieza y, si es de distancia, una nota con sus centímetros por paso. */
    private View bloquePieza() {
        String cuerpo;
        if (emiteDatos()) {
            // Data-producing pieces show the host's reading, motors show their speed and angle,
            // and anything else shows only its type name.
            cuerpo = ctx.getString(R.string.ficha_lectura, anfitrion.lectura(c));
        } else if (esMotor()) {
            cuerpo = ctx.getString(R.string.ficha_motor, c.getVelocidad(), c.getAngulo());
        } else {
            cuerpo = Textos.nombreTipo(ctx, tipo);
        }
        PanelUi.Bloque b = ui.bloque(Textos.categoria(tipo), cuerpo, Textos.icono(tipo), null);
        if (esDistancia()) {
            int cm = anfitrion.cmPorPasoDistancia(c);
            String t;
            // The eyes message comes first. Without eyes, a scale above 1 shows the number; for
            // example, cm = 1 falls through to dist_sencillo.
            if (anfitrion.tieneOjos(c)) {
                t = ctx.getString(R.string.dist_con_ojos, cm);
            } else {
                t = cm > 1
                        ? ctx.getString(R.string.dist_sin_ojos, cm)
                        : ctx.getString(R.string.dist_sencillo);
            }
            b.cuerpo.addView(ui.texto(t, 14, e.texto, false));
        } else {
            // Pieces that are not distance sensors get no extra note, so the empty body is removed
            // and the card keeps only its header.
            b.raiz.removeView(b.cuerpo);
        }
        return b.raiz;
    }

    private View bloqueRegla(int indice) {
        // The index is captured by both the edit and the delete listeners, so it must still match
        // the list when they fire.
        ReglaAccion r = c.getReglas().get(indice);
        PanelUi.Bloque b = ui.bloque(0,
                ctx.getString(R.string.regla_numero, indice + 1),
                R.drawable.ic_t_libro,
                v -> confirmarQuitarRegla(indice));

        b.cuerpo.addView(ui.etiquetaSeccion(ctx.getString(R.string.cuando)));
        b.cuerpo.addView(ui.texto(TextosRegla.condicion(ctx, r.getTipoCondicion(),
                r.getValorMin(), r.getValorMax(), cmPaso(c)), 16, e.texto, true),
                ui.anchoTotal(2, 0));
        b.cuerpo.addView(ui.etiquetaSeccion(ctx.getString(R.string.entonces)), ui.anchoTotal(10, 0));
        b.cuerpo.addView(ui.texto(TextosRegla.acciones(ctx, r), 15, e.texto, false), ui.anchoTotal(2, 0));

        TextView editar = ui.chip(ctx.getString(R.string.btn_editar), false);
        editar.setOnClickListener(v -> editar(c, indice));
        LinearLayout.LayoutParams lp = ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 10, 0, 0);
        lp.gravity = Gravity.END;
        b.cuerpo.addView(editar, lp);

        // Tocar la tarjeta también edita.
        b.raiz.setClickable(true);
        // The whole card and the chip lead to the same edit.
        b.raiz.setOnClickListener(v -> editar(c, indice));
        return b.raiz;
    }

    /** Editar cierra la ficha y pasa la regla al anfitrión. */
    private void editar(Componente c, int i) {
        dialogo.dismiss();
        anfitrion.editarRegla(c, i);
    }

    private void confirmarQuitarRegla(int indice) {
        new AlertDialog.Builder(ctx)
                .setTitle(ctx.getString(R.string.confirmar_quitar_titulo,
                        ctx.getString(R.string.regla_numero, indice + 1)))
                .setPositiveButton(R.string.btn_quitar, (dlg, w) -> {
                    // The bounds check skips the removal if the list shrank after the card was
                    // drawn. The host is still told and the content rebuilt, which renumbers the
                    // remaining cards.
                    if (indice >= 0 && indice < c.getReglas().size()) c.getReglas().remove(indice);
                    anfitrion.reglasCambiadas();
                    reconstruir();
                })
                .setNegativeButton(R.string.btn_cancelar, null)
                .show();
    }

    /**
     * Las acciones de ojos de todas las reglas de todos los componentes que
     * tienen esta pieza de destino, una fila por acción.
     */
    private View bloqueOjos() {
        PanelUi.Bloque b = ui.bloque(2, ctx.getString(R.string.ojos_reglas_titulo), R.drawable.ic_t_ojos, null);
        // n counts the matching actions found: it drops the top margin on the first row and
        // decides whether the empty message is shown.
        int n = 0;
        for (Componente origen : anfitrion.componentes()) {
            List<ReglaAccion> reglas = origen.getReglas();
            for (int ri = 0; ri < reglas.size(); ri++) {
                for (AccionRegla a : reglas.get(ri).getAcciones()) {
                    // Only OJOS actions whose destination is this exact object match (compared by
                    // reference), and putting the constant first keeps a null type from throwing.
                    if (!"OJOS".equals(a.getTipo()) || a.getDestino() != c) continue;
                    b.cuerpo.addView(filaOjos(origen, ri, reglas.get(ri), a),
                            ui.anchoTotal(n == 0 ? 0 : 8, 0));
                    n++;
                }
            }
        }
        if (n == 0) {
            b.cuerpo.addView(ui.texto(ctx.getString(R.string.ojos_reglas_vacio), 14, e.textoSuave, false));
        }
        return b.raiz;
    }

    /** Fila toda clicable (48 dp de alto mínimo): edita la regla de origen. */
    private View filaOjos(Componente origen, int indice, ReglaAccion r, AccionRegla a) {
        LinearLayout fila = ui.horizontal();
        // A minimum of 48 dp keeps the row a comfortable touch target even when its text is short.
        fila.setMinimumHeight(ui.dp(48));
        fila.setClickable(true);
        fila.setFocusable(true);
        // Editing opens the source component's rule at index ri, not a rule of the component shown
        // here.
        fila.setOnClickListener(v -> editar(origen, indice));

        LinearLayout textos = ui.vertical();
        String condicion = TextosRegla.condicion(ctx, r.getTipoCondicion(), r.getValorMin(), r.getValorMax(),
                cmPaso(origen));
        textos.addView(ui.texto(ctx.getString(R.string.ojos_regla_de, Textos.nombreComponente(ctx, origen), condicion),
                14, e.texto, true));
        textos.addView(ui.texto("\uD83D\uDC40 " + TextosRegla.ojos(ctx, a), 13, e.textoSuave, false));
        // Width 0 with weight 1 makes the text column take the free width and pushes the chip to
        // the end.
        fila.addView(textos, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView editar = ui.chip(ctx.getString(R.string.btn_editar), false);
        editar.setOnClickListener(v -> editar(origen, indice));
        fila.addView(editar, ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8, 0, 0, 0));
        return fila;
    }

    private View filaAjustes() {
        LinearLayout col = ui.vertical();
        if (esMotor()) {
            col.addView(botonAjuste(ctx.getString(R.string.btn_vel_angulo), true, () -> anfitrion.velocidadAngulo(c)),
                    ui.anchoTotal(0, 8));
        } else if (esMatriz()) {
            col.addView(botonAjuste(ctx.getString(R.string.btn_menu_matriz), true, () -> anfitrion.menuMatriz(c)),
                    ui.anchoTotal(0, 8));
        } else if (esHub()) {
            col.addView(botonAjuste(ctx.getString(R.string.btn_opciones_hub), true, () -> anfitrion.opcionesHub(c)),
                    ui.anchoTotal(0, 8));
        }
        LinearLayout fila = new LinearLayout(ctx);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        TextView apodo = botonAjuste(ctx.getString(R.string.btn_apodo), false, () -> anfitrion.apodo(c));
        TextView cable = botonAjuste(ctx.getString(R.string.btn_cable), false, () -> anfitrion.cable(c));
        fila.addView(apodo, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 6, 0));
        // Both buttons start at width 0 with weight 1 set just below, so they split the row evenly
        // with 6 dp on each side of the gap.
        fila.addView(cable, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 6, 0, 0, 0));
        ((LinearLayout.LayoutParams) apodo.getLayoutParams()).weight = 1;
        ((LinearLayout.LayoutParams) cable.getLayoutParams()).weight = 1;
        col.addView(fila, ui.anchoTotal(0, 0));
        return col;
    }

    private TextView botonAjuste(String texto, boolean primario, Runnable accion) {
        TextView b = primario
                ? ui.boton(texto, e.botonPrimario, e.textoBotonPrimario, false)
                : ui.boton(texto, e.botonSecundario, e.textoBotonSecundario, e.botonSecundario == Color.WHITE);
        b.setOnClickListener(v -> {
            // Every settings action closes the sheet first; the host is responsible for reopening
            // it if needed.
            dialogo.dismiss();
            accion.run();
        });
        return b;
    }
}
