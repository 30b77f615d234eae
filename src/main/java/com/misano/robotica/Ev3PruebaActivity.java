/*
 * Builds, in code, a test screen that lists the phone's paired Bluetooth devices, opens a link to
 * the chosen EV3 through Ev3Conexion and then sends it commands built by Ev3Comandos. Most actions
 * add a timestamped line to a capped text report that can be copied. After connecting, a snapshot
 * request fills the per-port type arrays, with a port-by-port fallback if it fails. A repeating
 * watchdog compares later snapshots against those arrays, and the sensor reads, continuous reading
 * and diagnostics all look up which port holds what from them. Requests are chained through their
 * callbacks, and flags keep at most one chain of each kind running; disconnecting, losing the link
 * or stopping the activity with a link open stops the timers and hides the command panel.
 */
package com.misano.robotica;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Pantalla de prueba del EV3.
 *
 * Conecta con el brick por Bluetooth clásico (RFCOMM) a partir de la lista de
 * dispositivos emparejados. Lleva un registro con la hora de cada paso, un
 * botón para copiar todo el informe y comprueba que el Bluetooth está
 * encendido antes de listar nada.
 *
 * Con la conexión abierta muestra un resumen de los puertos, lee los tipos de
 * todos con una sola petición, vigila si cambian, deja mandar órdenes sencillas
 * al ladrillo y a los motores, leer los valores de los sensores (una vez o de
 * forma continua) y hacer algunos diagnósticos de sensores.
 */
public class Ev3PruebaActivity extends AppCompatActivity {

    /**
     * Request code for the runtime Bluetooth permission; onRequestPermissionsResult only rebuilds
     * the device list when the answer carries this code.
     */
    private static final int CODIGO_PERMISOS   = 4711;
    /**
     * The reverse buttons pass this value negated (-40), and girar picks the direction word for
     * the report from its sign.
     */
    private static final int VELOCIDAD_PRUEBA  = 40;   // %
    /**
     * 360 degrees, so each motor button asks for exactly one full turn.
     */
    private static final int GRADOS_PRUEBA     = 360;

    // Periodo de la lectura continua de sensores.
    private static final long PERIODO_LECTURA_MS   = 300;

    // Cada cuánto comprueba el vigilante si ha cambiado lo conectado a los puertos.
    private static final long PERIODO_VIGILANTE_MS = 2000;

    /** Entradas que se recorren si el brick no contesta a la lectura conjunta. */
    private static final int[] ENTRADAS = {
            0, 1,
            2, 3,
            16, 17,
            18, 19
    };

    /**
     * Current link, or null when there is none; listeners of an older Ev3Conexion compare
     * themselves with this field by identity and return early once it has moved on.
     */
    private Ev3Conexion conexion;
    /**
     * Read once in onCreate from Tema and reused by every view builder below, so it must be set
     * before any of them runs.
     */
    private Tema.Estilo estilo;

    /**
     * Holds one button per paired device; listarEmparejados empties and refills it on every call.
     */
    private LinearLayout panelDispositivos;
    /**
     * Everything that needs a live link; shown in alConectar and hidden again by alDesconectar.
     */
    private LinearLayout panelOrdenes;
    private TextView tvEstado;
    /**
     * Two-line port summary, rewritten by actualizarResumenPuertos whenever a stored type changes.
     */
    private TextView tvPuertos;
    /**
     * Latest result of pedirGrados, refreshed at the end of each read cycle.
     */
    private TextView tvEnVivo;
    /**
     * Kept as a field because its label switches between start and stop with the
     * continuous-reading state.
     */
    private TextView btnLectura;
    /**
     * Mirrors registro in full after every anotar call.
     */
    private TextView tvLog;

    /**
     * Full report text: anotar appends to it and trims it to about 12,000 characters, the Borrar
     * button empties it and copiarInforme copies it whole.
     */
    private final StringBuilder registro = new StringBuilder();
    // Tipo de lo conectado en cada puerto; 126 es un puerto vacío.
    private final int[] tipoSensor = {Ev3Comandos.TIPO_NINGUNO, Ev3Comandos.TIPO_NINGUNO,
            Ev3Comandos.TIPO_NINGUNO, Ev3Comandos.TIPO_NINGUNO};
    /**
     * Same layout for motor ports A to D, which the snapshot reports as channels 4 to 7, so the
     * index is the channel minus 4.
     */
    private final int[] tipoMotor  = {Ev3Comandos.TIPO_NINGUNO, Ev3Comandos.TIPO_NINGUNO,
            Ev3Comandos.TIPO_NINGUNO, Ev3Comandos.TIPO_NINGUNO};
    /**
     * Set once a port scan finishes, through either the snapshot or the port-by-port fallback; it
     * gates the watchdog, one-shot reads and continuous reading.
     */
    private boolean puertosLeidos = false;
    /**
     * True from the start of conectar until the attempt succeeds or fails; blocks a second
     * connection attempt in the meantime.
     */
    private boolean conectando = false;

    /** Hay una petición del vigilante en vuelo: solo una cada vez. */
    private boolean vigilando = false;

    /**
     * Wall-clock time of the last successful zeroing; 0 means «Giro: a cero» has not succeeded
     * yet, which giroDeriva checks before reading.
     */
    private long   giroCeroMs = 0;
    /** The gyro's angle at that zeroing: giroDeriva reports the change since then. */
    private float  giroCeroAngulo = 0;

    /**
     * Bound to the main looper, so both Runnables and the delayed distance samples run on the UI
     * thread and may update views.
     */
    private final Handler manejador = new Handler(Looper.getMainLooper());
    private final Runnable vigilante = new Runnable() {
        @Override
        public void run() {
            // Returns without rescheduling, so once the link is gone the watchdog chain ends on
            // its own.
            if (conexion == null || !conexion.estaConectado()) {
                return;
            }
            // Una sola petición cada vez.
            if (!vigilando && puertosLeidos) {
                // Cleared in the callback whatever the outcome, and also by pararVigilante in case
                // a reply never arrives.
                vigilando = true;
                conexion.pedir(Ev3Comandos::instantanea, (datos, error) -> {
                    vigilando = false;
                    // Failed or short snapshots are ignored silently; the next tick simply asks
                    // again.
                    if (datos != null && datos.length >= Ev3Comandos.INSTANTANEA_BYTES) {
                        // With primeraVez false, aplicarPuertos only logs the ports whose type
                        // differs from the stored one.
                        aplicarPuertos(datos, /*primeraVez=*/false);
                    }
                });
            }
            // La vuelta del reloj siempre se reprograma, incluso si ya hay una
            // petición en vuelo: el vigilante solo se calla cuando se desconecta.
            manejador.postDelayed(this, PERIODO_VIGILANTE_MS);
        }
    };

