package com.misano.robotica.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for a LEGO SPIKE Essential hub (LEGO Wireless Protocol 3.0 over BLE), as the phone sees
 * it through {@link GattSimulado}. It offers the LWP3 service, and once the app enables
 * notifications it announces its own light (port 0x31) and tilt sensor (0x63) and the devices a
 * run plugs into ports A (0) and B (1). It answers Port Input Format Setup (0x41) with 0x47 and
 * then sends the port's value (0x45) in that mode whenever it changes, answers Port Information
 * (0x21 → 0x43) and Port Mode Information (0x22 → 0x44) requests, joins two like motors in a
 * virtual port on 0x61, and sends Command Feedback (0x82) for output commands. A WriteDirectModeData
 * (0x81 … 0x51 mode …) puts the device in that mode, as the real one does. Everything written to the
 * LWP3 characteristic is kept in {@link #recibidos} for checks.
 */
public class HubEssentialSimulado implements GattSimulado.Periferico {

    public static final String MAC = "90:84:2B:00:E5:01";
    public static final String NOMBRE = "SPIKE Essential";

    public static final UUID SERVICIO = UUID.fromString("00001623-1212-efde-1623-785feabcd123");
    public static final UUID CARACTERISTICA = UUID.fromString("00001624-1212-efde-1623-785feabcd123");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // LWP3 IO type ids of the devices a run can plug in.
    public static final int MOTOR = 0x41, COLOR = 0x3D, DISTANCIA = 0x3E, MATRIZ = 0x40;
    public static final int PUERTO_LUZ = 0x31, PUERTO_INCLINACION = 0x63, PUERTO_DOBLE = 0x10;

    /** Every message the app wrote to the LWP3 characteristic, in order. */
    public final List<byte[]> recibidos = Collections.synchronizedList(new ArrayList<>());

    private final BluetoothGattService servicio;
    private final BluetoothGattCharacteristic ch;
    private GattSimulado gatt;
    private boolean notificando;
    /** port → IO type; the hub's own devices included. */
    private final Map<Integer, Integer> dispositivos = new TreeMap<>();
    /** port → current mode of its device; port → subscribed with notifications. */
    private final Map<Integer, Integer> modo = new HashMap<>();
    private final Map<Integer, Boolean> suscrito = new HashMap<>();
    /** port → value bytes of mode 0 (colour, distance, tilt). */
    private final Map<Integer, byte[]> valor = new HashMap<>();

    public HubEssentialSimulado() {
        servicio = new BluetoothGattService(SERVICIO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ch = new BluetoothGattCharacteristic(CARACTERISTICA,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        servicio.addCharacteristic(ch);
        dispositivos.put(PUERTO_LUZ, 0x17);
        dispositivos.put(PUERTO_INCLINACION, 0x3B);
        valor.put(PUERTO_INCLINACION, new byte[6]);
    }

    /** A hub in range (Bluetooth on, advertising under {@link #NOMBRE}), with nothing plugged in. */
    public static HubEssentialSimulado instalar() {
        HubEssentialSimulado hub = new HubEssentialSimulado();
        GattSimulado.enAlcance(MAC, NOMBRE, hub);
        return hub;
    }

    /** Plugs a device of that IO type into port 0 (A) or 1 (B); announced if connected. */
    public void enchufar(int puerto, int tipo) {
        dispositivos.put(puerto, tipo);
        if (tipo == DISTANCIA) valor.put(puerto, new byte[]{(byte) 0xFF, (byte) 0xFF});
        if (tipo == COLOR) valor.put(puerto, new byte[]{(byte) 0xFF});
        if (notificando) anunciar(puerto);
    }

    /** The colour sensor sees colour c (LEGO index 0..10). */
    public void verColor(int puerto, int c) {
        cambiar(puerto, new byte[]{(byte) c});
    }

    /** The distance sensor measures mm millimetres. */
    public void medirDistancia(int puerto, int mm) {
        cambiar(puerto, new byte[]{(byte) mm, (byte) (mm >> 8)});
    }

    /** The hub is tilted: yaw, pitch and roll in degrees (tilt mode 0, three int16). */
    public void inclinar(int guinada, int cabeceo, int alabeo) {
        cambiar(PUERTO_INCLINACION, new byte[]{(byte) guinada, (byte) (guinada >> 8),
                (byte) cabeceo, (byte) (cabeceo >> 8), (byte) alabeo, (byte) (alabeo >> 8)});
    }

    /** The messages received with this type (and port, if not -1), in order. */
    public List<byte[]> recibidos(int tipo, int puerto) {
        List<byte[]> r = new ArrayList<>();
        synchronized (recibidos) {
            for (byte[] m : recibidos) {
                if ((m[2] & 0xFF) == tipo && (puerto < 0 || (m[3] & 0xFF) == puerto)) r.add(m);
            }
        }
        return r;
    }

    @Override
    public List<BluetoothGattService> servicios() {
        return Collections.singletonList(servicio);
    }

    @Override
    public void recibir(GattSimulado g, UUID uuid, byte[] v) {
        gatt = g;
        if (CCCD.equals(uuid)) {
            notificando = Arrays.equals(v, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (notificando) for (int p : dispositivos.keySet()) anunciar(p);
            return;
        }
        if (!CARACTERISTICA.equals(uuid) || v.length < 3) return;
        recibidos.add(v);
        int tipo = v[2] & 0xFF;
        if (tipo == 0x41 && v.length >= 10) {
            int p = v[3] & 0xFF;
            if (!dispositivos.containsKey(p)) { error(tipo, 0x06); return; }
            modo.put(p, v[4] & 0xFF);
            suscrito.put(p, v[9] != 0);
            enviar(0x47, Arrays.copyOfRange(v, 3, 10));
            enviarValor(p);
        } else if (tipo == 0x21 && v.length >= 5) {
            informacionPuerto(v[3] & 0xFF, v[4] & 0xFF);
        } else if (tipo == 0x22 && v.length >= 6) {
            informacionModo(v[3] & 0xFF, v[4] & 0xFF, v[5] & 0xFF);
        } else if (tipo == 0x61 && v.length >= 6 && v[3] == 0x01) {
            Integer a = dispositivos.get(v[4] & 0xFF), b = dispositivos.get(v[5] & 0xFF);
            if (a == null || !a.equals(b) || a != MOTOR) { error(tipo, 0x06); return; }
            dispositivos.put(PUERTO_DOBLE, a);
            enviar(0x04, new byte[]{PUERTO_DOBLE, 0x02, (byte) (int) a, 0x00, v[4], v[5]});
        } else if (tipo == 0x81 && v.length >= 6) {
            int p = v[3] & 0xFF;
            if (!dispositivos.containsKey(p)) { error(tipo, 0x06); return; }
            if (v[5] == 0x51 && v.length >= 7) modo.put(p, v[6] & 0xFF);
            if ((v[4] & 0x01) != 0) enviar(0x82, new byte[]{(byte) p, 0x0A});
        }
    }

    private void cambiar(int puerto, byte[] v) {
        valor.put(puerto, v);
        enviarValor(puerto);
    }

    /** Port Value (Single) in mode 0, if the app subscribed to it and the device is in mode 0. */
    private void enviarValor(int p) {
        byte[] v = valor.get(p);
        if (v == null || !Boolean.TRUE.equals(suscrito.get(p))) return;
        Integer m = modo.get(p);
        if (m == null || m != 0) return;
        byte[] cuerpo = new byte[v.length + 1];
        cuerpo[0] = (byte) p;
        System.arraycopy(v, 0, cuerpo, 1, v.length);
        enviar(0x45, cuerpo);
    }

    private void anunciar(int p) {
        int t = dispositivos.get(p);
        enviar(0x04, new byte[]{(byte) p, 0x01, (byte) t, (byte) (t >> 8),
                0x00, 0x00, 0x00, 0x10, 0x00, 0x00, 0x00, 0x10});
    }

    /** 0x43: mode info (1) or the possible mode combinations (2). */
    private void informacionPuerto(int p, int info) {
        Integer t = dispositivos.get(p);
        if (t == null || info < 1 || info > 2) { error(0x21, 0x06); return; }
        int modos = t == DISTANCIA ? 8 : t == COLOR ? 10 : 6;
        if (info == 1) {
            // capabilities: output, input, combinable; input modes; output modes
            enviar(0x43, new byte[]{(byte) p, 0x01, 0x07, (byte) modos,
                    (byte) ((1 << modos) - 1), (byte) (((1 << modos) - 1) >> 8), (byte) 0x20, 0x00});
        } else {
            enviar(0x43, new byte[]{(byte) p, 0x02, 0x0F, 0x00});
        }
    }

    /** 0x44: the mode's name (0x00) or value format (0x80: datasets, type, figures, decimals). */
    private void informacionModo(int p, int m, int info) {
        Integer t = dispositivos.get(p);
        if (t == null) { error(0x22, 0x06); return; }
        boolean luces = t == DISTANCIA && m == 5;
        if (info == 0x00) {
            String n = t == DISTANCIA ? (luces ? "LIGHT" : m == 0 ? "DISTL" : "MODE" + m)
                    : t == COLOR ? (m == 0 ? "COLOR" : "MODE" + m) : "MODE" + m;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(p);
            b.write(m);
            b.write(0x00);
            byte[] s = n.getBytes();
            b.write(s, 0, s.length);
            enviar(0x44, b.toByteArray());
        } else if (info == 0x80) {
            enviar(0x44, luces ? new byte[]{(byte) p, (byte) m, (byte) 0x80, 4, 0, 3, 0}
                    : new byte[]{(byte) p, (byte) m, (byte) 0x80, 1, 1, 5, 1});
        } else {
            error(0x22, 0x06);
        }
    }

    private void error(int orden, int codigo) {
        enviar(0x05, new byte[]{(byte) orden, (byte) codigo});
    }

    /** Sends [length, hub 0, type, cuerpo...] as a notification of the LWP3 characteristic. */
    private void enviar(int tipo, byte[] cuerpo) {
        if (gatt == null || !notificando) return;
        byte[] m = new byte[cuerpo.length + 3];
        m[0] = (byte) m.length;
        m[2] = (byte) tipo;
        System.arraycopy(cuerpo, 0, m, 3, cuerpo.length);
        gatt.notificar(ch, m);
    }
}
