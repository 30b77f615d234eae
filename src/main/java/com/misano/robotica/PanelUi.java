/*
 * Builds the app's Android views in code. Sizes are in dp, converted with the display density read
 * once at construction, and colours come from the style that Tema.actual returns for the same
 * context. Small helpers for text, icons, linear layouts and margins are combined into larger
 * builders: an action block with a titled header and a body panel, chips, buttons, item tiles with
 * a badge, a screen header with a back button, a grid, colour swatches and option rows. Two dialog
 * factories host such content, one full screen and drawn edge to edge, one as a width-capped card.
 * dialogoTarjeta wires its button row to dismiss that card before running the caller's callback.
 */
package com.misano.robotica;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

public final class PanelUi {
    public final Context ctx;
    /**
     * Style reference fixed at construction. Every builder takes its colours, border width and
     * shadow kind from it, and its per-category arrays are indexed by a category value such as the
     * ones categoriaAccion returns.
     */
    public final Tema.Estilo e;
    /**
     * Screen density in pixels per dp, cached so dp() needs no resource lookup.
     */
    private final float d;

    public PanelUi(Context c) {
        ctx = c;
        e = Tema.actual(c);
        d = c.getResources().getDisplayMetrics().density;
    }

    /**
     * Rounds to the nearest whole pixel: at density 2.75, 12 dp gives 33 px and 22 dp gives 60.5,
     * which rounds to 61.
     */
    public int dp(float v) {
        return Math.round(v * d);
    }

    public TextView texto(CharSequence texto, float sp, int color, boolean negrita) {
        TextView t = new TextView(ctx);
        t.setText(texto);
        // The size is in sp, so the user's font scale applies on top of it.
        t.setTextSize(sp);
        t.setTextColor(color);
        if (negrita) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    public TextView etiquetaSeccion(CharSequence texto) {
        TextView t = texto(texto, 12f, e.textoSuave, true);
        t.setLetterSpacing(0.08f);
        return t;
    }

    /**
     * Returns null when the resource cannot be loaded; vistaIcono passes that null on, which
     * leaves an empty ImageView.
     */
    public Drawable icono(int recurso, int color) {
        Drawable d = AppCompatResources.getDrawable(ctx, recurso);
        if (d == null) return null;
        // mutate() gives this drawable its own state, so tinting it does not recolour other
        // drawables loaded from the same resource, such as the same icon shown in another category
        // colour.
        d = d.mutate();
        d.setTint(color);
        return d;
    }

    public ImageView vistaIcono(int recurso, int color, float sizeDp) {
        ImageView v = new ImageView(ctx);
        v.setImageDrawable(icono(recurso, color));
        // These are LinearLayout params. Callers that add the view to a FrameLayout pass their own
        // params, which replace these.
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        return v;
    }

    public LinearLayout vertical() {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public LinearLayout horizontal() {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /**
     * Only the margins are given in dp and converted. ancho and alto are raw pixels or
     * MATCH_PARENT/WRAP_CONTENT, so callers that pass dp sizes must convert them first, as
     * dialogoTarjeta does with dp(36).
     */
    public LinearLayout.LayoutParams lp(int ancho, int alto, float izq, float sup, float der, float inf) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ancho, alto);
        p.setMargins(dp(izq), dp(sup), dp(der), dp(inf));
        return p;
    }

    public LinearLayout.LayoutParams anchoTotal(float sup, float inf) {
        return lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, sup, 0, inf);
    }

