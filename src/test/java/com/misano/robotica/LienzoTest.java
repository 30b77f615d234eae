package com.misano.robotica;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** El lienzo: piezas, gestos, título, ficha de una pieza y Play. */
@RunWith(RobolectricTestRunner.class)
public class LienzoTest {

    static Context ctx() { return RuntimeEnvironment.getApplication(); }

    static String s(int id, Object... args) { return ctx().getString(id, args); }

    static void idle() { shadowOf(getMainLooper()).idle(); }

    /** Guarda un proyecto con esas piezas y lo abre como lo abre la lista. */
    static MainActivity abrir(Componente... piezas) {
        ProyectoManager.guardarProyecto(ctx(), "P", Arrays.asList(piezas));
        return reabrir();
    }

    static MainActivity reabrir() {
        Intent i = new Intent(ctx(), MainActivity.class).putExtra("NOMBRE_PROYECTO", "P");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        idle();
        return a;
    }

    static LienzoView lienzo(MainActivity a) { return a.findViewById(R.id.lienzoView); }

    static Componente pieza(LienzoView l, String tipo) {
        for (Componente c : l.getListaComponentes()) if (c.getTipo().equals(tipo)) return c;
        return null;
    }

    static void toque(View v, int accion, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, accion, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static CamaraLienzo camara(LienzoView l) throws Exception {
        java.lang.reflect.Field f = LienzoView.class.getDeclaredField("camara");
        f.setAccessible(true);
        return (CamaraLienzo) f.get(l);
    }

    /** Un toque corto sobre la tarjeta de la pieza: abre su ficha. */
    static void tocarPieza(LienzoView l, Componente c) throws Exception {
        CamaraLienzo k = camara(l);
        k.centrarEn(c.getPosX(), c.getPosY());
        float x = k.pantallaX(c.getPosX()), y = k.pantallaY(c.getPosY());
        toque(l, MotionEvent.ACTION_DOWN, x, y);
        toque(l, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** Pulsa, en el último diálogo, la vista con ese texto (o descripción). */
    static void pulsar(String texto) {
        pulsarEn(ultimo(), texto);
    }

    /** El diálogo abierto más reciente (los cerrados no cuentan). */
    static Dialog arriba() {
        List<Dialog> ds = ShadowDialog.getShownDialogs();
        for (int i = ds.size() - 1; i >= 0; i--) if (ds.get(i).isShowing()) return ds.get(i);
        throw new AssertionError("ningún diálogo abierto");
    }

    static void pulsarEn(View raiz, String texto) {
        View v = buscar(raiz, texto, true);
        if (v == null) v = buscar(raiz, texto, false);
        assertNotNull("no está: " + texto, v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static View buscar(View v, String t, boolean exacto) {
        for (CharSequence s : new CharSequence[]{
                v instanceof TextView ? ((TextView) v).getText() : null, v.getContentDescription()}) {
            if (s != null && (exacto ? s.toString().equals(t) : s.toString().contains(t))) return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = buscar(g.getChildAt(i), t, exacto);
                if (r != null) return r;
            }
        }
        return null;
    }


    static Object campo(Object o, String nombre) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(nombre);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Un punto de la vista donde se cumple la condición (mapa, botón, título). */
    static float[] punto(View v, java.util.function.BiPredicate<Float, Float> dentro) {
        for (float y = 0; y < v.getHeight(); y += 3)
            for (float x = 0; x < v.getWidth(); x += 3)
                if (dentro.test(x, y)) return new float[]{x, y};
        throw new AssertionError("sin punto");
    }

    static void tocar(View v, float[] p) {
        toque(v, MotionEvent.ACTION_DOWN, p[0], p[1]);
        toque(v, MotionEvent.ACTION_UP, p[0], p[1]);
        idle();
    }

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
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, accion, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static Componente nueva(String tipo, float x, float y) {
        return new Componente(tipo, 1, x, y, IconosComponentes.resIdPorTipo(tipo));
    }

    @Test
    public void anadirPiezaDesdeElMenu() {
        MainActivity a = abrir();
        pulsarEn(a.getWindow().getDecorView(), s(R.string.boton_anadir));
        pulsar(s(R.string.tipo_motor));
        List<Componente> l = lienzo(a).getListaComponentes();
        assertEquals(1, l.size());
        assertEquals("Motor", l.get(0).getTipo());
    }

    @Test
    public void velocidadAnguloGuardaElAnguloDelMotor() throws Exception {
        Componente m = nueva("Motor", 200, 200);
        m.setAngulo(90);
        MainActivity a = abrir(m);
        LienzoView l = lienzo(a);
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
        assertEquals(100 + 60 / k.escala, m.getPosX(), 1f);
        assertEquals(150 + 40 / k.escala, m.getPosY(), 1f);
        assertNull(ShadowDialog.getLatestDialog());
        // Panear desde el fondo.
        float dx = k.despX, fx = l.getWidth() / 2f, fy = l.getHeight() - 20f;
        toque(l, MotionEvent.ACTION_DOWN, fx, fy);
        toque(l, MotionEvent.ACTION_MOVE, fx - 80, fy);
        toque(l, MotionEvent.ACTION_UP, fx - 80, fy);
        assertEquals(dx - 80, k.despX, 0.5f);
        // Pellizcar con dos dedos amplía.
        float e0 = k.escala;
        toque(l, MotionEvent.ACTION_DOWN, fx - 20, fy - 100);
        MotionEvent ev = dosDedos(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                fx - 20, fy - 100, fx + 20, fy - 100);
        l.dispatchTouchEvent(ev);
        l.dispatchTouchEvent(dosDedos(MotionEvent.ACTION_MOVE, fx - 40, fy - 100, fx + 40, fy - 100));
        toque(l, MotionEvent.ACTION_UP, fx - 40, fy - 100);
        assertEquals(Math.min(CamaraLienzo.ESCALA_MAX, e0 * 2), k.escala, 0.01f);
        assertEquals(100 + 60 / e0, m.getPosX(), 1f);
        // El mini-mapa centra la cámara en el punto tocado.
        MiniMapaLienzo mapa = (MiniMapaLienzo) campo(l, "miniMapa");
        float[] p = punto(l, (px, py) -> mapa.contieneMapa(px, py) && !mapa.contieneBoton(px, py));
        float[] w = mapa.mundoDesdeMapa(p[0] + 30, p[1] + 20, k.mundoAncho(), k.mundoAlto());
        tocar(l, new float[]{p[0] + 30, p[1] + 20});
        assertEquals(w[0], k.centroMundoX(), 1f);
        assertEquals(w[1], k.centroMundoY(), 1f);
        // El botón de zoom vuelve a una vista general.
        tocar(l, punto(l, mapa::contieneBoton));
        assertTrue(k.escala <= 1f);
    }

    @Test
    public void renombrarDesdeElTitulo() throws Exception {
        MainActivity a = abrir();
        LienzoView l = lienzo(a);
        EtiquetaProyecto et = (EtiquetaProyecto) campo(l, "etiqueta");
        float[] p = punto(l, et::contiene);
        tocar(l, p);
        ((android.widget.EditText) buscarClase(ultimo())).setText("  ");
        aceptar();
        assertEquals(s(R.string.nombre_vacio), ShadowToast.getTextOfLatestToast());
        assertTrue(ProyectoManager.existeProyecto(ctx(), "P"));
        tocar(l, p);
        ((android.widget.EditText) buscarClase(ultimo())).setText("Nuevo");
        aceptar();
        assertTrue(ProyectoManager.existeProyecto(ctx(), "Nuevo"));
        assertFalse(ProyectoManager.existeProyecto(ctx(), "P"));
        pulsarEn(a.getWindow().getDecorView(), s(R.string.boton_guardar));
        assertEquals(s(R.string.guardado_ok, "Nuevo"), ShadowToast.getTextOfLatestToast());
    }

    /** El botón positivo del último diálogo de pregunta (del marco o de appcompat). */
    static void aceptar() {
        Dialog d = arriba();
        View b = d instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE);
        b.performClick();
        idle();
    }

    static View buscarClase(View v) {
        return deClase(v, android.widget.EditText.class);
    }

    /** La primera vista de esa clase dentro de v. */
    static <T extends View> T deClase(View v, Class<T> k) {
        if (k.isInstance(v)) return k.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T r = deClase(((ViewGroup) v).getChildAt(i), k);
                if (r != null) return r;
            }
        }
        return null;
    }

    static View ultimo() {
        return arriba().getWindow().getDecorView();
    }

    @Test
    public void fichaApodoCableYQuitar() throws Exception {
        Componente sensor = nueva("Sensor Distancia", 100, 120);
        Componente motor = nueva("Motor", 250, 300);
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
        ((android.widget.EditText) buscarClase(ultimo())).setText(" rueda ");
        pulsar(s(R.string.btn_guardar));
        assertEquals("rueda", m.getAlias());
        // Tras el apodo vuelve la ficha: un cable al sensor.
        pulsar(s(R.string.btn_cable));
        pulsar(Textos.nombreComponente(ctx(), s));
        assertTrue(m.getConexiones().contains(s));
        tocarPieza(l, m);
        pulsar(s(R.string.btn_quitar_lienzo));
        aceptar();
        assertFalse(l.getListaComponentes().contains(m));
        assertTrue(s.getConexiones().isEmpty());
        assertTrue(s.getReglas().isEmpty());
    }

    /** Cuenta los sonidos que llegan a reproducirse (GestorSonido usa su propio hilo). */
    @org.robolectric.annotation.Implements(android.media.AudioTrack.class)
    public static class Pistas extends org.robolectric.shadows.ShadowAudioTrack {
        static final java.util.concurrent.atomic.AtomicInteger sonadas = new java.util.concurrent.atomic.AtomicInteger();
        @org.robolectric.annotation.Implementation
        @Override protected void play() { sonadas.incrementAndGet(); super.play(); }
    }

    static void esperarSonido(int n) throws InterruptedException {
        for (int i = 0; i < 100 && Pistas.sonadas.get() < n; i++) Thread.sleep(50);
        assertEquals(n, Pistas.sonadas.get());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = Pistas.class)
    public void playEjecutaUnaReglaYaCumplidaYStopLaPara() throws Exception {
        Pistas.sonadas.set(0);
        Componente sensor = nueva("Sensor Distancia", 100, 120);
        ReglaAccion r = new ReglaAccion("DISTANCIA_MAYOR", 0, 10);
        r.getAcciones().add(new AccionRegla(AccionRegla.SONIDO, null));
        sensor.agregarRegla(r);
        MainActivity a = abrir(sensor);
        LienzoView l = lienzo(a);
        ReglaAccion cargada = pieza(l, "Sensor Distancia").getReglas().get(0);
        pulsarEn(a.getWindow().getDecorView(), s(R.string.boton_jugar));
        assertTrue(l.isModoPlayActivo());
        assertTrue(cargada.isActiva());
        esperarSonido(1);
        pulsarEn(a.getWindow().getDecorView(), s(R.string.boton_parar));
        assertFalse(l.isModoPlayActivo());
        assertFalse(cargada.isActiva());
        assertEquals(s(R.string.aviso_stop), ShadowToast.getTextOfLatestToast());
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
        tocarPieza(l, hub);
        pulsar(s(R.string.btn_opciones_hub));
        pulsar(s(R.string.hub_color_led));
        pulsar(Textos.nombreColor(ctx(), 9));
        assertEquals(s(R.string.led_enviado, Textos.nombreColor(ctx(), 9)), ShadowToast.getTextOfLatestToast());
        tocarPieza(l, hub);
        pulsar(s(R.string.btn_opciones_hub));
        pulsar(s(R.string.hub_sonidos));
        pulsar(s(R.string.sonido_probar));
        esperarSonido(1);
    }
}
