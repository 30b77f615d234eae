/*
 * Drives the SPIKE Essential hub end to end under Robolectric, with the GattSimulado shadow in
 * place. Each test plugs devices into HubEssentialSimulado, then saves, opens and connects a
 * project through conectar. It then acts through the canvas or the simulated hub and checks the
 * raw messages the hub recorded. Devices must be plugged before the project is opened and
 * connected, so they are present when the hub is found. Expected messages are built with bytes and
 * usually compared with the last message on a filter, so earlier setup traffic does not affect the
 * checks.
 */
package com.misano.robotica;

import static com.misano.robotica.Pantalla.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.misano.robotica.stubs.GattSimulado;
import com.misano.robotica.stubs.HubEssentialSimulado;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The SPIKE Essential hub, driven from the canvas as a user does, against its stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GattSimulado.class)
public class EssentialTest {

    /**
     * Hub piece JSON with no closing brace, so every caller's componentes text must close it: "}"
     * gives a bare hub, text starting with "," adds fields such as reglas to the hub itself, and
     * "},{...}" appends further pieces after it.
     */
    private static final String HUB = "{\"tipo\":\"Hub Essential\",\"numero\":1,\"xDp\":160,\"yDp\":200";
    private HubEssentialSimulado hub;
    private LienzoView lienzo;

    @Before
    public void preparar() {
        // Bluetooth is allowed before the simulated hub is installed, and a new hub is installed
        // for every test.
        permitirBluetooth();
        hub = HubEssentialSimulado.instalar();
    }

    @Test
    public void seConectaDesdeLaFichaDelHub() throws Exception {
        conectar("}");
        Componente h = pieza(lienzo, "Hub Essential");
        assertTrue(h.isEnLinea());
        // In every expected message here the first value equals the number of values, e.g. 0x0A
        // followed by nine more.
        assertEquals(HubEssentialSimulado.MAC, h.getMacHub());
        // Pide la orientación del hub (puerto 0x63, modo 0, con notificaciones).
        assertArrayEquals(bytes(0x0A, 0, 0x41, 0x63, 0, 1, 0, 0, 0, 1),
                hub.recibidos(0x41, 0x63).get(0));
    }

    @Test
    public void motorYSensorDeColorAparecenEnElLienzo() throws Exception {
        // MOTOR goes to index 0 and COLOR to index 1, and the pieces report physical ports 1 and
        // 2, so index i shows as port i + 1.
        conectar("}", HubEssentialSimulado.MOTOR, HubEssentialSimulado.COLOR);
        Componente h = pieza(lienzo, "Hub Essential"), m = pieza(lienzo, "Motor Essential");
        Componente s = pieza(lienzo, "Sensor Color");
        assertEquals(1, m.getPuertoFisico());
        assertEquals(2, s.getPuertoFisico());
        assertTrue(m.isEnLinea() && s.isEnLinea());
        assertTrue(h.getConexiones().contains(m) && h.getConexiones().contains(s));
        // Luces del sensor al 50 % y su color con notificaciones.
        assertArrayEquals(bytes(0x0A, 0, 0x81, 1, 0x11, 0x51, 3, 50, 50, 50), hub.recibidos(0x81, 1).get(0));
        // The subscription for port 1 has the same shape as the orientation one, with 1 in place
        // of 0x63.
        assertArrayEquals(bytes(0x0A, 0, 0x41, 1, 0, 1, 0, 0, 0, 1), hub.recibidos(0x41, 1).get(0));
    }

    @Test
    public void enPlayUnColorMueveElMotorYEnciendeLaLuz() throws Exception {
        // The colour rule fires only on colour 9 (valorMin and valorMax are both 9) and carries
        // two actions; destinoId names a piece as type#number.
        conectar("},{\"tipo\":\"Motor\",\"numero\":1,\"xDp\":60,\"yDp\":300},"
                + "{\"tipo\":\"Sensor Color\",\"numero\":1,\"xDp\":260,\"yDp\":300,\"reglas\":[{"
                + "\"tipoCondicion\":\"COLOR_IGUAL\",\"valorMin\":9,\"valorMax\":9,\"acciones\":["
                + "{\"tipo\":\"MOTOR\",\"destinoId\":\"Motor#1\",\"velocidad\":50,\"sentido\":1},"
                + "{\"tipo\":\"LED_HUB\",\"destinoId\":\"Hub Essential#1\",\"color\":9}]}]}",
                HubEssentialSimulado.MOTOR, HubEssentialSimulado.COLOR);
        lienzo.iniciarPlay();
        // Play has to be running before the reading arrives; verColor(1, 9) reports colour 9 from
        // the sensor plugged at index 1, which matches the rule.
        hub.verColor(1, 9);
        esperar(500);
        assertArrayEquals(bytes(9, 0, 0x81, 0, 0x11, 0x07, 50, 100, 0), ultimo(hub.recibidos(0x81, 0)));
        // The LED_HUB action's colour 9 comes out as the last value of the message.
        assertArrayEquals(bytes(8, 0, 0x81, 0x31, 0x11, 0x51, 0, 9), ultimo(hub.recibidos(0x81, 0x31)));
    }

