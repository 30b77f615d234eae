package com.misano.robotica;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Modelo de "vehiculo": dos motores (izquierdo y derecho) emparejados que se mueven
 *  juntos, con un movimiento predefinido o giro libre por rueda, velocidad y angulo,
 *  teniendo en cuenta el montaje en espejo y la inversion del motor.
 *
 *  Se guarda como dos reglas MOTOR, una por rueda, unidas por un mismo grupo. */
public final class Vehiculo {

    /** Movimientos predefinidos (codigos cortos). */
    public static final String AVANZAR = "AV", RETROCEDER = "RE",
            GIRAR_IZQ = "GI", GIRAR_DER = "GD",
            CURVA_IZQ = "CI", CURVA_DER = "CD", PARAR = "PA";
    /** Marcador de movimiento para el modo de giro individual por rueda. */
    public static final String LIBRE = "LIBRE";

    /**
     * LIBRE is left out on purpose. This list is the whitelist movimientoValido checks, and LIBRE
     * is accepted separately.
     */
    public static final String[] MOVIMIENTOS = { AVANZAR, RETROCEDER, GIRAR_IZQ, GIRAR_DER,
            CURVA_IZQ, CURVA_DER, PARAR };

    /** Angulos predefinidos en grados (0 = sin limite). */
    public static final int[] ANGULOS = { 0, 180, 360, 1080 };

    /**
     * Only changed inside the synchronized nuevoGrupo.
     */
    private static long contador = 0L;

    private Vehiculo() { }

    /** Sentido de cada rueda (+1, -1 o 0) para un movimiento predefinido; cualquier otro
     *  codigo da 0. */
    public static int ruedaIzq(String movimiento) {
        // A null code throws NullPointerException in the switch, since only known codes map to a
        // direction. Before the mirror flips, PA and CI leave the left wheel still, and PA and CD
        // the right one.
        switch (movimiento) {
            case AVANZAR: case GIRAR_DER: case CURVA_DER: return 1;
            case RETROCEDER: case GIRAR_IZQ: return -1;
            default: return 0;
        }
    }

    public static int ruedaDer(String movimiento) {
        switch (movimiento) {
            case AVANZAR: case CURVA_IZQ: return 1;
            case RETROCEDER: case GIRAR_DER: return -1;
            case GIRAR_IZQ: return 1;
            default: return 0;
        }
    }

    /** Color del semaforo para un movimiento: 6 si avanza (recto o en curva), 9 si
     *  retrocede y 8 en los demas casos. */
    public static int colorSemaforo(String movimiento) {
        if (AVANZAR.equals(movimiento) || CURVA_IZQ.equals(movimiento) || CURVA_DER.equals(movimiento)) return 6;
        if (RETROCEDER.equals(movimiento)) return 9;
        return 8;
    }

    /** Hub cuyas conexiones incluyen al motor, o null si no hay ninguno. */
    private static Componente hubConCable(Componente motor, List<Componente> todos) {
        for (Componente c : todos) {
            // The first hub found wins if several list the motor.
            if (c.getTipo().contains("Hub") && c.getConexiones().contains(motor)) return c;
        }
        return null;
    }

    /** Los demas motores del mismo tipo y del mismo hub (por MAC) que el dado, salvo los
     *  que estan conectados por cable a un hub distinto del suyo. */
    public static List<Componente> gemelosDe(Componente motor, List<Componente> todos) {
        List<Componente> resultado = new ArrayList<>();
        if (motor == null || !motor.getTipo().contains("Motor")) return resultado;
        Componente hubMio = hubConCable(motor, todos);
        for (Componente c : todos) {
            if (c == motor || !c.getTipo().equals(motor.getTipo())) continue;
            if (!c.getMacHub().equalsIgnoreCase(motor.getMacHub())) continue;
            Componente hubOtro = hubConCable(c, todos);
            // A motor is only excluded when both motors have a cable hub and the hubs differ. A
            // motor with no cable hub still counts.
            if (hubMio != null && hubOtro != null && hubMio != hubOtro) continue;
            resultado.add(c);
        }
        return resultado;
    }

