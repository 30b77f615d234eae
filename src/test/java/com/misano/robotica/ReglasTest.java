/*
 * Drives the canvas rule editor through the Pantalla helpers. A piece is tapped to open its card,
 * buttons are pressed by their visible text, and results are read back from the component's
 * ReglaAccion and AccionRegla objects. The tests cover each condition wizard and every action
 * tile. They also cover editing with a change of condition, discarding with confirmation, saving
 * and reopening, deleting from the card, and the two-motor vehicle card.
 */
package com.misano.robotica;

import static com.misano.robotica.Pantalla.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Reglas: asistentes de condición, bandeja de acciones, edición, descarte, borrado y recarga. */
@RunWith(RobolectricTestRunner.class)
public class ReglasTest {

    @Test
    public void cadaAsistenteDeCondicionCreaSuRegla() throws Exception {
        String[] tipos = {"Sensor Color", "Sensor Distancia", "Sensor Presión",
                "Sensor Inclinacion", "Hub Prime", "Sensor Giroscopio"};
        Componente[] piezas = new Componente[tipos.length];
        for (int i = 0; i < tipos.length; i++) piezas[i] = nueva(tipos[i], 400 + 200 * i, 400);
        LienzoView l = lienzo(abrir(piezas));
        // Each row is the button sequence after "new rule" for the piece of the same index;
        // esperado gives the resulting condition type and valorMin in that order.
        String[][] pasos = {
                {Textos.nombreColor(ctx(), 3)},
                {s(R.string.dist_aleja), s(R.string.btn_siguiente)},
                {s(R.string.presion_sueltan)},
                {Textos.orientacion(ctx(), 2)},
                {s(R.string.hub_botones), s(R.string.boton_ficha_der)},
                {s(R.string.giro_izquierda), s(R.string.btn_siguiente)}};
        // For example, color 3 yields COLOR_IGUAL 3, and distance "moves away" then siguiente
        // yields DISTANCIA_MAYOR with 5.
        String[] esperado = {"COLOR_IGUAL 3", "DISTANCIA_MAYOR 5", "PRESION_MENOR 1",
                "INCLINACION_IGUAL 2", "BOTONES_IGUAL 2", "GIRO_IZQUIERDA 90"};
        for (int i = 0; i < tipos.length; i++) {
            Componente c = pieza(l, tipos[i]);
            tocarPieza(l, c);
            pulsar(s(R.string.btn_nueva_regla));
            for (String p : pasos[i]) pulsar(p);
            // Every rule gets one sound action, checked after saving.
            pulsar(s(R.string.accion_sonido));
            pulsar(s(R.string.guardar_regla));
            assertEquals(tipos[i], 1, c.getReglas().size());
            ReglaAccion r = c.getReglas().get(0);
            assertEquals(esperado[i], r.getTipoCondicion() + " " + r.getValorMin());
            assertEquals(AccionRegla.SONIDO, r.getAcciones().get(0).getTipo());
        }
    }

    @Test
    public void cadaAccionDeLaBandeja() throws Exception {
        Componente color = nueva("Sensor Color", 400, 400);
        LienzoView l = lienzo(abrir(color, nueva("Motor", 600, 400), nueva("Hub Prime", 800, 400),
                nueva("Matriz LED 3x3", 400, 600), nueva("Sensor Distancia Prime", 600, 600),
                nueva("Sensor Giroscopio", 800, 600)));
        Componente s = pieza(l, "Sensor Color");
        tocarPieza(l, s);
        pulsar(s(R.string.btn_nueva_regla));
        // The any-colour condition makes the matrix and hub light follow the colour the sensor
        // reads, as asserted below.
        pulsar(s(R.string.color_cualquiera));
        int[] losetas = {R.string.accion_motor, R.string.accion_luz, R.string.accion_matriz,
                R.string.accion_matriz_hub, R.string.accion_ojos, R.string.accion_sonido,
                R.string.accion_giro_cero};
        // Each tile is pressed once, so the saved rule must hold seven actions, one of each type.
        for (int id : losetas) pulsar(s(id));
        pulsar(s(R.string.guardar_regla));
        ReglaAccion r = s.getReglas().get(0);
        List<String> hechas = new ArrayList<>();
        for (AccionRegla a : r.getAcciones()) hechas.add(a.getTipo());
        for (String t : new String[]{"MOTOR", "LED_HUB", "MATRIZ", "MATRIZ_HUB", "OJOS", "SONIDO", "GIRO_CERO"}) {
            assertTrue(t + " en " + hechas, hechas.contains(t));
        }
        assertEquals(7, hechas.size());
        // Con «cualquier color», la matriz y la luz siguen al color leído.
        assertEquals(AccionRegla.EFECTO_COLOR_SENSOR, r.primeraAccion("MATRIZ").getEfecto());
        assertEquals(AccionRegla.COLOR_DEL_SENSOR, r.primeraAccion("LED_HUB").getColor());
        // Cada destino queda cableado desde el sensor.
        assertEquals(5, s.getConexiones().size());
    }

