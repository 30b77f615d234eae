/*
 * Shows the licence state on a tappable badge and, when the licence no longer allows use, covers
 * the activity with a dialog that cannot be cancelled. comprobar paints the locally stored state
 * first, then asks Licencia.comprobar and repaints from its callback. pintar picks the text and
 * colour for each state and then either closes or shows the block dialog. The pidiendoCodigo flag
 * stops the block dialog from reopening over the code-entry dialog. Entering a code leads back
 * through activarCodigo and pintar, so a failed activation blocks again.
 */
package com.misano.robotica;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Parte visual de la licencia: pinta el aviso con el estado actual y, si ya no se
 * puede usar, BLOQUEA con un dialogo que obliga a usar un código, llamar o salir.
 */
final class LicenciaUi {
    private static final String TELEFONO = "+34600000000";
    /**
     * Badge backgrounds per state: green for an active licence, amber during the trial, red once
     * it has ended or been blocked.
     */
    private static final int VERDE = Color.parseColor("#2E9E4F");
    private static final int AMARILLO = Color.parseColor("#FFC53D");
    private static final int ROJO = Color.parseColor("#E5484D");

    private final AppCompatActivity act;
    private final TextView aviso;
    private final Tema.Estilo estilo;
    /**
     * Kept so pintar can dismiss the dialog when the licence becomes usable and mostrarBloqueo can
     * avoid stacking a second copy. Each button nulls it because clicking closes the dialog by
     * itself.
     */
    private AlertDialog bloqueo;   // dialogo de fin de prueba/licencia mientras esta abierto
    /**
     * True from opening the code dialog until the user cancels, submits an empty code, or
     * activarCodigo answers; while it is true pintar does not reopen the block dialog.
     */
    private boolean pidiendoCodigo;

    LicenciaUi(AppCompatActivity act, Tema.Estilo estilo, TextView aviso) {
        this.act = act;
        this.estilo = estilo;
        this.aviso = aviso;
        // Tocar el aviso muestra el estado completo.
        aviso.setOnClickListener(v -> mostrarInfo());
        // The long-press entry to the test-server dialog is only registered when
        // Licencia.esDepuracion reports a debug build.
        if (Licencia.esDepuracion(act)) {
            aviso.setOnLongClickListener(v -> { dialogoServidorPruebas(); return true; });
        }
    }

    /** Pinta lo ultimo conocido y vuelve a comprobar. */
    void comprobar() {
        // The cached state paints the badge at once while the remote check runs. The callback
        // ignores err and repaints with the info it receives, but only while the activity is still
        // alive.
        pintar(Licencia.local(act));
        Licencia.comprobar(act, (info, err) -> { if (viva()) pintar(info); });
    }

    /**
     * Checked before showing dialogs and before repainting from asynchronous callbacks, which can
     * arrive after the activity has started finishing.
     */
    private boolean viva() { return !act.isFinishing() && !act.isDestroyed(); }

    /** Refresca el aviso y, si caducó, muestra el bloqueo. */
    private void pintar(Licencia.Info info) {
        switch (info.estado) {
            case LICENCIA:
                aviso.setText(info.nombre.isEmpty()
                        ? act.getString(R.string.lic_aviso_activa, fecha(info.hasta))
                        : act.getString(R.string.lic_aviso_activa_nombre, fecha(info.hasta), info.nombre));
                UiTema.boton(aviso, estilo, VERDE, 0xFFFFFFFF, false);
                break;
            case PRUEBA:
                // Clamped to at least 1, so a trial with zero or negative days left still reads as
                // one day. The value serves both as the plural quantity and as the format
                // argument.
                int dias = Math.max(1, info.diasRestantes());
                aviso.setText(act.getResources().getQuantityString(R.plurals.lic_aviso_prueba, dias, dias));
                UiTema.boton(aviso, estilo, AMARILLO, 0xFF1F2A44, false);
                break;
            case BLOQUEADA:
            default:
                aviso.setText(R.string.lic_aviso_terminada);
                UiTema.boton(aviso, estilo, ROJO, 0xFFFFFFFF, false);
                break;
        }
        // Blocking depends on sePuedeUsar, not on the switch case, so the badge text and the
        // dialog are decided separately.
        if (info.sePuedeUsar()) {
            cerrarBloqueo();
        } else if (!pidiendoCodigo) {
            mostrarBloqueo(info);
        }
    }

