package com.misano.robotica;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntFunction;

/**
 * Conexión con el EV3. El socket vive en un hilo de fondo; los avances y los resultados
 * se anuncian en el hilo principal.
 *
 * <p>Tras cerrar una conexión, el EV3 tarda un rato en aceptar la siguiente. Por eso, antes
 * del primer intento se espera a que pase el margen desde el último cierre, y se hacen hasta
 * seis intentos separados dos segundos.
 *
 * <p>En cada intento se prueban varias vías de conexión, en orden: canal seguro, canal
 * inseguro y, como último recurso, {@code createRfcommSocket(1)} por reflexión.
 */
public class Ev3Conexion {

    // ---- Tiempos y reintentos ----
    // Cada intento prueba todas las vías; entre intentos se espera PAUSA_ENTRE_INTENTOS_MS
    // y entre vías PAUSA_ENTRE_VIAS_MS.
    private static final int    INTENTOS              = 6;
    private static final long   PAUSA_ENTRE_INTENTOS_MS = 2000;
    private static final long   PAUSA_ENTRE_VIAS_MS   = 300;

    /** Vías por las que se intenta abrir el socket (ver cabecera). En orden. */
    private static final String[] VIAS = { "canal seguro", "canal inseguro", "canal 1 directo" };

    /**
     * Tiempo que se deja pasar desde el último cierre antes de intentar abrir una conexión
     * nueva, porque el EV3 tarda en liberar la anterior.
     */
    private static final long   ESPERA_TRAS_CERRAR_MS = 2500;
    /**
     * Margen que se suma al marcar un cierre pendiente en {@link #cerrar}: hasta que el cierre
     * se complete, quien vaya a conectar espera como mucho este tiempo de más.
     */
    private static final long   CIERRE_PENDIENTE_MAX_MS = 3000;
    /** Lo que se puede tardar en recibir la respuesta una vez enviada la orden. */
    private static final long   ESPERA_RESPUESTA_MS   = 2500;

    /** UUID del perfil de puerto serie (SPP). */
    private static final UUID UUID_SERIE =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public interface Escucha {
        /** Mensaje de progreso mientras se conecta. */
        default void alProgreso(String etapa) {}
        /** Se espera a que el EV3 libere la conexión anterior. */
        default void alEsperar() {}
        /** Empieza el intento número {@code numero} de {@code total}. */
        default void alReintentar(int numero, int total) {}
        /** Quedó conectado: ya se puede enviar. */
        void alConectar();
        /** No se pudo conectar. */
        void alFallar(String motivo);
        /** Se ha perdido la conexión. */
        void alCerrar(String motivo);
    }

    private final BluetoothDevice dispositivo;
    /**
     * A single worker thread runs every socket operation and every counter update in order, so
     * socket, entrada, salida and contador are never touched concurrently.
     */
    private final ExecutorService hilo = Executors.newSingleThreadExecutor();
    private final Handler principal = new Handler(Looper.getMainLooper());

    private BluetoothSocket socket;
    private InputStream entrada;
    private OutputStream salida;

    /**
     * These are volatile because they are read from the caller's thread in estaConectado, enviar
     * and pedir.
     */
    private volatile boolean conectado = false;
    private volatile boolean cerrando = false;
    private int contador = 1;

    // Momento del último cierre; la espera antes de conectar cuenta desde aquí.
    // Estático: lo comparten todas las conexiones. Se refresca en cada cierre.
    private static volatile long ultimoCierreMs = 0;

    private Escucha alPerder;

    public Ev3Conexion(BluetoothDevice dispositivo) {
        this.dispositivo = dispositivo;
    }

    /** Responde a una orden en el hilo de la actividad, con los datos o con el motivo. */
    public interface Respuesta {
        void alResponder(byte[] datos, String error);
    }

    public boolean estaConectado() {
        return conectado;
    }

