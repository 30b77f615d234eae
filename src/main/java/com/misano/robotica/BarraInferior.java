/*
 * Builds the app's main bottom bar from three BotonTemaView buttons (play/stop, save, add), with
 * their shape, size, colours and layout chosen by the Tema style that is read once in the
 * constructor. The constructor sets up the buttons and sets the starting play state with
 * setJugando(false). It then sends each click to the matching Acciones callback and builds the
 * container view once, which getVista returns. setJugando can be called again at any time to
 * switch the play button between play and stop. BLOQUES gives an elevated white row, BURBUJAS a
 * rounded floating pill inside a margin frame, and any other style a plain row of equal-width
 * buttons.
 */
package com.misano.robotica;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Barra de acciones principal, construida con botones propios según el estilo:
 * una barra blanca con sombra, una píldora blanca flotante redondeada o la
 * barra clásica.
 */
public final class BarraInferior {

    /**
     * Callbacks the caller supplies; each button's click listener calls exactly one of them.
     */
    public interface Acciones {
        void guardar();

        void anadir();

        void jugarOParar();
    }

    /**
     * The style is kept so that setJugando can recolour the play button later with the same theme.
     */
    private final Context ctx;
    private final Tema.Estilo estilo;
    private final View vista;
    private final BotonTemaView botonGuardar;
    private final BotonTemaView botonAnadir;
    private final BotonTemaView botonJugar;

    public BarraInferior(Context ctx, final Acciones acciones) {
        this.ctx = ctx;
        this.estilo = Tema.actual(ctx);
        // Shapes and sizes per style: BLOQUES gives a pill play button at 64 and square side
        // buttons at 64. BURBUJAS gives circles at 68 and 46, so play stands out. Every other
        // style gives circles at 62 for all three.
        int formaJugar = estilo.id == Tema.BLOQUES ? BotonTemaView.FORMA_PILDORA : BotonTemaView.FORMA_CIRCULO;
        float tamJugar = estilo.id == Tema.BURBUJAS ? 68 : estilo.id == Tema.BLOQUES ? 64 : 62;
        int formaBoton = estilo.id == Tema.BLOQUES ? BotonTemaView.FORMA_CUADRADO : BotonTemaView.FORMA_CIRCULO;
        float tamBoton = estilo.id == Tema.BLOQUES ? 64 : estilo.id == Tema.BURBUJAS ? 46 : 62;
        botonJugar = new BotonTemaView(ctx, estilo, formaJugar, tamJugar);
        botonGuardar = new BotonTemaView(ctx, estilo, formaBoton, tamBoton);
        botonAnadir = new BotonTemaView(ctx, estilo, formaBoton, tamBoton);
        int colorEtiqueta = estilo.texto;
        botonGuardar.icono(R.drawable.ic_t_guardar)
                .contentDescription(ctx.getString(R.string.boton_guardar));
        botonAnadir.icono(R.drawable.ic_t_mas)
                .contentDescription(ctx.getString(R.string.boton_anadir));
        // Only BLOQUES leaves the side buttons without a label; the other two branches add the
        // localized text under them.
        if (estilo.id == Tema.BLOQUES) {
            botonGuardar.colores(estilo.guardar, estilo.guardar, true);
            botonAnadir.colores(estilo.anadir, Color.WHITE, false);
        } else if (estilo.id == Tema.BURBUJAS) {
            // Píldora: botones sin sombra y con etiqueta.
            botonGuardar.colores(0xFFEEF0FF, estilo.guardar, false).sinSombra()
                    .etiqueta(ctx.getString(R.string.boton_guardar), colorEtiqueta);
            botonAnadir.colores(estilo.anadir, Color.WHITE, false).sinSombra()
                    .etiqueta(ctx.getString(R.string.boton_anadir), colorEtiqueta);
        } else {
            botonGuardar.colores(estilo.guardar, Color.WHITE, false)
                    .etiqueta(ctx.getString(R.string.boton_guardar), colorEtiqueta);
            botonAnadir.colores(estilo.anadir, Color.WHITE, false)
                    .etiqueta(ctx.getString(R.string.boton_anadir), colorEtiqueta);
        }
        // Sets the play button's icon, colours and description before the view is built, so the
        // bar starts in the stopped state.
        setJugando(false);
        botonJugar.setOnClickListener(v -> acciones.jugarOParar());
        botonGuardar.setOnClickListener(v -> acciones.guardar());
        botonAnadir.setOnClickListener(v -> acciones.anadir());
        vista = construir();
    }