    /** Dialogo NO cancelable: solo se sale pulsando un boton. */
    private void mostrarBloqueo(Licencia.Info info) {
        if (!viva()) return;
        if (bloqueo != null && bloqueo.isShowing()) return;
        // BLOQUEADA always gets the fixed blocked text. Otherwise the server's mensaje is used
        // when it is non-empty, falling back to the generic end text. Blank lines separate this
        // from the code instructions and the footer.
        String msg = (info.estado == Licencia.Estado.BLOQUEADA
                ? act.getString(R.string.lic_bloqueada_mensaje)
                : (info.mensaje.isEmpty() ? act.getString(R.string.lic_fin_mensaje) : info.mensaje))
                + "\n\n" + act.getString(R.string.lic_fin_codigo) + "\n\n" + pie();
        bloqueo = new AlertDialog.Builder(act)
                .setTitle(info.estado == Licencia.Estado.BLOQUEADA
                        ? R.string.lic_bloqueada_titulo : R.string.lic_fin_titulo)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.lic_tengo_codigo, (d, w) -> {
                    bloqueo = null; dialogoCodigo(); })
                .setNeutralButton(R.string.lic_llamar, (d, w) -> {
                    bloqueo = null;
                    // ACTION_DIAL only opens the dialer with the number filled in. Any exception,
                    // such as no dialer app, is swallowed, and the block stays closed until pintar
                    // runs again.
                    try { act.startActivity(new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + TELEFONO))); } catch (Exception ignored) {}
                })
                .setNegativeButton(R.string.lic_salir, (d, w) -> { bloqueo = null; act.finishAffinity(); })
                .show();
    }

    private void cerrarBloqueo() {
        if (bloqueo != null) { bloqueo.dismiss(); bloqueo = null; }
    }

    /** Toque sobre el aviso: muestra el estado y el codigo del dispositivo. */
    private void mostrarInfo() {
        // Reads only the locally stored state, with no network call, so the info may be older than
        // the badge.
        Licencia.Info info = Licencia.local(act);
        String m;
        if (info.estado == Licencia.Estado.LICENCIA) {
            m = act.getString(R.string.lic_info_activa, fecha(info.hasta))
                    + (info.nombre.isEmpty() ? "" : "\n" + info.nombre);
        } else if (info.estado == Licencia.Estado.PRUEBA) {
            m = act.getString(R.string.lic_info_prueba, fecha(info.finPrueba));
        } else {
            m = act.getString(R.string.lic_aviso_terminada);
        }
        // Appends the short device id so the user can quote it when asking for a code.
        m += "\n\n" + act.getString(R.string.lic_info_id, Licencia.idCorto(act)) + "\n\n" + pie();
        new AlertDialog.Builder(act)
                .setTitle(R.string.lic_info_titulo)
                .setMessage(m)
                .setPositiveButton(R.string.lic_tengo_codigo, (d, w) -> dialogoCodigo())
                .setNegativeButton(R.string.lic_cerrar, null)
                .show();
    }

    private void dialogoCodigo() {
        if (!viva()) return;
        // Set before the dialog exists, so a remote check finishing meanwhile cannot bring the
        // block dialog back on top.
        pidiendoCodigo = true;
        EditText input = new EditText(act);
        input.setHint(R.string.lic_codigo_hint);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // AllCaps uppercases typed and pasted text whatever the keyboard does, and LengthFilter
        // caps the input at 14 characters.
        input.setFilters(new InputFilter[]{ new InputFilter.AllCaps(), new InputFilter.LengthFilter(14) });
        input.setTextSize(22); input.setLetterSpacing(0.12f); input.setTextColor(0xFF000000);
        LinearLayout box = new LinearLayout(act);
        int p = Tema.dpInt(act, 22);
        box.setPadding(p, Tema.dpInt(act, 8), p, 0);
        box.addView(input, new LinearLayout.LayoutParams(-1, -2));
        new AlertDialog.Builder(act)
                .setTitle(R.string.lic_codigo_titulo)
                .setMessage(R.string.lic_codigo_mensaje)
                .setView(box)
                .setCancelable(false)     // debe elegir: activar o cancelar
                .setPositiveButton(R.string.lic_activar, (d, w) -> {
                    String code = input.getText().toString().trim();
                    // An empty code is treated like cancel: the flag is cleared and comprobar
                    // repaints, which reopens the block if use is still not allowed.
                    if (code.isEmpty()) { pidiendoCodigo = false; comprobar(); return; }
                    Toast.makeText(act, R.string.lic_comprobando, Toast.LENGTH_SHORT).show();
                    Licencia.activarCodigo(act, code, (info, err) -> {
                        // Cleared before the liveness check so the flag never stays stuck if the
                        // activity is gone.
                        pidiendoCodigo = false;
                        if (!viva()) return;
                        // The success toast needs both a null err and the LICENCIA state. A null
                        // err with any other state shows no toast.
                        if (err == null && info.estado == Licencia.Estado.LICENCIA) {
                            Toast.makeText(act, act.getString(R.string.lic_codigo_ok, fecha(info.hasta)),
                                    Toast.LENGTH_LONG).show();
                        } else if (err != null) {
                            Toast.makeText(act, textoError(err), Toast.LENGTH_LONG).show();
                        }
                        pintar(info);   // si no se activo, vuelve a mostrar el bloqueo
                    });
                })
                .setNegativeButton(R.string.btn_cancelar, (d, w) -> { pidiendoCodigo = false; comprobar(); })
                .show();
    }

    private String textoError(String err) {
        // Maps the known error keys to messages. Any other key falls through to the generic
        // server-error text.
        switch (err) {
            case "red": return act.getString(R.string.lic_err_red);
            case "codigo_no_valido": return act.getString(R.string.lic_err_no_valido);
            case "codigo_agotado": return act.getString(R.string.lic_err_agotado);
            case "codigo_caducado": return act.getString(R.string.lic_err_caducado);
            case "demasiados_intentos": return act.getString(R.string.lic_err_intentos);
            default: return act.getString(R.string.lic_err_servidor);
        }
    }

    /** Pulsacion larga: URL del servidor de pruebas (192.168.x.x). Solo en depuracion. */
    private void dialogoServidorPruebas() {
        EditText in = new EditText(act);
        // Prefilled with the stored test server. OK saves the text as typed and runs comprobar
        // again at once.
        in.setText(Licencia.servidorPruebas(act));
        in.setHint("http://192.168.1.XX:8888/lalel_14/licencias/api.php");
        in.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        in.setTextColor(0xFF000000);
        new AlertDialog.Builder(act)
                .setTitle("Servidor de licencias (pruebas)")
                .setMessage("Vacío = https://www.servidor.example/licencias/api.php")
                .setView(in)
                .setPositiveButton("OK", (d, w) -> { Licencia.guardarServidorPruebas(act, in.getText().toString()); comprobar(); })
                .setNegativeButton(R.string.btn_cancelar, null)
                .show();
    }

    /**
     * Formats epoch milliseconds as a long date in the device's default locale and time zone.
     */
    private String fecha(long ms) { return DateFormat.getDateInstance(DateFormat.LONG).format(new Date(ms)); }
    /**
     * The footer year comes from the current calendar on each call.
     */
    private String pie() { return "RoboResort © " + Calendar.getInstance().get(Calendar.YEAR)
            + " Autor Ejemplo"; }
}
