/*
 * Exercises EV3 support against LadrilloEv3Simulado, on which ports are plugged and readings set
 * before any connection. Canvas tests open a project and connect its EV3 hub from the hub sheet.
 * They then wait with the static esperar, which alternates canvas time with short real sleeps
 * because the EV3 work runs on its own thread. Results are checked through the order strings the
 * brick records, the pieces' state and on-screen texts. The test-screen tests build
 * Ev3PruebaActivity directly or from the project list, then walk it button by button with pasos.
 */
package com.misano.robotica;

import static com.misano.robotica.Pantalla.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.misano.robotica.stubs.LadrilloEv3Simulado;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** El EV3 con el ladrillo simulado: en el lienzo, en la calibración del color y en su pantalla de prueba. */
@RunWith(RobolectricTestRunner.class)
public class Ev3Test {

    private LadrilloEv3Simulado ladrillo;
    private MainActivity main;
    private LienzoView lienzo;

    @Before
    public void antes() {
        permitirBluetooth();
        // A fresh simulated brick is installed for every test.
        ladrillo = LadrilloEv3Simulado.instalar();
    }

    /** Tiempo real para el hilo del EV3 y tiempo del lienzo para sus bucles, hasta que se cumpla. */
    static void esperar(String que, BooleanSupplier hecho) throws InterruptedException {
        // The deadline is 20 s of real time; each round first advances canvas time by 40 ms, and
        // the condition is checked before the deadline, so it can still pass on the last round.
        long fin = System.currentTimeMillis() + 20000;
        while (true) {
            Pantalla.esperar(40);
            if (hecho.getAsBoolean()) return;
            assertTrue("sin " + que, System.currentTimeMillis() < fin);
            Thread.sleep(5);
        }
    }

    /** Abre un proyecto con esas piezas y conecta su hub EV3 desde la ficha, eligiendo el ladrillo emparejado. */
    private Componente conectar(Componente... piezas) throws Exception {
        main = abrir(piezas);
        lienzo = lienzo(main);
        Componente hub = pieza(lienzo, "Hub EV3");
        // "(3C:01)" is the text used to pick the paired brick from the list.
        conectarHub(lienzo, hub, "(3C:01)");
        esperar("conexión", hub::isEnLinea);
        return hub;
    }

    @Test
    public void lienzoConectaLeeSensoresYMueveMotorYLuz() throws Exception {
        // Touch at index 0, colour at 2 and a large motor at 4; the project has no colour piece,
        // so the canvas has to add one on connecting.
        ladrillo.enchufar(0, Ev3Comandos.TIPO_TACTO);
        ladrillo.enchufar(2, Ev3Comandos.TIPO_COLOR);
        ladrillo.enchufar(4, Ev3Comandos.TIPO_MOTOR_GRANDE);
        Componente hub = new Componente("Hub EV3", 1, 400, 300, 0);
        Componente tacto = new Componente("Sensor Presión", 1, 250, 550, 0);
        Componente motor = new Componente("Motor EV3 Grande", 1, 550, 550, 0);
        ReglaAccion regla = new ReglaAccion("PRESION_MAYOR", 50, 100);
        AccionRegla mover = new AccionRegla("MOTOR", motor);
        mover.setVelocidad(60);
        AccionRegla luz = new AccionRegla("LED_HUB", hub);
        luz.setColor(9);
        regla.getAcciones().addAll(Arrays.asList(mover, luz));
        tacto.agregarRegla(regla);
        Componente h = conectar(hub, tacto, motor);
        Componente t = pieza(lienzo, "Sensor Presión"), m = pieza(lienzo, "Motor EV3 Grande");

        // Las piezas de los puertos: el tacto y el motor del proyecto, y un sensor de color nuevo.
        esperar("piezas", () -> pieza(lienzo, "Sensor Color") != null && t.isEnLinea() && m.isEnLinea());
        // Index 0 shows as port 1 and index 4 as port 5, i.e. physical port = index + 1.
        assertEquals(1, t.getPuertoFisico());
        assertEquals(5, m.getPuertoFisico());
        // The colour piece created on connect is tied to the brick's MAC.
        assertEquals(LadrilloEv3Simulado.MAC, pieza(lienzo, "Sensor Color").getMacHub());

        pulsarEn(main, s(R.string.boton_jugar));
        // A touch reading of 1f is stored as 100 on the piece, inside the rule's 50 to 100 range.
        // Both actions then run: the motor as a timed order carrying speed 60, and the light as
        // "luz 2".
        ladrillo.medir(0, 0, 1f);
        esperar("motor y luz", () -> ladrillo.ordenes().containsAll(Arrays.asList("tiempo 1 60 1500", "luz 2")));
        assertEquals(100, t.getUltimoValorSensor());

        // Unplugging has to take the hub and all three pieces offline, including the one created
        // on connect.
        ladrillo.desenchufar();
        esperar("desconexión", () -> !h.isEnLinea() && !t.isEnLinea() && !m.isEnLinea()
                && !pieza(lienzo, "Sensor Color").isEnLinea());
    }

