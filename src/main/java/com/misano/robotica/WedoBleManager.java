/*
 * Finds hubs over Bluetooth LE, connects to any number of them, turns their notifications into
 * port and sensor events, and sends sensor, motor and hub light commands back. A scan reports
 * matching devices through the listener. conectar opens a GATT link; its connection callback
 * registers the link and starts service discovery, and discovery queues the notification enables.
 * Attach notifications record each port's device type and, for the two sensor types, schedule
 * activarLecturaSensor. Value notifications are then decoded using that recorded type. All per-hub
 * state lives in maps keyed by MAC and is dropped on disconnect, so a reconnected hub starts with
 * empty queues and port tables.
 */
package com.misano.robotica;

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
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles scanning, connecting and commands for several hubs at once, each keyed by its MAC
 * address. Descriptor writes and sensor commands share one GATT queue per hub, with at most one
 * operation running at a time. Motor and hub light writes use a separate queue paced by a 50 ms
 * timer, which waits while a GATT queue operation runs. The GATT callbacks run on binder threads
 * and the commands on the main looper, so the maps are concurrent and the queues are only touched
 * under this object's lock. Every listener call is posted to the main looper.
 */
@SuppressLint("MissingPermission")
public class WedoBleManager {

    private static final String TAG = "WedoBleManager";

    /**
     * ATTACHED_IO is looked up under UUID_SERVICIO_WEDO, while INPUT_VALUES, INPUT_COMMAND and
     * OUTPUT_COMMAND are looked up under UUID_SERVICIO_IO. The 2902 descriptor is the one written
     * with ENABLE_NOTIFICATION_VALUE to turn notifications on.
     */
    public static final UUID UUID_SERVICIO_IO = UUID.fromString("00004f0e-1212-efde-1523-785feabcd123");
    public static final UUID UUID_SERVICIO_WEDO = UUID.fromString("00001523-1212-efde-1523-785feabcd123");
    public static final UUID UUID_ATTACHED_IO = UUID.fromString("00001527-1212-efde-1523-785feabcd123");
    public static final UUID UUID_INPUT_VALUES = UUID.fromString("00001560-1212-efde-1523-785feabcd123");
    public static final UUID UUID_INPUT_COMMAND = UUID.fromString("00001563-1212-efde-1523-785feabcd123");
    public static final UUID UUID_OUTPUT_COMMAND = UUID.fromString("00001565-1212-efde-1523-785feabcd123");
    public static final UUID UUID_DESCRIPTOR_2902 = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Each callback carries the hub's MAC, so a single listener can serve several hubs at once.
     */
    public interface BleListener {
        void onDispositivoEncontrado(String nombre, String mac);
        void onConectado(String mac);
        void onDesconectado(String mac);
        void onPuertoDetectado(String mac, int puerto, String tipo);
        void onPuertoDesconectado(String mac, int puerto);
        /**
         * valor is the reading as decoded in onCharacteristicChanged, not the raw notification
         * bytes.
         */
        void onValorSensorCambiado(String mac, int puerto, int valor);
    }

    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Kept in a field so that detenerBusqueda stops the same scanner that buscarHubs started.
     */
    private BluetoothLeScanner scanner;
    /**
     * Posted runnables read this field when they run, not when they are posted, so a listener set
     * through setListener in between receives the event; a null listener makes every event a
     * no-op.
     */
    private BleListener listener;
    private final Context context;

    // Operación GATT en cola: escritura de descriptor o de característica
    private static class OperacionGatt {
        /**
         * Both enqueue methods fill exactly one of descriptor and caracteristica, which is what
         * esDescriptor relies on to tell the kind.
         */
        final BluetoothGattDescriptor descriptor;

        final BluetoothGattCharacteristic caracteristica;

        final byte[] valor;
        /**
         * Stored as 0 for descriptor operations and read only when a characteristic write starts.
         */
        final int tipoEscritura;

        OperacionGatt(
            BluetoothGattDescriptor descriptor,
            BluetoothGattCharacteristic caracteristica,
            byte[] valor,
            int tipoEscritura
        ) {
            this.descriptor = descriptor;
            this.caracteristica = caracteristica;
            this.valor = valor;
            this.tipoEscritura = tipoEscritura;
        }

        boolean esDescriptor() {
            return descriptor != null;
        }
    }

