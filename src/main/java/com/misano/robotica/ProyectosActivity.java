package com.misano.robotica;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Pantalla principal: lista de ejercicios (proyectos) guardados, con búsqueda,
 * creación, apertura, y los botones de ayuda: manuales PDF y
 * exportar/importar la biblioteca de ejercicios.
 */
public class ProyectosActivity extends AppCompatActivity {

    private EditText etBuscar;
    private ListView lvProyectos;
    private TextView btnNuevoProyecto;
    private Tema.Estilo estilo;

    private ArrayAdapter<String> adapter;

    // Lista completa de proyectos y lista actualmente mostrada (tras filtrar)
    private List<String> todosLosProyectos = new ArrayList<>();
    private List<String> proyectosVisibles = new ArrayList<>();

    /**
     * Proyecto sobre el que se está trabajando con recursos multimedia.
     * Se guarda al abrir el menú y se usa en los callbacks de los selectores de vídeo y PDF.
     */
    private String proyectoSeleccionadoParaMultimedia = "";
    private LicenciaUi licencia;

    // ── Multimedia y copia de ejercicios ───────────────────────────────────
    private final ActivityResultLauncher<String[]> selectorVideo =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
                if (uri != null) {
                    // OpenDocument results carry a persistable grant, so the saved link stays
                    // readable after a restart.
                    try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
                    catch (Exception ignored) { }
                    guardarRecursoProyecto(proyectoSeleccionadoParaMultimedia, uri.toString(), "VIDEO");
                    Toast.makeText(this, R.string.res_video_ok, Toast.LENGTH_SHORT).show();
                    adapter.notifyDataSetChanged();
                }
            });

    private final ActivityResultLauncher<String[]> selectorPdf =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
                if (uri != null) {
                    try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
                    catch (Exception ignored) { }
                    guardarRecursoProyecto(proyectoSeleccionadoParaMultimedia, uri.toString(), "PDF");
                    Toast.makeText(this, R.string.res_pdf_ok, Toast.LENGTH_SHORT).show();
                    adapter.notifyDataSetChanged();
                }
            });

    // Exportar la biblioteca: pide al usuario dónde guardar el archivo .json
    private final ActivityResultLauncher<String> selectorExportar =
            registerForActivityResult(new ActivityResultContracts.CreateDocument("application/json"), uri -> {
                if (uri != null) escribirExportacion(uri);
            });

    // Importar: permite elegir uno o varios archivos .json
    private final ActivityResultLauncher<String[]> selectorImportar =
            registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), uris -> {
                if (uris != null && !uris.isEmpty()) importarArchivos(uris);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proyectos);
        // The picker's result may arrive after a recreation, so its project is kept in the state.
        if (savedInstanceState != null) {
            proyectoSeleccionadoParaMultimedia = savedInstanceState.getString("proyectoMultimedia", "");
        }

        estilo = Tema.actual(this);
        lvProyectos = findViewById(R.id.lvProyectos);
        etBuscar = findViewById(R.id.etBuscar);
        btnNuevoProyecto = findViewById(R.id.btnNuevoProyecto);

        aplicarEstilo();
        // Comprobación de licencia al abrir (se repite también al volver a la lista)
        licencia = new LicenciaUi(this, estilo, findViewById(R.id.tvLicencia));
        construirIdiomas();
        construirEstilos();

        // Adaptador personalizado que muestra en cada fila: nombre + botón de multimedia
        adapter = new ArrayAdapter<String>(this, R.layout.item_proyecto, R.id.tvNombreProyecto, proyectosVisibles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The listeners are reassigned on every bind because a recycled row would
                // otherwise still act on the project it showed before.
                View fila = super.getView(position, convertView, parent);
                // Usar siempre la lista viva (proyectosVisibles): la fila se recicla.
                String nombre = proyectosVisibles.get(position);
                TextView tv    = fila.findViewById(R.id.tvNombreProyecto);
                TextView btnMultimedia = fila.findViewById(R.id.btnMultimedia);

                tv.setText(nombre);
                tv.setTextColor(estilo.texto);
                UiTema.fila(fila, estilo);

                // Indicar si ya tiene recurso vinculado
                String urlActual = obtenerUriRecurso(nombre);
                if (urlActual != null) {
                    btnMultimedia.setText(R.string.fases_ver);      // ya hay recurso
                    UiTema.boton(btnMultimedia, estilo, Color.parseColor("#2E9E4F"), Color.WHITE, false);
                } else {
                    btnMultimedia.setText(R.string.fases_anadir);  // sin recurso todavía
                    UiTema.boton(btnMultimedia, estilo, Color.parseColor("#F08A00"), Color.WHITE, false);
                }

                btnMultimedia.setOnClickListener(v -> gestionarMultimediaProyecto(nombre));

                // Abrir el lienzo también tocando la fila (no solo el texto)
                View.OnClickListener abrir = v -> abrirLienzo(nombre);
                fila.setOnClickListener(abrir);
                tv.setOnClickListener(abrir);

                View.OnLongClickListener menu = v -> {
                    mostrarMenuOpcionesProyecto(nombre);
                    return true;
                };
                fila.setOnLongClickListener(menu);
                tv.setOnLongClickListener(menu);

                return fila;
            }
        };
        lvProyectos.setAdapter(adapter);
        lvProyectos.setDivider(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
        lvProyectos.setDividerHeight(Tema.dpInt(this, 10));

        // ── Botón "Nuevo ejercicio": pedir nombre y abrir el lienzo ────────
        btnNuevoProyecto.setOnClickListener(v -> mostrarDialogoNuevoProyecto());

        // ── Tocar un ejercicio de la lista: abrirlo ────────────────────────
        lvProyectos.setOnItemClickListener((parent, vista, posicion, id) -> {
            // This index check guards against positions outside the filtered list, which changes
            // as the search text changes.
            if (posicion < 0 || posicion >= proyectosVisibles.size()) return;
            abrirLienzo(proyectosVisibles.get(posicion));
        });

        // ── Mantener pulsado: menú de opciones (visible incluso en fila completa) ──
        lvProyectos.setOnItemLongClickListener((parent, vista, posicion, id) -> {
            if (posicion >= 0 && posicion < proyectosVisibles.size()) {
                mostrarMenuOpcionesProyecto(proyectosVisibles.get(posicion));
            }
            return true;
        });

        // ── Búsqueda en vivo ───────────────────────────────────────────────
        etBuscar.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) { }
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {
                // filtrar calls adapter.notifyDataSetChanged, so this watcher is added only after
                // the adapter exists.
                filtrar(s.toString());
            }
            @Override public void afterTextChanged(Editable s) { }
        });

        // ── Acceso oculto a la prueba de comunicación con el EV3 ───────────
        // Mantener pulsado el título abre la pantalla de prueba.
        findViewById(R.id.tvTitulo).setOnLongClickListener(v -> {
            startActivity(new Intent(this, Ev3PruebaActivity.class));
            return true;
        });

        // ── Botón del manual (PDF): abrir el manual con un visor ───────────
        TextView btnVerManual = findViewById(R.id.btnVerManual);
        btnVerManual.setOnClickListener(v -> abrirManualPdf("ManualWeDo"));

        // ── Botón del manual avanzado (PDF) ────────────────────────────────
        TextView btnVerManualAvanzado = findViewById(R.id.btnVerManualAvanzado);
        btnVerManualAvanzado.setOnClickListener(v -> abrirManualPdf("ManualAvanzado"));

        // ── Copia de ejercicios: exportar e importar ───────────────────────
        findViewById(R.id.btnExportar).setOnClickListener(v -> exportarEjercicios());
        findViewById(R.id.btnImportar).setOnClickListener(v ->
                selectorImportar.launch(new String[]{"*/*"}));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refrescar la lista cada vez que volvemos al lobby (por si se borró algo)
        cargarLista();
        licencia.comprobar();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("proyectoMultimedia", proyectoSeleccionadoParaMultimedia);
    }

    /** Pinta la pantalla con el estilo elegido. */
    private void aplicarEstilo() {
        View raiz = findViewById(R.id.raizProyectos);
        raiz.setBackgroundColor(estilo.fondoPantalla);
        UiTema.iconosBarraEstado(this, estilo.fondoPantalla);
        ((TextView) findViewById(R.id.tvTitulo)).setTextColor(estilo.texto);
        ((TextView) findViewById(R.id.tvSubtitulo)).setTextColor(estilo.textoSuave);
        UiTema.boton(btnNuevoProyecto, estilo, estilo.botonPrimario, estilo.textoBotonPrimario, false);
        UiTema.campo(etBuscar, estilo);

        // Botones de ayuda y copia: misma pastilla de color que el resto de la app
        UiTema.boton(findViewById(R.id.btnVerManual), estilo,
                estilo.botonSecundario, estilo.textoBotonSecundario, estilo.botonSecundario == Color.WHITE);
        UiTema.boton(findViewById(R.id.btnVerManualAvanzado), estilo,
                estilo.botonSecundario, estilo.textoBotonSecundario, estilo.botonSecundario == Color.WHITE);
        UiTema.boton(findViewById(R.id.btnExportar), estilo,
                estilo.botonSecundario, estilo.textoBotonSecundario, estilo.botonSecundario == Color.WHITE);
        UiTema.boton(findViewById(R.id.btnImportar), estilo,
                estilo.botonSecundario, estilo.textoBotonSecundario, estilo.botonSecundario == Color.WHITE);

        // Sumar al padding original el espacio de las barras del sistema y del teclado.
        final int ml = raiz.getPaddingLeft(), mt = raiz.getPaddingTop();
        final int mr = raiz.getPaddingRight(), mb = raiz.getPaddingBottom();
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(raiz, (vista, insets) -> {
            // The keyboard is included, so the bottom padding follows the keyboard while it is
            // open and the search field stays above it.
            androidx.core.graphics.Insets barras = insets.getInsets(
                    androidx.core.view.WindowInsetsCompat.Type.systemBars()
                            | androidx.core.view.WindowInsetsCompat.Type.ime());
            vista.setPadding(ml + barras.left, mt + barras.top,
                    mr + barras.right, mb + barras.bottom);
            return insets;
        });
        androidx.core.view.ViewCompat.requestApplyInsets(raiz);
    }

    /** Selector de idioma: una bandera por idioma. La activa se dibuja con borde de color. */
    private void construirIdiomas() {
        LinearLayout cont = findViewById(R.id.filaIdiomas);
        cont.removeAllViews();
        String activo = Idiomas.actual(this);

        for (Idiomas.Idioma idioma : Idiomas.DISPONIBLES) {
            boolean esActivo = idioma.codigo.equals(activo);

            TextView bandera = new TextView(this);
            bandera.setText(idioma.bandera);
            bandera.setTextSize(26f);
            bandera.setGravity(Gravity.CENTER);
            bandera.setContentDescription(idioma.nombre);

            // Las banderas no activas, semitransparentes.
            bandera.setAlpha(esActivo ? 1f : 0.55f);

            // Círculo alrededor de la bandera: el grueso marca si está activa o no.
            GradientDrawable marco = new GradientDrawable();
            marco.setShape(GradientDrawable.OVAL);
            marco.setColor(Color.WHITE);
            marco.setStroke(Tema.dpInt(this, esActivo ? 3f : 1f),
                    esActivo ? estilo.botonPrimario : Color.parseColor("#C4CAD6"));
            bandera.setBackground(marco);

            bandera.setClickable(true);
            bandera.setFocusable(true);
            bandera.setOnClickListener(v -> {
                // Tapping the active flag does nothing.
                if (!esActivo) Idiomas.elegir(idioma.codigo);
            });

            // Cuadrada de 48 dp.
            int lado = Tema.dpInt(this, 48);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(lado, lado);
            lp.leftMargin = Tema.dpInt(this, 5);
            lp.rightMargin = Tema.dpInt(this, 5);
            cont.addView(bandera, lp);
        }
    }

    /** Crea un botón por cada paleta con su descripción corta. El activo se marca. */
    private void construirEstilos() {
        LinearLayout cont = findViewById(R.id.filaEstilos);
        cont.removeAllViews();

        for (Tema.Estilo paleta : Tema.ESTILOS) {
            boolean esActivo = paleta.id == estilo.id;
            String nombre = Textos.nombreEstilo(this, paleta.id); // traducido al idioma activo
            String desc = Textos.descripcionEstilo(this, paleta.id);
            SpannableString etiqueta = new SpannableString(nombre + "\n" + desc);
            // La descripción un poco más pequeña que el nombre de la paleta.
            etiqueta.setSpan(new RelativeSizeSpan(0.75f), nombre.length() + 1, etiqueta.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            TextView boton = new TextView(this);
            boton.setText(etiqueta);
            boton.setTextSize(15f);
            boton.setMinHeight(Tema.dpInt(this, 56));

            // El activo se dibuja con el color primario del estilo actual; el resto, con el secundario.
            UiTema.boton(boton, estilo, esActivo ? estilo.botonPrimario : estilo.botonSecundario,
                    esActivo ? estilo.textoBotonPrimario : estilo.textoBotonSecundario,
                    !esActivo && estilo.botonSecundario == Color.WHITE);
            boton.setContentDescription(nombre + ". " + desc);

            boton.setOnClickListener(v -> {
                // Tema.elegir stores the choice, and recreate() runs onCreate again, which rereads
                // estilo and rebuilds every view with the new palette.
                if (paleta.id == estilo.id) return;   // ya está activo
                Tema.elegir(this, paleta.id);
                recreate();                          // repintar toda la pantalla
            });

            // Zero width with weight 1 splits the row equally among all palettes.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            lp.leftMargin = Tema.dpInt(this, 4);
            lp.rightMargin = Tema.dpInt(this, 4);
            cont.addView(boton, lp);
        }
    }

    // ── Lista y búsqueda ───────────────────────────────────────────────────

    private void cargarLista() {
        todosLosProyectos.clear();
        List<String> guardados = ProyectoManager.listarProyectos(this);
        // A null from listarProyectos leaves the list empty instead of failing.
        if (guardados != null) todosLosProyectos.addAll(guardados);
        filtrar(etBuscar.getText().toString());
    }

    /** Muestra solo los ejercicios cuyo nombre contiene el texto buscado. */
    private void filtrar(String texto) {
        proyectosVisibles.clear();
        // A null or blank query shows every project. Matching is a case-insensitive substring test
        // in the default locale, for example "rob" matches "Robot1".
        String q = texto == null ? "" : texto.trim().toLowerCase();
        for (String p : todosLosProyectos) {
            if (q.isEmpty() || p.toLowerCase().contains(q)) proyectosVisibles.add(p);
        }
        adapter.notifyDataSetChanged();
    }

    // ── Diálogos de creación / gestión ─────────────────────────────────────

    /** Construye un EditText (con texto precargado opcionalmente) para los
     *  diálogos internos (nuevo ejercicio, renombrar…), con colores fijos
     *  legibles en lugar del estilo de la pantalla. */
    private EditText crearCampoTexto(String textoInicial, String pista) {
        EditText edit = new EditText(this);
        if (textoInicial != null) edit.setText(textoInicial);
        if (pista != null) edit.setHint(pista);
        edit.setTextColor(Color.BLACK);
        edit.setHintTextColor(Color.parseColor("#78909C"));  // gris legible en claro y oscuro
        edit.setPadding(32, 24, 32, 24);
        return edit;
    }

    private void mostrarDialogoNuevoProyecto() {
        EditText edit = crearCampoTexto(null, getString(R.string.nuevo_proyecto_hint));
        new AlertDialog.Builder(this)
                .setTitle(R.string.nuevo_proyecto_titulo)
                .setMessage(R.string.nuevo_proyecto_mensaje)
                .setView(edit)
                .setPositiveButton(R.string.btn_crear, (d, w) -> {
                    String nombre = edit.getText().toString().trim();
                    if (nombre.isEmpty()) {
                        Toast.makeText(this, R.string.nombre_vacio, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The name is not validated or saved here; it is passed to the canvas as the
                    // NOMBRE_PROYECTO extra.
                    abrirLienzo(nombre);
                })
                .setNegativeButton(R.string.btn_cancelar, null)
                .show();
    }

    /** Menú de opciones de un ejercicio: abrir, renombrar o eliminar. */
    private void mostrarMenuOpcionesProyecto(String nombre) {
        String[] opciones = {
                getString(R.string.opt_abrir),
                getString(R.string.opt_renombrar),
                getString(R.string.opt_eliminar)
        };
        new AlertDialog.Builder(this)
                .setTitle(nombre)
                .setItems(opciones, (d, which) -> {
                    switch (which) {
                        case 0: abrirLienzo(nombre); break;
                        case 1: mostrarDialogoRenombrar(nombre); break;
                        case 2: mostrarDialogoEliminar(nombre); break;
                    }
                })
                .show();
    }

    private void mostrarDialogoRenombrar(String nombreAntiguo) {
        EditText edit = crearCampoTexto(nombreAntiguo, null);
        new AlertDialog.Builder(this)
                .setTitle(R.string.renombrar_titulo)
                .setView(edit)
                .setPositiveButton(R.string.btn_guardar, (d, w) -> {
                    String nuevo = edit.getText().toString().trim();
                    if (nuevo.isEmpty()) {
                        Toast.makeText(this, R.string.nombre_vacio, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Checks run in this order: empty name, then validity, then an unchanged name.
                    // An unchanged but invalid name therefore still shows the invalid-name toast.
                    if (!ProyectoManager.nombreValido(nuevo)) {
                        Toast.makeText(this, R.string.renombrar_no_valido, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (nuevo.equals(nombreAntiguo)) return;
                    // A false result is reported as "name already exists". The multimedia link
                    // moves only after the rename succeeded.
                    if (ProyectoManager.renombrarProyecto(this, nombreAntiguo, nuevo)) {
                        // Mantener el recurso multimedia ligado al proyecto con su nombre nuevo
                        ProyectoManager.moverRecursoMultimedia(this, nombreAntiguo, nuevo);
                        Toast.makeText(this, R.string.renombrado_ok, Toast.LENGTH_SHORT).show();
                        cargarLista();
                    } else {
                        Toast.makeText(this, R.string.renombrar_existe, Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(R.string.btn_cancelar, null)
                .show();
    }

    private void mostrarDialogoEliminar(String nombre) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.eliminar_titulo)
                .setMessage(getString(R.string.eliminar_mensaje, nombre))
                .setPositiveButton(R.string.btn_eliminar, (d, w) -> {
                    // On failure nothing is shown and the list is not reloaded.
                    if (ProyectoManager.eliminarProyecto(this, nombre)) {
                        Toast.makeText(this, R.string.eliminado_ok, Toast.LENGTH_SHORT).show();
                        cargarLista();
                    }
                })
                .setNegativeButton(R.string.btn_cancelar, null)
                .show();
    }

    // ── Navegación ─────────────────────────────────────────────────────────

    /** Abre el lienzo (MainActivity) con el ejercicio indicado. */
    private void abrirLienzo(String nombreProyecto) {
        Intent intent = new Intent(ProyectosActivity.this, MainActivity.class);
        intent.putExtra("NOMBRE_PROYECTO", nombreProyecto);
        startActivity(intent);
    }

    /**
     * Abre un manual PDF con el visor de PDF del móvil.
     *
     * El PDF está en assets/. Al abrirlo se copia a la caché y se sirve con
     * {@link FileProvider}, porque Android no permite abrir directamente un archivo de assets.
     *
     * @param base nombre del PDF en assets sin extensión
     *             ("ManualWeDo" o "ManualAvanzado").
     */
    private void abrirManualPdf(String base) {
        try {
            // 1º se intenta el manual en el idioma del usuario (p. ej. ManualWeDo_en.pdf
            // o ManualAvanzado_fr.pdf). Si no existe su traducción, se usa el original
            // en español.
            String idioma = Idiomas.actual(this);
            // Spanish uses the base name with no suffix. Any other code adds "_code", for example
            // "fr" gives "ManualWeDo_fr.pdf". If that asset is missing, the Spanish
            // "ManualWeDo.pdf" is used.
            String conIdioma = base + (("es".equals(idioma)) ? "" : "_" + idioma) + ".pdf";
            String nombreAsset = existeAsset(conIdioma) ? conIdioma : base + ".pdf";

            // Copiar el PDF de assets a la caché para poder compartirlo por FileProvider
            // (se sobrescribe siempre).
            File pdf = new File(getCacheDir(), nombreAsset);
            try (InputStream in = getAssets().open(nombreAsset);
                 FileOutputStream out = new FileOutputStream(pdf)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                out.flush();
            }

            // The authority must match the FileProvider declared for this package, and its paths
            // must include the cache directory, or getUriForFile throws and the error toast
            // appears.
            Uri uri = FileProvider.getUriForFile(this,
                    getPackageName() + ".provider", pdf);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);

        } catch (Exception ex) {
            Toast.makeText(this, getString(R.string.manual_error, ex.getMessage()),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /** ¿Existe este PDF en assets/ (p. ej. su traducción a inglés)? */
    private boolean existeAsset(String nombre) {
        // The stream is opened only to test existence; try-with-resources closes it at once.
        try (InputStream in = getAssets().open(nombre)) {
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    // ── Recursos Multimedia (SharedPreferences) ───────────────────────────

    /** Guarda en SharedPreferences la referencia al recurso multimedia de un proyecto. */
    private void guardarRecursoProyecto(String nombreProyecto, String valor, String tipo) {
        // Keys are "URI_" and "TIPO_" plus the exact project name, for example "URI_Robot1". Any
        // rename has to move both keys, which is what moverRecursoMultimedia is called for. A new
        // link overwrites both keys, so a project holds at most one resource.
        getSharedPreferences("RecursosProyectos", MODE_PRIVATE).edit()
                .putString("URI_" + nombreProyecto, valor)
                .putString("TIPO_" + nombreProyecto, tipo)
                .apply();
    }

    /** Devuelve la URI/URL del recurso vinculado al proyecto, o null si no tiene ninguno. */
    private String obtenerUriRecurso(String nombreProyecto) {
        return getSharedPreferences("RecursosProyectos", MODE_PRIVATE).getString("URI_" + nombreProyecto, null);
    }

    /** Devuelve el tipo de recurso vinculado: "VIDEO", "PDF" o "YOUTUBE". */
    private String obtenerTipoRecurso(String nombreProyecto) {
        return getSharedPreferences("RecursosProyectos", MODE_PRIVATE).getString("TIPO_" + nombreProyecto, null);
    }

    /** Convierte el código del tipo en un texto legible, traducido al idioma de la app. */
    private String nombreTipoRecurso(String tipo) {
        if ("VIDEO".equalsIgnoreCase(tipo)) return getString(R.string.res_tipo_video);
        if ("PDF".equalsIgnoreCase(tipo)) return getString(R.string.res_tipo_pdf);
        if ("YOUTUBE".equalsIgnoreCase(tipo)) return getString(R.string.res_tipo_youtube);
        return getString(R.string.res_tipo_generico);
    }

    /**
     * Abre (o permite re-elegir) el recurso multimedia asociado al proyecto.
     * Si todavía no tiene recurso vinculado, pregunta qué tipo añadir:
     * un vídeo del dispositivo, un PDF del dispositivo o una URL de YouTube.
     * Una vez vinculado, "Ver" abre el recurso con la app adecuada.
     */
    private void gestionarMultimediaProyecto(String nombreProyecto) {
        this.proyectoSeleccionadoParaMultimedia = nombreProyecto;

        String urlActual = obtenerUriRecurso(nombreProyecto);
        String tipoActual = obtenerTipoRecurso(nombreProyecto);
        boolean tieneRecurso = (urlActual != null);

        // The menu depends on whether any resource exists, of any type; tieneRecurso is true for PDF
        // and YouTube links too. The which indices below follow the order of these arrays.
        String[] opciones = tieneRecurso
                ? new String[]{getString(R.string.res_ver, nombreTipoRecurso(tipoActual)), getString(R.string.res_cambiar), getString(R.string.res_quitar)}
                : new String[]{getString(R.string.res_vincular_video), getString(R.string.res_vincular_pdf), getString(R.string.res_vincular_youtube)};

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.res_titulo, nombreProyecto))
                .setItems(opciones, (dialog, which) -> {
                    if (tieneRecurso) {
                        if (which == 0) {
                            abrirRecurso(urlActual, tipoActual);
                        } else if (which == 1) {
                            mostrarDialogoElegirTipo(nombreProyecto);
                        } else {
                            // Passing null to putString removes the key, so both URI_ and TIPO_
                            // entries disappear and obtenerUriRecurso returns null again. The row
                            // then goes back to the "add" button.
                            guardarRecursoProyecto(nombreProyecto, null, null);
                            Toast.makeText(this, R.string.res_quitado, Toast.LENGTH_SHORT).show();
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        lanzarSelectorRecurso(nombreProyecto, which);
                    }
                })
                .show();
    }

    /** which: 0 = vídeo local, 1 = PDF local, 2 = enlace de YouTube. */
    private void lanzarSelectorRecurso(String nombreProyecto, int which) {
        if (which == 0) {
            selectorVideo.launch(new String[]{"video/*"});
        } else if (which == 1) {
            selectorPdf.launch(new String[]{"application/pdf"});
        } else {
            pedirUrlYoutube(nombreProyecto);
        }
    }

    /** Pregunta qué tipo de recurso añadir (vídeo / PDF / YouTube) y lanza el selector correspondiente. */
    private void mostrarDialogoElegirTipo(String nombreProyecto) {
        String[] tipos = {getString(R.string.res_opt_video), getString(R.string.res_opt_pdf), getString(R.string.res_opt_youtube)};
        new AlertDialog.Builder(this)
                .setTitle(R.string.res_tipo_pregunta)
                .setItems(tipos, (dialog, which) -> lanzarSelectorRecurso(nombreProyecto, which))
                .show();
    }

    /** Pide una URL de YouTube y la guarda como recurso del proyecto. */
    private void pedirUrlYoutube(String nombreProyecto) {
        EditText etUrl = crearCampoTexto(null, "https://www.youtube.com/watch?v=...");
        // This replaces the padding set in crearCampoTexto; both values are raw pixels, not dp.
        etUrl.setPadding(30, 25, 30, 25);

        new AlertDialog.Builder(this)
                .setTitle(R.string.res_youtube_titulo)
                .setMessage(R.string.res_youtube_mensaje)
                .setView(etUrl)
                .setPositiveButton(R.string.btn_guardar, (dialog, which) -> {
                    String url = etUrl.getText().toString().trim();
                    // A blank URL is ignored without a message and the existing link stays
                    // unchanged.
                    if (!url.isEmpty()) {
                        guardarRecursoProyecto(nombreProyecto, url, "YOUTUBE");
                        Toast.makeText(this, R.string.res_youtube_ok, Toast.LENGTH_SHORT).show();
                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.btn_cancelar, null)
                .show();
    }

    /**
     * Abre el recurso vinculado: el vídeo o el PDF con la app correspondiente del
     * sistema (reproductor/visor externo, con FLAG_GRANT_READ_URI_PERMISSION) o
     * la URL de YouTube en el navegador o la app de YouTube.
     */
    private void abrirRecurso(String valor, String tipo) {
        try {
            Uri recursoUri = Uri.parse(valor);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Only VIDEO and PDF set a MIME type and the read grant. YOUTUBE and unknown types
            // pass the bare Uri, so the handler is chosen from the link's scheme.
            if ("VIDEO".equalsIgnoreCase(tipo)) {
                intent.setDataAndType(recursoUri, "video/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else if ("PDF".equalsIgnoreCase(tipo)) {
                intent.setDataAndType(recursoUri, "application/pdf");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setData(recursoUri);
            }
            // The chooser shows the app list every time instead of reusing a saved default.
            startActivity(Intent.createChooser(intent, getString(R.string.res_abrir_con)));
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.res_abrir_error, e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    // ── Exportar e importar la biblioteca de ejercicios ──────────────────

    /** Pide dónde guardar la copia. Sugiere un nombre con la fecha de hoy. */
    private void exportarEjercicios() {
        // An empty library stops here before the save dialog opens.
        if (ProyectoManager.listarProyectos(this).isEmpty()) {
            Toast.makeText(this, R.string.exportar_vacio, Toast.LENGTH_LONG).show();
            return;
        }
        // Locale.ROOT keeps the yyyy-MM-dd digits in plain ASCII whatever the app language is.
        String fecha = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT)
                .format(new java.util.Date());
        selectorExportar.launch("RoboResort_ejercicios_" + fecha + ".json");
    }

    private void escribirExportacion(Uri destino) {
        try {
            String copia = CopiaEjercicios.exportar(this);

            java.io.OutputStream out = null;
            try {
                // "wt" vacía el archivo antes de escribir (por si ya existía uno
                // con el mismo nombre y era más largo).
                out = getContentResolver().openOutputStream(destino, "wt");
            } catch (Exception ignored) {
                out = getContentResolver().openOutputStream(destino);
            }
            if (out == null) throw new IOException("No se puede escribir");
            try {
                out.write(copia.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } finally {
                out.close();
            }

            new AlertDialog.Builder(this)
                    .setTitle(R.string.exportar_ok_titulo)
                    .setMessage(getString(R.string.exportar_ok_mensaje, CopiaEjercicios.contar(copia)))
                    .setPositiveButton(R.string.exportar_enviar, (d, w) -> compartirCopia(destino))
                    .setNegativeButton(R.string.exportar_cerrar, null)
                    .show();

        } catch (Exception e) {
            Toast.makeText(this, R.string.exportar_error, Toast.LENGTH_LONG).show();
        }
    }

    /** Hoja de compartir: enviar por WhatsApp, correo, Drive, a una tablet… */
    private void compartirCopia(Uri archivo) {
        try {
            Intent envio = new Intent(Intent.ACTION_SEND);
            envio.setType("application/json");
            envio.putExtra(Intent.EXTRA_STREAM, archivo);
            envio.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.exportar_asunto));
            envio.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(envio, getString(R.string.exportar_enviar)));
        } catch (Exception e) {
            Toast.makeText(this, R.string.exportar_error, Toast.LENGTH_LONG).show();
        }
    }

    /** Lee los archivos elegidos y guarda los ejercicios que aún no se tienen. */
    private void importarArchivos(List<Uri> archivos) {
        int nuevos = 0, repetidos = 0, noValidos = 0;

        // Each file is processed on its own: a read error, the size cap or a parse failure adds
        // one to noValidos and the loop continues with the next file.
        for (Uri archivo : archivos) {
            try {
                CopiaEjercicios.Resultado r = CopiaEjercicios.importar(
                        this, leerTexto(archivo), nombreDeArchivo(archivo));
                nuevos += r.nuevos;
                repetidos += r.repetidos;
                noValidos += r.noValidos;
            } catch (Exception e) {
                noValidos++;
            }
        }

        // The list is reloaded before the summary so new exercises are already visible when the
        // dialog shows. The title switches to "nothing imported" whenever nuevos is 0, even if
        // repeated or invalid items were found.
        cargarLista();

        new AlertDialog.Builder(this)
                .setTitle(nuevos > 0 ? R.string.importar_titulo : R.string.importar_titulo_nada)
                .setMessage(getString(R.string.importar_resumen, nuevos, repetidos, noValidos))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Lee el contenido en texto de un documento (con tope de tamaño). */
    private String leerTexto(Uri origen) throws IOException {
        InputStream in = getContentResolver().openInputStream(origen);
        if (in == null) throw new IOException("No se puede leer");
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                // The cap is 20 MiB (20,971,520 bytes). It is checked after each 16 KiB chunk, so
                // at most cap + 16384 bytes are held before the throw. The caller counts an
                // oversized file as one invalid file.
                if (out.size() > 20 * 1024 * 1024) throw new IOException("Archivo demasiado grande");
            }
            // Bytes are decoded as UTF-8; invalid sequences become replacement characters instead
            // of throwing.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** Nombre real del archivo elegido (p. ej. "copia.json"), o null si no se conoce. */
    private String nombreDeArchivo(Uri uri) {
        try {
            // Any failure, a null cursor or an empty cursor gives null, and importar then receives
            // no file name.
            android.database.Cursor cursor = getContentResolver().query(
                    uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) return cursor.getString(0);
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception ignored) { }
        return null;
    }
}