    @Test
    public void unVehiculoSeMueveConUnaOrdenDobleYParaLosDos() throws Exception {
        // Two motors at indexes 0 and 1; tapping either one opens the vehicle sheet.
        conectar("}", HubEssentialSimulado.MOTOR, HubEssentialSimulado.MOTOR);
        tocarPieza(lienzo, pieza(lienzo, "Motor Essential"));
        pulsar(s(R.string.veh_probar));   // ficha del vehículo
        pulsar(s(R.string.veh_probar));   // aviso previo
        esperar(200);
        // Both motors are driven by a single command on PUERTO_DOBLE; the next check confirms that
        // neither single-motor port, 0 or 1, received anything.
        int d = HubEssentialSimulado.PUERTO_DOBLE;
        assertArrayEquals(bytes(0x0A, 0, 0x81, d, 0x11, 0x08, -60, 60, 100, 0), ultimo(hub.recibidos(0x81, d)));
        assertTrue(hub.recibidos(0x81, 0).isEmpty() && hub.recibidos(0x81, 1).isEmpty());
        pulsar("■ " + s(R.string.veh_parar));   // el mismo botón, que ahora para
        esperar(200);
        // Stopping goes to the same combined port, as a shorter 8-byte message.
        assertArrayEquals(bytes(8, 0, 0x81, d, 0x11, 0x02, 0, 0), ultimo(hub.recibidos(0x81, d)));
    }

    @Test
    public void laMatrizYLosOjosDelSensorRecibenSusOrdenes() throws Exception {
        conectar("},{\"tipo\":\"Sensor Distancia\",\"numero\":1,\"xDp\":260,\"yDp\":300,\"reglas\":[{"
                + "\"tipoCondicion\":\"DISTANCIA_MENOR\",\"valorMin\":0,\"valorMax\":3,\"acciones\":["
                + "{\"tipo\":\"MATRIZ\",\"efecto\":\"__SOLIDO_3\"},"
                + "{\"tipo\":\"OJOS\",\"destinoId\":\"Sensor Distancia#1\",\"ojos\":[100,0,50,0]}]}]}",
                HubEssentialSimulado.MATRIZ, HubEssentialSimulado.DISTANCIA);
        lienzo.iniciarPlay();
        // With play running, the distance reading from the sensor at index 1 triggers the rule, so
        // both its actions are sent.
        hub.medirDistancia(1, 100);
        esperar(500);
        // The cast is needed because 0xA3 (163) does not fit a signed byte; the __SOLIDO_3 effect
        // reaches port 0 as nine equal 0xA3 values.
        byte a3 = (byte) 0xA3;
        assertArrayEquals(new byte[]{0x10, 0, (byte) 0x81, 0, 0, 0x51, 2, a3, a3, a3, a3, a3, a3, a3, a3, a3},
                ultimo(hub.recibidos(0x81, 0)));
        // The four ojos values go out to port 1, where the distance sensor sits.
        assertArrayEquals(bytes(0x0B, 0, 0x81, 1, 0x11, 0x51, 5, 0, 100, 0, 50), ultimo(hub.recibidos(0x81, 1)));
        // Al parar se apagan los ojos y el sensor vuelve a medir la distancia.
        lienzo.detenerPlay();
        esperar(500);
        byte[] apagar = ultimo(hub.recibidos(0x81, 1));
        assertArrayEquals(bytes(0x0B, 0, 0x81, 1, 0x11, 0x51, 5, 0, 0, 0, 0), apagar);
        // The switch-off message is looked up in the full, ordered recibidos list, and the very
        // next message must be the port-1 subscription, so measuring resumes right after the
        // lights go off.
        assertArrayEquals(bytes(0x0A, 0, 0x41, 1, 0, 1, 0, 0, 0, 1),
                hub.recibidos.get(hub.recibidos.indexOf(apagar) + 1));
    }

