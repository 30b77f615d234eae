package com.misano.robotica;

/**
 * Cámara del plano de trabajo: escala y desplazamiento con los que se dibuja
 * el lienzo, con pan, zoom y acotación para no salirse del plano.
 *
 * Convenciones: coordenadas de MUNDO = píxeles del plano a escala 1 (las
 * tarjetas guardan su posición en ellas). Coordenadas de PANTALLA = píxeles
 * del lienzo. Relación: pantalla = mundo * escala + desplazamiento.
 */
public final class CamaraLienzo {

    /** Escala máxima permitida. */
    public static final float ESCALA_MAX = 2.0f;

    /** Escala mínima permitida. */
    public static final float ESCALA_MIN = 0.25f;

    /** Escala actual (coordenadas de mundo × escala = píxeles de pantalla). */
    public float escala = 1.0f;
    /**
     * Screen position, in pixels, of the world origin.
     */
    public float despX = 0f;
    public float despY = 0f;

    /** Tamaño de la vista en píxeles. */
    private float vistaW = 0f;
    private float vistaH = 0f;

    /** Tamaño del plano en coordenadas de mundo. */
    private float mundoW = 1000f;
    private float mundoH = 1000f;
    /** Margen de aire en píxeles de PANTALLA alrededor del plano. */
    private float margen = 0f;

    // ---- Conversión de coordenadas --------------------------------------

    public void setVista(float w, float h) {
        vistaW = w;
        vistaH = h;
        acotar();
    }

    public void setMundo(float w, float h, float margenPx) {
        mundoW = w;
        mundoH = h;
        margen = margenPx;
        acotar();
    }

    public float vistaAncho() {
        return vistaW;
    }

    public float vistaAlto() {
        return vistaH;
    }

    public float mundoAncho() {
        return mundoW;
    }

    public float mundoAlto() {
        return mundoH;
    }

    public float mundoX(float pantallaX) {
        return (pantallaX - despX) / escala;
    }

    public float mundoY(float pantallaY) {
        return (pantallaY - despY) / escala;
    }

    public float pantallaX(float mundoX) {
        return mundoX * escala + despX;
    }

    public float pantallaY(float mundoY) {
        return mundoY * escala + despY;
    }

    // ---- Movimientos de vista -------------------------------------------

    /** Paneo de un dedo: el contenido sigue al dedo. */
    public void mover(float dx, float dy) {
        despX += dx;
        despY += dy;
        acotar();
    }

    /**
     * Zoom con dos dedos con paneo simultáneo: el punto del mundo que estaba
     * bajo el foco queda, tras aplicar el ratio de escala, en (fijoX, fijoY).
     *
     * @param focoX centro de los dedos antes del gesto (píxeles de pantalla).
     * @param focoY centro de los dedos antes del gesto (píxeles de pantalla).
     * @param fijoX píxeles de pantalla donde debe caer ese mismo punto.
     * @param fijoY píxeles de pantalla donde debe caer ese mismo punto.
     * @param ratio escala nueva / escala actual.
     */
    public void gestoDosDedos(float focoX, float focoY,
                              float fijoX, float fijoY, float ratio) {
        // The world point under the focus must be read before escala changes, because mundoX
        // divides by the current scale.
        float bajoX = mundoX(focoX);
        float bajoY = mundoY(focoY);
        float nueva = limitarEscala(escala * ratio);
        escala = nueva;
        // Chosen so that pantallaX(bajoX) equals fijoX at the new scale; acotar can still shift it
        // if the plane would leave the view.
        despX = fijoX - bajoX * nueva;
        despY = fijoY - bajoY * nueva;
        acotar();
    }

    /** Zoom a la escala pedida manteniendo FIJO el punto bajo el puntero. */
    public void zoomEn(float focoX, float focoY, float escalaNueva) {
        float nueva = limitarEscala(escalaNueva);
        // Clamped first, so the ratio passed on already lands inside the allowed range.
        gestoDosDedos(focoX, focoY, focoX, focoY, nueva / escala);
    }

    /** Centra una coordenada de mundo en el centro de la vista. */
    public void centrarEn(float mundoX, float mundoY) {
        despX = vistaW / 2f - mundoX * escala;
        despY = vistaH / 2f - mundoY * escala;
        acotar();
    }

    /** Centro de la vista expresado en coordenadas de mundo. */
    public float centroMundoX() {
        return mundoX(vistaW / 2f);
    }

    public float centroMundoY() {
        return mundoY(vistaH / 2f);
    }

    /**
     * Encuadre: la escala justa para ver TODO el contenido, centrado. Nunca
     * supera {@code tope} ni sale del rango de escalas permitido.
     *
     * @param padding píxeles de pantalla de colchón alrededor del contenido.
     * @param tope    escala máxima permitida para este encuadre.
     */
    public void encuadrar(float minX, float minY, float maxX, float maxY,
                          float padding, float tope) {
        // The floor of 1 avoids dividing by zero for a single-point box and keeps the usable area
        // positive when the padding uses up the view.
        float contW = Math.max(1f, maxX - minX);
        float contH = Math.max(1f, maxY - minY);
        float ancho = Math.max(1f, vistaW - 2f * padding);
        float alto = Math.max(1f, vistaH - 2f * padding);
        float objetivo = Math.min(ancho / contW, alto / contH);
        // The scale that fits both axes wins, capped by tope and ESCALA_MAX and never below
        // ESCALA_MIN. Example: content 2000x1000, view 1000x800, padding 50 gives min(900/2000,
        // 700/1000) = 0.45.
        escala = Math.max(ESCALA_MIN, Math.min(Math.min(tope, ESCALA_MAX), objetivo));
        centrarEn((minX + maxX) / 2f, (minY + maxY) / 2f);
    }

    /** ¿Cabe TODO el contenido (de mundo) en la vista a la escala actual? */
    public boolean seVeTodo(float minX, float minY, float maxX, float maxY) {
        return pantallaX(minX) >= 0 && pantallaY(minY) >= 0
                && pantallaX(maxX) <= vistaW && pantallaY(maxY) <= vistaH;
    }

    // ---- Acotación: no mostrar más allá del plano ------------------------

    /**
     * Limita la escala y el desplazamiento: si el plano cabe con aire se
     * centra; si no cabe, se desliza sin dejar más aire que el margen.
     */
    public void acotar() {
        // Until the view has a positive size nothing is clamped, not even the scale.
        if (vistaW <= 0 || vistaH <= 0) {
            return;
        }
        escala = limitarEscala(escala);
        float anchoPx = mundoW * escala;
        float altoPx = mundoH * escala;
        despX = acotarEje(despX, anchoPx, vistaW);
        despY = acotarEje(despY, altoPx, vistaH);
    }

    /** Acota el desplazamiento de un eje. */
    private float acotarEje(float despActual, float tamPlano, float tamVista) {
        float mg = margen;
        // Example: plane 400, view 1000, margin 50 fits, so the offset becomes 300 whatever it was
        // before.
        if (tamPlano + 2f * mg <= tamVista) {
            // Cabe con aire: queda centrado.
            return (tamVista - tamPlano) / 2f;
        }
        // No cabe: como mucho el margen de aire en cada borde.
        return Math.max(tamVista - tamPlano - mg, Math.min(mg, despActual));
    }

    public static float limitarEscala(float candidata) {
        return Math.max(ESCALA_MIN, Math.min(ESCALA_MAX, candidata));
    }
}
