/*
 * Drives the project list screen and the canvas it opens through Robolectric, acting as a user
 * would. Tests seed saved exercises through ProyectoManager. They click views, pick dialog options
 * and answer system pickers. Then they check toasts, launched intents, stored JSON and shared
 * preferences. Before each test the two @Before methods clear FileProvider's path cache and
 * install the simulated license server. In the local helpers, fila renders a row through the
 * adapter so its listeners are live, opcion picks an entry in the latest dialog, and responder
 * takes the pending for-result intent, drains the started queue and delivers an OK result.
 */
package com.misano.robotica;

import static com.misano.robotica.Pantalla.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.misano.robotica.stubs.ServidorLicenciasSimulado;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** La pantalla de la lista (ProyectosActivity) y el lienzo que abre, manejados como un usuario. */
@RunWith(RobolectricTestRunner.class)
public class ProyectosTest {

    // Un ejercicio: hub, motor con apodo y sensor cableado al hub con una regla que mueve el motor.
    private static final String EJERCICIO = "{\"componentes\":["
            + "{\"tipo\":\"Hub WeDo\",\"numero\":1,\"posX\":100,\"posY\":100},"
            + "{\"tipo\":\"Motor\",\"numero\":1,\"alias\":\"Rueda\",\"posX\":300,\"posY\":100,\"velocidad\":70},"
            + "{\"tipo\":\"Sensor Distancia\",\"numero\":1,\"posX\":200,\"posY\":300,"
            + "\"conexiones\":[\"Hub WeDo#1\"],\"reglas\":[{\"tipoCondicion\":\"DISTANCIA_MENOR\","
            + "\"valorMin\":0,\"valorMax\":5,\"acciones\":[{\"tipo\":\"MOTOR\",\"destinoId\":\"Motor#1\"}]}]}]}";

    // FileProvider guarda sus rutas en un campo estático; cada prueba tiene otra caché.
    @Before
    public void rutasNuevas() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    // La comprobación de licencia de la lista va al servidor simulado, no a la dirección real.
    @Before
    public void servidor() {
        ServidorLicenciasSimulado.instalar(ctx());
    }

    // ── Ayudas ────────────────────────────────────────────────────────────

    private ProyectosActivity lista() {
        // setup carries the activity through create, start and resume and makes it visible; idle
        // runs before any caller reads the list.
        ProyectosActivity a = Robolectric.buildActivity(ProyectosActivity.class).setup().get();
        idle();
        return a;
    }

    private void guardar(String nombre, String json) {
        // Fails the test at once if the store reports false, so later assertions never run against
        // an exercise that was not written.
        assertTrue(ProyectoManager.guardarJson(ctx(), nombre, json));
    }

    private static List<String> visibles(Activity a) {
        ListView lv = a.findViewById(R.id.lvProyectos);
        List<String> r = new ArrayList<>();
        // Reads the adapter rather than the child views, so it returns the filtered item names
        // even for rows not laid out; the cast assumes the adapter holds String names.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) r.add((String) lv.getAdapter().getItem(i));
        return r;
    }

    /** La fila i tal como la pinta el adaptador (con sus oyentes). */
    private static View fila(Activity a, int i) {
        ListView lv = a.findViewById(R.id.lvProyectos);
        // Passing null as convertView makes the adapter inflate a fresh row, so listeners set in
        // getView are attached to the returned view even though it is not a child of the ListView.
        return lv.getAdapter().getView(i, null, lv);
    }

    /**
     * Idles after the click so dialogs, toasts or launches triggered by it exist before the next
     * step looks for them.
     */
    private static void clic(Activity a, int id) { a.findViewById(id).performClick(); idle(); }

    /**
     * The cast assumes the latest dialog is an androidx AlertDialog; any other dialog class throws
     * ClassCastException here.
     */
    private static AlertDialog dialogo() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /** Elige la opción i de la lista del último diálogo. */
    private static void opcion(int i) { dialogo().getListView().performItemClick(null, i, i); idle(); }

