package com.misano.robotica.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a LEGO WeDo 2.0 Smart Hub over Bluetooth LE, seen through GattSimulado. It offers
 * the hub service (Attached I/O, notify) and the I/O service (Input Values, notify; Input Command
 * and Output Command, write), as LEGO's WeDo 2.0 protocol describes them. Once the app turns on
 * the Attached I/O notifications it announces the devices plugged into ports 1 and 2
 * ([port, 1, hub index, type, hardware and firmware versions]); after an input format write
 * ([01 02 port type mode delta(u32 LE) unit notify]) it sends that sensor's readings on Input
 * Values ([0, port, raw value bytes...]) if the app turned those notifications on.
 * It keeps what arrives on Output Command ([port, command, length, data...]): motor power
 * (command 1) and the hub light's colour index (port 6, command 4).
 */
public class HubWedoSimulado implements GattSimulado.Periferico {

    /** The address starts as a LEGO hub's does; the name is the one the hub advertises. */
    public static final String MAC = "54:6C:0E:57:ED:02";
    public static final String NOMBRE = "LPF2 Smart Hub 2 I/O";

    /** Device types as the hub reports them. */
    public static final int MOTOR = 0x01;
    public static final int INCLINACION = 0x22;
    public static final int DISTANCIA = 0x23;

    private static final UUID SERVICIO_HUB = UUID.fromString("00001523-1212-efde-1523-785feabcd123");
    private static final UUID SERVICIO_IO = UUID.fromString("00004f0e-1212-efde-1523-785feabcd123");
    private static final UUID ATTACHED_IO = UUID.fromString("00001527-1212-efde-1523-785feabcd123");
    private static final UUID INPUT_VALUES = UUID.fromString("00001560-1212-efde-1523-785feabcd123");
    private static final UUID INPUT_COMMAND = UUID.fromString("00001563-1212-efde-1523-785feabcd123");
    private static final UUID OUTPUT_COMMAND = UUID.fromString("00001565-1212-efde-1523-785feabcd123");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int PUERTO_LUZ = 6;

    private final BluetoothGattCharacteristic attachedIo;
    private final BluetoothGattCharacteristic inputValues;
    private final List<BluetoothGattService> servicios = new ArrayList<>();

    // Por puerto (1 y 2): tipo enchufado (0 = nada), lectura cruda, formato pedido por la app.
    private final int[] tipo = new int[3];
    private final int[][] lectura = new int[3][];
    private final boolean[] notificar = new boolean[3];

    private final int[] potencia = new int[3];
    private int colorLuz = -1;

    private GattSimulado gatt;
    private boolean ioActivado;

    public HubWedoSimulado() {
        int notifica = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int escribe = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        int permisos = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;

        attachedIo = new BluetoothGattCharacteristic(ATTACHED_IO, notifica, permisos);
        attachedIo.addDescriptor(new BluetoothGattDescriptor(CCCD, permisos));
        BluetoothGattService hub = new BluetoothGattService(SERVICIO_HUB, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        hub.addCharacteristic(attachedIo);

        inputValues = new BluetoothGattCharacteristic(INPUT_VALUES, notifica, permisos);
        inputValues.addDescriptor(new BluetoothGattDescriptor(CCCD, permisos));
        BluetoothGattService io = new BluetoothGattService(SERVICIO_IO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        io.addCharacteristic(inputValues);
        io.addCharacteristic(new BluetoothGattCharacteristic(INPUT_COMMAND, escribe, permisos));
        io.addCharacteristic(new BluetoothGattCharacteristic(OUTPUT_COMMAND, escribe, permisos));

        servicios.add(hub);
        servicios.add(io);
    }

    /** Puts a new hub in range, with nothing plugged in. */
    public static HubWedoSimulado instalar() {
        HubWedoSimulado hub = new HubWedoSimulado();
        GattSimulado.enAlcance(MAC, NOMBRE, hub);
        return hub;
    }

    /** Plugs a device of that type into port 1 or 2; the hub announces it if the app listens. */
    public void enchufar(int puerto, int tipoDispositivo) {
        tipo[puerto] = tipoDispositivo;
        if (ioActivado) anunciar(puerto);
    }

    /**
     * The sensor on that port now reads these raw values (distance: 0-10; tilt: x and y angles);
     * the hub sends them if the app asked for them.
     */
    public void medir(int puerto, int... valores) {
        lectura[puerto] = valores;
        enviarLectura(puerto);
    }

    /** Last power the app gave the motor on that port (-100..100), 0 if none. */
    public int potencia(int puerto) {
        return potencia[puerto];
    }

    /** Last colour index the app gave the hub light, -1 if none. */
    public int colorLuz() {
        return colorLuz;
    }

    @Override
    public List<BluetoothGattService> servicios() {
        return servicios;
    }

    @Override
    public void recibir(GattSimulado g, UUID uuid, byte[] v) {
        if (g != gatt) {
            // Una conexión nueva empieza sin avisos activados, como en el hub real.
            gatt = g;
            ioActivado = false;
            Arrays.fill(notificar, false);
        }
        if (CCCD.equals(uuid)) {
            // Los dos CCCD comparten UUID: el que se acaba de encender es el de Attached I/O
            // si aún no lo estaba.
            if (!ioActivado && activo(attachedIo)) {
                ioActivado = true;
                for (int p = 1; p <= 2; p++) if (tipo[p] != 0) anunciar(p);
            }
        } else if (INPUT_COMMAND.equals(uuid)) {
            // Input format (01), write (02): port, type, mode, delta, unit, notify.
            if (v.length >= 11 && v[0] == 0x01 && v[1] == 0x02) {
                int p = v[2];
                if (p >= 1 && p <= 2 && tipo[p] == (v[3] & 0xFF)) {
                    // Solo la unidad cruda (0), la que pide la app a un hub LEGO.
                    notificar[p] = v[10] != 0 && v[9] == 0;
                    enviarLectura(p);
                }
            }
        } else if (OUTPUT_COMMAND.equals(uuid)) {
            if (v.length >= 4 && v[1] == 0x01 && v[0] >= 1 && v[0] <= 2) potencia[v[0]] = v[3];
            if (v.length >= 4 && v[1] == 0x04 && v[0] == PUERTO_LUZ) colorLuz = v[3];
        }
    }

    private static boolean activo(BluetoothGattCharacteristic c) {
        byte[] valor = c.getDescriptor(CCCD).getValue();
        return Arrays.equals(valor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    private void anunciar(int puerto) {
        gatt.notificar(attachedIo, new byte[]{
                (byte) puerto, 0x01, 0x00, (byte) tipo[puerto],
                0x00, 0x00, 0x00, 0x10, 0x00, 0x00, 0x00, 0x10});
    }

    private void enviarLectura(int puerto) {
        if (gatt == null || !notificar[puerto] || lectura[puerto] == null || !activo(inputValues)) return;
        // Unidad cruda (0), la que pide la app: un byte con signo por valor.
        int[] valores = lectura[puerto];
        byte[] b = new byte[2 + valores.length];
        b[1] = (byte) puerto;
        for (int i = 0; i < valores.length; i++) b[2 + i] = (byte) valores[i];
        gatt.notificar(inputValues, b);
    }
}
