package com.misano.robotica;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Locale;

/**
 * Centraliza el contacto con el EV3: búsqueda de hubs, conexión, el bucle de
 * lectura de sensores, la conversión a valores del lienzo Scratch y el envío
 * de órdenes a los motores.
 *
 * Se lee UN solo mensaje en cada vuelta de un bucle autorrepetido, se pide
 * una instantánea de puertos por segundo (para saber qué hay enchufado) y se
 * emite un valor solo cuando cambia.
 *
 * Nivel de detalle elegido para el usuario:
 *  - sensor de CONTACTO -> botón pulsado/suelto;
 *  - ULTRASÓNICO / INFRARROJO -> distancia (255 = sin nada delante en el IR);
 *  - GIROSCOPIO -> ángulo acumulado, tomado como 0 al poner el sensor en un
 *    puerto;
 *  - COLOR EV3 -> si hay calibración, se lee el modo RGB bruto y se clasifica
 *    con las MUESTRAS que tomó el usuario (ver {@link Ev3Color}).
 *
 * Tras varios fallos seguidos sin respuesta se cierra la conexión.
 *
 * Los callbacks salen en el hilo principal.
 */
public class Ev3Gestor {

    public interface Escucha {
        /** Salió un hub EV3 al buscar. */
        void onDispositivoEncontrado(String nombre, String mac);
        void onConectado(String mac);
        void onDesconectado(String mac);
        /** Cambió el valor de un sensor. Es la única fuente de valor del lienzo. */
        void onValorSensorCambiado(String mac, int puerto, int valor);
        /** Pieza usada en el lienzo. Llega UNA sola vez por pieza confirmada
         *  (no por el tipo "visto": tarda en confirmarse). */
        void onPuertoDetectado(String mac, int puerto, String nombrePieza);
        /** Se quitó una pieza que había en el lienzo: hay que borrar sus bloques. */
        void onPuertoDesconectado(String mac, int puerto);
        /** Aviso informativo (pieza fuera del kit, caída del bluetooth...). */
        void onAviso(String texto);
    }

    private static final int PRIMER_MOTOR = 4;

    /** Pausa entre ciclos: deja un respiro al EV3 y al teléfono. */
    private static final long PAUSA_ENTRE_CICLOS_MS = 30L;
    /** Cada cuánto se pide la instantánea de tipos de los puertos. */
    private static final long PERIODO_PUERTOS_MS = 1000L;
    /** Se da por perdido tras tantos fallos SEGUIDOS sin contestación. */
    private static final int FALLOS_PARA_DAR_POR_PERDIDO = 6;
    /** Conversión del infrarrojo: porcentaje a cm, y a partir de qué
     *  porcentaje se considera que no hay nada delante (255). */
    private static final float IR_CM_POR_PUNTO = 0.7f;
    /**
     * Example: a reading of 50 % becomes 35 cm. Any reading of 95 % or more becomes 255, which
     * means nothing is in front.
     */
    private static final float IR_SIN_NADA_PCT = 95f;
    /** Lecturas RGB que se guardan en el anillo para tomar una muestra. */
    private static final int LECTURAS_PARA_MUESTRA = 5;

    private final Context contexto;
    private final Escucha escucha;
    private final Handler manejador = new Handler(Looper.getMainLooper());

    private Ev3Conexion conexion;
    /** Hub conectado (o el que se está conectando). */
    private String mac = "";
    /** Se sube en cada desconexión/conexión para ignorar el eco de lo viejo. */
    private int generacion = 0;
    private boolean activo = false;

