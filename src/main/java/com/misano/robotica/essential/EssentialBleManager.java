/*
 * Connects to a LEGO hub over Bluetooth Low Energy through the LWP3 service. It scans for hubs,
 * opens a GATT client and turns on notifications for the single LWP3 characteristic, which it then
 * uses both to send commands and to receive frames. Incoming frames go from
 * onCharacteristicChanged to procesarTramaLwp3, which tracks attached ports, sets up sensors,
 * records diagnostics and turns sensor values and hub tilt into BleListener calls posted to the
 * main looper. Every outgoing command passes through encolarComando, which drops queued commands
 * that a newer one replaces and feeds a writer that sends one command at a time. A motor pair
 * moves through a virtual port when the hub grants one; otherwise a timeout moves the motors one
 * by one, and flags switch off any command family the hub rejects.
 */
package com.misano.robotica.essential;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * State is touched from GATT callbacks and from the main looper. The diagnostic collections are
 * guarded by this object's monitor, the virtual-port collections by the puertosVirtuales monitor
 * and the send queue by the colaEnvio monitor.
 */
public class EssentialBleManager {

    private static final String TAG = "EssentialBleManager";

    // =========================================================================
    // INTERRUPTOR MAESTRO DE CONTROL DE MOTORES
    // =========================================================================
    public static final boolean MOTORES_REGULADOS = true;

    /**
     * Upper bound for speed and power. limitar clamps to plus or minus this value, every regulated
     * command sends it as the maximum-power byte, and giroPorTiempo scales its durations by it.
     */
    private static final int POTENCIA_MAXIMA = 100;
    /**
     * Sub-command that soltarPareja uses to send zero power to both motors of a virtual port.
     * tipoAvanzado counts it as a two-motor order, so a rejection of it also switches off pair
     * orders.
     */
    private static final byte SUB_POTENCIA_DOBLE = 0x02;
    /**
     * Message type of the virtual-port request. An error frame naming this type is read in
     * alRecibirErrorDelHub as the hub refusing the most recently requested pair.
     */
    private static final byte MSG_VIRTUAL_PORT_SETUP = (byte) 0x61;

    // --- Comandos de motor "regulado" del hub (protocolo de fábrica de LEGO) ---
    // A diferencia de la potencia directa (subcomando 0x51, sin saber cuánto gira), estos
    // subcomandos envían una velocidad y cada motor se autorregula para mantenerla.
    private static final byte SUB_VELOCIDAD       = 0x07;  // velocidad, sin parada
    private static final byte SUB_VELOCIDAD_DOBLE = 0x08;  // una velocidad a cada motor del puerto doble
    private static final byte SUB_GRADOS          = 0x0B;  // gira exactamente N grados y para solo
    private static final byte SUB_GRADOS_DOBLE    = 0x0C;  // dos motores a la vez, sincronizados, N grados

    /** Cómo para el motor al terminar los grados pedidos. */
    private static final int FINAL_FRENADO = 127;

    /** ¿Cuánto esperar la respuesta del hub a la petición de "puerto doble" antes de mover los motores por separado? */
    private static final long ESPERA_PUERTO_DOBLE_MS = 800L;

    /** Milisegundos que tarda un motor en dar una vuelta al 100 % de potencia (para el giro por tiempo). */
    private static final long MS_POR_VUELTA_AL_100 = 1000L;


    /**
     * Frames from this port carry the hub tilt. They skip the hex log and the per-port diagnostics
     * and are turned into onInclinacionHub calls.
     */
    public static final int PUERTO_IMU_ORIENTATION = 0x63;
    /**
     * When a hub-internal port between 0x5F and 0x63 announces this device type, the tilt
     * subscription is sent again.
     */
    public static final int DEV_INTERNAL_ORIENTATION = 0x3B;


    // =========================================================================
    // --- ÍNDICES ESTRUCTURALES BLE (LWP3 OFICIAL DE LEGO) ---
    // =========================================================================
    public static final UUID UUID_SERVICIO_LWP3 = UUID.fromString("00001623-1212-efde-1623-785feabcd123");
    /**
     * The single characteristic used both for writing commands and for receiving notifications.
     */
    public static final UUID UUID_CHAR_LWP3     = UUID.fromString("00001624-1212-efde-1623-785feabcd123");
    /**
     * Standard Client Characteristic Configuration descriptor. Writing ENABLE_NOTIFICATION_VALUE
     * to it turns on the hub's notifications.
     */
    public static final UUID UUID_DESCRIPTOR_2902 = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // --- Códigos de Mensaje LWP3 ---
    private static final byte MSG_HUB_ATTACHED_IO   = (byte) 0x04;  // el hub anuncia un accesorio conectado o desconectado
    private static final byte MSG_PORT_VALUE_SINGLE = (byte) 0x45;  // valor de un sensor por notificación
    /**
     * Message type of every command built here: motors, lights and sensor outputs. encolarComando
     * keys its replacement rules on it.
     */
    private static final byte MSG_PORT_OUTPUT_COMMAND = (byte) 0x81;
    /**
     * Every use sends the same 10-byte layout, with the port at byte 3 and the mode at byte 4.
     * encolarComando relies on those two bytes to drop a queued duplicate.
     */
    private static final byte MSG_PORT_INPUT_SETUP  = (byte) 0x41;


    // --- IDs de Hardware oficial de LEGO SPIKE Essential ---
    public static final int DEV_SPIKE_COLOR_SENSOR = 0x3D;    // 61
    public static final int DEV_SPIKE_ULTRASONIC   = 0x3E;    // 62
    public static final int DEV_INTERNAL_GESTURE   = 0x36;    // 54 (Acelerómetro / Gestos)
    public static final int DEV_SPIKE_MOTOR_SMALL  = 0x41;    // 65
    public static final int DEV_SPIKE_MOTOR_MEDIUM = 0x30;    // 48
    public static final int DEV_SPIKE_LIGHT_MATRIX = 0x40;    // 64 (Matriz LED)
    public static final int PUERTO_IMU_GESTURE     = 0x5F;    // 95

    // --- Diccionario Curado de Códigos de Error LWP3 ---
    private static String nombreErrorLwp3(int codigo) {
        // Turns the code byte of an error frame (byte 4) into a label for the event log. Any code
        // not listed gets the generic unknown label.
        switch (codigo) {
            case 0x01: return "(ACK)";
            case 0x02: return "(ACK pendiente)";
            case 0x03: return "(búfer lleno)";
            case 0x04: return "(tiempo agotado)";
            case 0x05: return "(orden no reconocida)";
            case 0x06: return "(uso no válido)";
            case 0x07: return "(sobrecorriente)";
            case 0x08: return "(error interno)";
            default:   return "(código desconocido)";
        }
    }

    private static final int    UMBRAL_CONFIRMACION     = 3;

    /**
     * getDefaultAdapter returns null on a device without Bluetooth. buscarHubs checks for that
     * before scanning.
     */
    private final BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner scanner;
    /**
     * Set when connectGatt is called and again on STATE_CONNECTED, and cleared on disconnect.
     * While it is null, procesarSiguienteEnvio sends nothing.
     */
    private BluetoothGatt gattConectado;
    /**
     * Non-null only after service discovery finds the LWP3 characteristic, and cleared on
     * disconnect. The writer needs it before any command can leave the queue.
     */
    private BluetoothGattCharacteristic charLwp3;

    private final Context context;
    /**
     * May be null. Every listener call checks it at the moment the posted task runs, not when the
     * task is posted.
     */
    private BleListener listener;
    /**
     * Guards detenerBusqueda, so the stop scheduled 6 seconds after buscarHubs does nothing if
     * conectar has already stopped the scan.
     */
    private boolean buscando = false;

    // --- Control Secuencial de Envío ---
    // Cola para enviar las órdenes de una en una por la conexión BLE de Android
    private final ArrayDeque<byte[]> colaEnvio = new ArrayDeque<>();
    /**
     * True while a write is in flight. It is cleared by the write callback, by the pause timers in
     * procesarSiguienteEnvio, when the connection is missing and on disconnect.
     */
    private boolean enviandoComando = false;
    // Filled by the GATT callbacks and read on the main looper too, hence concurrent.
    private final Map<Integer, Integer> puertosPendientesConfiguracion = new ConcurrentHashMap<>();

    // --- Puertos de entrada/salida del hub ---
    private final TreeMap<Integer, Integer> puertosIo = new TreeMap<>();
    /**
     * Stays -1 until an attach event announces device type 0x17. From then on setColorLedHub
     * writes only to this port instead of the two fallback ports.
     */
    private volatile int puertoLedHub = -1;

    // --- Diagnóstico del comportamiento del hub ---
    private final ArrayDeque<String> sucesos = new ArrayDeque<>();
    /**
     * Start time for event-log timestamps, in elapsed realtime. It is reset on every connection.
     */
    private long instanteConexionMs = 0L;

