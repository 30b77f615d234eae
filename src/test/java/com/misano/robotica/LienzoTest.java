/*
 * Robolectric tests of the canvas in MainActivity: adding a piece from the menu, the motor's speed
 * and angle sheet, drag, pan, pinch, mini-map and zoom button, renaming from the title, the piece
 * sheet (alias, cable, remove), Play with a rule that makes a sound, and the hub options. Each
 * test saves project "P" with the given pieces, opens it through the Pantalla helpers, and drives
 * dialogs by the visible text of their views. Private canvas parts such as the camera, mini-map
 * and title label are read by reflection. The Pistas shadow counts AudioTrack.play() calls in a
 * static counter, so tests using it reset the counter first and poll it with esperarSonido.
 */
package com.misano.robotica;

import static com.misano.robotica.Pantalla.*;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** El lienzo: piezas, gestos, título, ficha de una pieza y Play. */
@RunWith(RobolectricTestRunner.class)
public class LienzoTest {

    /** Un punto de la vista donde se cumple la condición (mapa, botón, título). */
    static float[] punto(View v, java.util.function.BiPredicate<Float, Float> dentro) {
        // The scan runs row by row on a 3-pixel grid and returns the first match, the one nearest
        // the top-left. A view of size zero, or a condition never met, ends in the AssertionError.
        for (float y = 0; y < v.getHeight(); y += 3)
            for (float x = 0; x < v.getWidth(); x += 3)
                if (dentro.test(x, y)) return new float[]{x, y};
        throw new AssertionError("sin punto");
    }

    /**
     * A down and an up at the same point make a short tap. idle() then runs any dialog or update
     * it posted.
     */
    static void tocar(View v, float[] p) {
        toque(v, MotionEvent.ACTION_DOWN, p[0], p[1]);
        toque(v, MotionEvent.ACTION_UP, p[0], p[1]);
        idle();
    }

