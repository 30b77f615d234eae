package com.misano.robotica;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    // Identificador para la ventana de permisos del celular
    private static final int CODIGO_PERMISOS = 1001;
    // Variable que guarda el nombre del proyecto en el que estamos trabajando actualmente
    private String nombreProyectoActual;

    // Vistas principales de la pantalla
    private LienzoView lienzoView;     // el lienzo, centro de todo
    private BarraInferior barra;       // barra inferior (guardar/play/añadir)

    // La lista de piezas disponibles en el menú de añadir
    private static final String[] PIEZAS = {
            "Hub WeDo", "Hub Essential", "Hub Prime", "Hub EV3",
            "Motor", "Motor Mediano", "Motor Grande",
            "Sensor Distancia", "Sensor Distancia Prime", "Sensor Inclinacion",
            "Sensor Color", "Sensor Presión", "Sensor Giroscopio",
            "Matriz LED 3x3"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An unusable licence sends the user back to the project list before any view is built;
        // the return leaves lienzoView null, which onDestroy() must handle.
        if (!Licencia.local(this).sePuedeUsar()) {
            startActivity(new Intent(this, ProyectosActivity.class));
            finish();
            return;
        }
        // Instalamos el diseño
        setContentView(R.layout.activity_main);

        // Ajustamos los iconos de la barra de estado al color de fondo del lienzo
        Tema.Estilo estilo = Tema.actual(this);
        UiTema.iconosBarraEstado(this, estilo.fondoLienzo);

        // Nombre por defecto si no se abre desde un proyecto
        nombreProyectoActual = getString(R.string.proyecto_por_defecto);

        // Conectamos la variable con el lienzo que se definió en el diseño XML
        lienzoView = findViewById(R.id.lienzoView);

        if (getIntent() != null && getIntent().hasExtra("NOMBRE_PROYECTO")) {
            nombreProyectoActual = getIntent().getStringExtra("NOMBRE_PROYECTO");

            // Se refleja en la cabecera de la app / barra superior
            if (getSupportActionBar() != null) getSupportActionBar().setTitle(nombreProyectoActual);

            // Aquí leemos el proyecto guardado y cargamos las piezas en el lienzo
            String json = ProyectoManager.leerProyectoJson(this, nombreProyectoActual);
            // A null result leaves the canvas empty, the same as a new project.
            if (json != null) lienzoView.cargarDesdeJson(json);
        }

        // El título del proyecto lo pinta el lienzo y, al pulsarlo, abre el diálogo para renombrarlo.
        lienzoView.setTituloProyecto(nombreProyectoActual);
        lienzoView.setOyenteTitulo(this::mostrarDialogoRenombrar);

        // Pasamos al lienzo las medidas de las barras del sistema y del recorte de pantalla.
        ViewCompat.setOnApplyWindowInsetsListener(lienzoView, (view, win) -> {
            // Only left, top and right reach the canvas; the bottom inset is taken by the bar
            // padding below.
            Insets barras = win.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            lienzoView.setMargenesSistema(barras.left, barras.top, barras.right);
            return win;
        });
        // Forces a pass so the listener runs even if insets were already dispatched before it was
        // set.
        ViewCompat.requestApplyInsets(lienzoView);

        // Pedimos los permisos de Bluetooth (o de ubicación en versiones anteriores a Android 12).
        verificarYSolicitarPermisos();

        // The field is read inside the callbacks; it is assigned before any tap can reach them.
        barra = new BarraInferior(this, new BarraInferior.Acciones() {
            @Override public void jugarOParar() {
                // The bar icon follows the canvas state, so both must change together on every
                // toggle.
                if (!lienzoView.isModoPlayActivo()) {
                    lienzoView.iniciarPlay();
                    barra.setJugando(true);
                } else {
                    lienzoView.detenerPlay();
                    barra.setJugando(false);
                }
            }
            @Override public void guardar() { guardarProyecto(); }
            @Override public void anadir() { mostrarMenuAgregarComponente(); }
        });
        FrameLayout raiz = findViewById(R.id.raizMain);
        View vistaBarra = barra.getVista();
        raiz.addView(vistaBarra, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // La barra se queda por encima de la barra de navegación
        final int padBase = vistaBarra.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(vistaBarra, (v, w) -> {
            Insets b = w.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
                    padBase + b.bottom);
            return w;
        });
        ViewCompat.requestApplyInsets(vistaBarra);
    }

    private void mostrarDialogoRenombrar() {
        final EditText input = new EditText(this);
        input.setText(nombreProyectoActual);
        input.setSingleLine(true);
        input.setSelectAllOnFocus(true); // selecciona el texto para sustituirlo de golpe
        input.setTextColor(Color.BLACK);
        // Padding values are raw pixels, not dp.
        input.setPadding(32, 24, 32, 24);

        new AlertDialog.Builder(this)
                .setTitle(R.string.renombrar_titulo)
                .setView(input)
                .setPositiveButton(R.string.btn_guardar, (d, w) ->
                        // al renombrarlo, el main deja el nombre listo para guardar ese proyecto en vez de pisar el antiguo
                        renombrarProyectoActual(input.getText().toString().trim()))
                .setNegativeButton(R.string.btn_cancelar, null)
                .show();
    }

    /**
     * Checks run before anything on disk is touched: empty, unchanged, invalid name, then name
     * already taken.
     */
    private void renombrarProyectoActual(String nombreNuevo) {
        if (nombreNuevo.isEmpty()) {
            Toast.makeText(this, R.string.nombre_vacio, Toast.LENGTH_SHORT).show();
            return;
        }
        if (nombreNuevo.equals(nombreProyectoActual)) return; // sin cambios
        if (!ProyectoManager.nombreValido(nombreNuevo)) {
            Toast.makeText(this, R.string.renombrar_no_valido, Toast.LENGTH_LONG).show();
            return;
        }
        if (ProyectoManager.existeProyecto(this, nombreNuevo)) {
            // nunca se sobrescribe un proyecto existente
            Toast.makeText(this, R.string.renombrar_existe, Toast.LENGTH_LONG).show();
            return;
        }

        // Si ya esta guardado, se renombra de inmediato
        if (ProyectoManager.existeProyecto(this, nombreProyectoActual) &&
                !ProyectoManager.renombrarProyecto(this, nombreProyectoActual, nombreNuevo)) {
            // A failed rename on disk is reported with the same message as an existing name.
            Toast.makeText(this, R.string.renombrar_existe, Toast.LENGTH_LONG).show();
            return;
        }

        // La carpeta de recursos multimedia sigue al proyecto
        ProyectoManager.moverRecursoMultimedia(this, nombreProyectoActual, nombreNuevo);

        // Sustituimos el titulo en vivo; el resto del proyecto queda intacto, tambien lo que esta
        // sin guardar.
        nombreProyectoActual = nombreNuevo;
        lienzoView.setTituloProyecto(nombreNuevo);
        Toast.makeText(this, R.string.renombrado_ok, Toast.LENGTH_SHORT).show();
    }

    // Se encarga de coger todas las piezas dibujadas y guardarlas en el proyecto actual
    private void guardarProyecto() {
        if (lienzoView == null) return;
        List<Componente> listaComponentes = lienzoView.getListaComponentes();
        boolean ok = ProyectoManager.guardarProyecto(this, nombreProyectoActual, listaComponentes);
        if (ok) Toast.makeText(this, getString(R.string.guardado_ok, nombreProyectoActual), Toast.LENGTH_SHORT).show();
        else    Toast.makeText(this, getString(R.string.guardado_error), Toast.LENGTH_SHORT).show();
    }

    // Le pide los permisos al celular al abrir el programa
    private void verificarYSolicitarPermisos() {
        List<String> permisos = new ArrayList<>();
        // From API 31 (Android 12) scanning and connecting need the Bluetooth runtime permissions;
        // before that a Bluetooth scan needs fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                permisos.add(Manifest.permission.BLUETOOTH_SCAN);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                permisos.add(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                permisos.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // Only permissions not yet granted are requested; nothing is asked when all are held.
        if (!permisos.isEmpty())
            ActivityCompat.requestPermissions(this, permisos.toArray(new String[0]), CODIGO_PERMISOS);
    }

    // Menú para colocar piezas dentro del lienzo
    private void mostrarMenuAgregarComponente() {
        Tema.Estilo estilo = Tema.actual(this);

        // Contenedor con listado de las piezas de forma vertical
        LinearLayout contenedor = new LinearLayout(this);
        contenedor.setOrientation(LinearLayout.VERTICAL);
        int p = Tema.dpInt(this, 12);
        contenedor.setPadding(p, Tema.dpInt(this, 4), p, p);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(contenedor);

        // Creamos el diálogo sin mostrarlo todavía para poder cerrarlo desde las filas
        final AlertDialog dialogo = new AlertDialog.Builder(this)
                .setTitle(R.string.anadir_titulo)
                .setView(scroll)
                .setNegativeButton(R.string.btn_cancelar, null)
                .create();

        // Una fila por cada pieza (color de la categoría, icono y texto)
        for (String tipo : PIEZAS) {
            contenedor.addView(crearFilaPieza(tipo, estilo, fila -> {
                dialogo.dismiss();
                int baseId = IconosComponentes.resIdPorTipo(tipo);
                lienzoView.crearEnCentroVisible(tipo, baseId);
            }));
        }

        dialogo.show();
    }

    // Una fila del menú de añadir: icono sobre un círculo con el color de su categoría y el nombre.
    // Con el estilo 2 se usan los colores de icono de la categoría; con el resto, los de tarjeta.
    private View crearFilaPieza(String tipo, Tema.Estilo estilo, View.OnClickListener alPulsar) {
        // The category is used as an index into the style colour arrays, so it must be within
        // their length.
        int cat = Textos.categoria(tipo);
        boolean conCirculo = estilo.id == Tema.BURBUJAS;
        int fondo = conCirculo ? estilo.circuloIcono[cat] : estilo.fondoTarjeta[cat];
        int tinte = conCirculo ? estilo.colorIcono[cat] : estilo.textoTarjeta[cat];

        LinearLayout fila = new LinearLayout(this);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        fila.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Tema.dpInt(this, 8);
        fila.setPadding(pad, pad, pad, pad);
        fila.setMinimumHeight(Tema.dpInt(this, 56));
        fila.setClickable(true);
        fila.setFocusable(true);
        fila.setOnClickListener(alPulsar);

        ImageView icono = new ImageView(this);
        int tam = Tema.dpInt(this, 44);
        GradientDrawable circulo = new GradientDrawable();
        circulo.setShape(GradientDrawable.OVAL);
        circulo.setColor(fondo);
        if (estilo.bordeDp > 0f) circulo.setStroke(Tema.dpInt(this, estilo.bordeDp), estilo.colorBorde);
        icono.setBackground(circulo);
        int halo = Tema.dpInt(this, 10);
        icono.setPadding(halo, halo, halo, halo);
        Drawable d = AppCompatResources.getDrawable(this, Textos.icono(tipo));
        if (d != null) {
            // mutate() keeps the tint off the drawable shared with other users of the same
            // resource.
            Drawable m = d.mutate();
            m.setTint(tinte);
            icono.setImageDrawable(m);
        }
        fila.addView(icono, new LinearLayout.LayoutParams(tam, tam));

        TextView etiqueta = new TextView(this);
        etiqueta.setText(Textos.nombreTipo(this, tipo));
        etiqueta.setTextSize(17);
        etiqueta.setTextColor(Color.parseColor("#212121"));
        etiqueta.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.leftMargin = Tema.dpInt(this, 14);
        fila.addView(etiqueta, lp);
        return fila;
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate() returned early because the licence could not be used.
        if (lienzoView != null) lienzoView.liberarRecursos();
        super.onDestroy();
    }
}
