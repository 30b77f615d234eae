package com.misano.robotica;

import static com.misano.robotica.Pantalla.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import com.misano.robotica.stubs.GattSimulado;
import com.misano.robotica.stubs.HubWedoSimulado;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.Map;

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
        permitirBluetooth();
        hub = HubWedoSimulado.instalar();
    }

    @Test
    public void conectarDesdeLaFichaDelHub() throws Exception {
        abrir(null);
        Componente h = conectar();
        assertEquals(HubWedoSimulado.MAC, h.getMacHub());
        assertTrue(h.isEnLinea());
    }

    @Test
    public void motorEInclinacionAparecenEnElLienzo() throws Exception {
        hub.enchufar(1, HubWedoSimulado.MOTOR);
        hub.enchufar(2, HubWedoSimulado.INCLINACION);
        abrir(null);
        Componente h = conectar();
        Componente motor = pieza(lienzo, "Motor");
        Componente inclinacion = pieza(lienzo, "Sensor Inclinacion");
        assertEquals(1, motor.getPuertoFisico());
        assertEquals(2, inclinacion.getPuertoFisico());
        assertTrue(motor.isEnLinea() && inclinacion.isEnLinea());
        assertTrue(h.getConexiones().contains(motor) && h.getConexiones().contains(inclinacion));
    }

    @Test
    public void enPlayLaDistanciaMueveElMotorYEnciendeLaLuz() throws Exception {
        enPlayConLaRegla();
        assertEquals(0, hub.potencia(1));
        hub.medir(2, 3);
        esperar(200);
        assertEquals(60, hub.potencia(1));
        assertEquals(9, hub.colorLuz());
    }

    @Test
    public void stopParaElMotor() throws Exception {
        enPlayConLaRegla();
        hub.medir(2, 3);
        esperar(200);
        pulsarEn(actividad, s(R.string.boton_parar));
        assertEquals(0, hub.potencia(1));
    }

    @Test
    public void reconectaTrasCortarseConUnaEscrituraEnVuelo() throws Exception {
        hub.enchufar(2, HubWedoSimulado.DISTANCIA);
        hub.medir(2, 8);
        abrir(null);
        Componente h = pieza(lienzo, "Hub WeDo");
        conectarHub(lienzo, h, HubWedoSimulado.NOMBRE);
        // El enlace se pierde cuando el sensor va a activarse, con su escritura sin respuesta.
        Object ble = campo(lienzo, "bleManager");
        Map<?, ?> enVuelo = (Map<?, ?>) campo(ble, "operacionGattPendiente");
        while (enVuelo.isEmpty()) shadowOf(getMainLooper()).runOneTask();
        BluetoothGatt gatt = (BluetoothGatt) ((Map<?, ?>) campo(ble, "conexiones")).get(HubWedoSimulado.MAC);
        ((GattSimulado) Shadow.extract(gatt)).notifyDisconnection(HubWedoSimulado.MAC);
        idle();
        assertFalse(h.isEnLinea());

        conectar();
        hub.medir(2, 3);
        esperar(200);
        assertEquals(3, pieza(lienzo, "Sensor Distancia").getUltimoValorSensor());
    }

    /** Proyecto con la regla, hub conectado con el motor y el sensor lejos (8), y Play. */
    private void enPlayConLaRegla() throws Exception {
        hub.enchufar(1, HubWedoSimulado.MOTOR);
        hub.enchufar(2, HubWedoSimulado.DISTANCIA);
        hub.medir(2, 8);
        assertTrue(ProyectoManager.guardarJson(ctx(), "wedo", PROYECTO));
        abrir("wedo");
        conectar();
        assertEquals(8, pieza(lienzo, "Sensor Distancia").getUltimoValorSensor());
        pulsarEn(actividad, s(R.string.boton_jugar));
    }

    private void abrir(String proyecto) {
        actividad = abrirProyecto(proyecto);
        lienzo = lienzo(actividad);
    }

    /** Toca el hub en el lienzo, «Opciones del hub», «Conectar» y el hub encontrado. */
    private Componente conectar() throws Exception {
        Componente h = pieza(lienzo, "Hub WeDo");
        conectarHub(lienzo, h, HubWedoSimulado.NOMBRE);
        // Conexión, servicios, avisos de puertos y, a los 1,4 s, la lectura de los sensores.
        esperar(3000);
        return h;
    }
}