    /** La última actividad lanzada (vacía la cola). */
    private static Intent lanzada(Activity a) {
        Intent ultima = null;
        // Pops every queued started activity and keeps the last; returns null when nothing was
        // launched, which tests use to assert that no launch happened.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) ultima = i;
        return ultima;
    }

    /** Contesta al selector lanzado por la pantalla como lo haría el usuario al elegir. */
    private static Intent responder(Activity a, Intent resultado) {
        // Throws NullPointerException if the screen started nothing for result. The plain started
        // queue still holds this picker, so lanzada drains it; otherwise a later lanzada would
        // return it. receiveResult then hands back the user's choice with RESULT_OK.
        Intent pedida = shadowOf(a).getNextStartedActivityForResult().intent;
        lanzada(a);
        shadowOf(a).receiveResult(pedida, Activity.RESULT_OK, resultado);
        idle();
        return pedida;
    }

    /** Un documento del almacenamiento que el usuario elige en el selector del sistema. */
    private static Uri documento(String nombre) {
        // The path is primary%3A, an encoded colon, followed by the name as given without
        // escaping.
        return Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + nombre);
    }

    private Uri documento(String nombre, String texto) {
        Uri u = documento(nombre);
        // The shadow content resolver returns these UTF-8 bytes whenever the screen opens this
        // URI, so an import reads exactly the given text.
        shadowOf(ctx().getContentResolver()).registerInputStream(u,
                new ByteArrayInputStream(texto.getBytes(StandardCharsets.UTF_8)));
        return u;
    }

    // ── Lista, nuevo ejercicio, lienzo, guardar/renombrar/eliminar, estilos ─

    @Test
    public void laListaMuestraLosGuardadosYFiltraPorLaBusqueda() {
        // All three use the same JSON and differ only by name, so only the search text changes
        // what is shown.
        guardar("Robot Rojo", EJERCICIO);
        guardar("Robot Azul", EJERCICIO);
        guardar("Coche", EJERCICIO);
        ProyectosActivity a = lista();
        assertEquals(3, visibles(a).size());
        todoSeAlcanza(a);                       // 320x470 dp
        ((EditText) a.findViewById(R.id.etBuscar)).setText("rOBOT");
        List<String> v = visibles(a);
        assertEquals(2, v.size());
        assertTrue(v.contains("Robot Rojo") && v.contains("Robot Azul"));
        // Looks the row up by its index in the filtered list, since the order of visible items is
        // not asserted.
        assertEquals("Robot Rojo", ((TextView) fila(a, v.indexOf("Robot Rojo"))
                .findViewById(R.id.tvNombreProyecto)).getText().toString());

        // Wide landscape qualifiers and a freshly built activity repeat the reachability check on
        // the other layout.
        RuntimeEnvironment.setQualifiers("w732dp-h412dp-land");
        todoSeAlcanza(lista());
    }

    /** Cada fila y cada botón de la lista tiene altura y se puede llevar entero a la pantalla. */
    private static void todoSeAlcanza(Activity a) {
        ListView lv = a.findViewById(R.id.lvProyectos);
        // Every adapter item must have a laid-out child; if the rows did not all fit, fewer
        // children would exist and this fails first.
        assertEquals(lv.getCount(), lv.getChildCount());
        List<View> vistas = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) vistas.add(lv.getChildAt(i));
        for (int id : new int[]{R.id.btnNuevoProyecto, R.id.btnVerManual, R.id.btnVerManualAvanzado,
                R.id.btnExportar, R.id.btnImportar}) vistas.add(a.findViewById(id));
        for (View v : vistas) {
            // Asks the scrolling parents to show the whole view immediately. getGlobalVisibleRect
            // must then report its full height, so a view cut off by the screen or clipped by a
            // parent fails.
            v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
            Rect r = new Rect();
            assertTrue(v.getHeight() > 0 && v.getGlobalVisibleRect(r) && r.height() == v.getHeight());
        }
    }

    @Test
    public void nuevoEjercicioSinNombreSeRechazaYConNombreAbreElLienzo() {
        // Three spaces count as an empty name: the toast shows nombre_vacio and nothing is
        // launched.
        ProyectosActivity a = lista();
        clic(a, R.id.btnNuevoProyecto);
        escribir("   ");
        aceptar();
        assertEquals(a.getString(R.string.nombre_vacio), toast());
        assertNull(lanzada(a));

        // A valid name with a non-ASCII letter opens MainActivity and passes the name unchanged in
        // the NOMBRE_PROYECTO extra.
        clic(a, R.id.btnNuevoProyecto);
        escribir("Semáforo");
        aceptar();
        Intent abrir = lanzada(a);
        assertEquals(MainActivity.class.getName(), abrir.getComponent().getClassName());
        assertEquals("Semáforo", abrir.getStringExtra("NOMBRE_PROYECTO"));
        MainActivity m = abrirLienzo(abrir);
        assertFalse(m.isFinishing());
        // Un lienzo nuevo empieza con su hub WeDo.
        List<Componente> piezas = lienzo(m).getListaComponentes();
        assertEquals(1, piezas.size());
        assertEquals("Hub WeDo", piezas.get(0).getTipo());
    }

    @Test
    public void elLienzoAbreUnEjercicioConSusPiezasCablesYReglas() {
        guardar("Sensor", EJERCICIO);
        ProyectosActivity a = lista();
        ((ListView) a.findViewById(R.id.lvProyectos)).performItemClick(null, 0, 0);
        MainActivity m = abrirLienzo(lanzada(a));
        List<Componente> piezas = lienzo(m).getListaComponentes();
        assertEquals(3, piezas.size());
        // Components come back in JSON order: hub, motor, sensor. The strings "Hub WeDo#1" and
        // "Motor#1" must resolve to components equal to the loaded hub and motor.
        Componente hub = piezas.get(0), motor = piezas.get(1), sensor = piezas.get(2);
        assertEquals("Rueda", motor.getAlias());
        assertEquals(70, motor.getVelocidad());
        assertEquals(List.of(hub), sensor.getConexiones());
        ReglaAccion regla = sensor.getReglas().get(0);
        assertEquals("DISTANCIA_MENOR", regla.getTipoCondicion());
        assertEquals(motor, regla.getAcciones().get(0).getDestino());
    }

    @Test
    public void guardarEscribeElArchivoYLaListaLoRenombraYLoElimina() throws Exception {
        MainActivity m = abrirProyecto("Grúa");
        // The piece list is the first child of the ScrollView in the topmost window; index 4 is
        // taken to be Motor, so a change in menu order breaks this index.
        pulsarEn(m, s(R.string.boton_anadir));
        LinearLayout piezas = (LinearLayout) deClase(ultimo(), ScrollView.class).getChildAt(0);
        piezas.getChildAt(4).performClick();   // "Motor"
        idle();
        pulsarEn(m, s(R.string.boton_guardar));
        assertEquals(m.getString(R.string.guardado_ok, "Grúa"), toast());
        JSONObject guardado = new JSONObject(ProyectoManager.leerProyectoJson(ctx(), "Grúa"));
        // The hub stays first in componentes, so the added motor is at index 1.
        assertEquals("Motor", guardado.getJSONArray("componentes").getJSONObject(1).getString("tipo"));

        ProyectosActivity a = lista();
        assertEquals(List.of("Grúa"), visibles(a));
        // A long press opens the row's option list; per the inline notes, 1 renames and 2 deletes.
        fila(a, 0).performLongClick();
        opcion(1);                              // renombrar
        escribir("Grúa 2");
        aceptar();
        assertEquals(a.getString(R.string.renombrado_ok), toast());
        assertEquals(List.of("Grúa 2"), visibles(a));
        assertFalse(ProyectoManager.existeProyecto(ctx(), "Grúa"));
        // Renaming must move the file without altering it: the JSON read under the new name
        // serializes the same as the one saved.
        assertEquals(guardado.toString(), new JSONObject(ProyectoManager.leerProyectoJson(ctx(), "Grúa 2")).toString());

        fila(a, 0).performLongClick();
        opcion(2);                              // eliminar
        // Deleting asks for confirmation, hence aceptar before the toast.
        aceptar();
        assertEquals(a.getString(R.string.eliminado_ok), toast());
        assertTrue(visibles(a).isEmpty());
        assertFalse(ProyectoManager.existeProyecto(ctx(), "Grúa 2"));
    }

    @Test
    public void losBotonesDeEstiloCambianElEstilo() {
        ActivityController<ProyectosActivity> c = Robolectric.buildActivity(ProyectosActivity.class).setup();
        idle();
        // otro is the next style index and wraps to 0 after the last, so with two or more styles
        // it differs from antes; with three styles and antes 2, otro is 0.
        int antes = Tema.actual(ctx()).id, otro = (antes + 1) % Tema.ESTILOS.length;
        LinearLayout fila = c.get().findViewById(R.id.filaEstilos);
        // One button per style in ESTILOS order, so child otro selects style otro.
        assertEquals(Tema.ESTILOS.length, fila.getChildCount());
        fila.getChildAt(otro).performClick();
        idle();
        // The choice is kept as the style's clave under "estilo" in the ajustes_app preferences.
        assertEquals(Tema.ESTILOS[otro].clave, ctx().getSharedPreferences("ajustes_app", Context.MODE_PRIVATE)
                .getString("estilo", null));
        // La pantalla se rehace con la paleta nueva.
        ColorDrawable fondo = (ColorDrawable) c.get().findViewById(R.id.raizProyectos).getBackground();
        assertEquals(Tema.ESTILOS[otro].fondoPantalla, fondo.getColor());
        assertNotEquals(Tema.ESTILOS[antes].fondoPantalla, fondo.getColor());
        // Puts the starting style back after the checks.
        Tema.elegir(ctx(), antes);
    }

    // ── Manuales (assets) ─────────────────────────────────────────────────

    @Test
    public void cadaBotonDeManualAbreSuPdfDesdeLaCache() throws Exception {
        ProyectosActivity a = lista();
        // Buttons and asset names are paired by index.
        int[] botones = {R.id.btnVerManual, R.id.btnVerManualAvanzado};
        String[] pdfs = {"ManualWeDo.pdf", "ManualAvanzado.pdf"};
        for (int i = 0; i < 2; i++) {
            clic(a, botones[i]);
            Intent ver = lanzada(a);
            assertEquals(Intent.ACTION_VIEW, ver.getAction());
            assertEquals("application/pdf", ver.getType());
            assertTrue((ver.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            Uri uri = ver.getData();
            assertEquals("content", uri.getScheme());
            assertEquals("com.misano.robotica.provider", uri.getAuthority());
            byte[] asset;
            try (InputStream in = a.getAssets().open(pdfs[i])) { asset = in.readAllBytes(); }
            // Checks the %PDF- header first, so the byte comparison is against a real PDF; reading
            // 8 bytes needs an asset of at least that size.
            assertTrue(new String(asset, 0, 8, StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
            File copia = new File(a.getCacheDir(), pdfs[i]);
            assertArrayEquals(asset, Files.readAllBytes(copia.toPath()));
            // The URI must equal what FileProvider builds for the cache copy under this authority;
            // FileProvider caches these paths statically, so the @Before clears that cache for
            // each test.
            assertEquals(FileProvider.getUriForFile(a, "com.misano.robotica.provider", copia), uri);
            // The query goes to the app's provider, which must report the file name and its exact
            // byte size.
            try (Cursor c = a.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(pdfs[i], c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                assertEquals(asset.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
            }
        }
    }

    // ── Multimedia, exportar e importar ───────────────────────────────────

    @Test
    public void recursoDelEjercicioSeVinculaSeVeSeCambiaYSeQuita() throws Exception {
        guardar("Robot", EJERCICIO);
        ProyectosActivity a = lista();
        // These document URIs are only stored and handed back in view intents; nothing opens them.
        Uri video = Uri.parse("content://com.android.providers.media.documents/document/video%3A12");
        Uri pdf = Uri.parse("content://com.android.providers.downloads.documents/document/31");
        String yt = "https://www.youtube.com/watch?v=abc";

        TextView boton = fila(a, 0).findViewById(R.id.btnMultimedia);
        // The row button shows fases_anadir with no resource and fases_ver once one is linked.
        assertEquals(a.getString(R.string.fases_anadir), boton.getText().toString());
        boton.performClick();
        opcion(0);                              // vídeo del dispositivo
        // The selection comes back as the data of the result intent, as a document picker returns
        // it.
        Intent pedida = responder(a, new Intent().setData(video));
        // Un selector de documentos: su enlace se puede conservar y sigue abriéndose tras reiniciar.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pedida.getAction());
        assertArrayEquals(new String[]{"video/*"}, pedida.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertEquals(a.getString(R.string.res_video_ok), toast());
        boton = fila(a, 0).findViewById(R.id.btnMultimedia);
        assertEquals(a.getString(R.string.fases_ver), boton.getText().toString());
        verificarVer(a, boton, video, "video/*");

        boton.performClick();
        // With a resource linked the menu is ver, cambiar, quitar; cambiar leads to the type list,
        // where 1 is PDF and 2 is YouTube.
        opcion(1);                              // cambiar
        opcion(1);                              // PDF
        pedida = responder(a, new Intent().setData(pdf));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pedida.getAction());
        assertArrayEquals(new String[]{"application/pdf"}, pedida.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertEquals(a.getString(R.string.res_pdf_ok), toast());
        verificarVer(a, boton, pdf, "application/pdf");

        boton.performClick();
        opcion(1);
        opcion(2);                              // YouTube
        escribir(yt);
        aceptar();
        assertEquals(a.getString(R.string.res_youtube_ok), toast());
        // A YouTube link is launched with no MIME type, so the inner view intent's type must be
        // null.
        verificarVer(a, boton, Uri.parse(yt), null);

        boton.performClick();
        opcion(2);                              // quitar
        // Removal happens without a confirmation dialog, and a freshly rendered row shows
        // fases_anadir again.
        assertEquals(a.getString(R.string.res_quitado), toast());
        TextView despues = fila(a, 0).findViewById(R.id.btnMultimedia);
        assertEquals(a.getString(R.string.fases_anadir), despues.getText().toString());
    }

    private static void verificarVer(Activity a, View boton, Uri esperado, String tipo) {
        boton.performClick();
        opcion(0);                              // ver
        // The view intent arrives wrapped in a chooser; the inner intent under EXTRA_INTENT
        // carries the URI and type.
        Intent elegir = lanzada(a);
        assertEquals(Intent.ACTION_CHOOSER, elegir.getAction());
        Intent ver = elegir.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals(esperado, ver.getData());
        assertEquals(tipo, ver.getType());
    }

    @Test
    public void exportarAvisaSiNoHayNadaYSiNoEscribeLaBiblioteca() throws Exception {
        ProyectosActivity a = lista();
        clic(a, R.id.btnExportar);
        // With nothing saved, export only shows a toast and starts no file picker.
        assertEquals(a.getString(R.string.exportar_vacio), toast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        guardar("Robot", EJERCICIO);
        // Resources live in RecursosProyectos as URI_ and TIPO_ keys plus the exercise name;
        // commit writes synchronously, so export sees them.
        ctx().getSharedPreferences("RecursosProyectos", Context.MODE_PRIVATE).edit()
                .putString("URI_Robot", "https://youtu.be/x").putString("TIPO_Robot", "YOUTUBE").commit();
        clic(a, R.id.btnExportar);
        Uri destino = documento("copia.json");
        ByteArrayOutputStream escrito = new ByteArrayOutputStream();
        // Captures the bytes the screen writes to the chosen destination.
        shadowOf(ctx().getContentResolver()).registerOutputStream(destino, escrito);
        Intent pedida = responder(a, new Intent().setData(destino));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pedida.getAction());
        assertEquals("application/json", pedida.getType());
        assertTrue(pedida.getStringExtra(Intent.EXTRA_TITLE).endsWith(".json"));
        // The result dialog reports the number of exported exercises, 1 here.
        assertEquals(a.getString(R.string.exportar_ok_mensaje, 1),
                ((TextView) dialogo().findViewById(android.R.id.message)).getText().toString());

        // Each exported entry holds nombre, datos with the exercise's three components, and
        // recurso taken from the preferences.
        JSONObject copia = new JSONObject(escrito.toString("UTF-8"));
        assertEquals(CopiaEjercicios.FORMATO, copia.getString("formato"));
        JSONObject p = copia.getJSONArray("proyectos").getJSONObject(0);
        assertEquals("Robot", p.getString("nombre"));
        assertEquals(3, p.getJSONObject("datos").getJSONArray("componentes").length());
        assertEquals("https://youtu.be/x", p.getJSONObject("recurso").getString("uri"));
    }

    @Test
    public void importarLeeUnaCopiaUnEjercicioSueltoYUnArchivoNoValido() throws Exception {
        guardar("Robot", EJERCICIO);
        // Two entries named Robot: the first identical to the saved one, the second empty with a
        // YouTube resource.
        String copia = "{\"formato\":\"" + CopiaEjercicios.FORMATO + "\",\"version\":1,\"proyectos\":["
                + "{\"nombre\":\"Robot\",\"datos\":" + EJERCICIO + "},"
                + "{\"nombre\":\"Robot\",\"datos\":{\"componentes\":[]},"
                + "\"recurso\":{\"tipo\":\"YOUTUBE\",\"uri\":\"https://youtu.be/y\"}}]}";
        Uri u1 = documento("copia.json", copia);
        // A single exercise file: EJERCICIO with a nombre field inserted after its opening brace.
        Uri u2 = documento("sem.json", "{\"nombre\":\"Semáforo\"," + EJERCICIO.substring(1));
        Uri u3 = documento("notas.json", "esto no es un ejercicio");

        ProyectosActivity a = lista();
        clic(a, R.id.btnImportar);
        Intent eleccion = new Intent().setData(u1);
        // u1 is both the data URI and the first clip item. The summary counts 2, 1 and 1, four
        // entries across u1's two and one each from u2 and u3, so u1 is read once.
        ClipData clip = ClipData.newRawUri(null, u1);
        clip.addItem(new ClipData.Item(u2));
        clip.addItem(new ClipData.Item(u3));
        eleccion.setClipData(clip);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, responder(a, eleccion).getAction());

        // Robot igual: repetido; Robot distinto: "Robot (2)" con su vídeo; Semáforo: nuevo; notas: no válido.
        assertEquals(a.getString(R.string.importar_resumen, 2, 1, 1),
                ((TextView) dialogo().findViewById(android.R.id.message)).getText().toString());
        List<String> v = visibles(a);
        assertEquals(3, v.size());
        // Three remain: the original Robot plus two imports; the renamed duplicate keeps its
        // resource under its new name.
        assertTrue(v.contains("Robot (2)") && v.contains("Semáforo"));
        assertEquals("https://youtu.be/y", ctx().getSharedPreferences("RecursosProyectos", Context.MODE_PRIVATE)
                .getString("URI_Robot (2)", null));
        assertNotEquals(null, ProyectoManager.leerProyectoJson(ctx(), "Semáforo"));
    }
}