    // --- Estado de las piezas (puertos 0..7). tipoVisto es la última lectura;
    //     el tipo se confirma cuando dos lecturas seguidas coinciden ---
    private final int[] tipoVisto = new int[8];
    private final int[] tipoConfirmado = new int[8];
    private final String[] piezaAnunciada = new String[8];
    /** Distancia estabilizada (ultrasónico + infrarrojo), por puerto.
     *  Solo para los puertos 0..3. */
    private final Ev3Filtros.Distancia[] filtroDistancia = new Ev3Filtros.Distancia[4];
    /** Color estabilizado, por puerto (ver Ev3Filtros). */
    private final Ev3Filtros.Estable[] filtroColor = new Ev3Filtros.Estable[4];
    private final Ev3Filtros.Angulo[] filtroAngulo = new Ev3Filtros.Angulo[4];
    /** Referencia del giroscopio, por puerto. Se toma con la primera lectura
     *  tras marcarlo como pendiente de cero (ver ponerGiroscopioACero). */
    private final float[] giroCero = new float[4];
    private final boolean[] giroPendienteDeCero = new boolean[4];
    /** Última potencia pedida a cada motor: para repetir la orden antes de que
     *  acabe sola. */
    private final int[] motorPedido = new int[4];
    private final long[] ultimaRenovacionMotores = new long[4];
    /** Último valor emitido por puerto, y si ya se emitió alguno. */
    private final int[] ultimoEmitido = new int[4];
    private final boolean[] yaEmitido = new boolean[4];

    private boolean primeraLectura = true;
    private long ultimaInstantanea = 0;
    private int fallosSeguidos = 0;

    // --- Color: el EV3 da RGB bruto; se clasifica con las muestras del usuario. ---

    private Ev3Color calibracion;
    /** Si el sensor de color NO da RGB: si el modo falla dos veces seguidas,
     *  se recurre al índice de color del sensor. */
    private boolean rgbFalla = false;
    private int fallosRgb = 0;
    /** true mientras se calibra el color. */
    private boolean calibrando = false;
    /** Anillo con las últimas lecturas RGB de cada puerto, para tomar muestra. */
    private final float[][][] rgbReciente = new float[4][LECTURAS_PARA_MUESTRA][3];
    private final int[] rgbCuantas = new int[4];
    private final int[] rgbSiguiente = new int[4];

    private ColorEnVivo colorEnVivo;

    /** Recibe las lecturas del color mientras se calibra. */
    public interface ColorEnVivo {
        void alLeer(int r, int g, int b, int color);
    }

    /** La calibración del color se guarda entre sesiones en estas preferencias. */
    private static final String PREF_COLOR = "ev3_color";
    private static final String CLAVE_MUESTRAS = "muestras";

    /**
     * Renewing every 700 ms against a 1500 ms order lifetime lets one renewal arrive late without
     * the motor stopping. The renewal is only checked once per loop turn, so if the loop stalls
     * for more than 1500 ms the motors stop by themselves.
     */
    private static final long RENOVAR_ORDEN_MOTOR_MS = 700;
    /** Cada orden de motor dura esto. Se repite antes de que acabe; si deja
     *  de repetirse, el motor se para solo. */
    private static final int DURACION_ORDEN_MOTOR_MS = 1500;

    public Ev3Gestor(Context contexto, Escucha escucha) {
        // The application context is kept, so the manager does not hold on to a shorter-lived
        // context. It is used for strings and preferences.
        this.contexto = contexto.getApplicationContext();
        this.escucha = escucha;
        // Las muestras guardadas de una sesión anterior, si las hay.
        String texto = this.contexto.getSharedPreferences(PREF_COLOR, Context.MODE_PRIVATE)
                .getString(CLAVE_MUESTRAS, "");
        calibracion = Ev3Color.deTexto(texto);
        for (int i = 0; i < 4; i++) {
            filtroDistancia[i] = new Ev3Filtros.Distancia();
            filtroColor[i] = new Ev3Filtros.Estable();
            filtroAngulo[i] = new Ev3Filtros.Angulo();
        }
        // This must come after the filter arrays are filled, because reiniciarEstado calls
        // reiniciar on each filter.
        reiniciarEstado();
    }

    public boolean estaConectado() {
        return conexion != null && conexion.estaConectado();
    }