    public View getVista() {
        return vista;
    }

    public void setJugando(boolean jugando) {
        // The same string is used for the accessibility description and for any visible text or
        // label, so it matches the state.
        String texto = ctx.getString(jugando ? R.string.boton_parar : R.string.boton_jugar);
        botonJugar.icono(jugando ? R.drawable.ic_t_parar : R.drawable.ic_t_jugar)
                .colores(jugando ? estilo.parar : estilo.jugar, Color.WHITE, false)
                .contentDescription(texto);
        // En la barra blanca el botón grande lleva el texto junto al icono;
        // en la clásica lleva etiqueta.
        botonJugar.texto(estilo.id == Tema.BLOQUES ? texto : "");
        // Only LADRILLOS gets a label on the play button. In BURBUJAS, play has no label even
        // though save and add do.
        if (estilo.id == Tema.LADRILLOS) {
            botonJugar.etiqueta(texto, estilo.texto);
        }
    }

    /**
     * Called once from the constructor; the result is cached in vista.
     */
    private View construir() {
        int margen = Tema.dpInt(ctx, 8);
        int margenH = Tema.dpInt(ctx, 16);
        int borde = Tema.dpInt(ctx, 24);
        if (estilo.id == Tema.BLOQUES) {
            // Jugar ocupa el ancho libre; guardar y añadir a su derecha.
            LinearLayout fila = new LinearLayout(ctx);
            fila.setOrientation(LinearLayout.HORIZONTAL);
            fila.setGravity(Gravity.CENTER_VERTICAL);
            fila.setPadding(margenH, margenH, margenH, margenH);
            fila.setBackgroundColor(Color.WHITE);
            fila.setElevation(Tema.dp(ctx, 8));
            // Zero width with weight 1 makes play fill whatever width save and add leave free.
            fila.addView(botonJugar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams paramsGuardar = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Twice the 8 dp margin, so each side button sits 16 dp from its left neighbour.
            paramsGuardar.leftMargin = margen + margen;
            fila.addView(botonGuardar, paramsGuardar);
            LinearLayout.LayoutParams paramsAnadir = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            paramsAnadir.leftMargin = margen + margen;
            fila.addView(botonAnadir, paramsAnadir);
            return fila;
        }
        if (estilo.id == Tema.BURBUJAS) {
            // Píldora blanca flotante con los tres botones repartidos.
            LinearLayout fila = new LinearLayout(ctx);
            fila.setOrientation(LinearLayout.HORIZONTAL);
            fila.setGravity(Gravity.CENTER);
            int pad = Tema.dpInt(ctx, 8);
            fila.setPadding(margenH, pad, margenH, pad);
            GradientDrawable fondo = new GradientDrawable();
            fondo.setColor(Color.WHITE);
            fondo.setCornerRadius(Tema.dp(ctx, 42));
            fila.setBackground(fondo);
            fila.setElevation(Tema.dp(ctx, 10));
            // Lets a button that draws beyond the row's bounds stay visible instead of being cut
            // off.
            fila.setClipChildren(false);
            // Play sits in the middle; equal weights give each button a third of the pill's width.
            BotonTemaView[] botones = {botonGuardar, botonJugar, botonAnadir};
            for (BotonTemaView b : botones) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                lp.gravity = Gravity.CENTER_VERTICAL;
                fila.addView(b, lp);
            }
            // Marco con márgenes para que la píldora quede separada de los bordes.
            FrameLayout lecho = new FrameLayout(ctx);
            FrameLayout.LayoutParams lpFila = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Keeps the pill 24 dp from each side and 16 dp above the bottom edge of the frame.
            lpFila.setMargins(borde, 0, borde, margenH);
            lecho.addView(fila, lpFila);
            return lecho;
        }
        LinearLayout fila = new LinearLayout(ctx);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        // Aligns the buttons by their bottom edge, so any button taller than the others grows
        // upward.
        fila.setGravity(Gravity.BOTTOM);
        fila.setPadding(borde, 0, borde, margen);
        BotonTemaView[] botones = {botonJugar, botonGuardar, botonAnadir};
        for (BotonTemaView b : botones) {
            fila.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        return fila;
    }
}
