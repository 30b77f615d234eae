package com.misano.robotica;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.misano.robotica.prime.PrimeBleManager;
import com.misano.robotica.stubs.GattSimulado;
import com.misano.robotica.stubs.HubPrimeSimulado;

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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The SPIKE Prime hub through the canvas: connection, Play orders, 5x5 matrix, probes, diagnostics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GattSimulado.class)
public class PrimeTest {

    private MainActivity act;
    private LienzoView lienzo;
    private HubPrimeSimulado hub;
    private Componente prime;

    @Before
    public void abrir() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        hub = HubPrimeSimulado.instalar();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        lienzo = act.findViewById(R.id.lienzoView);
        shadowOf(getMainLooper()).idle();
    }

    /** Adds a Prime hub at the centre, taps it, and connects it from its sheet's hub options. */
    private void conectar() {
        lienzo.crearEnCentroVisible("Hub Prime", IconosComponentes.resIdPorTipo("Hub Prime"));
        List<Componente> l = lienzo.getListaComponentes();
        prime = l.get(l.size() - 1);
        menuHub();
        pulsar(act.getString(R.string.hub_conectar));
        pulsar(HubPrimeSimulado.NOMBRE);
        inactivo();
        // The running conductor says it listens, as the real one prints on start.
        hub.imprimir("C3 escuchando /flash/program/18/cmd.txt");
        inactivo();
    }

    private void menuHub() {
        long t = SystemClock.uptimeMillis();
        float x = lienzo.getWidth() / 2f, y = lienzo.getHeight() / 2f;
        lienzo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        lienzo.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        inactivo();
        pulsar(act.getString(R.string.btn_opciones_hub));
    }

    private void inactivo() {
        shadowOf(getMainLooper()).idle();
    }

    /** Clicks the clickable view holding this text in the newest dialog. */
    private void pulsar(String texto) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = buscar(d.getWindow().getDecorView(), texto);
        assertNotNull(texto, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        inactivo();
    }

    private static View buscar(View v, String texto) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(texto) && pulsable(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = buscar(((ViewGroup) v).getChildAt(i), texto);
                if (r != null) return r;
            }
        }
        return null;
    }

    private static boolean pulsable(View v) {
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) if (((View) p).isClickable()) return true;
        return false;
    }

    private Componente pieza(String tipo) {
        for (Componente c : lienzo.getListaComponentes()) if (c.getTipo().equals(tipo)) return c;
        return null;
    }

    /** The order the conductor finds in its mailbox, without "R1 num". */
    private String orden() {
        String t = hub.archivo(18, "cmd.txt");
        assertNotNull(t);
        assertTrue(t, t.matches("R1 \\d+ .* #"));
        return t.substring(t.indexOf(' ', 3) + 1);
    }

    @Test
    public void conectarMarcaElHubYPoneLasPiezas() {
        conectar();
        assertTrue(prime.isEnLinea());
        assertEquals(HubPrimeSimulado.MAC, prime.getMacHub());
        // The conductor went to slot 19 and runs.
        assertEquals(ProgramasPrime.conductor(false, 0), hub.archivo(19, "program.py"));
        assertEquals(19, hub.enMarcha());

        hub.enchufarMotor(0, 0x31);
        hub.enchufarDistancia(2, 300);
        inactivo();
        Componente motor = pieza("Motor Grande");
        Componente sensor = pieza("Sensor Distancia Prime");
        assertEquals(1, motor.getPuertoFisico());
        assertEquals(3, sensor.getPuertoFisico());
        assertTrue(motor.isEnLinea() && prime.getConexiones().contains(motor) && prime.getConexiones().contains(sensor));
        assertEquals(6, sensor.getUltimoValorSensor());
        hub.inclinar(-25, 5);
        inactivo();
        assertEquals(3, prime.getUltimoValorSensor());
        assertEquals(25, prime.getAnguloInclinacionReal());
    }

    @Test
    public void enPlayUnaLecturaDisparaLaReglaYElHubRecibeLaOrden() {
        conectar();
        hub.enchufarMotor(0, 0x30);
        hub.enchufarDistancia(2, 400);
        inactivo();
        Componente motor = pieza("Motor Mediano");
        Componente sensor = pieza("Sensor Distancia Prime");
        ReglaAccion cerca = new ReglaAccion("DISTANCIA_MENOR", 0, 3);
        AccionRegla mover = new AccionRegla("MOTOR", motor);
        mover.setVelocidad(60);
        mover.setSentido(-1);
        AccionRegla luz = new AccionRegla("LED_HUB", prime);
        luz.setColor(9);
        cerca.getAcciones().add(mover);
        cerca.getAcciones().add(luz);
        cerca.getAcciones().add(new AccionRegla("OJOS", sensor));
        sensor.agregarRegla(cerca);
        lienzo.iniciarPlay();

        hub.enchufarDistancia(2, 100);
        inactivo();
        assertTrue(orden(), orden().matches("-60 0 0 0 0 0 9 0 E 2 \\d+ 0 100 100 100 100 0000 #"));
        // Three orders in a row: the first is uploaded, then only the newest.
        assertEquals(2, Collections.frequency(hub.historial(), "subido 18 cmd.txt"));
    }

    @Test
    public void unaSecuenciaDeLaBibliotecaLlegaComoSeccionH() {
        conectar();
        menuHub();
        pulsar(act.getString(R.string.hub5_menu));
        pulsar(act.getString(R.string.hub5_p_hola_corazon));
        String o = orden();
        String texto = PrimeBleManager.pasoHubTexto(120, 9, act.getString(R.string.hub5_texto_hola));
        assertTrue(o, o.matches("0 0 0 0 0 0 -1 0 H \\d+ 1 1 2 \\Q" + texto
                + "\\E D1500:0909099999999990999000900 #"));
    }

    @Test
    public void laSondaSubeElProgramaEscribeSusPasosYSePara() {
        conectar();
        menuHub();
        pulsar(act.getString(R.string.prime_sonda_menu));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        inactivo();
        assertEquals(ProgramasPrime.conductor(true, 30000), hub.archivo(19, "program.py"));
        assertEquals(19, hub.enMarcha());
        // Steps start 3 s after the program, one every 3 s: red light first, all off last.
        assertNull(hub.archivo(18, "cmd.txt"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("0 0 0 0 0 0 9 #", orden());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(12000));
        assertEquals("0 0 0 0 0 0 0 #", orden());

        menuHub();
        pulsar(act.getString(R.string.prime_parar_menu));
        assertEquals(-1, hub.enMarcha());
        List<String> h = hub.historial();
        assertEquals("para 19", h.get(h.size() - 1));
    }

    @Test
    public void elDiagnosticoMuestraElEstadoDelHub() {
        conectar();
        hub.enchufarMatriz(4);
        hub.enchufarColor(1, 9);
        hub.pulsar(2);
        inactivo();
        assertEquals(2, prime.getBotonesHub());
        menuHub();
        pulsar(act.getString(R.string.hub_diagnostico));
        View cuerpo = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(buscar(cuerpo, "E: Matriz LED 3x3"));
        assertNotNull(buscar(cuerpo, "B: Sensor Color = 9"));
        assertNotNull(buscar(cuerpo, "BTN 2"));
    }

    @Test
    public void reglasDeLosCodificadores() {
        assertEquals("HOLA,_SENOR!_QUE?", PrimeBleManager.textoHub("¡Hola, señor! ¿qué?"));
        assertEquals("", PrimeBleManager.textoHub(" ¿¡ "));
        assertNull(PrimeBleManager.pasoHubTexto(100, 5, "¿¡"));
        assertNull(PrimeBleManager.pasoHubDibujo(100, new int[24]));
        int[] fuera = new int[25];
        fuera[3] = 10;
        assertNull(PrimeBleManager.pasoHubDibujo(100, fuera));

        // Too many steps: the count says how many fit, and the whole order stays within 3600 bytes.
        String paso = PrimeBleManager.pasoHubDibujo(100, new int[25]);
        List<String> pasos = new ArrayList<>(Collections.nCopies(200, paso));
        String h = PrimeBleManager.seccionHub(99999, 0, false, pasos);
        String[] t = h.split(" ");
        int n = Integer.parseInt(t[4]);
        assertTrue(n < 200 && t.length == 5 + n);
        String peor = "R1 999999999999 -100 -100 -100 -100 -100 -100 10 0 " + h + " #";
        assertTrue(peor.length() <= 3600 && peor.length() + paso.length() + 1 > 3600);
        assertEquals("M 2 7 9060A0307 AAAAAAAA0", PrimeBleManager.seccionFija(2, 7,
                new int[]{9, 0, 6, 0, 10, 0, 3, 0, 7}, new int[]{10, 10, 10, 10, 10, 10, 10, 10, 0}));
        assertEquals("E 1 3 500 100 0 30 0 1010", PrimeBleManager.seccionOjos(1, 3,
                new int[]{100, 0, 30, 0}, new boolean[]{true, false, true, false}, 500));
        assertEquals("A 0 4 150 2 1 900000000 A00000000", PrimeBleManager.seccionAnimacion(0, 4,
                Arrays.asList(new int[]{9, 0, 0, 0, 0, 0, 0, 0, 0}),
                Arrays.asList(new int[]{10, 0, 0, 0, 0, 0, 0, 0, 0}), 150, 2));
    }
}
