/*
 * Shows a full-screen dialog for editing one rule: a condition card that cannot be edited here, a
 * list of action blocks drawn from a working copy of AccionRegla objects, and a tray of seven
 * action tiles. mostrar copies the incoming actions, normalizarBorrador drops any whose target is
 * not among host.componentes(), and a text signature of the result is stored so that leaving can
 * ask before discarding edits. Adding or removing actions changes the draft and calls reconstruir,
 * which redraws every block and the tray; controls inside a panel write straight into their own
 * AccionRegla and refresh only their own views. Every outside effect goes through the Anfitrion
 * host: the piece list, control checks, tests, effect creators, and the final save or cancel. On
 * save the host receives copies sorted into visual order.
 */
package com.misano.robotica;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Editor de UNA regla como tarjeta: bloque "Cuando", bloques de acciones
 * ("Entonces") y bandeja para añadir más.
 *
 *   · EL BORRADOR: el editor trabaja sobre COPIAS de las AccionRegla y solo
 *     entrega la lista definitiva al guardar.
 *
 *   · SALIR: si el borrador tiene cambios respecto a lo recibido, se pide
 *     confirmación antes de descartarlos. Si no hay cambios sale sin preguntar.
 *
 *   · NORMALIZACIÓN AL ABRIR: normalizarBorrador() quita las acciones sin
 *     destino válido y deshace vehículos incompletos.
 *
 *   · ACCIONES: motor (velocidad+sentido+ángulo), giro a cero, luz, matriz,
 *     matriz del hub, ojos del sensor de distancia y sonido.
 */
public class EditorReglas {

    /**
     * Everything the editor needs from outside comes through this interface. Defaults let a host
     * leave out motor tests, hub tests, union state, the edit flag and the cancel notice.
     */
    public interface Anfitrion {
        /** Etiqueta con que se muestra un motor; por defecto, su puerto físico. */
        default String etiquetaMotor(Componente componente) {
            return String.valueOf(componente.getPuertoFisico());
        }
        /** Efectos de matriz disponibles para elegir. */
        List<EfectoMatriz> efectos();
        /** ¿Esta pieza puede realizar esta acción? */
        boolean puedeControlar(Componente destino, String tipoAccion);
        /**
         * Reason text shown in a toast or under a dimmed row when puedeControlar returns false.
         * calcular asks for it about the first candidate only, when no candidate is controllable.
         */
        String motivoNoControlable(Componente destino, String tipoAccion);
        /** Estado de la unión entre dos motores; por defecto 0. */
        default int estadoUnion(Componente a, Componente b) { return 0; }
        /**
         * Title text for a piece, used for action block titles, rows in the piece picker and rows
         * in the twin picker.
         */
        String describir(Componente sensor);
        /** Recibe la condición y las acciones definitivas. */
        void guardar(String tipoCondicion, int valorMin, int valorMax, List<AccionRegla> acciones);
        /** Se salió del editor sin guardar. */
        default void cancelado() {}

        /** Prueba unos motores; por defecto solo avisa de que ha terminado. */
        default void probarMotores(List<AccionRegla> acciones, Runnable onListo) {
            // With no real test to run, the callback runs at once, so a caller waiting for the end
            // of the test still gets it.
            if (onListo != null) onListo.run();
        }
        /**
         * Does nothing by default. The vehicle sheet reaches it through anfitrionVehiculo.
         */
        default void pararPrueba() {}
        /** Centímetros por paso del sensor de distancia. */
        int cmPorPasoDistancia(Componente sensor);
        /** Piezas disponibles. */
        List<Componente> componentes();
        /** ¿Se está editando una regla ya existente? */
        default boolean editandoRegla() { return false; }
        /** Pide cambiar la condición, entregando una copia del borrador. */
        void cambiarCondicion(List<AccionRegla> borrador);
        /** Abren los creadores de efectos de matriz; onCerrado al terminar. */
        void crearMezclaFija(Componente destino, Runnable onCerrado);
        void crearAnimacion(Componente destino, Runnable onCerrado);
        /** Prueba un contenido en la matriz del hub destino. */
        default void probarHub(Componente destino, ContenidoHub contenido) {}
    }

    /**
     * Context used to build every view, string, toast and dialog in this editor.
     */
    private final Context ctx;
    private final Anfitrion host;
    /**
     * Condition data, fixed for the life of the editor. It is shown in the Cuando card, seeds new
     * MATRIZ and LED_HUB actions, selects menu entries, and goes back to guardar unchanged.
     */
    private final Componente sensor;
    private final String tipoCond;
    private final int vMin, vMax;

    /**
     * Builder for every panel, chip and dialog. e is its style and supplies all themed colors used
     * below.
     */
    private final PanelUi ui;
    private final Tema.Estilo e;

    /** BORRADOR de trabajo: copia de lo recibido. Solo se entrega al guardar. */
    private final List<AccionRegla> estado = new ArrayList<>();
    /** Firma del borrador en el momento de abrir, para detectar cambios al salir. */
    private String firmaInicial = "";

    // ── Partes vivas ────────────────────────────────────────────────────
    private Dialog dialogo;
    /**
     * Both are emptied and refilled by reconstruir. listaBloques holds one child per action, or
     * one per vehicle group, in draft order.
     */
    private LinearLayout listaBloques, bandeja;
    /**
     * Placeholder text, visible only while the draft has no actions.
     */
    private TextView tvVacio;
    /**
     * Kept so that anadir and aceptarVehiculo can scroll a newly added block into view.
     */
    private ScrollView scroll;

    /**
     * Order of tiles in the tray, three per row, so the seven entries make rows of 3, 3 and 1. The
     * order used on save comes from orden() instead.
     */
    private static final String[] TIPOS = {"MOTOR", "LED_HUB", "MATRIZ",
            "MATRIZ_HUB", "OJOS", "SONIDO", "GIRO_CERO"};

    /**
     * Also used by probarSonido with a null host, a null sensor and a null list, only to reach ui,
     * e and panelSonido.
     */
    private EditorReglas(Context c, Anfitrion h, Componente sensor, String tipoCond,
                         int valorMin, int valorMax, List<AccionRegla> ya) {
        this.ctx = c;
        this.host = h;
        this.sensor = sensor;
        this.tipoCond = tipoCond;
        this.vMin = valorMin;
        this.vMax = valorMax;
        ui = new PanelUi(c);
        e = ui.e;
        // Each action is copied, so edits in the panels never reach the caller's objects. A null
        // list starts an empty draft.
        if (ya != null) for (AccionRegla a : ya) estado.add(a.copiar());
    }

    /** Punto de entrada: abre el editor sobre una copia de las acciones recibidas. */
    public static void mostrar(Context c, Anfitrion h, Componente sensor,
                               String tipoCond, int valorMin, int valorMax,
                               List<AccionRegla> ya) {
        new EditorReglas(c, h, sensor, tipoCond, valorMin, valorMax, ya).abrir();
    }

    private void abrir() {
        // Normalization runs before the signature is taken. An action dropped or repaired here
        // therefore does not count as a user change when leaving.
        normalizarBorrador();
        firmaInicial = firma(estado);
        LinearLayout ventana = ui.vertical();

        // The header title depends on whether the host reports that an existing rule is being
        // edited.
        String titulo = ctx.getString(host.editandoRegla() ? R.string.regla_editar : R.string.regla_nueva);
        ventana.addView(ui.cabeceraPantalla(titulo, ctx.getString(R.string.regla_subtitulo),
                v -> pedirSalir()), ui.anchoTotal(0, 0));

        // Zona desplazable: bloque "Cuando", acciones y bandeja.
        scroll = new ScrollView(ctx);
        LinearLayout cuerpo = ui.vertical();
        cuerpo.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(16));
        scroll.addView(cuerpo);
        // Height 0 with weight 1 lets the scroll area fill the space between the header and the
        // save button.
        ventana.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        cuerpo.addView(bloqueCuando(), ui.anchoTotal(0, 0));
        cuerpo.addView(ui.etiquetaSeccion(ctx.getString(R.string.entonces)), ui.anchoTotal(18, 6));
        // Created before reconstruir runs, because reconstruir toggles its visibility.
        tvVacio = ui.texto(ctx.getString(R.string.editor_vacio), 14, e.textoSuave, false);
        cuerpo.addView(tvVacio, ui.anchoTotal(0, 8));
        listaBloques = ui.vertical();
        cuerpo.addView(listaBloques, ui.anchoTotal(0, 0));
        cuerpo.addView(ui.etiquetaSeccion(ctx.getString(R.string.bandeja_titulo)), ui.anchoTotal(16, 6));
        bandeja = ui.vertical();
        cuerpo.addView(bandeja, ui.anchoTotal(0, 0));

