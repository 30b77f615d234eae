package com.misano.robotica.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the phone's Bluetooth LE stack between the app and the hub stand-ins (the hubs are
 * devices, not rebuilt). Robolectric's shadow of BluetoothGatt answers a write inside the call;
 * this one answers later, on the main looper, as a real stack does, and hands what the app writes
 * to the hub stand-in in range under the device's address. Tests and the start use it with
 * {@code @Config(shadows = GattSimulado.class)}.
 */
@Implements(BluetoothGatt.class)
public class GattSimulado extends ShadowBluetoothGatt {

    /** A BLE hub stand-in, as the phone's stack sees it. */
    public interface Periferico {
        /** The services it offers, with their characteristics and descriptors. */
        List<BluetoothGattService> servicios();

        /** The app wrote valor to the characteristic or descriptor uuid. */
        void recibir(GattSimulado gatt, UUID uuid, byte[] valor);
    }

    private static final Map<String, Periferico> EN_ALCANCE = new HashMap<>();

    @RealObject private BluetoothGatt real;

    /**
     * Turns Bluetooth on and puts a hub in range under mac with that name: a running scan sees it,
     * and each connectGatt to it connects, later.
     */
    public static BluetoothDevice enAlcance(String mac, String nombre, Periferico hub) {
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adaptador)).setState(BluetoothAdapter.STATE_ON);
        EN_ALCANCE.put(mac, hub);
        BluetoothDevice d = adaptador.getRemoteDevice(mac);
        ShadowBluetoothDevice sd = Shadow.extract(d);
        sd.setName(nombre);
        sd.setGattConnectionInterceptor(g -> {
            GattSimulado s = Shadow.extract(g);
            for (BluetoothGattService sv : hub.servicios()) s.addDiscoverableService(sv);
            luego(() -> s.notifyConnection(mac));
        });
        ShadowBluetoothLeScanner escaner = Shadow.extract(adaptador.getBluetoothLeScanner());
        escaner.addScanResult(new ScanResult(d, null, -50, SystemClock.elapsedRealtimeNanos()));
        return d;
    }

    @Resetter
    public static void reset() {
        EN_ALCANCE.clear();
    }

    static void luego(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** The hub notifies: the app's callback gets the characteristic with this value, later. */
    public void notificar(BluetoothGattCharacteristic c, byte[] valor) {
        luego(() -> {
            c.setValue(valor);
            if (isConnected()) getGattCallback().onCharacteristicChanged(real, c);
        });
    }

    /** The hub drops the link. */
    public void cortar() {
        luego(() -> notifyDisconnection(real.getDevice().getAddress()));
    }

    @Implementation
    protected boolean discoverServices() {
        luego(GattSimulado.super::discoverServices);
        return true;
    }

    @Implementation
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean activar) {
        return c.getService() != null;
    }

    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor d) {
        if (d.getCharacteristic() == null || d.getCharacteristic().getService() == null) return false;
        entregar(d.getUuid(), d.getValue(), () -> getGattCallback().onDescriptorWrite(real, d, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation(minSdk = 33)
    protected int writeDescriptor(BluetoothGattDescriptor d, byte[] valor) {
        d.setValue(valor);
        return writeDescriptor(d) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
        int escribible = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        if (c.getService() == null || (c.getProperties() & escribible) == 0) return false;
        entregar(c.getUuid(), c.getValue(), () -> getGattCallback().onCharacteristicWrite(real, c, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation(minSdk = 33)
    protected int writeCharacteristic(BluetoothGattCharacteristic c, byte[] valor, int tipo) {
        c.setValue(valor);
        return writeCharacteristic(c) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
    }

    /**
     * The hub gets a copy of what was written; the app hears of the write after that. A write
     * still in flight when the link is lost reaches nobody and gets no answer.
     */
    private void entregar(UUID uuid, byte[] valor, Runnable confirmar) {
        byte[] copia = valor == null ? new byte[0] : valor.clone();
        Periferico hub = EN_ALCANCE.get(real.getDevice().getAddress());
        luego(() -> {
            if (!isConnected()) return;
            if (hub != null) hub.recibir(this, uuid, copia);
            confirmar.run();
        });
    }
}
