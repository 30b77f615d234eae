/*
 * Builds the dialogs that pick and edit what a 5×5 hub matrix shows: a library picker, a drawing
 * editor, a message editor and a step-sequence editor, all static and built from PanelUi widgets.
 * The picker lists own and predefined BibliotecaHub items and hands back a reference string; its
 * create buttons open the three editors, whose results are saved or referenced and then chosen.
 * The sequence editor in turn opens the picker in drawings-only mode, the drawing editor in Usar
 * mode and the message editor to add or re-edit steps, and repaints its step list after each
 * change. Each editor keeps its state in one-element arrays captured by listener lambdas and
 * passes results out through callbacks only after dismissing its dialog. Previews go through the
 * caller's Probador, and before a sequence is probed or saved, caben checks through
 * PrimeBleManager that every step fits in the generated hub section.
 */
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.misano.robotica.prime.PrimeBleManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Editores del contenido del Hub 5×5, maquetados con {@link PanelUi}: elegir de la biblioteca,
 * editor de dibujo, editor de mensaje y editor de secuencia.
 */
public final class EditoresHub {

    /** Prueba un contenido en el componente indicado. */
    public interface Probador {
        /**
         * Receives the component the editor was opened for, which may be null, and content built
         * from the editor's current state; the drawing and message editors pass content with an
         * empty name.
         */
        void probar(Componente destino, ContenidoHub contenido);
    }

    /**
     * Durations that a drawing step's chip cycles through, in this order; the tap handler in
     * filaPaso moves to the entry after the current one and wraps from the last back to the first.
     */
    private static final int[] DURACIONES_PASO_MS = {300, 500, 1000, 2000, 3000};
    /**
     * Repeat counts offered in the sequence editor, in button order; 0 is labelled as non-stop, 1
     * as once and the rest as a count of times.
     */
    private static final int[] VUELTAS = {1, 2, 3, 5, 10, 0};

    /**
     * Holds only static methods and is never instantiated.
     */
    private EditoresHub() {
    }

    // ---------------------------------------------------------------------------------- Elegir lista