    /** Config de un par a partir del montaje guardado en cualquiera de los dos motores.
     *  Sin montaje se usan los valores por defecto y el de puerto fisico menor queda a la
     *  izquierda. */
    public static Config configGuardada(Componente a, Componente b) {
        Config c = new Config();
        // Ties in physical port leave a on the left.
        boolean aEsIzq = a.getPuertoFisico() <= b.getPuertoFisico();
        // a's montaje wins when both motors have one.
        MontajeVehiculo m = a.getMontaje() != null ? a.getMontaje()
                : b.getMontaje() != null ? b.getMontaje() : null;
        if (m != null) {
            c.espejo = m.espejo;
            c.invertido = m.invertido;
            c.velocidad = m.velocidad;
            c.angulo = m.angulo;
            c.libreIzq = m.libreIzq;
            c.libreDer = m.libreDer;
            c.movimiento = movimientoValido(m.movimiento);
            // lado is read from whichever motor holds the montaje. From a, a is left when lado is
            // 1. From b, a is left when b's lado is 2. Any other value puts b on the left.
            aEsIzq = a.getMontaje() != null ? m.lado == 1 : m.lado == 2;
        }
        c.izquierdo = aEsIzq ? a : b;
        c.derecho = aEsIzq ? b : a;
        return c;
    }

    /** Un codigo de movimiento desconocido vuelve a "AV"; el valor especial LIBRE se
     *  respeta tal cual. */
    private static String movimientoValido(String mov) {
        if (LIBRE.equals(mov)) return mov;
        for (String m : MOVIMIENTOS) if (m.equals(mov)) return mov;
        return AVANZAR;
    }

    /** Guarda el montaje en cada motor del par (lado 1 = izquierdo, 2 = derecho). */
    public static void guardarEn(Config c) {
        // Each motor gets its own MontajeVehiculo, so editing one does not change the other. Both
        // motors must be non-null.
        c.izquierdo.setMontaje(montaje(c, 1));
        c.derecho.setMontaje(montaje(c, 2));
    }

    private static MontajeVehiculo montaje(Config c, int lado) {
        MontajeVehiculo m = new MontajeVehiculo();
        m.lado = lado;
        m.espejo = c.espejo;
        m.invertido = c.invertido;
        m.movimiento = c.movimiento;
        m.velocidad = c.velocidad;
        m.angulo = c.angulo;
        m.libreIzq = c.libreIzq;
        m.libreDer = c.libreDer;
        return m;
    }

    /** Identificador de grupo nuevo: "v" + hora actual en base 36 + contador. */
    public static synchronized String nuevoGrupo() {
        contador += 1L;
        // The counter is incremented first, so ids start at 1. Two ids created in the same
        // millisecond still differ.
        return "v" + Long.toString(System.currentTimeMillis(), 36) + contador;
    }

    public static final class Config {
        /** Motores izquierdo y derecho del par; null si aun no se ha elegido. */
        public Componente izquierdo, derecho;
        /** {@link Vehiculo#MOVIMIENTOS} o {@link Vehiculo#LIBRE}. */
        public String movimiento = AVANZAR;
        /** Velocidad y angulo en grados (0 = sin limite). */
        public int velocidad = 60;
        public int angulo = 0;
        /** Montaje de las ruedas en espejo e inversion del sentido del motor. */
        public boolean espejo = true, invertido = false;
        /** Giro (+1/-1/0) de cada rueda en modo {@link Vehiculo#LIBRE}; se conserva al
         *  cambiar a un movimiento predefinido. */
        public int libreIzq = -1, libreDer = 1;

        public Config copia() {
            Config c = new Config();
            c.movimiento = movimiento;
            c.velocidad = velocidad;
            c.angulo = angulo;
            c.espejo = espejo;
            c.invertido = invertido;
            // The copy shares the same Componente references.
            c.izquierdo = izquierdo;
            c.derecho = derecho;
            c.libreIzq = libreIzq;
            c.libreDer = libreDer;
            return c;
        }

        /** Giro de la rueda izquierda/derecha segun el movimiento actual, o el ajuste libre
         *  tal cual se haya elegido. */
        public int giroIzquierdo() {
            return LIBRE.equals(movimiento) ? libreIzq : giroIzq(ruedaIzq(movimiento));
        }

        public int giroDerecho() {
            // For predefined moves the two mirror flips cancel: efectoDer(giroDer(x, e), e) == x.
            // So the effect does not depend on espejo. In LIBRE the stored giro is used directly,
            // so espejo does change the effect.
            return LIBRE.equals(movimiento) ? libreDer : giroDer(ruedaDer(movimiento), espejo);
        }

