/*
 * Tests of the SPIKE Prime hub driven from the canvas against a simulated hub reached through the
 * GattSimulado Bluetooth shadow. Before each test, Bluetooth and fine location are granted,
 * HubPrimeSimulado is installed and a blank canvas is opened. conectar() must run before any check
 * that needs the hub. It adds the hub, connects it from its sheet and announces the running
 * conductor. The app's effects show up in the simulator as files in program slots, the running
 * slot and a history of events. orden() reads the mailbox file in slot 18, and
 * reglasDeLosCodificadores checks PrimeBleManager's encoders on their own, with no UI.
 */
package com.misano.robotica;

import static com.misano.robotica.Pantalla.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.View;

import com.misano.robotica.prime.PrimeBleManager;
import com.misano.robotica.stubs.GattSimulado;
import com.misano.robotica.stubs.HubPrimeSimulado;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The SPIKE Prime hub through the canvas: connection, Play orders, 5x5 matrix, probes, diagnostics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GattSimulado.class)
public class PrimeTest {

    private LienzoView lienzo;
    private HubPrimeSimulado hub;
    private Componente prime;

    @Before
    public void abrir() {
        permitirBluetooth(Manifest.permission.ACCESS_FINE_LOCATION);
        hub = HubPrimeSimulado.instalar();
        lienzo = lienzo(abrirProyecto(null));
    }

    /** Adds a Prime hub at the centre, taps it, and connects it from its sheet's hub options. */
    private void conectar() throws Exception {
        // The new piece is appended, so the hub is the last item in the list.
        lienzo.crearEnCentroVisible("Hub Prime", IconosComponentes.resIdPorTipo("Hub Prime"));
        List<Componente> l = lienzo.getListaComponentes();
        prime = l.get(l.size() - 1);
        conectarHub(lienzo, prime, HubPrimeSimulado.NOMBRE);
        idle();
        // The running conductor says it listens, as the real one prints on start.
        hub.imprimir("C3 escuchando /flash/program/18/cmd.txt");
        // Lets the app handle the conductor's line before the test goes on.
        idle();
    }

    /** The order the conductor finds in its mailbox, without "R1 num". */
    private String orden() {
        // null means no order has been uploaded yet.
        String t = hub.archivo(18, "cmd.txt");
        assertNotNull(t);
        assertTrue(t, t.matches("R1 \\d+ .* #"));
        // Skips "R1" and the number after it. With "R1 42 -60 … #", the search from index 3 finds
        // the space after "42", so the result starts at "-60".
        return t.substring(t.indexOf(' ', 3) + 1);
    }

    @Test
    public void conectarMarcaElHubYPoneLasPiezas() throws Exception {
        conectar();
        assertTrue(prime.isEnLinea());
        assertEquals(HubPrimeSimulado.MAC, prime.getMacHub());
        // The conductor went to slot 19 and runs.
        assertEquals(ProgramasPrime.conductor(false, 0), hub.archivo(19, "program.py"));
        assertEquals(19, hub.enMarcha());

        // The simulator counts ports from 0, and the pieces report ports from 1: port 0 becomes 1,
        // and port 2 becomes 3.
        hub.enchufarMotor(0, 0x31);
        hub.enchufarDistancia(2, 300);
        idle();
        Componente motor = pieza(lienzo, "Motor Grande");
        Componente sensor = pieza(lienzo, "Sensor Distancia Prime");
        assertEquals(1, motor.getPuertoFisico());
        assertEquals(3, sensor.getPuertoFisico());
        // Plugged devices come online as pieces wired to the hub.
        assertTrue(motor.isEnLinea() && prime.getConexiones().contains(motor) && prime.getConexiones().contains(sensor));
        assertEquals(6, sensor.getUltimoValorSensor());
        hub.inclinar(-25, 5);
        idle();
        assertEquals(3, prime.getUltimoValorSensor());
        assertEquals(25, prime.getAnguloInclinacionReal());
    }

    @Test
    public void enPlayUnaLecturaDisparaLaReglaYElHubRecibeLaOrden() throws Exception {
        conectar();
        hub.enchufarMotor(0, 0x30);
        hub.enchufarDistancia(2, 400);
        idle();
        Componente motor = pieza(lienzo, "Motor Mediano");
        Componente sensor = pieza(lienzo, "Sensor Distancia Prime");
        // One rule with three actions: a motor at speed 60 in direction -1, a hub light in colour
        // 9, and eyes on the sensor.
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
        // Play starts before the new reading, so the reading below is processed while the rule can
        // fire.
        lienzo.iniciarPlay();

        // The distance drops from 400 to 100.
        hub.enchufarDistancia(2, 100);
        idle();
        // The order starts with -60 (speed 60 in direction -1) and carries 9 where the light
        // colour goes, followed by an E section.
        assertTrue(orden(), orden().matches("-60 0 0 0 0 0 9 0 E 2 \\d+ 0 100 100 100 100 0000 #"));
        // Three orders in a row: the first is uploaded, then only the newest.
        assertEquals(2, Collections.frequency(hub.historial(), "subido 18 cmd.txt"));
    }

