package com.misano.robotica.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Stand-in for a LEGO SPIKE Prime hub (App 3 firmware) over BLE, as its published protocol
 * describes it: service FD02 with an RX characteristic (write without response) and a TX one
 * (notify, with its CCCD); COBS-framed messages; InfoRequest, ClearSlot, StartFileUpload and
 * TransferChunk (each file kept per slot once its CRC32 checks out), ProgramFlow start/stop,
 * DeviceNotification at the requested interval and ConsoleNotification. It runs no program: it
 * records starts and stops, and a test plays the running program (plugs devices into ports A-F,
 * presses buttons, prints lines, reads the files it was sent). Answers go through GattSimulado,
 * later, as a hub's do.
 */
public class HubPrimeSimulado implements GattSimulado.Periferico {

    public static final String MAC = "A8:E2:C1:9B:70:11";
    public static final String NOMBRE = "SPIKE Prime";

    private static final UUID SERVICIO = UUID.fromString("0000fd02-0000-1000-8000-00805f9b34fb");
    private static final UUID RX = UUID.fromString("0000fd02-0001-1000-8000-00805f9b34fb");
    private static final UUID TX = UUID.fromString("0000fd02-0002-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int MAX_PAQUETE = 20, MAX_MENSAJE = 512, MAX_TROZO = 256;

    private final BluetoothGattService servicio = new BluetoothGattService(SERVICIO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic tx;
    private GattSimulado gatt;
    private boolean notificando;
    private int intervaloMs;
    private final ByteArrayOutputStream entrada = new ByteArrayOutputStream();

    private final Map<Integer, Map<String, String>> ranuras = new HashMap<>();
    private String subidaNombre;
    private int subidaRanura;
    private long subidaCrc;
    private CRC32 subidaAcumulado;
    private ByteArrayOutputStream subidaDatos;
    private int enMarcha = -1;
    private final List<String> historial = new ArrayList<>();

    /** Device message per port A-F (null: nothing plugged in), and the hub's tilt. */
    private final byte[][] puertos = new byte[6][];
    private int cabeceo, alabeo;

    public HubPrimeSimulado() {
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        servicio.addCharacteristic(rx);
        servicio.addCharacteristic(tx);
    }

    /** Puts a hub in range (Bluetooth on, advertising) and returns it. */
    public static HubPrimeSimulado instalar() {
        HubPrimeSimulado hub = new HubPrimeSimulado();
        GattSimulado.enAlcance(MAC, NOMBRE, hub);
        return hub;
    }

    @Override
    public List<BluetoothGattService> servicios() {
        return Collections.singletonList(servicio);
    }

    @Override
    public void recibir(GattSimulado g, UUID uuid, byte[] valor) {
        gatt = g;
        if (CCCD.equals(uuid)) {
            notificando = valor.length > 0 && (valor[0] & 1) != 0;
            return;
        }
        if (!RX.equals(uuid)) return;
        for (byte b : valor) {
            if (b == 0x02) {
                atender(desempaquetar(entrada.toByteArray()));
                entrada.reset();
            } else if (b != 0x01) {
                entrada.write(b);
            }
        }
    }

    // ---- what a running program does, played by a test ----

    /** Plugs a motor (type 0x30 medium, 0x31 large, 0x41 small) into port 0..5. */
    public void enchufarMotor(int puerto, int tipo) {
        enchufar(puerto, new byte[]{0x0A, (byte) puerto, (byte) tipo, 0, 0, 0, 0, 0, 0, 0, 0, 0});
    }

    /** Distance sensor: millimetres, -1 when it sees nothing. */
    public void enchufarDistancia(int puerto, int mm) {
        enchufar(puerto, new byte[]{0x0D, (byte) puerto, (byte) mm, (byte) (mm >> 8)});
    }

    /** Colour sensor: colour 0..10, -1 for none. */
    public void enchufarColor(int puerto, int color) {
        enchufar(puerto, new byte[]{0x0C, (byte) puerto, (byte) color, 0, 0, 0, 0, 0, 0});
    }

    /** Force sensor: 0..100. */
    public void enchufarFuerza(int puerto, int valor) {
        enchufar(puerto, new byte[]{0x0B, (byte) puerto, (byte) valor, (byte) (valor > 0 ? 1 : 0)});
    }

    /** 3x3 colour matrix, all off. */
    public void enchufarMatriz(int puerto) {
        byte[] m = new byte[11];
        m[0] = 0x0E;
        m[1] = (byte) puerto;
        enchufar(puerto, m);
    }

    public void desenchufar(int puerto) {
        enchufar(puerto, null);
    }

    /** Tilts the hub: pitch and roll in degrees. */
    public void inclinar(int cabeceoGrados, int alabeoGrados) {
        cabeceo = cabeceoGrados;
        alabeo = alabeoGrados;
        enviarDispositivos();
    }

    /** The running program sees its buttons pressed (0 none, 1 left, 2 right, 3 both) and prints it. */
    public void pulsar(int botones) {
        imprimir("BTN " + botones);
    }

    /** The running program prints a line on the console. */
    public void imprimir(String linea) {
        if (enMarcha < 0) return;
        byte[] t = (linea + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] m = new byte[t.length + 2];
        m[0] = 0x21;
        System.arraycopy(t, 0, m, 1, t.length);
        enviar(m);
    }

    /** The running program ends by itself. */
    public void terminar() {
        if (enMarcha < 0) return;
        historial.add("para " + enMarcha);
        enMarcha = -1;
        enviar(new byte[]{0x20, 1});
    }

    /** A file as the hub keeps it, or null. */
    public String archivo(int ranura, String nombre) {
        Map<String, String> r = ranuras.get(ranura);
        return r == null ? null : r.get(nombre);
    }

    /** The slot whose program runs, or -1. */
    public int enMarcha() {
        return enMarcha;
    }

    /** What happened, in order: "subido 19 program.py", "arranca 19", "para 19". */
    public List<String> historial() {
        return historial;
    }

    // ---- the protocol ----

    private void enchufar(int puerto, byte[] mensaje) {
        puertos[puerto] = mensaje;
        enviarDispositivos();
    }

    private void atender(byte[] m) {
        if (m.length == 0) return;
        int id = m[0] & 0xFF;
        switch (id) {
            case 0x00: // InfoRequest → InfoResponse: RPC 1.0.0, firmware 1.4.0, packet/message/chunk sizes, Prime
                enviar(new byte[]{0x01, 1, 0, 0, 0, 1, 4, 0, 0, MAX_PAQUETE, 0,
                        (byte) MAX_MENSAJE, (byte) (MAX_MENSAJE >> 8), (byte) MAX_TROZO, (byte) (MAX_TROZO >> 8), 0, 0});
                break;
            case 0x28: // DeviceNotificationRequest
                intervaloMs = u16(m, 1);
                responder(0x29, true);
                enviarDispositivos();
                break;
            case 0x46: // ClearSlot: not acknowledged when the slot was already empty
                boolean habia = ranuras.remove(m[1] & 0xFF) != null;
                detenerSiCorre(m[1] & 0xFF);
                responder(0x47, habia);
                break;
            case 0x0C: { // StartFileUpload: name, slot, CRC32 of the whole file
                int fin = 1;
                while (fin < m.length && m[fin] != 0) fin++;
                int ranura = fin + 1 < m.length ? m[fin + 1] & 0xFF : 99;
                boolean ok = ranura <= 19 && fin + 6 <= m.length;
                if (ok) {
                    subidaNombre = new String(m, 1, fin - 1, StandardCharsets.UTF_8);
                    subidaRanura = ranura;
                    subidaCrc = u32(m, fin + 2);
                    subidaAcumulado = new CRC32();
                    subidaDatos = new ByteArrayOutputStream();
                    detenerSiCorre(ranura);
                }
                responder(0x0D, ok);
                break;
            }
            case 0x10: { // TransferChunk: running CRC32, size, payload
                int largo = u16(m, 5);
                if (subidaDatos == null || 7 + largo != m.length) { responder(0x11, false); break; }
                subidaAcumulado.update(m, 7, largo);
                if (largo % 4 != 0) subidaAcumulado.update(new byte[4 - largo % 4]);
                if (subidaAcumulado.getValue() != u32(m, 1)) {
                    subidaDatos = null;
                    responder(0x11, false);
                    break;
                }
                subidaDatos.write(m, 7, largo);
                if (subidaAcumulado.getValue() == subidaCrc) {
                    Map<String, String> r = ranuras.get(subidaRanura);
                    if (r == null) ranuras.put(subidaRanura, r = new HashMap<>());
                    r.put(subidaNombre, new String(subidaDatos.toByteArray(), StandardCharsets.UTF_8));
                    historial.add("subido " + subidaRanura + " " + subidaNombre);
                    subidaDatos = null;
                }
                responder(0x11, true);
                break;
            }
            case 0x1E: { // ProgramFlow: 0 start, 1 stop; slot
                int ranura = m[2] & 0xFF;
                if (m[1] == 0) {
                    boolean hay = archivo(ranura, "program.py") != null;
                    if (hay) {
                        terminar();
                        enMarcha = ranura;
                        historial.add("arranca " + ranura);
                    }
                    responder(0x1F, hay);
                    if (hay) enviar(new byte[]{0x20, 0});
                } else {
                    responder(0x1F, true);
                    terminar();
                }
                break;
            }
            default:
                break;
        }
    }

    private void detenerSiCorre(int ranura) {
        if (enMarcha == ranura) terminar();
    }

    private void responder(int id, boolean ok) {
        enviar(new byte[]{(byte) id, (byte) (ok ? 0 : 1)});
    }

    /** DeviceNotification with the battery, the IMU, the 5x5 display and each plugged-in device. */
    private void enviarDispositivos() {
        if (intervaloMs == 0) return;
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(0x00);
        p.write(100);
        byte[] imu = new byte[21];
        imu[0] = 0x01;
        imu[2] = 1;
        imu[5] = (byte) cabeceo;
        imu[6] = (byte) (cabeceo >> 8);
        imu[7] = (byte) alabeo;
        imu[8] = (byte) (alabeo >> 8);
        p.write(imu, 0, imu.length);
        byte[] pantalla = new byte[26];
        pantalla[0] = 0x02;
        p.write(pantalla, 0, pantalla.length);
        for (byte[] d : puertos) if (d != null) p.write(d, 0, d.length);
        byte[] carga = p.toByteArray();
        byte[] m = new byte[3 + carga.length];
        m[0] = 0x3C;
        m[1] = (byte) carga.length;
        m[2] = (byte) (carga.length >> 8);
        System.arraycopy(carga, 0, m, 3, carga.length);
        enviar(m);
    }

    /** Frames a message and notifies it on TX in packets of MAX_PAQUETE bytes. */
    private void enviar(byte[] mensaje) {
        if (gatt == null || !notificando) return;
        byte[] trama = empaquetar(mensaje);
        for (int i = 0; i < trama.length; i += MAX_PAQUETE) {
            gatt.notificar(tx, Arrays.copyOfRange(trama, i, Math.min(trama.length, i + MAX_PAQUETE)));
        }
    }

    // COBS escaping 0x00, 0x01 and 0x02 (code word = block size + 2 + delimiter × 84; 0xFF: 84
    // bytes with no delimiter), then XOR 3, then the 0x02 end delimiter.
    private static byte[] empaquetar(byte[] datos) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> bloque = new ArrayList<>();
        for (byte x : datos) {
            int v = x & 0xFF;
            if (v <= 2) {
                escribirBloque(out, bloque.size() + 1 + 2 + v * 84, bloque);
            } else {
                bloque.add(v);
                if (bloque.size() == 84) escribirBloque(out, 0xFF, bloque);
            }
        }
        escribirBloque(out, bloque.size() + 1 + 2, bloque);
        out.write(0x02);
        return out.toByteArray();
    }

    private static void escribirBloque(ByteArrayOutputStream out, int codigo, List<Integer> bloque) {
        out.write(codigo ^ 3);
        for (int v : bloque) out.write(v ^ 3);
        bloque.clear();
    }

    private static byte[] desempaquetar(byte[] trama) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < trama.length) {
            int codigo = (trama[i] ^ 3) & 0xFF;
            int largo, delimitador;
            if (codigo == 0xFF) {
                largo = 84;
                delimitador = -1;
            } else {
                largo = (codigo - 3) % 84;
                delimitador = (codigo - 3) / 84;
            }
            for (int k = 1; k <= largo && i + k < trama.length; k++) out.write(trama[i + k] ^ 3);
            i += largo + 1;
            if (delimitador >= 0 && i < trama.length) out.write(delimitador);
        }
        return out.toByteArray();
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8);
    }

    private static long u32(byte[] b, int i) {
        return (u16(b, i) | ((long) u16(b, i + 2) << 16)) & 0xFFFFFFFFL;
    }
}