    /** Intenta abrir la conexión. Antes espera a que se libere la anterior y luego reintenta
     *  por su cuenta (ver cabecera). El resultado vuelve por {@link Escucha#alConectar} o
     *  {@link Escucha#alFallar} en el hilo principal. */
    public void conectar(Escucha escucha) {
        hilo.execute(() -> {
            String error = null;
            try {
                esperarCierreAnterior(escucha);
                String ultimoAbierto = null;
                int    abiertoEn     = 0;
                String ultimoError   = null;

                // Cada intento prueba todas las vías, en orden.
                for (int intento = 1; intento <= INTENTOS && !conectado && !cerrando; intento++) {
                    if (intento > 1) {
                        avisar(escucha, "Reintento " + intento + " de " + INTENTOS
                                + "… (el EV3 tarda a veces en volver a aceptar conexiones)");
                        final int n = intento;
                        principal.post(() -> escucha.alReintentar(n, INTENTOS));
                        dormir(PAUSA_ENTRE_INTENTOS_MS);
                    }

                    for (int via = 0; via < VIAS.length && !conectado && !cerrando; via++) {
                        try {
                            socket = abrirSocket(via);
                            socket.connect();
                            entrada = socket.getInputStream();
                            salida = socket.getOutputStream();
                            conectado = true;
                            ultimoAbierto = VIAS[via];
                            abiertoEn = intento;
                        } catch (IOException e) {
                            // Esta vía no vale: se apunta el motivo, se cierra el socket
                            // y se prueba la siguiente.
                            ultimoError = e.getMessage();
                            // The failed socket is closed before the next route opens a new one.
                            cerrarSocketSilencio();
                            // There is no pause after the last route because the pause between
                            // attempts follows.
                            if (via < VIAS.length - 1) dormir(PAUSA_ENTRE_VIAS_MS);
                        }
                    }
                }

                if (conectado) {
                    avisar(escucha, "Abierto por " + ultimoAbierto
                            + " (intento " + abiertoEn + ").");
                } else if (cerrando) {
                    error = "Conexión cancelada.";
                } else {
                    error = "No se pudo conectar tras " + INTENTOS
                            + " intentos: " + ultimoError;
                }
            } catch (SecurityException e) {
                error = "Falta el permiso de Bluetooth («Dispositivos cercanos»).";
            }
            // On failure or cancellation, no half-open socket is left behind.
            if (error != null) cerrarSocketSilencio();

            final String motivo = error;
            principal.post(() -> {
                // Handler runs posts in order, so this arrives after every progress message from
                // this task.
                if (motivo == null) escucha.alConectar();
                else escucha.alFallar(motivo);
            });
        });
    }

    /** Abre el socket por la vía {@link #VIAS}[via]. Lanza IOException si esta vía no vale. */
    private BluetoothSocket abrirSocket(int via) throws IOException {
        switch (via) {
            case 0:  return dispositivo.createRfcommSocketToServiceRecord(UUID_SERIE);
            case 1:  return dispositivo.createInsecureRfcommSocketToServiceRecord(UUID_SERIE);
            default:
                // Vía directa al canal 1 de RFCOMM, por reflexión; último recurso.
                try {
                    java.lang.reflect.Method m = dispositivo.getClass()
                            .getMethod("createRfcommSocket", int.class);
                    return (BluetoothSocket) m.invoke(dispositivo, 1);
                } catch (Exception e) {
                    throw new IOException("el canal directo no está disponible en este móvil");
                }
        }
    }

    /**
     * Espera a que pase {@link #ESPERA_TRAS_CERRAR_MS} desde el último cierre (o a que se
     * cancele) antes de abrir una conexión nueva. Se notifica una sola vez, nada más empezar
     * a esperar.
     */
    private void esperarCierreAnterior(Escucha escucha) {
        boolean avisado = false;
        // Uses wall-clock time and also stops as soon as a close is requested. With the field
        // still at 0, the first connection never waits.
        while (!cerrando && System.currentTimeMillis() - ultimoCierreMs < ESPERA_TRAS_CERRAR_MS) {
            if (!avisado) {
                avisar(escucha, "Espero a que el EV3 libere la conexión anterior…");
                principal.post(escucha::alEsperar);
                avisado = true;
            }
            dormir(100);
        }
    }

    private void avisar(Escucha escucha, String etapa) {
        principal.post(() -> escucha.alProgreso(etapa));
    }

