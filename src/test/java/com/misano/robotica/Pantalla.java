package com.misano.robotica;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Ayudas de las pruebas: abrir el lienzo como lo abre la lista, tocar sus piezas y pulsar en los diálogos. */
final class Pantalla {

    private Pantalla() {}

    static Context ctx() { return RuntimeEnvironment.getApplication(); }

    static String s(int id, Object... args) { return ctx().getString(id, args); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    static void idle() { shadowOf(getMainLooper()).idle(); }

    /** Deja correr ese tiempo en el hilo principal. */
    static void esperar(long ms) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Concede los permisos de Bluetooth (y los otros dados). */
    static void permitirBluetooth(String... otros) {
        ShadowApplication a = shadowOf((Application) ctx());
        a.grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        a.grantPermissions(otros);
    }

    /** Guarda un proyecto con esas piezas y lo abre como lo abre la lista. */
    static MainActivity abrir(Componente... piezas) {
        ProyectoManager.guardarProyecto(ctx(), "P", Arrays.asList(piezas));
        return reabrir();
    }

    static MainActivity reabrir() { return abrirProyecto("P"); }

    /** Abre el lienzo de ese proyecto guardado (null: un lienzo nuevo). */
    static MainActivity abrirProyecto(String nombre) {
        Intent i = new Intent(ctx(), MainActivity.class);
        if (nombre != null) i.putExtra("NOMBRE_PROYECTO", nombre);
        return abrirLienzo(i);
    }

    static MainActivity abrirLienzo(Intent i) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        idle();
        return a;
    }

    static LienzoView lienzo(MainActivity a) { return a.findViewById(R.id.lienzoView); }

    static Componente nueva(String tipo, float x, float y) {
        return new Componente(tipo, 1, x, y, IconosComponentes.resIdPorTipo(tipo));
    }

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
        return (CamaraLienzo) campo(l, "camara");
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

    /** Ficha del hub → «Opciones del hub». */
    static void opcionesHub(LienzoView l, Componente hub) throws Exception {
        tocarPieza(l, hub);
        pulsar(s(R.string.btn_opciones_hub));
    }

    /** Ficha del hub → opciones → conectar → el hub de ese nombre en la búsqueda. */
    static void conectarHub(LienzoView l, Componente hub, String nombre) throws Exception {
        opcionesHub(l, hub);
        pulsar(s(R.string.hub_conectar));
        pulsar(nombre);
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

    static View ultimo() {
        return arriba().getWindow().getDecorView();
    }

    static void pulsarEn(Activity a, String texto) {
        pulsarEn(a.getWindow().getDecorView(), texto);
    }

    /** Pulsa la vista que se puede pulsar con ese texto: el texto entero si lo hay, si no uno que lo contenga. */
    static void pulsarEn(View raiz, String texto) {
        View v = buscar(raiz, texto, true, true);
        if (v == null) v = buscar(raiz, texto, false, true);
        assertNotNull("no está: " + texto, v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static View buscar(View v, String t, boolean exacto) {
        return buscar(v, t, exacto, false);
    }

    /** La primera vista con ese texto o descripción; con pulsable, solo una que se pulsa o está en una que se pulsa. */
    static View buscar(View v, String t, boolean exacto, boolean pulsable) {
        for (CharSequence s : new CharSequence[]{
                v instanceof TextView ? ((TextView) v).getText() : null, v.getContentDescription()}) {
            if (s != null && (exacto ? s.toString().equals(t) : s.toString().contains(t))
                    && (!pulsable || pulsable(v))) return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = buscar(g.getChildAt(i), t, exacto, pulsable);
                if (r != null) return r;
            }
        }
        return null;
    }

    private static boolean pulsable(View v) {
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) if (((View) p).isClickable()) return true;
        return false;
    }

    /** Todos los textos a la vista, uno por línea. */
    static String textos(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(textos(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    /** Escribe en el campo del último diálogo. */
    static void escribir(String texto) {
        deClase(ultimo(), EditText.class).setText(texto);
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

    static Object campo(Object o, String nombre) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(nombre);
        f.setAccessible(true);
        return f.get(o);
    }
}
