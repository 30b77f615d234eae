package com.misano.robotica;

/**
 * Filtros para que los números que bailan se queden quietos.
 *
 * <p>Sin Android: cada uno guarda su propio estado y se usa uno por cada valor
 * que se quiera filtrar.
 */
public final class Ev3Filtros {

    private Ev3Filtros() {}

    /**
     * Una medida sola se ignora si no coincide con la anterior, y cambia de verdad
     * si llega la misma dos veces seguidas: así un valor suelto no cuela, mientras
     * que uno que se repite se actualiza.
     */
    public static final class Estable {

        /**
         * MIN_VALUE means "nothing yet". A real reading equal to MIN_VALUE would be taken as
         * empty.
         */
        private int salida  = Integer.MIN_VALUE;
        private int ultima  = Integer.MIN_VALUE;

        /** @return el número ya limpio por el que hay que pintar. */
        public int alimentar(int medida) {
            // Input 10, 37, 10 gives 10, 10, 10. Input 10, 37, 37 gives 10, 10, 37.
            if (salida == Integer.MIN_VALUE)   { salida = medida; ultima = medida; }
            else if (medida == ultima)          salida = medida;

            ultima = medida;
            return salida;
        }

        public void reiniciar() {
            salida = ultima = Integer.MIN_VALUE;
        }
    }

    /**
     * Cambia solo si el ángulo redondeado cambia en al menos dos grados.
     */
    public static final class Angulo {

        private int salida = Integer.MIN_VALUE;

        /** @return el grado ya limpio por el que hay que pintar. */
        public int alimentar(float grado) {
            int medida = Math.round(grado);
            // With the output at 20, a reading of 21 keeps 20 and 22 switches to it. Math.round
            // turns 21.5 into 22.
            if (salida == Integer.MIN_VALUE || Math.abs(medida - salida) >= 2) {
                salida = medida;
            }
            return salida;
        }

        public void reiniciar() {
            salida = Integer.MIN_VALUE;
        }
    }

    /**
     * Redondea la distancia a pasos de 50 mm (de 0 a 500 mm) y solo cambia de paso
     * cuando la medida se aleja del paso actual más de {@link #CAMBIO_MM}.
     */
    public static final class Distancia {

        /** Últimas tres medidas, para la mediana. Hasta tener tres, la medida
         *  pasa sin mediana. */
        private final float[] ultimas = new float[3];
        private int     cuantas = 0;
        private int     paso    = -1;

        /** A partir de esta distancia (cm) se considera que no hay nada a la vista. */
        private static final float SIN_NADA_CM = 250f;

        /** Margen en mm que hay que alejarse del paso actual para cambiarlo. */
        private static final float CAMBIO_MM = 35f;

        /** @return el paso de 50 mm por el que hay que pintar. */
        public int alimentar(float cm) {
            // This is a ring of three slots. Until three readings arrive, the raw value is used.
            ultimas[cuantas % 3] = cm;
            cuantas++;
            if (cuantas >= 3) cm = mediana(ultimas[0], ultimas[1], ultimas[2]);

            // Sin nada a la vista se lleva más allá del último paso.
            if (cm >= SIN_NADA_CM) cm = SIN_NADA_CM * 2;

            float mm  = cm * 10f;
            // For example, 12.3 cm → 123 mm → 2.46 → step 2 → 100 mm.
            int   nuevo = Math.max(0, Math.min(10, Math.round(mm / 50f)));

            // Solo se cambia de paso si la medida se ha alejado lo bastante del actual.
            if (paso < 0)                   paso = nuevo;
            else if (nuevo != paso && Math.abs(mm - paso * 50f) > CAMBIO_MM) paso = nuevo;
            return paso * 50;
        }

        public void reiniciar() {
            // Old slots are not cleared, but they are overwritten before the median is used again.
            cuantas = 0;
            paso    = -1;
        }

        /** Mediana de tres valores. */
        static float mediana(float a, float b, float c) {
            // For example, (3, 9, 5) → 5.
            return Math.max(Math.min(a, b), Math.min(Math.max(a, b), c));
        }
    }
}