    /**
     * Busca hubs entre los dispositivos EMPAREJADOS cuyo nombre o MAC parezcan
     * EV3. Un kit sin emparejar no aparece aquí. Los encontrados se devuelven
     * por onDispositivoEncontrado.
     */
    public void buscarHubs() {
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        if (adaptador == null) return;
        try {
            for (BluetoothDevice d : adaptador.getBondedDevices()) {
                String nombre = d.getName();
                String mac = d.getAddress();
                if (!pareceEv3(nombre, mac)) continue;
                // Devices with no name are listed as "EV3".
                escucha.onDispositivoEncontrado(nombre != null ? nombre : "EV3", mac);
            }
        } catch (SecurityException e) {
            escucha.onAviso(contexto.getString(R.string.ev3_sin_permiso));
        }
    }

    /** ¿Parece un hub EV3? Por el nombre ("EV3" o "MINDSTORMS") o por el
     *  prefijo 00:16:53 de la MAC. */
    static boolean pareceEv3(String nombre, String mac) {
        if (nombre != null) {
            String mayus = nombre.toUpperCase(Locale.ROOT);
            if (mayus.contains("EV3") || mayus.contains("MINDSTORMS")) return true;
        }
        return mac != null && mac.toUpperCase(Locale.ROOT).startsWith("00:16:53");
    }

    /** Conecta dejando la sesión establecida. */
    public void conectar(String direccion) {
        // Closing first raises the generation, which silences the old connection's listeners. It
        // also stops the old motors before the new device is opened.
        cerrarInterno(/*avisar*/false);
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        if (adaptador == null || !adaptador.isEnabled()) {
            escucha.onAviso(contexto.getString(R.string.ble_apagado));
            return;
        }
        BluetoothDevice dev;
        try {
            dev = adaptador.getRemoteDevice(direccion);
        } catch (IllegalArgumentException e) {
            escucha.onAviso(contexto.getString(R.string.ev3_error_conexion));
            return;
        }
        // Every listener below captures this number. Any later connect or close raises generacion,
        // so late callbacks from this connection do nothing.
        final int miGeneracion = ++generacion;
        final Ev3Conexion nueva = new Ev3Conexion(dev);
        conexion = nueva;
        this.mac = direccion;
        // Escuchas de esta conexión concreta: si avisan tarde, al haberse
        // subido ya la generación, no hacen nada.
        nueva.alPerderConexion(new Ev3Conexion.Escucha() {
            @Override public void alConectar() { }
            @Override public void alReintentar(int numero, int maximo) { }
            @Override public void alEsperar() { }
            @Override public void alCerrar(String motivo) {
                if (miGeneracion != generacion) return;
                activo = false;
                // This does not call cerrarInterno, but activo is false, so any pending ciclo
                // returns at once.
                conexion = null;
                escucha.onDesconectado(direccion);
            }
            @Override public void alFallar(String motivo) { }
        });
        nueva.conectar(new Ev3Conexion.Escucha() {
            @Override public void alConectar() {
                if (miGeneracion != generacion) return;
                reiniciarEstado();
                activo = true;
                escucha.onConectado(direccion);
                // Se paran todos los motores: partimos de un ladrillo quieto.
                nueva.enviar(c -> Ev3Comandos.motorParar(c, Ev3Comandos.TODOS_LOS_MOTORES, true));
                ciclo(miGeneracion);
            }
            @Override public void alEsperar() {
                if (miGeneracion != generacion) return;
                escucha.onAviso(contexto.getString(R.string.ev3_esperando));
            }
            @Override public void alReintentar(int numero, int maximo) {
                if (miGeneracion != generacion) return;
                escucha.onAviso(contexto.getString(R.string.ev3_reintento, numero, maximo));
            }
            @Override public void alFallar(String motivo) {
                if (miGeneracion != generacion) return;
                conexion = null;
                activo = false;
                escucha.onAviso(contexto.getString(R.string.ev3_error_conexion) + "\n(" + motivo + ")");
            }
            @Override public void alCerrar(String motivo) { }
        });
    }

    /** Desconexión a petición del usuario: se avisa. */
    public void desconectar() {
        cerrarInterno(true);
    }

