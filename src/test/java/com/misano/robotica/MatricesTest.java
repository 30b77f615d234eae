/*
 * Robolectric tests of the LED matrices from the canvas. For the 3x3 matrix they cover painting a
 * mix, sending it, saving it, and creating an animation that is then played from the effects
 * library. For the Hub Prime's 5x5 menu they cover drawings, messages and sequences stored in
 * BibliotecaHub. menuMatriz and menuHub5 open these menus through the piece sheet. efectos reads
 * the canvas's private effect list by reflection, and guardado looks up BibliotecaHub entries by
 * name. Dialogs are driven by their button and label texts, and each refusal is checked by its
 * toast.
 */
package com.misano.robotica;

import static com.misano.robotica.Pantalla.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Matriz 3x3 (mezclas, animaciones, biblioteca) y matriz 5x5 del hub (dibujos, mensajes, secuencias). */
@RunWith(RobolectricTestRunner.class)
public class MatricesTest {

    /** Abre el menú de la matriz 3x3 desde su ficha. */
    static LienzoView menuMatriz(String opcion) throws Exception {
        // Any non-null opcion opens the animation creator and null opens the mix painter. The
        // string's content is never read.
        LienzoView l = lienzo(abrir(nueva("Matriz LED 3x3", 400, 400)));
        tocarPieza(l, pieza(l, "Matriz LED 3x3"));
        pulsar(s(R.string.btn_menu_matriz));
        pulsar(s(opcion == null ? R.string.matriz_dibujar_mezcla : R.string.matriz_crear_anim));
        return l;
    }

    @SuppressWarnings("unchecked")
    static List<EfectoMatriz> efectos(LienzoView l) throws Exception {
        // Unchecked cast of the private library list; new effects are appended at its end.
        return (List<EfectoMatriz>) campo(l, "bibliotecaEfectos");
    }

    @Test
    public void mezclaPintarEnviarRechazarVaciaYGuardar() throws Exception {
        LienzoView l = menuMatriz(null);
        // Saving before painting anything is refused.
        pulsar(s(R.string.matriz_guardar_mezcla));
        assertEquals(s(R.string.matriz_pinta_algo), toast());
        // LED labels read "<number>\n<off>" and are numbered from 1. LED 1 is stored at index 0
        // and LED 5 at index 4.
        pulsar(Textos.nombreColor(ctx(), 9));
        pulsar("1\n" + s(R.string.matriz_led_apagado));
        pulsar(Textos.nombreColor(ctx(), 3));
        // Brightness 50% is stored as 5 (see brillos[4] below).
        pulsar("50%");
        pulsar("5\n" + s(R.string.matriz_led_apagado));
        // Sin hub, el envío va por el camino de la matriz sin conectar.
        pulsar(s(R.string.matriz_enviar));
        assertEquals(s(R.string.matriz_actualizada), toast());
        pulsar(s(R.string.matriz_guardar_mezcla));
        escribir("Mezcla A");
        pulsar(s(R.string.btn_guardar));
        assertEquals(s(R.string.efecto_guardado, "Mezcla A"), toast());
        // The newest effect is the last in the list.
        EfectoMatriz e = efectos(l).get(efectos(l).size() - 1);
        assertTrue(e.esEstatico());
        assertEquals(9, e.getColores()[0]);
        assertEquals(3, e.getColores()[4]);
        assertEquals(5, e.getBrillos()[4]);
        // LED 9 was never painted and keeps colour 0.
        assertEquals(0, e.getColores()[8]);
    }

    @Test
    public void animacionProbarGuardarYReproducirDesdeLaBiblioteca() throws Exception {
        LienzoView l = menuMatriz("anim");
        // The name is typed before the pattern is chosen and tested.
        escribir("Ola");
        pulsar(s(R.string.anim_persiana_izq_der));
        pulsar(s(R.string.anim_probar));
        pulsar(s(R.string.anim_guardar));
        assertEquals(s(R.string.efecto_guardado, "Ola"), toast());
        EfectoMatriz e = efectos(l).get(efectos(l).size() - 1);
        assertFalse(e.esEstatico());
        assertEquals("PERSIANA_IZQ_DER", e.getTipoEfecto());
        tocarPieza(l, pieza(l, "Matriz LED 3x3"));
        pulsar(s(R.string.btn_menu_matriz));
        // The library entry's label includes the effect count, so it is rebuilt from the current
        // size.
        pulsar(s(R.string.matriz_ver_efectos, efectos(l).size()));
        pulsar("Ola");
        assertEquals(s(R.string.reproduciendo, "Ola"), toast());
    }

