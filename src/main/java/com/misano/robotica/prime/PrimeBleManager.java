package com.misano.robotica.prime;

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

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Hub SPIKE Prime por BLE, con el protocolo publicado por LEGO para su firmware de App 3
 * (servicio FD02, mensajes con COBS, subida de archivos a las ranuras 0-19, arranque y parada de
 * programas, notificaciones de consola y de dispositivos). Un solo hub a la vez.
 *
 * El hub no recibe órdenes sueltas: al conectar se le sube y arranca el "conductor"
 * (ProgramasPrime.conductor) en la ranura 19, y cada orden de la app se escribe como
 * cmd.txt en la ranura 18, que el conductor lee en bucle. Todas las llamadas al escucha se
 * publican en el hilo principal.
 */
@SuppressLint("MissingPermission")
public class PrimeBleManager {

    private static final String TAG = "PrimeBleManager";

    // --- Servicio y características del hub (RX: el hub recibe; TX: el hub envía) ---
    private static final UUID UUID_SERVICIO = UUID.fromString("0000fd02-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_RX = UUID.fromString("0000fd02-0001-1000-8000-00805f9b34fb");
    private static final UUID UUID_TX = UUID.fromString("0000fd02-0002-1000-8000-00805f9b34fb");
    private static final UUID UUID_DESCRIPTOR_2902 = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // --- Mensajes del protocolo ---
    private static final int MSG_INFO = 0x00;                 // respuesta 0x01
    private static final int MSG_SUBIDA = 0x0C;               // StartFileUpload, respuesta 0x0D
    private static final int MSG_TROZO = 0x10;                // TransferChunk, respuesta 0x11
    private static final int MSG_PROGRAMA = 0x1E;             // ProgramFlow, respuesta 0x1F
    private static final int MSG_AVISO_PROGRAMA = 0x20;       // ProgramFlowNotification
    private static final int MSG_CONSOLA = 0x21;              // ConsoleNotification
    private static final int MSG_PEDIR_DISPOSITIVOS = 0x28;   // DeviceNotificationRequest, respuesta 0x29
    private static final int MSG_DISPOSITIVOS = 0x3C;         // DeviceNotification
    private static final int MSG_BORRAR_RANURA = 0x46;        // ClearSlot, respuesta 0x47

    // --- Mensajes de dispositivo dentro de DeviceNotification: id y longitud ---
    private static final int DEV_BATERIA = 0x00, DEV_IMU = 0x01, DEV_MATRIZ5 = 0x02, DEV_MOTOR = 0x0A,
            DEV_FUERZA = 0x0B, DEV_COLOR = 0x0C, DEV_DISTANCIA = 0x0D, DEV_MATRIZ3 = 0x0E;

    private static int largoDispositivo(int id) {
        switch (id) {
            case DEV_BATERIA:   return 2;
            case DEV_IMU:       return 21;
            case DEV_MATRIZ5:   return 26;
            case DEV_MOTOR:     return 12;
            case DEV_FUERZA:    return 4;
            case DEV_COLOR:     return 9;
            case DEV_DISTANCIA: return 4;
            case DEV_MATRIZ3:   return 11;
            default:            return -1;
        }
    }

    /** Ranuras que usa la app: el conductor en la 19 y su buzón de órdenes en la 18. */
    private static final int RANURA_CONDUCTOR = 19;
    private static final int RANURA_BUZON = 18;
    private static final String ARCHIVO_PROGRAMA = "program.py";
    private static final String ARCHIVO_ORDENES = "cmd.txt";

    /** Bytes del buzón que lee el conductor (f.read(3600)): la orden entera debe caber. */
    private static final int LIMITE_ORDEN = 3600;
    /** Lo que puede ocupar, como mucho, el principio y el final de una orden: "R1 num m0..m5 color 0" y " #". */
    private static final int RESERVA_CABEZA = 64;
    /** Índice de la sección de la matriz 5x5 del hub; las de los puertos van de 0 a 5. */
    private static final int SECCION_HUB = 6;
    /** Caracteres que tiene la fuente del conductor (FUENTE), además del espacio. */
    private static final String FUENTE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,!?-+=:/*@";
    /** Cada cuánto pedimos al hub el estado de sus dispositivos. */
    private static final int INTERVALO_DISPOSITIVOS_MS = 100;

    public interface BleListener {
        void onDispositivoEncontrado(String nombre, String mac);
        void onConectado(String mac);
        void onDesconectado(String mac);
        void onPuertoDetectado(String mac, int puerto, String tipoPieza);
        void onPuertoDesconectado(String mac, int puerto);
        void onInclinacionHub(String mac, int direccion, int angulo);
        void onBotonesHub(String mac, int botones);
        void onValorSensorCambiado(String mac, int puerto, int valor);
    }

    /** Un archivo que una prueba escribe en el hub pasado un tiempo. */
    public static final class PasoArchivo {
        final String descripcion;
        final int ranura;
        final String archivo;
        final String contenido;
        /** true: tras escribir el archivo se arranca el programa de su ranura; false: solo se escribe. */
        final boolean ejecutar;

        public PasoArchivo(String descripcion, int ranura, String archivo, String contenido, boolean ejecutar) {
            this.descripcion = descripcion;
            this.ranura = ranura;
            this.archivo = archivo;
            this.contenido = contenido;
            this.ejecutar = ejecutar;
        }
    }

    /** Una petición al hub que espera su respuesta; las de una misma subida comparten "subida". */
    private interface AlResponder { void hecho(boolean ok, byte[] respuesta); }

    private static final class Peticion {
        final byte[] mensaje;
        final Object subida;
        final AlResponder alResponder;

        Peticion(byte[] mensaje, Object subida, AlResponder alResponder) {
            this.mensaje = mensaje;
            this.subida = subida;
            this.alResponder = alResponder;
        }
    }

    private final BluetoothAdapter bluetoothAdapter;
    private final Context context;
    private final BleListener listener;
    private final Handler principal = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;
    private boolean buscando = false;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic charRx;
    private String macHub;
    private boolean listo = false;            // el hub respondió a InfoRequest
    private int maxPaquete = 20;
    private int maxTrozo = 0;
    private String versionHub = "";

    // --- Envío: paquetes de una trama, de uno en uno; peticiones, de una en una ---
    private final ArrayDeque<byte[]> colaPaquetes = new ArrayDeque<>();
    private boolean escribiendo = false;
    private final ArrayDeque<Peticion> peticiones = new ArrayDeque<>();
    private Peticion enCurso;
    private final ByteArrayOutputStream recibido = new ByteArrayOutputStream();

    // --- Conductor y órdenes ---
    private String conductor;
    private boolean ultimoEsConductor = false;   // el último programa que arrancamos es el conductor
    private boolean arrancando = false;          // subiendo o arrancando un programa
    private boolean programaEnMarcha = false;
    private boolean conductorEscuchando = false; // el conductor dijo "C3 escuchando"
    private boolean subiendoOrden = false;
    private boolean ordenEsperando = false;
    private long numOrden = (System.currentTimeMillis() % 100000L) * 10L;
    private int secuencia = 0;
    private final int[] motores = new int[6];
    private int colorLed = -1;
    private final TreeMap<Integer, String> secciones = new TreeMap<>();
    private final Set<Integer> entregadas = new HashSet<>();
    private String ultimaOrden = "";
    private String estadoOrden = "(ninguna)";

    // --- Prueba en curso: pasos aún por escribir ---
    private final Object tokenPasos = new Object();
    private int pasosPendientes = 0;

    // --- Lo que cuenta el hub ---
    private final String[] piezaPuerto = new String[6];
    private final int[] valorPuerto = new int[6];
    private int bateria = -1;
    private int ultimaDireccion = -1, ultimoAngulo = -1;
    private final StringBuilder consola = new StringBuilder();
    private final ArrayDeque<String> lineasConsola = new ArrayDeque<>();
    private final ArrayDeque<String> sucesos = new ArrayDeque<>();
    private long instanteConexionMs = 0L;

    public PrimeBleManager(Context context, BleListener listener) {
        this.context = context;
        this.listener = listener;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    // =========================================================================
    // --- BÚSQUEDA Y CONEXIÓN ---
    // =========================================================================

    public void buscarHubs() {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) return;
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) return;
        buscando = true;
        ScanSettings ajustes = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0L)
                .build();
        try {
            scanner.startScan(null, ajustes, scanCallback);
        } catch (Exception e) {
            scanner.startScan(scanCallback);
        }
        principal.postDelayed(this::detenerBusqueda, 6000L);
    }

    public void detenerBusqueda() {
        if (buscando && scanner != null) {
            buscando = false;
            try { scanner.stopScan(scanCallback); } catch (Exception ignored) {}
        }
    }

    public void conectar(String mac) {
        detenerBusqueda();
        if (bluetoothAdapter == null) return;
        desconectar();
        gatt = bluetoothAdapter.getRemoteDevice(mac).connectGatt(context, false, gattCallback);
    }

    public void desconectar() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        olvidarConexion();
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String nombre = device.getName();
            String mayus = nombre != null ? nombre.toUpperCase(Locale.ROOT) : "";
            boolean esPrime = mayus.contains("PRIME") || mayus.contains("SPIKE");
            if (!esPrime && result.getScanRecord() != null && result.getScanRecord().getServiceUuids() != null) {
                esPrime = result.getScanRecord().getServiceUuids().toString().toLowerCase(Locale.ROOT).contains("0000fd02-");
            }
            if (!esPrime) return;
            String mac = device.getAddress();
            // Sin nombre anunciado, uno legible con el final de la MAC.
            String visible = (nombre == null || nombre.trim().isEmpty())
                    ? "SPIKE Prime (" + mac.substring(Math.max(0, mac.length() - 5)) + ")" : nombre;
            principal.post(() -> listener.onDispositivoEncontrado(visible, mac));
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            principal.post(() -> alCambiarConexion(g, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            principal.post(() -> alDescubrirServicios(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // Notificaciones activadas: lo primero es siempre InfoRequest.
            principal.post(() -> {
                if (g != gatt || status != BluetoothGatt.GATT_SUCCESS) return;
                pedir(new byte[]{MSG_INFO}, null, (ok, r) -> alRecibirInfo(r));
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            principal.post(() -> {
                if (g != gatt) return;
                escribiendo = false;
                escribirSiguiente();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            byte[] valor = c.getValue() == null ? new byte[0] : c.getValue().clone();
            principal.post(() -> { if (g == gatt) recibirPaquete(valor); });
        }
    };

    private void alCambiarConexion(BluetoothGatt g, int estado) {
        String mac = g.getDevice().getAddress();
        if (estado == BluetoothGatt.STATE_CONNECTED) {
            if (g != gatt) return;
            olvidarConexion();
            macHub = mac;
            sucesos.clear();
            lineasConsola.clear();
            bateria = -1;
            ultimaOrden = "";
            estadoOrden = "(ninguna)";
            instanteConexionMs = SystemClock.elapsedRealtime();
            anotarSuceso("conectado a " + mac);
            listener.onConectado(mac);
            g.discoverServices();
        } else if (estado == BluetoothGatt.STATE_DISCONNECTED) {
            g.close();
            if (g != gatt) return;
            gatt = null;
            olvidarConexion();
            listener.onDesconectado(mac);
        }
    }

    private void alDescubrirServicios(BluetoothGatt g, int status) {
        if (g != gatt || status != BluetoothGatt.GATT_SUCCESS) return;
        BluetoothGattService servicio = g.getService(UUID_SERVICIO);
        if (servicio == null) { anotarSuceso("el hub no ofrece el servicio FD02"); return; }
        charRx = servicio.getCharacteristic(UUID_RX);
        BluetoothGattCharacteristic tx = servicio.getCharacteristic(UUID_TX);
        if (charRx == null || tx == null) { anotarSuceso("faltan las características RX/TX"); return; }
        g.setCharacteristicNotification(tx, true);
        BluetoothGattDescriptor d = tx.getDescriptor(UUID_DESCRIPTOR_2902);
        if (d == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(d);
        }
    }

    /** InfoResponse: tamaños máximos de paquete y de trozo; a partir de aquí el hub está listo. */
    private void alRecibirInfo(byte[] r) {
        if (r.length < 17) return;
        versionHub = (r[5] & 0xFF) + "." + (r[6] & 0xFF) + "." + u16(r, 7);
        maxPaquete = u16(r, 9);
        maxTrozo = u16(r, 13);
        listo = true;
        anotarSuceso("hub listo: firmware " + versionHub + ", paquete " + maxPaquete + " B, trozo " + maxTrozo + " B");
        pedir(new byte[]{MSG_PEDIR_DISPOSITIVOS, (byte) INTERVALO_DISPOSITIVOS_MS, (byte) (INTERVALO_DISPOSITIVOS_MS >> 8)}, null,
                (ok, x) -> { if (!ok) anotarSuceso("el hub no envía el estado de sus dispositivos"); });
        arrancarConductor();
    }

    /** Al conectar o desconectar se olvida todo lo del hub anterior (y lo pedido para él). */
    private void olvidarConexion() {
        charRx = null;
        listo = false;
        maxPaquete = 20;
        colaPaquetes.clear();
        escribiendo = false;
        peticiones.clear();
        enCurso = null;
        recibido.reset();
        arrancando = false;
        programaEnMarcha = false;
        conductorEscuchando = false;
        ultimoEsConductor = false;
        subiendoOrden = false;
        ordenEsperando = false;
        principal.removeCallbacksAndMessages(tokenPasos);
        pasosPendientes = 0;
        Arrays.fill(motores, 0);
        colorLed = -1;
        secciones.clear();
        entregadas.clear();
        Arrays.fill(piezaPuerto, null);
        ultimaDireccion = -1;
        ultimoAngulo = -1;
        consola.setLength(0);
    }

    // =========================================================================
    // --- ÓRDENES PARA EL CONDUCTOR ---
    // =========================================================================

    public void ordenarMotor(int puerto, int potencia) {
        if (puerto < 0 || puerto > 5) return;
        motores[puerto] = Math.max(-100, Math.min(100, potencia));
        enviarOrden();
    }

    public void ordenarColorLed(int color) {
        colorLed = Math.max(0, Math.min(10, color));
        enviarOrden();
    }

    public void ordenarMatriz(int puerto, int[] colores, int[] brillos) {
        if (puerto < 0 || puerto > 5) return;
        ponerSeccion(puerto, seccionFija(puerto, ++secuencia, colores, brillos));
    }

    public void ordenarMatrizAnimacion(int puerto, List<int[]> frames, List<int[]> brillos, int ms, int vueltas) {
        if (puerto < 0 || puerto > 5) return;
        ponerSeccion(puerto, seccionAnimacion(puerto, ++secuencia, frames, brillos, ms, vueltas));
    }

    public void ordenarOjos(int puerto, int[] niveles, boolean[] parpadeo, int ms) {
        if (puerto < 0 || puerto > 5) return;
        ponerSeccion(puerto, seccionOjos(puerto, ++secuencia, niveles, parpadeo, ms));
    }

    public void ordenarHub(List<String> pasos, int vueltas, boolean dejarFinal) {
        ponerSeccion(SECCION_HUB, seccionHub(++secuencia, vueltas, dejarFinal, pasos));
    }

    private void ponerSeccion(int clave, String seccion) {
        secciones.put(clave, seccion);
        entregadas.remove(clave);
        enviarOrden();
    }

    /** Guarda el conductor que se sube a la ranura 19 al conectar (y cuando vuelve a hacer falta). */
    public void setConductorAutomatico(String programa) {
        conductor = programa;
    }

    /**
     * Sube el estado entero como orden al buzón. Mientras se sube una orden, o mientras el
     * conductor no escucha, se espera, y después se envía solo la más reciente.
     */
    private void enviarOrden() {
        if (!listo) return;
        if (subiendoOrden || !conductorEscuchando) {
            ordenEsperando = true;
            // Sin programa en marcha (ni el conductor ni una prueba), se vuelve a arrancar el conductor.
            if (!conductorEscuchando && !arrancando && pasosPendientes == 0 && !programaEnMarcha) {
                arrancarConductor();
            }
            return;
        }
        ordenEsperando = false;
        numOrden++;
        String orden = construirOrden(false);
        if (orden.length() > LIMITE_ORDEN) orden = construirOrden(true);
        ultimaOrden = orden;
        Set<Integer> incluidas = new HashSet<>(secciones.keySet());
        subiendoOrden = true;
        estadoOrden = "subiendo";
        subirArchivo(RANURA_BUZON, ARCHIVO_ORDENES, orden.getBytes(StandardCharsets.US_ASCII), ok -> {
            subiendoOrden = false;
            estadoOrden = ok ? "entregada" : "rechazada por el hub";
            if (ok && conductorEscuchando) {
                for (Integer k : incluidas) if (ultimaOrden.contains(secciones.get(k))) entregadas.add(k);
            }
            if (ordenEsperando) enviarOrden();
        });
    }

    /**
     * "R1 num m0..m5 color 0 secciones #". Si no cabe en el buzón, soloNuevas deja fuera las
     * secciones que el conductor ya aplicó (no cambia nada omitirlas) y las que no quepan.
     */
    private String construirOrden(boolean soloNuevas) {
        StringBuilder sb = new StringBuilder("R1 ").append(numOrden);
        for (int m : motores) sb.append(' ').append(m);
        sb.append(' ').append(colorLed).append(" 0");
        for (Map.Entry<Integer, String> e : secciones.entrySet()) {
            if (soloNuevas && (entregadas.contains(e.getKey())
                    || sb.length() + 1 + e.getValue().length() + 2 > LIMITE_ORDEN)) {
                if (!entregadas.contains(e.getKey())) anotarSuceso("una sección no cabe en la orden: " + e.getKey());
                continue;
            }
            sb.append(' ').append(e.getValue());
        }
        return sb.append(" #").toString();
    }

    /** Sube el conductor a la ranura 19 y lo arranca; las órdenes esperan a que diga que escucha. */
    private void arrancarConductor() {
        if (conductor == null || !listo) return;
        ultimoEsConductor = true;
        conductorEscuchando = false;
        arrancando = true;
        subirYArrancar(RANURA_CONDUCTOR, ARCHIVO_PROGRAMA, conductor.getBytes(StandardCharsets.UTF_8),
                ok -> arrancando = false);
    }

    // =========================================================================
    // --- PROGRAMAS Y PRUEBAS ---
    // =========================================================================

    public int subirYEjecutarPrograma(int ranura, String nombre, String codigo) {
        return subirYEjecutarPrograma(ranura, nombre, codigo, null, 0, 0);
    }

    /**
     * Sube el programa, lo arranca y luego escribe cada paso en inicioMs + k·entreMs.
     * Vuelve enseguida: 0 en marcha, 1 sin hub, 2 hub aún no listo, 3 ocupado, 4 error.
     */
    public int subirYEjecutarPrograma(int ranura, String nombre, String codigo, List<PasoArchivo> pasos,
                                      int inicioMs, int entreMs) {
        if (gatt == null) return 1;
        if (!listo) return 2;
        if (arrancando || pasosPendientes > 0) return 3;
        if (ranura < 0 || ranura > 19 || codigo == null || nombre == null
                || nombre.getBytes(StandardCharsets.UTF_8).length > 31) return 4;
        ultimoEsConductor = false;
        conductorEscuchando = false;
        arrancando = true;
        pasosPendientes = pasos == null ? 0 : pasos.size();
        anotarSuceso("→ programa " + nombre + " a la ranura " + ranura);
        subirYArrancar(ranura, nombre, codigo.getBytes(StandardCharsets.UTF_8), ok -> {
            arrancando = false;
            if (!ok) { pasosPendientes = 0; return; }
            if (pasos == null) return;
            for (int k = 0; k < pasos.size(); k++) {
                PasoArchivo p = pasos.get(k);
                principal.postAtTime(() -> escribirPaso(p), tokenPasos,
                        SystemClock.uptimeMillis() + inicioMs + (long) k * entreMs);
            }
        });
        return 0;
    }

    private void escribirPaso(PasoArchivo p) {
        anotarSuceso("→ paso: " + p.descripcion);
        AlTerminar fin = ok -> pasosPendientes = Math.max(0, pasosPendientes - 1);
        byte[] datos = p.contenido.getBytes(StandardCharsets.UTF_8);
        if (p.ejecutar) subirYArrancar(p.ranura, p.archivo, datos, fin);
        else subirArchivo(p.ranura, p.archivo, datos, fin);
    }

    public void pararPrograma(int ranura) {
        if (gatt == null || !listo) return;
        principal.removeCallbacksAndMessages(tokenPasos);
        pasosPendientes = 0;
        anotarSuceso("→ parar el programa de la ranura " + ranura);
        pedir(new byte[]{MSG_PROGRAMA, 1, (byte) ranura}, null, (ok, r) -> {
            if (!ok) anotarSuceso("el hub no paró el programa");
        });
    }

    private void subirYArrancar(int ranura, String nombre, byte[] datos, AlTerminar alTerminar) {
        subirArchivo(ranura, nombre, datos, ok -> {
            if (!ok) { alTerminar.hecho(false); return; }
            pedir(new byte[]{MSG_PROGRAMA, 0, (byte) ranura}, null, (arrancado, r) -> {
                anotarSuceso(arrancado ? "programa de la ranura " + ranura + " en marcha"
                        : "el hub no arrancó el programa de la ranura " + ranura);
                if (arrancado) programaEnMarcha = true;
                alTerminar.hecho(arrancado);
            });
        });
    }

    // =========================================================================
    // --- SUBIDA DE ARCHIVOS ---
    // =========================================================================

    private interface AlTerminar { void hecho(boolean ok); }

    /**
     * Borra la ranura (como en el ejemplo de LEGO; su respuesta no importa), pide la subida con
     * el CRC32 del archivo y lo manda en trozos de maxTrozo con el CRC32 acumulado. El CRC se
     * calcula con los datos rellenados con ceros hasta un múltiplo de 4 bytes, como pide el hub.
     */
    private void subirArchivo(int ranura, String nombre, byte[] datos, AlTerminar alTerminar) {
        Object subida = new Object();
        CRC32 crcArchivo = new CRC32();
        actualizarCrc(crcArchivo, datos, 0, datos.length);
        pedir(new byte[]{MSG_BORRAR_RANURA, (byte) ranura}, subida, (ok, r) -> { });

        byte[] n = nombre.getBytes(StandardCharsets.UTF_8);
        byte[] inicio = new byte[n.length + 7];
        inicio[0] = MSG_SUBIDA;
        System.arraycopy(n, 0, inicio, 1, n.length);
        inicio[n.length + 2] = (byte) ranura;
        poner32(inicio, n.length + 3, crcArchivo.getValue());
        pedir(inicio, subida, (ok, r) -> { if (!ok) fallarSubida(subida, nombre, alTerminar); });

        int trozo = Math.max(4, maxTrozo);
        CRC32 acumulado = new CRC32();
        for (int i = 0; i < datos.length || i == 0; i += trozo) {
            int largo = Math.min(trozo, datos.length - i);
            actualizarCrc(acumulado, datos, i, largo);
            byte[] m = new byte[7 + largo];
            m[0] = MSG_TROZO;
            poner32(m, 1, acumulado.getValue());
            m[5] = (byte) largo;
            m[6] = (byte) (largo >> 8);
            System.arraycopy(datos, i, m, 7, largo);
            boolean ultimo = i + trozo >= datos.length;
            pedir(m, subida, (ok, r) -> {
                if (!ok) fallarSubida(subida, nombre, alTerminar);
                else if (ultimo) alTerminar.hecho(true);
            });
        }
    }

    private void fallarSubida(Object subida, String nombre, AlTerminar alTerminar) {
        for (Iterator<Peticion> it = peticiones.iterator(); it.hasNext(); ) {
            if (it.next().subida == subida) it.remove();
        }
        anotarSuceso("el hub rechazó la subida de " + nombre);
        alTerminar.hecho(false);
    }

    private static void actualizarCrc(CRC32 crc, byte[] datos, int desde, int largo) {
        crc.update(datos, desde, largo);
        int resto = largo % 4;
        if (resto != 0) crc.update(new byte[4 - resto]);
    }

    // =========================================================================
    // --- ENVÍO Y RECEPCIÓN DE MENSAJES (COBS) ---
    // =========================================================================

    /** Encola un mensaje que espera respuesta (id + 1); se envían de uno en uno. */
    private void pedir(byte[] mensaje, Object subida, AlResponder alResponder) {
        peticiones.addLast(new Peticion(mensaje, subida, alResponder));
        enviarSiguientePeticion();
    }

    private void enviarSiguientePeticion() {
        if (enCurso != null || peticiones.isEmpty() || charRx == null) return;
        enCurso = peticiones.removeFirst();
        byte[] trama = empaquetar(enCurso.mensaje);
        int tam = Math.max(1, maxPaquete);
        for (int i = 0; i < trama.length; i += tam) {
            colaPaquetes.addLast(Arrays.copyOfRange(trama, i, Math.min(trama.length, i + tam)));
        }
        escribirSiguiente();
    }

    private void escribirSiguiente() {
        if (escribiendo || colaPaquetes.isEmpty() || gatt == null || charRx == null) return;
        byte[] paquete = colaPaquetes.removeFirst();
        boolean enviado;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            enviado = gatt.writeCharacteristic(charRx, paquete,
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) == BluetoothStatusCodes.SUCCESS;
        } else {
            charRx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            charRx.setValue(paquete);
            enviado = gatt.writeCharacteristic(charRx);
        }
        if (enviado) {
            escribiendo = true;
        } else {
            // La pila BLE está ocupada: se reintenta poco después.
            colaPaquetes.addFirst(paquete);
            principal.postDelayed(this::escribirSiguiente, 60L);
        }
    }

    /** Junta los paquetes recibidos hasta el delimitador 0x02 y atiende el mensaje completo. */
    private void recibirPaquete(byte[] paquete) {
        for (byte b : paquete) {
            if (b == 0x01) {
                recibido.reset();
            } else if (b == 0x02) {
                byte[] trama = recibido.toByteArray();
                recibido.reset();
                if (trama.length > 0) atenderMensaje(desempaquetar(trama));
            } else {
                recibido.write(b);
            }
        }
    }

    private void atenderMensaje(byte[] m) {
        if (m.length == 0) return;
        int id = m[0] & 0xFF;
        if (id == MSG_DISPOSITIVOS) { atenderDispositivos(m); return; }
        if (id == MSG_CONSOLA) { atenderConsola(m); return; }
        if (id == MSG_AVISO_PROGRAMA && m.length >= 2) { atenderAvisoPrograma(m[1] != 0); return; }
        if (enCurso != null && id == (enCurso.mensaje[0] & 0xFF) + 1) {
            Peticion p = enCurso;
            enCurso = null;
            boolean ok = id == 0x01 || (m.length >= 2 && m[1] == 0);
            p.alResponder.hecho(ok, m);
            enviarSiguientePeticion();
        }
    }

    /** Codifica (COBS que escapa 0x00, 0x01 y 0x02), aplica XOR 3 y cierra con 0x02. */
    private static byte[] empaquetar(byte[] datos) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[datos.length + datos.length / 84 + 2];
        int n = 0, codigo = 0, bloque;
        b[n++] = (byte) 0xFF;
        bloque = 1;
        for (byte x : datos) {
            int v = x & 0xFF;
            if (v > 2) { b[n++] = x; bloque++; }
            if (v <= 2 || bloque > 84) {
                if (v <= 2) b[codigo] = (byte) (v * 84 + bloque + 2);
                codigo = n;
                b[n++] = (byte) 0xFF;
                bloque = 1;
            }
        }
        b[codigo] = (byte) (bloque + 2);
        for (int i = 0; i < n; i++) out.write(b[i] ^ 3);
        out.write(0x02);
        return out.toByteArray();
    }

    private static byte[] desempaquetar(byte[] trama) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int valor = -1, bloque = 0;
        for (int i = 0; i < trama.length; i++) {
            int x = (trama[i] ^ 3) & 0xFF;
            if (i > 0 && --bloque > 0) { out.write(x); continue; }
            if (i > 0 && valor >= 0) out.write(valor);
            // Palabra de código: tamaño del bloque y el delimitador con que termina.
            if (x == 0xFF) { valor = -1; bloque = 85; continue; }
            valor = (x - 2) / 84;
            bloque = (x - 2) % 84;
            if (bloque == 0) { bloque = 84; valor--; }
        }
        return out.toByteArray();
    }

    // =========================================================================
    // --- LO QUE CUENTA EL HUB ---
    // =========================================================================

    private void atenderAvisoPrograma(boolean parado) {
        programaEnMarcha = !parado;
        anotarSuceso(parado ? "← el programa se paró" : "← programa en marcha");
        if (!parado) return;
        conductorEscuchando = false;
        // Si quedó una orden por enviar, el conductor vuelve a arrancar para recibirla.
        if (ordenEsperando) enviarOrden();
    }

    /** Líneas de la consola; "C3 escuchando" del conductor y "BTN n" de sus botones. */
    private void atenderConsola(byte[] m) {
        int fin = 1;
        while (fin < m.length && m[fin] != 0) fin++;
        consola.append(new String(m, 1, fin - 1, StandardCharsets.UTF_8));
        int salto;
        while ((salto = consola.indexOf("\n")) >= 0) {
            String linea = consola.substring(0, salto).trim();
            consola.delete(0, salto + 1);
            lineasConsola.addLast(linea);
            while (lineasConsola.size() > 20) lineasConsola.removeFirst();
            if (linea.startsWith("BTN ")) {
                try {
                    listener.onBotonesHub(macHub, Integer.parseInt(linea.substring(4).trim()));
                } catch (NumberFormatException ignored) { }
            } else if (linea.startsWith("C3 ") && ultimoEsConductor) {
                conductorEscuchando = true;
                // Un conductor recién arrancado no ha aplicado nada: se le manda el estado entero.
                entregadas.clear();
                if (ordenEsperando || colorLed >= 0 || !secciones.isEmpty() || hayMotores()) enviarOrden();
            }
        }
    }

    private boolean hayMotores() {
        for (int m : motores) if (m != 0) return true;
        return false;
    }

    /** DeviceNotification: cada vez trae todos los dispositivos; el que falta se ha desconectado. */
    private void atenderDispositivos(byte[] m) {
        String[] vistos = new String[6];
        int[] valores = new int[6];
        boolean[] conValor = new boolean[6];
        int i = 3;
        while (i < m.length) {
            int id = m[i] & 0xFF;
            int largo = largoDispositivo(id);
            if (largo < 0 || i + largo > m.length) break;
            int p = m[i + 1] & 0xFF;
            if (id == DEV_BATERIA) {
                bateria = m[i + 1] & 0xFF;
            } else if (id == DEV_IMU) {
                inclinacion(s16(m, i + 5), s16(m, i + 7));
            } else if (p < 6 && id == DEV_MOTOR) {
                int tipo = m[i + 2] & 0xFF;
                vistos[p] = tipo == 0x31 ? "Motor Grande" : tipo == 0x30 ? "Motor Mediano" : "Motor";
            } else if (p < 6 && id == DEV_FUERZA) {
                vistos[p] = "Sensor Presión";
                valores[p] = m[i + 2] & 0xFF;
                conValor[p] = true;
            } else if (p < 6 && id == DEV_COLOR) {
                vistos[p] = "Sensor Color";
                valores[p] = m[i + 2];   // int8: -1 sin color
                conValor[p] = true;
            } else if (p < 6 && id == DEV_DISTANCIA) {
                vistos[p] = "Sensor Distancia Prime";
                valores[p] = s16(m, i + 2);   // mm; -1 si no ve nada
                conValor[p] = true;
            } else if (p < 6 && id == DEV_MATRIZ3) {
                vistos[p] = "Matriz LED 3x3";
            }
            i += largo;
        }
        for (int p = 0; p < 6; p++) {
            boolean nuevo = vistos[p] != null && !vistos[p].equals(piezaPuerto[p]);
            if (nuevo) {
                piezaPuerto[p] = vistos[p];
                anotarSuceso("← " + vistos[p] + " en el puerto " + (char) ('A' + p));
                listener.onPuertoDetectado(macHub, p, vistos[p]);
            } else if (vistos[p] == null && piezaPuerto[p] != null) {
                anotarSuceso("← " + piezaPuerto[p] + " desconectado del puerto " + (char) ('A' + p));
                piezaPuerto[p] = null;
                listener.onPuertoDesconectado(macHub, p);
            }
            if (conValor[p] && (nuevo || valores[p] != valorPuerto[p])) {
                valorPuerto[p] = valores[p];
                listener.onValorSensorCambiado(macHub, p, valores[p]);
            }
        }
    }

    /** Inclinación con la regla del eje dominante (como en Essential): cabeceo adelante/atrás, alabeo derecha/izquierda. */
    private void inclinacion(int cabeceo, int alabeo) {
        int x = ((cabeceo % 360) + 540) % 360 - 180;
        int y = ((alabeo % 360) + 540) % 360 - 180;
        int direccion, angulo;
        if (Math.abs(x) < 10 && Math.abs(y) < 10) {
            direccion = 0;
            angulo = 0;
        } else if (Math.abs(x) >= Math.abs(y)) {
            direccion = x > 0 ? 1 : 3;
            angulo = Math.abs(x);
        } else {
            direccion = y > 0 ? 2 : 4;
            angulo = Math.abs(y);
        }
        if (direccion == ultimaDireccion && angulo == ultimoAngulo) return;
        ultimaDireccion = direccion;
        ultimoAngulo = angulo;
        listener.onInclinacionHub(macHub, direccion, angulo);
    }

    public int puertoMatriz() {
        return puertoCon("Matriz LED 3x3");
    }

    public int puertoDistancia() {
        return puertoCon("Sensor Distancia Prime");
    }

    private int puertoCon(String pieza) {
        for (int p = 0; p < 6; p++) if (pieza.equals(piezaPuerto[p])) return p;
        return -1;
    }

    private void anotarSuceso(String texto) {
        sucesos.addLast(String.format(Locale.US, "%7.1f s  %s",
                (SystemClock.elapsedRealtime() - instanteConexionMs) / 1000.0, texto));
        while (sucesos.size() > 40) sucesos.removeFirst();
        Log.d(TAG, texto);
    }

    /** El texto de diagnóstico: estado del hub, dispositivos, última orden, consola y sucesos. */
    public String getDiagnostico() {
        StringBuilder sb = new StringBuilder();
        sb.append("Hub: ").append(gatt == null ? "sin conexión" : macHub + (listo ? " (listo)" : " (conectando)"));
        if (listo) sb.append("\n  firmware ").append(versionHub).append(", paquete ").append(maxPaquete)
                .append(" B, trozo ").append(maxTrozo).append(" B");
        if (bateria >= 0) sb.append("\n  batería ").append(bateria).append(" %");
        sb.append("\n  conductor: ").append(conductorEscuchando ? "escuchando"
                : arrancando ? "arrancando" : programaEnMarcha ? "otro programa en marcha" : "parado");

        sb.append("\n\nDispositivos por puerto:\n");
        boolean alguno = false;
        for (int p = 0; p < 6; p++) {
            if (piezaPuerto[p] == null) continue;
            alguno = true;
            sb.append("  ").append((char) ('A' + p)).append(": ").append(piezaPuerto[p]);
            if (!piezaPuerto[p].contains("Motor") && !piezaPuerto[p].contains("Matriz")) {
                sb.append(" = ").append(valorPuerto[p]);
            }
            sb.append('\n');
        }
        if (!alguno) sb.append("  (ninguno)\n");
        if (ultimaDireccion >= 0) {
            sb.append("  inclinación: ").append(ultimaDireccion).append(" (").append(ultimoAngulo).append("°)\n");
        }

        sb.append("\nÚltima orden (").append(estadoOrden).append("):\n  ")
                .append(ultimaOrden.isEmpty() ? "(ninguna)" : ultimaOrden).append('\n');
        if (pasosPendientes > 0) sb.append("  pasos de prueba pendientes: ").append(pasosPendientes).append('\n');

        sb.append("\nConsola del hub:\n");
        if (lineasConsola.isEmpty()) sb.append("  (nada)\n");
        for (String l : lineasConsola) sb.append("  ").append(l).append('\n');

        sb.append("\nÚltimos sucesos:\n");
        if (sucesos.isEmpty()) sb.append("  (ninguno)\n");
        for (String s : sucesos) sb.append("  ").append(s).append('\n');
        return sb.toString();
    }

    // =========================================================================
    // --- CODIFICADORES DE SECCIONES (gramática del conductor) ---
    // =========================================================================

    /** "M p sec colores9 brillos9": matriz 3x3 fija; cifras hex 0..A. */
    public static String seccionFija(int puerto, int sec, int[] colores, int[] brillos) {
        return "M " + puerto + " " + sec + " " + hex9(colores) + " " + hex9(brillos);
    }

    /** "A p sec ms vueltas n (colores9 brillos9)×n": el hub anima la matriz 3x3 por sí mismo. */
    public static String seccionAnimacion(int puerto, int sec, List<int[]> colores, List<int[]> brillos, int ms, int vueltas) {
        int n = colores == null ? 0 : colores.size();
        StringBuilder sb = new StringBuilder("A ").append(puerto).append(' ').append(sec).append(' ')
                .append(Math.max(0, ms)).append(' ').append(Math.max(0, vueltas)).append(' ').append(n);
        for (int i = 0; i < n; i++) {
            sb.append(' ').append(hex9(colores.get(i)))
                    .append(' ').append(hex9(brillos != null && i < brillos.size() ? brillos.get(i) : null));
        }
        return sb.toString();
    }

    /** "E p sec periodoMs b0 b1 b2 b3 mascara": luces del sensor de distancia; las de la máscara parpadean. */
    public static String seccionOjos(int puerto, int sec, int[] brillos, boolean[] parpadeo, int periodoMs) {
        StringBuilder sb = new StringBuilder("E ").append(puerto).append(' ').append(sec).append(' ')
                .append(Math.max(0, periodoMs));
        for (int i = 0; i < 4; i++) {
            int b = brillos != null && i < brillos.length ? brillos[i] : 0;
            sb.append(' ').append(Math.max(0, Math.min(100, b)));
        }
        sb.append(' ');
        for (int i = 0; i < 4; i++) sb.append(parpadeo != null && i < parpadeo.length && parpadeo[i] ? '1' : '0');
        return sb.toString();
    }

    /**
     * "H sec vueltas dejar n paso...": la matriz 5x5 del hub. n es el número de pasos que caben
     * (en orden) para que la orden entera no pase de los 3600 bytes que lee el conductor.
     */
    public static String seccionHub(int sec, int vueltas, boolean dejarFinal, List<String> pasos) {
        StringBuilder cuerpo = new StringBuilder();
        int n = 0;
        String cabeza = "H " + sec + " " + Math.max(0, vueltas) + " " + (dejarFinal ? 1 : 0) + " ";
        int maximo = LIMITE_ORDEN - RESERVA_CABEZA - cabeza.length() - 4;
        if (pasos != null) {
            for (String p : pasos) {
                if (p == null) continue;
                if (cuerpo.length() + 1 + p.length() > maximo) break;
                cuerpo.append(' ').append(p);
                n++;
            }
        }
        return cabeza + n + cuerpo;
    }

    /** "D<ms>:<25 cifras 0-9>", o null si no son 25 niveles de 0 a 9. */
    public static String pasoHubDibujo(int ms, int[] niveles) {
        if (niveles == null || niveles.length != 25) return null;
        StringBuilder sb = new StringBuilder("D").append(Math.max(0, ms)).append(':');
        for (int n : niveles) {
            if (n < 0 || n > 9) return null;
            sb.append((char) ('0' + n));
        }
        return sb.toString();
    }

    /** "T<ms>:<tono 1-9>:<texto>", o null si del texto no queda nada que mostrar. */
    public static String pasoHubTexto(int ms, int tono, String texto) {
        String t = textoHub(texto);
        if (t.isEmpty()) return null;
        return "T" + Math.max(0, ms) + ":" + Math.max(1, Math.min(9, tono)) + ":" + t;
    }

    /**
     * El texto con solo lo que la fuente del conductor sabe dibujar: mayúsculas sin tildes,
     * espacios como "_" (la orden se separa por espacios); "" si no queda nada visible.
     */
    public static String textoHub(String texto) {
        if (texto == null) return "";
        String plano = Normalizer.normalize(texto, Normalizer.Form.NFD).toUpperCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        boolean visible = false;
        for (int i = 0; i < plano.length(); i++) {
            char c = plano.charAt(i);
            if (Character.isWhitespace(c) || c == '_') {
                sb.append('_');
            } else if (FUENTE.indexOf(c) >= 0) {
                sb.append(c);
                visible = true;
            }
        }
        return visible ? sb.toString() : "";
    }

    private static String hex9(int[] v) {
        StringBuilder sb = new StringBuilder(9);
        for (int i = 0; i < 9; i++) {
            int x = v != null && i < v.length ? Math.max(0, Math.min(10, v[i])) : 0;
            sb.append(Character.toUpperCase(Character.forDigit(x, 16)));
        }
        return sb.toString();
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8);
    }

    private static int s16(byte[] b, int i) {
        return (short) u16(b, i);
    }

    private static void poner32(byte[] b, int i, long v) {
        for (int k = 0; k < 4; k++) b[i + k] = (byte) (v >> (8 * k));
    }
}