    // --- Diagnóstico de los datos de sensores recibidos ---
    // Per port (the byte that names it), so two sensors do not hide each other's readings.
    private final int[] ultimoMmDistancia = new int[256];
    /**
     * Per-port time of the last distance reading that was passed on. Together with
     * ultimoMmDistancia it drives the 10 mm / 250 ms repeat filter.
     */
    private final long[] ultimoTiempoDistanciaMs = new long[256];
    /**
     * Port to the hex text of the last value frame plus its running count, for getDiagnostico. The
     * TreeMap keeps ports in ascending order.
     */
    private final TreeMap<Integer, String> datosPorPuerto = new TreeMap<>();
    /**
     * Count of value frames per port since the connection, shown next to the last frame.
     */
    private final Map<Integer, Integer> cuentaPorPuerto = new HashMap<>();

    // --- Respuestas del hub a lo que le preguntamos sobre cada sensor ---
    private final TreeMap<String, String> infoDispositivo = new TreeMap<>();

    // --- Puertos virtuales (puertos doble) ---
    private final Map<Integer, PuertoVirtual> puertosVirtuales = new HashMap<>();
    /**
     * Keys of pairs already requested or granted. This keeps pedirPuertoDoble to one request per
     * pair until the pair is forgotten or refused.
     */
    private final Set<Integer> peticionesVirtuales = new HashSet<>();
    /**
     * Keys of pairs the hub refused. For these, conPuertoDoble goes straight to the
     * separate-motors path without asking again.
     */
    private final Set<Integer> parejasSinPuertoVirtual = new HashSet<>();
    /**
     * Moves waiting for a pair's virtual port, by pair key. They are released by a grant, by a
     * refusal or one at a time by their own timeout.
     */
    private final Map<Integer, List<Espera>> esperasPuertoVirtual = new HashMap<>();

    /**
     * Set to true when the hub rejects a single-motor regulated order. ordenesAvanzadas then
     * returns false, so every move uses direct power or timed power.
     */
    private volatile boolean sinOrdenesAvanzadas = false;

    /**
     * Set to true when the hub rejects a two-motor order. Pairs are then moved motor by motor, and
     * soltarPareja sends zero power to each motor.
     */
    private volatile boolean sinOrdenesDobles = false;

    /**
     * Family (0, 1 or 2, as returned by tipoAvanzado) of the command most recently written.
     * alRecibirErrorDelHub uses it to decide which flag a rejection sets.
     */
    private volatile int ultimoTipoAvanzado = 0;
    /**
     * Elapsed-realtime time of the most recent write. A rejection more than 800 ms after it is not
     * blamed on that write.
     */
    private volatile long ultimoEnvioMs = 0L;
    /**
     * Key of the last pair sent to the hub, or -1. A virtual-port error is attributed to this
     * pair.
     */
    private volatile int ultimaPeticionVirtual = -1;

    // --- Variables de Filtro de Estabilidad Color ---
    private int ultimoColorConfirmado = 0;
    private int colorCandidato = -1;
    private int contadorLecturasConsecutivas = 0;

    // --- VARIABLES PARA EL FILTRADO DE MUESTRAS REPETIDAS (por puerto) ---
    private final int[] ultimoColorDespachado = new int[256];
    /**
     * Per-port time of the last colour passed on. Together with ultimoColorDespachado it drives
     * the 150 ms repeat filter.
     */
    private final long[] ultimoTiempoMuestraMs = new long[256];