        /** Efecto de cada rueda sobre la marcha del coche. */
        public int efectoRuedaIzq() {
            return efectoIzq(giroIzquierdo());
        }

        public int efectoRuedaDer() {
            return efectoDer(giroDerecho(), espejo);
        }

        /** Pasa a modo LIBRE partiendo del giro actual de cada rueda. */
        public void pasarALibre() {
            // Calling it again in LIBRE keeps the wheel settings already chosen.
            if (LIBRE.equals(movimiento)) return;
            libreIzq = giroIzquierdo();
            libreDer = giroDerecho();
            movimiento = LIBRE;
        }

        /** Intercambia que motor es el izquierdo y cual el derecho. */
        public void intercambiar() {
            Componente tmp = izquierdo;
            izquierdo = derecho;
            derecho = tmp;
        }
    }

    /** Efecto de una rueda a partir de su giro: la derecha conserva el signo si va en
     *  espejo, la izquierda siempre lo invierte. */
    public static int efectoDer(int giroDer, boolean espejo) {
        return espejo ? giroDer : -giroDer;
    }

    public static int efectoIzq(int giroIzq) {
        return -giroIzq;
    }

    /** Sentido a mandar al motor: +1 si esta parado, y si no el giro, invertido cuando el
     *  motor lo esta. */
    public static int sentidoMotor(int giro, boolean invertido) {
        // The direction sent is always +1 or -1, never 0. The stop is carried by speed 0 instead.
        if (giro == 0) return 1;
        return invertido ? -giro : giro;
    }

    /** Dos reglas MOTOR del mismo grupo, una por rueda (primero la izquierda). */
    public static List<AccionRegla> acciones(Config c, String grupo) {
        List<AccionRegla> r = new ArrayList<>();
        r.add(accion(c, c.izquierdo, c.giroIzquierdo(), true, grupo));
        r.add(accion(c, c.derecho, c.giroDerecho(), false, grupo));
        return r;
    }

    private static AccionRegla accion(Config c, Componente destino, int giro, boolean izq, String grupo) {
        AccionRegla a = new AccionRegla("MOTOR", destino);
        // A stopped wheel gets speed and angle 0. desde treats speed 0 as "stopped", because
        // sentido is +1 either way.
        a.setVelocidad(giro == 0 ? 0 : c.velocidad);
        a.setSentido(sentidoMotor(giro, c.invertido)); // parado = +1 por convencion
        a.setAngulo(giro == 0 ? 0 : c.angulo);
        a.setGrupo(grupo);
        a.setMovimiento(c.movimiento);
        a.setEsIzquierdo(izq);
        a.setEspejo(c.espejo);
        a.setInvertido(c.invertido);
        return a;
    }

    /** Reconstruye la configuracion a partir de las reglas de una pareja: cada regla aporta
     *  su motor, velocidad, angulo y el giro de su rueda. */
    public static Config desde(List<AccionRegla> reglas) {
        Config c = new Config();
        for (AccionRegla r : reglas) {
            // The last rule in the list sets movimiento, espejo and invertido. An empty list
            // returns the defaults with both motors null.
            c.movimiento = r.getMovimiento().isEmpty() ? AVANZAR : r.getMovimiento();
            c.espejo = r.isEspejo();
            c.invertido = r.isInvertido();
            // A stopped wheel (speed 0) or angle 0 does not overwrite the value, so the moving
            // wheel's values win. If both are 0, the defaults of 60 and 0 remain.
            if (r.getVelocidad() > 0) c.velocidad = r.getVelocidad();
            if (r.getAngulo() != 0) c.angulo = r.getAngulo();
            if (r.isEsIzquierdo()) c.izquierdo = r.getDestino(); else c.derecho = r.getDestino();
            // This inverts sentidoMotor: it sends invertido ? -giro : giro, so the giro is
            // recovered the same way. For example, invertido with giro -1 sends +1 and reads back
            // -1. It must run after c.invertido is set from this same rule.
            int giro = r.getVelocidad() == 0 ? 0 : (c.invertido ? -r.getSentido() : r.getSentido());
            if (r.isEsIzquierdo()) c.libreIzq = giro; else c.libreDer = giro;
        }
        return c;
    }