    private static void dormir(long ms) {
        // The interrupt flag is restored, and the pause simply ends early.
        try { Thread.sleep(ms); } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Cierra el socket en el hilo de fondo y detiene el hilo.
     *  Marca desde ya el «cierre pendiente», para que cualquier conexión que se intente mientras
     *  tanto espere (ver {@link #esperarCierreAnterior}). */
    public void cerrar() {
        cerrando = true;
        // Setting the close time into the future makes any connect that starts now wait up to 3000
        // + 2500 ms. The background task then replaces it with the real close time. Because the
        // field is static, this affects every instance. For example, closing at t makes waiters
        // wait until t+5500 unless the task finishes sooner.
        ultimoCierreMs = System.currentTimeMillis() + CIERRE_PENDIENTE_MAX_MS;
        hilo.execute(() -> { conectado = false; cerrarSocketSilencio();
                             ultimoCierreMs = System.currentTimeMillis(); });
        // Tasks already queued, including the close above, still run. Later submissions would be
        // rejected, which is why enviar and pedir return early once cerrando is set.
        hilo.shutdown();
    }

    private void cerrarSocketSilencio() {
        try { if (socket != null) socket.close(); } catch (IOException ignorada) {}
    }

    // ---- Envío ----------------------------------------------------------------

    /** Envía un comando sin esperar respuesta. El contador se pasa al constructor del comando. */
    public void enviar(IntFunction<byte[]> comando) {
        if (cerrando) return;
        hilo.execute(() -> {
            // A command sent while disconnected is dropped without any notice.
            if (!conectado) return; // sin conexión no se envía nada

            try {
                byte[] trama = comando.apply(siguienteContador());
                salida.write(trama);
                salida.flush();
            } catch (IOException e) {
                perdida("No se pudo enviar: " + e.getMessage(), null);
            }
        });
    }

    /**
     * Envía un comando y espera la respuesta, devolviendo los <b>datos</b> que traiga.
     *
     * <p>{@link Respuesta#alResponder} llega <b>en el hilo de la actividad</b>, con los datos
     * o con la causa del fallo.
     */
    public void pedir(IntFunction<byte[]> comando, Respuesta alResponder) {
        if (cerrando) return;
        hilo.execute(() -> {
            if (!conectado) {
                devolver(alResponder, null, "No hay conexión con el EV3.");
                return;
            }
            try {
                int mio = siguienteContador();
                salida.write(comando.apply(mio));
                salida.flush();

                byte[] respuesta = leerRespuesta(mio);
                if (respuesta == null) {
                    devolver(alResponder, null, "El EV3 no ha contestado.");
                    return;
                }
                byte[] datos = Ev3Comandos.datosDeRespuesta(respuesta);
                if (datos == null) {
                    devolver(alResponder, null,
                            "El EV3 ha contestado con un error (orden no admitida).");
                    return;
                }
                devolver(alResponder, datos, null);
            } catch (IOException e) {
                perdida("Se ha perdido la conexión: " + e.getMessage(), alResponder);
            }
        });
    }

    private int siguienteContador() {
        // The counter wraps to 16 bits: 65535 + 1 becomes 0. It starts at 1, so the first command
        // gets 2.
        contador = (contador + 1) & 0xFFFF;
        return contador;
    }

    /**
     * Lee mensajes (cabecera de dos bytes con el tamaño, el bajo primero) hasta que llegue
     * el del contador pedido; los demás se desechan. null si se acaba el tiempo.
     */
    private byte[] leerRespuesta(int contadorEsperado) throws IOException {
        // A single deadline covers the whole wait, including messages read and discarded.
        long limite = System.currentTimeMillis() + ESPERA_RESPUESTA_MS;

        while (true) {
            byte[] cabecera = leerExacto(2, limite);
            if (cabecera == null) return null; // agotado el tiempo
            // The size is little-endian: bytes 0x05 0x00 give 5. The maximum is 65535.
            int tamaño = (cabecera[0] & 0xFF) | ((cabecera[1] & 0xFF) << 8);

            // The body is always read, even when it is too short, so the next read starts at a
            // message boundary.
            byte[] resto = leerExacto(tamaño, limite);
            if (resto == null) return null;

            if (tamaño < 3) continue; // demasiado corta para traer contador: no es la nuestra
            if (Ev3Comandos.contadorDeRespuesta(resto) == contadorEsperado) return resto;
            // si no es la nuestra, se sigue leyendo
        }
    }

    /** Lee exactamente {@code numero} bytes, o null si se acaba el tiempo. */
    private byte[] leerExacto(int numero, long limite) throws IOException {
        byte[] datos = new byte[numero];
        int leidos = 0;
        while (leidos < numero) {
            // Checking available() first keeps read from blocking past the deadline. With no data,
            // it polls every 4 ms.
            if (entrada.available() > 0) {
                int n = entrada.read(datos, leidos, numero - leidos);
                // -1 means the stream ended.
                if (n < 0) throw new IOException("el EV3 ha cerrado la conexión");
                leidos += n;
            } else {
                // The deadline is checked only while no data is waiting, so a steady flow of bytes
                // can run slightly past it.
                if (System.currentTimeMillis() > limite) return null;
                try { Thread.sleep(4); } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // An interrupt is reported as a timeout.
                    return null;
                }
            }
        }
        return datos;
    }

    private void devolver(Respuesta r, byte[] datos, String error) {
        principal.post(() -> r.alResponder(datos, error));
    }

    /** Se cayó la conexión: se cierra el socket, se marca cuándo se cerró, se devuelve el
     *  error a la petición pendiente, si la hay, y se anuncia por {@link Escucha#alCerrar}. */
    private void perdida(String motivo, Respuesta pendiente) {
        conectado = false;
        cerrarSocketSilencio();
        // Refreshing the close time makes the next connect wait 2500 ms from now.
        ultimoCierreMs = System.currentTimeMillis();
        if (pendiente != null) devolver(pendiente, null, motivo);
        // alPerder is read when the post runs on the main thread. If it is null, nothing is
        // announced.
        principal.post(() -> { if (alPerder != null) alPerder.alCerrar(motivo); });
    }

    public void alPerderConexion(Escucha escucha) {
        this.alPerder = escucha;
    }
}
