/*
 * Robolectric tests of the licence flow on the project list: the trial banner and the status
 * request it sends, the code dialog with an empty code and a refused one, and the lockout once the
 * trial is over. Before each test a simulated licence server is installed on the app context and
 * records every request. Each test opens ProyectosActivity through lista(), which waits until
 * every reply from Licencia has reached the main thread. The preferences field lets tests read and
 * preset "primer_uso" in the same "licencia" file the app uses.
 */
package com.misano.robotica;

import static com.misano.robotica.Pantalla.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.misano.robotica.stubs.ServidorLicenciasSimulado;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LicenciaTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DIA = 86400000L;
    /**
     * Mode 0 is a private file. The first test checks that the app stores "primer_uso" here, and
     * the lockout test writes it before the list opens.
     */
    private final SharedPreferences prefs = ctx().getSharedPreferences("licencia", 0);

    @Before
    public void servidor() {
        // This must run before any activity is built, so that the first status request is already
        // captured in recibidas().
        ServidorLicenciasSimulado.instalar(ctx());
    }

    @Test
    public void avisoMuestraDiasDePruebaYElCodigoDelDispositivo() throws Exception {
        ProyectosActivity a = lista();
        TextView aviso = a.findViewById(R.id.tvLicencia);
        assertTrue(aviso.isShown());
        // The server's refusal of "estado" left the local trial as it was.
        assertEquals(a.getResources().getQuantityString(R.plurals.lic_aviso_prueba, 14, 14),
                aviso.getText().toString());
        // Index 0 is the first recorded request, which the list sends while it opens.
        Map<String, String> estado = ServidorLicenciasSimulado.recibidas().get(0);
        assertEquals("estado", estado.get("accion"));
        // The first-use time sent must be the one stored locally, as text.
        assertEquals(String.valueOf(prefs.getLong("primer_uso", -1)), estado.get("primer_uso"));
        // The id sent is 16 hex characters, and the device code shown is its start.
        assertTrue(estado.get("id").matches("[0-9a-f]{16}"));
        // idCorto contains dashes and upper-case letters, so both sides are normalised before
        // comparing prefixes.
        assertTrue(estado.get("id").toUpperCase().startsWith(Licencia.idCorto(a).replace("-", "")));

        aviso.performClick();
        idle();
        // The banner tap opens an info dialog, and its message must contain the short device code.
        TextView msg = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(msg.getText().toString()
                .contains(a.getString(R.string.lic_info_id, Licencia.idCorto(a))));
    }

    @Test
    public void codigoVacioNoSeEnviaYElRechazadoNoCambiaLaLicencia() throws Exception {
        ProyectosActivity a = lista();
        // The trial end is saved now to show later that a refused code left it unchanged.
        long finPrueba = Licencia.local(a).finPrueba;

        // An empty code is accepted from the dialog, but no toast follows and no "activar" request
        // is sent; the count below proves the second part.
        pulsar(dialogoCodigo(a), DialogInterface.BUTTON_POSITIVE);
        // Any request would have been answered by now, so a missing toast means none was made.
        esperarRespuestas();
        assertNull(ShadowToast.getLatestToast());

        AlertDialog codigo = dialogoCodigo(a);
        // The code is typed in lower case, and the request below carries it in upper case.
        deClase(codigo.getWindow().getDecorView(), EditText.class).setText("abcd-1234");
        pulsar(codigo, DialogInterface.BUTTON_POSITIVE);
        esperarRespuestas();
        assertEquals(a.getString(R.string.lic_err_no_valido), ShadowToast.getTextOfLatestToast());

        int activar = 0;
        for (Map<String, String> p : ServidorLicenciasSimulado.recibidas()) {
            if (!"activar".equals(p.get("accion"))) continue;
            activar++;
            assertEquals("ABCD-1234", p.get("codigo"));
        }
        // Exactly one activation: the upper-cased code, never the empty one.
        assertEquals(1, activar);
        Licencia.Info info = Licencia.local(a);
        assertEquals(Licencia.Estado.PRUEBA, info.estado);
        assertEquals(finPrueba, info.finPrueba);
    }

    @Test
    public void pruebaTerminadaBloqueaLaListaYElLienzoVuelveALaLista() throws Exception {
        // First use 15 days ago, one more than the 14 days the fresh trial shows in the first
        // test.
        prefs.edit().putLong("primer_uso", System.currentTimeMillis() - 15 * DIA).apply();
        // A saved project gives the list an item at position 0 to click.
        assertTrue(ProyectoManager.guardarJson(ctx(), "Robot", "[]"));
        ProyectosActivity a = lista();

        AlertDialog bloqueo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(bloqueo.isShowing());
        // Being non-cancelable means back or an outside tap can't dismiss the lock.
        assertFalse(shadowOf(bloqueo).isCancelable());
        assertEquals(a.getString(R.string.lic_tengo_codigo),
                bloqueo.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(a.getString(R.string.lic_llamar),
                bloqueo.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(a.getString(R.string.lic_salir),
                bloqueo.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        ListView lista = a.findViewById(R.id.lvProyectos);
        // Clicking a project still starts the canvas, so the block must come from MainActivity
        // itself.
        lista.performItemClick(null, 0, 0);
        Intent lienzo = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), lienzo.getComponent().getClassName());
        // Only create() runs. The canvas finishes straight away and sends the user back to the
        // list.
        MainActivity m = Robolectric.buildActivity(MainActivity.class, lienzo).create().get();
        assertTrue(m.isFinishing());
        assertEquals(ProyectosActivity.class.getName(),
                shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    private ProyectosActivity lista() throws InterruptedException {
        // setup() runs create, start and resume, which triggers the status request that
        // esperarRespuestas then waits out.
        ProyectosActivity a = Robolectric.buildActivity(ProyectosActivity.class).setup().get();
        esperarRespuestas();
        return a;
    }

    /** Banner, then "I have a code": the code dialog. */
    private AlertDialog dialogoCodigo(ProyectosActivity a) {
        a.findViewById(R.id.tvLicencia).performClick();
        idle();
        pulsar((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * idle() runs whatever the click posted, such as opening the next dialog, before the caller
     * looks again.
     */
    private static void pulsar(AlertDialog d, int boton) {
        d.getButton(boton).performClick();
        idle();
    }

    /**
     * Licencia answers on its own single thread, in order: once the reply to a new request is
     * back on the main thread, so are the replies to every earlier one.
     */
    private void esperarRespuestas() throws InterruptedException {
        // The one-slot array lets the lambda set a flag the loop can read.
        boolean[] hecho = {false};
        // A fresh check is queued behind every earlier request. Its reply therefore marks that all
        // earlier replies are in.
        Licencia.comprobar(ctx(), (info, error) -> hecho[0] = true);
        // Up to 200 rounds of 50 ms gives about 10 s. The sleep lets Licencia's thread work, and
        // idle() runs the callbacks it posted to the main looper.
        for (int n = 0; n < 200 && !hecho[0]; n++) {
            Thread.sleep(50);
            idle();
        }
        // This fails the test if no reply arrived within those 10 s.
        assertTrue(hecho[0]);
    }
}
