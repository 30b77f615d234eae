package com.misano.robotica;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Locale;

/**
 * Constructor de bytecode y lector de respuestas para el Modo
 * Directo del EV3. Todo son métodos 'static', sin estado.
 */
public final class Ev3Comandos {

    private Ev3Comandos() { }

    // Opcodes
    private static final int OP_SOUND           = 0x94;
    private static final int OP_UI_READ         = 0x81;
    private static final int OP_UI_WRITE        = 0x82;
    private static final int OP_OUTPUT_SPEED    = 0xA5;
    private static final int OP_OUTPUT_START    = 0xA6;
    private static final int OP_OUTPUT_STOP     = 0xA3;
    private static final int OP_OUTPUT_STEP_SPEED = 0xAE;
    private static final int OP_OUTPUT_TIME_SPEED = 0xAF;
    private static final int OP_INPUT_DEVICE    = 0x99;
    private static final int OP_OUTPUT_GET_COUNT = 0xB3;

    // Subcódigos
    private static final int INPUT_GET_TYPEMODE = 5;
    private static final int INPUT_READY_SI     = 29;

    private static final int UI_READ_GET_VBATT = 1;
    private static final int UI_WRITE_LED   = 27;

    private static final int UI_READ_GET_LBATT  = 18;
    private static final int SOUND_TONE = 1;

    // --- Puertos --------------------------------------------------------

    /** Los cuatro motores: máscara de bits A=1, B=2, C=4, D=8. */
    public static final int MOTOR_A = 1, MOTOR_B = 2, MOTOR_C = 4, MOTOR_D = 8;
    public static final int TODOS_LOS_MOTORES = MOTOR_A | MOTOR_B | MOTOR_C | MOTOR_D;
    /** Los puertos de motor (A..D). Los de sensor son el 0..3. */
    public static final int NUM_MOTORES = 4;
    /** Puertos de entrada para sensores: 0..3. */
    public static final int NUM_SENSORES = 4;

    // --- Estados del LED ------------------------------------------------

    public static final int LED_APAGADO          = 0;
    public static final int LED_VERDE            = 1;
    public static final int LED_ROJO             = 2;
    public static final int LED_NARANJA          = 3;
    public static final int LED_VERDE_PARPADEA   = 4;
    public static final int LED_ROJO_PARPADEA    = 5;
    public static final int LED_NARANJA_PARPADEA = 6;

    /** Modo RGB del sensor de color. */
    public static final int MODO_COLOR_RGB = 4;

    // --- Tipos de pieza del EV3 -----------------------------------------

    public static final int TIPO_NINGUNO    = 126;
    public static final int TIPO_TACTO      = 16;
    public static final int TIPO_COLOR      = 29;
    public static final int TIPO_ULTRASONIDOS = 30;
    public static final int TIPO_GIROSCOPIO = 32;
    public static final int TIPO_INFRARROJOS = 33;
    public static final int TIPO_MOTOR_GRANDE = 7;
    public static final int TIPO_MOTOR_MEDIANO = 8;

    //========================================================================
    //  EMPAQUETADO
    //========================================================================

    /** Constante con signo: corta (-32..31) en un byte, o larga de 1, 2 o 4 bytes. */
    static void constante(ByteArrayOutputStream b, int valor) {
        // Values from -32 to 31 fit in one byte as a 6-bit two's-complement field, so -5 is
        // written as 0x3B. Larger values get a 0x81, 0x82 or 0x83 prefix followed by 1, 2 or 4
        // little-endian bytes. For example, 100 becomes 0x81 0x64 and 1000 becomes 0x82 0xE8 0x03.
        if (valor >= -32 && valor < 32) {
            b.write(valor & 0x3F);
        } else if (valor >= -128 && valor < 128) {
            b.write(0x81); b.write(valor & 0xFF);
        } else if (valor >= -32768 && valor < 32768) {
            b.write(0x82); b.write(valor & 0xFF); b.write((valor >> 8) & 0xFF);
        } else {
            b.write(0x83);
            for (int i = 0; i < 4; i++) b.write((valor >> (8 * i)) & 0xFF);
        }
    }