        // The save button sits outside the scroll area, so it stays visible however many blocks
        // are added.
        TextView guardar = ui.botonGrande(ctx.getString(R.string.guardar_regla),
                R.drawable.ic_t_check, e.jugar, e.textoSobreAccion);
        // The dialog is dismissed before saving. The host gets ordenadas(), which is a sorted list
        // of copies, so it never holds the objects the panels still edit.
        guardar.setOnClickListener(v -> {
            dialogo.dismiss();
            // Entrega el borrador en orden visual.
            host.guardar(tipoCond, vMin, vMax, ordenadas());
        });
        ventana.addView(guardar, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 16, 4, 16, 12));

        // Atrás del sistema y la cabecera piden confirmación si hay cambios.
        dialogo = ui.pantallaCompleta(ventana, this::pedirSalir);
        // First fill of blocks and tray. It needs tvVacio, listaBloques and bandeja, which are
        // created above.
        reconstruir();
        dialogo.show();
    }

    /**
     * Builds the condition card. The sentence comes from TextosRegla.condicion, using the type,
     * both limits and the centimetres per step for this sensor.
     */
    private View bloqueCuando() {
        PanelUi.Bloque b = ui.bloque(0, Textos.nombreComponente(ctx, sensor),
                Textos.icono(sensor.getTipo()), null);
        b.cuerpo.addView(ui.etiquetaSeccion(ctx.getString(R.string.cuando)));
        // Requested for every sensor type. It is used in the sentence and, for distance sensors,
        // in the note below.
        int cmPaso = host.cmPorPasoDistancia(sensor);

        LinearLayout fila = ui.horizontal();
        TextView frase = ui.texto(TextosRegla.condicion(ctx, tipoCond, vMin, vMax, cmPaso),
                17, e.texto, true);
        fila.addView(frase, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView cambiar = ui.chip(ctx.getString(R.string.cambiar), false);
        // Changing the condition closes this editor and hands the host a copy of the draft. This
        // path neither saves nor calls cancelado.
        cambiar.setOnClickListener(v -> {
            dialogo.dismiss();
            host.cambiarCondicion(copiaEstado());
        });
        fila.addView(cambiar, ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                8, 0, 0, 0));
        b.cuerpo.addView(fila, ui.anchoTotal(4, 0));
        // Distance sensors get an extra note. With cmPaso at 1 or less the note is plain.
        // Otherwise the note includes cmPaso, and its wording depends on whether this sensor
        // accepts an OJOS action.
        if (sensor.getTipo().contains("Distancia")) {
            String nota;
            if (cmPaso <= 1) {
                nota = ctx.getString(R.string.dist_sencillo);
            } else {
                boolean con = host.puedeControlar(sensor, "OJOS");
                nota = ctx.getString(con ? R.string.dist_con_ojos : R.string.dist_sin_ojos, cmPaso);
            }
            b.cuerpo.addView(ui.texto(nota, 12, e.textoSuave, false), ui.anchoTotal(6, 0));
        }
        return b.raiz;
    }

    /** Si hay cambios en el borrador, avisa antes de descartarlos; si no, sale limpio. */
    private void pedirSalir() {
        // Equal signatures mean the draft matches the state at opening. For example, adding a
        // sound and deleting it again gives the same string, so the editor exits without asking.
        if (firma(estado).equals(firmaInicial)) {
            salir();
            return;
        }
        // The negative button has a null listener, so it only closes the alert and leaves the
        // editor open with the draft untouched.
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.descartar_titulo)
                .setMessage(R.string.descartar_mensaje)
                .setPositiveButton(R.string.btn_descartar, (d, w) -> salir())
                .setNegativeButton(R.string.btn_seguir, null)
                .show();
    }

    /**
     * Shared by the no-change path and the discard button. Both end in host.cancelado.
     */
    private void salir() {
        dialogo.dismiss();
        // El borrador se descarta entero.
        host.cancelado();
    }

    /** Huella del borrador: detecta si hay cambios respecto a lo recibido. */
    private static String firma(List<AccionRegla> acciones) {
        // Joins every editable field of each action, in draft order, with '|' between fields and
        // ';' after each action. Targets are compared by identity hash, so a different piece
        // object changes the string even when its data is identical. Order also counts: the same
        // actions added in another order give a different signature.
        StringBuilder s = new StringBuilder();
        for (AccionRegla a : acciones) {
            s.append(a.getTipo()).append('|').append(System.identityHashCode(a.getDestino()))
                    .append('|').append(a.getVelocidad()).append('|').append(a.getSentido())
                    .append('|').append(a.getAngulo()).append('|').append(a.getGrupo())
                    .append('|').append(a.getMovimiento())
                    .append('|').append(a.isEsIzquierdo()).append('|').append(a.isEspejo())
                    .append('|').append(a.isInvertido())
                    .append('|').append(a.getColor())
                    .append('|').append(a.getEfecto())
                    .append('|').append(a.getBeeps()).append('|').append(a.getDuracionMs())
                    .append('|').append(a.getVolumen())
                    .append('|').append(a.getOjosPeriodoMs());
            // Four eye slots, each written as its intensity followed by 'b' when blinking or 'f'
            // when steady, e.g. "100b|0f|…".
            for (int i = 0; i < 4; i++) {
                s.append('|').append(a.getOjos()[i]).append(a.getOjosIntermitente()[i] ? 'b' : 'f');
            }
            s.append(';');
        }
        return s.toString();
    }

    /** Estado canónico del borrador: sin acciones huérfanas y con destinos vivos. */
    private void normalizarBorrador() {
        // A target must be in the host's current piece list. List.contains compares with equals.
        List<Componente> todos = host.componentes();
        List<AccionRegla> limpio = new ArrayList<>();
        for (AccionRegla a : estado) {
            // Sound actions have no target and are always kept.
            if ("SONIDO".equals(a.getTipo())) {
                limpio.add(a);
                continue;
            }
            // A MATRIZ action with no target takes the first piece that esMatriz accepts and the
            // host can control. If there is none, the target stays null and the check below drops
            // the action.
            if (a.getDestino() == null && "MATRIZ".equals(a.getTipo())) {
                // Matriz sin destino: toma la primera matriz controlable.
                for (Componente c : todos) {
                    if (esMatriz(c) && host.puedeControlar(c, "MATRIZ")) { a.setDestino(c); break; }
                }
            }
            // Any other action with a null target, or with a target missing from the list, is
            // dropped.
            if (a.getDestino() != null && todos.contains(a.getDestino())) limpio.add(a);
        }
        // estado is final, so it is refilled in place rather than reassigned.
        estado.clear();
        estado.addAll(limpio);
        // This runs after filtering. If Vehiculo.pareja finds fewer than two actions for a motor's
        // group, for example because the partner was just dropped, the group is cleared and the
        // survivor shows as a plain motor block.
        for (AccionRegla motor : estado) {
            if (motor.esDeVehiculo() && Vehiculo.pareja(estado, motor.getGrupo()).size() < 2) {
                motor.setGrupo("");
            }
        }
    }

    /**
     * Matches on the type name: any type containing "Matriz", "Led" or "LED" counts. The MATRIZ
     * tile and the automatic target above share this test.
     */
    private static boolean esMatriz(Componente c) {
        String tipo = c.getTipo();
        return tipo.contains("Matriz") || tipo.contains("Led") || tipo.contains("LED");
    }

    /** Copia de las acciones para que el editor conserve intacto su borrador. */
    private List<AccionRegla> copiaEstado() {
        // Each entry is copied through copiar, so whoever receives the list can change it without
        // affecting the editor's draft.
        List<AccionRegla> copia = new ArrayList<>();
        for (AccionRegla a : estado) copia.add(a.copiar());
        return copia;
    }

    /** Orden VISUAL: giro a cero, motor, luz, matriz, matriz del hub, ojos, sonido. */
    private static int orden(String tipo) {
        switch (tipo) {
            case "MOTOR":  return 0;
            case "LED_HUB": return 1;
            case "MATRIZ": return 2;
            case "MATRIZ_HUB": return 3;
            case "OJOS":   return 4;
            case "GIRO_CERO": return -1;     // primero de todo
            // SONIDO and any unrecognised type sort last.
            default:       return 5;
        }
    }

    /** Acciones en orden VISUAL (el estado guarda el orden en que se añadieron). */
    private List<AccionRegla> ordenadas() {
        // Sorts a copy, so the draft keeps insertion order for display. Collections.sort is
        // stable: [SONIDO, MOTOR a, GIRO_CERO, MOTOR b] becomes [GIRO_CERO, MOTOR a, MOTOR b,
        // SONIDO]. Subtraction cannot overflow because the keys only range from -1 to 5.
        List<AccionRegla> o = copiaEstado();
        Collections.sort(o, (x, y) -> orden(x.getTipo()) - orden(y.getTipo()));
        return o;
    }

    // ── Estado ──────────────────────────────────────────────────────────

    private AccionRegla buscar(String tipoAccion, Componente destino) {
        // Returns the first action of that type whose target is the same object (== rather than
        // equals). SONIDO is looked up with a null target.
        for (AccionRegla a : estado) {
            if (a.getTipo().equals(tipoAccion) && a.getDestino() == destino) return a;
        }
        return null;
    }

    private void reconstruir() {
        listaBloques.removeAllViews();
        // Groups already drawn. A vehicle block appears at the position of the first motor of its
        // group in the draft.
        Set<String> yaGrupo = new HashSet<>();
        for (AccionRegla a : estado) {
            if (a.esDeVehiculo()) {       // un bloque por vehículo, no por motor
                // Set.add returns false for a group already seen, which skips the second motor of
                // the pair.
                if (!yaGrupo.add(a.getGrupo())) continue;
                listaBloques.addView(bloqueVehiculo(a.getGrupo()), ui.anchoTotal(0, 10));
            } else listaBloques.addView(bloqueAccion(a), ui.anchoTotal(0, 10));
        }
        tvVacio.setVisibility(estado.isEmpty() ? View.VISIBLE : View.GONE);
        // The tray is redrawn too, because each tile's state depends on what the draft now holds.
        reconstruirBandeja();
    }

    /**
     * Actions with a null target get the title for sound on this device. All others take the
     * host's description of their target.
     */
    private View bloqueAccion(AccionRegla a) {
        String titulo = a.getDestino() == null
                ? ctx.getString(R.string.sonido_este_dispositivo)
                : host.describir(a.getDestino());
        PanelUi.Bloque b = ui.bloque(PanelUi.categoriaAccion(a.getTipo()),
                titulo, PanelUi.iconoAccion(a.getTipo()),
                v -> { estado.remove(a); reconstruir(); });
        construirPanel(b.cuerpo, a);
        return b.raiz;
    }

    /**
     * Defaults follow the condition. With COLOR_IGUAL and vMin 3, a matrix starts as "__SOLIDO_3".
     * With COLOR_CUALQUIERA, a matrix starts as "__SOLIDO_SENSOR" and a hub light as
     * COLOR_DEL_SENSOR. Any other case keeps the defaults of AccionRegla.
     */
    private AccionRegla nuevaAccion(String tipoAccion, Componente destino) {
        AccionRegla a = new AccionRegla(tipoAccion, destino);
        // Valores iniciales según la condición:
        if ("MATRIZ".equals(tipoAccion) && "COLOR_IGUAL".equals(tipoCond)) {
            a.setEfecto("__SOLIDO_" + vMin);    // mismo color del sensor por defecto
        } else if ("MATRIZ".equals(tipoAccion) && "COLOR_CUALQUIERA".equals(tipoCond)) {
            a.setEfecto("__SOLIDO_SENSOR");     // refleja el color detectado
        } else if ("LED_HUB".equals(tipoAccion) && "COLOR_CUALQUIERA".equals(tipoCond)) {
            a.setColor(AccionRegla.COLOR_DEL_SENSOR); // luz del sensor
        }
        return a;
    }

    /**
     * Picks the editing panel by action type. The default branch draws the sound panel for SONIDO
     * and for any unrecognised type.
     */
    private void construirPanel(LinearLayout cuerpo, AccionRegla a) {
        switch (a.getTipo()) {
            case "MOTOR":  panelMotor(cuerpo, a);  break;
            case "GIRO_CERO": cuerpo.addView(ui.texto(ctx.getString(R.string.giro_cero_ayuda),
                    14, e.texto, false)); break;
            case "LED_HUB": panelLuz(cuerpo, a);   break;
            case "MATRIZ": panelMatriz(cuerpo, a); break;
            case "MATRIZ_HUB": panelMatrizHub(cuerpo, a); break;
            case "OJOS":   panelOjos(cuerpo, a);   break;
            default:       panelSonido(cuerpo, a); break;
        }
    }

    // ── Catálogo de BLOQUES en la bandeja ─────────────────────────────
    // Se muestran siempre, atenuados cuando ahora no se pueden usar.

    /** Piezas que por su tipo encajan con la acción. */
    private List<Componente> candidatos(String tipoAccion) {
        // Matches pieces by substring of their type name. A type with no case here, such as
        // SONIDO, matches nothing and returns an empty list.
        List<Componente> c = new ArrayList<>();
        for (Componente x : host.componentes()) {
            String t = x.getTipo();
            boolean ok;
            switch (tipoAccion) {
                case "MOTOR": ok = t.contains("Motor"); break;
                case "GIRO_CERO": ok = t.contains("Giroscopio"); break;
                case "LED_HUB":  ok = t.contains("Hub"); break;
                case "MATRIZ":   ok = esMatriz(x); break;
                case "MATRIZ_HUB": ok = t.contains("Hub"); break;
                case "OJOS":     ok = t.contains("Distancia"); break;
                default:         ok = false;
            }
            if (ok) c.add(x);
        }
        return c;
    }

    /**
     * Tile label for each type. Any type not listed falls back to the motor label.
     */
    private String nombreTipo(String tipoAccion) {
        switch (tipoAccion) {
            case "SONIDO": return ctx.getString(R.string.accion_sonido);
            case "GIRO_CERO": return ctx.getString(R.string.accion_giro_cero);
            case "LED_HUB":  return ctx.getString(R.string.accion_luz);
            case "MATRIZ":   return ctx.getString(R.string.accion_matriz);
            case "MATRIZ_HUB": return ctx.getString(R.string.accion_matriz_hub);
            case "OJOS":     return ctx.getString(R.string.accion_ojos);
            default:         return ctx.getString(R.string.accion_motor);
        }
    }

    /**
     * Toast text for a tile whose type matches no piece at all. Hub light and hub matrix share the
     * same message.
     */
    private String motivoSinPiezas(String tipoAccion) {
        switch (tipoAccion) {
            case "MOTOR": return ctx.getString(R.string.motivo_sin_motores);
            case "GIRO_CERO": return ctx.getString(R.string.motivo_sin_giroscopio);
            case "LED_HUB":  return ctx.getString(R.string.motivo_sin_hubs);
            case "MATRIZ":   return ctx.getString(R.string.motivo_sin_matrices);
            case "MATRIZ_HUB": return ctx.getString(R.string.motivo_sin_hubs);
            case "OJOS":     return ctx.getString(R.string.motivo_sin_distancia);
            default:         return ctx.getString(R.string.motivo_sin_motores);
        }
    }

    /**
     * Estado de un tipo de acción en la bandeja: si se puede usar, si ya está
     * añadida en todas las piezas compatibles y el motivo que se muestra si no.
     */
    private static final class Disponibilidad {
        /**
         * disponible means at least one candidate exists and the host can control it, or the type
         * is SONIDO. anadida means every controllable candidate already has an action of this
         * type.
         */
        boolean disponible;
        boolean anadida;
        String motivo = "";
        List<Componente> todos = new ArrayList<>();
        List<Componente> pendientes = new ArrayList<>();
    }

    /** Único cálculo de disponibilidad; lo usan la loseta y su pulsación. */
    private Disponibilidad calcular(String tipoAccion) {
        // Computes availability fresh each time from the host and the draft; nothing is cached
        // between the tray and a press.
        Disponibilidad d = new Disponibilidad();
        if ("SONIDO".equals(tipoAccion)) {
            d.disponible = true;
            // Sound needs no piece and counts as added once any SONIDO action exists, so the tray
            // allows only one per rule.
            d.anadida = buscar("SONIDO", null) != null;
            d.motivo = ctx.getString(R.string.motivo_ya_anadido);
            return d;
        }
        d.todos = candidatos(tipoAccion);
        // No piece of the right type: the tile is dimmed and the message says so.
        if (d.todos.isEmpty()) {
            d.motivo = motivoSinPiezas(tipoAccion);
            return d;
        }
        List<Componente> compatibles = new ArrayList<>();
        for (Componente c : d.todos) {
            if (host.puedeControlar(c, tipoAccion)) compatibles.add(c);
        }
        if (compatibles.isEmpty()) {
            // Only the first candidate's reason is shown, even when other candidates are blocked
            // for other reasons.
            d.motivo = host.motivoNoControlable(d.todos.get(0), tipoAccion);
            return d;
        }
        for (Componente c : compatibles) {
            if (buscar(tipoAccion, c) == null) d.pendientes.add(c);
        }
        d.disponible = true;
        // Example: two hubs, both controllable, one already with an LED_HUB action. pendientes
        // then holds the other hub, anadida is false, and the tile stays open.
        d.anadida = d.pendientes.isEmpty();
        d.motivo = ctx.getString(R.string.motivo_ya_anadido);
        return d;
    }

    /**
     * Redraws all seven tiles from calcular, so after any draft change they reflect what can still
     * be added.
     */
    private void reconstruirBandeja() {
        bandeja.removeAllViews();
        LinearLayout fila = null;
        for (int i = 0; i < TIPOS.length; i++) {
            // Every third tile starts a new horizontal row with equal-weight cells.
            if (i % 3 == 0) {
                fila = new LinearLayout(ctx);
                fila.setOrientation(LinearLayout.HORIZONTAL);
                fila.setGravity(Gravity.TOP);
                bandeja.addView(fila, ui.anchoTotal(0, 6));
            }
            String t = TIPOS[i];
            Disponibilidad disp = calcular(t);
            // A tile is enabled when disponible, and marked done only when also anadida. Its press
            // runs calcular again instead of reusing this snapshot.
            fila.addView(ui.loseta(PanelUi.iconoAccion(t), PanelUi.categoriaAccion(t),
                    nombreTipo(t), disp.disponible, disp.disponible && disp.anadida,
                    v -> pulsarLoseta(t)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // Fills the last row with weighted empty views. 7 % 3 = 1, so two spacers keep the lone
        // tile one third wide instead of stretching it.
        int resto = TIPOS.length % 3;
        if (resto != 0 && fila != null) {
            for (int i = resto; i < 3; i++) {
                fila.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
            }
        }
    }

    /** Una decisión = un solo contacto cuando el sistema ya sabe elegir. */
    private void pulsarLoseta(String tipo) {
        // Recomputed at press time so that the decision matches the current draft.
        Disponibilidad disp = calcular(tipo);
        if (!disp.disponible || disp.anadida) {
            Toast.makeText(ctx, disp.motivo, Toast.LENGTH_LONG).show();
            return;
        }
        // Sound is added at once with a null target; it plays on this device.
        if ("SONIDO".equals(tipo)) { anadir(tipo, null); return; }
        // A single candidate that passed calcular is known to be controllable and unused, so it is
        // added without a picker. For MOTOR this path goes straight to anadir, not abrirVehiculo.
        if (disp.todos.size() == 1) { anadir(tipo, disp.todos.get(0)); return; }
        elegirPieza(tipo, disp);
    }

    /**
     * Appends a fresh action, redraws, then scrolls to the new block.
     */
    private void anadir(String tipoAccion, Componente destino) {
        estado.add(nuevaAccion(tipoAccion, destino));
        reconstruir();
        // Lleva la vista hasta el bloque recién añadido.
        View nuevo = listaBloques.getChildAt(listaBloques.getChildCount() - 1);
        // post waits until the new views have been laid out, when getTop holds real positions. The
        // list's own top is added because the block's top is measured within listaBloques.
        if (nuevo != null) nuevo.post(() ->
                scroll.smoothScrollTo(0, listaBloques.getTop() + nuevo.getTop()));
    }

    private void elegirPieza(String tipoAccion, Disponibilidad disp) {
        // One-element array so that row listeners created earlier can dismiss a dialog assigned
        // later.
        final Dialog[] selector = new Dialog[1];
        LinearLayout lista = ui.vertical();
        // Every type-matching piece gets a row. Blocked or already-used pieces are shown dimmed,
        // and pressing one shows its reason instead of adding it.
        for (Componente comp : disp.todos) {
            boolean bloqueado = !host.puedeControlar(comp, tipoAccion);
            boolean yaAnadido = buscar(tipoAccion, comp) != null;
            String motivo = bloqueado
                    ? host.motivoNoControlable(comp, tipoAccion)
                    : ctx.getString(R.string.motivo_ya_anadido);
            lista.addView(filaPieza(comp, bloqueado, yaAnadido, motivo, v -> {
                if (bloqueado || yaAnadido) {
                    Toast.makeText(ctx, motivo, Toast.LENGTH_LONG).show();
                    return;
                }
                selector[0].dismiss();
                // Motors go through abrirVehiculo, which may offer pairing them into a vehicle.
                // Any other type is added directly.
                if ("MOTOR".equals(tipoAccion)) abrirVehiculo(comp);
                else anadir(tipoAccion, comp);
            }), ui.anchoTotal(0, 8));
        }
        LinearLayout ventana = ui.vertical();
        ventana.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(12));
        ventana.addView(ui.texto(ctx.getString(R.string.elegir_pieza_titulo), 20, e.texto, true),
                ui.anchoTotal(0, 10));
        ventana.addView(ui.desplazable(lista),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        TextView cancelar = ui.boton(ctx.getString(R.string.btn_cancelar), e.botonSecundario,
                e.textoBotonSecundario, e.botonSecundario == Color.WHITE);
        cancelar.setOnClickListener(v -> selector[0].dismiss());
        ventana.addView(cancelar, ui.anchoTotal(8, 0));
        selector[0] = ui.tarjeta(ventana);
        selector[0].show();
    }

    private View filaPieza(Componente comp, boolean bloqueado, boolean hecho,
                           String motivo, View.OnClickListener alPulsar) {
        LinearLayout fila = ui.horizontal();
        fila.setPadding(ui.dp(10), ui.dp(8), ui.dp(10), ui.dp(8));
        fila.setBackground(UiTema.rectangulo(ctx, Color.parseColor("#F3F4F8"), 14, 0, 0));
        fila.setMinimumHeight(ui.dp(56));
        fila.setClickable(true);
        fila.setFocusable(true);
        fila.setOnClickListener(alPulsar);
        int cat = Textos.categoria(comp.getTipo());
        // A row is greyed when the piece is blocked or already added. Grey colors then replace the
        // category colors, and the reason appears under the name.
        boolean atenuada = bloqueado || hecho;
        GradientDrawable base = new GradientDrawable();
        base.setShape(GradientDrawable.OVAL);
        base.setColor(atenuada ? Color.parseColor("#DADDE6") : e.circuloIcono[cat]);
        LinearLayout circulo = new LinearLayout(ctx);
        circulo.setGravity(Gravity.CENTER);
        circulo.setBackground(base);
        circulo.addView(ui.vistaIcono(Textos.icono(comp.getTipo()),
                atenuada ? Color.parseColor("#8A93A8") : e.colorIcono[cat], 22));
        fila.addView(circulo, new LinearLayout.LayoutParams(ui.dp(40), ui.dp(40)));
        LinearLayout textos = ui.vertical();
        textos.addView(ui.texto(host.describir(comp), 15,
                atenuada ? e.textoSuave : e.texto, true));
        if (atenuada) {
            textos.addView(ui.texto(motivo, 12, e.textoSuave, false));
        }
        // Los textos ocupan el ancho libre; el icono de estado queda a la derecha.
        fila.addView(textos, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 10, 0, 6, 0));
        ((LinearLayout.LayoutParams) textos.getLayoutParams()).weight = 1;
        // The lock takes priority over the check when a piece is both blocked and already added.
        if (bloqueado) {
            fila.addView(ui.vistaIcono(R.drawable.ic_t_candado, Color.parseColor("#6B7490"), 22));
        } else if (hecho) {
            fila.addView(ui.vistaIcono(R.drawable.ic_t_check, Color.parseColor("#1E8E3E"), 22));
        }
        return fila;
    }

    /** Gemelos controlables de la pieza que aún no están en la regla. */
    private List<Componente> gemelos(Componente comp) {
        List<Componente> lista = new ArrayList<>();
        // Keeps only twins the host can drive as MOTOR and that have no MOTOR action in the draft
        // yet.
        for (Componente g : Vehiculo.gemelosDe(comp, host.componentes())) {
            if (host.puedeControlar(g, "MOTOR") && buscar("MOTOR", g) == null) lista.add(g);
        }
        return lista;
    }

    /** Si hay pareja posible, ofrece vehículo; si no, añade solo esa pieza. */
    private void abrirVehiculo(Componente comp) {
        // No free twin adds the motor alone. Exactly one twin opens the vehicle sheet for that
        // pair. Several twins open a picker first.
        List<Componente> gemelos = gemelos(comp);
        if (gemelos.isEmpty()) { anadir("MOTOR", comp); return; }
        if (gemelos.size() == 1) {
            fichaVehiculo(comp, gemelos.get(0));
            return;
        }
        elegirGemelo(comp, gemelos);
    }

    private void elegirGemelo(Componente comp, List<Componente> gemelos) {
        final Dialog[] selector = new Dialog[1];
        LinearLayout lista = ui.vertical();
        for (Componente g : gemelos) {
            // Each twin row closes the picker and opens the vehicle sheet for comp with that twin.
            lista.addView(ui.filaOpcion(Textos.icono(g.getTipo()), 1,
                    host.describir(g), null, false, v -> {
                selector[0].dismiss();
                fichaVehiculo(comp, g);
            }), ui.anchoTotal(0, 8));
        }
        TextView solo = ui.chip(ctx.getString(R.string.veh_solo_este), false);
        // The "only this one" chip skips pairing and adds comp as a single motor.
        solo.setOnClickListener(v -> { selector[0].dismiss(); anadir("MOTOR", comp); });
        lista.addView(solo, ui.anchoTotal(4, 0));
        selector[0] = ui.dialogoTarjeta(ctx.getString(R.string.veh_elegir_pareja),
                Textos.icono(comp.getTipo()), 1, lista, null, null,
                ctx.getString(R.string.btn_cancelar), null);
        selector[0].show();
    }

    private void fichaVehiculo(Componente uno, Componente otro) {
        // The sheet starts from Vehiculo.configGuardada for this pair. Its solo option adds only
        // the first motor, and accepting creates a new group through aceptarVehiculo with a null
        // group.
        Vehiculo.Config previo = Vehiculo.configGuardada(uno, otro);
        FichaVehiculo.mostrar(ctx, anfitrionVehiculo(), previo, true,
                R.string.veh_solo_este, () -> anadir("MOTOR", uno), config -> aceptarVehiculo(config, null));
    }

    private void editarVehiculo(String grupo) {
        List<AccionRegla> actuales = Vehiculo.pareja(estado, grupo);
        // Nothing to edit unless both actions of the group are still in the draft.
        if (actuales.size() < 2) return;
        // Edit mode passes false and no solo action, so an existing pair offers no single-motor
        // exit. Accepting reuses the same group name.
        FichaVehiculo.mostrar(ctx, anfitrionVehiculo(), Vehiculo.desde(actuales), false,
                R.string.veh_solo_este, null,
                config -> aceptarVehiculo(config, grupo));
    }

    private void aceptarVehiculo(Vehiculo.Config config, String grupoExistente) {
        // The config is stored through Vehiculo.guardarEn before its actions are built.
        Vehiculo.guardarEn(config);
        String grupo = grupoExistente != null ? grupoExistente : Vehiculo.nuevoGrupo();
        List<AccionRegla> reglas = Vehiculo.acciones(config, grupo);
        if (grupoExistente != null) {
            List<AccionRegla> anteriores = Vehiculo.pareja(estado, grupoExistente);
            // A replacement keeps its place. With [SONIDO, M1, M2, LUZ] and the group in M1 and
            // M2, pos is 1; after removal the list is [SONIDO, LUZ], and the new pair goes in at
            // index 1.
            int pos = anteriores.isEmpty() ? estado.size() : estado.indexOf(anteriores.get(0));
            estado.removeAll(anteriores);
            // Math.min keeps the insertion index within the shortened list.
            estado.addAll(Math.min(pos, estado.size()), reglas);
        } else estado.addAll(reglas);
        reconstruir();
        // Only a newly created vehicle is scrolled into view. Edits keep their position, so no
        // scrolling is needed.
        if (grupoExistente == null) {
            View nuevo = listaBloques.getChildAt(listaBloques.getChildCount() - 1);
            if (nuevo != null) nuevo.post(() ->
                    scroll.smoothScrollTo(0, listaBloques.getTop() + nuevo.getTop()));
        }
    }

    /** Puente de una sola dirección: la ficha nunca conoce al editor. */
    private FichaVehiculo.Anfitrion anfitrionVehiculo() {
        // Passes only the four motor-related calls through to host; the sheet gets no other access
        // to this editor.
        return new FichaVehiculo.Anfitrion() {
            @Override public String etiquetaMotor(Componente x) { return host.etiquetaMotor(x); }
            @Override public void probarMotores(List<AccionRegla> acciones, Runnable onListo) {
                host.probarMotores(acciones, onListo);
            }
            @Override public void pararPrueba() { host.pararPrueba(); }
            @Override public int estadoUnion(Componente a, Componente b) {
                return host.estadoUnion(a, b);
            }
        };
    }

    /** Resumen de la pareja de motores guardada en el borrador. */
    private View bloqueVehiculo(String grupo) {
        // Summarises the pair in one block: a resumen line, then each motor's label with its turn
        // glyph.
        List<AccionRegla> pareja = Vehiculo.pareja(estado, grupo);
        PanelUi.Bloque b = ui.bloque(PanelUi.categoriaAccion("MOTOR"),
                ctx.getString(R.string.veh_bloque_titulo), PanelUi.iconoAccion("MOTOR"),
                v -> { estado.removeAll(Vehiculo.pareja(estado, grupo)); reconstruir(); });
        // Vehiculo.desde rebuilds the left/right config from the two actions so that each motor
        // can be labelled by side.
        Vehiculo.Config c = Vehiculo.desde(pareja);
        LinearLayout fila = ui.horizontal();
        LinearLayout textos = ui.vertical();
        textos.addView(ui.texto("🚗 " + Vehiculo.resumen(ctx, pareja), 16, e.texto, true));
        String linea = ctx.getString(R.string.veh_motor_n, host.etiquetaMotor(c.izquierdo)) + " "
                + Vehiculo.glifo(c.giroIzquierdo()) + "  ·  "
                + ctx.getString(R.string.veh_motor_n, host.etiquetaMotor(c.derecho)) + " "
                + Vehiculo.glifo(c.giroDerecho());
        textos.addView(ui.texto(linea, 13, e.textoSuave, false), ui.anchoTotal(2, 0));
        fila.addView(textos, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView cambiar = ui.chip(ctx.getString(R.string.cambiar), false);
        // The change chip opens the vehicle sheet in edit mode for this group.
        cambiar.setOnClickListener(v -> editarVehiculo(grupo));
        fila.addView(cambiar, ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                8, 0, 0, 0));
        b.cuerpo.addView(fila, ui.anchoTotal(0, 0));
        return b.raiz;
    }

    // ── Panel MOTOR: velocidad × sentido × ángulo ───────────────────────

    private void panelMotor(LinearLayout cuerpo, final AccionRegla a) {
        // Remembers the last non-zero speed, so Stop followed by Forward restores it. A saved
        // speed of 0 starts it at 50.
        final int[] velOn = {a.getVelocidad() > 0 ? a.getVelocidad() : 50};

        // Sentido: atrás, adelante o parar.
        LinearLayout fila = new LinearLayout(ctx);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        TextView tAtras  = ui.chip(ctx.getString(R.string.motor_atras), false);
        TextView tAdel   = ui.chip(ctx.getString(R.string.motor_adelante), false);
        TextView tParar  = ui.chip(ctx.getString(R.string.motor_parar), false);
        // Three chips of equal width, using weight 1 on zero-width params.
        for (TextView tx : new TextView[]{tAtras, tAdel, tParar}) {
            fila.addView(tx, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 6, 0));
            ((LinearLayout.LayoutParams) tx.getLayoutParams()).weight = 1;
        }
        cuerpo.addView(fila, ui.anchoTotal(0, 0));

        LinearLayout detalles = ui.vertical();
        cuerpo.addView(detalles, ui.anchoTotal(0, 0));

        TextView tVel = ui.texto("", 15, e.texto, true);
        detalles.addView(tVel, ui.anchoTotal(8, 0));
        SeekBar sbVel = new SeekBar(ctx);
        // Progress p from 0 to 19 stands for speed (p+1)*5, i.e. 5 to 100.
        sbVel.setMax(19);    // escalones de 5
        // Reverse mapping with clamping: 50 gives 50/5-1 = 9, and 3 gives -1, clamped to 0, so the
        // bar shows 5.
        sbVel.setProgress(Math.max(0, Math.min(19, velOn[0] / 5 - 1)));
        detalles.addView(sbVel);

        CheckBox chAng = new CheckBox(ctx);
        chAng.setText(R.string.motor_angulo_casilla);
        chAng.setTextColor(e.texto);
        chAng.setTextSize(14);
        // The angle box is ticked when the action already has a non-zero angle; 0 means no angle
        // limit.
        chAng.setChecked(a.getAngulo() != 0);
        detalles.addView(chAng);

        TextView tAng = ui.texto("", 15, e.texto, true);
        detalles.addView(tAng);
        SeekBar sbAng = new SeekBar(ctx);
        sbAng.setMax(35);    // escalones de 10° (10..360)
        // Progress p from 0 to 35 stands for (p+1)*10 degrees. With no angle the bar starts at 90
        // degrees, which is progress 8.
        sbAng.setProgress(Math.max(0, Math.min(35, (a.getAngulo() != 0 ? a.getAngulo() : 90) / 10 - 1)));
        detalles.addView(sbAng);

        // Speed 0 is what "stopped" means here. The details are hidden then, and the Reverse and
        // Forward chips stay unmarked whatever the sentido.
        Runnable refrescar = () -> {
            boolean inmovil = a.getVelocidad() == 0;
            ui.marcarChip(tAtras, !inmovil && a.getSentido() < 0);
            ui.marcarChip(tAdel, !inmovil && a.getSentido() > 0);
            ui.marcarChip(tParar, inmovil);
            detalles.setVisibility(inmovil ? View.GONE : View.VISIBLE);
            tVel.setText(ctx.getString(R.string.motor_velocidad, a.getVelocidad()));
            boolean conAngulo = chAng.isChecked();
            tAng.setVisibility(conAngulo ? View.VISIBLE : View.GONE);
            sbAng.setVisibility(conAngulo ? View.VISIBLE : View.GONE);
            tAng.setText(ctx.getString(R.string.motor_gira, a.getAngulo()));
        };
        // Listeners are attached after the initial setProgress and setChecked calls, so filling
        // the controls does not write back into the action.
        tAtras.setOnClickListener(v -> { a.setSentido(-1); a.setVelocidad(velOn[0]); refrescar.run(); });
        tAdel.setOnClickListener(v -> { a.setSentido(1); a.setVelocidad(velOn[0]); refrescar.run(); });
        // Stop keeps the current speed in velOn before zeroing it, so the next direction chip can
        // restore it.
        tParar.setOnClickListener(v -> {
            if (a.getVelocidad() > 0) velOn[0] = a.getVelocidad();
            a.setVelocidad(0);
            refrescar.run();
        });
        sbVel.setOnSeekBarChangeListener(new SimpleSeek(p -> {
            // Moving the slider sets the speed right away, so dragging it also takes the motor out
            // of the stopped state.
            velOn[0] = (p + 1) * 5;
            a.setVelocidad(velOn[0]);
            refrescar.run();
        }));
        // Ticking the box takes the angle from the slider's current position; unticking sets the
        // angle to 0.
        chAng.setOnCheckedChangeListener((c, on) -> { a.setAngulo(on ? (sbAng.getProgress() + 1) * 10 : 0); refrescar.run(); });
        sbAng.setOnSeekBarChangeListener(new SimpleSeek(p -> { a.setAngulo((p + 1) * 10); refrescar.run(); }));
        // The first refresh sets chip marks, visibility and texts to match the loaded action.
        refrescar.run();
    }

    // ── Panel LUZ ───────────────────────────────────────────────────────

    private void panelLuz(LinearLayout cuerpo, final AccionRegla a) {
        // Label under the color row naming the current choice.
        final TextView tVal = ui.texto("", 14, e.texto, true);
        final List<TextView> botones = new ArrayList<>();
        final List<Integer> idsBoton = new ArrayList<>();
        HorizontalScrollView desliza = new HorizontalScrollView(ctx);
        LinearLayout filaColores = new LinearLayout(ctx);
        filaColores.setOrientation(LinearLayout.HORIZONTAL);
        desliza.addView(filaColores);
        final Runnable refrescar = () -> {
            for (int i = 0; i < botones.size(); i++) {
                // Marks as selected the circle whose id equals the action's color; every other
                // circle is drawn unselected.
                boolean sel = (idsBoton.get(i) == a.getColor());
                botones.get(i).setBackground(circuloColor(idsBoton.get(i), sel));
            }
            if (a.getColor() == AccionRegla.COLOR_AUTOMATICO) tVal.setText("🚦 " + ctx.getString(R.string.luz_automatica));
            else if (a.getColor() == AccionRegla.COLOR_DEL_SENSOR) tVal.setText("🌈 " + ctx.getString(R.string.luz_del_sensor));
            else tVal.setText(TextosRegla.luz(ctx, a.getColor()));
        };
        // Colores de la paleta, luz automática (-2) y, si procede, la del sensor (-3).
        List<Integer> colores = new ArrayList<>();
        // The palette ids come first, then automatic light. The sensor-color option is added for a
        // COLOR_CUALQUIERA condition, or when the action already uses it, so an existing choice is
        // never missing from the row.
        for (int c : PaletaLego.IDS_LUZ) colores.add(c);
        colores.add(AccionRegla.COLOR_AUTOMATICO);
        if ("COLOR_CUALQUIERA".equals(tipoCond) || a.getColor() == AccionRegla.COLOR_DEL_SENSOR)
            colores.add(AccionRegla.COLOR_DEL_SENSOR);
        for (int color : colores) {
            TextView boton = new TextView(ctx);
            boton.setGravity(Gravity.CENTER);
            boton.setTextSize(18);
            if (color == AccionRegla.COLOR_AUTOMATICO) boton.setText("🚦");
            if (color == AccionRegla.COLOR_DEL_SENSOR) boton.setText("🌈");
            boton.setContentDescription(color == AccionRegla.COLOR_AUTOMATICO
                    ? ctx.getString(R.string.luz_automatica)
                    : (color == AccionRegla.COLOR_DEL_SENSOR ? ctx.getString(R.string.luz_del_sensor)
                    : TextosRegla.luz(ctx, color)));
            // Each circle writes its id into the action and redraws the selection and the label.
            boton.setOnClickListener(v -> { a.setColor(color); refrescar.run(); });
            botones.add(boton);
            idsBoton.add(color);
            filaColores.addView(boton, ui.lp(ui.dp(42), ui.dp(42), 0, 4, 8, 4));
        }
        cuerpo.addView(desliza);
        cuerpo.addView(tVal, ui.anchoTotal(2, 0));
        refrescar.run();
    }

    private GradientDrawable circuloColor(int color, boolean sel) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        // Automática y del sensor no tienen color propio: fondo neutro.
        String hex = color == AccionRegla.COLOR_AUTOMATICO ? "#E6E9F0"
                : (color == AccionRegla.COLOR_DEL_SENSOR ? "#E6E9F0"
                : PaletaLego.hex(color));
        g.setColor(Color.parseColor(hex));
        // The selected circle gets a 4 dp ring in the save color; the others get a 1 dp grey ring.
        g.setStroke(ui.dp(sel ? 4 : 1), sel ? e.guardar : Color.parseColor("#9AA3B8"));
        return g;
    }

    // ── Panel MATRIZ ────────────────────────────────────────────────────

    private void panelMatriz(LinearLayout cuerpo, final AccionRegla a) {
        // A single button shows the effect name, or a prompt when no effect is set, and opens the
        // effect menu.
        final TextView tVal = ui.boton("", Color.parseColor("#00897B"), Color.WHITE, false);
        tVal.setText("✨ " + (a.getEfecto().isEmpty() ? ctx.getString(R.string.matriz_elegir)
                : TextosRegla.efecto(ctx, a.getEfecto())));
        tVal.setOnClickListener(v -> elegirEfecto(a, tVal));
        cuerpo.addView(tVal, ui.anchoTotal(2, 0));
    }

    private void panelMatrizHub(LinearLayout cuerpo, final AccionRegla a) {
        // Vista previa a la izquierda; nombre y detalle a la derecha.
        LinearLayout fila = ui.horizontal();
        fila.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout izquierda = ui.vertical();
        TextView nombre = ui.texto("", 15, e.texto, true);
        TextView descripcion = ui.texto("", 12, e.textoSuave, false);
        LinearLayout derecha = ui.vertical();
        derecha.addView(nombre);
        derecha.addView(descripcion);
        fila.addView(izquierda, ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 12, 0));
        fila.addView(derecha, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        cuerpo.addView(fila, ui.anchoTotal(0, 8));

        // Repinta la vista previa con el primer dibujo del contenido elegido.
        Runnable refrescar = () -> {
            // The preview is rebuilt from the effect code each time. An unresolved code paints a
            // null frame and shows the help text.
            izquierda.removeAllViews();
            ContenidoHub contenido = BibliotecaHub.resolver(ctx, a.getEfecto());
            int[] fotograma = contenido != null ? contenido.primerDibujo() : null;
            VistaMatriz5 mini = new VistaMatriz5(ctx, ui, 9.0f, 2.0f);
            mini.pintar(fotograma);
            izquierda.addView(mini.raiz);
            nombre.setText(BibliotecaHub.nombre(ctx, a.getEfecto()));
            // The detail line depends on the content: help when nothing resolved, a drawing note
            // for a simple drawing, the first message for a single step with messages, otherwise
            // the number of steps in the sequence.
            if (contenido == null) descripcion.setText(ctx.getString(R.string.hub5_ayuda_elegir));
            else if (contenido.esDibujoSimple()) descripcion.setText(ctx.getString(R.string.hub5_detalle_dibujo));
            else if (contenido.getPasos().size() == 1 && contenido.tieneMensajes()) {
                descripcion.setText(ctx.getString(R.string.hub5_detalle_mensaje,
                        contenido.primerMensaje()));
            } else descripcion.setText(ctx.getString(R.string.hub5_detalle_secuencia,
                    contenido.getPasos().size()));
        };
        refrescar.run();

        // Lets the hub picker test contents on the hub through host.probarHub.
        EditoresHub.Probador probador = (dest, cont) -> host.probarHub(dest, cont);
        LinearLayout botones = ui.horizontal();
        TextView elegir = ui.boton("🔲 " + ctx.getString(R.string.hub5_elegir),
                Color.parseColor("#00897B"), Color.WHITE, false);
        TextView probar = ui.boton("▶", e.botonSecundario, e.textoBotonSecundario,
                e.botonSecundario == Color.WHITE);
        probar.setContentDescription(ctx.getString(R.string.hub5_probar));
        // The picker returns a code that is stored as the effect, after which the preview is
        // redrawn.
        elegir.setOnClickListener(v -> EditoresHub.elegir(ctx, a.getDestino(), false,
                probador, codigo -> {
                    a.setEfecto(codigo);
                    refrescar.run();
                }));
        // Testing needs resolved content; with nothing chosen a short toast shows the help text
        // instead.
        probar.setOnClickListener(v -> {
            ContenidoHub contenido = BibliotecaHub.resolver(ctx, a.getEfecto());
            if (contenido == null) {
                Toast.makeText(ctx, R.string.hub5_ayuda_elegir, Toast.LENGTH_SHORT).show();
                return;
            }
            host.probarHub(a.getDestino(), contenido);
        });
        botones.addView(elegir, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 6, 0));
        botones.addView(probar, ui.lp(ui.dp(64), ViewGroup.LayoutParams.WRAP_CONTENT, 6, 0, 0, 0));
        ((LinearLayout.LayoutParams) elegir.getLayoutParams()).weight = 1;
        cuerpo.addView(botones, ui.anchoTotal(0, 0));
    }

    private void elegirEfecto(AccionRegla a, TextView tVal) {
        final List<String> labels = new ArrayList<>();
        // The three lists are parallel and indexed by the position of the chosen menu item.
        final List<Integer> tipos = new ArrayList<>();   // 0 un color, 1 color del sensor, 2 efecto, 3 crear mezcla, 4 crear animación
        final List<String> codigos = new ArrayList<>();  // nombre del efecto si tipo == 2
        // Los colores sólidos se guardan como marca "__SOLIDO_<color>".
        labels.add("🎨 " + ctx.getString(R.string.efecto_un_color));
        tipos.add(0); codigos.add("");
        // With COLOR_IGUAL, the menu reads: single color, detected color (named from vMin), the
        // host's effects, create mix, create animation, giving kinds 0,1,2…,3,4. With any other
        // condition apart from COLOR_CUALQUIERA, the kind 1 entry is absent.
        if ("COLOR_IGUAL".equals(tipoCond)) {
            labels.add("🌈 " + ctx.getString(R.string.efecto_color_detectado,
                    Textos.nombreColor(ctx, vMin).toLowerCase(Locale.getDefault())));
            tipos.add(1); codigos.add("");
        } else if ("COLOR_CUALQUIERA".equals(tipoCond)) {
            labels.add("🌈 " + ctx.getString(R.string.efecto_color_sensor));
            tipos.add(1); codigos.add("");
        }
        for (EfectoMatriz efecto : host.efectos()) {
            String icono = efecto.esEstatico() ? "🔲 " : "✨ ";
            String tipo = ctx.getString(efecto.esEstatico() ? R.string.efecto_mezcla_tag : R.string.efecto_animacion_tag);
            labels.add(icono + efecto.getNombre() + "  (" + tipo + ")");
            tipos.add(2);
            codigos.add(efecto.getNombre());
        }
        labels.add("➕ " + ctx.getString(R.string.efecto_crear_mezcla));
        tipos.add(3); codigos.add("");
        labels.add("➕ " + ctx.getString(R.string.efecto_crear_animacion));
        tipos.add(4); codigos.add("");
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.efecto_titulo)
                .setItems(labels.toArray(new String[0]), (d, w) -> {
                    // w is the pressed item, so tipos.get(w) and codigos.get(w) describe it.
                    int tipo = tipos.get(w);
                    if (tipo == 0) {
                        elegirColorSolido(a, tVal);
                    } else if (tipo == 1) {
                        // The detected-color entry stores the sensor marker for COLOR_CUALQUIERA,
                        // or a solid fill of vMin, e.g. "__SOLIDO_5" when vMin is 5.
                        asignarEfecto(a, tVal, "COLOR_CUALQUIERA".equals(tipoCond)
                                ? "__SOLIDO_SENSOR" : "__SOLIDO_" + vMin);
                    } else if (tipo == 2) {
                        asignarEfecto(a, tVal, codigos.get(w));
                    } else if (tipo == 3) {
                        // The creators reopen this menu when they close, so a newly created effect
                        // can be picked right away.
                        host.crearMezclaFija(a.getDestino(), () -> elegirEfecto(a, tVal));
                    } else {
                        host.crearAnimacion(a.getDestino(), () -> elegirEfecto(a, tVal));
                    }
                })
                .setNegativeButton(R.string.btn_cancelar, null)
                .show();
    }

    /** Asigna un efecto y refresca el botón. */
    private void asignarEfecto(AccionRegla a, TextView tVal, String codigo) {
        // Stores the code and refreshes the matrix button label.
        a.setEfecto(codigo);
        tVal.setText("✨ " + TextosRegla.efecto(ctx, codigo));
    }

    /** Rejilla de colores para llenar la matriz de un solo color. */
    private void elegirColorSolido(AccionRegla a, TextView tVal) {
        GridLayout cuerpo = new GridLayout(ctx);
        // Color grid in three columns. Pressing a cell stores "__SOLIDO_<id>" and closes the
        // dialog.
        cuerpo.setColumnCount(3);
        cuerpo.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
        // Array holder so that cell listeners can dismiss the dialog created after the loop.
        final AlertDialog[] ref = new AlertDialog[1];
        for (int id : PaletaLego.IDS_LUZ) {
            if (id == 0) continue;    // el color 0 no se ofrece
            // Ids 7 and 10 get black text; every other id gets white.
            TextView celda = ui.texto(Textos.nombreColor(ctx, id), 13,
                    id == 7 || id == 10 ? Color.BLACK : Color.WHITE, true);
            celda.setGravity(Gravity.CENTER);
            celda.setBackground(UiTema.rectangulo(ctx, Color.parseColor(PaletaLego.hex(id)), 14, 0, 0));
            GridLayout.LayoutParams p = new GridLayout.LayoutParams();
            p.width = ui.dp(100);
            p.height = ui.dp(56);
            p.setMargins(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4));
            celda.setLayoutParams(p);
            celda.setOnClickListener(v -> {
                asignarEfecto(a, tVal, "__SOLIDO_" + id);
                ref[0].dismiss();
            });
            cuerpo.addView(celda);
        }
        ref[0] = new AlertDialog.Builder(ctx)
                .setTitle(R.string.efecto_color_pregunta)
                .setView(cuerpo)
                .setNegativeButton(R.string.btn_cancelar, null)
                .create();
        ref[0].show();
    }

    // ── Panel SONIDO (en este dispositivo) ──────────────────────────────

    private void panelSonido(LinearLayout cuerpo, final AccionRegla a) {
        final TextView tBeeps = ui.texto("", 14, e.texto, true);
        cuerpo.addView(tBeeps);
        SeekBar sbBeeps = new SeekBar(ctx);
        sbBeeps.setMax(9);                    // 1..10 pitidos
        // Progress p from 0 to 9 stands for beeps p+1. The saved count is set without clamping.
        sbBeeps.setProgress(a.getBeeps() - 1);
        cuerpo.addView(sbBeeps);

        final TextView tDur = ui.texto("", 14, e.texto, true);
        cuerpo.addView(tDur);
        SeekBar sbDur = new SeekBar(ctx);
        sbDur.setMax(19);                     // escalones de 100 ms
        // Progress p stands for (p+1)*100 ms. A saved 250 ms gives 250/100-1 = 1, so the bar shows
        // 200 ms while the action keeps 250 until the bar moves.
        sbDur.setProgress(Math.max(0, Math.min(19, a.getDuracionMs() / 100 - 1)));
        cuerpo.addView(sbDur);

        final TextView tVol = ui.texto("", 14, e.texto, true);
        cuerpo.addView(tVol);
        SeekBar sbVol = new SeekBar(ctx);
        sbVol.setMax(9);                      // 1..10
        sbVol.setProgress(a.getVolumen() - 1);
        cuerpo.addView(sbVol);

        Runnable refrescar = () -> {
            tBeeps.setText("🔔 " + ctx.getString(R.string.sonido_pitidos, a.getBeeps()));
            tDur.setText("⏱ " + ctx.getString(R.string.sonido_duracion, a.getDuracionMs()));
            tVol.setText("🔊 " + ctx.getString(R.string.sonido_volumen, a.getVolumen()));
        };
        sbBeeps.setOnSeekBarChangeListener(new SimpleSeek(p -> {
            a.setBeeps(p + 1);
            refrescar.run();
        }));
        sbDur.setOnSeekBarChangeListener(new SimpleSeek(p -> {
            a.setDuracionMs((p + 1) * 100);
            refrescar.run();
        }));
        sbVol.setOnSeekBarChangeListener(new SimpleSeek(p -> {
            a.setVolumen(p + 1);
            refrescar.run();
        }));

        TextView probar = ui.boton(ctx.getString(R.string.sonido_probar),
                e.guardar, Color.WHITE, false);
        // The test plays the current settings on this device, including the action's interval,
        // which this panel does not edit.
        probar.setOnClickListener(v -> GestorSonido.emitirBeeps(a.getBeeps(),
                a.getDuracionMs(), a.getIntervaloMs(), a.getVolumen()));
        cuerpo.addView(probar, ui.anchoTotal(6, 0));
        refrescar.run();
    }

    public static void probarSonido(Context c) {
        // Throwaway instance with no host, sensor or condition. Only its ui, its style and
        // panelSonido are used, and none of these touch host.
        EditorReglas fabrica = new EditorReglas(c, null, null, "", 0, 0, null);
        PanelUi ui = fabrica.ui;
        Tema.Estilo e = fabrica.e;
        LinearLayout ventana = ui.vertical();
        ventana.setPadding(ui.dp(18), ui.dp(16), ui.dp(18), ui.dp(14));
        ventana.addView(ui.texto(c.getString(R.string.sonido_probar_titulo), 20, e.texto, true),
                ui.anchoTotal(0, 8));
        LinearLayout cuerpo = ui.vertical();
        // The panel edits a new action that belongs to no rule; its values are lost when the
        // dialog closes.
        fabrica.panelSonido(cuerpo, new AccionRegla("SONIDO", null));
        ventana.addView(cuerpo, ui.anchoTotal(0, 0));
        final Dialog[] dialogo = new Dialog[1];
        TextView cerrar = ui.boton(c.getString(R.string.btn_cerrar), e.botonSecundario,
                e.textoBotonSecundario, e.botonSecundario == Color.WHITE);
        cerrar.setOnClickListener(v -> dialogo[0].dismiss());
        ventana.addView(cerrar, ui.anchoTotal(12, 0));
        dialogo[0] = ui.tarjeta(ui.desplazable(ventana));
        dialogo[0].show();
    }

    // ── Panel OJOS: luz 0-100 con atajos e intermitencia ────────────────

    private void panelOjos(LinearLayout cuerpo, final AccionRegla a) {
        final SeekBar[] sb = new SeekBar[4];
        final CheckBox[] ch = new CheckBox[4];
        final TextView[] tv = new TextView[4];
        final View[] dot = new View[4];
        // Mientras se repintan los controles, sus oyentes no deben escribir en la regla.
        final boolean[] actualizando = {false};

        // Hint text, then a horizontally scrolling row of shortcut chips.
        cuerpo.addView(ui.texto(ctx.getString(R.string.ojos_ajusta), 13, e.textoSuave, false));
        HorizontalScrollView atajos = new HorizontalScrollView(ctx);
        LinearLayout fAtajos = new LinearLayout(ctx);
        fAtajos.setOrientation(LinearLayout.HORIZONTAL);
        atajos.addView(fAtajos);
        cuerpo.addView(atajos, ui.anchoTotal(4, 0));

        LinearLayout fila = ui.horizontal();
        LinearLayout miniatura = ui.vertical();
        // Miniature of the four eyes in a 2×2 grid, where the index is row*2+column.
        for (int r = 0; r < 2; r++) {
            LinearLayout lineaOjos = new LinearLayout(ctx);
            lineaOjos.setOrientation(LinearLayout.HORIZONTAL);
            for (int c = 0; c < 2; c++) {
                View ojo = new View(ctx);
                dot[r * 2 + c] = ojo;
                lineaOjos.addView(ojo, ui.lp(ui.dp(30), ui.dp(30), 0, 0, 6, 6));
            }
            miniatura.addView(lineaOjos);
        }
        fila.addView(miniatura);
        TextView nota = ui.texto(ctx.getString(R.string.ojos_nota), 12, e.textoSuave, false);
        fila.addView(nota, ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 10, 0, 0, 0));
        ((LinearLayout.LayoutParams) nota.getLayoutParams()).weight = 1;
        cuerpo.addView(fila, ui.anchoTotal(6, 0));

        // Periodo global del parpadeo: lento, normal, rápido.
        final TextView[] periodos = new TextView[3];
        // Blink periods in ms for the slow, normal and fast chips.
        final int[] pms = {1000, 500, 250};
        final Runnable refrescar = () -> {
            // While this flag is set, listeners fired by setProgress and setChecked return early.
            // Without it, an eye at 55 would be set to 5 on the bar and its listener would write
            // back 50.
            actualizando[0] = true;
            for (int i = 0; i < 4; i++) {
                tv[i].setText(ctx.getString(R.string.ojos_luz_pct, TextosRegla.luzOjo(ctx, i), a.getOjos()[i]));
                sb[i].setProgress(a.getOjos()[i] / 10);
                ch[i].setChecked(a.getOjosIntermitente()[i]);
                dot[i].setBackground(luzOjo(a.getOjos()[i], a.getOjosIntermitente()[i]));
            }
            actualizando[0] = false;
            // Los chips de ritmo solo se ven si algún ojo parpadea.
            int visible = a.hayOjosIntermitentes() ? View.VISIBLE : View.GONE;
            // The periods array is filled further down; refrescar first runs at the end, after
            // every control exists.
            for (TextView px : periodos) px.setVisibility(visible);
            // A chip is marked only when the stored period equals its value; any other period
            // leaves all three unmarked.
            for (int i = 0; i < 3; i++) ui.marcarChip(periodos[i], a.getOjosPeriodoMs() == pms[i]);
        };

        String[] atajosOjos = {ctx.getString(R.string.ojos_atajo_abiertos),
                ctx.getString(R.string.ojos_atajo_apagados),
                ctx.getString(R.string.ojos_atajo_guino_izq),
                ctx.getString(R.string.ojos_atajo_guino_der),
                ctx.getString(R.string.ojos_atajo_parpadean)};
        for (int i = 0; i < atajosOjos.length; i++) {
            TextView chip = ui.chip(atajosOjos[i], false);
            final int cual = i;
            // Every shortcut first sets all eyes steady, at 100 or at 0 for the second chip. The
            // third makes eyes 0 and 2 blink, the fourth eyes 1 and 3, and the fifth all four.
            chip.setOnClickListener(v -> {
                for (int ojo = 0; ojo < 4; ojo++) {
                    a.setOjo(ojo, cual == 1 ? 0 : 100);
                    a.getOjosIntermitente()[ojo] = false;
                }
                if (cual == 2) { a.getOjosIntermitente()[0] = true; a.getOjosIntermitente()[2] = true; }
                if (cual == 3) { a.getOjosIntermitente()[1] = true; a.getOjosIntermitente()[3] = true; }
                if (cual == 4) for (int ojo = 0; ojo < 4; ojo++) a.getOjosIntermitente()[ojo] = true;
                refrescar.run();
            });
            fAtajos.addView(chip, ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 6, 0));
        }

        for (int r = 0; r < 2; r++) {
            LinearLayout lineaOjos = new LinearLayout(ctx);
            lineaOjos.setOrientation(LinearLayout.HORIZONTAL);
            for (int c = 0; c < 2; c++) {
                final int idx = r * 2 + c;
                LinearLayout bloque = new LinearLayout(ctx);
                bloque.setOrientation(LinearLayout.VERTICAL);
                bloque.setPadding(0, ui.dp(6), ui.dp(8), 0);
                tv[idx] = ui.texto("", 12, e.texto, true);
                bloque.addView(tv[idx]);
                sb[idx] = new SeekBar(ctx);
                sb[idx].setMax(10);
                // Progress p from 0 to 10 sets the eye to p*10 %. Only that eye's label and dot
                // are updated, not the whole panel.
                sb[idx].setOnSeekBarChangeListener(new SimpleSeek(p -> {
                    if (actualizando[0]) return;
                    a.setOjo(idx, p * 10);         // escalones de 10 %
                    tv[idx].setText(ctx.getString(R.string.ojos_luz_pct, TextosRegla.luzOjo(ctx, idx), a.getOjos()[idx]));
                    dot[idx].setBackground(luzOjo(a.getOjos()[idx], a.getOjosIntermitente()[idx]));
                }));
                bloque.addView(sb[idx]);
                ch[idx] = new CheckBox(ctx);
                ch[idx].setText(R.string.ojos_parpadea);
                ch[idx].setTextSize(12);
                ch[idx].setTextColor(e.texto);
                // Changing blink redraws the whole panel, because the period chips may need to
                // appear or disappear.
                ch[idx].setOnCheckedChangeListener((c2, on) -> {
                    if (actualizando[0]) return;
                    a.getOjosIntermitente()[idx] = on;
                    // Turning blinking on for an eye at 0 raises it to 100.
                    if (on && a.getOjos()[idx] == 0) a.setOjo(idx, 100);
                    refrescar.run();
                });
                bloque.addView(ch[idx]);
                lineaOjos.addView(bloque,
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            cuerpo.addView(lineaOjos);
        }

        // Fila del RITMO del parpadeo: visible solo si algún ojo parpadea.
        LinearLayout fPeriodo = new LinearLayout(ctx);
        fPeriodo.setOrientation(LinearLayout.HORIZONTAL);
        String[] nombresRitmo = {ctx.getString(R.string.ojos_lento),
                ctx.getString(R.string.ojos_normal), ctx.getString(R.string.ojos_rapido)};
        for (int i = 0; i < nombresRitmo.length; i++) {
            final int cual = i;
            periodos[i] = ui.chip(nombresRitmo[i], false);
            // Sets the blink period shared by all four eyes.
            periodos[i].setOnClickListener(v -> {
                a.setOjosPeriodoMs(pms[cual]);
                refrescar.run();
            });
            fPeriodo.addView(periodos[i], ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 6, 0));
            ((LinearLayout.LayoutParams) periodos[i].getLayoutParams()).weight = 1;
        }
        cuerpo.addView(fPeriodo, ui.anchoTotal(0, 0));
        // First refresh fills every label, bar, box and dot from the action with the guard active.
        refrescar.run();
    }

    private GradientDrawable luzOjo(int intensidad, boolean intermitente) {
        // Blends each channel linearly from #5A3A10 to #FFF3B0 by the clamped percentage. At 50 %,
        // red is 90+165×0.5 = 172.5, rounded to 173, giving (173,151,96).
        int pct = Math.max(0, Math.min(100, intensidad));
        float t = pct / 100f;
        int oscuro = Color.parseColor("#5A3A10");
        int encendido = Color.parseColor("#FFF3B0");
        int r = Math.round(Color.red(oscuro) + (Color.red(encendido) - Color.red(oscuro)) * t);
        int g = Math.round(Color.green(oscuro) + (Color.green(encendido) - Color.green(oscuro)) * t);
        int b = Math.round(Color.blue(oscuro) + (Color.blue(encendido) - Color.blue(oscuro)) * t);
        GradientDrawable circulo = new GradientDrawable();
        circulo.setShape(GradientDrawable.OVAL);
        circulo.setColor(Color.rgb(r, g, b));
        // A blinking eye gets a ring in the save color instead of the dark edge.
        circulo.setStroke(ui.dp(3), intermitente ? e.guardar : Color.parseColor("#2B1700"));
        return circulo;
    }

    // ── Ayudantes ───────────────────────────────────────────────────────

    private interface AlCambiar { void valor(int v); }

    /**
     * Sends every progress change to the lambda, including changes made by setProgress. That is
     * why panelOjos needs its guard and panelMotor attaches listeners after its initial values.
     */
    private static class SimpleSeek implements SeekBar.OnSeekBarChangeListener {
        private final AlCambiar accion;
        SimpleSeek(AlCambiar accion) { this.accion = accion; }
        @Override public void onProgressChanged(SeekBar s, int p, boolean u) { accion.valor(p); }
        @Override public void onStartTrackingTouch(SeekBar s) {}
        @Override public void onStopTrackingTouch(SeekBar s) {}
    }
}