    /** Para el bucle, sube la generación para ignorar respuestas viejas y
     *  cierra la conexión actual. */
    private void cerrarInterno(boolean conAviso) {
        activo = false;
        generacion++;
        // This drops any pending ciclo post. Together with the generation raise, no turn of the
        // old loop survives.
        manejador.removeCallbacksAndMessages(null);
        for (int i = 0; i < 4; i++) motorPedido[i] = 0;
        Ev3Conexion vieja = conexion;
        conexion = null;
        if (vieja != null) {
            // Los motores a cero antes de cerrar, por la conexión VIEJA.
            if (vieja.estaConectado()) {
                vieja.enviar(c -> Ev3Comandos.motorParar(c, Ev3Comandos.TODOS_LOS_MOTORES, true));
            }
            vieja.cerrar();
            // contarFallo passes false and reports the loss itself, so a drop is announced exactly
            // once.
            if (conAviso) escucha.onDesconectado(mac);
        }
    }

    private void reiniciarEstado() {
        for (int i = 0; i < 8; i++) {
            // 126: sin pieza
            tipoVisto[i] = Ev3Comandos.TIPO_NINGUNO;
            tipoConfirmado[i] = Ev3Comandos.TIPO_NINGUNO;
            piezaAnunciada[i] = null;
        }
        for (int i = 0; i < 4; i++) {
            filtroDistancia[i].reiniciar();
            filtroColor[i].reiniciar();
            filtroAngulo[i].reiniciar();
            giroCero[i] = 0f;
            giroPendienteDeCero[i] = false;
            motorPedido[i] = 0;
            yaEmitido[i] = false;
            ultimoEmitido[i] = 0;
            ultimaRenovacionMotores[i] = 0;
        }
        primeraLectura = true;
        ultimaInstantanea = 0;
        fallosSeguidos = 0;
        // El RGB vuelve a probarse: el usuario ha podido cambiar el sensor.
        rgbFalla = false;
        fallosRgb = 0;
        for (int i = 0; i < 4; i++) {
            rgbCuantas[i] = 0;
            rgbSiguiente[i] = 0;
        }
    }

    // --- Bucle de lectura: un mensaje por vuelta, autorrepetido ---

    private void ciclo(final int gen) {
        if (!activo || gen != generacion) return;
        final Ev3Conexion cn = conexion;
        if (cn == null || !cn.estaConectado()) return;

        long ahora = SystemClock.elapsedRealtime();

        // Cada vuelta mira si toca renovar las órdenes de motor, antes de leer.
        renovarOrdenesDeMotor(ahora);

        // Instantánea de puertos: qué hay enchufado.
        if (ahora - ultimaInstantanea >= PERIODO_PUERTOS_MS) {
            ultimaInstantanea = ahora;
            // The sensor read is chained inside this reply, and ciclo returns right after. This
            // keeps only one request in flight at a time.
            cn.pedir(Ev3Comandos::instantanea, (datos, error) -> {
                if (!activo || gen != generacion) return;
                // aplicarPuertos reads bytes 0, 2, ..., 14, so a shorter reply cannot be used.
                if (datos == null || datos.length < 15) {
                    // A failed snapshot still goes on to read sensors, unless this failure was the
                    // one that closed the connection.
                    if (!contarFallo()) return;
                } else {
                    fallosSeguidos = 0;
                    aplicarPuertos(datos);
                }
                leerSensores(gen);
            });
            return;
        }

        leerSensores(gen);
    }