    /** Dirección de variable global, en 1, 2 o 3 bytes según su tamaño. */
    static void global(ByteArrayOutputStream b, int indice) {
        // Indices 0..31 use the one-byte form 0x60|indice, so every offset these builders produce
        // up to 31 costs a single byte. Index 16, the battery slot of the snapshot, is one of
        // them.
        if (indice < 0x20) {
            b.write(0x60 | indice);
        } else if (indice < 256) {
            b.write(0xE1); b.write(indice);
        } else {
            b.write(0xE2); b.write(indice & 0xFF); b.write((indice >> 8) & 0xFF);
        }
    }

    // --- Operaciones simples --------------------------------------------

    private static void op(ByteArrayOutputStream b, int codigo) {
        b.write(codigo);
    }

    /**
     * Arma el mensaje: cabecera de 7 bytes + bytecode.
     * @param reservaGlobal bytes de variables globales que pide la
     *        respuesta.
     */
    public static byte[] paquete(int contador, boolean conRespuesta,
                                 int reservaGlobal, byte[] bytecode) {
        // The length field counts everything after itself: 2 counter bytes, 1 type byte, 2 reserve
        // bytes, then the bytecode. A 10-byte bytecode gives longitud 15 and a 17-byte packet.
        int longitud = 5 + bytecode.length; // desde el contador hasta el final
        ByteArrayOutputStream b = new ByteArrayOutputStream(7 + bytecode.length);
        b.write(longitud & 0xFF);
        b.write((longitud >> 8) & 0xFF);
        // Only the low 16 bits of the counter are sent, so replies compare equal to contador
        // modulo 65536.
        b.write(contador & 0xFF);
        b.write((contador >> 8) & 0xFF);
        b.write(conRespuesta ? 0x00 : 0x80); // tipo: directo con/sin respuesta
        b.write(reservaGlobal & 0xFF);       // reserva de variables globales
        // The reserve keeps only 10 bits, 8 here plus 2 in this byte, so anything above 1023
        // wraps. The upper 6 bits stay zero, which reserves no local variables.
        b.write((reservaGlobal >> 8) & 3);   // 2 bits altos de la reserva; sin variables locales
        b.write(bytecode, 0, bytecode.length);
        return b.toByteArray();
    }

    //========================================================================
    //  ÓRDENES DE ESCRITURA
    //========================================================================