    @Test
    public void unaSecuenciaDeLaBibliotecaLlegaComoSeccionH() throws Exception {
        conectar();
        opcionesHub(lienzo, prime);
        pulsar(s(R.string.hub5_menu));
        // A built-in library entry. Its steps must reach the hub as an H section.
        pulsar(s(R.string.hub5_p_hola_corazon));
        String o = orden();
        // The text step is built with the app's own encoder, and \Q…\E quotes it in the regex.
        String texto = PrimeBleManager.pasoHubTexto(120, 9, s(R.string.hub5_texto_hola));
        assertTrue(o, o.matches("0 0 0 0 0 0 -1 0 H \\d+ 1 1 2 \\Q" + texto
                + "\\E D1500:0909099999999990999000900 #"));
    }

    @Test
    public void laSondaSubeElProgramaEscribeSusPasosYSePara() throws Exception {
        conectar();
        opcionesHub(lienzo, prime);
        pulsar(s(R.string.prime_sonda_menu));
        // Confirms the probe prompt, which uploads the conductor built with (true, 30000) into
        // slot 19.
        aceptar();
        assertEquals(ProgramasPrime.conductor(true, 30000), hub.archivo(19, "program.py"));
        assertEquals(19, hub.enMarcha());
        // Steps start 3 s after the program, one every 3 s: red light first, all off last.
        assertNull(hub.archivo(18, "cmd.txt"));
        // Advances the main looper 3 s, to the first step.
        esperar(3000);
        assertEquals("0 0 0 0 0 0 9 #", orden());
        // 3 + 12 = 15 s reaches the fifth step (at 3, 6, 9, 12 and 15 s), the last one.
        esperar(12000);
        assertEquals("0 0 0 0 0 0 0 #", orden());

        opcionesHub(lienzo, prime);
        pulsar(s(R.string.prime_parar_menu));
        // -1 means nothing is running, and the last history entry is the stop of slot 19.
        assertEquals(-1, hub.enMarcha());
        List<String> h = hub.historial();
        assertEquals("para 19", h.get(h.size() - 1));
    }

    @Test
    public void elDiagnosticoMuestraElEstadoDelHub() throws Exception {
        conectar();
        // Matrix at port 4 and colour sensor at port 1 reading 9. The diagnostic letters ports
        // from A, so 4 shows as E and 1 as B.
        hub.enchufarMatriz(4);
        hub.enchufarColor(1, 9);
        hub.pulsar(2);
        idle();
        // Button 2 pressed on the hub is reflected in the piece.
        assertEquals(2, prime.getBotonesHub());
        opcionesHub(lienzo, prime);
        pulsar(s(R.string.hub_diagnostico));
        View cuerpo = ultimo();
        assertNotNull(buscar(cuerpo, "E: Matriz LED 3x3", false, true));
        assertNotNull(buscar(cuerpo, "B: Sensor Color = 9", false, true));
        assertNotNull(buscar(cuerpo, "BTN 2", false, true));
    }

    @Test
    public void reglasDeLosCodificadores() {
        // textoHub upper-cases, drops accents (ñ becomes N) and the inverted marks, and turns
        // spaces into underscores.
        assertEquals("HOLA,_SENOR!_QUE?", PrimeBleManager.textoHub("¡Hola, señor! ¿qué?"));
        assertEquals("", PrimeBleManager.textoHub(" ¿¡ "));
        // A text that cleans to nothing gives no step. A drawing of 24 cells, or one with a level
        // of 10, gives none either.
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
        // Token 4 is the step count. Five header tokens plus one per step means steps hold no
        // spaces.
        int n = Integer.parseInt(t[4]);
        assertTrue(n < 200 && t.length == 5 + n);
        // Worst-case order with the widest values. It fits in 3600, but one more step and its
        // space would not, so the count is the most that fits.
        String peor = "R1 999999999999 -100 -100 -100 -100 -100 -100 10 0 " + h + " #";
        assertTrue(peor.length() <= 3600 && peor.length() + paso.length() + 1 > 3600);
        // Each example shows a level of 10 written as A.
        assertEquals("M 2 7 9060A0307 AAAAAAAA0", PrimeBleManager.seccionFija(2, 7,
                new int[]{9, 0, 6, 0, 10, 0, 3, 0, 7}, new int[]{10, 10, 10, 10, 10, 10, 10, 10, 0}));
        assertEquals("E 1 3 500 100 0 30 0 1010", PrimeBleManager.seccionOjos(1, 3,
                new int[]{100, 0, 30, 0}, new boolean[]{true, false, true, false}, 500));
        assertEquals("A 0 4 150 2 1 900000000 A00000000", PrimeBleManager.seccionAnimacion(0, 4,
                Arrays.asList(new int[]{9, 0, 0, 0, 0, 0, 0, 0, 0}),
                Arrays.asList(new int[]{10, 0, 0, 0, 0, 0, 0, 0, 0}), 150, 2));
    }
}