    /**
     * The running operation stays at the head of its hub's deque until its matching callback
     * removes it, and a retry after a refused start reuses that same head.
     */
    private final Map<String, ArrayDeque<OperacionGatt>> colaGatt = new ConcurrentHashMap<>();
    /**
     * A MAC present here means a write was started and its callback is still awaited; both
     * procesarSiguienteGatt and procesarSiguienteMotor refuse to start anything for that hub while
     * it is set.
     */
    private final Map<String, OperacionGatt> operacionGattPendiente = new ConcurrentHashMap<>();

    /**
     * Lets detenerBusqueda tell a running scan apart, so the 6 s timer does nothing after a manual
     * stop.
     */
    private boolean buscando = false;

    /**
     * Filled only when STATE_CONNECTED arrives, not in conectar, so any command sent before that
     * returns early at its conexiones check.
     */
    private final Map<String, BluetoothGatt> conexiones = new ConcurrentHashMap<>();

    /**
     * Motor and hub light commands per hub, sent one at a time, separately from the GATT queue.
     */
    private final Map<String, ArrayDeque<byte[]>> colasMotor = new ConcurrentHashMap<>();
    /**
     * Holds, per MAC, the motor or light command whose write for that hub is in flight.
     */
    private final Map<String, byte[]> motorEscribiendo = new ConcurrentHashMap<>();
    /**
     * Set in onServicesDiscovered to "CHINO" or the other tag; readers fall back to the other tag
     * while discovery has not finished.
     */
    private final Map<String, String> tiposHub = new ConcurrentHashMap<>();
    /**
     * Keys have the form mac_port_type, e.g. "<mac>_1_35" for type 0x23 on port 1, and there is
     * one key per port. They stop repeated attach events from notifying again or reactivating the
     * sensor.
     */
    private final Set<String> sensoresActivados = ConcurrentHashMap.newKeySet();
    /**
     * Per hub, maps port to the ioType from its attach event; value notifications use it to pick
     * their decoding.
     */
    private final Map<String, Map<Integer, Integer>> tipoIoPorPuerto = new ConcurrentHashMap<>();

    public WedoBleManager(Context context, BleListener listener) {
        this.context = context;
        this.listener = listener;
        // getDefaultAdapter returns null on devices without Bluetooth, and buscarHubs checks for
        // that.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    private synchronized void encolarDescriptor(String mac, BluetoothGattDescriptor descriptor, byte[] valor) {
        // Creates the hub's deque on first use, and again after a disconnect has removed it.
        ArrayDeque<OperacionGatt> cola = colaGatt.computeIfAbsent(
            mac,
            clave -> new ArrayDeque<>()
        );

        cola.addLast(
            new OperacionGatt(
                descriptor,
                null,
                valor,
                0
            )
        );

        // Tries to start at once; if another operation is pending, the new entry just waits until
        // finalizarOperacionGatt advances the queue.
        procesarSiguienteGatt(mac);
    }

    private synchronized void encolarEscritura(String mac, BluetoothGattCharacteristic caracteristica, byte[] valor, int tipoEscritura) {
        ArrayDeque<OperacionGatt> cola = colaGatt.computeIfAbsent(
            mac,
            clave -> new ArrayDeque<>()
        );

        cola.addLast(
            new OperacionGatt(
                null,
                caracteristica,
                valor,
                tipoEscritura
            )
        );

        // The write type travels with the operation and is applied only when the write actually
        // starts, after every earlier queued operation for this hub has finished.
        procesarSiguienteGatt(mac);
    }

    /**
     * Starts at most the head operation, and peeks rather than removes it. It returns without
     * action when a write is pending, the queue is empty or the hub has no connection, and the
     * entries then wait for the next call.
     */
    @SuppressLint("MissingPermission")
    private synchronized void procesarSiguienteGatt(String mac) {
        if (operacionGattPendiente.containsKey(mac)) {
            return;
        }

        ArrayDeque<OperacionGatt> cola = colaGatt.get(mac);

        if (cola == null || cola.isEmpty()) {
            return;
        }

        BluetoothGatt gatt = conexiones.get(mac);

        if (gatt == null) {
            return;
        }

        OperacionGatt operacion = cola.peekFirst();

        boolean iniciado = true;

        if (operacion.esDescriptor()) {
            // Below API 33 the value is staged on the descriptor object and writeDescriptor
            // returns a boolean; from API 33 on, the value is passed in and the returned status
            // code is compared with SUCCESS.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                operacion.descriptor.setValue(operacion.valor);
                iniciado = gatt.writeDescriptor(operacion.descriptor);
            } else {
                iniciado = gatt.writeDescriptor(
                    operacion.descriptor,
                    operacion.valor
                ) == BluetoothStatusCodes.SUCCESS;
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                operacion.caracteristica.setWriteType(operacion.tipoEscritura);
                operacion.caracteristica.setValue(operacion.valor);
                iniciado = gatt.writeCharacteristic(operacion.caracteristica);
            } else {
                iniciado = gatt.writeCharacteristic(
                    operacion.caracteristica,
                    operacion.valor,
                    operacion.tipoEscritura
                ) == BluetoothStatusCodes.SUCCESS;
            }
        }