    /** Emite un tono del altavoz del EV3. */
    public static byte[] tono(int contador, int volumen, int frecuenciaHz, int duracionMs) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        op(b, OP_SOUND);
        // The subcode goes out as a raw byte, not through constante. Volume, frequency and
        // duration are encoded as constants, so 440 Hz takes 3 bytes.
        b.write(SOUND_TONE);
        constante(b, volumen);
        constante(b, frecuenciaHz);
        constante(b, duracionMs);
        return paquete(contador, false, 0, b.toByteArray());
    }

    /** LED del EV3 a uno de los siete estados. Valores 0..6 (ver LED_*). */
    public static byte[] luz(int contador, int estado) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // UI_WRITE con el subcódigo del LED.
        op(b, OP_UI_WRITE);
        b.write(UI_WRITE_LED);
        // The state is not range-checked; values outside 0..6 are sent as they are.
        constante(b, estado);
        return paquete(contador, false, 0, b.toByteArray());
    }

    /** Pone los motores a girar a velocidad constante. */
    public static byte[] motorVelocidad(int contador, int puertos, int potencia) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        op(b, OP_OUTPUT_SPEED);
        // Setting the speed alone does not turn the motors, so the START that follows is required,
        // with the same layer and mask.
        constante(b, 0);          // capa
        constante(b, puertos);    // máscara de motores
        constante(b, potencia);
        op(b, OP_OUTPUT_START);
        constante(b, 0);
        constante(b, puertos);
        return paquete(contador, false, 0, b.toByteArray());
    }

    /** Gira los motores un número de grados y frena al llegar. */
    public static byte[] motorGrados(int contador, int puertos, int potencia, int grados) {
        // No ramps and braking on arrival. The whole angle is run as the constant-speed phase.
        return motorPasos(contador, puertos, potencia, 0, grados, 0, true);
    }

    /** Misma orden con rampas de aceleración/frenada (en grados). */
    public static byte[] motorPasos(int contador, int puertos, int potencia,
                                    int rampaSubida, int constantes, int rampaBajada,
                                    boolean frenar) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        op(b, OP_OUTPUT_STEP_SPEED);
        // The operand order is fixed: layer, mask, power, ramp up, constant part, ramp down,
        // brake.
        constante(b, 0);
        constante(b, puertos);
        constante(b, potencia);
        constante(b, rampaSubida);
        constante(b, constantes);
        constante(b, rampaBajada);
        constante(b, frenar ? 1 : 0);
        return paquete(contador, false, 0, b.toByteArray());
    }

    /** Gira los motores a potencia constante durante unos milisegundos
     *  y frena al terminar. */
    public static byte[] motorTiempo(int contador, int puertos, int potencia, int milisegundos) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        op(b, OP_OUTPUT_TIME_SPEED);
        constante(b, 0);            // capa
        constante(b, puertos);
        constante(b, potencia);
        constante(b, 0);            // rampa de subida (instantánea)
        constante(b, milisegundos); // mantenimiento
        constante(b, 0);            // rampa de bajada
        constante(b, 1);            // frenar al parar
        return paquete(contador, false, 0, b.toByteArray());
    }

    /** Para los motores indicados. frenoActivo=false deja el motor suelto. */
    public static byte[] motorParar(int contador, int puertos, boolean frenoActivo) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        op(b, OP_OUTPUT_STOP);
        constante(b, 0);
        constante(b, puertos);
        constante(b, frenoActivo ? 1 : 0);
        return paquete(contador, false, 0, b.toByteArray());
    }

    //========================================================================
    //  ÓRDENES DE LECTURA (devuelven bytes en respuesta)
    //========================================================================

    /** Bytes de respuesta de la instantánea: 2 por puerto de entrada,
     *  2 por motor y 1 del porcentaje de batería. */
    public static final int INSTANTANEA_BYTES = NUM_SENSORES * 2 + NUM_MOTORES * 2 + 1;

    /**
     * Lee TIPO y MODO de las piezas de los puertos de entrada 0..3 y de los
     * motores (puertos 16..19), y después el porcentaje de batería. Cada
     * pieza ocupa 2 bytes de variables globales, en orden.
     */
    public static byte[] instantanea(int contador) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int indice = 0;
        for (int pieza = 0; pieza < NUM_SENSORES; pieza++) {
            // Piezas de los puertos de entrada.
            tipoModo(b, pieza, indice);
            indice += 2;
        }
        for (int motor = 0; motor < NUM_MOTORES; motor++) {
            // Los puertos de salida A..D se leen como entradas 16..19.
            tipoModo(b, motor + 16, indice);
            indice += 2;
        }
        // Lectura del porcentaje de batería, tras los TIPO/MODO.
        op(b, OP_UI_READ);
        b.write(UI_READ_GET_LBATT);
        global(b, indice);
        return paquete(contador, true, INSTANTANEA_BYTES, b.toByteArray());
    }

    /** Tipo y modo de UNA entrada, escritos en los dos siguientes GV. */
    private static void tipoModo(ByteArrayOutputStream b, int puerto, int indice) {
        // The subcode is a raw byte, and the two results go to consecutive globals indice and
        // indice+1.
        op(b, OP_INPUT_DEVICE); b.write(INPUT_GET_TYPEMODE);
        constante(b, 0);                           // capa
        constante(b, puerto);                      // puerto de conexión
        global(b, indice);
        global(b, indice + 1);
    }

    /** Tensión de la batería: un float de 4 bytes. */
    public static byte[] voltios(int contador) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        op(b, OP_UI_READ);
        b.write(UI_READ_GET_VBATT);
        global(b, 0);
        // The reserve is 4 bytes because the voltage comes back as a 4-byte float.
        return paquete(contador, true, 4, b.toByteArray());
    }

    /** Un valor SI por puerto, con el tipo y modo indicados para cada uno. */
    public static byte[] valoresSensores(int contador, int[] puertos, int[] tipos, int[] modos) {
        // Every port asks for exactly one value, so the reply holds 4 bytes per port in the order
        // of puertos.
        int[] cantidades = new int[puertos.length];
        Arrays.fill(cantidades, 1);
        return valoresSensoresN(contador, puertos, tipos, modos, cantidades);
    }

    /** Valores SI de varios puertos; cada uno aporta tantos floats de
     *  4 bytes como diga su cantidad. */
    public static byte[] valoresSensoresN(int contador, int[] puertos, int[] tipos,
                                          int[] modos, int[] cantidades) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int indice = 0;
        // tipos, modos and cantidades are indexed by p, so each must be at least as long as
        // puertos. Empty arrays give an empty bytecode and a reserve of 0.
        for (int p = 0; p < puertos.length; p++) {
            op(b, OP_INPUT_DEVICE);
            b.write(INPUT_READY_SI);
            constante(b, 0);             // capa
            constante(b, puertos[p]);
            constante(b, tipos[p]);
            constante(b, modos[p]);
            constante(b, cantidades[p]);
            // Each value gets its own 4-byte slot. With cantidades {1, 3}, the offsets are 0, 4, 8
            // and 12, and the reserve is 16.
            for (int v = 0; v < cantidades[p]; v++) {
                global(b, indice);
                indice += 4;
            }
        }
        return paquete(contador, true, indice, b.toByteArray());
    }

    /** Valores SI de un mismo puerto en varios modos; cada modo aporta
     *  tantos floats de 4 bytes como diga su cantidad. */
    public static byte[] lecturas(int contador, int puerto, int tipo, int[] modos, int[] cantidades) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int indice = 0;
        // cantidades must be at least as long as modos. Slots run on across modes, so results
        // appear in the reply in mode order.
        for (int m = 0; m < modos.length; m++) {
            op(b, OP_INPUT_DEVICE);
            b.write(INPUT_READY_SI);
            constante(b, 0);             // capa
            constante(b, puerto);
            constante(b, tipo);
            constante(b, modos[m]);
            constante(b, cantidades[m]);
            for (int v = 0; v < cantidades[m]; v++) {
                global(b, indice);
                indice += 4;
            }
        }
        return paquete(contador, true, indice, b.toByteArray());
    }

    /** TIPO y MODO de un solo puerto, en 2 bytes. */
    public static byte[] tipoModoUno(int contador, int puerto) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        tipoModo(b, puerto, 0);
        return paquete(contador, true, 2, b.toByteArray());
    }

    /** Porcentaje de batería, en un byte. */
    public static byte[] bateriaPorcentaje(int contador) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        op(b, OP_UI_READ);
        b.write(UI_READ_GET_LBATT);
        global(b, 0);
        return paquete(contador, true, 1, b.toByteArray());
    }

    /** Grados de los cuatro motores, 4 bytes cada uno. */
    public static byte[] gradosMotores(int contador) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int m = 0; m < NUM_MOTORES; m++) {
            op(b, OP_OUTPUT_GET_COUNT);
            constante(b, 0);   // capa
            // Here the motor is an index 0..3, not the MOTOR_* bit mask. Its count goes to offset
            // m*4, so the four counts sit at 0, 4, 8 and 12.
            constante(b, m);   // motor A/B/C/D
            global(b, m * 4);
        }
        return paquete(contador, true, 4 * NUM_MOTORES, b.toByteArray());
    }

    //========================================================================
    //  LECTURA DE RESPUESTAS
    //========================================================================

    /** Quita la cabecera (2 bytes de contador + 1 de estado) y devuelve los
     *  datos si la respuesta es correcta; null si no. */
    public static byte[] datosDeRespuesta(byte[] buffer) {
        // The buffer must begin at the counter, with no length field in front. A buffer of exactly
        // 3 bytes with success status yields an empty array, not null.
        if (buffer == null || buffer.length < 3) return null;        // cabecera + estado
        // Any status other than 0x02 returns null, so callers cannot tell an error reply from a
        // short buffer.
        if ((buffer[2] & 0xFF) != 0x02) return null;                 // 0x02 = éxito
        byte[] datos = new byte[buffer.length - 3];
        System.arraycopy(buffer, 3, datos, 0, datos.length);
        return datos;
    }

    /** El contador de orden de la cabecera de la respuesta. */
    public static int contadorDeRespuesta(byte[] buffer) {
        // There is no length check, so the buffer needs at least 2 bytes.
        return (buffer[0] & 0xFF) | ((buffer[1] & 0xFF) << 8);
    }

    /** Float de 32 bits, little-endian, a partir de un offset. */
    public static float flotante(byte[] buffer, int offset) {
        // Both readers need offset+3 inside the buffer. The bytes are little-endian, matching the
        // global slots filled above.
        int bits = (buffer[offset] & 0xFF)
                | ((buffer[offset + 1] & 0xFF) << 8)
                | ((buffer[offset + 2] & 0xFF) << 16)
                | ((buffer[offset + 3] & 0xFF) << 24);
        return Float.intBitsToFloat(bits);
    }

    /** Entero con signo de 32 bits, p. ej. los grados de un motor. */
    public static int entero32(byte[] buffer, int offset) {
        // The sign comes from the top byte shifted into bit 31, so negative motor counts read back
        // correctly.
        return (buffer[offset] & 0xFF)
                | ((buffer[offset + 1] & 0xFF) << 8)
                | ((buffer[offset + 2] & 0xFF) << 16)
                | ((buffer[offset + 3] & 0xFF) << 24);
    }

    //========================================================================
    //  INTERPRETACIÓN
    //========================================================================

    /** Qué es la pieza conectada. */
    public static String nombreDeTipo(int tipo) {
        switch (tipo) {
            case 1:                  return "Tacto NXT";
            case 2:                  return "Luz NXT";
            case 3:                  return "Sonido NXT";
            case 4:                  return "Color NXT";
            case 5:                  return "Ultrasonidos NXT";
            case TIPO_MOTOR_GRANDE:  return "Motor grande";
            case TIPO_MOTOR_MEDIANO: return "Motor mediano";
            case TIPO_NINGUNO:       return "—";
            case TIPO_TACTO:         return "Sensor de tacto";
            case TIPO_COLOR:         return "Sensor de color";
            case TIPO_ULTRASONIDOS:  return "Sensor de ultrasonidos";
            case TIPO_GIROSCOPIO:    return "Giroscopio";
            case TIPO_INFRARROJOS:   return "Sensor de infrarrojos";
            default:                 return "Pieza tipo " + tipo;
        }
    }

    /** Texto de la lectura, con su unidad o su interpretación. */
    public static String describirValor(int tipo, float valor) {
        switch (tipo) {
            case 1:
            case TIPO_TACTO:
                // Anything at or above 0.5 counts as pressed. The same rule applies to type 1 and
                // to TIPO_TACTO.
                return valor >= 0.5f ? "pulsado" : "suelto";
            case TIPO_COLOR:
                // The reading is rounded before naming, so 2.6 is shown as color 3.
                return nombreDeColor(Math.round(valor)) + " (" + Math.round(valor) + ")";
            case TIPO_ULTRASONIDOS:
                // Locale.US keeps the decimal point as '.' whatever the device locale is.
                return String.format(Locale.US, "%.1f cm", valor);
            case TIPO_GIROSCOPIO:
                return Math.round(valor) + "\u00B0";
            case TIPO_INFRARROJOS:
                return Math.round(valor) + " % de cercan\u00eda";
            default:
                return String.format(Locale.US, "%.1f", valor);
        }
    }

    /** Los nombres de los colores del EV3 (0..7). */
    public static String nombreDeColor(int c) {
        // 0 and any value outside 1..7 give "nada".
        switch (c) {
            case 1: return "negro";
            case 2: return "azul";
            case 3: return "verde";
            case 4: return "amarillo";
            case 5: return "rojo";
            case 6: return "blanco";
            case 7: return "marrón";
            default: return "nada";
        }
    }

    /** Nombre aproximado del color a partir de sus componentes RGB, por su tono. */
    public static String colorPorRgb(float rojo, float verde, float azul) {
        float max = Math.max(rojo, Math.max(verde, azul));
        float min = Math.min(rojo, Math.min(verde, azul));
        // Readings where every channel is below 12 are treated as no color before any hue is
        // computed. This also keeps max away from zero in the division below.
        if (max < 12f) return "nada / negro";
        float delta = max - min;
        // Poca saturación: blanco, gris o negro.
        if (delta / max < 0.22f) return max > 160f ? "blanco" : "gris / negro";
        float tono;
        // When red ties for the maximum, this branch wins. For (200, 100, 50): delta 150, hue
        // ((100-50)/150 % 6) * 60 = 20, giving "naranja".
        if (max == rojo) {
            tono = ((verde - azul) / delta % 6f) * 60f;
        } else if (max == verde) {
            tono = ((azul - rojo) / delta + 2f) * 60f;
        } else {
            tono = ((rojo - verde) / delta + 4f) * 60f;
        }
        // Java's % keeps the sign of the dividend, so a negative red-branch hue is shifted into
        // 0..360 here.
        if (tono < 0f) tono += 360f;
        if (tono < 15f || tono >= 340f) return "rojo";
        if (tono < 40f) return "naranja";
        if (tono < 70f) return "amarillo";
        if (tono < 165f) return "verde";
        if (tono < 200f) return "turquesa";
        if (tono < 262f) return "azul";
        if (tono < 340f) return "morado / rosa";
        return "rojo";
    }

    /** Nombre de la pieza del lienzo que corresponde al tipo; null si no hay. */
    public static String piezaDelLienzo(int tipo) {
        switch (tipo) {
            case TIPO_MOTOR_GRANDE:  return "Motor EV3 Grande";
            case TIPO_MOTOR_MEDIANO: return "Motor EV3 Mediano";
            case TIPO_TACTO:         return "Sensor Presión";
            case TIPO_COLOR:         return "Sensor Color";
            case TIPO_ULTRASONIDOS:  return "Sensor Distancia";
            case TIPO_GIROSCOPIO:    return "Sensor Giroscopio";
            case TIPO_INFRARROJOS:   return "Sensor Distancia";
            default:                 return null;
        }
    }

    /** Color del EV3 (ver nombreDeColor) al código de color del lienzo. */
    public static int colorALienzo(int c) {
        switch (c) {
            // Black (1), "nada" (0) and any unknown color all map to 0.
            case 2: return 3;
            case 3: return 6;
            case 4: return 7;
            case 5: return 9;
            case 6: return 10;
            case 7: return 8;
            default: return 0;
        }
    }

    public static boolean esMotor(int tipo) {
        return tipo == TIPO_MOTOR_GRANDE || tipo == TIPO_MOTOR_MEDIANO;
    }

    /** Cualquier tipo que no sea motor, puerto vacío ni un código sin pieza. */
    public static boolean esSensor(int tipo) {
        // Besides motors and TIPO_NINGUNO, the codes 0, 125 and 127 are also rejected. Any other
        // number, including negatives, counts as a sensor.
        return tipo != TIPO_NINGUNO && tipo != TIPO_MOTOR_GRANDE && tipo != TIPO_MOTOR_MEDIANO
                && tipo != 125 && tipo != 127 && tipo != 0;
    }

    /** Estado del LED (LED_*) para un código de color. */
    public static int luzParaColor(int color) {
        // Codes 1, 2 and 9 give red, 7 and 8 give orange, and 0 gives off. Every other value,
        // negatives included, falls through to green.
        if (color == 0) return LED_APAGADO;
        if (color == 1 || color == 2) return LED_ROJO;
        if (color == 7 || color == 8) return LED_NARANJA;
        if (color == 9) return LED_ROJO;
        return LED_VERDE;
    }

    /** Modo de lectura principal del tipo: 2 para el sensor de color, 0 si no. */
    public static int modoPrincipal(int tipo) {
        // The color sensor reads in mode 2; every other type reads in mode 0.
        return tipo == TIPO_COLOR ? 2 : 0;
    }
}