    /** Lee en UNA sola orden todos los sensores de los puertos 0..3 que tienen
     *  pieza anunciada. El sensor de color (tipo 29) se pide en modo RGB (4,
     *  tres valores) si usarRgb(); cualquier otra pieza en su modo principal. */
    private void leerSensores(final int gen) {
        if (!activo || gen != generacion || conexion == null) return;
        int total = 0;
        for (int i = 0; i < 4; i++) if (piezaAnunciada[i] != null) total++;
        // With no sensors to read, no request is sent; the next turn is simply scheduled.
        if (total == 0) {
            siguiente(gen);
            return;
        }
        final int[] puertos = new int[total];
        final int[] tipos = new int[total];
        final int[] modos = new int[total];
        final int[] anchos = new int[total];
        final int anchoTotal;
        final boolean usarRgb = usarRgb();
        int n = 0, ancho = 0;
        for (int p = 0; p < 4; p++) {
            if (piezaAnunciada[p] == null) continue;
            puertos[n] = p;
            tipos[n] = tipoConfirmado[p];
            boolean rgb = usarRgb && tipoConfirmado[p] == Ev3Comandos.TIPO_COLOR;
            modos[n] = rgb ? Ev3Comandos.MODO_COLOR_RGB : Ev3Comandos.modoPrincipal(tipoConfirmado[p]);
            // Each value is 4 bytes. Example: touch on port 0 plus RGB color on port 2 gives
            // widths 1+3 = 4, so the reply needs 16 bytes, with the color values at offsets 4, 8
            // and 12.
            anchos[n] = rgb ? 3 : 1;
            ancho += anchos[n];
            n++;
        }
        anchoTotal = ancho;
        conexion.pedir(c -> Ev3Comandos.valoresSensoresN(c, puertos, tipos, modos, anchos),
                (datos, error) -> {
                    if (!activo || gen != generacion) return;
                    if (datos == null || datos.length < anchoTotal * 4) {
                        // Only a null reply, not a short one, counts toward giving up on RGB. It
                        // takes two in a row while RGB was requested, and any good reply resets
                        // the count.
                        if (datos == null && usarRgb && !rgbFalla && ++fallosRgb >= 2) {
                            // Se pidió RGB y el ladrillo no lo dio: se
                            // reinician los filtros de color y se recurre al
                            // índice de color del sensor.
                            rgbFalla = true;
                            for (int i = 0; i < 4; i++) filtroColor[i].reiniciar();
                            escucha.onAviso(contexto.getString(R.string.ev3_color_sin_rgb));
                        }
                        if (!contarFallo()) return;
                        siguiente(gen);
                        return;
                    }
                    fallosSeguidos = 0;
                    fallosRgb = 0;
                    int off = 0;
                    for (int i = 0; i < puertos.length; i++) {
                        // This uses the modes fixed when the request was built, not usarRgb() now.
                        // The reply layout therefore always matches the request, even if
                        // calibration was switched meanwhile.
                        if (modos[i] == Ev3Comandos.MODO_COLOR_RGB && tipos[i] == Ev3Comandos.TIPO_COLOR) {
                            procesarColorBruto(puertos[i],
                                    Ev3Comandos.flotante(datos, off * 4),
                                    Ev3Comandos.flotante(datos, (off + 1) * 4),
                                    Ev3Comandos.flotante(datos, (off + 2) * 4));
                        } else {
                            procesarValor(puertos[i], tipos[i], Ev3Comandos.flotante(datos, off * 4));
                        }
                        off += anchos[i];
                    }
                    siguiente(gen);
                });
    }

    /**
     * This is the only place the loop is scheduled again. Every reply path must end here or in a
     * close.
     */
    private void siguiente(final int gen) {
        if (activo && gen == generacion) {
            manejador.postDelayed(() -> ciclo(gen), PAUSA_ENTRE_CICLOS_MS);
        }
    }

    /** Cuenta un fallo; tras FALLOS_PARA_DAR_POR_PERDIDO seguidos se cierra y
     *  se avisa. Devuelve true si se sigue leyendo. */
    private boolean contarFallo() {
        // Snapshot and sensor failures share this counter, and any good reply resets it. The sixth
        // failure in a row closes the connection.
        if (++fallosSeguidos >= FALLOS_PARA_DAR_POR_PERDIDO) {
            String perdida = mac;
            cerrarInterno(/*avisar*/false);
            escucha.onDesconectado(perdida);
            return false;
        }
        return true;
    }

    // --- Piezas detectadas ---

    private void aplicarPuertos(byte[] t) {
        for (int p = 0; p < 8; p++) {
            int tipo = t[p * 2] & 0xFF;
            // 125 y 127: lecturas que no dicen qué pieza hay; se ignoran.
            if (tipo == 125 || tipo == 127) continue;
            // Un tipo se confirma cuando DOS lecturas seguidas coinciden; la
            // primera lectura tras conectar confirma directamente.
            if (primeraLectura || tipo == tipoVisto[p]) {
                // Confirming only on a change is what makes onPuertoDetectado fire once per piece.
                if (tipo != tipoConfirmado[p]) confirmarPuerto(p, tipo);
            }
            // Types 125 and 127 never reach here, so they do not break a pair of matching
            // readings.
            tipoVisto[p] = tipo;
        }
        primeraLectura = false;
    }

