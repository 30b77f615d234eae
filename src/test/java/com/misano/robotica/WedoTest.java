package com.misano.robotica;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.misano.robotica.stubs.GattSimulado;
import com.misano.robotica.stubs.HubWedoSimulado;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

/** WeDo 2.0 en el lienzo: conectar desde la ficha del hub, piezas en los puertos, Play y Stop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GattSimulado.class, qualifiers = "w1200dp-h900dp-mdpi")
public class WedoTest {

    // Un sensor de distancia en el puerto 2 que, por debajo de 5, mueve el motor del puerto 1 y
    // pone la luz del hub en el color 9.
    private static final String PROYECTO = "{\"componentes\":["
            + "{\"tipo\":\"Hub WeDo\",\"numero\":1,\"xDp\":400,\"yDp\":300,"
            + "\"conexiones\":[\"Motor#1\",\"Sensor Distancia#1\"]},"
            + "{\"tipo\":\"Motor\",\"numero\":1,\"xDp\":250,\"yDp\":550,\"puertoFisico\":1},"
            + "{\"tipo\":\"Sensor Distancia\",\"numero\":1,\"xDp\":550,\"yDp\":550,\"puertoFisico\":2,"
            + "\"reglas\":[{\"tipoCondicion\":\"DISTANCIA_MENOR\",\"valorMin\":0,\"valorMax\":5,\"acciones\":["
            + "{\"tipo\":\"MOTOR\",\"destinoId\":\"Motor#1\",\"velocidad\":60,\"sentido\":1},"
            + "{\"tipo\":\"LED_HUB\",\"destinoId\":\"Hub WeDo#1\",\"color\":9}]}]}]}";

    private HubWedoSimulado hub;
    private MainActivity actividad;
    private LienzoView lienzo;

    @Before
    public void preparar() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        hub = HubWedoSimulado.instalar();
    }

    @Test
    public void conectarDesdeLaFichaDelHub() {
        abrir(null);
        Componente h = conectarHub();
        assertEquals(HubWedoSimulado.MAC, h.getMacHub());
        assertTrue(h.isEnLinea());
    }

    @Test
    public void motorEInclinacionAparecenEnElLienzo() {
        hub.enchufar(1, HubWedoSimulado.MOTOR);
        hub.enchufar(2, HubWedoSimulado.INCLINACION);
        abrir(null);
        Componente h = conectarHub();
        Componente motor = pieza("Motor");
        Componente inclinacion = pieza("Sensor Inclinacion");
        assertEquals(1, motor.getPuertoFisico());
        assertEquals(2, inclinacion.getPuertoFisico());
        assertTrue(motor.isEnLinea() && inclinacion.isEnLinea());
        assertTrue(h.getConexiones().contains(motor) && h.getConexiones().contains(inclinacion));
    }

    @Test
    public void enPlayLaDistanciaMueveElMotorYEnciendeLaLuz() {
        enPlayConLaRegla();
        assertEquals(0, hub.potencia(1));
        hub.medir(2, 3);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(60, hub.potencia(1));
        assertEquals(9, hub.colorLuz());
    }

    @Test
    public void stopParaElMotor() {
        enPlayConLaRegla();
        hub.medir(2, 3);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        pulsarJugar(R.string.boton_parar);
        assertEquals(0, hub.potencia(1));
    }

    /** Proyecto con la regla, hub conectado con el motor y el sensor lejos (8), y Play. */
    private void enPlayConLaRegla() {
        hub.enchufar(1, HubWedoSimulado.MOTOR);
        hub.enchufar(2, HubWedoSimulado.DISTANCIA);
        hub.medir(2, 8);
        assertTrue(ProyectoManager.guardarJson(RuntimeEnvironment.getApplication(), "wedo", PROYECTO));
        abrir("wedo");
        conectarHub();
        assertEquals(8, pieza("Sensor Distancia").getUltimoValorSensor());
        pulsarJugar(R.string.boton_jugar);
    }

    private void abrir(String proyecto) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (proyecto != null) i.putExtra("NOMBRE_PROYECTO", proyecto);
        actividad = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        shadowOf(getMainLooper()).idle();
        lienzo = actividad.findViewById(R.id.lienzoView);
    }

    /** Toca el hub en el lienzo, «Opciones del hub», «Conectar» y el hub encontrado. */
    private Componente conectarHub() {
        Componente h = pieza("Hub WeDo");
        // El lienzo cabe entero a escala 1: la pantalla coincide con el mundo.
        tocar(h.getPosX(), h.getPosY());
        pulsar(actividad.getString(R.string.btn_opciones_hub));
        pulsar(actividad.getString(R.string.hub_conectar));
        shadowOf(getMainLooper()).idle();
        pulsar(HubWedoSimulado.NOMBRE);
        // Conexión, servicios, avisos de puertos y, a los 1,4 s, la lectura de los sensores.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        return h;
    }

    private void tocar(float x, float y) {
        long t = SystemClock.uptimeMillis();
        lienzo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        lienzo.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    private void pulsarJugar(int descripcion) {
        ArrayList<View> v = new ArrayList<>();
        actividad.getWindow().getDecorView().findViewsWithText(v, actividad.getString(descripcion),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        v.get(0).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Pulsa, en el último diálogo, la vista que lleva ese texto o la fila que la contiene. */
    private void pulsar(String texto) {
        View v = buscarTexto(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texto);
        assertNotNull(texto, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static View buscarTexto(View v, String texto) {
        if (v instanceof TextView && texto.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = buscarTexto(((ViewGroup) v).getChildAt(i), texto);
                if (r != null) return r;
            }
        }
        return null;
    }

    private Componente pieza(String tipo) {
        for (Componente c : lienzo.getListaComponentes()) if (c.getTipo().equals(tipo)) return c;
        throw new AssertionError("sin " + tipo);
    }
}