    /** Las reglas de un grupo (su pareja). Un grupo vacio o null no agrupa nada. */
    public static List<AccionRegla> pareja(List<AccionRegla> reglas, String grupo) {
        List<AccionRegla> r = new ArrayList<>();
        // Rules with no group are never paired with each other.
        if (grupo == null || grupo.isEmpty()) return r;
        // This also matches rules whose group is null, because grupo is checked first.
        for (AccionRegla a : reglas) if (grupo.equals(a.getGrupo())) r.add(a);
        return r;
    }

    /** Glifo de una rueda segun su giro (0 parado, +1 horario, -1 antihorario). */
    public static String glifo(int giro) {
        return giro == 0 ? "■" : giro > 0 ? "↻" : "↺";
    }

    public static String nombreGiro(Context ctx, int giro) {
        return giro == 0 ? ctx.getString(R.string.veh_parado)
                : ctx.getString(giro > 0 ? R.string.veh_horario : R.string.veh_antihorario);
    }

    public static String nombreMovimiento(Context ctx, String mov) {
        // Any unknown code, not just LIBRE, falls to the free-mode text. A null code throws.
        switch (mov) {
            case AVANZAR: return ctx.getString(R.string.veh_mov_av);
            case RETROCEDER: return ctx.getString(R.string.veh_mov_re);
            case GIRAR_IZQ: return ctx.getString(R.string.veh_mov_gi);
            case GIRAR_DER: return ctx.getString(R.string.veh_mov_gd);
            case CURVA_IZQ: return ctx.getString(R.string.veh_mov_ci);
            case CURVA_DER: return ctx.getString(R.string.veh_mov_cd);
            case PARAR: return ctx.getString(R.string.veh_mov_pa);
            default: return ctx.getString(R.string.veh_mov_libre); // LIBRE
        }
    }

    /** Resumen: movimiento, velocidad y angulo, o solo el nombre si el movimiento es
     *  parar. */
    public static String resumen(Context ctx, List<AccionRegla> reglas) {
        Config c = desde(reglas);
        if (PARAR.equals(c.movimiento)) return nombreMovimiento(ctx, PARAR);
        return ctx.getString(R.string.res_vehiculo, nombreMovimiento(ctx, c.movimiento),
                c.velocidad, textoHasta(ctx, c.angulo));
    }

    public static String textoHasta(Context ctx, int angulo) {
        if (angulo == 0) return "\u267e\ufe0f";
        if (angulo == 180) return ctx.getString(R.string.veh_media);
        if (angulo == 360) return ctx.getString(R.string.veh_una);
        // Other multiples of 360 are shown as turns. For example, 1080 gives 3; 540 falls through
        // to "540°".
        if (angulo % 360 == 0) return ctx.getString(R.string.veh_vueltas, angulo / 360);
        return angulo + "°";
    }

    /** Que hace el coche segun el efecto de la rueda izquierda y de la derecha: para,
     *  avanza/retrocede, gira en el sitio, o hace una curva o retrocede girando. */
    public static String queHaceElCoche(Context ctx, int eIzq, int eDer) {
        if (eIzq == 0 && eDer == 0) return ctx.getString(R.string.veh_coche_para);
        if (eIzq == eDer) return ctx.getString(eIzq > 0 ? R.string.veh_coche_avanza : R.string.veh_coche_retrocede);
        // Both values are non-zero here, because the all-zero case returned earlier. The wheels
        // oppose, so the car spins in place.
        if (eIzq == -eDer) return ctx.getString(eDer > 0 ? R.string.veh_coche_gira_izq : R.string.veh_coche_gira_der);
        if (eIzq == 0) return ctx.getString(eDer > 0 ? R.string.veh_coche_curva_izq : R.string.veh_coche_retro_der);
        // With effects of -1, 0 or +1, reaching here means only the left wheel moves.
        return ctx.getString(eIzq > 0 ? R.string.veh_coche_curva_der : R.string.veh_coche_retro_izq);
    }

    /** Giro de una rueda a partir de su sentido en el movimiento: la derecha lo conserva si
     *  va en espejo, la izquierda siempre lo invierte. */
    public static int giroDer(int ruedaDer, boolean espejo) {
        return espejo ? ruedaDer : -ruedaDer;
    }

    public static int giroIzq(int ruedaIzq) {
        return -ruedaIzq;
    }

}