    /** Un puerto ha recibido por fin su pieza, o la ha perdido. */
    private void confirmarPuerto(int p, int tipo) {
        tipoConfirmado[p] = tipo;
        String anunciada = piezaAnunciada[p];
        String pieza = Ev3Comandos.piezaDelLienzo(tipo);

        // The old piece is always withdrawn before the new one is announced, so the canvas never
        // holds two pieces on one port.
        if (anunciada != null) {
            piezaAnunciada[p] = null;
            escucha.onPuertoDesconectado(mac, p);
        }
        // Los filtros del puerto vuelven a empezar: sea pieza nueva o no
        // haya nada.
        if (p < 4) {
            filtroDistancia[p].reiniciar();
            filtroColor[p].reiniciar();
            filtroAngulo[p].reiniciar();
            // Any gyro placed in the port takes its first reading as zero.
            giroPendienteDeCero[p] = true;
            yaEmitido[p] = false;
        }

        if (pieza != null) {
            piezaAnunciada[p] = pieza;
            escucha.onPuertoDetectado(mac, p, pieza);
        } else if (tipo != Ev3Comandos.TIPO_NINGUNO && tipo != 0) {
            escucha.onAviso(contexto.getString(R.string.ev3_pieza_no_usada,
                    Ev3Comandos.nombreDeTipo(tipo), etiquetaPuerto(p)));
        }
    }

    /** "1".."4" los puertos de sensor y "A".."D" los de motor. */
    public static String etiquetaPuerto(int puerto) {
        // Example: 0 gives "1", and 5 gives "B".
        return puerto < PRIMER_MOTOR ? String.valueOf(puerto + 1) : String.valueOf((char) ('A' + (puerto - PRIMER_MOTOR)));
    }

    // --- Valores → lienzo ---

    private void procesarValor(int p, int tipo, float v) {
        int salida;
        switch (tipo) {
            case Ev3Comandos.TIPO_TACTO: // contacto
                salida = (v >= 0.5f) ? 100 : 0;
                break;
            case Ev3Comandos.TIPO_COLOR: // color
                // The color index arrives as a float and is rounded before it is fed to the
                // filter.
                salida = Ev3Comandos.colorALienzo(filtroColor[p].alimentar(Math.round(v)));
                break;
            case Ev3Comandos.TIPO_ULTRASONIDOS: // ultrasónico
                salida = filtroDistancia[p].alimentar(v);
                break;
            case Ev3Comandos.TIPO_INFRARROJOS: // infrarrojo
                salida = filtroDistancia[p].alimentar(v >= IR_SIN_NADA_PCT ? 255f : v * IR_CM_POR_PUNTO);
                break;
            case Ev3Comandos.TIPO_GIROSCOPIO: // giroscopio
                if (giroPendienteDeCero[p]) {
                    giroCero[p] = v;
                    giroPendienteDeCero[p] = false;
                    filtroAngulo[p].reiniciar();
                }
                // The filter receives the angle relative to the reference, never the raw value.
                salida = filtroAngulo[p].alimentar(v - giroCero[p]);
                break;
            default:
                return;
        }
        emitirSiCambia(p, salida);
    }

    /** Emite el valor de un puerto solo si difiere del anterior (o si es el
     *  primero). */
    private void emitirSiCambia(int p, int salida) {
        // The first value after a port is (re)confirmed is always emitted, even if it equals the
        // old one.
        if (!yaEmitido[p] || salida != ultimoEmitido[p]) {
            yaEmitido[p] = true;
            ultimoEmitido[p] = salida;
            escucha.onValorSensorCambiado(mac, p, salida);
        }
    }

    // --- Color: RGB bruto + calibración del usuario ---

    /** ¿Se pide el modo RGB? Si no ha fallado y se está calibrando o hay
     *  calibración hecha. Si no, se usa el índice de color del sensor. */
    private boolean usarRgb() {
        // Calibrating forces RGB even with no samples yet, because the samples are taken from RGB
        // readings.
        return !rgbFalla && (calibrando || calibracion.estaCalibrado());
    }