        // If the write did not start (the stack is busy, for example with a motor write), nothing
        // is marked pending and the same head operation is tried again 50 ms later.
        if (iniciado) {
            // Marking the operation pending is what holds back further GATT starts and motor
            // writes for this hub until finalizarOperacionGatt clears it.
            operacionGattPendiente.put(mac, operacion);

            Log.d(
                TAG,
                "⏳ GATT iniciada: " +
                (operacion.esDescriptor()
                    ? operacion.descriptor.getCharacteristic().getUuid()
                    : operacion.caracteristica.getUuid()) +
                " | HUB: " +
                mac
            );
        } else {
            Log.e(
                TAG,
                "❌ Android no inició la operación GATT. HUB: " + mac
            );
            // The retry runs on the main looper and takes the lock again. If the hub disconnected
            // in the meantime, its queue was removed and the retry ends at the null check.
            new Handler(Looper.getMainLooper()).postDelayed(() -> procesarSiguienteGatt(mac), 50);
        }
    }

    /**
     * Called from the write callbacks, whatever their status. It advances the hub's queue only if
     * the callback matches the pending operation in kind (descriptor or characteristic) and in
     * UUID. For a descriptor, the UUID compared is that of its characteristic.
     */
    private synchronized void finalizarOperacionGatt(BluetoothGatt gatt, boolean fueDescriptor, UUID uuid) {
        String mac = gatt.getDevice().getAddress();

        OperacionGatt operacion = operacionGattPendiente.get(mac);

        if (operacion == null) {
            Log.w(
                TAG,
                "⚠️ Callback GATT sin operación pendiente: " +
                mac
            );
            return;
        }

        UUID uuidEsperado = operacion.esDescriptor()
            ? operacion.descriptor.getCharacteristic().getUuid()
            : operacion.caracteristica.getUuid();

        // For example, a characteristic write callback for INPUT_COMMAND arriving while a
        // descriptor write is pending differs in kind, so it is logged and ignored and the head
        // stays pending.
        boolean coincide = operacion.esDescriptor() == fueDescriptor && uuidEsperado.equals(uuid);

        if (!coincide) {
            Log.e(
                TAG,
                "❌ Callback GATT inesperado. HUB: " +
                mac +
                " | Esperado: " +
                uuidEsperado +
                " | Recibido: " +
                uuid
            );
            return;
        }

        ArrayDeque<OperacionGatt> cola = colaGatt.get(mac);

        // Checked first because removeFirst throws on an empty deque.
        if (cola != null && !cola.isEmpty()) {
            cola.removeFirst();
        }

        operacionGattPendiente.remove(mac);

        // The GATT queue is served first: if it starts another operation, the motor call below
        // sees it pending and returns, so waiting sensor operations take priority over motor
        // commands.
        procesarSiguienteGatt(mac);
        // Motor and light commands waited while the operation ran.
        procesarSiguienteMotor(mac);
    }

    public void setListener(BleListener listener) {
        this.listener = listener;
    }

    // ESCANEO
    public void buscarHubs() {
        // Returns silently, with no listener call, when there is no adapter or Bluetooth is off.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
            return;

        scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null)
            return;

        buscando = true;

        // Report delay 0 delivers each result to onScanResult as it arrives instead of in batches.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .build();

        try {
            // A null filter list reports every advertiser, and onScanResult does the filtering. If
            // this overload throws, the plain overload is tried, which also has no filters and
            // uses default settings.
            scanner.startScan(null, settings, scanCallback);
        } catch (Exception e) {
            scanner.startScan(scanCallback);
        }

        // Ends the scan after 6000 ms; if it was already stopped, detenerBusqueda returns at once.
        new Handler(Looper.getMainLooper()).postDelayed(this::detenerBusqueda, 6000);
    }

    public void detenerBusqueda() {
        if (!buscando || scanner == null)
            return;
        buscando = false;
        try {
            // buscando is already cleared, so any exception from stopScan is swallowed without
            // leaving the scan marked as running.
            scanner.stopScan(scanCallback);
        } catch (Exception ignored) {
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice dispositivo = result.getDevice();
            String nombre = dispositivo.getName();

            // A device with no name becomes "", so only its advertised service UUIDs can make it
            // match.
            String nombreMayusculas = (nombre != null) ? nombre.toUpperCase() : "";

            // Plain substring tests on the upper-cased name: "My Hub" becomes "MY HUB", which
            // contains "HUB".
            boolean esDetectable = nombreMayusculas.contains("LPF2") ||
                    nombreMayusculas.contains("SMART") ||
                    nombreMayusculas.contains("WEDO") ||
                    nombreMayusculas.contains("HUB") ||
                    nombreMayusculas.contains("LEGO");

            // Si el nombre es neutro, validamos por UUIDs de servicio en el advertising
            if (!esDetectable) {
                if (result.getScanRecord() != null && result.getScanRecord().getServiceUuids() != null) {
                    // The list's text form is lower-cased and searched for substrings, so any
                    // listed UUID whose text contains one of these digit runs passes;
                    // UUID_SERVICIO_WEDO's text contains "1523".
                    String uuidsActivos = result.getScanRecord().getServiceUuids().toString().toLowerCase();
                    if (uuidsActivos.contains("1523") || uuidsActivos.contains("4f0e")
                            || uuidsActivos.contains("1800")) {
                        esDetectable = true;
                    }
                }
            }

            if (esDetectable) {
                // Nombre de respaldo si el dispositivo es anónimo
                String finalName = (nombre != null && !nombre.trim().isEmpty()) ? nombre
                        : "WeDo (" + dispositivo.getAddress().substring(Math.max(0, dispositivo.getAddress().length() - 5)) + ")";
                // The fallback keeps the last five characters of the address, e.g. "A1:B2" for one
                // ending in that. Every matching scan result is posted, so the same hub can be
                // reported many times.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null)
                        listener.onDispositivoEncontrado(finalName, dispositivo.getAddress());
                });
            }
        }
    };

    /**
     * Stops any scan, closes every link and clears all per-hub maps; it does not call
     * onDesconectado itself.
     */
    public void desconectar() {
        detenerBusqueda();

        // Iterates over a copy because connection callbacks may modify conexiones on binder
        // threads while the loop runs.
        List<BluetoothGatt> gattsActivos = new ArrayList<>(conexiones.values());

        for (BluetoothGatt gatt : gattsActivos) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (Exception e) {
                Log.w(TAG, "Error al cerrar GATT: " + e.getMessage());
            }
        }

        conexiones.clear();
        colasMotor.clear();
        motorEscribiendo.clear();
        sensoresActivados.clear();
        tipoIoPorPuerto.clear();

        colaGatt.clear();
        operacionGattPendiente.clear();

        tiposHub.clear();
    }

    public void conectar(String mac) {
        detenerBusqueda();
        // autoConnect false makes a direct connection attempt. Nothing is stored until
        // onConnectionStateChange reports the link as connected.
        bluetoothAdapter.getRemoteDevice(mac).connectGatt(context, false, gattCallback);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String mac = gatt.getDevice().getAddress();
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                // Stored before discovery starts, so the descriptor writes queued in
                // onServicesDiscovered find this gatt.
                conexiones.put(mac, gatt);
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null)
                        listener.onConectado(mac);
                });
                // The result arrives in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                conexiones.remove(mac);
                motorEscribiendo.remove(mac);
                colasMotor.remove(mac);
                // A write in flight gets no answer once the link is lost: the hub's GATT queue
                // starts again empty on the next connection.
                colaGatt.remove(mac);
                operacionGattPendiente.remove(mac);
                // Every key starts with mac + "_", so this drops only this hub's entries.
                sensoresActivados.removeIf(key -> key.startsWith(mac));
                tipoIoPorPuerto.remove(mac);
                // The closed gatt is not reused; a later conectar creates a new one.
                gatt.close();

                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null)
                        listener.onDesconectado(mac);
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure nothing is enabled and tiposHub stays unset, so readers use the default
            // tag.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String mac = gatt.getDevice().getAddress();

                // Diferenciación por MAC Address
                if (!mac.toUpperCase().startsWith("54:6C:0E") && !mac.toUpperCase().endsWith("7C")) {
                    // Only an address that neither starts with that prefix nor ends with "7C" is
                    // tagged "CHINO"; "11:22:33:44:55:7C" passes the end test and gets the other
                    // tag.
                    tiposHub.put(mac, "CHINO");
                    Log.d(TAG, "🟢 IDENTIFICADO: WEDO 4.0 · CHINO (" + mac + ")");
                } else {
                    tiposHub.put(mac, "LEGO");
                    Log.d(TAG, "🟢 IDENTIFICADO: WEDO 2.0 · LEGO (" + mac + ")");
                }

                BluetoothGattService wedoService = gatt.getService(UUID_SERVICIO_WEDO);

                if (wedoService != null) {
                    BluetoothGattCharacteristic attachedIo = wedoService.getCharacteristic(UUID_ATTACHED_IO);

                    if (attachedIo != null) {
                        // This enables delivery on the phone side only; the hub starts sending
                        // once the queued 2902 write completes.
                        gatt.setCharacteristicNotification(attachedIo, true);

                        BluetoothGattDescriptor descriptor = attachedIo.getDescriptor(UUID_DESCRIPTOR_2902);

                        if (descriptor != null) {
                            // Queued before the INPUT_VALUES enable, so this write finishes first
                            // and the second one waits for its callback.
                            encolarDescriptor(
                                mac,
                                descriptor,
                                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            );
                        }
                    }
                }

                BluetoothGattService ioService = gatt.getService(UUID_SERVICIO_IO);

                if (ioService != null) {
                    BluetoothGattCharacteristic inputValues = ioService.getCharacteristic(UUID_INPUT_VALUES);

                    if (inputValues != null) {
                        gatt.setCharacteristicNotification(inputValues, true);

                        BluetoothGattDescriptor descriptor = inputValues.getDescriptor(UUID_DESCRIPTOR_2902);

                        if (descriptor != null) {
                            encolarDescriptor(
                                mac,
                                descriptor,
                                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            );
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String mac = gatt.getDevice().getAddress();
            byte[] data = characteristic.getValue();
            if (data == null || data.length == 0) return;

            // Volcado hexadecimal de los datos recibidos
            StringBuilder rawHex = new StringBuilder();
            for (byte b : data) {
                rawHex.append(String.format("%02X ", b));
            }
            // Characters 4 to 8 of the UUID text are its distinguishing digits, e.g. "1527" for
            // ATTACHED_IO.
            Log.d(TAG, "📦 RAW [" + characteristic.getUuid().toString().substring(4, 8) + "] -> " + rawHex.toString().trim());

            // Pulso del Puerto (Detección / Desconexión)
            if (characteristic.getUuid().equals(UUID_ATTACHED_IO) && data.length >= 2) {
                // Masking makes the bytes unsigned, so port and event are in the range 0 to 255.
                int port = data[0] & 0xFF;
                int ioEvent = data[1] & 0xFF;

                if (ioEvent == 0) {
                    // Clears this port's activation key so that a later attach of any type
                    // activates it again.
                    sensoresActivados.removeIf(k -> k.startsWith(mac + "_" + port));

                    Map<Integer, Integer> mapaTipos = tipoIoPorPuerto.get(mac);
                    if (mapaTipos != null) {
                        mapaTipos.remove(port);
                    }

                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (listener != null)
                            listener.onPuertoDesconectado(mac, port);
                    });

                } else if (ioEvent == 1 && data.length >= 3) {
                    // The type byte is at index 3 when there are at least four bytes, otherwise at
                    // index 2; {01, 01, 00, 23} gives 0x23.
                    int ioType = (data.length >= 4) ? (data[3] & 0xFF) : (data[2] & 0xFF);
                    String nombre = null;

                    if (ioType == 1) {
                        nombre = "Motor";
                    } else if (ioType == 0x22) {
                        nombre = "Sensor Inclinacion";
                    } else if (ioType == 0x23) {
                        nombre = "Sensor Distancia";
                    }

                    // Types other than these three are ignored: no mapping is stored and no event
                    // is posted.
                    if (nombre != null) {
                        tipoIoPorPuerto.computeIfAbsent(mac, k -> new HashMap<>()).put(port, ioType);

                        String keyPuerto = mac + "_" + port + "_" + ioType;

                        // A repeated attach with the same type does nothing. A different type on
                        // the same port replaces the old key and is reported and activated again.
                        if (!sensoresActivados.contains(keyPuerto)) {
                            sensoresActivados.removeIf(k -> k.startsWith(mac + "_" + port + "_"));
                            sensoresActivados.add(keyPuerto);

                            final String finalNombre = nombre;

                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (listener != null)
                                    listener.onPuertoDetectado(mac, port, finalNombre);

                                // Only the two sensor types are activated; a motor is just
                                // reported. Activation runs on the main looper, after the listener
                                // call.
                                if (ioType == 0x22 || ioType == 0x23) {
                                    activarLecturaSensor(mac, port, ioType);
                                }
                            });
                        }
                    }
                }
            }

            // Recepción de lecturas de sensores (Distancia e Inclinación)
            if (characteristic.getUuid().equals(UUID_INPUT_VALUES) && data.length >= 2) {
                String tipoWeDo = tiposHub.getOrDefault(mac, "LEGO");
                boolean esChino = "CHINO".equals(tipoWeDo);

                int portIdx;
                // With at least three bytes and a second byte of 1 or 2, that byte is the port;
                // otherwise the first byte is. {0C, 01, 05} gives port 1 and {02, 07} gives port
                // 2.
                if (data.length >= 3 && ((data[1] & 0xFF) == 1 || (data[1] & 0xFF) == 2)) {
                    portIdx = data[1] & 0xFF;
                } else {
                    portIdx = data[0] & 0xFF;
                }

                // Port 4 is reported as port 2, and its type is looked up under 2 as well.
                if (portIdx == 4) portIdx = 2;

                Map<Integer, Integer> mapaHub = tipoIoPorPuerto.get(mac);
                int tipo = (mapaHub != null && mapaHub.containsKey(portIdx)) ? mapaHub.get(portIdx) : 0;

                // With no attach recorded for the port, the type is guessed from the length: six
                // or more bytes is treated as 0x23, exactly four as 0x22, and any other length
                // uses the generic branch.
                if (tipo == 0) {
                    if (data.length >= 6) tipo = 0x23;
                    else if (data.length == 4) tipo = 0x22;
                }

                int valor = 0;
                if (tipo == 0x23) {
                    if (data.length >= 6) {
                        // Bytes 2 to 5 form a little-endian float. For example 00 00 80 40 gives
                        // 0x40800000, which is 4.0 and yields 4; NaN or more than 10 yields 10,
                        // and a negative value yields 0.
                        int bits = (data[2] & 0xFF) | ((data[3] & 0xFF) << 8) | ((data[4] & 0xFF) << 16) | ((data[5] & 0xFF) << 24);
                        float metros = Float.intBitsToFloat(bits);

                        if (Float.isNaN(metros) || metros > 10.0f) {
                            valor = 10;
                        } else if (metros < 0) {
                            valor = 0;
                        } else {
                            valor = Math.round(metros);
                        }
                    } else {
                        // Shorter payloads use byte 2 capped at 10, or byte 1 unmasked when only
                        // two bytes are present.
                        valor = (data.length >= 3) ? Math.min(10, data[2] & 0xFF) : (data[1] & 0xFF);
                    }

                } else if (tipo == 0x22 && data.length >= 4) {
                    // The last two bytes are read signed: 0xEC becomes -20.
                    int pitch = data[data.length - 2];
                    int roll = data[data.length - 1];

                    // When both axes are under 15 in magnitude the result is 0. Otherwise the
                    // larger axis wins, with roll winning ties; pitch -20 and roll 5 gives 4.
                    if (Math.abs(pitch) < 15 && Math.abs(roll) < 15) {
                        valor = 0;
                    } else {
                        if (Math.abs(roll) >= Math.abs(pitch)) {
                            valor = (roll > 0) ? 1 : 3;
                        } else {
                            valor = (pitch > 0) ? 2 : 4;
                        }
                    }
                } else {
                    // Motors and every other type use byte 2 when there are exactly three bytes,
                    // otherwise the last byte, unsigned.
                    valor = (data.length == 3) ? (data[2] & 0xFF) : (data[data.length - 1] & 0xFF);
                }

                Log.d(TAG, "🔄 LECTURA SENSOR -> MAC: " + mac + " | Puerto: " + portIdx + " | Valor: " + valor);

                final int fPort = portIdx;
                final int fValor = valor;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null)
                        listener.onValorSensorCambiado(mac, fPort, fValor);
                });
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String mac = gatt.getDevice().getAddress();
            UUID uuid = characteristic.getUuid();

            // Only sensor commands pass through the GATT queue. A failed one is logged and the
            // queue goes on, since the hub will not answer it again.
            if (uuid.equals(UUID_INPUT_COMMAND)) {
                Log.d(TAG, "📝 Comando de sensor finalizado. Estado: " + status);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e(TAG, "❌ Falló comando de sensor: " + status);
                }
                finalizarOperacionGatt(gatt, false, uuid);
            }
            // Motor and light writes never enter the GATT queue. When their callback arrives, it
            // frees the hub before the 50 ms timer does.
            if (uuid.equals(UUID_OUTPUT_COMMAND)) {
                motorEscribiendo.remove(mac);
                procesarSiguienteMotor(mac);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(
                TAG,
                "📝 Descriptor finalizado: " +
                descriptor.getCharacteristic().getUuid() +
                " | Estado: " +
                status
            );
            // As with characteristic writes, a failed one is logged and the queue goes on.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "❌ Falló escritura del descriptor: " + status);
            }
            // The characteristic's UUID is passed because finalizarOperacionGatt compares a
            // pending descriptor by its characteristic's UUID.
            finalizarOperacionGatt(
                gatt,
                true,
                descriptor.getCharacteristic().getUuid()
            );
        }
    };

    // ENVÍO DE COMANDOS
    @SuppressLint("MissingPermission")
    public void activarLecturaSensor(String mac, int puertoFisico, int tipoIO) {
        String tipoWeDo = tiposHub.getOrDefault(mac, "LEGO");
        final boolean esChino = "CHINO".equals(tipoWeDo);

        // Port 1 waits 800 ms and any other port 1400 ms before the steps below run.
        int delayInicial = (puertoFisico == 1) ? 800 : 1400;

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            BluetoothGatt gatt = conexiones.get(mac);
            // The hub may have disconnected during the delay; nothing is queued then.
            if (gatt == null) return;

            BluetoothGattService ioService = gatt.getService(UUID_SERVICIO_IO);
            if (ioService == null) return;

            // Only hubs without the "CHINO" tag get a second INPUT_VALUES enable, on top of the
            // one queued during discovery.
            if (!esChino) {
                BluetoothGattCharacteristic inputValues = ioService.getCharacteristic(UUID_INPUT_VALUES);
                if (inputValues != null) {
                    gatt.setCharacteristicNotification(inputValues, true);

                    BluetoothGattDescriptor descriptor = inputValues.getDescriptor(
                        UUID_DESCRIPTOR_2902
                    );

                    if (descriptor != null) {
                        encolarDescriptor(
                            mac,
                            descriptor,
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        );

                        Log.d(
                            TAG,
                            "🔔 Descriptor 1560 encolado para HUB LEGO: " + mac
                        );
                    }
                }
            }

            // A delay of 0 still posts a separate message, so the command is queued after the
            // descriptor and is written only after that descriptor's callback.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                BluetoothGattCharacteristic inputCommand = ioService.getCharacteristic(UUID_INPUT_COMMAND);

                if (inputCommand == null) return;

                byte[] comando;
                // This variant differs from the generic command only at index 4 (01 instead of 00)
                // and index 9 (02 instead of 00); in both, index 2 carries the port and index 3
                // the type.
                if (esChino && tipoIO == 0x23) {
                    comando = new byte[]{
                        (byte) 0x01, (byte) 0x02, (byte) (puertoFisico & 0xFF), (byte) 0x23,
                        (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x01
                    };
                } else {
                    comando = new byte[]{
                        (byte) 0x01, (byte) 0x02, (byte) (puertoFisico & 0xFF), (byte) (tipoIO & 0xFF),
                        (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x01
                    };
                }

                inputCommand.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                StringBuilder hexComando = new StringBuilder();
                for (byte b : comando) {
                    hexComando.append(String.format("%02X ", b & 0xFF));
                }

                Log.d(TAG, "📤 COMANDO SENSOR -> MAC: " + mac + " | Puerto: " + puertoFisico + " | Tipo: 0x" + Integer.toHexString(tipoIO) + " | Bytes: " + hexComando.toString().trim());

                // The default write type gets a write callback, and onCharacteristicWrite uses it
                // to advance this hub's queue.
                encolarEscritura(
                    mac,
                    inputCommand,
                    comando,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                );

                Log.d(
                    TAG,
                    "📡 Comando de activación encolado | HUB: " +
                    mac +
                    " | Puerto: " +
                    puertoFisico +
                    " | Tipo: 0x" +
                    Integer.toHexString(tipoIO)
                );
            }, 0);

        }, delayInicial);
    }

    /**
     * Envía el comando de potencia al motor usando una cola por HUB. El HUB LEGO y el CHINO quedan completamente aislados → Sin colisiones cruzadas.
     */
    @SuppressLint("MissingPermission")
    public synchronized void setPotenciaMotor(String mac, int portIdx, int potencia) {
        BluetoothGatt gatt = conexiones.get(mac);
        if (gatt == null)
            return;

        // Limita la potencia al rango [-100, 100]
        potencia = Math.max(-100, Math.min(100, potencia));

        byte portByte = (byte) (portIdx & 0xFF);
        // For example, -150 is clamped to -100, which becomes 156 and is sent as the byte 0x9C.
        byte valByte = potencia < 0 ? (byte) (potencia + 256) : (byte) potencia;

        // Layout: port, two fixed 0x01 bytes, then the signed power.
        byte[] comando = { portByte, (byte) 0x01, (byte) 0x01, valByte };

        ArrayDeque<byte[]> cola = colasMotor.computeIfAbsent(mac, k -> new ArrayDeque<>());
        cola.addLast(comando);

        // procesarSiguienteMotor checks the same flag, plus any pending GATT operation, before it
        // sends anything.
        if (!motorEscribiendo.containsKey(mac)) {
            procesarSiguienteMotor(mac);
        }
    }

    @SuppressLint("MissingPermission")
    private synchronized void procesarSiguienteMotor(String mac) {
        // A GATT queue operation in flight would make the stack refuse this write.
        if (motorEscribiendo.containsKey(mac) || operacionGattPendiente.containsKey(mac))
            return;

        ArrayDeque<byte[]> cola = colasMotor.get(mac);
        if (cola == null || cola.isEmpty())
            return;

        // The command leaves the queue before the connection checks, so if the hub or its
        // characteristic is missing it is dropped without being sent.
        byte[] comando = cola.removeFirst();

        BluetoothGatt gatt = conexiones.get(mac);
        if (gatt == null)
            return;

        BluetoothGattService ioService = gatt.getService(UUID_SERVICIO_IO);
        if (ioService == null)
            return;

        BluetoothGattCharacteristic outCmd = ioService.getCharacteristic(UUID_OUTPUT_COMMAND);
        if (outCmd == null)
            return;

        // Marked before the write, so a callback that arrives at once clears the right entry.
        motorEscribiendo.put(mac, comando);

        // Escritura sin respuesta para el motor
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Whatever the write returns, the 50 ms timer below still frees the hub.
            gatt.writeCharacteristic(outCmd, comando, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        } else {
            outCmd.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            outCmd.setValue(comando);
            gatt.writeCharacteristic(outCmd);
        }

        // Liberación de la cola tras 50ms
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // This timer frees the hub 50 ms after each write, whether or not a write callback
            // arrives, unless that callback already let a newer write go.
            motorEscribiendo.remove(mac, comando);
            // remove(key, value) frees the hub only if this command is still the one in flight.
            procesarSiguienteMotor(mac);
        }, 50);
    }

    /**
     * Envía el comando de color al LED del Hub por la cola de los motores: sale cuando no hay otra escritura en curso.
     */
    @SuppressLint("MissingPermission")
    public synchronized void setColorLedHub(String mac, int colorIndex) {
        if (mac == null || mac.isEmpty())
            return;

        BluetoothGatt gatt = conexiones.get(mac);
        if (gatt == null)
            return;

        BluetoothGattService ioService = gatt.getService(UUID_SERVICIO_IO);
        if (ioService == null)
            return;

        BluetoothGattCharacteristic outCmd = ioService.getCharacteristic(UUID_OUTPUT_COMMAND);
        if (outCmd == null)
            return;

        // Clamped to 0 to 10: 15 becomes 10 and -2 becomes 0.
        int color = Math.max(0, Math.min(10, colorIndex));

        // Written to the same OUTPUT_COMMAND characteristic as motor commands, with 0x06 in the
        // first byte where a motor command carries its port.
        byte[] comando = new byte[] {
                (byte) 0x06,
                (byte) 0x04,
                (byte) 0x01,
                (byte) (color & 0xFF)
        };

        // Queued behind the motor writes, so it never overlaps a motor write or a GATT queue
        // operation and is refused as busy.
        colasMotor.computeIfAbsent(mac, k -> new ArrayDeque<>()).addLast(comando);
        // Runs only if no motor write or GATT operation is in flight; otherwise the command is
        // sent from a later write callback or timer.
        procesarSiguienteMotor(mac);
        Log.d(TAG, "💡 LED encolado -> Hub: " + mac + " | Color: " + color);
    }
}