    @Test
    public void calibrarColorGuardaLaMuestraYRepintaLaCuenta() throws Exception {
        ladrillo.enchufar(1, Ev3Comandos.TIPO_COLOR);
        // The RGB reading is set before connecting, so live samples exist as soon as the dialog
        // opens.
        ladrillo.medir(1, Ev3Comandos.MODO_COLOR_RGB, 120f, 30f, 25f);
        Componente hub = conectar(new Componente("Hub EV3", 1, 400, 300, 0));
        esperar("sensor de color", () -> pieza(lienzo, "Sensor Color") != null);

        opcionesHub(lienzo, hub);
        pulsar(s(R.string.ev3_calibrar_menu));
        View d = ultimo();
        String rojo = Textos.nombreColor(ctx(), 9);
        // The status starts at 0 stored colours out of MIN_COLORES.
        assertNotNull(buscar(d, s(R.string.ev3_calibrar_estado_no, 0, Ev3Color.MIN_COLORES), true));
        // Unas cuantas lecturas RGB en vivo para la muestra.
        long hasta = System.currentTimeMillis() + 1500;
        // Waits 1.5 s of real time while canvas time advances, so the dialog gathers several
        // readings before red is tapped.
        esperar("lecturas", () -> System.currentTimeMillis() > hasta);
        pulsarEn(d, rojo);

        // The sample is persisted under "muestras" in the "ev3_color" preferences; parsing it with
        // deTexto gives one sample for colour 9.
        assertEquals(1, Ev3Color.deTexto(ctx().getSharedPreferences("ev3_color", Context.MODE_PRIVATE)
                .getString("muestras", "")).cuantas(9));
        // The same dialog is repainted: the red button gains "✓ 1" and the status count rises to
        // 1.
        assertNotNull(buscar(d, rojo + "\n✓ 1", true));
        assertNotNull(buscar(d, s(R.string.ev3_calibrar_estado_no, 1, Ev3Color.MIN_COLORES), true));
    }

    @Test
    public void unMotorSeRenuevaAunqueOtroSeReordeneAMenudo() throws Exception {
        ladrillo.enchufar(4, Ev3Comandos.TIPO_MOTOR_GRANDE);
        ladrillo.enchufar(5, Ev3Comandos.TIPO_MOTOR_GRANDE);
        conectar(new Componente("Hub EV3", 1, 400, 300, 0));
        // Reads the canvas's ev3Gestor field so motors can be ordered directly.
        Ev3Gestor g = (Ev3Gestor) campo(lienzo, "ev3Gestor");
        // The first motor gets speed 60, which the brick records as "tiempo 1 60 1500".
        g.ordenarMotor(0, 60);
        // B recibe una orden cada 500 ms durante 4 s; la de A (1,5 s) se tiene que seguir renovando.
        for (int i = 0; i < 8; i++) {
            g.ordenarMotor(1, 40);
            for (int t = 0; t < 500; t += 50) {
                Pantalla.esperar(50);
                Thread.sleep(5);
            }
        }
        assertTrue(ladrillo.ordenes().stream().filter("tiempo 1 60 1500"::equals).count() >= 3);
    }