    private void procesarColorBruto(int puerto, float r, float g, float b) {
        if (puerto < 0 || puerto > 3) return;
        // Anillo con las últimas muestras, para tomar muestra al pulsar.
        rgbReciente[puerto][rgbSiguiente[puerto]][0] = r;
        rgbReciente[puerto][rgbSiguiente[puerto]][1] = g;
        rgbReciente[puerto][rgbSiguiente[puerto]][2] = b;
        // Example: after 7 readings on a port, rgbSiguiente is 2 and rgbCuantas stays at 5.
        rgbSiguiente[puerto] = (rgbSiguiente[puerto] + 1) % LECTURAS_PARA_MUESTRA;
        if (rgbCuantas[puerto] < LECTURAS_PARA_MUESTRA) rgbCuantas[puerto]++;

        // Negative results from clasificar are emitted as 0.
        int color = Math.max(0, calibracion.clasificar(r, g, b));
        if (calibrando && colorEnVivo != null) {
            colorEnVivo.alLeer(Math.round(r), Math.round(g), Math.round(b), color);
        }
        // Solo se emite el color si hay calibración hecha.
        if (calibracion.estaCalibrado()) {
            emitirSiCambia(puerto, filtroColor[puerto].alimentar(color));
        }
    }

    public Ev3Color calibracion() { return calibracion; }

    /** El puerto donde está enchufado el sensor de color, o -1 si no hay ninguno. */
    public int puertoSensorColor() {
        for (int i = 0; i < 4; i++) {
            if (piezaAnunciada[i] != null && tipoConfirmado[i] == Ev3Comandos.TIPO_COLOR) return i;
        }
        return -1;
    }

    /** false si el sensor no soporta RGB y se recurre al índice de color. */
    public boolean rgbDisponible() { return !rgbFalla; }

    public void setColorEnVivo(ColorEnVivo escucha) { this.colorEnVivo = escucha; }

    /** Entra/sale del modo calibración de color. */
    public void calibrar(boolean si) {
        // Switching mode clears the ring, so a sample only averages readings taken after the
        // switch.
        if (calibrando == si) return;
        calibrando = si;
        for (int i = 0; i < 4; i++) {
            filtroColor[i].reiniciar();
            rgbCuantas[i] = 0;
            rgbSiguiente[i] = 0;
        }
    }

    /** Añade la muestra {@code color} con las últimas lecturas. Devuelve si se
     *  pudo. */
    public boolean tomarMuestra(int color) {
        int p = puertoSensorColor();
        if (p < 0 || !calibrando) return false;
        // Las últimas N lecturas, en orden.
        int n = rgbCuantas[p];
        float[][] ventana = new float[n][];
        // A full ring is read oldest first. Example: with rgbSiguiente = 2 the order is slots 2,
        // 3, 4, 0, 1. A partial ring starts at 0.
        int inicio = (n < LECTURAS_PARA_MUESTRA) ? 0 : rgbSiguiente[p];
        for (int i = 0; i < n; i++) ventana[i] = rgbReciente[p][(inicio + i) % LECTURAS_PARA_MUESTRA];
        float[] prom = Ev3Color.promediar(ventana, n);
        // When promediar gives null, nothing is added or saved.
        if (prom == null) return false;
        calibracion.anadir(color, prom[0], prom[1], prom[2]);
        guardarCalibracion();
        // The filters are restarted so the new sample shows in the stable color at once.
        for (int i = 0; i < 4; i++) filtroColor[i].reiniciar();
        return true;
    }

    public void borrarCalibracion() {
        calibracion.borrar();
        guardarCalibracion();
        for (int i = 0; i < 4; i++) filtroColor[i].reiniciar();
    }

    private void guardarCalibracion() {
        contexto.getSharedPreferences(PREF_COLOR, Context.MODE_PRIVATE)
                .edit().putString(CLAVE_MUESTRAS, calibracion.aTexto()).apply();
    }