    /**
     * Elige un dibujo o una secuencia de la biblioteca, o crea uno nuevo.
     * Cada fila trae miniatura, detalle y botón de probar; en las propias, también borrar.
     */
    public static void elegir(Context ctx, Componente destino, boolean soloDibujos, Probador probador,
            Consumer<String> alElegir) {
        PanelUi ui = new PanelUi(ctx);
        Tema.Estilo e = ui.e;
        // One-element arrays let lambdas created before the dialog exists dismiss it later;
        // shell[0] is set just before show(), and every click path reads it only after that.
        final Dialog[] shell = new Dialog[1];
        final LinearLayout lista = ui.vertical();
        lista.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(16));
        // Kept in an array so the rebuild routine can pass itself to each row, whose delete button
        // runs it to redraw the list without reopening the picker.
        final Runnable[] repintar = new Runnable[1];
        repintar[0] = () -> {
            // Each run clears and rebuilds the whole list from the library, so a deleted entry
            // disappears and the section headings are recomputed.
            lista.removeAllViews();
            // Crear nuevo: dibujo, mensaje o secuencia; lo creado se guarda y se elige al momento.
            if (!soloDibujos) {
                LinearLayout btnCrear = ui.horizontal();
                TextView bd = ui.boton("✏️ " + ctx.getString(R.string.hub5_crear_dibujo),
                        e.guardar, e.textoSobreAccion, false);
                TextView bm = ui.boton("💬 " + ctx.getString(R.string.hub5_crear_mensaje),
                        e.botonSecundario, e.textoBotonSecundario, e.botonSecundario == Color.WHITE);
                TextView bs = ui.boton("🎬 " + ctx.getString(R.string.hub5_crear_secuencia),
                        e.botonSecundario, e.textoBotonSecundario, e.botonSecundario == Color.WHITE);
                // The drawing editor runs with conGuardar false, so it asks for a name and stores
                // the drawing itself; the picker then closes and passes on the reference of that
                // stored content.
                bd.setOnClickListener(v -> editorDibujo(ctx, destino, null, false, probador, null, c -> {
                    shell[0].dismiss();
                    alElegir.accept(BibliotecaHub.referencia(c));
                }));
                // The message editor only returns a step, so the picker wraps it in library
                // content named from hub5_nombre_mensaje with the text, saves it here, and uses
                // the string guardar returns as the reference.
                bm.setOnClickListener(v -> editorMensaje(ctx, destino, null, probador, paso -> {
                    ContenidoHub contenido = ContenidoHub.mensaje(ctx.getString(R.string.hub5_nombre_mensaje, paso.getMensaje()),
                            paso.getMensaje(), paso.getMs(), paso.getTono());
                    String ref = BibliotecaHub.guardar(ctx, contenido);
                    shell[0].dismiss();
                    alElegir.accept(ref);
                }));
                // The sequence editor saves the sequence itself and hands back the stored copy,
                // whose reference is then chosen.
                bs.setOnClickListener(v -> editorSecuencia(ctx, destino, null, probador, c -> {
                    shell[0].dismiss();
                    alElegir.accept(BibliotecaHub.referencia(c));
                }));
                btnCrear.addView(bd, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 4, 0));
                btnCrear.addView(bm, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 4, 0, 4, 0));
                btnCrear.addView(bs, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 4, 0, 0, 0));
                // Each button was added with width 0, and weight 1 on all three splits the row
                // into equal columns.
                for (int i = 0; i < 3; i++) {
                    ((LinearLayout.LayoutParams) btnCrear.getChildAt(i).getLayoutParams()).weight = 1f;
                }
                lista.addView(btnCrear, ui.anchoTotal(0, 10));
            }

            // Own items come first; predefined ones are split into simple drawings and everything
            // else.
            List<ContenidoHub> guardados = BibliotecaHub.guardados(ctx);
            List<ContenidoHub> predefDibujos = new ArrayList<>();
            List<ContenidoHub> predefSecuencias = new ArrayList<>();
            // With soloDibujos, predefined items that are not simple drawings are dropped
            // entirely.
            for (ContenidoHub c : BibliotecaHub.predefinidos(ctx)) {
                if (c.esDibujoSimple()) predefDibujos.add(c);
                else if (!soloDibujos) predefSecuencias.add(c);
            }
            List<ContenidoHub> mios = new ArrayList<>();
            for (ContenidoHub c : guardados) {
                // Own items that are not simple drawings are also skipped in drawings-only mode.
                if (soloDibujos && !c.esDibujoSimple()) continue;
                mios.add(c);
            }

            // The own-items heading appears only when there is at least one own item, and only
            // rows in this section get the delete chip (mio is true).
            if (!mios.isEmpty()) {
                lista.addView(ui.etiquetaSeccion(ctx.getString(R.string.hub5_seccion_mios)),
                        ui.anchoTotal(6, 4));
                for (ContenidoHub c : mios) {
                    lista.addView(fila(ctx, ui, destino, c, true, probador, shell, alElegir, repintar[0]),
                            ui.anchoTotal(0, 6));
                }
            }
            // The predefined-drawings heading is added even when that list is empty.
            lista.addView(ui.etiquetaSeccion(ctx.getString(R.string.hub5_seccion_dibujos)),
                    ui.anchoTotal(10, 4));
            for (ContenidoHub c : predefDibujos) {
                lista.addView(fila(ctx, ui, destino, c, false, probador, shell, alElegir, repintar[0]),
                        ui.anchoTotal(0, 6));
            }
            // The sequences section appears only when there are predefined non-drawing items,
            // which never happens in drawings-only mode.
            if (!predefSecuencias.isEmpty()) {
                lista.addView(ui.etiquetaSeccion(ctx.getString(R.string.hub5_seccion_secuencias)),
                        ui.anchoTotal(10, 4));
                for (ContenidoHub c : predefSecuencias) {
                    lista.addView(fila(ctx, ui, destino, c, false, probador, shell, alElegir, repintar[0]),
                            ui.anchoTotal(0, 6));
                }
            }
        };
        // The list is filled once before the screen is built; later runs come only from deletions.
        repintar[0].run();
        LinearLayout root = ui.vertical();
        String titulo = ctx.getString(R.string.hub5_elegir_titulo);
        // The subtitle names the target component when there is one, otherwise it shows the
        // generic hub subtitle.
        String subt = destino != null ? Textos.nombreComponente(ctx, destino)
                : ctx.getString(R.string.hub5_subtitulo);
        root.addView(ui.cabeceraPantalla(titulo, subt, v -> shell[0].dismiss()), ui.anchoTotal(0, 0));
        ScrollView scroll = new ScrollView(ctx);
        scroll.addView(lista);
        // Height 0 with weight 1 lets the scrolling list take all the space below the header.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // The picker gives pantallaCompleta plain dismissal as its close action, unlike the
        // editors, which give it their confirming cerrar routine.
        shell[0] = ui.pantallaCompleta(root, () -> shell[0].dismiss());
        shell[0].show();
    }

    /**
     * Builds one library row. Tapping anywhere outside the chips closes the picker and passes on
     * the item's reference; the probe chip appears only when a Probador was given, and the delete
     * chip only for own items.
     */
    private static View fila(Context ctx, PanelUi ui, Componente destino, ContenidoHub c, boolean mio,
            Probador probador, Dialog[] shell, Consumer<String> alElegir, Runnable repintar) {
        Tema.Estilo e = ui.e;
        LinearLayout fila = ui.horizontal();
        fila.setGravity(Gravity.CENTER_VERTICAL);
        fila.setPadding(ui.dp(10), ui.dp(8), ui.dp(10), ui.dp(8));
        fila.setBackground(UiTema.rectangulo(ctx, Color.parseColor("#F3F4F8"), 14f, 0, 0));
        fila.setMinimumHeight(ui.dp(64));
        fila.setClickable(true);
        fila.setFocusable(true);
        // Dismissal runs before the callback, so whatever the caller opens next appears after the
        // picker is gone.
        fila.setOnClickListener(v -> {
            shell[0].dismiss();
            alElegir.accept(BibliotecaHub.referencia(c));
        });

        fila.addView(miniatura(ctx, ui, c), ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 10, 0));

        LinearLayout textos = ui.vertical();
        textos.addView(ui.texto(c.getNombre(), 15, e.texto, true));
        textos.addView(ui.texto(detalle(ctx, c), 12, e.textoSuave, false));
        // Width 0 with weight 1 lets the name and detail take the space left between the thumbnail
        // and the chips.
        fila.addView(textos, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        if (probador != null) {
            TextView prev = ui.chip("▶", false);
            prev.setContentDescription(ctx.getString(R.string.hub5_probar));
            // Previews the stored content as it is on the target component, without closing the
            // picker.
            prev.setOnClickListener(v -> probador.probar(destino, c));
            fila.addView(prev, ui.lp(ui.dp(46), ViewGroup.LayoutParams.WRAP_CONTENT, 6, 0, 0, 0));
        }
        if (mio) {
            TextView borrar = ui.chip("🗑", false);
            borrar.setContentDescription(ctx.getString(R.string.hub5_borrar));
            // Deletion asks first; on confirm it removes the entry by name from the library and
            // runs the list rebuild, so the row disappears while the picker stays open.
            borrar.setOnClickListener(v -> new AlertDialog.Builder(ctx)
                    .setTitle(ctx.getString(R.string.hub5_borrar_titulo, c.getNombre()))
                    .setPositiveButton(R.string.hub5_borrar, (dialog, which) -> {
                        BibliotecaHub.borrar(ctx, c.getNombre());
                        repintar.run();
                    })
                    .setNegativeButton(R.string.btn_cancelar, null).show());
            fila.addView(borrar, ui.lp(ui.dp(46), ViewGroup.LayoutParams.WRAP_CONTENT, 6, 0, 0, 0));
        }
        return fila;
    }

    /**
     * Picks the row's second line: a fixed label for simple drawings, the first message for
     * content with exactly one step that has messages, and otherwise the step count; for example,
     * three steps give hub5_detalle_secuencia formatted with 3.
     */
    private static String detalle(Context ctx, ContenidoHub c) {
        if (c.esDibujoSimple()) return ctx.getString(R.string.hub5_detalle_dibujo);
        if (c.getPasos().size() == 1 && c.tieneMensajes()) {
            return ctx.getString(R.string.hub5_detalle_mensaje, c.primerMensaje());
        }
        return ctx.getString(R.string.hub5_detalle_secuencia, c.getPasos().size());
    }

    /** Miniatura cuadrada para la fila: el primer dibujo pintado, o un glifo si es solo texto. */
    private static View miniatura(Context ctx, PanelUi ui, ContenidoHub c) {
        // Content with any drawing shows its first one; when primerDibujo is null the row gets a
        // speech-bubble glyph on a dark 53 dp square instead.
        int[] dib = c.primerDibujo();
        if (dib != null) {
            VistaMatriz5 mini = new VistaMatriz5(ctx, ui, 7, 1.5f);
            mini.pintar(dib);
            return mini.raiz;
        }
        TextView glifo = ui.texto("💬", 22, ui.e.texto, false);
        glifo.setGravity(Gravity.CENTER);
        glifo.setBackground(UiTema.rectangulo(ctx, Color.parseColor("#263238"), 10f, 0, 0));
        glifo.setTextColor(Color.parseColor("#F7E7C2"));
        glifo.setLayoutParams(new LinearLayout.LayoutParams(ui.dp(53), ui.dp(53)));
        return glifo;
    }

    // ------------------------------------------------------------------------------------- Dibujo

    /**
     * Editor del 5×5: tonos de 0 (apagado) a 9, trazo arrastrando que pinta o borra según la primera
     * celda tocada, atajos y prueba. Con {@code conGuardar} el botón final es «Usar» y devuelve los
     * niveles; si no, «Guardar» pide un nombre y lo guarda en la biblioteca. Sin ningún LED encendido
     * no se acepta.
     */
    public static void editorDibujo(Context ctx, Componente destino, int[] inicio, boolean conGuardar,
            Probador probador, Consumer<int[]> alGuardarDibujo, Consumer<ContenidoHub> alCrearContenido) {
        PanelUi ui = new PanelUi(ctx);
        Tema.Estilo e = ui.e;
        // px holds the 25 cell levels in row-major order (index = row * 5 + column), each from 0
        // for off to 9. It starts all off or as a copy of the first 25 values of inicio, so edits
        // never touch the caller's array.
        final int[] px = new int[25];
        if (inicio != null) System.arraycopy(inicio, 0, px, 0, 25);
        // Current brush level, starting at the brightest, 9.
        final int[] tono = {9};
        // Set by the first touch of each stroke and read by every drag step, so a whole stroke
        // either paints or erases.
        final boolean[] borrando = {false};
        // Becomes true once the result has been handed out, so a later close skips the discard
        // prompt.
        final boolean[] guardado = {false};
        final Dialog[] dlg = new Dialog[1];

        // pintar repaints all cells from px after bulk changes, while strokes use pintarUno for
        // single cells.
        VistaMatriz5 mat = new VistaMatriz5(ctx, ui, 56, 5);
        mat.pintar(px);

        LinearLayout root = ui.vertical();
        root.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(16));
        TextView ayuda = ui.texto(ctx.getString(R.string.hub5_dibujo_ayuda), 14, e.textoSuave, false);
        root.addView(ayuda, ui.anchoTotal(0, 10));
        LinearLayout centro = ui.horizontal();
        centro.setGravity(Gravity.CENTER_HORIZONTAL);
        centro.addView(mat.raiz);
        root.addView(centro, ui.anchoTotal(0, 0));

        TextView etTono = ui.texto("", 15, e.guardar, true);
        root.addView(etTono, ui.anchoTotal(16, 6));
        List<TextView> chips = new ArrayList<>();
        final Runnable[] pintarTono = new Runnable[1];
        // Refreshes the label and dims every chip except the one whose index equals the brush
        // level; chips are added in level order 0..9, so list index and level match.
        pintarTono[0] = () -> {
            etTono.setText("🖌️ " + (tono[0] == 0 ? ctx.getString(R.string.hub5_tono_apagado)
                    : ctx.getString(R.string.hub5_tono, tono[0])));
            for (int i = 0; i < chips.size(); i++) {
                chips.get(i).setAlpha(i == tono[0] ? 1f : 0.55f);
            }
        };
        List<View> fichasTono = new ArrayList<>(); // mantiene el orden 0..9 como índices de tono
        for (int v = 0; v <= 9; v++) {
            String txt = v == 0 ? "✕" : String.valueOf(v);
            final int val = v;
            TextView ch = ui.fichaColor(txt, VistaMatriz5.color(v), 46, t -> {
                tono[0] = val;
                pintarTono[0].run();
            });
            // Chip text is black from level 4 up and white below it.
            ch.setTextColor(v >= 4 ? Color.BLACK : Color.WHITE);
            chips.add(ch);
            fichasTono.add(ch);
        }
        root.addView(ui.rejilla(fichasTono, 5, 8), ui.anchoTotal(0, 0));
        pintarTono[0].run();

        LinearLayout atajos = ui.horizontal();
        TextView btnBorrarTodo = ui.chip(ctx.getString(R.string.hub5_borrar_todo), false);
        TextView btnRellenar = ui.chip(ctx.getString(R.string.hub5_rellenar), false);
        TextView btnReflejar = ui.chip(ctx.getString(R.string.hub5_reflejar), false);
        btnBorrarTodo.setOnClickListener(v -> {
            Arrays.fill(px, 0);
            mat.pintar(px);
        });
        btnRellenar.setOnClickListener(v -> {
            // Fill uses the current brush level, so with level 0 selected it clears the drawing
            // just as the clear button does.
            Arrays.fill(px, tono[0]);
            mat.pintar(px);
        });
        btnReflejar.setOnClickListener(v -> {
            // Mirrors left to right by swapping columns 0 and 4 and columns 1 and 3 in every row
            // and leaving column 2 alone; in row 1 that swaps indices 5 and 9, then 6 and 8.
            for (int f = 0; f < 5; f++) {
                for (int c = 0; c < 2; c++) {
                    int a = f * 5 + c, b = f * 5 + (4 - c);
                    int tmp = px[a];
                    px[a] = px[b];
                    px[b] = tmp;
                }
            }
            mat.pintar(px);
        });
        atajos.addView(btnBorrarTodo, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 3, 0));
        atajos.addView(btnRellenar, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3, 0, 3, 0));
        atajos.addView(btnReflejar, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3, 0, 0, 0));
        for (int i = 0; i < 3; i++) ((LinearLayout.LayoutParams) atajos.getChildAt(i).getLayoutParams()).weight = 1f;
        root.addView(atajos, ui.anchoTotal(12, 0));

        // The first handler takes the cell where a stroke starts and the second each cell the drag
        // passes over.
        mat.alTocar(idx -> {
            // La primera celda tocada decide si el trazo pinta o borra.
            borrando[0] = px[idx] == tono[0];
            // Example: with level 9 selected, touching a cell already at 9 turns it off, and the
            // rest of that drag turns cells off too; touching a cell at 3 paints it 9, and the
            // stroke keeps painting 9.
            int nuevo = borrando[0] ? 0 : tono[0];
            px[idx] = nuevo;
            mat.pintarUno(idx, nuevo);
        }, idx -> {
            int nuevo = borrando[0] ? 0 : tono[0];
            // Cells already at the target value are not repainted during a drag.
            if (px[idx] != nuevo) {
                px[idx] = nuevo;
                mat.pintarUno(idx, nuevo);
            }
        });

        // Closes without asking when the result was already handed out, when no LED is lit, or
        // when the levels still match inicio; a new drawing (inicio null) with any lit LED always
        // asks first.
        final Runnable cerrar = () -> {
            if (guardado[0] || !hayLed(px) || sonIguales(px, inicio)) {
                dlg[0].dismiss();
                return;
            }
            new AlertDialog.Builder(ctx)
                    .setTitle(R.string.descartar_titulo)
                    .setMessage(R.string.descartar_mensaje)
                    .setPositiveButton(R.string.btn_descartar, (d, w) -> dlg[0].dismiss())
                    .setNegativeButton(R.string.btn_seguir, null).show();
        };

        // Pantalla completa: cabecera de sección, cuerpo desplazable, pie con las acciones.
        LinearLayout pantalla = ui.vertical();
        pantalla.addView(ui.cabeceraPantalla(ctx.getString(R.string.hub5_dibujo_titulo),
                destino != null ? Textos.nombreComponente(ctx, destino)
                        : ctx.getString(R.string.hub5_subtitulo), v -> cerrar.run()), ui.anchoTotal(0, 0));
        ScrollView scroll = new ScrollView(ctx);
        scroll.addView(root);
        pantalla.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout acciones = ui.horizontal();
        TextView bProbar = ui.boton("▶ " + ctx.getString(R.string.hub5_probar), e.botonSecundario,
                e.textoBotonSecundario, e.botonSecundario == Color.WHITE);
        TextView bGuardar = ui.boton(conGuardar ? "✔ " + ctx.getString(R.string.hub5_usar)
                        : "💾 " + ctx.getString(R.string.hub5_guardar),
                e.guardar, e.textoSobreAccion, false);
        acciones.addView(bProbar, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 6, 0));
        acciones.addView(bGuardar, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 6, 0, 0, 0));
        ((LinearLayout.LayoutParams) bProbar.getLayoutParams()).weight = 1f;
        ((LinearLayout.LayoutParams) bGuardar.getLayoutParams()).weight = 1f;
        pantalla.addView(acciones, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 16, 4, 16, 12));
        // Previews a nameless copy of the current levels, so later edits don't change what was
        // sent; without a Probador the button does nothing.
        bProbar.setOnClickListener(v -> {
            if (probador != null) probador.probar(destino, ContenidoHub.dibujo("", px.clone()));
        });

        // Every listener reads dlg[0] only when clicked, so it must be set before show(); cerrar
        // is also handed to pantallaCompleta as its close action.
        dlg[0] = ui.pantallaCompleta(pantalla, cerrar);
        bGuardar.setOnClickListener(v -> {
            // A drawing with every cell at 0 is refused with a toast, and the editor stays open.
            if (!hayLed(px)) {
                Toast.makeText(ctx, R.string.hub5_pinta_algo, Toast.LENGTH_SHORT).show();
                return;
            }
            // In Usar mode the levels go straight back to the caller, and nothing is stored in the
            // library.
            if (conGuardar) {
                guardado[0] = true;
                dlg[0].dismiss();
                if (alGuardarDibujo != null) alGuardarDibujo.accept(px.clone());
            } else {
                // The name is asked for in a second dialog; the library stores the drawing, and
                // the string guardar returns replaces the typed name before the toast and callback
                // use it.
                pedirNombre(ctx, ui, nombre -> {
                    ContenidoHub nuevo = ContenidoHub.dibujo(nombre, px.clone());
                    nuevo.setNombre(BibliotecaHub.guardar(ctx, nuevo));
                    Toast.makeText(ctx, ctx.getString(R.string.hub5_guardado, nuevo.getNombre()),
                            Toast.LENGTH_SHORT).show();
                    guardado[0] = true;
                    dlg[0].dismiss();
                    if (alCrearContenido != null) alCrearContenido.accept(nuevo);
                });
            }
        });
        dlg[0].show();
    }

    /**
     * True as soon as any cell is above 0, so an all-off drawing returns false.
     */
    private static boolean hayLed(int[] px) {
        for (int v : px) if (v > 0) return true;
        return false;
    }

    /** ¿el estado actual del dibujo sigue siendo {@code base}? Para no pedir confirmación en vano. */
    private static boolean sonIguales(int[] px, int[] base) {
        // Without a base, every drawing counts as changed; a base shorter than 25 is compared as
        // if padded with zeros, so a base of {9} equals a drawing where only cell 0 is at 9.
        if (base == null) return false;
        for (int i = 0; i < 25; i++) {
            if (px[i] != (i < base.length ? base[i] : 0)) return false;
        }
        return true;
    }

    /**
     * Asks for a name in a card dialog and passes the trimmed text to alNombrar through the action
     * paired with the save label; cancel has no action. The keyboard mode is set on the window
     * before show(), and focus is requested after it so typing can start at once.
     */
    private static void pedirNombre(Context ctx, PanelUi ui, Consumer<String> alNombrar) {
        EditText campo = new EditText(ctx);
        campo.setHint(ctx.getString(R.string.hub5_nombre_hint));
        campo.setSingleLine(true);
        campo.setTextSize(18);
        campo.setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(10));
        UiTema.campo(campo, ui.e);
        Dialog d = ui.dialogoTarjeta(ctx.getString(R.string.hub5_nombre_titulo), R.drawable.ic_t_guardar,
                2, campo, ctx.getString(R.string.btn_guardar),
                () -> alNombrar.accept(campo.getText().toString().trim()), ctx.getString(R.string.btn_cancelar), null);
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        d.show();
        campo.requestFocus();
    }

    // ---------------------------------------------------------------------------------- Mensaje

    /**
     * Escribe un mensaje con velocidad y brillo; permite probarlo y, al usarlo, lo devuelve como paso.
     * Un mensaje que queda vacío para el hub no se acepta.
     */
    public static void editorMensaje(Context ctx, Componente destino, ContenidoHub.Paso inicio,
            Probador probador, Consumer<ContenidoHub.Paso> alUsarPaso) {
        PanelUi ui = new PanelUi(ctx);
        Tema.Estilo e = ui.e;
        // Speed presets in the order of the slow, normal and fast buttons; the buttons store an
        // index into this array, not a value.
        final int[] VELOCIDADES_MS = {ContenidoHub.MS_COLUMNA_LENTO, ContenidoHub.MS_COLUMNA_NORMAL,
                ContenidoHub.MS_COLUMNA_RAPIDO};
        // Brightness values behind the soft, medium and strong buttons, also selected by index.
        final int[] TONOS = {3, 6, 9};
        // Selected indices, which default to normal speed and strong brightness (9).
        final int[] iVel = {1}, iBri = {2};
        // When a text step is re-edited, its stored speed and brightness map to the nearest
        // preset, so a value outside the presets changes on the next use; brightness 7, for
        // instance, becomes 6.
        if (inicio != null && inicio.esTexto()) {
            iVel[0] = cercano(VELOCIDADES_MS, inicio.getMs());
            iBri[0] = cercano(TONOS, inicio.getTono());
        }
        final Dialog[] dlg = new Dialog[1];

        EditText campo = new EditText(ctx);
        campo.setHint(ctx.getString(R.string.hub5_mensaje_hint));
        campo.setSingleLine(true);
        campo.setTextSize(20);
        campo.setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(10));
        UiTema.campo(campo, e);
        if (inicio != null && inicio.esTexto()) campo.setText(inicio.getMensaje());

        LinearLayout root = ui.vertical();
        root.setPadding(ui.dp(18), ui.dp(16), ui.dp(18), ui.dp(14) + UiTema.relleno(ctx, e));
        root.addView(ui.texto(ctx.getString(R.string.hub5_mensaje_titulo), 20, e.texto, true),
                ui.anchoTotal(0, 8));
        root.addView(campo, ui.anchoTotal(0, 4));
        root.addView(ui.texto(ctx.getString(R.string.hub5_mensaje_nota), 12, e.textoSuave, false),
                ui.anchoTotal(0, 10));

        root.addView(ui.texto("⏱ " + ctx.getString(R.string.hub5_velocidad), 14, e.texto, true),
                ui.anchoTotal(4, 4));
        root.addView(DialogosPieza.pastillas(ui, new String[]{
                ctx.getString(R.string.hub5_lento),
                ctx.getString(R.string.hub5_normal),
                ctx.getString(R.string.hub5_rapido)}, iVel[0], s -> iVel[0] = s), ui.anchoTotal(0, 0));
        root.addView(ui.texto("🔆 " + ctx.getString(R.string.hub5_brillo), 14, e.texto, true),
                ui.anchoTotal(12, 4));
        root.addView(DialogosPieza.pastillas(ui, new String[]{
                ctx.getString(R.string.hub5_suave),
                ctx.getString(R.string.hub5_medio),
                ctx.getString(R.string.hub5_fuerte)}, iBri[0], s -> iBri[0] = s), ui.anchoTotal(0, 0));

        // Reads the field and the selected presets at the moment it is called, so probe and use
        // always see the latest input; the raw field text goes into the step.
        Supplier<ContenidoHub.Paso> construir = () -> ContenidoHub.Paso.mensaje(
                campo.getText().toString(), VELOCIDADES_MS[iVel[0]], TONOS[iBri[0]]);

        // Pie: probar, cancelar y usar.
        LinearLayout acciones = ui.horizontal();
        TextView bProbar = ui.boton("▶ " + ctx.getString(R.string.hub5_probar), e.botonSecundario,
                e.textoBotonSecundario, e.botonSecundario == Color.WHITE);
        TextView bCancelar = ui.boton(ctx.getString(R.string.btn_cancelar), e.botonSecundario,
                e.textoBotonSecundario, e.botonSecundario == Color.WHITE);
        TextView bUsar = ui.boton(ctx.getString(R.string.hub5_usar), e.guardar, e.textoSobreAccion, false);
        acciones.addView(bProbar, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 4, 0));
        acciones.addView(bCancelar, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 4, 0, 4, 0));
        acciones.addView(bUsar, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 4, 0, 0, 0));
        for (int i = 0; i < 3; i++) ((LinearLayout.LayoutParams) acciones.getChildAt(i).getLayoutParams()).weight = 1f;
        root.addView(acciones, ui.anchoTotal(16, 0));

        bProbar.setOnClickListener(v -> {
            ContenidoHub.Paso p = construir.get();
            // Emptiness is judged on the text as PrimeBleManager.textoHub converts it, not on the
            // raw field, so a message that converts to nothing is refused for both probe and use.
            if (PrimeBleManager.textoHub(p.getMensaje()).isEmpty()) {
                Toast.makeText(ctx, R.string.hub5_mensaje_vacio, Toast.LENGTH_SHORT).show();
                return;
            }
            if (probador != null) probador.probar(destino, ContenidoHub.mensaje("", p.getMensaje(), p.getMs(), p.getTono()));
        });
        // Cancel closes with no prompt and no callback, so the caller's state stays unchanged.
        bCancelar.setOnClickListener(v -> dlg[0].dismiss());
        bUsar.setOnClickListener(v -> {
            ContenidoHub.Paso p = construir.get();
            if (PrimeBleManager.textoHub(p.getMensaje()).isEmpty()) {
                Toast.makeText(ctx, R.string.hub5_mensaje_vacio, Toast.LENGTH_SHORT).show();
                return;
            }
            // The dialog closes before alUsarPaso runs; unlike the drawing editor's callbacks,
            // alUsarPaso is called without a null check, so it must be given.
            dlg[0].dismiss();
            alUsarPaso.accept(p);
        });
        // Unlike the other editors, this one is a card dialog; its keyboard mode is set before
        // show(), and focus goes to the field afterwards.
        dlg[0] = ui.tarjeta(ui.desplazable(root));
        dlg[0].getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dlg[0].show();
        campo.requestFocus();
    }

    /**
     * Returns the index of the value closest to objetivo by scanning from index 1 against the best
     * so far; strict < keeps the earlier index on ties, and valores needs at least one entry. With
     * {3, 6, 9} and 7, the distances are 4, 1 and 2, so it returns 1.
     */
    private static int cercano(int[] valores, int objetivo) {
        int mejor = 0;
        for (int i = 1; i < valores.length; i++) {
            if (Math.abs(valores[i] - objetivo) < Math.abs(valores[mejor] - objetivo)) mejor = i;
        }
        return mejor;
    }

    // --------------------------------------------------------------------------------- Secuencia

    /**
     * Edita una secuencia paso a paso: lista de pasos (mover, quitar, tocar para reeditar), botones
     * para añadir un dibujo (de la biblioteca o nuevo) o un mensaje, repeticiones y si se deja el
     * último paso. «Probar» la manda tal cual; «Guardar» pide nombre y la guarda en la biblioteca.
     */
    public static void editorSecuencia(Context ctx, Componente destino, ContenidoHub existente,
            Probador probador, Consumer<ContenidoHub> alGuardarSecuencia) {
        PanelUi ui = new PanelUi(ctx);
        Tema.Estilo e = ui.e;
        // Edits go to the result of copiar() or to a new empty sequence, and content reaches the
        // caller only through alGuardarSecuencia.
        final ContenidoHub c = existente != null ? existente.copiar() : new ContenidoHub("");
        // A new sequence starts set to play once and not keep its last step.
        if (existente == null) {
            c.setVueltas(1);
            c.setDejarFinal(false);
        }
        // Set after a successful save, so closing no longer asks.
        final boolean[] guardado = {false};
        final Dialog[] dlg = new Dialog[1];
        final LinearLayout listaPasos = ui.vertical();
        // The array slot lets the add buttons and row controls, wired before the routine exists,
        // run it later.
        final Runnable[] repintar = new Runnable[1];

        LinearLayout root = ui.vertical();
        root.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(16));
        root.addView(ui.texto(ctx.getString(R.string.hub5_secuencia_ayuda), 14, e.textoSuave, false),
                ui.anchoTotal(0, 10));
        root.addView(ui.etiquetaSeccion(ctx.getString(R.string.hub5_pasos)), ui.anchoTotal(0, 4));
        root.addView(listaPasos, ui.anchoTotal(0, 0));

        LinearLayout filaAnadir = ui.horizontal();
        TextView btnDib = ui.boton("➕ " + ctx.getString(R.string.hub5_anadir_dibujo), e.botonSecundario,
                e.textoBotonSecundario, e.botonSecundario == Color.WHITE);
        TextView btnMsg = ui.boton("➕ " + ctx.getString(R.string.hub5_anadir_mensaje), e.botonSecundario,
                e.textoBotonSecundario, e.botonSecundario == Color.WHITE);
        filaAnadir.addView(btnDib, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 4, 0));
        filaAnadir.addView(btnMsg, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 4, 0, 0, 0));
        ((LinearLayout.LayoutParams) btnDib.getLayoutParams()).weight = 1f;
        ((LinearLayout.LayoutParams) btnMsg.getLayoutParams()).weight = 1f;
        root.addView(filaAnadir, ui.anchoTotal(8, 0));

        btnDib.setOnClickListener(v -> {
            // The step limit is checked when the add button is tapped, before any chooser opens.
            if (c.getPasos().size() >= ContenidoHub.MAX_PASOS) {
                Toast.makeText(ctx, ctx.getString(R.string.hub5_max_pasos, ContenidoHub.MAX_PASOS), Toast.LENGTH_SHORT).show();
                return;
            }
            List<DialogosPieza.Opcion> op = new ArrayList<>();
            // Library option: opens the picker in drawings-only mode and appends the first drawing
            // of the chosen item; if the reference doesn't resolve or the item has no drawing,
            // nothing is added.
            op.add(new DialogosPieza.Opcion(R.drawable.ic_t_libro, 2, ctx.getString(R.string.hub5_dibujo_de_biblioteca),
                    null, () -> elegir(ctx, destino, true, probador, ref -> {
                        ContenidoHub sel = BibliotecaHub.resolver(ctx, ref);
                        int[] dib = sel != null ? sel.primerDibujo() : null;
                        if (dib != null) {
                            // A drawing from the library enters as a new step of 1000 ms, which is
                            // one of the values in DURACIONES_PASO_MS.
                            c.getPasos().add(ContenidoHub.Paso.dibujo(dib, ContenidoHub.MS_DIBUJO));
                            repintar[0].run();
                        }
                    })));
            // New-drawing option: opens the drawing editor in Usar mode, so the levels come back
            // here without being stored in the library.
            op.add(new DialogosPieza.Opcion(R.drawable.ic_t_matriz5, 2, ctx.getString(R.string.hub5_dibujo_nuevo),
                    null, () -> editorDibujo(ctx, destino, null, true, probador, niveles -> {
                        c.getPasos().add(ContenidoHub.Paso.dibujo(niveles, ContenidoHub.MS_DIBUJO));
                        repintar[0].run();
                    }, null)));
            DialogosPieza.lista(ctx, ctx.getString(R.string.hub5_anadir_dibujo), R.drawable.ic_t_matriz5, 2, op);
        });
        btnMsg.setOnClickListener(v -> {
            if (c.getPasos().size() >= ContenidoHub.MAX_PASOS) {
                Toast.makeText(ctx, ctx.getString(R.string.hub5_max_pasos, ContenidoHub.MAX_PASOS), Toast.LENGTH_SHORT).show();
                return;
            }
            // A new message step comes straight from the message editor and is appended at the
            // end.
            editorMensaje(ctx, destino, null, probador, p -> {
                c.getPasos().add(p);
                repintar[0].run();
            });
        });

        root.addView(ui.texto("🔁 " + ctx.getString(R.string.hub5_repetir), 14, e.texto, true),
                ui.anchoTotal(18, 4));
        String[] labels = new String[VUELTAS.length];
        // If the current repeat count isn't in VUELTAS, the first button (once) shows as selected
        // while the count itself stays unchanged until a button is tapped; a count of 4, for
        // example, shows as once.
        int vSel = 0;
        for (int i = 0; i < VUELTAS.length; i++) {
            labels[i] = VUELTAS[i] == 0 ? ctx.getString(R.string.hub5_sin_parar)
                    : VUELTAS[i] == 1 ? ctx.getString(R.string.hub5_una_vez)
                    : ctx.getString(R.string.hub5_veces, VUELTAS[i]);
            if (VUELTAS[i] == c.getVueltas()) vSel = i;
        }
        // Each tap writes the chosen count straight into the working sequence, and the checkbox
        // below does the same for the keep-last flag.
        root.addView(DialogosPieza.pastillas(ui, labels, vSel, s -> c.setVueltas(VUELTAS[s])),
                ui.anchoTotal(0, 0));
        final CheckBox cbFinal = new CheckBox(ctx);
        cbFinal.setText(R.string.hub5_dejar_ultimo);
        cbFinal.setTextSize(14);
        cbFinal.setTextColor(e.texto);
        cbFinal.setChecked(c.isDejarFinal());
        cbFinal.setOnCheckedChangeListener((bt, chk) -> c.setDejarFinal(chk));
        root.addView(cbFinal, ui.anchoTotal(12, 0));

        // Rebuilds every step row from the list; rows capture their index, so any change to order
        // or length must run this to keep those indices current.
        repintar[0] = () -> {
            listaPasos.removeAllViews();
            // An empty list shows a placeholder instead of rows.
            if (c.getPasos().isEmpty()) {
                listaPasos.addView(ui.texto(ctx.getString(R.string.hub5_sin_pasos), 14, e.textoSuave, false),
                        ui.anchoTotal(4, 4));
                return;
            }
            for (int i = 0; i < c.getPasos().size(); i++) {
                listaPasos.addView(filaPaso(ctx, ui, destino, c, i, probador, repintar[0]), ui.anchoTotal(0, 6));
            }
        };
        repintar[0].run();

        // Solo una secuencia nueva, con pasos y sin guardar pide confirmar antes de descartarla.
        final Runnable cerrar = () -> {
            if (guardado[0] || c.getPasos().isEmpty() || existente != null) {
                dlg[0].dismiss();
                return;
            }
            new AlertDialog.Builder(ctx)
                    .setTitle(R.string.descartar_titulo)
                    .setMessage(R.string.descartar_mensaje)
                    .setPositiveButton(R.string.btn_descartar, (d, w) -> dlg[0].dismiss())
                    .setNegativeButton(R.string.btn_seguir, null).show();
        };

        LinearLayout pantalla = ui.vertical();
        pantalla.addView(ui.cabeceraPantalla(ctx.getString(R.string.hub5_secuencia_titulo),
                destino != null ? Textos.nombreComponente(ctx, destino)
                        : ctx.getString(R.string.hub5_subtitulo), v -> cerrar.run()), ui.anchoTotal(0, 0));
        ScrollView scroll = new ScrollView(ctx);
        scroll.addView(root);
        pantalla.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout acciones = ui.horizontal();
        TextView bProbar = ui.boton("▶ " + ctx.getString(R.string.hub5_probar), e.botonSecundario,
                e.textoBotonSecundario, e.botonSecundario == Color.WHITE);
        TextView bGuardar = ui.boton("💾 " + ctx.getString(R.string.hub5_guardar), e.guardar,
                e.textoSobreAccion, false);
        acciones.addView(bProbar, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 6, 0));
        acciones.addView(bGuardar, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 6, 0, 0, 0));
        ((LinearLayout.LayoutParams) bProbar.getLayoutParams()).weight = 1f;
        ((LinearLayout.LayoutParams) bGuardar.getLayoutParams()).weight = 1f;
        pantalla.addView(acciones, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 16, 4, 16, 12));
        // Probe and save share the same checks: at least one step, and caben must hold; a sequence
        // that is too long gets the long toast, and nothing is sent.
        bProbar.setOnClickListener(v -> {
            if (c.getPasos().isEmpty()) {
                Toast.makeText(ctx, R.string.hub5_sin_pasos, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!caben(c)) {
                Toast.makeText(ctx, R.string.hub5_demasiado_larga, Toast.LENGTH_LONG).show();
                return;
            }
            // Sends the result of copiar() rather than the working object.
            if (probador != null) probador.probar(destino, c.copiar());
        });

        // cerrar also serves as the close action here; dlg[0] is set before show(), and every
        // listener relies on that.
        dlg[0] = ui.pantallaCompleta(pantalla, cerrar);
        bGuardar.setOnClickListener(v -> {
            if (c.getPasos().isEmpty()) {
                Toast.makeText(ctx, R.string.hub5_sin_pasos, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!caben(c)) {
                Toast.makeText(ctx, R.string.hub5_demasiado_larga, Toast.LENGTH_LONG).show();
                return;
            }
            pedirNombre(ctx, ui, nombre -> {
                // The saved object is a fresh copy, kept apart from the editor's working sequence;
                // the typed name is set first and then replaced by the string guardar returns.
                ContenidoHub copia = c.copiar();
                copia.setNombre(nombre);
                copia.setNombre(BibliotecaHub.guardar(ctx, copia));
                Toast.makeText(ctx, ctx.getString(R.string.hub5_guardado, copia.getNombre()),
                        Toast.LENGTH_SHORT).show();
                guardado[0] = true;
                dlg[0].dismiss();
                if (alGuardarSecuencia != null) alGuardarSecuencia.accept(copia);
            });
        });
        dlg[0].show();
    }

    /** Comprueba que la sección generada para el hub incluye todos los pasos de la secuencia. */
    static boolean caben(ContenidoHub c) {
        // Builds the hub block of each step, skipping steps whose block is null, then gets the
        // whole section from PrimeBleManager and reads its fifth space-separated token as a count.
        // The result is true only when there are at least five tokens and that count equals the
        // number of blocks; with three blocks and a fifth token of 2, it returns false.
        List<String> bloques = new ArrayList<>();
        for (ContenidoHub.Paso p : c.getPasos()) {
            String b = p.esTexto()
                    ? PrimeBleManager.pasoHubTexto(p.getMs(), p.getTono(), p.getMensaje())
                    : PrimeBleManager.pasoHubDibujo(p.getMs(), p.getNiveles());
            if (b != null) bloques.add(b);
        }
        // The section is built with index 0 and the sequence's own repeat count and keep-last
        // flag.
        String[] partes = PrimeBleManager.seccionHub(0, c.getVueltas(), c.isDejarFinal(), bloques).split(" ");
        return partes.length > 4 && Integer.parseInt(partes[4]) == bloques.size();
    }

    /**
     * Builds the row for step i: its number, a thumbnail or message glyph, a label, a duration
     * chip for drawing steps, and move and delete chips. Every handler captures i, so it relies on
     * the caller rebuilding all rows after each change in order or length.
     */
    private static View filaPaso(Context ctx, PanelUi ui, Componente destino, ContenidoHub c, int i,
            Probador probador, Runnable repintar) {
        Tema.Estilo e = ui.e;
        ContenidoHub.Paso p = c.getPasos().get(i);
        LinearLayout fila = ui.horizontal();
        fila.setGravity(Gravity.CENTER_VERTICAL);
        fila.setPadding(ui.dp(8), ui.dp(6), ui.dp(8), ui.dp(6));
        fila.setBackground(UiTema.rectangulo(ctx, Color.parseColor("#F3F4F8"), 14f, 0, 0));

        // Steps are numbered from 1 on screen.
        TextView num = ui.texto(String.valueOf(i + 1), 14, e.textoSuave, true);
        fila.addView(num, ui.lp(ui.dp(22), ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 4, 0));

        if (p.esTexto()) {
            TextView g = ui.texto("💬", 20, Color.parseColor("#F7E7C2"), false);
            g.setGravity(Gravity.CENTER);
            g.setBackground(UiTema.rectangulo(ctx, Color.parseColor("#263238"), 8f, 0, 0));
            fila.addView(g, ui.lp(ui.dp(44), ui.dp(44), 0, 0, 8, 0));
        } else {
            VistaMatriz5 mini = new VistaMatriz5(ctx, ui, 6, 1.5f);
            mini.pintar(p.getNiveles());
            fila.addView(mini.raiz, ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 8, 0));
        }
        LinearLayout textos = ui.vertical();
        textos.addView(ui.texto(p.esTexto()
                ? ctx.getString(R.string.hub5_paso_mensaje, p.getMensaje())
                : ctx.getString(R.string.hub5_paso_dibujo), 14, e.texto, true));
        fila.addView(textos, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // Solo los pasos de dibujo tienen duración ajustable: cicla entre 0,3 y 3 s.
        if (!p.esTexto()) {
            TextView bt = ui.chip("⏱ " + segundos(ctx, p.getMs()), false);
            // Example: at 1000 ms the match at j = 2 gives idx 3, so the step becomes 2000 ms; at
            // 3000 ms idx wraps to 0, and the step becomes 300 ms. Only the chip text is
            // refreshed, not the list.
            bt.setOnClickListener(v -> {
                // If the current duration is not in DURACIONES_PASO_MS, idx stays 0 and the next tap
                // sets 300 ms.
                int idx = 0;
                for (int j = 0; j < DURACIONES_PASO_MS.length; j++) {
                    if (DURACIONES_PASO_MS[j] == p.getMs()) idx = (j + 1) % DURACIONES_PASO_MS.length;
                }
                p.setMs(DURACIONES_PASO_MS[idx]);
                bt.setText("⏱ " + segundos(ctx, p.getMs()));
            });
            fila.addView(bt, ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    4, 0, 0, 0));
        }
        // Subir, bajar y quitar el paso.
        TextView sube = ui.chip("▲", false);
        TextView baja = ui.chip("▼", false);
        TextView borra = ui.chip("✕", false);
        sube.setOnClickListener(v -> {
            // Moving up does nothing on the first row and moving down does nothing on the last;
            // each move swaps the neighbours in place and redraws.
            if (i > 0) {
                Collections.swap(c.getPasos(), i, i - 1);
                repintar.run();
            }
        });
        baja.setOnClickListener(v -> {
            if (i < c.getPasos().size() - 1) {
                Collections.swap(c.getPasos(), i, i + 1);
                repintar.run();
            }
        });
        borra.setOnClickListener(v -> {
            // Removal is by index, so the rows must be rebuilt right after it.
            c.getPasos().remove(i);
            repintar.run();
        });
        fila.addView(sube, ui.lp(ui.dp(40), ViewGroup.LayoutParams.WRAP_CONTENT, 4, 0, 0, 0));
        fila.addView(baja, ui.lp(ui.dp(40), ViewGroup.LayoutParams.WRAP_CONTENT, 2, 0, 0, 0));
        fila.addView(borra, ui.lp(ui.dp(40), ViewGroup.LayoutParams.WRAP_CONTENT, 2, 0, 0, 0));

        // Tocar el paso lo reedita en su editor; el dibujo vuelve con «Usar», sin pasar por la biblioteca.
        textos.setClickable(true);
        // A text step is replaced by the new step the message editor returns, while a drawing step
        // keeps its object and only gets new levels from the drawing editor in Usar mode.
        textos.setOnClickListener(v -> {
            if (p.esTexto()) {
                editorMensaje(ctx, destino, p, probador, np -> {
                    c.getPasos().set(i, np);
                    repintar.run();
                });
            } else {
                editorDibujo(ctx, destino, p.getNiveles(), true, probador, niveles -> {
                    p.setNiveles(niveles);
                    repintar.run();
                }, null);
            }
        });
        return fila;
    }

    /**
     * Whole seconds print without decimals and others with one decimal in the device locale: 2000
     * gives "2", and 300 gives "0.3" (or "0,3" where a comma is the decimal mark), before either
     * goes into hub5_seg.
     */
    private static String segundos(Context ctx, int ms) {
        String s = ms % 1000 == 0 ? String.valueOf(ms / 1000)
                : String.format(Locale.getDefault(), "%.1f", ms / 1000f);
        return ctx.getString(R.string.hub5_seg, s);
    }
}