    // ── Lectura continua de sensores ──────────────────────────────────────
    private boolean lecturaContinua = false;
    // Una sola petición en vuelo a la vez: con el temporizador corriendo, una
    // lectura lenta encadenaría respuestas que llegan desordenadas.
    private boolean cicloEnCurso = false;
    private final Runnable ciclo = new Runnable() {
        @Override
        public void run() {
            // Turning off lecturaContinua or dropping the link ends the chain at its next tick,
            // since it is then not reposted.
            if (!lecturaContinua || conexion == null) {
                return;
            }
            // cicloEnCurso is cleared at the end of pedirGrados, so ticks that fall inside a slow
            // cycle send nothing and wait for the next period.
            if (!cicloEnCurso) {
                cicloEnCurso = true;
                pedirValores(/*mostrarEnInforme=*/false);
            }
            // Reposted every 300 ms regardless; a cycle that takes longer simply skips ticks.
            manejador.postDelayed(this, PERIODO_LECTURA_MS);
        }
    };

    // ── Pantalla ──────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before any view is built because texto, boton and the scroll background all read
        // it.
        estilo = Tema.actual(this);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(estilo.fondoPantalla);
        // Lets the content fill the whole screen height even when it is shorter than the viewport.
        scroll.setFillViewport(true);
        UiTema.iconosBarraEstado(this, estilo.fondoPantalla);

        LinearLayout contenido = new LinearLayout(this);
        contenido.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels; this is the base padding the insets listener adds the bar
        // sizes to.
        int relleno = Tema.dpInt(this, 16);
        contenido.setPadding(relleno, relleno, relleno, relleno);
        scroll.addView(contenido, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        contenido.addView(texto("🤖 Prueba del EV3", 24, true, estilo.texto));
        contenido.addView(texto("Antes: empareja el EV3 en los ajustes de Android (PIN 1234). Después toca aquí tu EV3.",
                14, false, estilo.textoSuave));

        panelDispositivos = new LinearLayout(this);
        panelDispositivos.setOrientation(LinearLayout.VERTICAL);
        contenido.addView(panelDispositivos, margen(10, 6));
        // Lets the user retry after enabling Bluetooth, granting the permission or pairing a new
        // device.
        contenido.addView(boton("🔄 Actualizar la lista", () -> listarEmparejados()), margen(0, 6));

        tvEstado = texto("Sin conexión.", 15, true, estilo.texto);
        contenido.addView(tvEstado, margen(8, 4));

        // Las órdenes solo se ven con una conexión abierta.
        panelOrdenes = new LinearLayout(this);
        panelOrdenes.setOrientation(LinearLayout.VERTICAL);
        // Starts hidden; only alConectar makes it visible, once a link is open.
        panelOrdenes.setVisibility(View.GONE);
        contenido.addView(panelOrdenes);

        tvPuertos = texto("", 13, false, estilo.textoSuave);
        tvPuertos.setTypeface(Typeface.MONOSPACE);
        panelOrdenes.addView(tvPuertos, margen(2, 2));

        panelOrdenes.addView(texto("Ladrillo", 16, true, estilo.texto), margen(8, 2));
        // fila gives every button in a row the same weight, so the four light and beep buttons
        // share the width equally.
        panelOrdenes.addView(fila(
                boton("🔊 Pitido", () -> pitido()),
                boton("🟢 Verde", () -> luz(Ev3Comandos.LED_VERDE, "verde")),
                boton("🔴 Roja", () -> luz(Ev3Comandos.LED_ROJO, "roja")),
                boton("🟠 Naranja", () -> luz(Ev3Comandos.LED_NARANJA, "naranja"))));

        panelOrdenes.addView(texto("Motores (una vuelta, 40 %)", 16, true, estilo.texto), margen(10, 2));
        // The forward row passes +VELOCIDAD_PRUEBA and the reverse row below passes its negation;
        // all eight buttons go through girar with the motor's constant and letter.
        panelOrdenes.addView(fila(
                boton("A ⏩", () -> girar(Ev3Comandos.MOTOR_A, "A", VELOCIDAD_PRUEBA)),
                boton("B ⏩", () -> girar(Ev3Comandos.MOTOR_B, "B", VELOCIDAD_PRUEBA)),
                boton("C ⏩", () -> girar(Ev3Comandos.MOTOR_C, "C", VELOCIDAD_PRUEBA)),
                boton("D ⏩", () -> girar(Ev3Comandos.MOTOR_D, "D", VELOCIDAD_PRUEBA))));
        panelOrdenes.addView(fila(
                boton("A ⏪", () -> girar(Ev3Comandos.MOTOR_A, "A", -VELOCIDAD_PRUEBA)),
                boton("B ⏪", () -> girar(Ev3Comandos.MOTOR_B, "B", -VELOCIDAD_PRUEBA)),
                boton("C ⏪", () -> girar(Ev3Comandos.MOTOR_C, "C", -VELOCIDAD_PRUEBA)),
                boton("D ⏪", () -> girar(Ev3Comandos.MOTOR_D, "D", -VELOCIDAD_PRUEBA))));
        // Stops with braking (frenar true), unlike the coasting stop sent on disconnect.
        panelOrdenes.addView(boton("⛔ Parar todos los motores", () -> pararTodo()), margen(4, 2));

        panelOrdenes.addView(texto("Sensores y puertos", 16, true, estilo.texto), margen(10, 2));
        panelOrdenes.addView(fila(
                boton("🔍 Ver puertos", () -> leerPuertos()),
                boton("📊 Leer valores", () -> leerValoresUnaVez())));
        // Kept in a field so alternarLecturaContinua and pararLectura can change its label.
        btnLectura = boton("▶ Lectura continua", () -> alternarLecturaContinua());
        panelOrdenes.addView(btnLectura, margen(4, 2));
        tvEnVivo = texto("", 14, false, estilo.texto);
        tvEnVivo.setTypeface(Typeface.MONOSPACE);
        panelOrdenes.addView(tvEnVivo, margen(4, 2));

        panelOrdenes.addView(texto("Diagnóstico de sensores", 16, true, estilo.texto), margen(10, 2));
        panelOrdenes.addView(texto("Cada botón escribe su resultado en el informe. Color: acerca el sensor a 1 cm de la pieza.",
                12, false, estilo.textoSuave));
        panelOrdenes.addView(fila(
                boton("🎨 Color en detalle", () -> colorEnDetalle()),
                boton("📏 Distancia ×20", () -> distanciaVeinteVeces())));
        panelOrdenes.addView(fila(
                boton("🧭 Giro: a cero", () -> giroACero()),
                boton("🧭 Giro: deriva", () -> giroDeriva())));
        panelOrdenes.addView(boton("❌ Desconectar", () -> desconectar()), margen(10, 2));

        contenido.addView(texto("Informe", 16, true, estilo.texto), margen(14, 2));
        tvLog = texto("", 12, false, estilo.texto);
        tvLog.setTypeface(Typeface.MONOSPACE);
        // Selectable so parts of the report can be copied by hand as well as with the copy button.
        tvLog.setTextIsSelectable(true);
        contenido.addView(tvLog);
        contenido.addView(fila(
                boton("📋 Copiar informe", () -> copiarInforme()),
                boton("🧹 Borrar", () -> {
                    // Clears both the stored text and the view; the next anotar starts a fresh
                    // report.
                    registro.setLength(0);
                    tvLog.setText("");
                })), margen(6, 2));

        // Se suma el hueco de las barras del sistema y del teclado al relleno original.
        int izquierda = contenido.getPaddingLeft();
        // The original padding is captured once, outside the listener: the listener overwrites the
        // padding on every inset change, so reading it back inside would add the bars again each
        // time.
        int arriba = contenido.getPaddingTop();
        int derecha = contenido.getPaddingRight();
        int abajo = contenido.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(contenido, (vista, margenes) -> {
            // Keyboard insets are merged with the bar insets so the bottom padding also covers the
            // keyboard when it is shown.
            Insets barras = margenes.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            vista.setPadding(izquierda + barras.left, arriba + barras.top, derecha + barras.right,
                    abajo + barras.bottom);
            return margenes;
        });
        // Asks for a first inset pass so the padding is right without waiting for a window change.
        ViewCompat.requestApplyInsets(contenido);

        setContentView(scroll);
        // The device list is filled as soon as the screen exists, which may trigger the permission
        // request straight away.
        listarEmparejados();
    }