    // --- Bloques de acción: órdenes desde Scratch ---

    /** Pone a cero el giroscopio de UN puerto: su ángulo se cuenta desde la
     *  próxima lectura. Los demás siguen con su referencia. */
    public void ponerGiroscopioACero(int puerto) {
        if (puerto < 0 || puerto > 3) return;
        // This only acts on a confirmed gyro. Other pieces keep their state untouched.
        if (piezaAnunciada[puerto] == null || tipoConfirmado[puerto] != Ev3Comandos.TIPO_GIROSCOPIO) {
            return;
        }
        giroPendienteDeCero[puerto] = true;
        filtroAngulo[puerto].reiniciar();
        // Se da por emitido el 0, que es lo que valdrá tras la nueva referencia.
        ultimoEmitido[puerto] = 0;
        yaEmitido[puerto] = true;
    }

    /** Pone a cero TODOS los giroscopios. */
    public void ponerGiroscopiosACero() {
        for (int i = 0; i < 4; i++) ponerGiroscopioACero(i);
    }

    /**
     * Orden a un motor: arranca a {@code potencia} (-100..100) con una orden de
     * duración limitada, que se renueva en cada vuelta del bucle mientras la
     * potencia pedida no sea 0 (ver renovarOrdenesDeMotor). Si dejan de
     * renovarse, el motor se para solo al caducar la orden.
     */
    public void ordenarMotor(int motor, int potencia) {
        Ev3Conexion cn = conexion;
        if (cn == null || !cn.estaConectado() || motor < 0 || motor > 3) return;
        final int mascara = 1 << motor;
        // Example: 150 is sent as 100, and -250 as -100.
        final int p = Math.max(-100, Math.min(100, potencia));
        motorPedido[motor] = p;
        if (p == 0) {
            // Power 0 stops the motor at once. renovarOrdenesDeMotor skips motors at 0, so the
            // motor is not restarted.
            cn.enviar(c -> Ev3Comandos.motorParar(c, mascara, true));
            return;
        }
        // This pushes this motor's next renewal to about 700 ms after this order, instead of
        // resending it on the very next turn. The other motors keep their own renewal times.
        ultimaRenovacionMotores[motor] = SystemClock.elapsedRealtime();
        cn.enviar(c -> Ev3Comandos.motorTiempo(c, mascara, p, DURACION_ORDEN_MOTOR_MS));
    }

    /** Renueva la orden de cada motor activo si ha pasado
     *  RENOVAR_ORDEN_MOTOR_MS desde su última. Se llama en cada vuelta de
     *  {@link #ciclo}. */
    private void renovarOrdenesDeMotor(long ahora) {
        Ev3Conexion cn = conexion;
        if (cn == null) return;
        for (int i = 0; i < 4; i++) {
            if (motorPedido[i] != 0 && ahora - ultimaRenovacionMotores[i] >= RENOVAR_ORDEN_MOTOR_MS) {
                final int mascara = 1 << i;
                final int p = motorPedido[i];
                cn.enviar(c -> Ev3Comandos.motorTiempo(c, mascara, p, DURACION_ORDEN_MOTOR_MS));
                ultimaRenovacionMotores[i] = ahora;
            }
        }
    }

    /** Pone la luz del ladrillo en el color indicado. */
    public void ordenarColorLed(int color) {
        Ev3Conexion cn = conexion;
        if (cn == null || !cn.estaConectado()) return;
        final int luz = Ev3Comandos.luzParaColor(color);
        cn.enviar(c -> Ev3Comandos.luz(c, luz));
    }

    /** Para los cuatro motores. */
    public void pararTodos() {
        Ev3Conexion cn = conexion;
        // The requested power is cleared before sending, so a later renewal cannot start the
        // motors again.
        for (int i = 0; i < 4; i++) motorPedido[i] = 0;
        if (cn != null && cn.estaConectado()) {
            cn.enviar(c -> Ev3Comandos.motorParar(c, Ev3Comandos.TODOS_LOS_MOTORES, true));
        }
    }

    /** No hace nada: la búsqueda lee los emparejados y acaba sola. */
    public void detenerBusqueda() { }
}