    @Test
    public void pantallaDePruebaSinPermisoNoVuelveAPreguntarSola() {
        // With the permission denied, setting up the activity makes it ask once.
        shadowOf((Application) ctx()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Activity a = Robolectric.buildActivity(Ev3PruebaActivity.class).setup().get();
        ShadowActivity.PermissionsRequest pedido = shadowOf(a).getLastRequestedPermission();
        // Delivers the denial with the same request code and permissions that were asked for.
        a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // The same request object is still the last one, so the denial caused no new request.
        assertSame(pedido, shadowOf(a).getLastRequestedPermission());
    }

    /** Pulsa cada botón y espera la orden que recibe el ladrillo o el texto que anota la pantalla. */
    private void pasos(View raiz, String[][] pasos) throws InterruptedException {
        // p[0] is the button label and p[1] the expected text, looked for both in the brick's
        // orders and on screen, so a step can check either a command or a report line.
        for (String[] p : pasos) {
            pulsarEn(raiz, p[0]);
            esperar(p[1], () -> ladrillo.ordenes().contains(p[1]) || textos(raiz).contains(p[1]));
        }
    }

    @Test
    public void pantallaDePruebaMandaOrdenesYAnotaRespuestas() throws Exception {
        // Presets every port: touch pressed (1f), colour mode 2 value 5 plus RGB, ultrasonic 23.5,
        // gyro 12, and a large motor at index 4.
        ladrillo.enchufar(0, Ev3Comandos.TIPO_TACTO);
        ladrillo.medir(0, 0, 1f);
        ladrillo.enchufar(1, Ev3Comandos.TIPO_COLOR);
        ladrillo.medir(1, 2, 5f);
        ladrillo.medir(1, Ev3Comandos.MODO_COLOR_RGB, 120f, 30f, 25f);
        ladrillo.enchufar(2, Ev3Comandos.TIPO_ULTRASONIDOS);
        ladrillo.medir(2, 0, 23.5f);
        ladrillo.enchufar(3, Ev3Comandos.TIPO_GIROSCOPIO);
        ladrillo.medir(3, 0, 12f);
        ladrillo.enchufar(4, Ev3Comandos.TIPO_MOTOR_GRANDE);

        // Mantener pulsado el título de la lista abre la pantalla de prueba.
        Activity lista = Robolectric.buildActivity(ProyectosActivity.class).create().get();
        // Robolectric records the started intent instead of opening it, so the test screen is then
        // built from that intent.
        lista.findViewById(R.id.tvTitulo).performLongClick();
        Intent abierta = shadowOf(lista).getNextStartedActivity();
        assertEquals(Ev3PruebaActivity.class.getName(), abierta.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(Ev3PruebaActivity.class, abierta).setup().get();
        View raiz = a.getWindow().getDecorView();

        pulsarEn(raiz, "🤖 " + LadrilloEv3Simulado.NOMBRE + "\n" + LadrilloEv3Simulado.MAC);
        // The battery line shows that the connection is made and the ports have been read.
        esperar("puertos", () -> textos(raiz).contains("Batería: 7.90 V"));
        // Buttons A to D send 1, 2, 4 and 8 in their orders, and stopping all sends 15, which is
        // 1+2+4+8; after the forward steps, reading the values shows 360° on motor A.
        pasos(raiz, new String[][]{
                {"🔊 Pitido", "tono 50 880 400"}, {"🟢 Verde", "luz 1"}, {"🔴 Roja", "luz 2"},
                {"🟠 Naranja", "luz 3"}, {"A ⏩", "pasos 1 40 360"}, {"B ⏩", "pasos 2 40 360"},
                {"C ⏩", "pasos 4 40 360"}, {"D ⏩", "pasos 8 40 360"}, {"📊 Leer valores", "Motor A · Motor grande: 360°"},
                {"A ⏪", "pasos 1 -40 360"}, {"B ⏪", "pasos 2 -40 360"}, {"C ⏪", "pasos 4 -40 360"},
                {"D ⏪", "pasos 8 -40 360"}, {"⛔ Parar todos los motores", "parar 15 1"},
                {"🔍 Ver puertos", "Puerto 2: Sensor de color (tipo 29, modo 2)"}});
        // La lectura continua ve el giro que cambia.
        ladrillo.medir(3, 0, 30f);
        pasos(raiz, new String[][]{
                {"▶ Lectura continua", "Puerto 4 · Giroscopio: 30°"}, {"⏸ Parar la lectura", "▶ Lectura continua"},
                {"🎨 Color en detalle", "código del EV3 = rojo (5)"}, {"📏 Distancia ×20", "mín 23.5 · máx 23.5"},
                {"🧭 Giro: a cero", "Giroscopio a cero (puerto 4)"}});
        // La deriva cuenta desde el cero: de 30° a 33° son 3°.
        ladrillo.medir(3, 0, 33f);
        // Disconnecting sends "parar 15 0", unlike the "parar 15 1" of the stop-all button.
        pasos(raiz, new String[][]{{"🧭 Giro: deriva", "Giroscopio: 3° tras"}, {"❌ Desconectar", "parar 15 0"}});
        // The touch preset 1f reads as "pulsado", and RGB 120, 30, 25 is classified as red.
        assertTrue(textos(raiz).contains("Puerto 1 · Sensor de tacto: pulsado"));
        assertTrue(textos(raiz).contains("RGB (120, 30, 25) → por RGB: rojo"));

        pulsarEn(raiz, "📋 Copiar informe");
        ClipboardManager c = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied report has to include the disconnection logged by the last step.
        assertTrue(c.getPrimaryClip().getItemAt(0).getText().toString().contains("Desconectado."));
    }
}