    /**
     * Fixed-height spacer with a width of 1 px, for vertical stacks where only the height matters.
     */
    public View espacio(float altoDp) {
        View v = new View(ctx);
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(altoDp)));
        return v;
    }

    /**
     * Maps an action code to a colour category. The four light outputs go to CAT_LUZ, GIRO_CERO
     * goes to CAT_SENSOR, and every other code, including SONIDO and unknown codes, goes to
     * CAT_MOTOR. A null code throws NullPointerException, because switch on a String does.
     */
    public static int categoriaAccion(String c) {
        switch (c) {
            case "MATRIZ":
            case "MATRIZ_HUB":
            case "OJOS":
            case "LED_HUB":
                return Tema.CAT_LUZ;
            case "GIRO_CERO":
                return Tema.CAT_SENSOR;
            default:
                return Tema.CAT_MOTOR;
        }
    }

    /**
     * Unknown codes fall back to the motor icon, matching the CAT_MOTOR default in
     * categoriaAccion. A null code throws in the same way.
     */
    public static int iconoAccion(String c) {
        switch (c) {
            case "MATRIZ": return R.drawable.ic_t_matriz;
            case "SONIDO": return R.drawable.ic_t_sonido;
            case "MATRIZ_HUB": return R.drawable.ic_t_matriz5;
            case "OJOS": return R.drawable.ic_t_ojos;
            case "LED_HUB": return R.drawable.ic_t_luz;
            case "GIRO_CERO": return R.drawable.ic_t_giroscopio;
            default: return R.drawable.ic_t_motor;
        }
    }

    private int colorCirculo(int cat) { return e.circuloIcono[cat]; }
    private int colorIconoCat(int cat) { return e.colorIcono[cat]; }

    /**
     * The border is drawn only when it is requested and the style's width is positive, and the
     * stroke is capped at 2 dp: a 3 dp style border draws as 2 dp, while a 1.5 dp border stays 1.5
     * dp.
     */
    private GradientDrawable circulo(int fill, boolean borde) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(fill);
        if (borde && e.bordeDp > 0) {
            g.setStroke(dp(e.bordeDp > 2f ? 2f : e.bordeDp), e.colorBorde);
        }
        return g;
    }

    /**
     * Handles to the parts of a block: raiz is added to the parent, cabecera can take extra header
     * views, and cuerpo is filled with the block's controls.
     */
    public static final class Bloque {
        public final LinearLayout raiz;
        public final LinearLayout cabecera;
        public final LinearLayout cuerpo;

        Bloque(LinearLayout raiz, LinearLayout cabecera, LinearLayout cuerpo) {
            this.raiz = raiz;
            this.cabecera = cabecera;
            this.cuerpo = cuerpo;
        }
    }

    /**
     * Builds a category-coloured card. Its header row holds an icon circle, a title and, only when
     * quitar is non-null, a close button; below it sits a rounded body panel 10 dp lower.
     * categoria must be a valid index into the style's category arrays, or
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public Bloque bloque(int categoria, CharSequence titulo, int iconoRes, View.OnClickListener quitar) {
        LinearLayout raiz = vertical();
        UiTema.fila(raiz, e);
        raiz.setBackground(UiTema.fondoPieza(ctx, e, e.fondoTarjeta[categoria], false, 0));
        int p = dp(12);
        // The extra UiTema.relleno at the bottom is added in the same way in fichaColor and
        // dialogoTarjeta, wherever a fondoPieza background is used.
        raiz.setPadding(p, p, p, p + UiTema.relleno(ctx, e));

        LinearLayout cabecera = horizontal();
        FrameLayout bCirculo = new FrameLayout(ctx);
        bCirculo.setBackground(circulo(colorCirculo(categoria), true));
        bCirculo.addView(vistaIcono(iconoRes, colorIconoCat(categoria), 22f),
                new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        cabecera.addView(bCirculo, new LinearLayout.LayoutParams(dp(38), dp(38)));

        TextView tvTitulo = texto(titulo, 17f, e.textoTarjeta[categoria], true);
        // Zero width with weight 1 makes the title take the row's spare width, which pushes the
        // close button to the end of the row.
        cabecera.addView(tvTitulo, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 10, 0, 6, 0));
        ((LinearLayout.LayoutParams) tvTitulo.getLayoutParams()).weight = 1;

        if (quitar != null) {
            // The close mark is drawn as text at 16 sp, while the 40 dp square params below keep
            // the tap target a fixed size.
            TextView bQuitar = texto("\u2715", 16f, e.textoTarjeta[categoria], true);
            bQuitar.setGravity(Gravity.CENTER);
            bQuitar.setBackground(circulo(colorCirculo(categoria), false));
            bQuitar.setContentDescription(ctx.getString(R.string.quitar_accion));
            bQuitar.setClickable(true);
            bQuitar.setFocusable(true);
            bQuitar.setOnClickListener(quitar);
            cabecera.addView(bQuitar, new LinearLayout.LayoutParams(dp(40), dp(40)));
        }
        raiz.addView(cabecera, anchoTotal(0, 0));

        LinearLayout cuerpo = vertical();
        // The body is tinted pale under BURBUJAS and white otherwise. Its corner radius is 60% of
        // the style's screen radius but never below 10: a radius of 24 gives 14.4, and 8 gives 10.
        cuerpo.setBackground(UiTema.rectangulo(ctx,
                e.id == Tema.BURBUJAS ? Color.parseColor("#F3F4FF") : Color.WHITE,
                Math.max(10f, e.radioPantallaDp * 0.6f), 0, 0));
        cuerpo.setPadding(dp(12), dp(10), dp(12), dp(12));
        raiz.addView(cuerpo, anchoTotal(10, 0));

        return new Bloque(raiz, cabecera, cuerpo);
    }

    public TextView chip(CharSequence texto, boolean activo) {
        TextView b = texto(texto, 14f, e.texto, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(12), dp(8), dp(12), dp(8));
        b.setMinHeight(dp(42));
        b.setClickable(true);
        b.setFocusable(true);
        marcarChip(b, activo);
        return b;
    }

    /**
     * Restyles an existing chip for its state without rebuilding it. Active chips get the guardar
     * fill and white text; inactive chips get a light grey fill and normal text. Only the
     * LADRILLOS theme adds a border, of width 2. Call this after every toggle to keep the look in
     * step with the selection.
     */
    public void marcarChip(TextView b, boolean activo) {
        int fill = activo ? e.guardar : Color.parseColor("#E6E9F0");
        float borde = e.id == Tema.LADRILLOS ? 2f : 0f;
        b.setBackground(UiTema.rectangulo(ctx, fill, 21, borde, e.colorBorde));
        b.setTextColor(activo ? Color.WHITE : e.texto);
    }

    /**
     * The 46 dp minimum height is set after UiTema.boton, so it replaces any minimum that call
     * applies.
     */
    public TextView boton(CharSequence texto, int fill, int fg, boolean borde) {
        TextView b = texto(texto, 15f, fg, true);
        UiTema.boton(b, e, fill, fg, borde);
        b.setMinHeight(dp(46));
        return b;
    }

    /**
     * Enlarges a borderless boton to 19 sp and 56 dp and places the icon, tinted in the text
     * colour, before the text. A missing icon resource yields null and no start drawable.
     */
    public TextView botonGrande(CharSequence texto, int iconoRes, int fill, int fg) {
        TextView b = boton(texto, fill, fg, false);
        b.setTextSize(19f);
        b.setMinHeight(dp(56));
        b.setCompoundDrawablesWithIntrinsicBounds(icono(iconoRes, fg), null, null, null);
        b.setCompoundDrawablePadding(dp(10));
        return b;
    }

    /**
     * Builds a 56 dp round tile with its name below, for an item that is or is not obtained.
     * Obtained items use the category colours, and BURBUJAS switches to the icon-circle pair.
     * Items not yet obtained are grey with a dashed outline and a lock badge. nuevo only matters
     * for obtained items, where it adds a green check badge.
     */
    public View loseta(int iconoRes, int categoria, CharSequence nombre, boolean obtenido, boolean nuevo,
                       View.OnClickListener onClick) {
        LinearLayout l = vertical();
        l.setGravity(Gravity.CENTER_HORIZONTAL);
        l.setPadding(dp(2), dp(4), dp(2), dp(4));

        FrameLayout c = new FrameLayout(ctx);
        int fondo;
        int iconColor;
        if (obtenido) {
            boolean sellada = e.id == Tema.BURBUJAS;
            fondo = sellada ? e.circuloIcono[categoria] : e.fondoTarjeta[categoria];
            iconColor = sellada ? e.colorIcono[categoria] : e.textoTarjeta[categoria];
            c.setBackground(circulo(fondo, true));
        } else {
            GradientDrawable bg = circulo(Color.parseColor("#E6E9F0"), false);
            // Dashed outline: 2 dp wide, with 5 dp dashes and 4 dp gaps.
            bg.setStroke(dp(2), Color.parseColor("#9AA3B8"), dp(5), dp(4));
            c.setBackground(bg);
            iconColor = Color.parseColor("#8A93A8");
        }
        c.addView(vistaIcono(iconoRes, iconColor, 28f),
                new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER));
        // Badge in the top corner: check when newly obtained, lock when not yet obtained
        if (obtenido && nuevo) {
            GradientDrawable check = circulo(Color.parseColor("#1E8E3E"), false);
            FrameLayout b = new FrameLayout(ctx);
            b.setBackground(check);
            b.addView(vistaIcono(R.drawable.ic_t_check, Color.WHITE, 11f),
                    new FrameLayout.LayoutParams(dp(11), dp(11), Gravity.CENTER));
            // The 20 dp badge overlaps the top-end corner of the 56 dp circle. END follows layout
            // direction, so the badge moves to the left in right-to-left locales.
            c.addView(b, new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.END | Gravity.TOP));
        } else if (!obtenido) {
            GradientDrawable bloqueo = circulo(Color.parseColor("#6B7490"), false);
            FrameLayout b = new FrameLayout(ctx);
            b.setBackground(bloqueo);
            b.addView(vistaIcono(R.drawable.ic_t_candado, Color.WHITE, 11f),
                    new FrameLayout.LayoutParams(dp(11), dp(11), Gravity.CENTER));
            c.addView(b, new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.END | Gravity.TOP));
        }
        l.addView(c, new LinearLayout.LayoutParams(dp(56), dp(56)));

        TextView t = texto(nombre, 13f, obtenido ? e.texto : e.textoSuave, true);
        t.setGravity(Gravity.CENTER);
        // Names longer than two lines are cut to two.
        t.setMaxLines(2);
        l.addView(t, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 0));

        l.setClickable(true);
        l.setFocusable(true);
        // The whole tile is the click target, and accessibility services announce it by its name.
        l.setContentDescription(nombre);
        l.setOnClickListener(onClick);
        return l;
    }

    /**
     * Header row with a 48 dp back button, then the title and an optional subtitle taking the
     * remaining width. A null or empty subtitle adds no second line. The back button's
     * accessibility label reuses the cancel string.
     */
    public View cabeceraPantalla(CharSequence titulo, CharSequence sub,
                                 View.OnClickListener atras) {
        LinearLayout c = horizontal();
        c.setPadding(dp(16), dp(12), dp(16), dp(8));
        FrameLayout bBack = new FrameLayout(ctx);
        bBack.setBackground(UiTema.fondoPieza(ctx, e, Color.WHITE, false, 0));
        // The back button is raised 3 dp only under the soft-shadow style; other shadow kinds get
        // no elevation.
        bBack.setElevation(e.sombra == Tema.SOMBRA_SUAVE ? dp(3) : 0);
        bBack.addView(vistaIcono(R.drawable.ic_t_atras, e.texto, 24f),
                new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        bBack.setClickable(true);
        bBack.setFocusable(true);
        bBack.setContentDescription(ctx.getString(R.string.btn_cancelar));
        bBack.setOnClickListener(atras);
        c.addView(bBack, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout cols = vertical();
        cols.addView(texto(titulo, 22f, e.texto, true));
        if (sub != null && sub.length() > 0) cols.addView(texto(sub, 13f, e.textoSuave, true));
        c.addView(cols, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 14, 0, 0, 0));
        ((LinearLayout.LayoutParams) cols.getLayoutParams()).weight = 1;
        return c;
    }

    /**
     * Hosts content in a full-screen dialog that draws behind transparent system bars.
     * setCancelable(false) would normally block the back key, but PantallaCompleta overrides
     * onBackPressed, so back still runs atras, or dismisses the dialog when atras is null.
     */
    public Dialog pantallaCompleta(View contenido, final Runnable atras) {
        Dialog d = new PantallaCompleta(ctx, atras);
        FrameLayout host = new FrameLayout(ctx);
        host.setBackgroundColor(e.fondoPantalla);
        host.addView(contenido, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        d.setContentView(host);
        d.setCancelable(false);
        Window w = d.getWindow();
        w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        w.setBackgroundDrawable(new ColorDrawable(e.fondoPantalla));
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
        // With decor fitting turned off, the content extends under the status and navigation bars;
        // the insets listener below pads it back into view.
        WindowCompat.setDecorFitsSystemWindows(w, false);
        UiTema.iconosBarraEstado(w, e.fondoPantalla);
        // Navigation-bar icons turn dark when the background luminance is above 0.5, which means
        // on light backgrounds.
        WindowCompat.getInsetsController(w, w.getDecorView())
                .setAppearanceLightNavigationBars(UiTema.luminosidad(e.fondoPantalla) > 0.5);
        // Edge-to-edge: pad the content by the system bars and keyboard
        ViewCompat.setOnApplyWindowInsetsListener(host, (v, ins) -> {
            // Combining system bars with the IME keeps the content above the keyboard when it
            // opens. The insets are returned unconsumed, so child views still receive them.
            Insets in = ins.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.ime());
            v.setPadding(in.left, in.top, in.right, in.bottom);
            return ins;
        });
        // Asks for an insets dispatch so the listener runs and the padding gets applied.
        ViewCompat.requestApplyInsets(host);
        return d;
    }

    /**
     * Dialog with the device's full-screen light, no-action-bar theme. A back press runs the
     * supplied action instead of cancelling the dialog; with a null action the dialog just
     * dismisses.
     */
    private static final class PantallaCompleta extends Dialog {
        private final Runnable alAtras;

        PantallaCompleta(Context ctx, Runnable alAtras) {
            super(ctx, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
            this.alAtras = alAtras;
        }

        @Override
        public void onBackPressed() {
            if (alAtras != null) alAtras.run();
            else dismiss();
        }
    }

    /**
     * Untitled dialog whose content carries a white piece background over a transparent window.
     * Its width is 94% of the screen, capped at 520 dp. At density 3 on a 1080 px screen that is
     * min(1015, 1560) = 1015 px; at density 2 on a 2560 px screen it is min(2406, 1040) = 1040 px.
     */
    public Dialog tarjeta(View contenido) {
        Dialog d = new Dialog(ctx);
        // Window features must be requested before setContentView, otherwise Android throws.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contenido.setBackground(UiTema.fondoPieza(ctx, e, Color.WHITE, false, 0));
        d.setContentView(contenido);
        Window w = d.getWindow();
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int ancho = Math.min(Math.round(ctx.getResources().getDisplayMetrics().widthPixels * 0.94f), dp(520));
        w.setLayout(ancho, ViewGroup.LayoutParams.WRAP_CONTENT);
        return d;
    }

    /**
     * Lays the views out in rows of columnas equal-width cells. Each inner gap is split as half a
     * gap on either side, and every row except the first gets a full gap as its top margin.
     * columnas must be positive, because zero throws ArithmeticException on the first item; an
     * empty list returns an empty layout. Each view receives new layout params, and a view that
     * already has a parent makes addView throw.
     */
    public LinearLayout rejilla(List<View> elementos, int columnas, float separacionDp) {
        LinearLayout raiz = vertical();
        LinearLayout fila = null;
        for (int i = 0; i < elementos.size(); i++) {
            if (i % columnas == 0) {
                fila = new LinearLayout(ctx);
                fila.setOrientation(LinearLayout.HORIZONTAL);
                raiz.addView(fila, anchoTotal(i == 0 ? 0 : separacionDp, 0));
            }
            View v = elementos.get(i);
            int columna = i % columnas;
            // With 3 columns and a 12 dp gap, the left cell gets margins of 0 and 6, the middle
            // cell 6 and 6, and the right cell 6 and 0. The outer edges stay flush and
            // neighbouring cells sit 12 dp apart.
            fila.addView(v, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT,
                    columna == 0 ? 0 : separacionDp / 2f, 0,
                    columna == columnas - 1 ? 0 : separacionDp / 2f, 0));
            ((LinearLayout.LayoutParams) elementos.get(i).getLayoutParams()).weight = 1;
        }
        // Fill the last row with empty weighted views so cells keep the same width
        int resto = elementos.size() % columnas;
        // With 7 items in 3 columns, resto is 1, so two blank weighted views are added and the
        // single item in the last row keeps a one-third width.
        if (fila != null && resto != 0) {
            for (int i = resto; i < columnas; i++) {
                fila.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1));
            }
        }
        return raiz;
    }

    /**
     * Colour swatch. The background is the given colour drawn as a piece, and the label colour is
     * chosen by UiTema.textoSobre from that same colour.
     */
    public TextView fichaColor(CharSequence texto, int valorRgb, float altoDp, View.OnClickListener alTocar) {
        TextView f = texto(texto, 13f, UiTema.textoSobre(valorRgb), true);
        f.setGravity(Gravity.CENTER);
        f.setMinHeight(dp(altoDp));
        f.setBackground(UiTema.fondoPieza(ctx, e, valorRgb, false, 0));
        f.setPadding(dp(4), dp(4), dp(4), dp(4) + UiTema.relleno(ctx, e));
        f.setClickable(true);
        f.setFocusable(true);
        f.setContentDescription(texto);
        f.setOnClickListener(alTocar);
        return f;
    }

    /**
     * Tappable grey row with a category icon circle, a title and an optional detail line. enUso
     * greys out the circle, the icon and the title, but the row stays clickable and still calls
     * alTocar.
     */
    public View filaOpcion(int iconoRes, int categoria, CharSequence titulo, CharSequence detalle,
                           boolean enUso, View.OnClickListener alTocar) {
        LinearLayout f = horizontal();
        f.setPadding(dp(10), dp(8), dp(10), dp(8));
        f.setBackground(UiTema.rectangulo(ctx, Color.parseColor("#F3F4F8"), 14f, 0, 0));
        f.setMinimumHeight(dp(56));
        f.setClickable(true);
        f.setFocusable(true);
        f.setOnClickListener(alTocar);
        GradientDrawable circ = new GradientDrawable();
        circ.setShape(GradientDrawable.OVAL);
        circ.setColor(enUso ? Color.parseColor("#DADDE6") : colorCirculo(categoria));
        LinearLayout ic = new LinearLayout(ctx);
        ic.setGravity(Gravity.CENTER);
        ic.setBackground(circ);
        ic.addView(vistaIcono(iconoRes,
                enUso ? Color.parseColor("#8A93A8") : colorIconoCat(categoria), 22f));
        f.addView(ic, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout cols = vertical();
        cols.addView(texto(titulo, 15f, enUso ? e.textoSuave : e.texto, true));
        if (detalle != null && detalle.length() > 0) {
            cols.addView(texto(detalle, 12f, e.textoSuave, false));
        }
        f.addView(cols, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 10, 0, 6, 0));
        ((LinearLayout.LayoutParams) cols.getLayoutParams()).weight = 1;
        return f;
    }

    public Dialog dialogoTarjeta(CharSequence titulo, int iconoRes, int categoria, View cuerpo,
                                 CharSequence aceptar, Runnable alAceptar,
                                 CharSequence secundario, Runnable alSecundario) {
        // The one-element array lets the button lambdas reach the dialog, which is only created
        // near the end; clicks can only happen after box[0] is set.
        final Dialog[] box = new Dialog[1];
        LinearLayout l = vertical();
        l.setPadding(dp(18), dp(16), dp(18), dp(14) + UiTema.relleno(ctx, e));
        LinearLayout cab = horizontal();
        // An iconoRes of 0 means no icon, and the title then starts at the edge.
        if (iconoRes != 0) {
            FrameLayout c = new FrameLayout(ctx);
            c.setBackground(circulo(colorCirculo(categoria), true));
            c.addView(vistaIcono(iconoRes, colorIconoCat(categoria), 20f),
                    new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
            cab.addView(c, lp(dp(36), dp(36), 0, 0, 10, 0));
        }
        cab.addView(texto(titulo, 20f, e.texto, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        l.addView(cab, anchoTotal(0, 12));
        View ventana = desplazable(cuerpo);
        // Zero height with weight 1 lets the scrolling body take the height left over after the
        // header and the button row.
        l.addView(ventana, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout fila = new LinearLayout(ctx);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        // Either button is left out by passing null text. The 6 dp inner margin is added only when
        // both buttons exist, so a single button spans the whole row.
        if (secundario != null) {
            // The secondary button gets a border only when its fill is pure white.
            TextView bSecundario = boton(secundario, e.botonSecundario, e.textoBotonSecundario,
                    e.botonSecundario == Color.WHITE);
            bSecundario.setOnClickListener(v -> {
                // dismiss() does not fire the cancel listener, so a click runs alSecundario only
                // once.
                box[0].dismiss();
                if (alSecundario != null) alSecundario.run();
            });
            fila.addView(bSecundario, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, aceptar != null ? 6 : 0, 0));
            ((LinearLayout.LayoutParams) bSecundario.getLayoutParams()).weight = 1;
        }
        if (aceptar != null) {
            TextView bAceptar = boton(aceptar, e.guardar, e.textoSobreAccion, false);
            bAceptar.setOnClickListener(v -> {
                box[0].dismiss();
                if (alAceptar != null) alAceptar.run();
            });
            fila.addView(bAceptar, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, secundario != null ? 6 : 0, 0, 0, 0));
            ((LinearLayout.LayoutParams) bAceptar.getLayoutParams()).weight = 1;
        }
        l.addView(fila, anchoTotal(14, 0));
        box[0] = tarjeta(l);
        // Back or a tap outside cancels the card, and that counts as the secondary choice by
        // running alSecundario. alAceptar never runs on cancel.
        box[0].setOnCancelListener(d -> {
            if (alSecundario != null) alSecundario.run();
        });
        return box[0];
    }

    /**
     * Wraps a single view in a vertical ScrollView. The view must not already have a parent.
     */
    public ScrollView desplazable(View hijo) {
        ScrollView s = new ScrollView(ctx);
        s.addView(hijo);
        return s;
    }
}