    /** Texto simple con tamaño, color y negrita opcional. */
    private TextView texto(String texto, int tamano, boolean negrita, int color) {
        TextView vista = new TextView(this);
        vista.setText(texto);
        vista.setTextSize(tamano);
        vista.setTextColor(color);
        // Without negrita the TextView keeps its default typeface.
        if (negrita) vista.setTypeface(Typeface.DEFAULT_BOLD);
        return vista;
    }

    /**
     * Buttons are styled TextViews; the last argument to UiTema.boton is true only when the
     * secondary button colour is plain white.
     */
    private TextView boton(String etiqueta, Runnable accion) {
        TextView boton = new TextView(this);
        boton.setText(etiqueta);
        boton.setTextSize(15);
        boton.setMinHeight(Tema.dpInt(this, 46));
        UiTema.boton(boton, estilo, estilo.botonSecundario, estilo.textoBotonSecundario, estilo.botonSecundario == android.graphics.Color.WHITE);
        // The listener ignores the clicked view and just runs the action.
        boton.setOnClickListener(vista -> accion.run());
        return boton;
    }

    private LinearLayout fila(TextView... botones) {
        LinearLayout fila = new LinearLayout(this);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < botones.length; i++) {
            // Zero width with weight 1 splits the row evenly: with three buttons each gets a
            // third.
            LinearLayout.LayoutParams parametros = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Only buttons after the first get a 6 dp left gap, so each row starts flush with the
            // content edge.
            parametros.setMargins(i == 0 ? 0 : Tema.dpInt(this, 6), Tema.dpInt(this, 4), 0, Tema.dpInt(this, 2));
            // Side padding is narrowed to 4 dp while the top and bottom padding set by UiTema are
            // kept.
            botones[i].setPadding(Tema.dpInt(this, 4), botones[i].getPaddingTop(), Tema.dpInt(this, 4), botones[i].getPaddingBottom());
            fila.addView(botones[i], parametros);
        }
        return fila;
    }

    private LinearLayout.LayoutParams margen(int arriba, int abajo) {
        // Full width and content height, with vertical margins given in dp; horizontal margins are
        // always 0.
        LinearLayout.LayoutParams parametros = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parametros.setMargins(0, Tema.dpInt(this, arriba), 0, Tema.dpInt(this, abajo));
        return parametros;
    }

    // ── Registro ──────────────────────────────────────────────────────────

    /** Cada anotación lleva su hora para saber cuánto se ha tardado en cada paso. */
    private void anotar(String linea) {
        // Locale.US keeps the digits ASCII whatever the phone's language; a new formatter is built
        // on every call.
        String hora = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        registro.append(hora).append("  ").append(linea).append('\n');
        // Si el registro creció demasiado, borro las anotaciones antiguas pero
        // cortando siempre en un salto de línea. Así la primera línea que queda
        // empieza completa en vez de chuparse los primeros caracteres.
        final int limite = 12_000;
        // Example: after an append the text is 12,050 characters, so sobra is 50; if the first
        // newline at or after index 50 is at 63, characters 0 to 63 go and the report starts on a
        // full line. Every entry ends with a newline, so one is always found.
        int sobra = registro.length() - limite;
        if (sobra > 0) {
            registro.delete(0, registro.indexOf("\n", sobra) + 1);
        }

        // The view gets the whole report each time, so a trimmed head also disappears from the
        // screen.
        tvLog.setText(registro.toString());
    }

    /** Copia todo el informe al portapapeles. */
    private void copiarInforme() {
        // Does nothing, not even a toast, when the clipboard service is unavailable.
        ClipboardManager portapapeles = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (portapapeles != null) {
            portapapeles.setPrimaryClip(ClipData.newPlainText("Informe EV3", registro.toString()));
            Toast.makeText(this, "Informe copiado: pégalo en el chat.", Toast.LENGTH_SHORT).show();
        }
    }

    // ── Emparejados ───────────────────────────────────────────────────────

    private boolean hayPermisoBluetooth() {
        // Before Android 12 (API 31, VERSION_CODES.S) BLUETOOTH_CONNECT is not a runtime
        // permission, so only newer versions check it.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                   == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int codigo, String[] permisos, int[] resultados) {
        super.onRequestPermissionsResult(codigo, permisos, resultados);
        // The list is rebuilt only once the permission is granted. On a refusal the status text
        // set before asking stays, and «Actualizar la lista» asks again.
        if (codigo == CODIGO_PERMISOS && hayPermisoBluetooth()) {
            // The answer arrives asynchronously, after listarEmparejados has already returned with
            // the permission message shown.
            listarEmparejados();
        }
    }

    @android.annotation.SuppressLint("MissingPermission")
    private void listarEmparejados() {
        // Emptied first, so each early return below leaves the list empty with only the status
        // text explaining why.
        panelDispositivos.removeAllViews();

        if (!hayPermisoBluetooth()) {
            tvEstado.setText("Hace falta el permiso «Dispositivos cercanos».");
            // The system dialog's answer comes back through onRequestPermissionsResult with
            // CODIGO_PERMISOS.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, CODIGO_PERMISOS);
            return;
        }

        // null means the device has no Bluetooth adapter at all.
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        if (adaptador == null) {
            tvEstado.setText("Este dispositivo no tiene Bluetooth.");
            return;
        }
        if (!adaptador.isEnabled()) {
            tvEstado.setText("Activa el Bluetooth del móvil y pulsa «Actualizar la lista».");
            return;
        }

        // The bonded devices come as a Set, so they are copied into a list to sort them; comparing
        // parece(b) with parece(a) puts likely EV3s first, and because Collections.sort is stable
        // each group keeps the adapter's order.
        List<BluetoothDevice> dispositivos;
        try {
            dispositivos = new ArrayList<>(adaptador.getBondedDevices());
        } catch (SecurityException ex) {
            tvEstado.setText("Falta el permiso de Bluetooth.");
            return;
        }

        // Los que se parecen a un EV3 primero.
        Collections.sort(dispositivos, (a, b) -> Boolean.compare(parece(b), parece(a)));

        if (dispositivos.isEmpty()) {
            tvEstado.setText("No hay dispositivos emparejados. Empareja el EV3 en los ajustes de Android.");
            return;
        }

        // Only overwrites the status when no link exists, so refreshing while connected keeps
        // «Conectado a …».
        if (conexion == null) {
            tvEstado.setText("Elige tu EV3 de la lista.");
        }

        for (BluetoothDevice dispositivo : dispositivos) {
            String nombre;
            try {
                // getName may return null, and a SecurityException is caught here too; both cases
                // get a placeholder label.
                nombre = dispositivo.getName() != null ? dispositivo.getName() : "(sin nombre)";
            } catch (SecurityException ex) {
                nombre = "(sin permiso)";
            }
            // Two-line button label; the same text with the newline turned into a space is the
            // name conectar shows in the status and the report.
            String etiqueta = nombre + "\n" + dispositivo.getAddress();
            // Devices that match parece get a robot prefix in addition to being sorted first.
            TextView boton = boton((parece(dispositivo) ? "🤖 " : "") + etiqueta,
                    () -> conectar(dispositivo, etiqueta.replace('\n', ' ')));
            panelDispositivos.addView(boton, margen(2, 2));
        }
    }

    @android.annotation.SuppressLint("MissingPermission")
    private boolean parece(BluetoothDevice dispositivo) {
        try {
            String nombre = dispositivo.getName();
            // Upper-casing with Locale.ROOT makes the match case-insensitive, so «ev3», «Ev3» or
            // «MyLego» all match; a null name or a permission error counts as no match.
            return nombre != null && (nombre.toUpperCase(Locale.ROOT).contains("EV3")
                    || nombre.toUpperCase(Locale.ROOT).contains("LEGO"));
        } catch (SecurityException ex) {
            return false;
        }
    }

    // ── Conexión ──────────────────────────────────────────────────────────

    private void conectar(BluetoothDevice dispositivo, String nombre) {
        // Se espera a la conexión en curso en vez de abrir una segunda por encima.
        if (conectando) {
            Toast.makeText(this, "Ya se está conectando… espera un momento.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Si ya hay un enlace (usable o de un intento anterior), se cierra antes
        // de abrir otro.
        if (conexion != null) {
            // desconectar sends a coasting stop to the previous brick and resets the panel before
            // the new attempt starts.
            desconectar();
        }
        // Cleared again in alConectar, alFallar, desconectar and alDesconectar.
        conectando = true;
        tvEstado.setText("Conectando con " + nombre + "…");
        anotar("Conectando con " + nombre);

        Ev3Conexion nueva = new Ev3Conexion(dispositivo);
        // Stored before conectar is called so the identity checks in both listeners below treat
        // this link as current from its first callback.
        conexion = nueva;

        // Si el brick deja caer el enlace estando ya conectado, se avisa y se
        // deja la pantalla sin conexión. Si esta ya no es la conexión actual
        // (nos hemos desconectado a posta), no hay nada que comunicar.
        nueva.alPerderConexion(new Ev3Conexion.Escucha() {
            // Only alCerrar matters for the lost-link listener; the other two methods are left
            // empty.
            @Override public void alConectar() {}
            @Override public void alCerrar(String motivo) {
                // After desconectar or a newer conectar, conexion no longer points at nueva, so a
                // late close from this link is ignored.
                if (conexion != nueva) return;
                anotar("⚠️ " + motivo);
                alDesconectar("Conexión perdida.");
            }
            @Override public void alFallar(String motivo) {}
        });

        nueva.conectar(new Ev3Conexion.Escucha() {
            @Override
            public void alProgreso(String mensaje) {
                // Progress from a superseded attempt is dropped.
                if (conexion != nueva) return;
                tvEstado.setText("Conectando con " + nombre + "…\n" + mensaje);
                anotar(mensaje);
            }
            @Override
            public void alConectar() {
                if (conexion != nueva) return;
                conectando = false;
                tvEstado.setText("✅ Conectado a " + nombre);
                anotar("Conectado. Bluetooth clásico (RFCOMM) correcto.");
                panelOrdenes.setVisibility(View.VISIBLE);
                // Reset so the watchdog and the read buttons wait until the fresh scan started by
                // leerPuertos completes.
                puertosLeidos = false;
                leerPuertos();
                // Started right after leerPuertos; its first tick comes 2 s later and sends
                // nothing while puertosLeidos is still false.
                iniciarVigilante();
            }
            @Override
            public void alFallar(String motivo) {
                // The flag is cleared before the identity check, so any failure callback ends the
                // «connecting» state.
                conectando = false;
                if (conexion != nueva) return;
                // Dropping the failed link makes listo() refuse commands, and the next device tap
                // connects without closing anything first.
                conexion = null;
                tvEstado.setText("❌ " + motivo);
                anotar("❌ " + motivo);
                anotar("Comprueba: EV3 encendido, Bluetooth y «Visibility» marcados en el ladrillo. "
                        + "Si sigue igual, «Olvidar» el EV3 en los ajustes del móvil y vuelve a emparejarlo (PIN 1234).");
            }
            @Override
            public void alCerrar(String motivo) {}
        });
    }

    private void desconectar() {
        // Cleared first so a tap during a pending attempt can still tear it down and allow a new
        // one.
        conectando = false;
        if (conexion != null) {
            // The timers stop before the link closes so no new tick fires on a closing link.
            pararLectura();
            pararVigilante();
            // Motors are told to coast (frenar false), and enviar is called while the link is
            // still open, before cerrar.
            conexion.enviar(seq -> Ev3Comandos.motorParar(seq, Ev3Comandos.TODOS_LOS_MOTORES, /*frenar=*/false));
            conexion.cerrar();
            // From here on, a close reported later by the old link fails the identity check in its
            // lost-link listener.
            conexion = null;
            anotar("Desconectado.");
        }
        // Runs even with no link, so the panel is hidden and the status reset in every case.
        alDesconectar("Sin conexión.");
    }

    /**
     * Deja la pantalla como si nunca hubiéramos conectado. Lo usan tanto la
     * desconexión pedida por el usuario como la que decide el brick, y muestra
     * el motivo en el estado.
     */
    private void alDesconectar(String razon) {
        // Repeats the stops done in desconectar because the brick-side path through alCerrar
        // arrives here directly.
        pararLectura();
        pararVigilante();
        // Clearing conexion makes listo() refuse further commands until a new connection succeeds.
        conexion = null;
        conectando = false;
        panelOrdenes.setVisibility(View.GONE);
        tvEstado.setText(razon);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen closes the link, stopping motors and timers; coming back means
        // tapping the device again.
        if (conexion != null) {
            desconectar();
        }
    }

    // ── Órdenes ───────────────────────────────────────────────────────────

    private boolean listo() {
        // Both a missing link and one that reports itself not connected are refused with the same
        // toast.
        if (conexion == null || !conexion.estaConectado()) {
            Toast.makeText(this, "Primero conecta el EV3.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void pitido() {
        if (!listo()) return;
        // The report line matches the 880 and 400 passed; it only records that the command was
        // sent.
        conexion.enviar(seq -> Ev3Comandos.tono(seq, 50, 880, 400));
        anotar("Pitido enviado (880 Hz, 0,4 s): ¿ha sonado el EV3?");
    }

    private void luz(int codigo, String color) {
        if (!listo()) return;
        // codigo is one of the LED constants passed by the Verde, Roja and Naranja buttons.
        conexion.enviar(seq -> Ev3Comandos.luz(seq, codigo));
        anotar("Luz del botón: " + color + ".");
    }

    private void girar(int puertos, String letra, int velocidad) {
        if (!listo()) return;
        // Like every command here, the frame is built by a lambda that receives its sequence
        // number from enviar.
        conexion.enviar(seq -> Ev3Comandos.motorGrados(seq, puertos, velocidad, GRADOS_PRUEBA));
        // Example: girar(MOTOR_B, "B", -40) logs «Motor B: una vuelta atrás (360°).».
        anotar("Motor " + letra + ": una vuelta " + (velocidad > 0 ? "adelante" : "atrás")
                + " (" + GRADOS_PRUEBA + "°).");
    }

    private void pararTodo() {
        if (!listo()) return;
        // Braking stop on all four outputs, sent only while connected.
        conexion.enviar(seq -> Ev3Comandos.motorParar(seq, Ev3Comandos.TODOS_LOS_MOTORES, /*frenar=*/true));
        anotar("Parar todos los motores.");
    }

    // ── Puertos y sensores ────────────────────────────────────────────────

    private static String nombrePuerto(int canal) {
        // Channels 0–3 are sensor inputs shown as «Puerto 1» to «Puerto 4»; 4–7 are motors, so
        // canal 6 gives 'A' + 2, «Motor C».
        return canal < 4 ? "Puerto " + (canal + 1) : "Motor " + (char) ('A' + (canal - 4));
    }

    private void leerPuertos() {
        if (!listo()) return;
        // nanoTime is used, not wall-clock time, so the logged elapsed time is not affected by
        // clock changes.
        long inicio = System.nanoTime();
        // Con una sola petición se obtiene el tipo y el modo de los ocho puertos
        // y el nivel de la batería.
        conexion.pedir(Ev3Comandos::instantanea, (datos, error) -> {
            // A failed or short answer drops to the port-by-port fallback, which also ends by
            // setting puertosLeidos and reading the voltage.
            if (datos == null || datos.length < Ev3Comandos.INSTANTANEA_BYTES) {
                anotar("La lectura conjunta falló (" + error + "). Pruebo puerto a puerto…");
                leerPuertoUno(0);
                return;
            }
            anotar("Puertos leídos en " + milis(inicio) + " ms (una sola petición).");
            aplicarPuertos(datos, /*primeraVez=*/true);
            // Byte 16, right after the eight type and mode pairs, is logged as the battery
            // percentage, read unsigned (0–255).
            anotar("  Batería: " + (datos[16] & 0xFF) + " %");
            // Set only after the arrays are filled, so watchdog comparisons and sensor reads work
            // on stored types.
            puertosLeidos = true;
            // The voltage comes from a second, separate request.
            leerVoltios();
        });
    }

    /** Guarda el tipo de un puerto y repinta el resumen. */
    private void guardarPuerto(int canal, int tipo) {
        // Used by the fallback path, which fills one port per reply and redraws the summary each
        // time.
        if (canal < 4) tipoSensor[canal] = tipo; else tipoMotor[canal - 4] = tipo;
        actualizarResumenPuertos();
    }

    private int tipoGuardado(int canal) {
        return canal < 4 ? tipoSensor[canal] : tipoMotor[canal - 4];
    }

    /** Guarda los tipos de la respuesta y avisa de lo que ha cambiado. */
    private void aplicarPuertos(byte[] datos, boolean primeraVez) {
        // Example: bytes 10 and 11 hold channel 5's type and mode, which is motor B.
        for (int canal = 0; canal < 8; canal++) {
            // Cada puerto ocupa dos bytes: tipo y modo.
            int tipo = datos[canal * 2] & 0xFF;
            int modo = datos[canal * 2 + 1] & 0xFF;
            // The previous type must be read here, before the arrays are overwritten a few lines
            // down.
            int antes = tipoGuardado(canal);
            // The first scan lists all eight ports; watchdog passes only report differences, such
            // as a sensor plugged in or pulled out.
            if (primeraVez) {
                anotar("  " + nombrePuerto(canal) + ": " + Ev3Comandos.nombreDeTipo(tipo)
                        + " (tipo " + tipo + ", modo " + modo + ")");
            } else if (tipo != antes) {
                anotar("🔌 " + nombrePuerto(canal) + ": " + Ev3Comandos.nombreDeTipo(antes)
                        + " → " + Ev3Comandos.nombreDeTipo(tipo) + " (tipo " + tipo + ")");
            }
            // Stored even when unchanged; the summary is then redrawn once for all eight ports.
            if (canal < 4) tipoSensor[canal] = tipo;
            else tipoMotor[canal - 4] = tipo;
        }
        actualizarResumenPuertos();
    }

    private static String abreviatura(int tipo) {
        switch (tipo) {
            case Ev3Comandos.TIPO_TACTO:         return "Tacto";
            case Ev3Comandos.TIPO_ULTRASONIDOS:  return "Distancia";
            case Ev3Comandos.TIPO_COLOR:         return "Color";
            case Ev3Comandos.TIPO_INFRARROJOS:   return "IR";
            case Ev3Comandos.TIPO_GIROSCOPIO:    return "Giro";
            case Ev3Comandos.TIPO_MOTOR_GRANDE:  return "Motor G";
            case Ev3Comandos.TIPO_MOTOR_MEDIANO: return "Motor M";
            case Ev3Comandos.TIPO_NINGUNO:       return "—";
            // Unrecognised codes show their number, for example «tipo 33», so unknown devices
            // still appear in the summary.
            default:  return "tipo " + tipo;
        }
    }

    /** Pequeño resumen de lo que hay en cada puerto. */
    private void actualizarResumenPuertos() {
        // Guard for calls before onCreate has created the view.
        if (tvPuertos == null) return;
        StringBuilder texto = new StringBuilder("Sensores:");
        for (int sensor = 0; sensor < 4; sensor++) {
            // Resulting first line, for example: «Sensores:  1 Tacto  2 —  3 Color  4 —».
            texto.append("  ").append(sensor + 1).append(" ").append(abreviatura(tipoSensor[sensor]));
        }
        texto.append("\nMotores: ");
        for (int motor = 0; motor < 4; motor++) {
            texto.append("  ").append((char) ('A' + motor)).append(" ").append(abreviatura(tipoMotor[motor]));
        }
        tvPuertos.setText(texto.toString());
    }

    // ── Vigilante de puertos ──────────────────────────────────────────────

    /** Arranca el vigilante que comprueba periódicamente si han cambiado los puertos. */
    private void iniciarVigilante() {
        // Removing first keeps a single chain when the watchdog is started again on a new
        // connection.
        manejador.removeCallbacks(vigilante);
        manejador.postDelayed(vigilante, PERIODO_VIGILANTE_MS);
    }

    private void pararVigilante() {
        manejador.removeCallbacks(vigilante);
        // Clearing the in-flight flag lets the next connection's watchdog send even if the last
        // reply never came.
        vigilando = false;
    }

    private void leerPuertoUno(int indice) {
        // Also stops when the link drops mid-scan; either way the scan counts as done so the read
        // buttons are not left waiting.
        if (indice >= ENTRADAS.length || !listo()) {
            puertosLeidos = true;
            leerVoltios();
            return;
        }
        // indice is the channel used for storing and naming (0–3 sensors, 4–7 motors A–D), while
        // ENTRADAS[indice] is the number sent to the brick.
        int entrada = ENTRADAS[indice];
        conexion.pedir(seq -> Ev3Comandos.tipoModoUno(seq, entrada), (datos, error) -> {
            if (datos != null && datos.length >= 2) {
                int tipo = datos[0] & 0xFF;
                int modo = datos[1] & 0xFF;
                // On failure nothing is stored, so that port keeps its previous type.
                guardarPuerto(indice, tipo);
                anotar("  " + nombrePuerto(indice) + ": " + Ev3Comandos.nombreDeTipo(tipo)
                        + " (tipo " + tipo + ", modo " + modo + ")");
            } else {
                anotar("  " + nombrePuerto(indice) + " (entrada " + entrada + "): sin lectura — " + error);
            }
            // The next port is asked only after this reply, so one request is out at a time and
            // the chain ends after eight steps.
            leerPuertoUno(indice + 1);
        });
    }

    private void leerVoltios() {
        if (!listo()) return;
        conexion.pedir(Ev3Comandos::voltios, (datos, error) -> {
            if (datos == null || datos.length < 4) {
                anotar("  Voltios de la batería: sin lectura — " + error);
                return;
            }
            // Four bytes at offset 0 are decoded by Ev3Comandos.flotante and shown with two
            // decimals.
            anotar(String.format(Locale.US, "  Batería: %.2f V", Ev3Comandos.flotante(datos, 0)));
        });
    }

    /** Entradas que tienen un sensor reconocido. */
    private int[] sensoresDetectados() {
        List<Integer> encontrados = new ArrayList<>();
        for (int canal = 0; canal < 4; canal++) {
            // Only the four sensor channels are checked, with esSensor deciding which types count;
            // with none found the result is an empty array.
            if (Ev3Comandos.esSensor(tipoSensor[canal])) {
                encontrados.add(canal);
            }
        }
        int[] puertos = new int[encontrados.size()];
        for (int i = 0; i < puertos.length; i++) puertos[i] = encontrados.get(i);
        return puertos;
    }

    /** Un solo ciclo: valores de los sensores y grados de los motores en dos peticiones. */
    private void leerValoresUnaVez() {
        if (!listo()) return;
        // Without a scan there is nothing to read, so this starts one and the user presses again
        // afterwards.
        if (!puertosLeidos) {
            anotar("Primero miro qué hay en cada puerto…");
            leerPuertos();
            return;
        }
        pedirValores(/*mostrarEnInforme=*/true);
    }

    /**
     * Lee valores y grados y los muestra en la ventana «En vivo». Se repite con
     * la lectura continua.
     */
    private void pedirValores(boolean mostrarEnInforme) {
        // Ports and types are fixed at the start of the cycle; a change found by the watchdog
        // during the request only affects the next cycle.
        int[] puertos = sensoresDetectados();
        long inicio = System.nanoTime();
        StringBuilder texto = new StringBuilder();

        if (puertos.length > 0) {
            final int[] tipos = new int[puertos.length];
            final int[] modos = new int[puertos.length];
            for (int i = 0; i < puertos.length; i++) {
                tipos[i] = tipoSensor[puertos[i]];
                // Each sensor is read in the mode modoPrincipal picks for its type.
                modos[i] = Ev3Comandos.modoPrincipal(tipos[i]);
            }
            conexion.pedir(seq -> Ev3Comandos.valoresSensores(seq, puertos, tipos, modos), (datos, error) -> {
                // The reply holds one four-byte float per sensor in request order: with two
                // sensors 8 bytes are needed and the second value starts at offset 4.
                if (datos != null && datos.length >= puertos.length * 4) {
                    for (int i = 0; i < puertos.length; i++) {
                        texto.append(nombrePuerto(puertos[i]) + " · " + Ev3Comandos.nombreDeTipo(tipos[i])
                                + ": " + Ev3Comandos.describirValor(tipos[i], Ev3Comandos.flotante(datos, i * 4)))
                                .append('\n');
                    }
                } else {
                    texto.append("Sensores: sin lectura — ").append(error).append('\n');
                }
                // The motor request is sent only once the sensor reply is in, so texto gets the
                // sensor lines first and the motor lines after.
                pedirGrados(mostrarEnInforme, inicio, texto);
            });
            return;
        }
        // With no sensors the sensor request is skipped and the cycle goes straight to the motors.
        texto.append("No hay sensores detectados.\n");
        pedirGrados(mostrarEnInforme, inicio, texto);
    }

    private void pedirGrados(boolean mostrarEnInforme, long inicio, StringBuilder texto) {
        // The link may have been dropped while the sensor request was pending; clearing
        // cicloEnCurso here lets a later cycle start.
        if (conexion == null) { cicloEnCurso = false; return; }

        conexion.pedir(Ev3Comandos::gradosMotores, (datos, error) -> {
            // Sixteen bytes, four per motor A–D at offsets 0, 4, 8 and 12 decoded by entero32;
            // only ports whose stored type passes esMotor are printed.
            if (datos != null && datos.length >= 16) {
                for (int motor = 0; motor < 4; motor++) {
                    if (Ev3Comandos.esMotor(tipoMotor[motor])) {
                        texto.append("Motor ").append((char) ('A' + motor))
                                .append(" · ").append(Ev3Comandos.nombreDeTipo(tipoMotor[motor]))
                                .append(": ").append(Ev3Comandos.entero32(datos, motor * 4)).append("°\n");
                    }
                }
            } else {
                texto.append("Motores: sin lectura — ").append(error).append('\n');
            }
            // The elapsed time covers both requests, measured from the start of pedirValores.
            texto.append("Ciclo: ").append(milis(inicio)).append(" ms");

            tvEnVivo.setText(texto.toString());
            // Continuous cycles only refresh the live view; the one-shot button also writes the
            // result to the report.
            if (mostrarEnInforme) {
                anotar("Lectura:\n" + texto);
            }
            // Cleared last, after the view is updated, so the next tick of ciclo may send again.
            cicloEnCurso = false;
        });
    }

    // ── Diagnóstico de sensores ───────────────────────────────────────────

    /** Entrada del primer sensor de un tipo, o -1. */
    private int primerPuertoDe(int tipo) {
        // The lowest channel wins: with colour sensors on ports 2 and 4 this returns 1, port 2.
        for (int canal = 0; canal < 4; canal++) {
            if (tipoSensor[canal] == tipo) return canal;
        }
        return -1;
    }

    /**
     * Qué ve el sensor de color: el código de color del EV3 junto a la luz
     * reflejada, la ambiente y el RGB en bruto.
     */
    private void colorEnDetalle() {
        if (!listo()) return;
        int puerto = primerPuertoDe(Ev3Comandos.TIPO_COLOR);
        if (puerto < 0) {
            anotar("🎨 No veo ningún sensor de color. Pulsa «Ver puertos».");
            return;
        }
        long inicio = System.nanoTime();
        // Varios modos en una sola petición.
        conexion.pedir(seq -> Ev3Comandos.lecturas(seq, puerto, Ev3Comandos.TIPO_COLOR,
                new int[]{ 0, 1, 2, 4 },
                new int[]{ 1, 1, 1, 3 }), (datos, error) -> {
            // Four modes with 1, 1, 1 and 3 values give six floats, 6 × 4 = 24 bytes, read below
            // at offsets 0 to 20 in request order.
            if (datos == null || datos.length < 24) {
                anotar("🎨 Color: sin lectura — " + error);
                return;
            }
            float reflejada = Ev3Comandos.flotante(datos, 0);
            float ambiente  = Ev3Comandos.flotante(datos, 4);
            // The colour code arrives as a float and is rounded to the nearest integer before it
            // is named.
            int   codigo    = Math.round(Ev3Comandos.flotante(datos, 8));
            float r         = Ev3Comandos.flotante(datos, 12);
            float g         = Ev3Comandos.flotante(datos, 16);
            float b         = Ev3Comandos.flotante(datos, 20);
            // The brick's own colour code and the colour colorPorRgb derives from the raw RGB are
            // printed side by side; the port is shown 1-based.
            anotar(String.format(Locale.US,
                    "🎨 Color (puerto %d): código del EV3 = %s (%d) · luz reflejada %.0f %% "
                            + "· ambiente %.0f %% · RGB (%.0f, %.0f, %.0f) → por RGB: %s · %d ms",
                    puerto + 1, Ev3Comandos.nombreDeColor(codigo), codigo,
                    reflejada, ambiente, r, g, b, Ev3Comandos.colorPorRgb(r, g, b),
                    milis(inicio)));
        });
    }

    /**
     * Blocks a second distance run while a sample chain is still going; cleared on completion and
     * on every interruption.
     */
    private boolean midiendo = false;

    /**
     * Veinte mediciones seguidas para ver dispersión, mínimo, máximo y mediana.
     * El sensor debe estar quieto frente a una superficie.
     */
    private void distanciaVeinteVeces() {
        if (!listo()) return;
        if (midiendo) {
            Toast.makeText(this, "Ya se está midiendo…", Toast.LENGTH_SHORT).show();
            return;
        }
        int puerto = primerPuertoDe(Ev3Comandos.TIPO_ULTRASONIDOS);
        if (puerto < 0) {
            anotar("📏 No veo ningún sensor de distancia. Pulsa «Ver puertos».");
            return;
        }
        // Set before the first request; every exit of tomarMuestraDistancia clears it again.
        midiendo = true;
        anotar("📏 Midiendo 20 veces (puerto " + (puerto + 1) + ")… deja el sensor quieto frente a una superficie.");
        float[] muestras = new float[20];
        tomarMuestraDistancia(puerto, muestras, 0);
    }

    private void tomarMuestraDistancia(int puerto, float[] muestras, int indice) {
        // Checked at every step, so a disconnection mid-run stops it and discards the samples
        // taken so far.
        if (conexion == null || !conexion.estaConectado()) {
            midiendo = false;
            anotar("📏 Medición interrumpida: sin conexión.");
            return;
        }
        if (indice >= muestras.length) {
            midiendo = false;
            // A sorted copy, so the raw line still lists the samples in the order they were taken.
            float[] ordenadas = Arrays.copyOf(muestras, muestras.length);
            Arrays.sort(ordenadas);
            float suma = 0;
            StringBuilder brutas = new StringBuilder();
            for (float m : muestras) { suma += m; brutas.append(String.format(Locale.US, "%.1f ", m)); }
            // With 20 samples the median is the mean of sorted elements 9 and 10, and the spread
            // is max minus min, for example 41.8 − 40.2 = 1.6 cm.
            anotar(String.format(Locale.US,
                    "📏 Distancia ×%d: mín %.1f · máx %.1f · media %.1f · mediana %.1f cm · dispersión %.1f cm\n%s",
                    muestras.length, ordenadas[0], ordenadas[ordenadas.length - 1],
                    suma / muestras.length,
                    (ordenadas[ordenadas.length / 2 - 1] + ordenadas[ordenadas.length / 2]) / 2,
                    ordenadas[ordenadas.length - 1] - ordenadas[0], brutas));
            return;
        }
        conexion.pedir(seq -> Ev3Comandos.valoresSensores(seq, new int[]{puerto},
                new int[]{Ev3Comandos.TIPO_ULTRASONIDOS}, new int[]{0}), (datos, error) -> {
            if (datos != null && datos.length >= 4) {
                // Mode 0 of the ultrasonic sensor, stored at this sample's index.
                muestras[indice] = Ev3Comandos.flotante(datos, 0);
                // Each next sample waits 100 ms after the previous reply, so twenty samples take
                // at least two seconds plus the round trips.
                manejador.postDelayed(
                        () -> tomarMuestraDistancia(puerto, muestras, indice + 1), 100);
            } else {
                // A single failed reading ends the whole run.
                midiendo = false;
                anotar("📏 Medición interrumpida: " + error);
            }
        });
    }

    /** Lee el giroscopio y recuerda cuándo, para calcular después la deriva. */
    private void giroACero() {
        if (!listo()) return;
        int puerto = primerPuertoDe(Ev3Comandos.TIPO_GIROSCOPIO);
        if (puerto < 0) {
            anotar("🧭 No veo ningún giroscopio. Pulsa «Ver puertos».");
            return;
        }
        // Two modes in one request: the value at offset 0 is logged as the resting rate and the
        // one at offset 4 as the angle.
        conexion.pedir(seq -> Ev3Comandos.lecturas(seq, puerto, Ev3Comandos.TIPO_GIROSCOPIO,
                new int[]{ 1, 0 },
                new int[]{ 1, 1 }), (datos, error) -> {
            if (datos == null || datos.length < 8) {
                anotar("🧭 Giroscopio: sin lectura — " + error);
                return;
            }
            // Stored only after a good reply, so a failed zeroing leaves any previous reference as
            // it was.
            giroCeroMs = System.currentTimeMillis();
            giroCeroAngulo = Ev3Comandos.flotante(datos, 4);
            anotar(String.format(Locale.US,
                    "🧭 Giroscopio a cero (puerto %d): velocidad en reposo %.1f °/s, ángulo ahora %.0f°. "
                            + "Déjalo quieto y pulsa «Giro: deriva» pasados unos segundos.",
                    puerto + 1, Ev3Comandos.flotante(datos, 0), Ev3Comandos.flotante(datos, 4)));
        });
    }

    /** ¿Cuánto se ha movido el ángulo solo, sin que nadie lo mueva? */
    private void giroDeriva() {
        if (!listo()) return;
        int puerto = primerPuertoDe(Ev3Comandos.TIPO_GIROSCOPIO);
        if (puerto < 0) {
            anotar("🧭 No veo ningún giroscopio. Pulsa «Ver puertos».");
            return;
        }
        // giroCeroMs stays 0 until a zeroing succeeds, which is how the missing step is detected.
        if (giroCeroMs == 0) {
            anotar("🧭 Primero pulsa «Giro: a cero».");
            return;
        }
        // Only mode 0 is read here, the same mode whose value was stored as the angle at zeroing.
        conexion.pedir(seq -> Ev3Comandos.valoresSensores(seq, new int[]{puerto},
                new int[]{Ev3Comandos.TIPO_GIROSCOPIO}, new int[]{0}), (datos, error) -> {
            if (datos == null || datos.length < 4) {
                anotar("🧭 Giroscopio: sin lectura — " + error);
                return;
            }
            // Example: reference 12°, now 15°, after 30 s: angle 3°, drift 3 × 60 / 30 = 6 °/min.
            float angulo = Ev3Comandos.flotante(datos, 0) - giroCeroAngulo;
            // currentTimeMillis matches the clock used when giroCeroMs was taken.
            double segundos = (System.currentTimeMillis() - giroCeroMs) / 1000.0;
            // The segundos > 0 check avoids dividing by zero when both readings fall in the same
            // millisecond.
            anotar(String.format(Locale.US,
                    "🧭 Giroscopio: %.0f° tras %.0f s (deriva %.1f °/min)",
                    angulo, segundos, segundos > 0 ? angulo * 60 / segundos : 0));
        });
    }

    /** Milisegundos transcurridos desde inicioNanos. */
    private long milis(long inicioNanos) {
        // Integer division truncates: 2,999,999 ns gives 2 ms.
        return (System.nanoTime() - inicioNanos) / 1_000_000L;
    }

    private void alternarLecturaContinua() {
        // Stopping is checked first so the button can always turn reading off, even with no link.
        if (lecturaContinua) {
            pararLectura();
            return;
        }
        if (!listo()) return;
        // As with the one-shot read, without a scan this only starts one and continuous reading
        // has to be requested again.
        if (!puertosLeidos) {
            anotar("Primero miro qué hay en cada puerto…");
            leerPuertos();
            return;
        }
        lecturaContinua = true;
        btnLectura.setText("⏸ Parar la lectura");
        // post runs the first cycle straight away; ciclo then reposts itself every 300 ms.
        manejador.post(ciclo);
    }

    // Para la lectura continua y devuelve el botón a su texto inicial.
    private void pararLectura() {
        // Clearing the flag alone would end the chain at its next tick; removing the callback also
        // drops the pending one.
        lecturaContinua = false;
        manejador.removeCallbacks(ciclo);
        // Guarded in case this runs before onCreate has built the button.
        if (btnLectura != null) {
            btnLectura.setText("▶ Lectura continua");
        }
    }
}