    @Test
    public void inclinarElHubDisparaUnaReglaDeInclinacion() throws Exception {
        // This rule belongs to the hub piece itself, because the text starts with "," and is added
        // to the HUB object before it is closed.
        conectar(",\"reglas\":[{\"tipoCondicion\":\"INCLINACION_IGUAL\",\"valorMin\":1,\"valorMax\":1,"
                + "\"acciones\":[{\"tipo\":\"LED_HUB\",\"destinoId\":\"Hub Essential#1\",\"color\":3}]}]}");
        lienzo.iniciarPlay();
        // inclinar(0, 30, 0) leaves 1 as the hub's last sensor value, inside the rule's range of 1
        // to 1, so the LED order with colour 3 is sent.
        hub.inclinar(0, 30, 0);
        esperar(500);
        assertEquals(1, pieza(lienzo, "Hub Essential").getUltimoValorSensor());
        assertArrayEquals(bytes(8, 0, 0x81, 0x31, 0x11, 0x51, 0, 3), ultimo(hub.recibidos(0x81, 0x31)));
    }

    @Test
    public void elDiagnosticoMuestraDispositivosDatosYSucesos() throws Exception {
        conectar("}", HubEssentialSimulado.MOTOR, HubEssentialSimulado.DISTANCIA);
        // The 250 passed here shows up in the raw dump as FA, which is 250 in hex, on line B
        // because the sensor sits at index 1.
        hub.medirDistancia(1, 250);
        esperar(500);
        opcionesHub(lienzo, pieza(lienzo, "Hub Essential"));
        pulsar(s(R.string.hub_diagnostico));
        String texto = textos(Pantalla.ultimo());
        // Each fragment only has to appear somewhere in the diagnostic text, in any order; on
        // failure the whole text is printed with the fragment.
        for (String linea : new String[]{"  A: 0x41 motor pequeño\n", "  B: 0x3e sensor de distancia\n",
                "  0x31 (49): 0x17 luz del hub\n", "  B: 06 00 45 01 FA 00   (mensajes recibidos: ",
                "  puerto 1, modo 0, información 0x0: 0B 00 44 01 00 00 44 49 53 54 4C  \"DISTL\"\n",
                "  puerto 1, información 0x1: 0B 00 43 01 01",
                "\nLuz del hub: 0x31 (49) (descubierto)\n", "] puerto A: 0x41 motor pequeño\n"}) {
            assertTrue(linea + " en\n" + texto, texto.contains(linea));
        }
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Plugs those devices into ports A, B..., opens the canvas with the hub and these pieces as the
     * project list does, and connects it: hub sheet → hub options → connect → the hub found.
     */
    private void conectar(String componentes, int... dispositivos) throws Exception {
        // Device i goes into port index i, so the first argument lands in A.
        for (int i = 0; i < dispositivos.length; i++) hub.enchufar(i, dispositivos[i]);
        // Saves a version 4 project named "essential" whose componentes array holds HUB plus the
        // caller's text; the test fails if saving fails.
        assertTrue(ProyectoManager.guardarJson(ctx(), "essential",
                "{\"nombre\":\"essential\",\"version\":4,\"componentes\":[" + HUB + componentes + "]}"));
        lienzo = lienzo(abrirProyecto("essential"));
        esperar(100);
        // The hub is chosen by the simulated hub's name; the waits before and after let pending
        // canvas and connection work run.
        conectarHub(lienzo, pieza(lienzo, "Hub Essential"), HubEssentialSimulado.NOMBRE);
        esperar(1500);
    }

    /**
     * Fails with a clear message instead of an index error when nothing matched, and returns the
     * most recent message so earlier traffic is ignored.
     */
    private static byte[] ultimo(List<byte[]> l) {
        assertTrue("el hub no recibió nada", !l.isEmpty());
        return l.get(l.size() - 1);
    }

    /**
     * Casts each int to byte so tests can write 0x81 or -60 directly; values above 127 wrap, e.g.
     * 0x81 becomes -127.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }
}