    /**
     * Only the adapter lookup happens here. Nothing scans or connects until buscarHubs or conectar
     * is called.
     */
    public EssentialBleManager(Context context, BleListener listener) {
        this.context = context;
        this.listener = listener;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void setListener(BleListener listener) { this.listener = listener; }

    /**
     * Every callback is posted to the main looper. Every callback except onDispositivoEncontrado
     * receives the device address as its first argument, even where that argument is named
     * hubName.
     */
    public interface BleListener {
        void onDispositivoEncontrado(String nombre, String address);
        void onConectado(String hubName);
        void onDesconectado(String hubName);
        void onPuertoDetectado(String hubName, int port, String typeName);
        void onPuertoDesconectado(String hubName, int port);
        void onValorSensorCambiado(String hubName, int port, int rawValue);
        /**
         * direccion is 0 when the hub is level, or 1 to 4 for the dominant axis and its sign.
         * angulo is the absolute number of degrees on that axis, or 0 when level.
         */
        void onInclinacionHub(String hubName, int direccion, int angulo);
    }

    /**
     * Starts a low-latency scan with no filters and a report delay of 0, so each advertisement
     * reaches scanCallback as it arrives. detenerBusqueda is scheduled for 6 seconds later. If
     * Bluetooth is missing or off, or there is no LE scanner, the method returns without scanning.
     */
    @SuppressLint("MissingPermission")
    public void buscarHubs() {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) return;
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) return;
        buscando = true;
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0L)
                .build();
        // If the overload with settings throws, the plain startScan is tried with the default
        // settings.
        try {
            scanner.startScan(null, settings, scanCallback);
        } catch (Exception e) {
            scanner.startScan(scanCallback);
        }
        new Handler(Looper.getMainLooper()).postDelayed(this::detenerBusqueda, 6000L);
    }

    /**
     * Acts only while buscando is true, so calling it twice is harmless. Any failure of stopScan
     * is ignored.
     */
    @SuppressLint("MissingPermission")
    public void detenerBusqueda() {
        if (buscando && scanner != null) {
            buscando = false;
            try { scanner.stopScan(scanCallback); } catch (Exception ignored) {}
        }
    }

    /**
     * Stops the scan first, then opens a GATT client with autoConnect false. Results arrive in
     * gattCallback, and gattConectado is updated again once the connection is up.
     */
    @SuppressLint("MissingPermission")
    public void conectar(String address) {
        detenerBusqueda();
        gattConectado = bluetoothAdapter.getRemoteDevice(address).connectGatt(context, false, gattCallback);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            String upName = name != null ? name.toUpperCase() : "";

            // Any name containing SPIKE, in any case, counts as a hub. Otherwise the text of the
            // advertised service UUID list is checked for 1623, the digits that open the LWP3
            // service UUID.
            boolean isEssential = upName.contains("ESSENTIAL") || upName.contains("SPIKE PRIME") || upName.contains("SPIKE");
            if (!isEssential && result.getScanRecord() != null && result.getScanRecord().getServiceUuids() != null) {
                if (result.getScanRecord().getServiceUuids().toString().toLowerCase().contains("1623")) {
                    isEssential = true;
                }
            }

            // A device with no name is labelled with the last five characters of its address,
            // which are its last two octets and the colon between them. Results are not
            // de-duplicated here, so the listener hears about a device once for each
            // advertisement.
            if (isEssential) {
                // Si Android nos da un nombre vacío, fabricamos uno legible con los últimos numeritos de su dirección Mac
                final String visibleName = (name == null || name.trim().isEmpty())
                        ? "SPIKE Essential (" + device.getAddress().substring(Math.max(0, device.getAddress().length() - 5)) + ")"
                        : name;

                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) {
                        listener.onDispositivoEncontrado(visibleName, device.getAddress());
                    }
                });
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            final String addr = gatt.getDevice().getAddress();
            // On connect, the port, data and information maps, the light port and the virtual-port
            // state are all reset under this object's lock. The distance filter is reset too, and
            // the log clock restarts. onConectado is posted before service discovery starts.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                gattConectado = gatt;
                synchronized (EssentialBleManager.this) {
                    puertosIo.clear();
                    sucesos.clear();
                    datosPorPuerto.clear();
                    cuentaPorPuerto.clear();
                    infoDispositivo.clear();
                    puertoLedHub = -1;
                    olvidarPuertosVirtuales();
                    Arrays.fill(ultimoMmDistancia, Integer.MIN_VALUE);
                    instanteConexionMs = SystemClock.elapsedRealtime();
                }
                new Handler(Looper.getMainLooper()).post(() -> { if (listener != null) listener.onConectado(addr); });
                gatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // On disconnect, clearing the GATT and the characteristic stops the writer, and
                // the queue and the virtual ports are discarded. The GATT is closed before the
                // listener is told.
                gattConectado = null;
                charLwp3 = null;
                colaEnvio.clear();
                enviandoComando = false;
                olvidarPuertosVirtuales();
                gatt.close();
                new Handler(Looper.getMainLooper()).post(() -> { if (listener != null) listener.onDesconectado(addr); });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Notifications need both the local setCharacteristicNotification call and the remote
            // descriptor write. If the service or the characteristic is missing, the method
            // returns before charLwp3 is usable, so no command is ever written on this connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService service = gatt.getService(UUID_SERVICIO_LWP3);
                if (service == null) {
                    Log.e(TAG, "❌ Servicio LWP3 no encontrado");
                    return;
                }
                charLwp3 = service.getCharacteristic(UUID_CHAR_LWP3);
                if (charLwp3 == null) {
                    Log.e(TAG, "❌ Característica LWP3 no encontrada");
                    return;
                }
                gatt.setCharacteristicNotification(charLwp3, true);
                BluetoothGattDescriptor descriptor = charLwp3.getDescriptor(UUID_DESCRIPTOR_2902);
                if (descriptor != null) {
                    // Android 13 added a writeDescriptor overload that takes the value. Older
                    // releases set the value on the descriptor first.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Runs once the descriptor write succeeds: it subscribes to tilt, then 100 ms later
            // runs the sensor setup again for every port already recorded. A failed descriptor
            // write stops the setup here.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "🔔 Notificaciones LWP3 activadas con éxito");
                activarInclinacionInterna();
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    for (Map.Entry<Integer, Integer> entry : puertosPendientesConfiguracion.entrySet()) {
                        configurarModoSensor(entry.getKey(), entry.getValue());
                    }
                }, 100L);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Frames shorter than three bytes have no message type at byte 2 and are dropped.
            byte[] value = characteristic.getValue();
            if (value != null && value.length >= 3) {
                procesarTramaLwp3(gatt.getDevice().getAddress(), value);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Frees the writer and sends the next queued command. With WRITE_TYPE_NO_RESPONSE, the
            // 45 ms timer in procesarSiguienteEnvio also frees the writer.
            enviandoComando = false;
            procesarSiguienteEnvio();
        }
    };

    // =========================================================================
    // --- PARSEADOR CENTRALIZADO DE TRAMAS LWP3 (CON IMPRESIÓN HEXADECIMAL) ---
    // =========================================================================
    private void procesarTramaLwp3(String address, byte[] trama) {
        // LWP3 frames begin with a length byte and a hub id, so the message type is at byte 2 and,
        // for port messages, the port is at byte 3.
        if (trama == null || trama.length < 3) return;

        int msgType = trama[2] & 0xFF;

        // Value frames are hex-logged, except frames from the tilt port.
        if (msgType == MSG_PORT_VALUE_SINGLE) {
            int port = trama[3] & 0xFF;
            if (port != PUERTO_IMU_ORIENTATION) {
                StringBuilder sb = new StringBuilder();
                for (byte b : trama) sb.append(String.format("%02X ", b));
                Log.d(TAG, "📥 DATO ENTRADA PUERTO " + port + " -> " + sb.toString().trim());
            }
        }

        // Every frame is recorded for diagnostics before any branch below can return.
        registrarRespuestaHub(msgType, trama);

        // In an attach frame, byte 4 is the event: 0x00 is detached, 0x01 is attached, and 0x02 is
        // a virtual port attached.
        if (msgType == MSG_HUB_ATTACHED_IO && trama.length >= 5) {
            int port = trama[3] & 0xFF;
            int event = trama[4] & 0xFF;
            registrarIo(port, event, trama);
            // A virtual-port attach is handled entirely by alCrearseUnPuertoVirtual and never
            // reaches the value parser.
            if (event == 0x02) {
                alCrearseUnPuertoVirtual(trama);
                return;
            }
            // A detach of a port above 0x01 removes any virtual port with that id. A detach of A
            // or B drops the pairs that use it and its recorded type before the listener is told,
            // so later frames from that port are no longer decoded as distance.
            if (event == 0x00) {
                if (port > 0x01) alDesaparecerUnPuertoVirtual(port);
                if (port == 0x00 || port == 0x01) {
                    olvidarPuertosVirtualesCon(port);
                    puertosPendientesConfiguracion.remove(port);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (listener != null) listener.onPuertoDesconectado(address, port);
                    });
                }
            } else if (event == 0x01 && trama.length >= 7) {
                // The device type is a little-endian 16-bit value in bytes 5 and 6. For example,
                // bytes 3E 00 give 0x003E, the distance sensor.
                int ioType = (trama[5] & 0xFF) | ((trama[6] & 0xFF) << 8);

                // Ports 0x5F to 0x63 belong to the hub itself. Only the orientation device leads
                // to a subscription, and none of these ports reaches the external-port handling.
                if (port >= 0x5F && port <= 0x63) {
                    if (port == PUERTO_IMU_ORIENTATION || ioType == DEV_INTERNAL_ORIENTATION) {
                        Log.d(TAG, "🟢 IMU Orientación detectada en Puerto " + port + " -> Suscribiendo");
                        activarInclinacionInterna();
                    }
                    return;
                }

                // Only A and B are treated as external. The type is stored before the setup, so
                // value frames from the port are decoded by that type. A second motor of the same
                // kind triggers the pair request.
                if (port == 0x00 || port == 0x01) {
                    String modeName = parsearTipoDispositivo(ioType);
                    Log.d(TAG, "🟢 Periférico externo -> Puerto: " + (port == 0x00 ? "A" : "B") + " Tipo: " + modeName);
                    puertosPendientesConfiguracion.put(port, ioType);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (listener != null) listener.onPuertoDetectado(address, port, modeName);
                    });
                    configurarModoSensor(port, ioType);
                    crearPuertoDobleSiHayDosMotoresIguales();
                }
            }
        }

        // Value frames are interpreted last, after the diagnostic record and the attach handling.
        if (msgType == MSG_PORT_VALUE_SINGLE && trama.length >= 4) {
            int port = trama[3] & 0xFF;
            interpretarValorSensor(address, port, trama);
        }
    }

    /**
     * Records what each hub reply says, for getDiagnostico, and passes errors on to
     * alRecibirErrorDelHub. It runs under this object's lock. Frames of other types, or too short
     * for their branch, are ignored.
     */
    private synchronized void registrarRespuestaHub(int tipo, byte[] t) {
        if (tipo == MSG_PORT_VALUE_SINGLE && t.length >= 4) {
            int port = t[3] & 0xFF;
            if (port == PUERTO_IMU_ORIENTATION) return;
            // The first value frame from a port gives n = 1, and the stored text ends with
            // "(mensajes recibidos: 1)". Each later frame replaces the text and adds one to the
            // count.
            int n = (cuentaPorPuerto.containsKey(port) ? cuentaPorPuerto.get(port) : 0) + 1;
            cuentaPorPuerto.put(port, n);
            datosPorPuerto.put(port, bytesHexCorto(t) + "   (mensajes recibidos: " + n + ")");
        } else if (tipo == 0x05 && t.length >= 5) {
            anotarSuceso("← ERROR del hub a la orden 0x" + Integer.toHexString(t[3] & 0xFF)
                    + ": código 0x" + Integer.toHexString(t[4] & 0xFF) + " " + nombreErrorLwp3(t[4] & 0xFF));
            alRecibirErrorDelHub(t[3] & 0xFF, t[4] & 0xFF);
        } else if (tipo == 0x47 && t.length >= 4) {
            anotarSuceso("← formato de entrada confirmado: " + bytesHexCorto(t));
        } else if (tipo == 0x82 && t.length >= 5) {
            Integer pid = puertosPendientesConfiguracion.get(t[3] & 0xFF);
            // For a port recorded as a distance sensor, a reply whose low nibble is not 0x0A is
            // logged. Replies from other ports are not recorded.
            if (pid != null && pid == DEV_SPIKE_ULTRASONIC && (t[4] & 0x0F) != 0x0A) {
                anotarSuceso("← respuesta rara a una orden del puerto " + (t[3] & 0xFF)
                        + ": estado 0x" + Integer.toHexString(t[4] & 0xFF));
            }
        } else if (tipo == 0x43 && t.length >= 5) {
            int port = t[3] & 0xFF;
            int tipoInformacion = t[4] & 0xFF;
            // Keys are text, so the TreeMap orders entries by their string, not by port number.
            infoDispositivo.put("puerto " + port + ", información 0x" + Integer.toHexString(tipoInformacion), bytesHexCorto(t));
        } else if (tipo == 0x44 && t.length >= 6) {
            String nombres = "";
            // When byte 5 is 0x00, the bytes from byte 6 are read as a name up to the first zero
            // byte, keeping printable ASCII only.
            if ((t[5] & 0xFF) == 0x00) {
                StringBuilder sb = new StringBuilder();
                for (int i = 6; i < t.length; i++) {
                    if (t[i] == 0x00) break;
                    char c = (char) (t[i] & 0xFF);
                    if (c >= 0x20 && c < 0x7F) sb.append(c);
                }
                nombres = "  \"" + sb + "\"";
            }
            infoDispositivo.put("puerto " + (t[3] & 0xFF) + ", modo " + (t[4] & 0xFF)
                    + ", información 0x" + Integer.toHexString(t[5] & 0xFF), bytesHexCorto(t) + nombres);
        }
    }

    /** Los 24 primeros bytes de la trama, para el diario. */
    private static String bytesHexCorto(byte[] t) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < t.length && i < 24; i++) sb.append(String.format("%02X ", t[i]));
        return sb.toString().trim();
    }

    // =========================================================================
    // --- DIARIO DE LO QUE HACE EL HUB ---
    // =========================================================================
    private synchronized void registrarIo(int port, int event, byte[] t) {
        // Keeps puertosIo equal to the ports the hub has announced. A detach is logged only if the
        // port was known, so repeated detaches add no events.
        if (event == 0x00) {
            if (puertosIo.remove(port) != null) anotarSuceso("puerto " + etiquetaIo(port) + " se desconecta");
        } else if (event == 0x01 && t.length >= 7) {
            int ioType = (t[5] & 0xFF) | ((t[6] & 0xFF) << 8);
            puertosIo.put(port, ioType);
            // Device type 0x17 marks the hub light. setColorLedHub then writes to this port only.
            if (ioType == 0x0017) puertoLedHub = port;
            anotarSuceso("puerto " + etiquetaIo(port) + ": " + nombreIo(ioType));
        }
    }

    /**
     * A and B get letters, and any other port gets hex and decimal. For example, port 0x32 gives
     * "0x32 (50)".
     */
    private static String etiquetaIo(int port) {
        if (port == 0x00) return "A";
        if (port == 0x01) return "B";
        return "0x" + Integer.toHexString(port) + " (" + port + ")";
    }

    private static String nombreIo(int ioType) {
        String n = "0x" + Integer.toHexString(ioType);
        switch (ioType) {
            case DEV_INTERNAL_ORIENTATION: return n + " inclinación del hub";
            case DEV_INTERNAL_GESTURE: return n + " gestos del hub";
            case DEV_SPIKE_ULTRASONIC: return n + " sensor de distancia";
            case DEV_SPIKE_COLOR_SENSOR: return n + " sensor de color";
            case DEV_SPIKE_LIGHT_MATRIX: return n + " matriz 3x3";
            case DEV_SPIKE_MOTOR_SMALL: return n + " motor pequeño";
            case DEV_SPIKE_MOTOR_MEDIUM: return n + " motor mediano";
            case 0x17: return n + " luz del hub";
            case 0x14: return n + " voltaje";
            case 0x15: return n + " corriente";
            default:   return n;
        }
    }

    /**
     * Timestamps are seconds since the last connection, with one decimal. Before the first
     * connection the start time is 0, so times count from boot. Only the 40 newest entries are
     * kept.
     */
    private synchronized void anotarSuceso(String texto) {
        sucesos.addLast(String.format(Locale.US, "[%6.1f s] %s", (SystemClock.elapsedRealtime()
                - instanteConexionMs) / 1000.0, texto));
        while (sucesos.size() > 40) sucesos.removeFirst();
    }

    /** El texto de diagnóstico: lo que anuncia el hub, los últimos datos recibidos y los últimos sucesos. */
    public synchronized String getDiagnostico() {
        // Builds the report under the same lock that the recorders use, so a frame is not
        // half-written into it. The light port is volatile and is read outside that lock.
        StringBuilder sb = new StringBuilder();
        sb.append("Dispositivos que anuncia el hub (puerto: tipo):\n");
        if (puertosIo.isEmpty()) sb.append("  (ninguno todavía)\n");
        for (Map.Entry<Integer, Integer> e : puertosIo.entrySet()) {
            sb.append("  ").append(etiquetaIo(e.getKey())).append(": ").append(nombreIo(e.getValue())).append('\n');
        }

        sb.append("\nÚltimo dato crudo recibido de cada puerto:\n");
        if (datosPorPuerto.isEmpty()) {
            sb.append("  (ninguno: el hub no ha enviado datos de sensores)\n");
        }
        for (Map.Entry<Integer, String> e : datosPorPuerto.entrySet()) {
            sb.append("  ").append(etiquetaIo(e.getKey())).append(": ").append(e.getValue()).append('\n');
        }

        if (!infoDispositivo.isEmpty()) {
            sb.append("\nLo que cuenta el propio sensor de distancia sobre sí mismo:\n");
            for (Map.Entry<String, String> e : infoDispositivo.entrySet()) {
                sb.append("  ").append(e.getKey()).append(": ").append(e.getValue()).append('\n');
            }
        }

        sb.append("\nLuz del hub: ");
        if (puertoLedHub >= 0) {
            sb.append(etiquetaIo(puertoLedHub)).append(" (descubierto)\n");
        } else {
            // With no announced light port, setColorLedHub writes to both of these ports.
            sb.append("no anunciado; se prueban 0x32 (50) y 0x34 (52)\n");
        }

        sb.append("\nÚltimos sucesos:\n");
        if (sucesos.isEmpty()) sb.append("  (ninguno)\n");
        for (String s : sucesos) sb.append("  ").append(s).append('\n');
        return sb.toString();
    }

    /**
     * Gives the name passed to onPuertoDetectado. An unknown type appears as its hex id.
     */
    private String parsearTipoDispositivo(int id) {
        switch (id) {
            case DEV_SPIKE_COLOR_SENSOR: return "Sensor Color";
            case DEV_SPIKE_ULTRASONIC:   return "Sensor Distancia";
            case DEV_SPIKE_MOTOR_SMALL:  return "Motor Essential";
            case DEV_SPIKE_MOTOR_MEDIUM: return "Motor Essential Mediano";
            case DEV_SPIKE_LIGHT_MATRIX: return "Matriz LED";
            default:
                return "Dispositivo (0x" + Integer.toHexString(id) + ")";
        }
    }

    /**
     * May run more than once: after the notification setup and again when the orientation device
     * attaches. encolarComando drops any setup for the same port and mode that is still queued.
     */
    public void activarInclinacionInterna() {
        Log.d(TAG, "📡 Suscribiendo a Orientación del Hub en Puerto 99 (0x63)...");
        encolarComando(new byte[]{0x0A, 0x00, MSG_PORT_INPUT_SETUP, PUERTO_IMU_ORIENTATION, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01});
    }

    /**
     * A colour sensor gets a write to its lights and then mode 0 input. A distance sensor gets
     * mode 0 input and a batch of information requests. Any other type, motors included, gets no
     * setup here.
     */
    private void configurarModoSensor(int port, int deviceId) {
        if (deviceId == DEV_SPIKE_COLOR_SENSOR) {
            byte p = (byte) port;
            // Sub-command 0x51 in mode 0x03 with three values of 50, which the log describes as
            // the emitters at 50%.
            byte[] prep = {0x0A, 0x00, MSG_PORT_OUTPUT_COMMAND, p, 0x11, 0x51, 0x03, 50, 50, 50};
            Log.d(TAG, "💡 [LUZ SENSOR COLOR] Ajustando emisores al 50% en Puerto " + port);
            encolarComando(prep);

            byte[] setupColor = {0x0A, 0x00, MSG_PORT_INPUT_SETUP, p, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01};
            Log.d(TAG, "🎨 [SENSOR COLOR] Modo color (0) con notificaciones en Puerto " + port);
            encolarComando(setupColor);
        } else if (deviceId == DEV_SPIKE_ULTRASONIC) {
            anotarSuceso("→ pido la distancia (modo 0) al sensor del puerto " + port);
            encolarComando(new byte[]{0x0A, 0x00, MSG_PORT_INPUT_SETUP, (byte) port, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01});
            pedirInformacionSensor(port);
        }
    }

    /**
     * Queues six requests: two of type 0x21 for the port, then two of type 0x22 for each of modes
     * 0 and 5. The hub's replies of types 0x43 and 0x44 are stored in infoDispositivo by
     * registrarRespuestaHub.
     */
    private void pedirInformacionSensor(int port) {
        byte p = (byte) port;
        encolarComando(new byte[]{0x05, 0x00, 0x21, p, 0x01});
        encolarComando(new byte[]{0x05, 0x00, 0x21, p, 0x02});
        for (int mode : new int[]{0, 5}) {
            byte m = (byte) mode;
            encolarComando(new byte[]{0x06, 0x00, 0x22, p, m, 0x00});
            encolarComando(new byte[]{0x06, 0x00, 0x22, p, m, (byte) 0x80});
        }
    }

    /**
     * Decodes a value frame by port. The tilt port comes first, then the distance sensor if that
     * is the port's recorded type. Anything else, including a port with no recorded type, is read
     * as a colour index.
     */
    private void interpretarValorSensor(String address, int port, byte[] trama) {
        if (trama == null || trama.length <= 4) return;

        if (port == PUERTO_IMU_ORIENTATION) {
            int orientacionCalculada = 0;
            int anguloAbsoluto = 0;

            if (trama.length >= 10) {
                // Bytes 6 to 9 hold two little-endian signed 16-bit angles. The high byte is not
                // masked, so its sign carries into the short.
                short x = (short) ((trama[6] & 0xFF) | (trama[7] << 8));
                short y = (short) ((trama[8] & 0xFF) | (trama[9] << 8));

                // Brings any angle into -180..179. For example, 370 gives (10 + 540) % 360 - 180 =
                // 10, and -190 gives (-190 + 540) % 360 - 180 = 170.
                int xGrados = ((x % 360) + 540) % 360 - 180;
                int yGrados = ((y % 360) + 540) % 360 - 180;

                // UMBRAL DE INCLINACIÓN (dejamos 10 grados para que no vibre de más)
                int umbral = 10;

                // The axis with the larger magnitude wins, and ties go to x. For example, x = 25
                // and y = -12 give direction 1 at 25 degrees, while x = 5 and y = -15 give
                // direction 4 at 15 degrees. If both are under 10, the hub is level.
                if (Math.abs(xGrados) < umbral && Math.abs(yGrados) < umbral) {
                    orientacionCalculada = 0;
                    anguloAbsoluto = 0;
                } else {
                    if (Math.abs(xGrados) >= Math.abs(yGrados)) {
                        orientacionCalculada = (xGrados > 0) ? 1 : 3;
                        anguloAbsoluto = Math.abs(xGrados);
                    } else {
                        orientacionCalculada = (yGrados > 0) ? 2 : 4;
                        anguloAbsoluto = Math.abs(yGrados);
                    }
                }
            }
            // A frame shorter than ten bytes is reported as level (0, 0).
            final int fRot = orientacionCalculada;
            final int fGrado = anguloAbsoluto;

            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener != null) {
                    listener.onInclinacionHub(address, fRot, fGrado);
                }
            });
            return;
        }

        Integer typeId = puertosPendientesConfiguracion.get(port);

        // Only frames of exactly six bytes are decoded. The distance is the little-endian 16-bit
        // value in bytes 4 and 5, and any value above 2000 is reported as -1.
        if (typeId != null && typeId == DEV_SPIKE_ULTRASONIC) {
            if (trama.length == 6) {
                int rawBytes = (trama[4] & 0xFF) | ((trama[5] & 0xFF) << 8);
                int valorFinalMostrado = (rawBytes > 2000) ? -1 : rawBytes;
                long ahora = System.currentTimeMillis();
                // A reading within 10 of the last one passed on is dropped if less than 250 ms has
                // passed. For example, 503 after 500 is dropped at 100 ms but passed on at 300 ms,
                // while 520 is passed on at once.
                if (Math.abs(valorFinalMostrado - ultimoMmDistancia[port]) < 10
                        && (ahora - ultimoTiempoDistanciaMs[port]) <= 250) {
                    return;
                }

                ultimoMmDistancia[port] = valorFinalMostrado;
                ultimoTiempoDistanciaMs[port] = ahora;


                new Handler(Looper.getMainLooper()).post(() -> { if (listener != null) listener.onValorSensorCambiado(address, port, valorFinalMostrado); });
            }
        } else {
            // The colour is byte 4, and any value above 10 becomes 0.
            int colorCrudo = trama[4] & 0xFF;
            int colorFinal = colorCrudo;
            if (colorFinal < 0 || colorFinal > 10) colorFinal = 0;
            long ahora = System.currentTimeMillis();
            // The same colour on the same port within 150 ms is dropped. A different colour is
            // always passed on.
            if (colorFinal == ultimoColorDespachado[port] && (ahora - ultimoTiempoMuestraMs[port]) <= 150) {
                return;
            }

            ultimoColorDespachado[port] = colorFinal;
            ultimoTiempoMuestraMs[port] = ahora;

            Log.d(TAG, "🎯 COLOR ENVIADO AL CANVAS -> Puerto " + port + ": " + colorFinal + " (Raw: " + colorCrudo + ")");

            final int finalColor = colorFinal;
            new Handler(Looper.getMainLooper()).post(() -> { if (listener != null) listener.onValorSensorCambiado(address, port, finalColor); });
        }
    }

    /**
     * Direct power, clamped to -100..100 and sent as a signed byte. For example, -30 becomes 226,
     * the byte 0xE2. The order replaces any motor order still queued for the same port.
     */
    public void setPotenciaMotor(int port, int potencia) {
        int p = Math.max(-100, Math.min(100, potencia));
        byte bVal = p < 0 ? (byte) (p + 256) : (byte) p;
        // Orden 0x81 sub-0x51: potencia directa (sin autorregular).
        byte[] msg = new byte[]{0x08, 0x00, MSG_PORT_OUTPUT_COMMAND, (byte) port, 0x11, 0x51, 0x00, bVal};
        Log.d(TAG, "⚡ Motor puerto " + (port == 0x00 ? "A" : "B") + " -> Potencia: " + p);
        encolarComando(msg);
    }


    /** ¿Probamos a usar el control del motor en todas sus variantes? */
    public boolean ordenesAvanzadas() { return MOTORES_REGULADOS && !sinOrdenesAvanzadas; }

    // =========================================================================
    // --- ÓRDENES DE MOVIMIENTO ---
    // =========================================================================

    /** Limita la velocidad/potencia al rango válido del hub, -100 (atrás) .. 100 (adelante). */
    private static int limitar(int velocidad) {
        return Math.max(-POTENCIA_MAXIMA, Math.min(POTENCIA_MAXIMA, velocidad));
    }

    /** La clave de una pareja de puertos, la misma sea cual sea el orden. */
    private static int clavePareja(int a, int b) {
        // Puts the lower port in the high byte, so either order gives the same key. For example,
        // (1, 0) and (0, 1) both give (0 << 8) | 1 = 1.
        return (Math.min(a,  b) << 8) | Math.max(a, b);
    }

    /**
     * Mueve UN motor a una velocidad que se MANTIENE (en %): sin pararse hasta que se ponga
     * otra. Es la velocidad "regulada". Si la velocidad es 0, el motor se suelta.
     */
    public void setVelocidadMotor(int port, int velocidad) {
        // A speed of zero, or a hub that has rejected regulated orders, falls back to direct
        // power. Otherwise a speed order is sent, which the motor keeps until another order
        // replaces it.
        int v = limitar(velocidad);
        if (v == 0 || !ordenesAvanzadas()) { setPotenciaMotor(port, v); return; }
        Log.d(TAG, "⚡ Motor puerto " + (port == 0x00 ? "A" : "B") + " -> Velocidad regulada: " + v);
        encolarComando(comandoVelocidad(port, v));
    }

    /**
     * Gira UN motor una duración de GRADOS/TICKS a cierta velocidad y se planta solo.
     */
    public void moverMotor(int port, int velocidad, int ticks) {
        // The checks run in order. Zero stops the motor. No ticks means continuous speed. Without
        // regulated orders the move is timed. Otherwise the motor turns an exact number of degrees
        // and then brakes.
        int v = limitar(velocidad);
        if (v == 0)     { setPotenciaMotor(port, 0); return; }
        if (ticks <= 0) { setVelocidadMotor(port, v); return; }
        if (!ordenesAvanzadas()) { giroPorTiempo(port, v, ticks); return; }
        Log.d(TAG, "⚡ Motor puerto " + (port == 0x00 ? "A" : "B") + " -> " + v + " durante " + ticks + " grados");
        encolarComando(comandoGrados(port, v, ticks));
    }

    /**
     * Mueve UNA PAREJA de motores. Si el hub creó su puerto doble, los dos giran sincronizados con una
     * sola orden; si no, se pide primero ese puerto doble y solo si el hub no lo crea en un tiempo
     * prudencial se mueven los motores por separado: que ante un firmware desconocido las ruedas
     * giren de uno en uno es feo, pero que no se muevan nunca no es util.
     */
    public void moverPareja(int puertoA, int velA, int puertoB, int velB, int grados) {
        // Passing the same port twice does nothing. If either speed is zero, both motors are moved
        // separately, and moverMotor turns a zero speed into a stop for that motor.
        int a = limitar(velA), b = limitar(velB);
        if (puertoA == puertoB) return;
        Runnable porSeparado = () -> { moverMotor(puertoA, a, grados); moverMotor(puertoB, b, grados); };
        if (a == 0 || b == 0 || !ordenesAvanzadas() || sinOrdenesDobles) { porSeparado.run(); return; }
        conPuertoDoble(puertoA, puertoB, () -> {
            PuertoVirtual doble = puertoDobleDe(puertoA, puertoB);
            if (doble == null) { porSeparado.run(); return; }
            // The hub fixes the order of the two motors inside the virtual port, so the speeds are
            // reordered to match it. For example, with the hub listing A first, a call with B at
            // 30 and A at 50 sends 50 and then 30.
            boolean primeroEsA = doble.primero == puertoA;
            int velDelPrimero = primeroEsA ? a : b;
            int velDelSegundo = primeroEsA ? b : a;
            Log.d(TAG, "⚡ Pareja " + puertoA + "+" + puertoB + " (puerto doble 0x"
                    + Integer.toHexString(doble.id) + ") -> " + a + " / " + b
                    + (grados > 0 ? " durante " + grados + " grados" : ""));
            // A positive degree count sends the synchronized degrees order. Otherwise the paired
            // speed order is sent, and it runs until replaced.
            encolarComando(grados > 0
                    ? comandoGradosDoble(doble.id, velDelPrimero, velDelSegundo, grados)
                    : comandoVelocidadDoble(doble.id, velDelPrimero, velDelSegundo));
        }, porSeparado);
    }

    /** Para los dos motores (y suelta el puerto doble si lo hubiera). */
    public void soltarPareja(int puertoA, int puertoB) {
        // When a usable virtual port exists, one zero-power double order stops both motors.
        // Otherwise each motor gets zero direct power. This method never waits for a virtual port
        // to be created.
        PuertoVirtual doble = puertoDobleDe(puertoA, puertoB);
        if (doble != null && ordenesAvanzadas() && !sinOrdenesDobles) {
            encolarComando(new byte[]{0x08, 0x00, MSG_PORT_OUTPUT_COMMAND, (byte) doble.id, 0x11, SUB_POTENCIA_DOBLE, 0x00, 0x00});
            return;
        }
        setPotenciaMotor(puertoA, 0);
        setPotenciaMotor(puertoB, 0);
    }

    /** Respaldo para firmware sin control de motor: giro por encendido/apagado con tiempo. */
    private void giroPorTiempo(int port, int velocidad, int grados) {
        // For example, 360 degrees at speed 50 gives 360 / 360 × 1000 × (100 / 50) = 2000 ms.
        // Speeds below 5 are treated as 5, and the wait is at least 50 ms. The delayed stop is
        // sent whatever the port has been told in the meantime.
        setPotenciaMotor(port, velocidad);
        long ms = (long) (grados / 360.0 * MS_POR_VUELTA_AL_100
                * ((double) POTENCIA_MAXIMA / Math.max(5, Math.abs(velocidad))));
        new Handler(Looper.getMainLooper()).postDelayed(() -> setPotenciaMotor(port, 0), Math.max(50L, ms));
    }

    /**
     * Nine bytes, with the length byte first: the speed as a signed byte, the maximum power of 100
     * and a trailing 0x00.
     */
    private static byte[] comandoVelocidad(int port, int velocidad) {
        return new byte[]{0x09, 0x00, MSG_PORT_OUTPUT_COMMAND, (byte) port, 0x11, SUB_VELOCIDAD, (byte) velocidad,
                POTENCIA_MAXIMA, 0x00};
    }

    /**
     * Ten bytes: one speed for each motor, in the virtual port's order, then the maximum power and
     * a trailing 0x00.
     */
    private static byte[] comandoVelocidadDoble(int idDoble, int velIzq, int velDer) {
        return new byte[]{0x0A, 0x00, MSG_PORT_OUTPUT_COMMAND, (byte) idDoble, 0x11, SUB_VELOCIDAD_DOBLE,
                (byte) velIzq, (byte) velDer, POTENCIA_MAXIMA, 0x00};
    }

    /**
     * Degrees are clamped to 1..2,000,000 and written little-endian in bytes 6 to 9. For example,
     * 720 becomes D0 02 00 00. Then come the speed, the maximum power, the FINAL_FRENADO end state
     * and a trailing byte, 14 in all.
     */
    private static byte[] comandoGrados(int port, int velocidad, int grados) {
        int g = Math.max(1, Math.min(2_000_000, grados));
        return new byte[]{0x0E, 0x00, MSG_PORT_OUTPUT_COMMAND, (byte) port, 0x11, SUB_GRADOS,
                (byte) g, (byte) (g >> 8), (byte) (g >> 16), (byte) (g >> 24), (byte) velocidad,
                POTENCIA_MAXIMA, FINAL_FRENADO, 0x00};
    }

    /**
     * Same layout as comandoGrados, with one extra speed byte, so the length byte is 0x0F (15).
     */
    private static byte[] comandoGradosDoble(int idDoble, int velIzq, int velDer, int grados) {
        int g = Math.max(1, Math.min(2_000_000, grados));
        return new byte[]{0x0F, 0x00, MSG_PORT_OUTPUT_COMMAND, (byte) idDoble, 0x11, SUB_GRADOS_DOBLE,
                (byte) g, (byte) (g >> 8), (byte) (g >> 16), (byte) (g >> 24), (byte) velIzq,
                (byte) velDer, POTENCIA_MAXIMA, FINAL_FRENADO, 0x00};
    }

    /** ¿Es una orden de MOVIMIENTO (de esas en que una nueva sustituye a la pendiente del mismo puerto)? */
    private static boolean esOrdenDeMotor(byte[] msg) {
        // Decides which queued orders a new one replaces, with the sub-command at byte 5. A 0x51
        // write counts only when byte 6 is 0x00, which matches setPotenciaMotor and also
        // setColorLedHub's writes, so a new light write replaces a light write still queued for
        // the same port.
        if (msg == null || msg.length < 7 || msg[2] != MSG_PORT_OUTPUT_COMMAND) return false;
        switch (msg[5]) {
            case 0x01:
            case SUB_POTENCIA_DOBLE:
            case SUB_VELOCIDAD_DOBLE:
            case SUB_GRADOS_DOBLE:
            case SUB_VELOCIDAD:
            case SUB_GRADOS:
                return true;
            case 0x51:
                return msg[6] == 0x00;    // la potencia a pelo de la prueba de motores
            default:
                return false;
        }
    }

    /**
     * QUÉ FAMILIA de orden es, en lo que aprendemos a recelar:
     * <ul>
     *   <li>2 = la orden de dos motores a la vez;</li>
     *   <li>1 = la velocidad regulada de un solo motor.</li>
     * </ul>
     * La potencia de toda la vida no está en la lista: esa no puede tumbarse.
     */
    private static int tipoAvanzado(byte[] msg) {
        // A zero-power double order returns 2 as well, so a rejection of soltarPareja's stop also
        // switches off pair orders.
        if (msg == null || msg.length < 6 || msg[2] != MSG_PORT_OUTPUT_COMMAND) return 0;
        switch (msg[5]) {
            case SUB_POTENCIA_DOBLE: return 2;
            case SUB_VELOCIDAD:
            case SUB_GRADOS:         return 1;
            case SUB_VELOCIDAD_DOBLE:
            case SUB_GRADOS_DOBLE:   return 2;
            default:                 return 0;
        }
    }

    /** Apunta qué se envió y cuándo, por si el hub responde con un rechazo. */
    private void marcarEnvio(byte[] msg) {
        // Called by the writer just before each write, so a rejection is matched to the most
        // recent command sent, not the most recent one queued.
        ultimoTipoAvanzado = tipoAvanzado(msg);
        ultimoEnvioMs = SystemClock.elapsedRealtime();
    }

    // -------------------------------------------------------------------------
    // PUERTOS VIRTUALES (PUERTOS DOBLE): 2 MOTORES, UN PUERTO.
    // -------------------------------------------------------------------------

    /**
     * ¿Hay ya un puerto doble utilizable para esta pareja de puertos?
     */
    public boolean hayPuertoDoble(int puertoA, int puertoB) {
        // False whenever regulated or paired orders have been switched off, even if the hub did
        // grant the port.
        return ordenesAvanzadas() && !sinOrdenesDobles && puertoDobleDe(puertoA, puertoB) != null;
    }

    private PuertoVirtual puertoDobleDe(int puertoA, int puertoB) {
        synchronized (puertosVirtuales) { return puertosVirtuales.get(clavePareja(puertoA, puertoB)); }
    }

    /**
     * Ejecuta "conPuerto" cuando ya hay un puerto doble para la pareja, o "sinPuerto" si el
     * hub ya no lo va a crear, o pasados ESPERA_PUERTO_DOBLE_MS sin noticia del hub.
     */
    private void conPuertoDoble(int puertoA, int puertoB, Runnable conPuerto, Runnable sinPuerto) {
        // The granted and refused sets are read under the lock, but the callbacks run outside it.
        int clave = clavePareja(puertoA, puertoB);
        boolean listo;
        boolean descartada;
        synchronized (puertosVirtuales) {
            listo = puertosVirtuales.containsKey(clave);
            descartada = parejasSinPuertoVirtual.contains(clave);
        }
        if (listo) { conPuerto.run(); return; }
        if (descartada) { sinPuerto.run(); return; }

        // The waiting move is registered before the request goes out, so a quick grant finds it.
        // The timer always calls ejecutar(false); the Espera flag makes that call do nothing when
        // the hub has already answered.
        Espera espera = new Espera(conPuerto, sinPuerto);
        synchronized (puertosVirtuales) {
            List<Espera> lista = esperasPuertoVirtual.get(clave);
            if (lista == null) { lista = new ArrayList<>(); esperasPuertoVirtual.put(clave, lista); }
            lista.add(espera);
        }
        pedirPuertoDoble(puertoA, puertoB);
        // The timeout is logged only while the move is still waiting.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!espera.hecho.get())
                anotarSuceso("el hub no respondió a tiempo con el puerto doble: muevo cada motor por separado");
            espera.ejecutar(false);
        }, ESPERA_PUERTO_DOBLE_MS);
    }

    /**
     * Le pide al hub un puerto doble para esa pareja. No repetimos la petición de una pareja
     * que ya tenemos o que ya se ha pedido.
     */
    private void pedirPuertoDoble(int puertoA, int puertoB) {
        // The lower port is always sent first. The request is skipped when the pair is already
        // granted or already requested.
        int lado0 = Math.min(puertoA, puertoB);
        int lado1 = Math.max(puertoA, puertoB);
        int clave = clavePareja(lado0, lado1);
        synchronized (puertosVirtuales) {
            if (puertosVirtuales.containsKey(clave) || !peticionesVirtuales.add(clave)) return;
        }
        // Only the latest request is remembered, so an error reply is attributed to it.
        ultimaPeticionVirtual = clave;
        anotarSuceso("→ pido al hub un puerto doble para los motores "
                + etiquetaIo(lado0) + " + " + etiquetaIo(lado1));
        // Six bytes: message 0x61, the byte 0x01, then the two ports.
        encolarComando(new byte[]{0x06, 0x00, MSG_VIRTUAL_PORT_SETUP, 0x01, (byte) lado0, (byte) lado1});
    }

    /**
     * Al configurarse dos motores idénticos en los puertos 0 y 1, pedimos la pareja por nuestra
     * cuenta, sin esperar a que lo pida el panel: que el PRIMER "adelante" ya gire las dos
     * ruedas, y no una sola mientras el hub crea el puerto doble.
     */
    private void crearPuertoDobleSiHayDosMotoresIguales() {
        // Acts only when A and B hold the same motor type, small or medium, and pair orders are
        // still allowed. The request is posted 400 ms later, and pedirPuertoDoble drops it if the
        // pair is already pending.
        Integer a = puertosPendientesConfiguracion.get(0x00);
        Integer b = puertosPendientesConfiguracion.get(0x01);
        if (a == null || b == null || !a.equals(b)) return;
        if (a != DEV_SPIKE_MOTOR_SMALL && a != DEV_SPIKE_MOTOR_MEDIUM) return;
        if (!ordenesAvanzadas() || sinOrdenesDobles) return;
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> pedirPuertoDoble(0x00, 0x01), 400L);
    }

    /** "virtual port attached": el hub confirma el puerto doble y nombra sus dos motores. */
    private void alCrearseUnPuertoVirtual(byte[] t) {
        // The virtual id is byte 3 and the two member ports are bytes 7 and 8, stored in the hub's
        // order. The pair is marked as requested and removed from the refused set, and then its
        // waiting moves run with the port.
        if (t.length < 9) return;
        int id = t[3] & 0xFF;
        int padre0 = t[7] & 0xFF;
        int padre1 = t[8] & 0xFF;
        int clave = clavePareja(padre0, padre1);
        synchronized (puertosVirtuales) {
            puertosVirtuales.put(clave, new PuertoVirtual(id, padre0, padre1));
            peticionesVirtuales.add(clave);
            parejasSinPuertoVirtual.remove(clave);
        }
        anotarSuceso("puerto doble 0x" + Integer.toHexString(id) + " listo: motores "
                + etiquetaIo(padre0) + " + " + etiquetaIo(padre1));
        liberarEsperas(clave, true);
    }

    /** "disconnected" de un puerto doble: se olvida. */
    private void alDesaparecerUnPuertoVirtual(int id) {
        // Matches by virtual id rather than by pair. Clearing the request lets the pair be asked
        // for again. Moves still waiting are left to their timeout.
        synchronized (puertosVirtuales) {
            Iterator<Map.Entry<Integer, PuertoVirtual>> it = puertosVirtuales.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, PuertoVirtual> e = it.next();
                if (e.getValue().id == id) {
                    peticionesVirtuales.remove(e.getKey());
                    it.remove();
                }
            }
        }
    }

    /** Un motor se desconectó: se olvidan los puertos doble de los que formaba parte. */
    private void olvidarPuertosVirtualesCon(int puerto) {
        // Any virtual port that has the motor as either member is removed, and its request is
        // cleared so the pair can be asked for again.
        synchronized (puertosVirtuales) {
            Iterator<Map.Entry<Integer, PuertoVirtual>> it = puertosVirtuales.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, PuertoVirtual> e = it.next();
                if (e.getValue().primero == puerto || e.getValue().segundo == puerto) {
                    peticionesVirtuales.remove(e.getKey());
                    it.remove();
                }
            }
        }
    }

    /** Al conectar o desconectar un hub se olvidan todos los puertos doble. */
    private void olvidarPuertosVirtuales() {
        // Waiting moves are removed from the map, but their timers still run, and each one then
        // takes the separate-motors path.
        synchronized (puertosVirtuales) {
            puertosVirtuales.clear();
            peticionesVirtuales.clear();
            parejasSinPuertoVirtual.clear();
            esperasPuertoVirtual.clear();
        }
        ultimaPeticionVirtual = -1;
    }

    /**
     * Takes the pair's waiting moves out under the lock and runs them on the main looper. A second
     * release for the same pair finds nothing.
     */
    private void liberarEsperas(int clave, boolean hayPuerto) {
        List<Espera> lista;
        synchronized (puertosVirtuales) { lista = esperasPuertoVirtual.remove(clave); }
        if (lista == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Espera e : lista) e.ejecutar(hayPuerto);
        });
    }

    /**
     * Cuando el hub rechaza una orden: si fue la petición de puerto doble, esa pareja se moverá
     * por separado; si fue una orden de motor avanzada recién enviada, se deja de usar esa
     * familia de órdenes y se recurre a otra vía.
     */
    private void alRecibirErrorDelHub(int tipo, int codigo) {
        // A refused virtual-port request is blamed on ultimaPeticionVirtual. If that pair has been
        // granted in the meantime, the error is ignored. Otherwise the pair is marked refused and
        // its waiting moves go separately.
        if (tipo == MSG_VIRTUAL_PORT_SETUP) {
            int clave = ultimaPeticionVirtual;
            if (clave < 0) return;
            synchronized (puertosVirtuales) {
                if (puertosVirtuales.containsKey(clave)) return;
                parejasSinPuertoVirtual.add(clave);
                peticionesVirtuales.remove(clave);
            }
            anotarSuceso("el hub no une estos dos motores en un puerto doble:"
                    + " se moverán por separado");
            liberarEsperas(clave, false);
            return;
        }

        // A motor rejection counts only for codes 0x05 or 0x06 on message 0x81 within 800 ms of
        // the latest write. The family of that write decides which flag is set. Plain power writes
        // are family 0 and set nothing.
        boolean rechazoDeUso = (codigo == 0x05 || codigo == 0x06);
        boolean juntoConUnEnvio = (SystemClock.elapsedRealtime() - ultimoEnvioMs) < 800L;

        if (tipo != 0x81 || !rechazoDeUso || !juntoConUnEnvio) return;

        if (ultimoTipoAvanzado == 2 && !sinOrdenesDobles) {
            sinOrdenesDobles = true;
            anotarSuceso("el hub no acepta las órdenes de dos motores a la vez:"
                    + " se envían por separado");
        } else if (ultimoTipoAvanzado == 1 && !sinOrdenesAvanzadas) {
            sinOrdenesAvanzadas = true;
            anotarSuceso("el hub no acepta la velocidad regulada:"
                    + " vuelvo a mover los motores con potencia");
        }
    }

    // =========================================================================
    // --- SALIDAS DE LUZ ---
    // =========================================================================

    public void setColorLedHub(int colorId) {
        // The colour is clamped to 0..10 and written with sub-command 0x51 in mode 0x00. It goes
        // to the announced light port, or to both 0x32 and 0x34 when none has been announced.
        int c = Math.max(0, Math.min(10, colorId));

        int[] puertos = puertoLedHub >= 0
                ? new int[]{puertoLedHub}
                : new int[]{0x32, 0x34};

        for (int p : puertos) {
            byte[] msg = {0x08, 0x00, MSG_PORT_OUTPUT_COMMAND, (byte) p, 0x11, 0x51, 0x00, (byte) (c & 0xFF)};
            encolarComando(msg);
        }
    }

    /**
     * Pone las luces del sensor de distancia a las intensidades pedidas, mandando la orden
     * 0x51 (escribir la salida del sensor) en modo 5 (las luces).
     */
    public void setLucesSensorDistancia(int port, int[] luces) {
        // Needs at least four values. They are sent in the order 1, 0, 3, 2, each clamped to
        // 0..100; for example, {10, 20, 30, 40} goes out as 20, 10, 40, 30.
        if (luces == null || luces.length < 4) return;

        int[] leds = new int[]{luces[1], luces[0], luces[3], luces[2]};
        byte p = (byte) port;
        // Eleven bytes, so the length byte is 0x0B. Mode 5 at byte 6 keeps this write from
        // replacing a queued write of another mode to the same port.
        byte[] msg = {0x0B, 0x00, MSG_PORT_OUTPUT_COMMAND, p, 0x11, 0x51, 0x05,
                (byte) Math.max(0, Math.min(100, leds[0])),
                (byte) Math.max(0, Math.min(100, leds[1])),
                (byte) Math.max(0, Math.min(100, leds[2])),
                (byte) Math.max(0, Math.min(100, leds[3]))};

        anotarSuceso("→ luces del sensor en el puerto " + port + ": "
                + leds[0] + "/" + leds[1] + "/" + leds[2] + "/" + leds[3]);
        encolarComando(msg);

        // When every light is off, the mode 0 input setup is queued again for the port.
        if (leds[0] <= 0 && leds[1] <= 0 && leds[2] <= 0 && leds[3] <= 0) {
            encolarComando(new byte[]{0x0A, 0x00, MSG_PORT_INPUT_SETUP, p, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01});
        }
    }

    /**
     * Before a command is added, the queued commands it replaces are removed. A motor order drops
     * every queued motor order for the same port (byte 3). Any other output command drops queued
     * output commands with the same port and the same byte 6. An input setup drops queued setups
     * for the same port and mode. Commands already written are not affected.
     */
    private void encolarComando(byte[] msg) {
        if (msg == null) return;

        synchronized (colaEnvio) {
            if (esOrdenDeMotor(msg)) {
                Iterator<byte[]> it = colaEnvio.iterator();
                while (it.hasNext()) {
                    byte[] pendiente = it.next();
                    if (esOrdenDeMotor(pendiente) && pendiente[3] == msg[3]) it.remove();
                }
            } else if (msg.length > 6 && msg[2] == MSG_PORT_OUTPUT_COMMAND) {
                Iterator<byte[]> it = colaEnvio.iterator();
                while (it.hasNext()) {
                    byte[] pendiente = it.next();
                    if (pendiente.length > 6 && pendiente[2] == msg[2]
                            && pendiente[3] == msg[3] && pendiente[6] == msg[6]) {
                        it.remove();
                    }
                }
            }

            if (msg.length > 4 && msg[2] == MSG_PORT_INPUT_SETUP) {
                Iterator<byte[]> it = colaEnvio.iterator();
                while (it.hasNext()) {
                    byte[] pendiente = it.next();
                    if (pendiente.length > 4 && pendiente[2] == msg[2]
                            && pendiente[3] == msg[3] && pendiente[4] == msg[4]) {
                        it.remove();
                    }
                }
            }

            // The writer is started after the queue lock is released. It returns at once if a
            // write is already in flight.
            colaEnvio.addLast(msg);
        }
        procesarSiguienteEnvio();
    }

    @SuppressLint("MissingPermission")
    private void procesarSiguienteEnvio() {
        // Without a connection and a characteristic, nothing is sent and the queue is left as it
        // is. The disconnect branch is what empties it.
        if (gattConectado == null || charLwp3 == null) { enviandoComando = false; return; }

        byte[] comando;
        synchronized (colaEnvio) {
            // The flag is checked and the command taken in one step under the lock, so only one
            // caller goes on to write.
            if (enviandoComando || colaEnvio.isEmpty()) return;
            comando = colaEnvio.removeFirst();
            enviandoComando = true;
        }

        marcarEnvio(comando);

        // Sets the value and the write type on the characteristic for both branches. Android 13
        // and later also take them as arguments.
        charLwp3.setValue(comando);
        charLwp3.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        boolean enviado;
        // Android 13 returns a status code, and older releases return a boolean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int status = gattConectado.writeCharacteristic(
                    charLwp3,
                    comando,
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            enviado = status == BluetoothStatusCodes.SUCCESS;
        } else {
            charLwp3.setValue(comando);
            enviado = gattConectado.writeCharacteristic(charLwp3);
        }
        Log.d(TAG, "📡 writeCharacteristic enviado a BLE: " + enviado);

        // After each successful write, the writer stays busy for 45 ms before the next command,
        // which paces the writes.
        if (enviado) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                enviandoComando = false;
                procesarSiguienteEnvio();
            }, 45L);

        } else {
            // A refused write goes back to the head of the queue, so the order is kept, and is
            // tried again after 60 ms.
            synchronized (colaEnvio) {
                colaEnvio.addFirst(comando);
            }

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                enviandoComando = false;
                procesarSiguienteEnvio();
            }, 60L);
        }
    }

    /**
     * Fills all nine cells with the same colour at brightness 10.
     */
    public void setMatrizLedMismoColor(int port, int colorId) {
        setMatrizLedColoresIndividuales(port, new int[]{colorId, colorId, colorId, colorId, colorId,
                colorId, colorId, colorId, colorId}, 10);
    }

    /**
     * Uses brightness 10 for every cell.
     */
    public void setMatrizLedColoresIndividuales(int port, int[] colores9) {
        setMatrizLedColoresIndividuales(port, colores9, 10);
    }

    public void setMatrizLedColoresIndividuales(int port, int[] colores9, int brillo) {
        if (colores9 == null || colores9.length < 9) return;
        int[] brillos = new int[9];
        // One brightness, clamped to 0..10, is applied to all nine cells.
        int b = Math.max(0, Math.min(10, brillo));
        brillos[0] = b; brillos[1] = b; brillos[2] = b;
        brillos[3] = b; brillos[4] = b; brillos[5] = b;
        brillos[6] = b; brillos[7] = b; brillos[8] = b;
        setMatrizLedColoresYBrillosIndividuales(port, colores9, brillos);
    }

    /**
     * Sixteen bytes: the header with mode 0x02 at byte 6, then nine cell bytes. A later matrix
     * write to the same port replaces this one while it is still queued.
     */
    public void setMatrizLedColoresYBrillosIndividuales(int port, int[] colores9, int[] brillos9) {
        if (colores9 == null || colores9.length < 9 || brillos9 == null || brillos9.length < 9) return;

        byte[] msg = new byte[16];
        msg[0] = 0x10;
        msg[1] = 0x00;
        msg[2] = MSG_PORT_OUTPUT_COMMAND;
        msg[3] = (byte) port;
        msg[4] = 0x00;
        msg[5] = 0x51;
        msg[6] = 0x02;

        for (int i = 0; i < 9; i++) {
            int color = Math.max(0, Math.min(10, colores9[i]));
            int brillo = Math.max(0, Math.min(10, brillos9[i]));
            if (color == 0) brillo = 0;

            // Brightness goes in the high nibble and colour in the low nibble. For example, colour
            // 3 at brightness 10 gives (10 << 4) | 3 = 0xA3. Colour 0 forces brightness 0, so the
            // byte is 0x00.
            int valorFinal = (brillo << 4) | color;
            msg[7 + i] = (byte) valorFinal;
        }

        StringBuilder sb = new StringBuilder();
        for (byte b : msg) sb.append(String.format("%02X ", b));
        Log.d(TAG, "📤 MATRIZ MULTI-BRILLO -> Puerto " + port + " | Bytes: " + sb.toString().trim());

        encolarComando(msg);
    }

    /**
     * Does nothing when no GATT is connected.
     */
    @SuppressLint("MissingPermission")
    public void desconectar() {
        if (gattConectado != null) {
            BluetoothGatt gatt = gattConectado;
            gatt.disconnect();
            // The disconnection branch closes the GATT, which unregisters this callback before the
            // stack could report it; so it runs here: the same reset and onDesconectado.
            gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
            gattConectado = null;
        }
    }

    /** Un puerto doble que el hub tiene a nuestra disposición. */
    private static final class PuertoVirtual {
        final int id;
        /**
         * The member ports in the order the hub reported them. moverPareja sends its speeds in
         * this same order.
         */
        final int primero;
        final int segundo;

        PuertoVirtual(int id, int primero, int segundo) {
            this.id = id;
            this.primero = primero;
            this.segundo = segundo;
        }
    }

    /**
     * Un movimiento a la espera de saber si el hub crea un puerto doble para él (o de que se
     * agote la espera y ya no se crea). El AtomicBoolean evita que corra dos veces, por si la
     * respuesta del hub y el fin de la espera coinciden.
     */
    private static final class Espera {
        final Runnable conPuerto;
        final Runnable sinPuerto;
        final AtomicBoolean hecho = new AtomicBoolean(false);

        Espera(Runnable conPuerto, Runnable sinPuerto) {
            this.conPuerto = conPuerto;
            this.sinPuerto = sinPuerto;
        }

        /**
         * Whichever comes first, a grant, a refusal or the timeout, runs its branch. Every later
         * call does nothing.
         */
        void ejecutar(boolean hayPuerto) {
            if (hecho.compareAndSet(false, true)) {
                (hayPuerto ? conPuerto : sinPuerto).run();
            }
        }
    }
}
