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
        float x = k.pantallaX(c.getPosX()), y = k.pantallaY(c.getPosY());
        toque(l, MotionEvent.ACTION_DOWN, x, y);
        toque(l, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** Pulsa, en el último diálogo, la vista con ese texto (o descripción). */
    static void pulsar(String texto) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("sin diálogo para " + texto, d != null && d.isShowing());
        pulsarEn(d.getWindow().getDecorView(), texto);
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
        CharSequence s = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        if (s != null && (exacto ? s.toString().equals(t) : s.toString().contains(t))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = buscar(g.getChildAt(i), t, exacto);
                if (r != null) return r;
            }
        }
        return null;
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
}