    @Test
    public void editarCambiarCondicionDescartarRecargarYBorrar() throws Exception {
        Componente d = nueva("Sensor Distancia", 400, 400);
        // Starting rule: distance below, range 0 to 5, one sound action, attached before the
        // canvas opens so it loads with the piece.
        ReglaAccion r0 = new ReglaAccion("DISTANCIA_MENOR", 0, 5);
        r0.getAcciones().add(new AccionRegla(AccionRegla.SONIDO, null));
        d.agregarRegla(r0);
        MainActivity a = abrir(d, nueva("Motor", 600, 400));
        LienzoView l = lienzo(a);
        Componente s = pieza(l, "Sensor Distancia");
        // Editar: se añade el motor y se cambia la condición sin perder el borrador.
        tocarPieza(l, s);
        pulsar(s(R.string.btn_editar));
        pulsar(s(R.string.accion_motor));
        // cambiar reopens the condition wizard while the draft keeps the motor action just added,
        // giving two actions.
        pulsar(s(R.string.cambiar));
        pulsar(s(R.string.dist_aleja));
        pulsar(s(R.string.btn_siguiente));
        pulsar(s(R.string.guardar_regla));
        assertEquals(s(R.string.toast_regla_modificada, 1), toast());
        assertEquals(1, s.getReglas().size());
        ReglaAccion r = s.getReglas().get(0);
        assertEquals("DISTANCIA_MAYOR", r.getTipoCondicion());
        assertEquals(2, r.getAcciones().size());
        // Salir con cambios pregunta; descartar deja la regla como estaba.
        pulsar(s(R.string.btn_editar));
        // Removing an action and then cancelling leaves unsaved changes, so a dialog asks first;
        // accepting discards them and leaves two actions.
        pulsar(s(R.string.quitar_accion));
        pulsar(s(R.string.btn_cancelar));
        assertTrue(arriba() instanceof androidx.appcompat.app.AlertDialog);
        aceptar();
        assertEquals(2, s.getReglas().get(0).getAcciones().size());
        // Guardar y volver a abrir el proyecto: la regla sigue.
        pulsarEn(a, s(R.string.boton_guardar));
        LienzoView l2 = lienzo(reabrir());
        Componente s2 = pieza(l2, "Sensor Distancia");
        ReglaAccion r2 = s2.getReglas().get(0);
        assertEquals("DISTANCIA_MAYOR", r2.getTipoCondicion());
        assertEquals(2, r2.getAcciones().size());
        assertSame(pieza(l2, "Motor"), r2.primeraAccion("MOTOR").getDestino());
        // Borrar la regla desde la ficha.
        tocarPieza(l2, s2);
        // From the card, quitar_accion deletes the rule once the confirmation is accepted.
        pulsar(s(R.string.quitar_accion));
        aceptar();
        assertTrue(s2.getReglas().isEmpty());
    }

    @Test
    public void vehiculoDeDosMotoresEnElEditor() throws Exception {
        // A second motor numbered 2 makes the two motors distinct; izq is list index 1, the first
        // motor.
        Componente m2 = new Componente("Motor", 2, 800, 400, IconosComponentes.resIdPorTipo("Motor"));
        LienzoView l = lienzo(abrir(nueva("Sensor Distancia", 400, 400), nueva("Motor", 600, 400), m2));
        Componente s = pieza(l, "Sensor Distancia"), izq = l.getListaComponentes().get(1);
        tocarPieza(l, s);
        pulsar(s(R.string.btn_nueva_regla));
        pulsar(s(R.string.btn_siguiente));
        pulsar(s(R.string.accion_motor));
        pulsar(Textos.nombreComponente(ctx(), izq));
        // La ficha del vehículo: un giro a la derecha, dos saltos más de velocidad, una vuelta.
        pulsar(Vehiculo.nombreMovimiento(ctx(), Vehiculo.GIRAR_DER));
        // Each DPAD_RIGHT press moves the SeekBar by one key step; the later speed of 70 depends
        // on that step size and the starting value.
        android.widget.SeekBar sb = deClase(ultimo(), android.widget.SeekBar.class);
        for (int i = 0; i < 2; i++) {
            sb.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_RIGHT,
                    new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        // One full turn, which is why the config later reports angulo 360.
        pulsar(s(R.string.veh_una));
        pulsar(s(R.string.veh_anadir));
        assertNotNull(izq.getMontaje());
        // El editor lo muestra como un vehículo.
        assertNotNull(buscar(ultimo(), s(R.string.veh_bloque_titulo), true));
        pulsar(s(R.string.guardar_regla));
        List<AccionRegla> acc = s.getReglas().get(0).getAcciones();
        assertEquals(2, acc.size());
        assertTrue(acc.get(0).esDeVehiculo());
        // Both motor actions share a group, so Vehiculo.desde can rebuild one vehicle config from
        // the pair.
        assertEquals(acc.get(0).getGrupo(), acc.get(1).getGrupo());
        Vehiculo.Config c = Vehiculo.desde(acc);
        assertEquals(Vehiculo.GIRAR_DER, c.movimiento);
        assertEquals(70, c.velocidad);
        assertEquals(360, c.angulo);
    }
}
