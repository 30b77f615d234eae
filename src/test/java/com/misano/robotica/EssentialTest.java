package com.misano.robotica;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.misano.robotica.stubs.GattSimulado;
import com.misano.robotica.stubs.HubEssentialSimulado;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** The SPIKE Essential hub, driven from the canvas as a user does, against its stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GattSimulado.class)
public class EssentialTest {

    private static final String HUB = "{\"tipo\":\"Hub Essential\",\"numero\":1,\"xDp\":160,\"yDp\":200";
    private final Application app = RuntimeEnvironment.getApplication();
    private HubEssentialSimulado hub;
    private LienzoView lienzo;

    @Before
    public void preparar() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        hub = HubEssentialSimulado.instalar();
    }

    @Test
    public void seConectaDesdeLaFichaDelHub() {
        abrir(HUB + "}");
        Componente h = pieza("Hub Essential");
        conectar();
        assertTrue(h.isEnLinea());
        assertEquals(HubEssentialSimulado.MAC, h.getMacHub());
        // Pide la orientación del hub (puerto 0x63, modo 0, con notificaciones).
        assertArrayEquals(bytes(0x0A, 0, 0x41, 0x63, 0, 1, 0, 0, 0, 1),
                hub.recibidos(0x41, 0x63).get(0));
    }

    @Test
    public void motorYSensorDeColorAparecenEnElLienzo() {
        hub.enchufar(0, HubEssentialSimulado.MOTOR);
        hub.enchufar(1, HubEssentialSimulado.COLOR);
        abrir(HUB + "}");
        conectar();
        Componente h = pieza("Hub Essential"), m = pieza("Motor Essential"), s = pieza("Sensor Color");
        assertEquals(1, m.getPuertoFisico());
        assertEquals(2, s.getPuertoFisico());
        assertTrue(m.isEnLinea() && s.isEnLinea());
        assertTrue(h.getConexiones().contains(m) && h.getConexiones().contains(s));
        // Luces del sensor al 50 % y su color con notificaciones.
        assertArrayEquals(bytes(0x0A, 0, 0x81, 1, 0x11, 0x51, 3, 50, 50, 50), hub.recibidos(0x81, 1).get(0));
        assertArrayEquals(bytes(0x0A, 0, 0x41, 1, 0, 1, 0, 0, 0, 1), hub.recibidos(0x41, 1).get(0));
    }

    @Test
    public void enPlayUnColorMueveElMotorYEnciendeLaLuz() {
        hub.enchufar(0, HubEssentialSimulado.MOTOR);
        hub.enchufar(1, HubEssentialSimulado.COLOR);
        abrir(HUB + "},{\"tipo\":\"Motor\",\"numero\":1,\"xDp\":60,\"yDp\":300},"
                + "{\"tipo\":\"Sensor Color\",\"numero\":1,\"xDp\":260,\"yDp\":300,\"reglas\":[{"
                + "\"tipoCondicion\":\"COLOR_IGUAL\",\"valorMin\":9,\"valorMax\":9,\"acciones\":["
                + "{\"tipo\":\"MOTOR\",\"destinoId\":\"Motor#1\",\"velocidad\":50,\"sentido\":1},"
                + "{\"tipo\":\"LED_HUB\",\"destinoId\":\"Hub Essential#1\",\"color\":9}]}]}");
        conectar();
        lienzo.iniciarPlay();
        hub.verColor(1, 9);
        esperar(500);
        assertArrayEquals(bytes(9, 0, 0x81, 0, 0x11, 0x07, 50, 100, 0), ultimo(hub.recibidos(0x81, 0)));
        assertArrayEquals(bytes(8, 0, 0x81, 0x31, 0x11, 0x51, 0, 9), ultimo(hub.recibidos(0x81, 0x31)));
    }

    @Test
    public void unVehiculoSeMueveConUnaOrdenDobleYParaLosDos() {
        hub.enchufar(0, HubEssentialSimulado.MOTOR);
        hub.enchufar(1, HubEssentialSimulado.MOTOR);
        abrir(HUB + "}");
        conectar();
        tocar(pieza("Motor Essential"));
        pulsar(app.getString(R.string.veh_probar));   // ficha del vehículo
        pulsar(app.getString(R.string.veh_probar));   // aviso previo
        esperar(200);
        int d = HubEssentialSimulado.PUERTO_DOBLE;
        assertArrayEquals(bytes(0x0A, 0, 0x81, d, 0x11, 0x08, -60, 60, 100, 0), ultimo(hub.recibidos(0x81, d)));
        assertTrue(hub.recibidos(0x81, 0).isEmpty() && hub.recibidos(0x81, 1).isEmpty());
        pulsar(app.getString(R.string.veh_parar));
        esperar(200);
        assertArrayEquals(bytes(8, 0, 0x81, d, 0x11, 0x02, 0, 0), ultimo(hub.recibidos(0x81, d)));
    }

    @Test
    public void laMatrizYLosOjosDelSensorRecibenSusOrdenes() {
        hub.enchufar(0, HubEssentialSimulado.MATRIZ);
        hub.enchufar(1, HubEssentialSimulado.DISTANCIA);
        abrir(HUB + "},{\"tipo\":\"Sensor Distancia\",\"numero\":1,\"xDp\":260,\"yDp\":300,\"reglas\":[{"
                + "\"tipoCondicion\":\"DISTANCIA_MENOR\",\"valorMin\":0,\"valorMax\":3,\"acciones\":["
                + "{\"tipo\":\"MATRIZ\",\"efecto\":\"__SOLIDO_3\"},"
                + "{\"tipo\":\"OJOS\",\"destinoId\":\"Sensor Distancia#1\",\"ojos\":[100,0,50,0]}]}]}");
        conectar();
        lienzo.iniciarPlay();
        hub.medirDistancia(1, 100);
        esperar(500);
        byte a3 = (byte) 0xA3;
        assertArrayEquals(new byte[]{0x10, 0, (byte) 0x81, 0, 0, 0x51, 2, a3, a3, a3, a3, a3, a3, a3, a3, a3},
                ultimo(hub.recibidos(0x81, 0)));
        assertArrayEquals(bytes(0x0B, 0, 0x81, 1, 0x11, 0x51, 5, 0, 100, 0, 50), ultimo(hub.recibidos(0x81, 1)));
        // Al parar se apagan los ojos y el sensor vuelve a medir la distancia.
        lienzo.detenerPlay();
        esperar(500);
        byte[] apagar = ultimo(hub.recibidos(0x81, 1));
        assertArrayEquals(bytes(0x0B, 0, 0x81, 1, 0x11, 0x51, 5, 0, 0, 0, 0), apagar);
        assertArrayEquals(bytes(0x0A, 0, 0x41, 1, 0, 1, 0, 0, 0, 1),
                hub.recibidos.get(hub.recibidos.indexOf(apagar) + 1));
    }

    @Test
    public void inclinarElHubDisparaUnaReglaDeInclinacion() {
        abrir(HUB + ",\"reglas\":[{\"tipoCondicion\":\"INCLINACION_IGUAL\",\"valorMin\":1,\"valorMax\":1,"
                + "\"acciones\":[{\"tipo\":\"LED_HUB\",\"destinoId\":\"Hub Essential#1\",\"color\":3}]}]}");
        conectar();
        lienzo.iniciarPlay();
        hub.inclinar(0, 30, 0);
        esperar(500);
        assertEquals(1, pieza("Hub Essential").getUltimoValorSensor());
        assertArrayEquals(bytes(8, 0, 0x81, 0x31, 0x11, 0x51, 0, 3), ultimo(hub.recibidos(0x81, 0x31)));
    }

    @Test
    public void elDiagnosticoMuestraDispositivosDatosYSucesos() {
        hub.enchufar(0, HubEssentialSimulado.MOTOR);
        hub.enchufar(1, HubEssentialSimulado.DISTANCIA);
        abrir(HUB + "}");
        conectar();
        hub.medirDistancia(1, 250);
        esperar(500);
        tocar(pieza("Hub Essential"));
        pulsar(app.getString(R.string.btn_opciones_hub));
        pulsar(app.getString(R.string.hub_diagnostico));
        String texto = textos(dialogoAbierto().getWindow().getDecorView());
        for (String linea : new String[]{"  A: 0x41 motor pequeño\n", "  B: 0x3e sensor de distancia\n",
                "  0x31 (49): 0x17 luz del hub\n", "  B: 06 00 45 01 FA 00   (mensajes recibidos: ",
                "  puerto 1, modo 0, información 0x0: 0B 00 44 01 00 00 44 49 53 54 4C  \"DISTL\"\n",
                "  puerto 1, información 0x1: 0B 00 43 01 01",
                "\nLuz del hub: 0x31 (49) (descubierto)\n", "] puerto A: 0x41 motor pequeño\n"}) {
            assertTrue(linea + " en\n" + texto, texto.contains(linea));
        }
    }

    // ---------------------------------------------------------------------------------------------

    /** Opens the canvas with a saved project, as the project list does. */
    private void abrir(String componentes) {
        assertTrue(ProyectoManager.guardarJson(app, "essential",
                "{\"nombre\":\"essential\",\"version\":4,\"componentes\":[" + componentes + "]}"));
        Intent i = new Intent(app, MainActivity.class).putExtra("NOMBRE_PROYECTO", "essential");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        lienzo = a.findViewById(R.id.lienzoView);
        esperar(100);
    }

    /** Hub sheet → hub options → connect → the hub found in the search. */
    private void conectar() {
        tocar(pieza("Hub Essential"));
        pulsar(app.getString(R.string.btn_opciones_hub));
        pulsar(app.getString(R.string.hub_conectar));
        pulsar(HubEssentialSimulado.NOMBRE);
        esperar(1500);
    }

    private Componente pieza(String tipo) {
        for (Componente c : lienzo.getListaComponentes()) if (c.getTipo().equals(tipo)) return c;
        throw new AssertionError("no hay " + tipo + " en el lienzo");
    }

    /** A short tap on the card, where the canvas draws it. */
    private void tocar(Componente c) {
        CamaraLienzo cam = ReflectionHelpers.getField(lienzo, "camara");
        float x = cam.pantallaX(c.getPosX()), y = cam.pantallaY(c.getPosY());
        long t = SystemClock.uptimeMillis();
        lienzo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        lienzo.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
        esperar(100);
    }

    /** Clicks the view showing that text (alone or after an icon) in the top open dialog. */
    private void pulsar(String texto) {
        View v = buscar(dialogoAbierto().getWindow().getDecorView(), texto);
        assertNotNull(texto, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        esperar(100);
    }

    private static Dialog dialogoAbierto() {
        List<Dialog> ds = ShadowDialog.getShownDialogs();
        for (int i = ds.size() - 1; i >= 0; i--) if (ds.get(i).isShowing()) return ds.get(i);
        throw new AssertionError("ningún diálogo abierto");
    }

    private static View buscar(View v, String texto) {
        if (v instanceof TextView) {
            String s = ((TextView) v).getText().toString();
            if (s.equals(texto) || s.endsWith(" " + texto)) return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = buscar(((ViewGroup) v).getChildAt(i), texto);
                if (r != null) return r;
            }
        }
        return null;
    }

    private static String textos(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(textos(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static void esperar(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static byte[] ultimo(List<byte[]> l) {
        assertTrue("el hub no recibió nada", !l.isEmpty());
        return l.get(l.size() - 1);
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }
}
