/*
 * Builds the text that the app sends to a hub: two MicroPython programs and lists of test orders.
 * The programs are the conductor, which polls a mailbox file for orders, and a standalone test of
 * the 3x3 matrix. Each script is a fixed template with placeholder lines that are replaced with
 * string substitution. Each guion method returns ordered PasoArchivo steps that all write to the
 * same slot and file. Each step holds a complete "R1 ... #" order line whose number starts from a
 * time-derived base, so the conductor treats every step as new.
 */
package com.misano.robotica;

import com.misano.robotica.prime.PrimeBleManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Programas que la app sube al hub como texto (el conductor, que lee las órdenes
// del buzón, y la prueba de la matriz 3x3) y guiones de órdenes de prueba.
public final class ProgramasPrime {
    // Buzón del hub donde se escriben las órdenes para el conductor: ranura 18.
    public static final int RANURA_BUZON = 18;
    // Nombre del programa y del fichero de órdenes que lee el conductor.
    public static final String ARCHIVO = "program.py";
    /**
     * The conductor template hard-codes its mailbox path as slot 18 and cmd.txt. Changing
     * RANURA_BUZON or ARCHIVO_ORDENES alone makes the steps write to a file that the script never
     * reads.
     */
    public static final String ARCHIVO_ORDENES = "cmd.txt";
    public static final int GUION_INICIO_MS = 3000;
    public static final int GUION_ENTRE_MS = 3000;

    private ProgramasPrime() {}

    /**
     * Turns on print output for each applied order when verbose is set. With duracionMs 0 the main
     * loop runs until the program is stopped. With a positive value it runs for that many
     * milliseconds, and a negative value ends it at the first check. Either way the finally block
     * stops the motors and clears the lights that were used. Each placeholder text appears once in
     * the template, and the loop's "DURACION_MS == 0" does not match "DURACION_MS = 0", so only
     * the assignment lines change.
     */
    public static String conductor(boolean verbose, int duracionMs) {
        return PLANTILLA_CONDUCTOR.replace("VERBOSO = False", "VERBOSO = " + (verbose ? "True" : "False"))
            .replace("DURACION_MS = 0", "DURACION_MS = " + duracionMs);
    }

    // Guion de motores y luz del hub, sin secciones de matriz.
    public static List<PrimeBleManager.PasoArchivo> guionMotoresYLuz() {
        // Keeps the last 100000 ms of the clock and shifts it one decimal place, which leaves the
        // final digit free for the step index 1..9. For example, a clock ending in 12345 gives
        // base 123450 and orders 123451..123455. The numbers differ from the previous run's, so
        // the conductor's "same number as last time" check does not drop the first step. Two runs
        // could only share numbers if they started a multiple of 100 s apart to the millisecond.
        long base = (System.currentTimeMillis() % 100000L) * 10L;
        List<PrimeBleManager.PasoArchivo> pasos = new ArrayList<>();
        // Gives "R1 <num> 0 0 0 0 0 0 9 #", which is nine tokens once the "#" is removed, the
        // minimum the conductor accepts. No vigencia field follows, so it is read as 0 and motors
        // keep their speed until a later order changes it.
        pasos.add(paso("luz del hub en rojo", 1 + base, "0 0 0 0 0 0", 9));
        // The conductor multiplies the power by 10, so 30 here becomes motor.run on port A with
        // 300.
        pasos.add(paso("motor del puerto A al 30 %", 2 + base, "30 0 0 0 0 0", 9));
        pasos.add(paso("parar el motor A y luz verde", 3 + base, "0 0 0 0 0 0", 6));
        // The power fields are ordered A to F, so the fifth field drives port E.
        pasos.add(paso("motor del puerto E al 30 %", 4 + base, "0 0 0 0 30 0", 6));
        // The conductor's aplica only stops a motor whose value differs from its last one, so this
        // all-zero line stops E and leaves A alone, since A is already 0.
        pasos.add(paso("parar el motor E y apagar la luz", 5 + base, "0 0 0 0 0 0", 0));
        return pasos;
    }

    /**
     * Motor and light order with no sections. The potencias text must hold exactly six
     * space-separated integers, or the token positions for color shift.
     */
    private static PrimeBleManager.PasoArchivo paso(String descripcion, long numOrden, String potencias, int color) {
        return new PrimeBleManager.PasoArchivo(
            descripcion, RANURA_BUZON, ARCHIVO_ORDENES, "R1 " + numOrden + " " + potencias + " " + color + " #", false);
    }

    // Guion de la matriz 5x5 del hub: LED sueltos, tonos, dibujos y una marquesina.
    public static List<PrimeBleManager.PasoArchivo> guionMatrizHub() {
        // Uses the same time-based numbering as guionMotoresYLuz. Here the number also serves as
        // the 5x5 section's sec.
        long base = (System.currentTimeMillis() % 100000L) * 10L;
        List<PrimeBleManager.PasoArchivo> pasos = new ArrayList<>();
        // The five row strings run from top to bottom, five digits each. The conductor's MAPA5 is
        // the identity, so digit i lands at list position i in light_matrix.show.
        pasos.add(pasoHub("solo el LED de arriba-izquierda", 1 + base, dibujoHub(5000, "90000", "00000", "00000", "00000", "00000")));
        pasos.add(pasoHub("solo el LED de arriba-derecha", 2 + base, dibujoHub(5000, "00009", "00000", "00000", "00000", "00000")));
        pasos.add(pasoHub("solo el LED de abajo-izquierda", 3 + base, dibujoHub(5000, "00000", "00000", "00000", "00000", "90000")));
        pasos.add(pasoHub("solo el LED de abajo-derecha", 4 + base, dibujoHub(5000, "00000", "00000", "00000", "00000", "00009")));
        // Each digit indexes the conductor's TONOS table, where 0 is off and higher digits are
        // brighter. The second row ends in 0, so that LED stays dark.
        pasos.add(pasoHub("tonos 1 a 9 (fila de arriba: 1 2 3 4 5; segunda fila: 6 7 8 9)", 5 + base, dibujoHub(5000, "12345", "67890", "00000", "00000", "00000")));
        pasos.add(pasoHub("flecha hacia arriba", 6 + base, dibujoHub(5000, "00900", "09990", "90909", "00900", "00900")));
        // The conductor's paso5 splits this into 100 ms per column (minimum 30), tone 9 (clamped
        // to 1..9) and the text. Text up to five columns wide is shown centred for 8 times the
        // column time. Wider text scrolls in from the right, one column per frame, until it has
        // fully left.
        pasos.add(pasoHub("marquesina HOLA (se lee bien si no está en espejo)", 7 + base, "T100:9:HOLA"));
        pasos.add(pasoHub("corazón con tonos", 8 + base, dibujoHub(5000, "09090", "93939", "93339", "09390", "00900")));
        // Written as base + 9, which is the same value as 9 + base. The 1000 ms frame is followed
        // by a clear, because dejar is 0.
        pasos.add(pasoHub("matriz apagada", base + 9, dibujoHub(1000, "00000", "00000", "00000", "00000", "00000")));
        return pasos;
    }

    /**
     * Gives "D<ms>:" followed by the rows joined with no separator. Five 5-digit rows give the 25
     * digits the conductor requires. Any other count makes paso5 raise, and then leer drops the
     * whole order. leer records the text as seen before it parses it, so the same bad text is not
     * retried.
     */
    private static String dibujoHub(int msPorFotograma, String... filas) {
        return "D" + msPorFotograma + ":" + String.join("", filas);
    }

    /**
     * Fields are "H sec vueltas dejar n": one loop, dejar 0 and one step. Because dejar is not 1,
     * the conductor clears the 5x5 matrix after the loop, so a D5000 drawing shows for about 5 s
     * and then goes dark. The hub keeps a single last sec, not one per port; using numOrden as sec
     * makes every step of every run count as new.
     */
    private static PrimeBleManager.PasoArchivo pasoHub(String descripcion, long numOrden, String dibujo) {
        // For numOrden 1000001 the section starts "H 1000001 1 0 1 D5000:...". The fields are sec,
        // vueltas, dejar, the step count and then the one step. The step must contain no spaces,
        // because the conductor splits the order on whitespace. The conductor's columnas turns "_"
        // into a space for marquee text.
        return pasoMatriz(descripcion, numOrden, "H " + numOrden + " 1 0 1 " + dibujo);
    }

    // Guion de la matriz 3x3 en el puerto indicado: colores fijos, brillos,
    // una animación y el apagado.
    public static List<PrimeBleManager.PasoArchivo> guionMatriz(int puerto) {
        // Uses the same numbering as the other guiones. Here the section sec values are the fixed
        // 1..5, not the order number.
        long base = (System.currentTimeMillis() % 100000L) * 10L;
        // El puerto se limita a 0..5.
        int p = Math.max(0, Math.min(5, puerto));
        // The conductor stores the last sec per port in mats, so each step's sec must differ from
        // the one before it. Repeated runs work because the last sec (5) differs from the first
        // (1).
        List<PrimeBleManager.PasoArchivo> pasos = new ArrayList<>();
        // Color and brightness arrays go cell by cell in row-major order, from top-left (0) to
        // bottom-right (8). Cells with color 0 are shown with brightness 0 by the conductor's
        // pinta, so only the corners and the centre light up.
        pasos.add(pasoMatriz("esquinas: roja arriba-izquierda, verde arriba-derecha, azul abajo-izquierda, amarilla abajo-derecha, centro blanco", 1 + base,
            PrimeBleManager.seccionFija(p, 1, new int[]{9, 0, 6, 0, 10, 0, 3, 0, 7}, linea(10))));
        // Every cell gets color 10, and brightness rises from 1 at index 0 to 9 at index 8.
        pasos.add(pasoMatriz("todo blanco con brillo 1 (arriba-izquierda) a 9 (abajo-derecha)", 2 + base,
            PrimeBleManager.seccionFija(p, 2, linea(10), new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9})));
        // Punto que recorre el borde en sentido horario con cola decreciente:
        // el punto a brillo 10, el anterior a 6 y el de antes a 2.
        List<int[]> cm = new ArrayList<>();
        // cm and cb hold one 9-cell color array and one brightness array per animation frame,
        // index-aligned.
        List<int[]> cb = new ArrayList<>();
        // These are the row-major indices of the eight border cells in clockwise order: top row,
        // right column, bottom row reversed, then the left middle cell. The centre cell (4) is
        // never used.
        int[] orden = {0, 1, 2, 5, 8, 7, 6, 3};
        for (int k = 0; k < orden.length; k++) {
            int[] c = new int[9];
            int[] b = new int[9];
            c[orden[k]] = 9; b[orden[k]] = 10;
            // Adding orden.length before subtracting keeps the index non-negative. For k = 0, p1
            // is 7 (cell 3) and p2 is 6 (cell 6), so the tail wraps back around the ring.
            int p1 = (k + orden.length - 1) % orden.length;
            c[orden[p1]] = 9; b[orden[p1]] = 6;
            int p2 = (k + orden.length - 2) % orden.length;
            c[orden[p2]] = 9; b[orden[p2]] = 2;
            // Every frame lights exactly three cells, because the three indices are distinct while
            // the ring has eight entries.
            cm.add(c);
            cb.add(b);
        }
        // The conductor's A section repeats the frame list "vueltas" times. With 8 frames and 2
        // laps that is 16 frames. After the last frame the conductor clears the matrix without
        // waiting for another order.
        pasos.add(pasoMatriz("punto rojo con cola, dos vueltas en sentido horario (lo anima el hub y se apaga solo)", 3 + base,
            PrimeBleManager.seccionAnimacion(p, 3, cm, cb, 150, 2)));
        // Color 6 on all nine cells at full brightness. A new sec on the same port also cancels
        // any animation still running there.
        pasos.add(pasoMatriz("toda la matriz en verde fijo", 4 + base,
            PrimeBleManager.seccionFija(p, 4, linea(6), linea(10))));
        // Sends all-zero arrays rather than a clear, so the conductor draws nine dark cells
        // through show.
        pasos.add(pasoMatriz("matriz apagada", base + 5, PrimeBleManager.seccionFija(p, 5, linea(0), linea(0))));
        // Steps are listed in playback order. The conductor applies the same sec on a port only
        // once, so reordering steps with repeated sec values would skip some of them.
        return pasos;
    }

    // Guion de los ojos del sensor de distancia: todos, cada uno por separado,
    // brillos distintos, parpadeo de los de la izquierda y apagado.
    public static List<PrimeBleManager.PasoArchivo> guionOjos(int puerto) {
        // Same time-based order numbers. The eyes' sec values 1..8 are tracked per port in the
        // conductor's vistos.
        long base = (System.currentTimeMillis() % 100000L) * 10L;
        int p = Math.max(0, Math.min(5, puerto)); // limitado a 0..5, como en guionMatriz
        List<PrimeBleManager.PasoArchivo> pasos = new ArrayList<>();
        // The four brightness values go to the conductor in the order top-left, top-right,
        // bottom-left, bottom-right, and the conductor clamps them to 0..100. With period 0 the
        // conductor's pon_ojos starts no blinking.
        pasos.add(pasoOjos("las 4 luces al 100 %", 1 + base,
            PrimeBleManager.seccionOjos(p, 1, new int[]{100, 100, 100, 100}, null, 0)));
        // Only the first value is nonzero. Where it shows depends on the conductor's OJOS mapping,
        // which starts as the identity.
        pasos.add(pasoOjos("solo la 1.ª de la app (arriba-izquierda, mirando el sensor de frente)", 2 + base,
            PrimeBleManager.seccionOjos(p, 2, new int[]{100, 0, 0, 0}, null, 0)));
        pasos.add(pasoOjos("solo la 2.ª de la app (arriba-derecha)", 3 + base,
            PrimeBleManager.seccionOjos(p, 3, new int[]{0, 100, 0, 0}, null, 0)));
        pasos.add(pasoOjos("solo la 3.ª de la app (abajo-izquierda)", 4 + base,
            PrimeBleManager.seccionOjos(p, 4, new int[]{0, 0, 100, 0}, null, 0)));
        pasos.add(pasoOjos("solo la 4.ª de la app (abajo-derecha)", 5 + base,
            PrimeBleManager.seccionOjos(p, 5, new int[]{0, 0, 0, 100}, null, 0)));
        // Distinct levels make it possible to tell each light apart, even if the mapping is wrong.
        pasos.add(pasoOjos("brillos 100, 60, 30 y 10 % (1.ª, 2.ª, 3.ª y 4.ª)", 6 + base,
            PrimeBleManager.seccionOjos(p, 6, new int[]{100, 60, 30, 10}, null, 0)));
        // The conductor blinks only when the period is above 0 and the mask contains a 1. Periods
        // below 100 ms are raised to 100. The first toggle, after 500 ms, switches the masked
        // lights (entries 0 and 2) to 0, and the next one restores them.
        pasos.add(pasoOjos("parpadean la 1.ª y la 3.ª (las de la izquierda) cada 500 ms; las otras fijas", 7 + base,
            PrimeBleManager.seccionOjos(p, 7, new int[]{100, 100, 100, 100}, new boolean[]{true, false, true, false}, 500)));
        // Sends brightness 0 for all four lights instead of a clear. Any blink left from the step
        // before stops, because a new sec removes the entry from parp.
        pasos.add(pasoOjos("ojos apagados", base + 8, PrimeBleManager.seccionOjos(p, 8, new int[]{0, 0, 0, 0}, null, 0)));
        return pasos;
    }

    /**
     * Eye steps share the matrix order format, and only the section text differs.
     */
    private static PrimeBleManager.PasoArchivo pasoOjos(String descripcion, long numOrden, String seccion) {
        return pasoMatriz(descripcion, numOrden, seccion);
    }

    /**
     * The nine fixed tokens are num, six zero powers, color -1 and vigencia 0. The conductor's
     * aplica skips the light when the color is below 0. It treats all-zero powers as no change
     * when the motors are already stopped, and vigencia 0 never expires. The whole line must fit
     * in the 3600 bytes that leer reads, or the trailing "#" is lost and the order is ignored.
     */
    private static PrimeBleManager.PasoArchivo pasoMatriz(String descripcion, long numOrden, String seccion) {
        // Orden con los motores parados, sin cambiar la luz (-1) y sin vigencia (0),
        // seguida de la sección.
        return new PrimeBleManager.PasoArchivo(descripcion, RANURA_BUZON, ARCHIVO_ORDENES,
            "R1 " + numOrden + " 0 0 0 0 0 0 -1 0 " + seccion + " #", false);
    }

    /**
     * Gives a 9-cell array with every entry set to valor, one per 3x3 LED.
     */
    private static int[] linea(int valor) {
        int[] l = new int[9];
        Arrays.fill(l, valor);
        return l;
    }

    // Prueba de la matriz 3x3 (color_matrix) en el puerto indicado, limitado a 0..5.
    public static String programaMatriz3(int puerto) {
        // Clamps the port index to 0..5, so 7 becomes "PUERTO = 5" and -1 becomes "PUERTO = 0".
        // The template has one "PUERTO = 3" line, and "p = PUERTO" does not match it.
        return PLANTILLA_MATRIZ3.replace("PUERTO = 3", "PUERTO = " + Math.max(0, Math.min(5, puerto)));
    }

    /**
     * Adds a newline after every line, the last one included, so each template ends with a line
     * break.
     */
    private static String join(String... lineas) {
        StringBuilder b = new StringBuilder();
        for (String linea : lineas) b.append(linea).append('\n');
        return b.toString();
    }

    /**
     * In its main loop the conductor reads the mailbox every 20 ms while animations, blinking or a
     * 5x5 sequence are active, and every 50 ms otherwise. An order is applied only when the text
     * has changed, ends with "#", parses fully and has a number different from the last applied
     * one. Any order already in the file at start-up is recorded and skipped. Vigencia is in
     * seconds: once it passes with no new order, the motors stop. The finally block stops the
     * motors and clears every 3x3 matrix, eye sensor and 5x5 matrix that was used.
     */
    private static final String PLANTILLA_CONDUCTOR = join(
            "# Conductor: lee las ordenes de la tablet en un buzon (cmd.txt, ranura 18) y mueve motores, luz, matriz 5x5 del hub, matrices 3x3 y ojos.",
            "# Orden: \"R1 num m0 m1 m2 m3 m4 m5 color [vigencia] [secciones] #\"  (m = potencia -100..100 de los puertos A..F)",
            "# Matriz 5x5 del hub: \"H sec vueltas dejar n paso...\" con paso \"D<ms>:<25 cifras 0-9>\" (dibujo) o \"T<ms por columna>:<tono 1-9>:<texto>\" (marquesina).",
            "# Seccion fija \"M puerto sec colores9 brillos9\"; animacion \"A puerto sec ms vueltas n colores9 brillos9 ...\"",
            "# Ojos del sensor de distancia: \"E puerto sec periodoMs b0 b1 b2 b3 mascara\" (brillos 0..100; mascara 4 cifras 0/1: las 1 parpadean).",
            "# (colores9 y brillos9: 9 cifras hex, A = 10, de arriba-izq. a abajo-der.) Se aplica si su sec es nueva en ese puerto.",
            "import runloop",
            "import time",
            "import motor",
            "from hub import port, light",
            "",
            "BUZON = \"/flash/program/18/cmd.txt\"",
            "VERBOSO = False",
            "DURACION_MS = 0",
            "MAPA = (0, 1, 2, 3, 4, 5, 6, 7, 8)   # si la matriz sale girada o en espejo, se corrige aqui",
            "OJOS = (0, 1, 2, 3)   # posicion en la lista de show() de: arriba-izq., arriba-der., abajo-izq., abajo-der. (se corrige tras la prueba)",
            "",
            "MAPA5 = tuple(range(25))   # posicion en la lista de show() de cada LED (fila a fila); si sale girada o en espejo, se corrige aqui",
            "TONOS = (0, 6, 12, 20, 30, 42, 56, 70, 85, 100)   # intensidad (0-100) de los tonos 0 a 9 de la matriz 5x5",
            "FUENTE = {\"A\": \"u555u\", \"B\": \"vllla\", \"C\": \"ehhhh\", \"D\": \"vhhhe\", \"E\": \"vlllh\", \"F\": \"v5551\", \"G\": \"ehlld\",",
            "    \"H\": \"v444v\", \"I\": \"hvh\", \"J\": \"8gggf\", \"K\": \"v44ah\", \"L\": \"vgggg\", \"M\": \"v242v\", \"N\": \"v248v\", \"O\": \"ehhhe\",",
            "    \"P\": \"v5552\", \"Q\": \"ehl9m\", \"R\": \"v55di\", \"S\": \"illl9\", \"T\": \"11v11\", \"U\": \"fgggf\", \"V\": \"78g87\", \"W\": \"v848v\",",
            "    \"X\": \"ha4ah\", \"Y\": \"12s21\", \"Z\": \"hpljh\", \"0\": \"eplje\", \"1\": \"ivg\", \"2\": \"ihpli\", \"3\": \"hllla\", \"4\": \"8cav8\",",
            "    \"5\": \"nlll9\", \"6\": \"elll8\", \"7\": \"11p53\", \"8\": \"allla\", \"9\": \"2llle\", \".\": \"g\", \",\": \"g8\", \"!\": \"n\",",
            "    \"?\": \"21l52\", \"-\": \"444\", \"+\": \"4e4\", \"=\": \"aaa\", \":\": \"a\", \"/\": \"o43\", \"*\": \"a4a\", \"@\": \"6fuf6\", \" \": \"00\"}",
            "",
            "mat = None",
            "try:",
            "    import color_matrix as mat",
            "except Exception as e:",
            "    print(\"sin matriz 3x3:\", e)",
            "",
            "ojos = None",
            "try:",
            "    import distance_sensor as ojos",
            "except Exception as e:",
            "    print(\"sin luces de distancia:\", e)",
            "",
            "lm = None",
            "try:",
            "    from hub import light_matrix as lm",
            "except Exception as e:",
            "    print(\"sin matriz 5x5:\", e)",
            "",
            "botones = None",
            "try:",
            "    from hub import button as botones",
            "except Exception as e:",
            "    print(\"sin botones:\", e)",
            "",
            "motores = [0, 0, 0, 0, 0, 0]",
            "led = -2",
            "mats = {}",
            "anims = {}",
            "vistos = {}",
            "parp = {}",
            "previo = \"\"",
            "hubst = {\"g\": None, \"t\": 0, \"sec\": -1, \"usado\": False}",
            "",
            "def cif(t):",
            "    if len(t) != 9:",
            "        raise ValueError(\"9 cifras\")",
            "    return [int(c, 16) for c in t]",
            "",
            "def paso5(t):",
            "    # \"D<ms>:<25 cifras>\" o \"T<ms>:<tono>:<texto>\"",
            "    if t[0] == \"D\":",
            "        ms, d = t[1:].split(\":\")",
            "        if len(d) != 25:",
            "            raise ValueError(\"25 cifras\")",
            "        return (\"D\", max(50, int(ms)), [int(c) for c in d])",
            "    ms, nv, tx = t[1:].split(\":\", 2)",
            "    return (\"T\", max(30, int(ms)), max(1, min(9, int(nv))), tx)",
            "",
            "def leer():",
            "    # (v, secciones) si el buzon tiene una orden completa y nueva; si no, None. v = [num, m0..m5, color, vigencia]",
            "    global previo",
            "    try:",
            "        f = open(BUZON, \"rb\")",
            "        t = f.read(3600).decode().strip()",
            "        f.close()",
            "    except Exception:",
            "        return None",
            "    if not t.endswith(\"#\") or t == previo:",
            "        return None",
            "    previo = t",
            "    p = t[:-1].split()",
            "    if len(p) < 9 or p[0] != \"R1\":",
            "        return None",
            "    try:",
            "        v = [int(x) for x in p[1:9]] + [0]",
            "        i = 9",
            "        if i < len(p) and p[i] not in (\"M\", \"A\", \"E\", \"H\"):",
            "            v[8] = int(p[i])",
            "            i += 1",
            "        s = []",
            "        while i < len(p):",
            "            if p[i] == \"M\":",
            "                s.append((\"M\", int(p[i + 1]), int(p[i + 2]), cif(p[i + 3]), cif(p[i + 4])))",
            "                i += 5",
            "            elif p[i] == \"A\":",
            "                n = int(p[i + 5])",
            "                m = [(cif(p[i + 6 + 2 * j]), cif(p[i + 7 + 2 * j])) for j in range(n)]",
            "                s.append((\"A\", int(p[i + 1]), int(p[i + 2]), int(p[i + 3]), int(p[i + 4]), m))",
            "                i += 6 + 2 * n",
            "            elif p[i] == \"E\":",
            "                s.append((\"E\", int(p[i + 1]), int(p[i + 2]), int(p[i + 3]), [int(p[i + 4 + j]) for j in range(4)], p[i + 8]))",
            "                i += 9",
            "            elif p[i] == \"H\":",
            "                n = int(p[i + 4])",
            "                s.append((\"H\", int(p[i + 1]), int(p[i + 2]), int(p[i + 3]), [paso5(p[i + 5 + j]) for j in range(n)]))",
            "                i += 5 + n",
            "            else:",
            "                return None",
            "        return (v, s)",
            "    except Exception:",
            "        return None",
            "",
            "def aplica(v):",
            "    global led",
            "    for i in range(6):",
            "        q = max(-100, min(100, v[1 + i]))",
            "        if q != motores[i]:",
            "            motores[i] = q",
            "            try:",
            "                if q == 0:",
            "                    motor.stop(getattr(port, \"ABCDEF\"[i]))",
            "                else:",
            "                    motor.run(getattr(port, \"ABCDEF\"[i]), q * 10)",
            "            except Exception as e:",
            "                print(\"fallo motor\", \"ABCDEF\"[i], e)",
            "    if v[7] >= 0 and v[7] != led:",
            "        led = v[7]",
            "        try:",
            "            light.color(light.POWER, led)",
            "        except Exception as e:",
            "            print(\"fallo luz\", e)",
            "",
            "def pinta(pto, cs, bs):",
            "    if mat is None:",
            "        return",
            "    l = [(0, 0)] * 9",
            "    for i in range(9):",
            "        c = max(0, min(10, cs[i]))",
            "        l[MAPA[i]] = (c, max(0, min(10, bs[i])) if c else 0)",
            "    try:",
            "        mat.show(pto, l)",
            "    except Exception as e:",
            "        print(\"fallo matriz show:\", e)",
            "        try:",
            "            for i in range(9):",
            "                mat.set_pixel(pto, i % 3, i // 3, l[i])",
            "        except Exception as e:",
            "            print(\"fallo matriz set_pixel:\", e)",
            "",
            "def apaga(pto):",
            "    if mat is not None:",
            "        try:",
            "            mat.clear(pto)",
            "        except Exception as e:",
            "            print(\"fallo matriz clear:\", e)",
            "",
            "def matriz(s):",
            "    pi = s[1]",
            "    if pi < 0 or pi > 5 or mats.get(pi) == s[2]:",
            "        return",
            "    mats[pi] = s[2]",
            "    anims.pop(pi, None)",
            "    pto = getattr(port, \"ABCDEF\"[pi])",
            "    if s[0] == \"M\":",
            "        pinta(pto, s[3], s[4])",
            "    elif s[5]:",
            "        anims[pi] = [pto, s[5], s[4] * len(s[5]), 0, time.ticks_ms(), max(20, s[3])]",
            "",
            "def anima():",
            "    t = time.ticks_ms()",
            "    for pi in list(anims):",
            "        a = anims[pi]",
            "        if time.ticks_diff(t, a[4]) < 0:",
            "            continue",
            "        if a[3] < a[2]:",
            "            f = a[1][a[3] % len(a[1])]",
            "            pinta(a[0], f[0], f[1])",
            "            a[3] += 1",
            "            a[4] = time.ticks_add(t, a[5])",
            "        else:",
            "            apaga(a[0])",
            "            del anims[pi]",
            "",
            "def luces(pto, b):",
            "    if ojos is None:",
            "        return",
            "    l = [0, 0, 0, 0]",
            "    for i in range(4):",
            "        l[OJOS[i]] = max(0, min(100, b[i]))",
            "    try:",
            "        ojos.show(pto, l)",
            "    except Exception as e:",
            "        print(\"fallo ojos show:\", e)",
            "        try:",
            "            for i in range(4):",
            "                ojos.set_pixel(pto, i % 2, i // 2, max(0, min(100, b[i])))",
            "        except Exception as e:",
            "            print(\"fallo ojos set_pixel:\", e)",
            "",
            "def apaga_ojos(pto):",
            "    if ojos is not None:",
            "        try:",
            "            ojos.clear(pto)",
            "        except Exception as e:",
            "            print(\"fallo ojos clear:\", e)",
            "",
            "def pon_ojos(s):",
            "    pi = s[1]",
            "    if pi < 0 or pi > 5 or vistos.get(pi) == s[2]:",
            "        return",
            "    vistos[pi] = s[2]",
            "    parp.pop(pi, None)",
            "    pto = getattr(port, \"ABCDEF\"[pi])",
            "    luces(pto, s[4])",
            "    if s[3] > 0 and \"1\" in s[5]:",
            "        ms = max(100, s[3])",
            "        parp[pi] = [pto, s[4], s[5], ms, time.ticks_add(time.ticks_ms(), ms), True]",
            "",
            "def parpadea():",
            "    t = time.ticks_ms()",
            "    for pi in list(parp):",
            "        a = parp[pi]",
            "        if time.ticks_diff(t, a[4]) < 0:",
            "            continue",
            "        a[5] = not a[5]",
            "        luces(a[0], [a[1][i] if (a[5] or a[2][i] != \"1\") else 0 for i in range(4)])",
            "        a[4] = time.ticks_add(t, a[3])",
            "",
            "def pinta5(niv):",
            "    if lm is None:",
            "        return",
            "    l = [0] * 25",
            "    for i in range(25):",
            "        l[MAPA5[i]] = TONOS[max(0, min(9, niv[i]))]",
            "    try:",
            "        lm.show(l)",
            "    except Exception as e:",
            "        print(\"fallo matriz 5x5 show:\", e)",
            "        try:",
            "            for i in range(25):",
            "                lm.set_pixel(i % 5, i // 5, l[i])",
            "        except Exception as e:",
            "            print(\"fallo matriz 5x5 set_pixel:\", e)",
            "",
            "def apaga5():",
            "    if lm is not None:",
            "        try:",
            "            lm.clear()",
            "        except Exception as e:",
            "            print(\"fallo matriz 5x5 clear:\", e)",
            "",
            "def columnas(tx):",
            "    c = []",
            "    for ch in tx.replace(\"_\", \" \"):",
            "        c += [int(x, 32) for x in FUENTE.get(ch, FUENTE[\"?\"])] + [0]",
            "    return c[:-1]",
            "",
            "def ventana(c, k, nv):",
            "    # fotograma k de la marquesina: el texto entra por la derecha (k = 1: solo se ve su primera columna)",
            "    niv = [0] * 25",
            "    for x in range(5):",
            "        j = k - 5 + x",
            "        if 0 <= j < len(c):",
            "            for y in range(5):",
            "                if (c[j] >> y) & 1:",
            "                    niv[y * 5 + x] = nv",
            "    return niv",
            "",
            "def guion5(pasos, vueltas, dejar):",
            "    # generador: dibuja un fotograma y devuelve los ms que hay que esperar hasta el siguiente",
            "    if not pasos:",
            "        return",
            "    v = 0",
            "    while vueltas == 0 or v < vueltas:",
            "        for p in pasos:",
            "            if p[0] == \"D\":",
            "                pinta5(p[2])",
            "                yield p[1]",
            "            else:",
            "                c = columnas(p[3])",
            "                if len(c) <= 5:",
            "                    pinta5(ventana(c, 5 - (5 - len(c)) // 2, p[2]))",
            "                    yield p[1] * 8",
            "                else:",
            "                    for k in range(1, len(c) + 5):",
            "                        pinta5(ventana(c, k, p[2]))",
            "                        yield p[1]",
            "        v += 1",
            "    if not (dejar == 1 and pasos[-1][0] == \"D\"):",
            "        apaga5()",
            "",
            "def pon5(s):",
            "    h = hubst",
            "    if s[1] == h[\"sec\"]:",
            "        return",
            "    h[\"sec\"] = s[1]",
            "    h[\"usado\"] = True",
            "    h[\"g\"] = guion5(s[4], s[2], s[3])",
            "    h[\"t\"] = time.ticks_ms()",
            "",
            "def anima5():",
            "    h = hubst",
            "    t = time.ticks_ms()",
            "    if time.ticks_diff(t, h[\"t\"]) < 0:",
            "        return",
            "    try:",
            "        h[\"t\"] = time.ticks_add(t, next(h[\"g\"]))",
            "    except StopIteration:",
            "        h[\"g\"] = None",
            "    except Exception as e:",
            "        print(\"fallo matriz 5x5:\", e)",
            "        h[\"g\"] = None",
            "",
            "def parar():",
            "    hubo = False",
            "    for i in range(6):",
            "        if motores[i] != 0:",
            "            hubo = True",
            "            try:",
            "                motor.stop(getattr(port, \"ABCDEF\"[i]))",
            "            except Exception:",
            "                pass",
            "            motores[i] = 0",
            "    return hubo",
            "",
            "def pulsados():",
            "    # 0 ninguno, 1 izquierdo, 2 derecho, 3 los dos",
            "    global botones",
            "    if botones is None:",
            "        return 0",
            "    v = 0",
            "    try:",
            "        if botones.pressed(botones.LEFT) > 0:",
            "            v = v | 1",
            "        if botones.pressed(botones.RIGHT) > 0:",
            "            v = v | 2",
            "    except Exception as e:",
            "        print(\"fallo botones:\", e)",
            "        botones = None",
            "    return v",
            "",
            "async def main():",
            "    print(\"C1 inicio\")",
            "    try:",
            "        lm.set_pixel(2, 2, 100)",
            "    except Exception as e:",
            "        print(\"matriz:\", e)",
            "    t0 = time.ticks_ms()",
            "    r = leer()",
            "    ultimo = -1",
            "    if r is not None:",
            "        ultimo = r[0][0]",
            "        print(\"C2 orden antigua ignorada:\", ultimo)",
            "    print(\"C3 escuchando\", BUZON)",
            "    desde = 0",
            "    vig = 0",
            "    bt = -1",
            "    try:",
            "        while DURACION_MS == 0 or time.ticks_diff(time.ticks_ms(), t0) < DURACION_MS:",
            "            b = pulsados()",
            "            if b != bt:",
            "                bt = b",
            "                print(\"BTN\", b)",
            "            r = leer()",
            "            if r is not None and r[0][0] != ultimo:",
            "                v = r[0]",
            "                ultimo = v[0]",
            "                aplica(v)",
            "                for s in r[1]:",
            "                    if s[0] == \"E\":",
            "                        pon_ojos(s)",
            "                    elif s[0] == \"H\":",
            "                        pon5(s)",
            "                    else:",
            "                        matriz(s)",
            "                desde = time.ticks_ms()",
            "                vig = v[8] * 1000",
            "                if VERBOSO:",
            "                    print(\"OK\", v[0], \"T\", time.ticks_diff(desde, t0), \"M\", len(r[1]))",
            "            if parp:",
            "                parpadea()",
            "            if anims:",
            "                anima()",
            "            if hubst[\"g\"] is not None:",
            "                anima5()",
            "            if vig > 0 and time.ticks_diff(time.ticks_ms(), desde) > vig:",
            "                vig = 0",
            "                if parar():",
            "                    print(\"CADUCA: sin ordenes nuevas, motores parados\")",
            "            await runloop.sleep_ms(20 if (anims or parp or hubst[\"g\"] is not None) else 50)",
            "    finally:",
            "        parar()",
            "        for pi in vistos:",
            "            apaga_ojos(getattr(port, \"ABCDEF\"[pi]))",
            "        for pi in mats:",
            "            apaga(getattr(port, \"ABCDEF\"[pi]))",
            "        if hubst[\"usado\"]:",
            "            apaga5()",
            "    print(\"C4 fin\")",
            "",
            "runloop.run(main())");

    /**
     * Prints the device id for each of the six ports and then runs three timed phases on PUERTO.
     * Each phase lights the matrix for 3000 ms, reads back the centre pixel, clears it and waits
     * 1500 ms. Last, it lights each port in turn. If color_matrix or device fails to import, each
     * later call on it raises, and the error is caught and printed, so the script still runs to
     * "P7 fin".
     */
    private static final String PLANTILLA_MATRIZ3 = join(
            "# Prueba de la matriz 3x3: la enciende de varias formas y lee de vuelta lo que el hub dice tener",
            "import runloop",
            "from hub import port",
            "",
            "PUERTO = 3",
            "LETRAS = \"ABCDEF\"",
            "",
            "mat = None",
            "try:",
            "    import color_matrix as mat",
            "except Exception as e:",
            "    print(\"P0 no hay modulo color_matrix:\", e)",
            "",
            "dev = None",
            "try:",
            "    import device as dev",
            "except Exception as e:",
            "    print(\"P0 no hay modulo device:\", e)",
            "",
            "def pto(i):",
            "    return getattr(port, LETRAS[i])",
            "",
            "def centro(i):",
            "    try:",
            "        return mat.get_pixel(pto(i), 1, 1)",
            "    except Exception as e:",
            "        return \"error \" + str(e)",
            "",
            "def borra(i):",
            "    try:",
            "        mat.clear(pto(i))",
            "    except Exception as e:",
            "        print(\"P- clear falla:\", e)",
            "",
            "async def main():",
            "    print(\"P1 inicio; matriz esperada en el puerto\", LETRAS[PUERTO])",
            "    for i in range(6):",
            "        try:",
            "            print(\"P2 puerto\", LETRAS[i], \"tipo de dispositivo\", dev.id(pto(i)))",
            "        except Exception as e:",
            "            print(\"P2 puerto\", LETRAS[i], \"sin dato:\", e)",
            "    await runloop.sleep_ms(1500)",
            "    p = PUERTO",
            "    print(\"P3 FASE 1: show con 9 LED rojos, intensidad 10\")",
            "    try:",
            "        mat.show(pto(p), [(9, 10)] * 9)",
            "        print(\"P3 show sin error; el hub dice que el centro es\", centro(p))",
            "    except Exception as e:",
            "        print(\"P3 show falla:\", e)",
            "    await runloop.sleep_ms(3000)",
            "    borra(p)",
            "    await runloop.sleep_ms(1500)",
            "    print(\"P4 FASE 2: set_pixel con cuatro esquinas de colores y el centro blanco\")",
            "    try:",
            "        mat.set_pixel(pto(p), 0, 0, (9, 10))",
            "        mat.set_pixel(pto(p), 2, 0, (6, 10))",
            "        mat.set_pixel(pto(p), 0, 2, (3, 10))",
            "        mat.set_pixel(pto(p), 2, 2, (7, 10))",
            "        mat.set_pixel(pto(p), 1, 1, (10, 10))",
            "        print(\"P4 set_pixel sin error; el hub dice que el centro es\", centro(p))",
            "    except Exception as e:",
            "        print(\"P4 set_pixel falla:\", e)",
            "    await runloop.sleep_ms(3000)",
            "    borra(p)",
            "    await runloop.sleep_ms(1500)",
            "    print(\"P5 FASE 3: show con 9 LED blancos, intensidad 100 (por si la escala fuera de 0 a 100)\")",
            "    try:",
            "        mat.show(pto(p), [(10, 100)] * 9)",
            "        print(\"P5 show sin error; el hub dice que el centro es\", centro(p))",
            "    except Exception as e:",
            "        print(\"P5 show falla:\", e)",
            "    await runloop.sleep_ms(3000)",
            "    borra(p)",
            "    await runloop.sleep_ms(1500)",
            "    print(\"P6 FASE 4: cada puerto, uno a uno, con 9 LED rojos\")",
            "    for i in range(6):",
            "        print(\"P6 puerto\", LETRAS[i])",
            "        try:",
            "            mat.show(pto(i), [(9, 10)] * 9)",
            "        except Exception as e:",
            "            print(\"P6 puerto\", LETRAS[i], \"falla:\", e)",
            "        await runloop.sleep_ms(1500)",
            "        borra(i)",
            "    print(\"P7 fin\")",
            "",
            "runloop.run(main())");
}