    /**
     * Builds an event with two pointers of ids 0 and 1. The caller chooses the action; for
     * POINTER_DOWN it must also carry the pointer index in the action's index bits, as the pinch
     * does. The remaining arguments are zero meta/button state, precision 1 and zero device, edge,
     * source and flags.
     */
    static MotionEvent dosDedos(int accion, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
        float[][] xy = {{x0, y0}, {x1, y1}};
        for (int i = 0; i < 2; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[i][0];
            pc[i].y = xy[i][1];
        }
        // Down time and event time are both now.
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, accion, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void anadirPiezaDesdeElMenu() {
        MainActivity a = abrir();
        pulsarEn(a, s(R.string.boton_anadir));
        pulsar(s(R.string.tipo_motor));
        // A fresh canvas starts empty, so the motor chosen in the menu must be its only piece.
        List<Componente> l = lienzo(a).getListaComponentes();
        assertEquals(1, l.size());
        assertEquals("Motor", l.get(0).getTipo());
    }

    @Test
    public void velocidadAnguloGuardaElAnguloDelMotor() throws Exception {
        // The angle is set before saving, so the canvas has to load it from the saved project.
        Componente m = nueva("Motor", 200, 200);
        m.setAngulo(90);
        MainActivity a = abrir(m);
        LienzoView l = lienzo(a);
        // The piece as loaded on the canvas, found by type. Assertions are made on it, not on m.
        Componente motor = pieza(l, "Motor");
        assertEquals(90, motor.getAngulo());
        tocarPieza(l, motor);
        pulsar(s(R.string.btn_vel_angulo));
        pulsar(s(R.string.btn_guardar));
        // Tras el ajuste se elige la luz; sin modo vehículo, una luz fija.
        pulsar(s(R.string.led_apagar));
        assertEquals(90, motor.getAngulo());
    }

    @Test
    public void arrastrarPanearZoomMapaYBoton() throws Exception {
        MainActivity a = abrir(nueva("Motor", 100, 150));
        LienzoView l = lienzo(a);
        CamaraLienzo k = camara(l);
        Componente m = pieza(l, "Motor");
        // Arrastrar la tarjeta.
        float x = k.pantallaX(100), y = k.pantallaY(150);
        toque(l, MotionEvent.ACTION_DOWN, x, y);
        toque(l, MotionEvent.ACTION_MOVE, x + 60, y + 40);
        toque(l, MotionEvent.ACTION_UP, x + 60, y + 40);
        // A 60-pixel drag moves the piece 60 / escala world units. At escala 2 that is 30, so posX
        // becomes 130, within 1.
        assertEquals(100 + 60 / k.escala, m.getPosX(), 1f);
        assertEquals(150 + 40 / k.escala, m.getPosY(), 1f);
        // No dialog: a drag must not open the piece sheet the way a tap does.
        assertNull(ShadowDialog.getLatestDialog());
        // Panear desde el fondo.
        float dx = k.despX, fx = l.getWidth() / 2f, fy = l.getHeight() - 20f;
        toque(l, MotionEvent.ACTION_DOWN, fx, fy);
        toque(l, MotionEvent.ACTION_MOVE, fx - 80, fy);
        toque(l, MotionEvent.ACTION_UP, fx - 80, fy);
        assertEquals(dx - 80, k.despX, 0.5f);
        // Pellizcar con dos dedos amplía.
        float e0 = k.escala;
        // The first finger goes down, then the second (index 1). They start 40 px apart and end 80
        // apart, so the distance doubles. Scale e0 = 1 becomes 2, capped at ESCALA_MAX.
        toque(l, MotionEvent.ACTION_DOWN, fx - 20, fy - 100);
        MotionEvent ev = dosDedos(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                fx - 20, fy - 100, fx + 20, fy - 100);
        l.dispatchTouchEvent(ev);
        l.dispatchTouchEvent(dosDedos(MotionEvent.ACTION_MOVE, fx - 40, fy - 100, fx + 40, fy - 100));
        toque(l, MotionEvent.ACTION_UP, fx - 40, fy - 100);
        assertEquals(Math.min(CamaraLienzo.ESCALA_MAX, e0 * 2), k.escala, 0.01f);
        // The piece keeps the position from the drag, so the pinch did not move it.
        assertEquals(100 + 60 / e0, m.getPosX(), 1f);
        // El mini-mapa centra la cámara en el punto tocado.
        MiniMapaLienzo mapa = (MiniMapaLienzo) campo(l, "miniMapa");
        // A point on the map but off its zoom button. The offset (+30, +20) is applied to the
        // expected world point and the tap alike.
        float[] p = punto(l, (px, py) -> mapa.contieneMapa(px, py) && !mapa.contieneBoton(px, py));
        float[] w = mapa.mundoDesdeMapa(p[0] + 30, p[1] + 20, k.mundoAncho(), k.mundoAlto());
        tocar(l, new float[]{p[0] + 30, p[1] + 20});
        assertEquals(w[0], k.centroMundoX(), 1f);
        assertEquals(w[1], k.centroMundoY(), 1f);
        // El botón de zoom vuelve a una vista general.
        tocar(l, punto(l, mapa::contieneBoton));
        // The button leaves a scale of at most 1.
        assertTrue(k.escala <= 1f);
    }

    @Test
    public void renombrarDesdeElTitulo() throws Exception {
        MainActivity a = abrir();
        LienzoView l = lienzo(a);
        EtiquetaProyecto et = (EtiquetaProyecto) campo(l, "etiqueta");
        float[] p = punto(l, et::contiene);
        tocar(l, p);
        // A name of only spaces is refused with a toast, and the project keeps its name "P".
        escribir("  ");
        aceptar();
        assertEquals(s(R.string.nombre_vacio), toast());
        assertTrue(ProyectoManager.existeProyecto(ctx(), "P"));
        tocar(l, p);
        escribir("Nuevo");
        aceptar();
        // Renaming moves the saved project to the new name and removes the old one.
        assertTrue(ProyectoManager.existeProyecto(ctx(), "Nuevo"));
        assertFalse(ProyectoManager.existeProyecto(ctx(), "P"));
        pulsarEn(a, s(R.string.boton_guardar));
        // Saving afterwards uses the new name.
        assertEquals(s(R.string.guardado_ok, "Nuevo"), toast());
    }

    @Test
    public void fichaApodoCableYQuitar() throws Exception {
        Componente sensor = nueva("Sensor Distancia", 100, 120);
        Componente motor = nueva("Motor", 250, 300);
        // A rule on the sensor whose action drives the motor, plus a cable from sensor to motor.
        // Both must go when the motor is removed.
        ReglaAccion r = new ReglaAccion("DISTANCIA_MAYOR", 3, 10);
        r.getAcciones().add(new AccionRegla(AccionRegla.MOTOR, motor));
        sensor.agregarRegla(r);
        sensor.conectarCon(motor);
        MainActivity a = abrir(sensor, motor);
        LienzoView l = lienzo(a);
        Componente s = pieza(l, "Sensor Distancia"), m = pieza(l, "Motor");
        assertEquals(1, s.getReglas().size());
        tocarPieza(l, m);
        pulsar(s(R.string.btn_apodo));
        escribir(" rueda ");
        pulsar(s(R.string.btn_guardar));
        // The spaces around the typed alias are trimmed.
        assertEquals("rueda", m.getAlias());
        // Tras el apodo vuelve la ficha: un cable al sensor.
        pulsar(s(R.string.btn_cable));
        // The sensor is listed under its display name from Textos.
        pulsar(Textos.nombreComponente(ctx(), s));
        // The new cable is recorded on the motor's side.
        assertTrue(m.getConexiones().contains(s));
        tocarPieza(l, m);
        pulsar(s(R.string.btn_quitar_lienzo));
        aceptar();
        assertFalse(l.getListaComponentes().contains(m));
        // Removing the motor also emptied the sensor's connections and dropped its rule, whose
        // only action pointed at the motor.
        assertTrue(s.getConexiones().isEmpty());
        assertTrue(s.getReglas().isEmpty());
    }

    /** Cuenta los sonidos que llegan a reproducirse (GestorSonido usa su propio hilo). */
    @org.robolectric.annotation.Implements(android.media.AudioTrack.class)
    public static class Pistas extends org.robolectric.shadows.ShadowAudioTrack {
        /**
         * Atomic, because plays come from GestorSonido's own thread and the test thread reads
         * them. Static, so it outlives each instance and must be reset per test.
         */
        static final java.util.concurrent.atomic.AtomicInteger sonadas = new java.util.concurrent.atomic.AtomicInteger();
        @org.robolectric.annotation.Implementation
        @Override protected void play() { sonadas.incrementAndGet(); super.play(); }
    }

    /**
     * Polls for up to 100 × 50 ms = 5 s, then checks the exact count, so an extra sound fails too.
     */
    static void esperarSonido(int n) throws InterruptedException {
        for (int i = 0; i < 100 && Pistas.sonadas.get() < n; i++) Thread.sleep(50);
        assertEquals(n, Pistas.sonadas.get());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = Pistas.class)
    public void playEjecutaUnaReglaYaCumplidaYStopLaPara() throws Exception {
        Pistas.sonadas.set(0);
        Componente sensor = nueva("Sensor Distancia", 100, 120);
        // The rule's only action is a sound with no target piece, so one play() shows it fired
        // once.
        ReglaAccion r = new ReglaAccion("DISTANCIA_MAYOR", 0, 10);
        r.getAcciones().add(new AccionRegla(AccionRegla.SONIDO, null));
        sensor.agregarRegla(r);
        MainActivity a = abrir(sensor);
        LienzoView l = lienzo(a);
        // The loaded rule, whose active flag tracks Play.
        ReglaAccion cargada = pieza(l, "Sensor Distancia").getReglas().get(0);
        pulsarEn(a, s(R.string.boton_jugar));
        assertTrue(l.isModoPlayActivo());
        assertTrue(cargada.isActiva());
        esperarSonido(1);
        pulsarEn(a, s(R.string.boton_parar));
        assertFalse(l.isModoPlayActivo());
        assertFalse(cargada.isActiva());
        // Stopping deactivates the rule and shows the stop toast.
        assertEquals(s(R.string.aviso_stop), toast());
        // Una lectura nueva ya no dispara nada con Play parado.
        l.procesarLecturaSensor(pieza(l, "Sensor Distancia"));
        assertFalse(cargada.isActiva());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = Pistas.class)
    public void opcionesDelHubLuzYPruebaDeSonido() throws Exception {
        Pistas.sonadas.set(0);
        LienzoView l = lienzo(abrir(nueva("Hub Essential", 400, 400)));
        Componente hub = pieza(l, "Hub Essential");
        opcionesHub(l, hub);
        pulsar(s(R.string.hub_color_led));
        // Colour 9 is chosen, and the toast names that same colour through Textos.
        pulsar(Textos.nombreColor(ctx(), 9));
        assertEquals(s(R.string.led_enviado, Textos.nombreColor(ctx(), 9)), toast());
        opcionesHub(l, hub);
        pulsar(s(R.string.hub_sonidos));
        // The sound test must reach AudioTrack once.
        pulsar(s(R.string.sonido_probar));
        esperarSonido(1);
    }
}