    /** Abre «matriz 5x5» en las opciones de un Hub Prime sin conectar. */
    static LienzoView menuHub5(LienzoView l) throws Exception {
        // null creates a canvas with one Hub Prime, and an existing canvas is reused to reopen the
        // menu.
        if (l == null) l = lienzo(abrir(nueva("Hub Prime", 400, 400)));
        opcionesHub(l, pieza(l, "Hub Prime"));
        pulsar(s(R.string.hub5_menu));
        return l;
    }

    static ContenidoHub guardado(String nombre) {
        // null when no saved entry has that name.
        for (ContenidoHub c : BibliotecaHub.guardados(ctx())) if (c.getNombre().equals(nombre)) return c;
        return null;
    }

    @Test
    public void dibujoGuardarElegirYBorrar() throws Exception {
        LienzoView l = menuHub5(null);
        pulsar(s(R.string.hub5_crear_dibujo));
        pulsar(s(R.string.hub5_guardar));
        assertEquals(s(R.string.hub5_pinta_algo), toast());
        // Level 5, then fill, sets all 25 cells. Index 12 is the centre: row 2 × 5 + column 2.
        pulsar("5");
        pulsar(s(R.string.hub5_rellenar));
        pulsar(s(R.string.hub5_guardar));
        escribir("Cara");
        pulsar(s(R.string.btn_guardar));
        ContenidoHub c = guardado("Cara");
        assertNotNull(c);
        assertEquals(5, c.primerDibujo()[12]);
        // Lo guardado se elige al momento; sin hub conectado se avisa.
        assertEquals(s(R.string.hub5_probar_sin_hub), toast());
        // Elegirlo de la biblioteca y borrarlo.
        ShadowToast.reset();
        // Clearing the toasts means the next check must come from this second choice, not from the
        // save.
        menuHub5(l);
        pulsar("Cara");
        assertEquals(s(R.string.hub5_probar_sin_hub), toast());
        menuHub5(l);
        pulsar(s(R.string.hub5_borrar));
        aceptar();
        assertNull(guardado("Cara"));
        // After deleting, the name is also gone from the last dialog.
        assertNull(buscar(ultimo(), "Cara", true));
    }

    @Test
    public void mensajeSinNadaMostrableSeRechaza() throws Exception {
        menuHub5(null);
        pulsar(s(R.string.hub5_crear_mensaje));
        // Two surrogate-pair characters, none of which the hub can show.
        escribir("\uD83D\uDE00\uD83D\uDE00");
        pulsar(s(R.string.hub5_usar));
        assertEquals(s(R.string.hub5_mensaje_vacio), toast());
        escribir("Hola");
        // Clearing the toasts lets the check below prove a fresh warning.
        ShadowToast.reset();
        pulsar(s(R.string.hub5_usar));
        // PrimeBleManager.textoHub deja lo que el hub puede mostrar: se acepta, se guarda y se
        // elige al momento (sin hub conectado, con su aviso).
        assertEquals(s(R.string.hub5_probar_sin_hub), toast());
        // Index 0: the only entry saved in this test.
        ContenidoHub c = BibliotecaHub.guardados(ctx()).get(0);
        assertEquals("Hola", c.primerMensaje());
    }

    @Test
    public void secuenciaVaciaRechazadaOrdenarYGuardar() throws Exception {
        menuHub5(null);
        pulsar(s(R.string.hub5_crear_secuencia));
        pulsar(s(R.string.hub5_guardar));
        assertEquals(s(R.string.hub5_sin_pasos), toast());
        // Two new drawing steps, filled with level 3 and then 7, in that order.
        for (String tono : new String[]{"3", "7"}) {
            // The add button's label is a symbol, a space, then the text.
            pulsar("\u2795 " + s(R.string.hub5_anadir_dibujo));
            pulsar(s(R.string.hub5_dibujo_nuevo));
            pulsar(tono);
            pulsar(s(R.string.hub5_rellenar));
            pulsar(s(R.string.hub5_usar));
        }
        // El primer paso baja: queda 7, 3.
        pulsar("\u25bc");
        ShadowToast.reset();
        pulsar(s(R.string.hub5_guardar));
        // Cabe en la sección que arma PrimeBleManager para el hub.
        assertNull(toast());
        escribir("Baile");
        pulsar(s(R.string.btn_guardar));
        ContenidoHub c = guardado("Baile");
        // If nothing was saved, the latest toast is shown as the failure message.
        assertNotNull(toast(), c);
        assertEquals(2, c.getPasos().size());
        assertEquals(7, c.getPasos().get(0).getNiveles()[0]);
        // The order swap from the arrow button is kept when saving.
        assertEquals(3, c.getPasos().get(1).getNiveles()[0]);
    }
}
