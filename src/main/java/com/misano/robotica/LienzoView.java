package com.misano.robotica;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.misano.robotica.essential.EssentialBleManager;
import com.misano.robotica.prime.PrimeBleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Lienzo principal donde se dibujan todas las piezas del proyecto: hubs,
// motores, sensores y matrices, sus cables y las reglas que los unen.
// También gestiona la conexión con los hubs físicos (WeDo / Essential /
// Prime / EV3), la ejecución de reglas en modo Play y la carga de proyectos.
public class LienzoView extends View {

    private static final String TAG = "LienzoView";

    // El lienzo es un mundo de tamaño fijo, mayor que la pantalla. El usuario lo
    // explora con la cámara (arrastrar para desplazar, pellizcar para acercar).
    private static final float MUNDO_ANCHO_DP  = 3000f;
    private static final float MUNDO_ALTO_DP   = 2000f;
    private static final int UMBRAL_MOVIMIENTO = 10;  // Píxeles mínimos para considerar que es un arrastre y no una pulsación.

    private List<Componente> listaComponentes;
    private Map<String, Integer> contadoresTipos;
    private TarjetaPintor pintor;

    private Paint paintTexto;
    private Paint paintSeleccion;
    private Paint paintCable;
    private Paint paintCirculoBorde;
    private Paint paintCirculoRelleno;

    // Gestores de cada tipo de hub, ocultos detrás de una interfaz común;
    // aquí trabajamos solo con los adaptadores, sin saber de qué tipo es.
    private WedoBleManager     bleManager;
    private EssentialBleManager essentialBleManager;
    private PrimeBleManager    primeBleManager;
    private Ev3Gestor          ev3Gestor;
    private HubAdaptador adaptadorWedo;
    private HubAdaptador adaptadorEssential;
    private HubAdaptador adaptadorPrime;
    private HubAdaptador adaptadorEv3;

    private Componente componenteSeleccionado = null;

    // Herramientas para manejar los apagados/retardos angulares sin bloquear la UI
    private final Handler              handlerAngular       = new Handler(Looper.getMainLooper());
    /**
     * Keys are "MAC_port". Each value is either a pending motor stop or a vehicle lock, and all
     * are posted on handlerAngular.
     */
    private final Map<String, Runnable> girosAngularesActivos = new HashMap<>();

    // Estado del sistema
    private boolean modoPlayActivo = false;

    /** Hub que espera conexión mientras el selector de hub está abierto. */
    private Componente hubEsperandoConexion = null;

    /** Selector de hub: permanece abierto entre la búsqueda y la elección de hub. */
    private Dialog dialogoDispositivos = null;
    private LinearLayout listaDispositivos = null;
    private PanelUi uiSelector = null;
    private TextView tvEstadoBusqueda = null;
    /** Hubs encontrados en el selector: {nombre, mac}. */
    private final List<String[]> dispositivosEncontrados = new ArrayList<>();
    /** Sube con cada búsqueda para anular los temporizadores de fin de búsqueda. */
    private int busquedaGeneracion = 0;

    /** Último instante en que se avisó de que el hub no acepta motores.
     *  Evita repetir el aviso en cada nueva lectura del sensor. */
    private long ultimoAvisoMotorMs = 0;

    // Edición de reglas existentes (-1 = se está creando una regla nueva)
    private int indiceReglaEnEdicion = -1;

    // Borrador del editor: lista de acciones en curso. Se usa para volver atrás
    // de la selección de condición sin perder lo configurado en el editor.
    private List<AccionRegla> accionesBorrador = null;

    // Efectos visuales de la matriz 3x3 (Animaciones + Colores estáticos)
    private final List<EfectoMatriz> bibliotecaEfectos = new ArrayList<>(); // Catálogo de efectos disponibles

    private final Handler  handlerEfectosMatriz = new Handler(Looper.getMainLooper());
    private Runnable       runnableEfectoActivo  = null; // Efecto/Animación que se está ejecutando actualmente.

    // Límite anti-spam de avisos de LED sin hub disponible.
    private long ultimoAvisoLedMs = 0;

    // ── Cámara, mini-mapa y etiqueta ──
    private final CamaraLienzo camara = new CamaraLienzo();
    private MiniMapaLienzo miniMapa;
    private EtiquetaProyecto etiqueta;
    /**
     * Stays 1 until iniciarCamara reads the display density.
     */
    private float densidad = 1f;
    private boolean camaraIniciada = false;
    /** Un proyecto cargado llega antes de tener tamaño de vista; se encuadra al tenerlo. */
    private boolean encuadrePendiente = false;
    /** Márgenes del sistema (barras de estado/navegación y recorte); el
     *  mini-mapa y la etiqueta se apartan de ellos. */
    private int margenIzq, margenArr, margenDer;

    /** Recibe la pulsación sobre la etiqueta del título. */
    public interface OyenteTitulo { void alPulsarTitulo(); }
    private OyenteTitulo oyenteTitulo;

    // ── Gestos táctiles del lienzo ──
    private static final int TOQUE_NADA = 0, TOQUE_TARJETA = 1, TOQUE_FONDO = 2,
            TOQUE_CAMARA = 3, TOQUE_MAPA = 4, TOQUE_BOTON = 5, TOQUE_ETIQUETA = 6;
    private int modoToque = TOQUE_NADA;
    private float ultX, ultY;          // último toque (una pieza o un dedo)
    private float startX, startY;      // primer toque, para decidir si hubo arrastre real
    private float fondoUltX, fondoUltY;
    private boolean seMovio = false;   // superó UMBRAL_MOVIMIENTO: ya no es un toque
    private float offsetTarjetaX, offsetTarjetaY; // dónde se agarró la tarjeta
    private float refCx, refCy, refDist;          // punto medio y distancia entre dos dedos
    private boolean autoDesplazando = false;
    /**
     * Runs once per animation frame while a dragged card sits in the edge band. It stops itself
     * when the drag ends, the finger leaves the band, or the camera hits the world limit. Each
     * stop clears autoDesplazando so pedirAutoDesplazamiento can start it again.
     */
    private final Runnable autoDesplazar = new Runnable() {
        @Override public void run() {
            if (modoToque != TOQUE_TARJETA || componenteSeleccionado == null) {
                autoDesplazando = false; return;
            }
            float borde = 56f * densidad, vel = 14f * densidad;
            float vx = 0f, vy = 0f;
            // Speed grows linearly with depth into the band. At density 2 the band is 112 px and
            // the top speed is 28 px per frame, so a finger at x = 28 gives 28 × (1 − 28/112) = 21
            // px. Math.max(0, …) gives full speed when the finger is past the view edge.
            if (ultX < borde) vx = vel * (1f - Math.max(0, ultX) / borde);
            else if (ultX > getWidth() - borde)
                vx = -vel * (1f - Math.max(0, getWidth() - ultX) / borde);
            if (ultY < borde) vy = vel * (1f - Math.max(0, ultY) / borde);
            else if (ultY > getHeight() - borde)
                vy = -vel * (1f - Math.max(0, getHeight() - ultY) / borde);
            if (vx == 0f && vy == 0f) { autoDesplazando = false; return; }
            float antX = camara.despX, antY = camara.despY;
            camara.mover(vx, vy);
            // Comparing offsets detects that the camera could not move; without this check the
            // loop would repeat forever at the world border.
            if (camara.despX == antX && camara.despY == antY) { // en el tope del mundo
                autoDesplazando = false; return;
            }
            // The world moved under a still finger, so the card is placed again from the finger's
            // screen position to stay under it.
            moverTarjetaA(ultX, ultY); // la pieza sigue al dedo mientras la cámara se mueve
            invalidate();
            postOnAnimation(this);
        }
    };

    // ── Motores en prueba desde el editor (se paran al terminar la prueba) ──
    private final List<Componente> motoresEnPrueba = new ArrayList<>();

    // ── Anti-spam del aviso de matriz del hub no disponible ──
    private long ultimoAvisoMatrizHubMs = 0;

    // ── Ojos del sensor de distancia: parpadeos activos y sensores usados ──
    private final Handler handlerOjos = new Handler(Looper.getMainLooper());
    /**
     * Sensors that have a local blink loop running, each with its runnable.
     */
    private final Map<Componente, Runnable> ojosParpadeoActivos = new HashMap<>();
    private final Set<Componente> ojosUsados = new HashSet<>();
    private long ultimoAvisoOjosMs = 0;
    private long ultimoAvisoSinMatrizMs = 0;

    public LienzoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public List<Componente> getListaComponentes() { return listaComponentes; }
    public boolean isModoPlayActivo() {return modoPlayActivo;}

    public void iniciarPlay() {
        // Set first, because procesarLecturaSensor below returns at once while Play is off.
        modoPlayActivo = true;
        // With false the eye lights stay as they are; only the blink timers are stopped.
        cancelarTodosLosOjos(false); // los sensores se cotejan con los nuevos estados
        // El giroscopio arranca puesto a cero
        if (ev3Gestor != null) {
            // Zeroes the hardware gyros and the shown values, so a gyro rule sees 0 at the start.
            ev3Gestor.ponerGiroscopiosACero();
            for (Componente g : listaComponentes) {
                if (g.getTipo().contains("Giroscopio")) g.setUltimoValorSensor(0);
            }
        }
        // 1. Limpia el estado de ejecución acumulado de sesiones anteriores
        for (Componente c : listaComponentes) {
            // Rules must start inactive. procesarLecturaSensor fires only on entering the range,
            // so a rule left active from the last session would not fire for a condition that is
            // already met.
            for (ReglaAccion r : c.getReglas()) r.setActiva(false);
        }

        // 2. Reevalúa de inmediato cada sensor con su último valor real (su
        //    estado inicial), así una condición ya cumplida se ejecuta al
        //    darle a Play.
        for (Componente s : listaComponentes) {
            // Only sensor or hub types that have rules get this first pass.
            if ((s.getTipo().contains("Sensor") || s.getTipo().contains("Hub"))
                    && !s.getReglas().isEmpty()) {
                procesarLecturaSensor(s);
            }
        }
        Toast.makeText(getContext(), R.string.aviso_play, Toast.LENGTH_SHORT).show();
    }

    public void detenerPlay() {
        detenerPlayInterno(true);
    }

    /** @param conAviso false al liberar recursos: no se muestra el aviso de parada. */
    private void detenerPlayInterno(boolean conAviso) {
        // Cleared first so blink and matrix-animation runnables already queued stop on their own
        // check.
        modoPlayActivo = false;

        // 1. Marca todas las acciones como apagadas en la lógica interna.
        for (Componente c : listaComponentes) {
            for (ReglaAccion r : c.getReglas()) r.setActiva(false);
        }

        // 2. Cancela los temporizadores pendientes de apagado de motores
        for (Runnable r : new ArrayList<>(girosAngularesActivos.values())) {
            handlerAngular.removeCallbacks(r);
        }
        girosAngularesActivos.clear();

        // 3. Apaga físicamente ojos, animaciones, motores y matrices
        cancelarTodosLosOjos(true);
        if (runnableEfectoActivo != null) {
            handlerEfectosMatriz.removeCallbacks(runnableEfectoActivo);
            runnableEfectoActivo = null;
        }
        for (Componente c : listaComponentes) {
            // Only motors bound to a hub with a valid port get a stop.
            // enviarPotenciaCualquierMotor also skips offline motors.
            if (c.getTipo().contains("Motor") && !c.getMacHub().isEmpty() && c.getPuertoFisico() > 0) {
                enviarPotenciaCualquierMotor(c, 0);
            } else if (esMatrizControlable(c) && c.getPuertoFisico() > 0) {
                // Controllable matrices are set to one colour, 0.
                adaptadorMatriz(c).matrizMismoColor(c.getMacHub(), c.getPuertoFisico(), 0);
            }
        }
        if (conAviso) {
            Toast.makeText(getContext(), R.string.aviso_stop, Toast.LENGTH_SHORT).show();
        }
    }

    // CICLO DE VIDA E INICIALIZACIÓN

    private void init() {
        // init runs from the constructor, so these exist before any drawing or callback.
        listaComponentes   = new ArrayList<>();
        contadoresTipos    = new HashMap<>();
        // The camera and overlays need the display density and must be ready before the first
        // onSizeChanged.
        iniciarCamara();
        cargarEfectosDePrefs(); // Restaura los efectos visuales de la matriz.

        paintTexto = new Paint();
        paintTexto.setColor(Color.BLACK);
        paintTexto.setTextSize(32f);
        paintTexto.setTextAlign(Paint.Align.CENTER);
        paintTexto.setAntiAlias(true);

        paintSeleccion = new Paint();
        paintSeleccion.setColor(Color.parseColor("#6B52A1"));
        paintSeleccion.setStyle(Paint.Style.STROKE);
        paintSeleccion.setStrokeWidth(6f);
        paintSeleccion.setAntiAlias(true);

        paintCable = new Paint();
        paintCable.setColor(Color.parseColor("#4CAF50"));
        paintCable.setStrokeWidth(10f);
        paintCable.setStyle(Paint.Style.STROKE);
        paintCable.setAntiAlias(true);

        paintCirculoBorde = new Paint();
        paintCirculoBorde.setColor(Color.BLACK);
        paintCirculoBorde.setStyle(Paint.Style.STROKE);
        paintCirculoBorde.setStrokeWidth(5f);
        paintCirculoBorde.setAntiAlias(true);

        paintCirculoRelleno = new Paint();
        paintCirculoRelleno.setStyle(Paint.Style.FILL);
        paintCirculoRelleno.setAntiAlias(true);

        // BLE solo se instancia en ejecución real (no en la vista previa del editor XML).
        if (isInEditMode()) return;

        // ── WeDo ───────────────────────────────────────────────────────────────
        bleManager = new WedoBleManager(getContext(), new WedoBleManager.BleListener() {
            @Override
            public void onDispositivoEncontrado(String nombre, String mac) {
                // Passed straight on; registrarDispositivoEncontrado drops the device unless a
                // selector of this family is open.
                registrarDispositivoEncontrado("WeDo", nombre, mac);
            }

            @Override
            public void onConectado(String mac) {
                // Listener calls are posted to the UI thread before touching the list or the view.
                // Only a hub already on the canvas with this MAC is marked; unknown MACs are
                // ignored.
                post(() -> {
                    Componente h = buscarHubPorMac(mac);
                    if (h != null) {
                        h.setEnLinea(true);
                        invalidate();
                        Toast.makeText(getContext(),
                            getContext().getString(R.string.aviso_pieza_conectada,
                                Textos.nombreComponente(getContext(), h)), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override public void onDesconectado(String mac) { post(() -> marcarHubSinConexion(mac)); }

            @Override public void onPuertoDesconectado(String mac, int puerto) {
                // This manager reports the same 1-based port stored in puertoFisico, so there is
                // no +1 here.
                post(() -> marcarPuertoSinConexion(mac, puerto));
            }

            @Override
            public void onPuertoDetectado(String mac, int puerto, String tipoPieza) {
                post(() -> procesarPuertoDetectadoUniversal(mac, puerto, tipoPieza, "WEDO"));
            }

            @Override
            public void onValorSensorCambiado(String mac, int puerto, int nuevoValor) {
                post(() -> {
                    for (Componente comp : listaComponentes) {
                        // Only sensor-type pieces take readings here, and only the first match on
                        // that MAC and port; the raw value is normalised before storing.
                        if (mac.equalsIgnoreCase(comp.getMacHub())
                                && comp.getPuertoFisico() == puerto
                                && comp.getTipo().contains("Sensor")) {
                            // Vía adaptador: la lectura cruda se normaliza al
                            // formato uniforme de todos los hubs.
                            comp.setUltimoValorSensor(adaptadorWedo.normalizarLectura(
                                comp.getTipo(), nuevoValor));
                            invalidate();
                            if (modoPlayActivo) procesarLecturaSensor(comp);
                            break;
                        }
                    }
                });
            }
        });

        // ── Essential ──────────────────────────────────────────────────────────
        essentialBleManager = new EssentialBleManager(getContext(), new EssentialBleManager.BleListener() {
            @Override
            public void onDispositivoEncontrado(String nombre, String mac) {
                registrarDispositivoEncontrado("Essential", nombre, mac);
            }

            @Override
            public void onConectado(String mac) {
                post(() -> {
                    Componente h = buscarHubPorMac(mac);
                    if (h != null) {
                        h.setEnLinea(true);
                        invalidate();
                        Toast.makeText(getContext(),
                            getContext().getString(R.string.aviso_pieza_conectada,
                                Textos.nombreComponente(getContext(), h)),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override public void onDesconectado(String mac) {
                post(() -> marcarHubSinConexion(mac));
            }

            @Override
            public void onPuertoDetectado(String mac, int puerto, String tipoPieza) {
                post(() -> procesarPuertoDetectadoUniversal(mac, puerto, tipoPieza, "ESSENTIAL"));
            }

            @Override public void onPuertoDesconectado(String mac, int puerto) {
                // Converts the manager's 0-based port to the 1-based puertoFisico, as
                // onValorSensorCambiado does.
                post(() -> marcarPuertoSinConexion(mac, puerto + 1));
            }

            @Override
            public void onInclinacionHub(String mac, int direccion, int anguloReal) {
                post(() -> {
                    Componente h = buscarHubPorMac(mac);
                    if (h != null) {
                        // La dirección de inclinación viaja como valor del sensor del hub
                        h.setUltimoValorSensor(direccion);
                        h.setAnguloInclinacionReal(anguloReal);
                        invalidate();
                        // Tilt rules are evaluated on every report while Play is on.
                        if (modoPlayActivo) procesarLecturaSensor(h);
                    }
                });
            }

            @Override
            public void onValorSensorCambiado(String mac, int puerto, int nuevoValor) {
                post(() -> {
                    int puertoFisico = puerto + 1; // Essential numera sus puertos desde 0
                    for (Componente comp : listaComponentes) {
                        // There is no type filter here, so the first piece on that MAC and port
                        // takes the reading. Hubs never match, since their port is 0 and
                        // puertoFisico here is at least 1.
                        if (mac.equalsIgnoreCase(comp.getMacHub())
                                && comp.getPuertoFisico() == puertoFisico) {
                            // Vía adaptador: la lectura se normaliza al formato uniforme del hub.
                            comp.setUltimoValorSensor(adaptadorEssential.normalizarLectura(
                                comp.getTipo(), nuevoValor));
                            invalidate();
                            if (modoPlayActivo) procesarLecturaSensor(comp);
                            break;
                        }
                    }
                });
            }

        });

        // ── Prime ──────────────────────────────────────────────────────────────
        primeBleManager = new PrimeBleManager(getContext(), new PrimeBleManager.BleListener() {
            @Override
            public void onDispositivoEncontrado(String nombre, String mac) {
                registrarDispositivoEncontrado("Prime", nombre, mac);
            }

            @Override
            public void onConectado(String mac) {
                post(() -> {
                    Componente h = buscarHubPorMac(mac);
                    if (h != null) {
                        h.setEnLinea(true);
                        invalidate();
                        Toast.makeText(getContext(),
                            getContext().getString(R.string.aviso_pieza_conectada,
                                Textos.nombreComponente(getContext(), h)),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override public void onDesconectado(String mac) {
                post(() -> {
                    Componente h = buscarHubPorMac(mac);
                    // Buttons are cleared before the hub goes offline, so the card and button
                    // rules do not keep a press that can no longer be released.
                    if (h != null) h.setBotonesHub(0); // sin conexión no hay botones pulsados
                    marcarHubSinConexion(mac);
                });
            }

            @Override
            public void onPuertoDetectado(String mac, int puerto, String tipoPieza) {
                post(() -> procesarPuertoDetectadoUniversal(mac, puerto, tipoPieza, "PRIME"));
            }

            @Override public void onPuertoDesconectado(String mac, int puerto) {
                post(() -> marcarPuertoSinConexion(mac, puerto + 1));
            }

            @Override
            public void onInclinacionHub(String mac, int direccion, int anguloReal) {
                post(() -> {
                    Componente h = buscarHubPorMac(mac);
                    if (h != null) {
                        h.setUltimoValorSensor(direccion);
                        h.setAnguloInclinacionReal(anguloReal);
                        invalidate();
                        if (modoPlayActivo) procesarLecturaSensor(h);
                    }
                });
            }

            @Override
            public void onBotonesHub(String mac, int botones) {
                post(() -> {
                    Componente h = buscarHubPorMac(mac);
                    if (h != null) {
                        h.setBotonesHub(botones);
                        invalidate();
                        if (modoPlayActivo) procesarLecturaSensor(h);
                    }
                });
            }

            @Override
            public void onValorSensorCambiado(String mac, int puerto, int nuevoValor) {
                post(() -> {
                    int puertoFisico = puerto + 1; // Prime numera sus puertos desde 0
                    for (Componente comp : listaComponentes) {
                        if (mac.equalsIgnoreCase(comp.getMacHub())
                                && comp.getPuertoFisico() == puertoFisico) {
                            comp.setUltimoValorSensor(adaptadorPrime.normalizarLectura(
                                comp.getTipo(), nuevoValor));
                            invalidate();
                            if (modoPlayActivo) procesarLecturaSensor(comp);
                            break;
                        }
                    }
                });
            }
        });

        // ── EV3 ────────────────────────────────────────────────────────────────
        ev3Gestor = new Ev3Gestor(getContext(), new Ev3Gestor.Escucha() {
            @Override public void onDispositivoEncontrado(String nombre, String mac) {
                registrarDispositivoEncontrado("EV3", nombre, mac);
            }

            @Override public void onPuertoDetectado(String mac, int puerto, String tipoPieza) {
                post(() -> procesarPuertoDetectadoUniversal(mac, puerto, tipoPieza, "EV3"));
            }

            @Override public void onPuertoDesconectado(String mac, int puerto) {
                post(() -> marcarPuertoSinConexion(mac, puerto + 1));
            }

            @Override
            public void onValorSensorCambiado(String mac, int puerto, int nuevoValor) {
                post(() -> {
                    int puertoFisico = puerto + 1; // EV3 numera sus puertos desde 0
                    for (Componente comp : listaComponentes) {
                        if (mac.equalsIgnoreCase(comp.getMacHub())
                                && comp.getPuertoFisico() == puertoFisico) {
                            // Vía adaptador: la lectura se normaliza al formato uniforme del hub.
                            comp.setUltimoValorSensor(adaptadorEv3.normalizarLectura(
                                comp.getTipo(), nuevoValor));
                            invalidate();
                            if (modoPlayActivo) procesarLecturaSensor(comp);
                            break;
                        }
                    }
                });
            }

            @Override
            public void onConectado(String mac) {
                post(() -> {
                    Componente h = buscarHubPorMac(mac);
                    if (h != null) {
                        h.setEnLinea(true);
                        invalidate();
                        Toast.makeText(getContext(),
                            getContext().getString(R.string.aviso_pieza_conectada,
                                Textos.nombreComponente(getContext(), h)),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override public void onDesconectado(String mac) {
                post(() -> marcarHubSinConexion(mac));
            }

            @Override public void onAviso(String mensaje) {
                // Manager messages are shown as they arrive, on the UI thread.
                post(() -> Toast.makeText(getContext(), mensaje, Toast.LENGTH_LONG).show());
            }
        });

        // Adaptadores uniformes: el resto del lienzo solo conoce estas
        // familias, nunca el gestor concreto de cada hub.
        adaptadorWedo      = new WedoAdaptador(bleManager);
        // The adapters wrap the managers created above, so they are built after them; in the
        // layout preview both stay null.
        adaptadorEssential = new EssentialAdaptador(essentialBleManager);
        adaptadorPrime     = new PrimeAdaptador(primeBleManager);
        adaptadorEv3       = new Ev3Adaptador(ev3Gestor);

        // Conductor automático del Prime (ver ProgramasPrime.conductor).
        primeBleManager.setConductorAutomatico(ProgramasPrime.conductor(false, 0));

        // Creamos el componente principal.
        crearYNuevoComponente("Hub WeDo", R.drawable.ic_wedo, 400f, 500f);
    }

    // Procesamiento universal de puertos y alta de componentes: se reutiliza
    // una tarjeta existente si encaja; si no, se crea una nueva junto al hub
    // y se conecta a él por cable.
    private void procesarPuertoDetectadoUniversal(String macDevice, int port, String nombreLegoReal, String familia) {
        // Numeración de puertos: Prime/Essential/EV3 numeran desde 0, WeDo desde 1
        int puertoFisico;
        // numAMostrar only labels the toast; puertoFisico is what is stored on the piece.
        String numAMostrar;
        
        if ("PRIME".equalsIgnoreCase(familia)) {
            puertoFisico = port + 1;
            // E.g. port 2 becomes puertoFisico 3 and label "C".
            numAMostrar = String.valueOf((char) ('A' + port));
        } else if ("ESSENTIAL".equalsIgnoreCase(familia)) {
            puertoFisico = port + 1;
            // Any port other than 0 is labelled "B".
            numAMostrar = port == 0 ? "A" : "B";
        } else if ("EV3".equalsIgnoreCase(familia)) {
            puertoFisico = port + 1;
            numAMostrar = Ev3Gestor.etiquetaPuerto(port);
        } else {
            // Ports of this family already arrive 1-based and are kept as they are.
            puertoFisico = port;
            numAMostrar = String.valueOf(port);
        }

        // 1. Elemento que representa al Hub anfitrión, buscado por MAC exacta;
        //    si no hay ninguno con esa MAC, se toma el primer Hub del mismo tipo.
        Componente hubEnCanvas = buscarHubPorMac(macDevice);
        // Fallback: the first component whose upper-cased type contains the family tag is bound to
        // this MAC with port 0 and marked online. Its type is not checked for "Hub".
        if (hubEnCanvas == null) {
            for (Componente fh : listaComponentes) {
                if (fh.getTipo().toUpperCase().contains(familia)) {
                    fh.setOrigenFisico(macDevice, 0);
                    fh.setEnLinea(true);
                    hubEnCanvas = fh;
                    break;
                }
            }
        }

        // 2. Localizar si esta pieza (Motor o Sensor) ya está en el lienzo
        Componente piezaVisual = null;
        
        // ESTRATEGIA 1: una pieza del mismo tipo asignada a este mismo MAC/Puerto
        for (Componente c : listaComponentes) {
            // Strategies run from most to least specific, and each stops at the first match in
            // list order.
            if (c.getTipo().equalsIgnoreCase(nombreLegoReal) && 
                c.getPuertoFisico() == puertoFisico && 
                c.getMacHub().equalsIgnoreCase(macDevice)) {
                piezaVisual = c;
                break;
            }
        }
        
        // ESTRATEGIA 2: Si no hay coincidencia de puerto, buscar una pieza apagada del mismo tipo y MAC
        if (piezaVisual == null) {
            for (Componente c : listaComponentes) {
                if (c.getTipo().equalsIgnoreCase(nombreLegoReal) && !c.isEnLinea() && c.getMacHub().equalsIgnoreCase(macDevice)) {
                    piezaVisual = c;
                    break;
                }
            }
        }

        // ESTRATEGIA 3: Si sigue sin haber coincidencia, buscar cualquier pieza del mismo tipo sin MAC o sin puerto
        if (piezaVisual == null) {
            for (Componente c : listaComponentes) {
                if (c.getTipo().equalsIgnoreCase(nombreLegoReal) && 
                    (c.getMacHub().isEmpty() || c.getPuertoFisico() == 0)) {
                    piezaVisual = c;
                    break;
                }
            }
        }

        // ESTRATEGIA 4: cualquier motor sin MAC o sin puerto sirve para un motor detectado
        if (piezaVisual == null && nombreLegoReal.contains("Motor")) {
            for (Componente c : listaComponentes) {
                // The reused motor keeps its own type even if it differs from the detected one.
                if (c.getTipo().contains("Motor") && (c.getMacHub().isEmpty() || c.getPuertoFisico() == 0)) {
                    piezaVisual = c;
                    break;
                }
            }
        }

        // 3. Reconexión de la pieza existente o creación de una nueva
        if (piezaVisual != null) {
            // --- ¡PIEZA YA EXISTENTE! ---
            piezaVisual.setOrigenFisico(macDevice, puertoFisico);
            piezaVisual.setEnLinea(true);
            
            // Conectar con el Hub del mismo MAC si no están conectados ya
            if (hubEnCanvas != null && !hubEnCanvas.getConexiones().contains(piezaVisual)) {
                hubEnCanvas.conectarCon(piezaVisual);
            }
            
            invalidate();
            Toast.makeText(getContext(), getContext().getString(R.string.aviso_pieza_en_puerto,
                    Textos.nombreComponente(getContext(), piezaVisual), numAMostrar), Toast.LENGTH_SHORT).show();
            return;
        }

        // --- ¡PIEZA NUEVA! Se crea bajo el hub, repartida en rejilla según el
        // puerto, y se conecta a él por cable.
        if (hubEnCanvas != null) {
            // With no hub on the canvas, nothing is created and no toast appears. Four per row:
            // columns sit at (col − 1.5) × 200, so ports 0..3 land at −300, −100, +100 and +300
            // from the hub; ports 4..7 go one row, 150, lower. The first row is 220 below the hub.
            float sep, vSep;
            if ("EV3".equalsIgnoreCase(familia)) {
                // EV3: cuatro puertos por fila
                sep = 200f;
                vSep = 150f;
                float filaActual = port / 4;
                float columnaActual = port % 4;
                float desplazamientoX = (columnaActual - 1.5f) * sep;
                float desplazamientoY = (filaActual * vSep) + 220f;
                crearYNuevoComponente(nombreLegoReal, getImagenSegunTipo(nombreLegoReal),
                    hubEnCanvas.getPosX() + desplazamientoX, hubEnCanvas.getPosY() + desplazamientoY);
            } else {
                sep = 200f;
                vSep = 150f;
                // Three per row: port 0 → −200, 1 → 0, 2 → +200, and port 3 starts the next row.
                // port / 3 is integer division, done before the float conversion.
                float filaActual = port / 3;
                float columnaActual = port % 3;
                float desplazamientoX = (columnaActual - 1.0f) * sep;
                float desplazamientoY = (filaActual * vSep) + 220f;
                crearYNuevoComponente(nombreLegoReal, getImagenSegunTipo(nombreLegoReal), 
                    hubEnCanvas.getPosX() + desplazamientoX, hubEnCanvas.getPosY() + desplazamientoY);
            }
            
            List<Componente> listaCompleta = getListaComponentes();
            // crearYNuevoComponente appends, so the new piece is the last one in the list.
            Componente pNueva = listaCompleta.get(listaCompleta.size() - 1);
            pNueva.setOrigenFisico(macDevice, puertoFisico);
            pNueva.setEnLinea(true);
            hubEnCanvas.conectarCon(pNueva);
            invalidate();
            Toast.makeText(getContext(), getContext().getString(R.string.aviso_detectado,
                    Textos.nombreTipo(getContext(), nombreLegoReal), numAMostrar), Toast.LENGTH_SHORT).show();
        }
    }

    /** Potencia de un motor cualquiera, delegada al adaptador de su familia.
     *  Solo se envía si el motor tiene hub, puerto y está en línea. */
    private void enviarPotenciaCualquierMotor(Componente motor, int potencia) {
        // Nothing is sent to a motor with no port, no hub or no connection, and that includes stop
        // commands.
        if (motor == null || motor.getPuertoFisico() <= 0 || motor.getMacHub().isEmpty()
                || !motor.isEnLinea()) return;
        HubAdaptador adaptador = adaptadorDe(motor);
        if (!adaptador.soportaMotores()) {
            // The power is passed along so the warning can be skipped for stops.
            avisarMotorNoDisponible(adaptador, potencia);
            return;
        }
        adaptador.potenciaMotor(motor.getMacHub(), motor.getPuertoFisico(), potencia);
    }

    /** Adaptador por nombre de familia ("EV3", "Prime", "Essential" o WeDo). */
    private HubAdaptador adaptadorDeFamilia(String familia) {
        if ("EV3".equals(familia))       return adaptadorEv3;
        if ("Prime".equals(familia))     return adaptadorPrime;
        if ("Essential".equals(familia)) return adaptadorEssential;
        return adaptadorWedo;
    }

    /** Adaptador del hub anfitrión de un componente; sin hub conocido se
     *  decide por el tipo del propio componente. */
    private HubAdaptador adaptadorDe(Componente comp) {
        // A hub uses its own type. Any other piece uses its host hub found by MAC, or its own type
        // when no hub matches.
        Componente hub = comp.getTipo().contains("Hub") ? comp : buscarHubPorMac(comp.getMacHub());
        String tipo = (hub != null ? hub.getTipo() : comp.getTipo()).toUpperCase();
        // Checked in this order; a type matching none of them gets the bleManager adapter.
        if (tipo.contains("PRIME"))     return adaptadorPrime;
        if (tipo.contains("ESSENTIAL")) return adaptadorEssential;
        if (tipo.contains("EV3"))       return adaptadorEv3;
        return adaptadorWedo;
    }

    // Envío universal de color al LED del hub, delegado al adaptador de
    // su familia.
    private void enviarColorLedHub(Componente comp, int color) {
        if (comp == null) return;
        
        Componente hub;
        // Buscamos el Hub Anfitrión.
        if (comp.getTipo().contains("Hub")) {
            hub = comp; // Si la regla se dispara desde el Hub, usa su propio localizador.
        } else {
            hub = buscarHubPorMac(comp.getMacHub());
        }
        
        // Solo se bloquea si el hub es conocido y está desconectado
        boolean hubEstaActivo = (hub == null || hub.isEnLinea());
        
        // An unknown hub (null) counts as active, so the colour is still sent to the component's
        // own MAC.
        if (hubEstaActivo) {
            HubAdaptador adaptador = adaptadorDe(comp);
            
            // Si la familia no tiene LED programable, se avisa del bloqueo.
            if (!adaptador.soportaLedHub()) {
                avisarLedNoDisponible(adaptador);
                return;
            }

            // Without a MAC there is nowhere to send, and the call ends silently.
            if (!comp.getMacHub().isEmpty()) {
                adaptador.colorLedHub(comp.getMacHub(), color);
            }
        }
    }

    /**
     * Emite un aviso de que el hub actual no puede encender motores, con
     * anti-spam (un mensaje no se repite más de una vez cada 5 segundos).
     * No bloquea nada: el resto de lo configurado se sigue ejecutando.
     */
    private void avisarMotorNoDisponible(HubAdaptador adaptador, int potencia) {
        if (potencia == 0) return; // apagar motores no necesita aviso
        // elapsedRealtime is monotonic, so the 5 s window is not affected by clock changes.
        long ahora = SystemClock.elapsedRealtime();
        if (ahora - ultimoAvisoMotorMs < 5000) return;
        ultimoAvisoMotorMs = ahora;
        Toast.makeText(getContext(),
                getContext().getString(R.string.aviso_motores_no, adaptador.familia()),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Aviso (con anti-spam de 5 s) de que el hub actual no enciende su LED:
     * el resto de lo configurado en la regla se ejecuta.
     */
    private void avisarLedNoDisponible(HubAdaptador adaptador) {
        long ahora = SystemClock.elapsedRealtime();
        if (ahora - ultimoAvisoLedMs < 5000) return;
        ultimoAvisoLedMs = ahora;
        Toast.makeText(getContext(),
                getContext().getString(R.string.aviso_led_no, adaptador.familia()),
                Toast.LENGTH_SHORT).show();
    }

    // OBJETOS INTERNOS Y GRAFO VISUAL

    // Crea un componente nuevo, numerado por tipo, dentro de los límites del mundo.
    public void crearYNuevoComponente(String tipo, int resId, float x, float y) {
        // The per-type counter gives the visible number: the third "Motor" created becomes Motor
        // 3. Removing a piece never lowers the counter, so numbers are not reused.
        int actual = contadoresTipos.getOrDefault(tipo, 0);
        actual++;
        contadoresTipos.put(tipo, actual);
        // Position is clamped into the world, e.g. x = −50 becomes 0.
        Componente comp = new Componente(tipo, actual, 
        Math.max(0f, Math.min(camara.mundoAncho(), x)), 
        Math.max(0f, Math.min(camara.mundoAlto(), y)), resId);
        listaComponentes.add(comp);
        invalidate();
    }

    // RENDERIZADO GRÁFICO (onDraw)

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Tema.Estilo ts = Tema.actual(getContext());
        // Created lazily because it needs a Context; limitesContenido creates it the same way.
        if (pintor == null) pintor = new TarjetaPintor(getContext());

        // Color de la zona fuera del mundo.
        canvas.drawColor(TarjetaPintor.colorFueraDelMundo(ts.fondoLienzo));

        // El mundo se pinta desplazado y escalado por la cámara.
        canvas.save();
        // Translation is applied before scale, so a world point p appears at desp + p × escala;
        // e.g. escala 0.5, despX 100 and x 400 give 300.
        canvas.translate(camara.despX, camara.despY);
        canvas.scale(camara.escala, camara.escala);
        pintor.pintarMundo(canvas, camara.mundoAncho(), camara.mundoAlto(),
                camara.escala, ts);

        // Aseguramos que las tarjetas tengan el tamaño correcto según su contenido.
        for (Componente c : listaComponentes) pintor.ajustarTamano(c, ts);

        // Primero los cables (debajo).
        for (Componente c : listaComponentes) {
            // All cables are drawn in one pass before any card, so they sit underneath; every
            // card's size was adjusted first.
            for (Componente conectado : c.getConexiones()) {
                pintor.pintarCable(canvas, c, conectado, ts);
            }
        }
        // Luego las tarjetas.
        for (Componente c : listaComponentes) {
            // Only a piece bound to a hub can be offline; unbound pieces are drawn normally.
            boolean offline = !c.getMacHub().isEmpty() && !c.isEnLinea();
            pintor.pintarTarjeta(canvas, c, valorParaTarjeta(c, offline),
                    c == componenteSeleccionado, offline, ts);
        }
        // Restored before the overlays so the label and minimap use screen coordinates and do not
        // move with the camera.
        canvas.restore();

        // La etiqueta y el mini-mapa son elementos fijos del visor.
        if (miniMapa != null && camaraIniciada) {
            // The overlays wait until the view has a size, since they are placed from it.
            miniMapa.pintar(canvas, camara, listaComponentes, ts);
        }
        if (etiqueta != null && camaraIniciada) etiqueta.pintar(canvas, ts);
    }

    /** El texto de lectura de una tarjeta.
     *  Hub desconectado: su estado domina sobre cualquier número. */
    private TarjetaPintor.Valor valorParaTarjeta(Componente c, boolean offline) {
        Context ctx = getContext();
        if (offline) return TarjetaPintor.Valor.de(ctx.getString(R.string.estado_sin_conexion));
        String tipo = c.getTipo();
        int valor = c.getUltimoValorSensor();
        // Checks run in this order, so a type containing several keywords takes the first branch:
        // "Hub" wins over the rest, and "Color" over "Distancia".
        if (tipo.contains("Hub")) {
            if (c.getMacHub().isEmpty()) {
                return TarjetaPintor.Valor.de(ctx.getString(R.string.estado_sin_conectar));
            }
            // Los Hub Essential/Prime muestran su orientación.
            if (tipo.contains("Essential") || tipo.contains("Prime")) {
                String txt = Textos.orientacion(ctx, valor);
                // The angle is appended only when there is a direction (value not 0) and a
                // positive angle.
                if (valor != 0 && c.getAnguloInclinacionReal() > 0) {
                    txt += " " + c.getAnguloInclinacionReal() + "°";
                }
                // A button value of 1 shows ◀, 2 shows ▶, and any other non-zero value shows both.
                if (tipo.contains("Prime") && c.getBotonesHub() != 0) {
                    // Flecha de los botones pulsados en el hub.
                    txt += "  " + (c.getBotonesHub() == 1 ? "◀"
                            : c.getBotonesHub() == 2 ? "▶" : "◀▶");
                }
                return TarjetaPintor.Valor.de(txt);
            }
            return TarjetaPintor.Valor.de(ctx.getString(R.string.estado_conectado));
        }
        if (tipo.contains("Motor")) {
            String txt = c.getVelocidad() + " %";
            if (c.getAngulo() != 0) txt += "  " + c.getAngulo() + "°";
            return TarjetaPintor.Valor.de(txt);
        }
        if (tipo.contains("Color")) {
            return TarjetaPintor.Valor.conColor(
                    Textos.nombreColor(ctx, valor), c.getColorRgbLego());
        }
        if (tipo.contains("Distancia")) {
            // Escala en cm por paso según la familia del hub.
            HubAdaptador ad = adaptadorDe(c);
            // Falls back to 1 cm per step when no adapter is available.
            int cmPaso = ad != null ? ad.cmPorPasoDistancia() : 1;
            // E.g. 5 cm steps and a reading of 12 give 60 cm, shown as "or more" because the
            // reading is 10 or more. With 1 cm steps the "or more" text never appears.
            int cm = valor * cmPaso;
            // Con pasos gruesos (≥ 5 cm), una lectura de 10 o más significa
            // "esa distancia o más".
            if (cmPaso >= 5 && valor >= 10) {
                return TarjetaPintor.Valor.de(ctx.getString(R.string.valor_cm_o_mas, cm));
            }
            return TarjetaPintor.Valor.de(ctx.getString(R.string.valor_cm, cm));
        }
        if (tipo.contains("Inclin")) {
            return TarjetaPintor.Valor.de(Textos.orientacion(ctx, valor));
        }
        if (tipo.contains("Giroscopio")) {
            // Grados de giro desde el último cero.
            return TarjetaPintor.Valor.de(ctx.getString(R.string.valor_grados, valor));
        }
        if (tipo.contains("Matriz") || tipo.contains("Led") || tipo.contains("LED")) {
            return TarjetaPintor.Valor.de("");
        }
        return TarjetaPintor.Valor.de(String.valueOf(valor));
    }

    // ── Cámara, mini-mapa y etiqueta ──

    private void iniciarCamara() {
        densidad = getResources().getDisplayMetrics().density;
        // The world is sized in dp and converted to pixels: at density 2.5 it is 7500 × 5000 px.
        camara.setMundo(MUNDO_ANCHO_DP * densidad, MUNDO_ALTO_DP * densidad,
                40f * densidad);
        miniMapa = new MiniMapaLienzo(getContext());
        etiqueta = new EtiquetaProyecto(getContext());
    }

    public void setOyenteTitulo(OyenteTitulo o) { this.oyenteTitulo = o; }

    /** Nombre del proyecto en la etiqueta superior. */
    public void setTituloProyecto(String nombre) {
        if (etiqueta == null) return;
        etiqueta.setNombre(nombre);
        colocarSuperpuestos();
        invalidate();
    }

    /** Márgenes del sistema (barras y recorte) para apartar el mini-mapa y
     *  la etiqueta, que viven como elementos fijos sobre el mundo. */
    public void setMargenesSistema(int izq, int arr, int der) {
        // Unchanged insets skip the relayout and the redraw.
        if (izq == margenIzq && arr == margenArr && der == margenDer) return;
        margenIzq = izq; margenArr = arr; margenDer = der;
        colocarSuperpuestos();
        invalidate();
    }

    private void colocarSuperpuestos() {
        if (miniMapa == null || etiqueta == null) return;
        miniMapa.setMargenes(margenArr, margenDer);
        // The minimap is placed first, because the label's right limit is taken from the minimap's
        // left edge minus the padding.
        miniMapa.colocar(camara.vistaAncho(), camara.vistaAlto(),
                camara.mundoAncho(), camara.mundoAlto());
        float pad = 10f * densidad;
        etiqueta.colocar(margenIzq + pad, margenArr + pad,
                miniMapa.izquierda() - pad);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0 && miniMapa != null) {
            boolean yaHabiaTamano = camaraIniciada;
            // The world point at the centre is read before setVista changes the view size, so it
            // can be centred again afterwards.
            float cx = camara.centroMundoX(), cy = camara.centroMundoY();
            camara.setVista(w, h);
            camaraIniciada = true;
            // Un cambio de tamaño conserva el punto del mundo que se miraba;
            // la primera vez (o con un proyecto pendiente) se encuadra.
            if (yaHabiaTamano && !encuadrePendiente) camara.centrarEn(cx, cy);
            else {
                // Cleared here so a later resize keeps the current point instead of framing again.
                encuadrePendiente = false;
                encuadrarAlAbrir();
                ayudaDelLienzoUnaVez();
            }
            colocarSuperpuestos();
            invalidate();
        }
    }

    /** Primera apertura: ayuda sobre cómo moverse por este lienzo. */
    private void ayudaDelLienzoUnaVez() {
        try {
            SharedPreferences p =
                    getContext().getSharedPreferences("pref_lienzo", Context.MODE_PRIVATE);
            if (!p.getBoolean("ayuda_camara", false)) {
                // The flag is saved before the toast, so with these preferences the help appears
                // at most once, even if the toast fails.
                p.edit().putBoolean("ayuda_camara", true).apply();
                Toast.makeText(getContext(), R.string.lienzo_ayuda, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) { /* ayuda opcional */ }
    }

    // ── Encuadre ──

    /** Cuadro que abarca todas las piezas, sin el margen del mundo. */
    private RectF limitesContenido() {
        // Returns null for an empty canvas, which callers treat as nothing to frame.
        if (listaComponentes.isEmpty()) return null;
        if (pintor == null) pintor = new TarjetaPintor(getContext());
        Tema.Estilo ts = Tema.actual(getContext());
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        // Positions are card centres, so each card spans half its width and height on either side.
        // Sizes are refreshed first because the box depends on them.
        for (Componente c : listaComponentes) {
            pintor.ajustarTamano(c, ts);
            minX = Math.min(minX, c.getPosX() - c.getAncho() / 2f);
            minY = Math.min(minY, c.getPosY() - c.getAlto() / 2f);
            maxX = Math.max(maxX, c.getPosX() + c.getAncho() / 2f);
            maxY = Math.max(maxY, c.getPosY() + c.getAlto() / 2f);
        }
        return new RectF(minX, minY, maxX, maxY);
    }

    /** El mundo tiene un tamaño mínimo fijo y solo crece hacia la derecha y
     *  hacia abajo lo justo cuando alguna pieza se sale de él. */
    private void ajustarMundoAlContenido() {
        float w = MUNDO_ANCHO_DP * densidad;
        float h = MUNDO_ALTO_DP * densidad;
        RectF c = limitesContenido();
        if (c != null) {
            float margen = 160f * densidad;
            // E.g. at density 2 the minimum width is 6000 px; a card whose right edge is at 6100
            // makes it 6100 + 320 = 6420. The world never shrinks below the minimum and never
            // grows left or up.
            w = Math.max(w, c.right + margen);
            h = Math.max(h, c.bottom + margen);
        }
        camara.setMundo(w, h, 40f * densidad);
        if (miniMapa != null && camara.vistaAncho() > 0f) colocarSuperpuestos();
    }

    /** Vista de apertura a escala real, sin ampliar pantallas pequeñas ni
     *  reducir proyectos que ya caben.
     */
    private void encuadrarAlAbrir() {
        // The world is resized first so the framing and acotar use the grown limits.
        ajustarMundoAlContenido();
        camara.escala = 1f;
        camara.despX = 0f;
        camara.despY = 0f;
        camara.acotar();
        RectF cont = limitesContenido();
        // When everything already fits at scale 1 from the origin, the view stays there.
        if (cont == null || camara.seVeTodo(cont.left, cont.top, cont.right, cont.bottom)) {
            return;
        }
        // The margin is at least 24 dp, or the top inset plus 8 dp when that is larger.
        camara.encuadrar(cont.left, cont.top, cont.right, cont.bottom,
                Math.max(24f * densidad, margenArr + 8f * densidad),
                1f);
    }

    /** Navegación rápida del botón: empequeñece todo cuando el proyecto
     * excede la pantalla y vuelve a 1:1 cuando ya cabe.
     */
    private void alternarEncuadre() {
        RectF cont = limitesContenido();
        if (cont == null) {
            // With no pieces, go back to scale 1 around the view centre.
            camara.zoomEn(camara.vistaAncho() / 2f, camara.vistaAlto() / 2f, 1f);
            return;
        }
        float margen = 24f * densidad;
        // Scale at which the content fits inside a 24 dp margin. E.g. a 1080 × 1920 px view at
        // density 2 (96 px of margins) with 2000 × 1000 content: min(984/2000, 1824/1000) = 0.492.
        // Math.max(1f, …) avoids dividing by zero for a zero-size box.
        float caben = Math.min(
                (camara.vistaAncho() - 2f * margen) / Math.max(1f, cont.width()),
                (camara.vistaAlto() - 2f * margen) / Math.max(1f, cont.height()));
        float general = CamaraLienzo.limitarEscala(Math.min(caben, 1f));
        // Already at the overview (within 0.03) with everything visible: go back to 1:1, centred
        // on the content. Otherwise frame the content. Repeated presses alternate between the two.
        if (Math.abs(camara.escala - general) < 0.03f
                && camara.seVeTodo(cont.left, cont.top, cont.right, cont.bottom)) {
            camara.escala = 1f;
            camara.centrarEn(cont.centerX(), cont.centerY());
        } else {
            camara.encuadrar(cont.left, cont.top, cont.right, cont.bottom, margen, 1f);
        }
    }

    /** Tocar el mapa centra la cámara en ese punto, sin cambiar la escala. */
    private void irAlPuntoDelMapa(float sx, float sy) {
        float[] p = miniMapa.mundoDesdeMapa(sx, sy, camara.mundoAncho(), camara.mundoAlto());
        camara.centrarEn(p[0], p[1]);
        invalidate();
    }

    /** Crea una pieza donde se está mirando (punto del mundo bajo el centro de
     *  la vista), desplazándola en diagonal si cae encima de otra. */
    public void crearEnCentroVisible(String tipo, int resId) {
        // Before the view has a size, the fixed point (400, 500) in pixels is used.
        float x = camaraIniciada ? camara.centroMundoX() : 400f;
        float y = camaraIniciada ? camara.centroMundoY() : 500f;
        // Up to 40 diagonal steps of 28 dp while another card centre lies within 20 dp on both
        // axes; after that the piece is placed anyway. crearYNuevoComponente clamps it into the
        // world.
        for (int i = 0; i < 40 && hayPiezaCerca(x, y); i++) {
            x += 28f * densidad;
            y += 28f * densidad;
        }
        crearYNuevoComponente(tipo, resId, x, y);
    }

    private boolean hayPiezaCerca(float mx, float my) {
        float tol = 20f * densidad;
        for (Componente c : listaComponentes) {
            if (Math.abs(c.getPosX() - mx) < tol && Math.abs(c.getPosY() - my) < tol) return true;
        }
        return false;
    }

    /** Lleva la tarjeta manteniendo donde se agarró (sin saltos). */
    private void moverTarjetaA(float sx, float sy) {
        if (componenteSeleccionado == null) return;
        float mx = camara.mundoX(sx) + offsetTarjetaX;
        float my = camara.mundoY(sy) + offsetTarjetaY;
        // Clamped so the card centre stays inside the world.
        componenteSeleccionado.setPosX(Math.max(0f, Math.min(camara.mundoAncho(), mx)));
        componenteSeleccionado.setPosY(Math.max(0f, Math.min(camara.mundoAlto(), my)));
    }

    private void pedirAutoDesplazamiento() {
        // Prevents a second loop from being posted while one is already running; the runnable
        // clears the flag when it stops.
        if (autoDesplazando) return;
        float borde = 56f * densidad;
        if (ultX < borde || ultX > getWidth() - borde
                || ultY < borde || ultY > getHeight() - borde) {
            autoDesplazando = true;
            postOnAnimation(autoDesplazar);
        }
    }

    /** Punto medio y distancia entre los dos dedos que no sean `saliente`
     *  (-1 para tomarlos todos). Rehacer la referencia al subir un dedo evita
     *  el salto de zoom/paneo al cambiar de dedos. */
    private boolean tomarReferenciaDosDedos(MotionEvent e, int saliente) {
        // Takes the first two pointer indices other than saliente. With fewer than two left it
        // returns false and keeps the previous reference.
        int a = -1, b = -1;
        for (int i = 0; i < e.getPointerCount(); i++) {
            if (i == saliente) continue;
            if (a < 0) a = i; else if (b < 0) b = i;
        }
        if (b < 0) return false;
        refCx = (e.getX(a) + e.getX(b)) / 2f;
        refCy = (e.getY(a) + e.getY(b)) / 2f;
        refDist = (float) Math.hypot(e.getX(a) - e.getX(b), e.getY(a) - e.getY(b));
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float x = event.getX(), y = event.getY();
                ultX = x; ultY = y; startX = x; startY = y;
                fondoUltX = x; fondoUltY = y;
                seMovio = false;

                // Los controles fijos (botón de encuadre, mini-mapa y título)
                // tienen prioridad sobre cualquier pieza del mundo.
                if (miniMapa != null && miniMapa.contieneBoton(x, y)) { modoToque = TOQUE_BOTON; return true; }
                if (miniMapa != null && miniMapa.contieneMapa(x, y)) {
                    modoToque = TOQUE_MAPA;
                    irAlPuntoDelMapa(x, y);
                    return true;
                }
                // The title takes the touch only when a listener is set; otherwise the touch falls
                // through to the world.
                if (etiqueta != null && oyenteTitulo != null && etiqueta.contiene(x, y)) {
                    modoToque = TOQUE_ETIQUETA; return true;
                }

                componenteSeleccionado = null;
                float mx = camara.mundoX(x), my = camara.mundoY(y);
                // Recorremos al revés los objetos para que se pueda arrastrar el último que fue dibujado.
                for (int i = listaComponentes.size() - 1; i >= 0; i--) {
                    Componente c = listaComponentes.get(i);
                    if (c.contienePunto(mx, my)) {
                        componenteSeleccionado = c;
                        break;
                    }
                }
                if (componenteSeleccionado != null) {
                    // The offset from the card centre to the touch point keeps the grab point
                    // under the finger during the drag.
                    offsetTarjetaX = componenteSeleccionado.getPosX() - mx;
                    offsetTarjetaY = componenteSeleccionado.getPosY() - my;
                    modoToque = TOQUE_TARJETA;
                } else {
                    // Arrastrar el fondo desplaza la cámara.
                    modoToque = TOQUE_FONDO;
                }
                invalidate();
                return true;
            }

            // El segundo dedo pasa el gesto a la cámara: zoom y paneo se
            // aplican sobre el mundo y ninguna pieza acompaña a los dedos.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    // Once in camera mode the gesture stays there until ACTION_UP or
                    // ACTION_CANCEL, even with one finger left; single-finger moves are then
                    // ignored.
                    modoToque = TOQUE_CAMARA;
                    // Marking the gesture as moved means lifting the fingers never counts as a
                    // tap, so a pinch that starts on a card never opens its menu.
                    seMovio = true;
                    tomarReferenciaDosDedos(event, -1);
                }
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                // Rebuilds the reference from the remaining fingers, skipping the one being
                // lifted, so the next move does not jump.
                if (modoToque == TOQUE_CAMARA) tomarReferenciaDosDedos(event, event.getActionIndex());
                return true;

            case MotionEvent.ACTION_MOVE: {
                // Con dos dedos la acción siempre es de cámara: zoom por separación
                // y paneo por el desplazamiento del punto medio.
                if (modoToque == TOQUE_CAMARA) {
                    if (event.getPointerCount() >= 2) {
                        float cx = (event.getX(0) + event.getX(1)) / 2f;
                        float cy = (event.getY(0) + event.getY(1)) / 2f;
                        float dist = (float) Math.hypot(
                                event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                        // A separation of 8 px or less is not used for the ratio, since dividing
                        // by a near-zero distance gives a huge zoom step; such moves only pan.
                        float f = (refDist > 8f && dist > 8f) ? dist / refDist : 1f;
                        camara.gestoDosDedos(refCx, refCy, cx, cy, f);
                        // The reference advances on every move, so each call passes only the
                        // change since the previous event.
                        refCx = cx; refCy = cy; refDist = dist;
                        invalidate();
                    }
                    return true;
                }
                float x = event.getX(), y = event.getY();
                if (modoToque == TOQUE_MAPA) {
                    irAlPuntoDelMapa(x, y);
                    return true;
                }
                // Los toques tienen un margen para que un roce involuntario
                // no mueva una pieza ni la cámara.
                if (modoToque == TOQUE_TARJETA) {
                    ultX = x; ultY = y;
                    if (!seMovio) {
                        // The threshold is in raw pixels and checked per axis: a drift of 9 px
                        // right and 9 px down is still a tap.
                        if (Math.abs(x - startX) < UMBRAL_MOVIMIENTO
                                && Math.abs(y - startY) < UMBRAL_MOVIMIENTO) return true;
                        seMovio = true;
                    }
                    moverTarjetaA(x, y);
                    pedirAutoDesplazamiento();
                    invalidate();
                } else if (modoToque == TOQUE_FONDO) {
                    if (!seMovio) {
                        if (Math.abs(x - startX) < UMBRAL_MOVIMIENTO
                                && Math.abs(y - startY) < UMBRAL_MOVIMIENTO) return true;
                        seMovio = true;
                        // Panning starts from the first touch, not from where the threshold was
                        // crossed, so the world catches up with the finger instead of lagging 10
                        // px behind.
                        fondoUltX = startX;
                        fondoUltY = startY;
                    }
                    camara.mover(x - fondoUltX, y - fondoUltY);
                    fondoUltX = x;
                    fondoUltY = y;
                    invalidate();
                }
                return true;
            }

            case MotionEvent.ACTION_UP: {
                float x = event.getX(), y = event.getY();
                // Read before the reset, because the tap, button and title actions all depend on
                // the mode the gesture had.
                int previo = modoToque;
                modoToque = TOQUE_NADA;
                if (previo == TOQUE_TARJETA && !seMovio && componenteSeleccionado != null) {
                    // Clic corto: se abre el menú de opciones normal.
                    mostrarDialogoOpciones(componenteSeleccionado);
                } else if (previo == TOQUE_BOTON && miniMapa != null
                        && miniMapa.contieneBoton(x, y)) {
                    alternarEncuadre();
                } else if (previo == TOQUE_ETIQUETA && etiqueta != null
                        && oyenteTitulo != null && etiqueta.contiene(x, y)) {
                    oyenteTitulo.alPulsarTitulo();
                }
                invalidate();
                return true;
            }

            case MotionEvent.ACTION_CANCEL:
                modoToque = TOQUE_NADA;
                invalidate();
                return true;
        }
        // Every event is consumed so the view keeps receiving the rest of the gesture.
        return true;
    }

    // DIÁLOGOS Y EDITORES: configuración y programación de reglas

    private void mostrarDialogoOpciones(Componente comp) {
        // Un vehículo guardado prima sobre la ficha de los motores: un toque
        // sobre cualquiera de sus piezas abre la ficha del vehículo.
        List<Componente> gemelos = Vehiculo.gemelosDe(comp, listaComponentes);
        // A saved vehicle takes precedence over the piece sheet.
        if (!gemelos.isEmpty()) {
            abrirVehiculoDesdeLienzo(comp, gemelos);
            return;
        }
        mostrarFichaPieza(comp);
    }

    /** Abre la ficha de la pieza. */
    private void mostrarFichaPieza(Componente comp) {
        FichaPieza.mostrar(getContext(), crearAnfitrionFicha(), comp);
    }

    // ── Vehículos guardados desde el lienzo ─────────────────────────────────

    private void abrirVehiculoDesdeLienzo(Componente comp, List<Componente> gemelos) {
        // With a single partner there is nothing to choose, so the vehicle sheet opens directly.
        if (gemelos.size() == 1) {
            fichaVehiculoDesdeLienzo(comp, gemelos.get(0));
            return;
        }
        Context ctx = getContext();
        PanelUi ui = new PanelUi(ctx);
        // A one-element array lets the row lambdas reach the dialog, which only exists after the
        // rows are built.
        Dialog[] dlg = new Dialog[1];
        LinearLayout cuerpo = ui.vertical();
        for (Componente g : gemelos) {
            cuerpo.addView(ui.filaOpcion(Textos.icono(g.getTipo()), 1,
                            Textos.nombreComponente(ctx, g), etiquetaMotorDe(g),
                            false, v -> { dlg[0].dismiss(); fichaVehiculoDesdeLienzo(comp, g); }),
                    ui.anchoTotal(0, 8));
        }
        TextView otros = ui.chip(ctx.getString(R.string.veh_otros_ajustes), false);
        otros.setOnClickListener(v -> { dlg[0].dismiss(); mostrarFichaPieza(comp); });
        cuerpo.addView(otros, ui.anchoTotal(4, 0));
        dlg[0] = ui.dialogoTarjeta(ctx.getString(R.string.veh_elegir_pareja),
                Textos.icono(comp.getTipo()), 1, cuerpo,
                null, null, ctx.getString(R.string.btn_cancelar), null);
        dlg[0].show();
    }

    private void fichaVehiculoDesdeLienzo(Componente comp, Componente gemelo) {
        Context ctx = getContext();
        FichaVehiculo.mostrar(ctx, anfitrionVehiculo(),
                Vehiculo.configGuardada(comp, gemelo), false, R.string.veh_otros_ajustes,
                () -> mostrarFichaPieza(comp), cfg -> {
                    Vehiculo.guardarEn(cfg);
                    invalidate();
                    Toast.makeText(ctx, R.string.veh_guardado, Toast.LENGTH_SHORT).show();
                });
    }

    private FichaVehiculo.Anfitrion anfitrionVehiculo() {
        return new FichaVehiculo.Anfitrion() {
            @Override public String etiquetaMotor(Componente g) {
                return etiquetaMotorDe(g);
            }
            @Override public void probarMotores(List<AccionRegla> plan,
                                                Runnable alTerminar) {
                probarVehiculo(plan, alTerminar);
            }
            @Override public void pararPrueba() { pararPruebaVehiculo(); }
            @Override public int estadoUnion(Componente izquierdo,
                                             Componente derecho) {
                return estadoUnionMotores(izquierdo, derecho);
            }
        };
    }

    private String etiquetaMotorDe(Componente g) {
        return etiquetaPuerto(adaptadorDe(g).familia(), g.getPuertoFisico());
    }

    private FichaPieza.Anfitrion crearAnfitrionFicha() {
        return new FichaPieza.Anfitrion() {
            @Override public List<Componente> componentes() {
                return listaComponentes;
            }
            @Override public String lectura(Componente c) {
                boolean offline = !c.getMacHub().isEmpty() && !c.isEnLinea();
                return valorParaTarjeta(c, offline).texto;
            }
            @Override public String detalle(Componente c) {
                return detallePieza(c);
            }
            @Override public int cmPorPasoDistancia(Componente c) {
                return adaptadorDe(c).cmPorPasoDistancia();
            }
            @Override public boolean tieneOjos(Componente c) {
                return c.getTipo().contains("Distancia")
                        && adaptadorDe(c).soportaOjos();
            }
            @Override public void nuevaRegla(Componente c) {
                mostrarCreadorDeReglas(c);
            }
            @Override public void editarRegla(Componente c, int indice) {
                iniciarEdicionRegla(c, indice);
            }
            @Override public void apodo(Componente c) {
                mostrarDialogoCambiarAlias(c);
            }
            @Override public void cable(Componente c) {
                mostrarDialogoConectarCon(c);
            }
            @Override public void velocidadAngulo(Componente c) {
                mostrarDialogoVelocidadAngulo(c);
            }
            @Override public void menuMatriz(Componente c) {
                mostrarMenuMatrizPrincipal(c);
            }
            @Override public void opcionesHub(Componente c) {
                mostrarListaOpcionesDisponibles(c);
            }
            @Override public void quitar(Componente c) {
                confirmarEliminarComponente(c);
            }
            @Override public void reglasCambiadas() {
                invalidate();
            }
        };
    }

    /** Quitar una pieza borra también las acciones que la tenían como destino. */
    private void confirmarEliminarComponente(Componente comp) {
        Context ctx = getContext();
        int reglas = 0;
        for (Componente c : listaComponentes) {
            for (ReglaAccion r : c.getReglas()) {
                // Counts rules, not actions, that target the piece; the count goes into the
                // confirmation text.
                if (r.usaDestino(comp)) reglas++;
            }
        }
        String mensaje = ctx.getString(R.string.confirmar_quitar_mensaje);
        if (reglas > 0) {
            mensaje += "\n" + ctx.getString(R.string.confirmar_quitar_reglas,
                    reglas);
        }
        new AlertDialog.Builder(ctx)
                .setTitle(ctx.getString(R.string.confirmar_quitar_titulo,
                        Textos.nombreComponente(ctx, comp)))
                .setMessage(mensaje)
                .setPositiveButton(R.string.btn_quitar, (d, w) -> eliminarComponente(comp))
                .setNegativeButton(R.string.btn_cancelar, null)
                .show();
    }

    private void eliminarComponente(Componente comp) {
        for (Componente c : listaComponentes) {
            // Cables to the removed piece are dropped from every component, and its actions from
            // every rule.
            c.getConexiones().remove(comp);
            Iterator<ReglaAccion> it = c.getReglas().iterator();
            while (it.hasNext()) {
                ReglaAccion r = it.next();
                // A rule is deleted only if it lost actions and is now empty; a rule that was
                // already empty is kept. The iterator's remove avoids a
                // ConcurrentModificationException.
                if (r.quitarAccionesDe(comp) > 0 && r.getAcciones().isEmpty()) {
                    it.remove();
                }
            }
        }
        listaComponentes.remove(comp);
        // Clears the selection so no later drag or redraw refers to a removed card.
        if (componenteSeleccionado == comp) componenteSeleccionado = null;
        invalidate();
    }

    /** Abre el editor cargado con los datos de una regla para modificarla. */
    private void iniciarEdicionRegla(Componente comp, int index) {
        // An out-of-range index opens nothing.
        if (index < 0 || index >= comp.getReglas().size()) return;
        indiceReglaEnEdicion = index;
        // The draft is cleared so the editor loads the actions of the rule being edited.
        accionesBorrador = null;
        ReglaAccion r = comp.getReglas().get(index);
        abrirEditorAcciones(comp, r.getTipoCondicion(), r.getValorMin(), r.getValorMax());
    }

    /** Lista de opciones disponibles para el hub actual. */
    private void mostrarListaOpcionesDisponibles(Componente comp) {
        Context ctx = getContext();
        // Tilt and diagnostics are offered only for hub types containing "Prime" or "Essential".
        boolean soporteSensor =
                comp.getTipo().contains("Prime") || comp.getTipo().contains("Essential");
        List<DialogosPieza.Opcion> ops = new ArrayList<>();

        // Opción universal: escanear y conectar hubs LEGO disponibles.
        ops.add(new DialogosPieza.Opcion(R.drawable.ic_t_hub, 3,
                ctx.getString(R.string.hub_conectar), null,
                () -> iniciarEscaneoBleParaHub(comp)));

        // Inclinación de los hubs Essential/Prime.
        if (soporteSensor) {
            ops.add(new DialogosPieza.Opcion(R.drawable.ic_t_inclinacion, 0,
                    ctx.getString(R.string.hub_inclinacion), null, () -> {
                // A condition chosen from this menu always creates a new rule.
                indiceReglaEnEdicion = -1;
                accionesBorrador = null;
                configurarReglaSensorInclinacion(comp);
            }));
        }

        // Botones del hub (Prime).
        if (comp.getTipo().contains("Prime")) {
            ops.add(new DialogosPieza.Opcion(R.drawable.ic_t_botones, 0,
                    ctx.getString(R.string.hub_botones), null, () -> {
                indiceReglaEnEdicion = -1;
                accionesBorrador = null;
                configurarReglaBotonesHub(comp);
            }));
        }

        // Color del LED del hub.
        ops.add(new DialogosPieza.Opcion(R.drawable.ic_t_paleta, 2,
                ctx.getString(R.string.hub_color_led), null,
                () -> mostrarSelectorColorLed(comp)));

        // Prueba de sonidos.
        ops.add(new DialogosPieza.Opcion(R.drawable.ic_t_sonido, 1,
                ctx.getString(R.string.hub_sonidos), null,
                () -> EditorReglas.probarSonido(ctx)));

        // EV3: calibrado de colores.
        if (comp.getTipo().contains("EV3")) {
            ops.add(new DialogosPieza.Opcion(R.drawable.ic_t_paleta, 0,
                    ctx.getString(R.string.ev3_calibrar_menu), null,
                    () -> Ev3CalibrarColor.mostrar(ctx, ev3Gestor)));
        }

        // Prime: matriz 5x5 del hub.
        if (comp.getTipo().contains("Prime")) {
            ops.add(new DialogosPieza.Opcion(R.drawable.ic_t_matriz5, 2,
                    ctx.getString(R.string.hub5_menu), null, () -> {
                EditoresHub.Probador p = (c, nhub) ->
                        probarMatrizHub(comp, nhub);
                EditoresHub.elegir(ctx, comp, false, p, nhub -> {
                    ContenidoHub nuevo = BibliotecaHub.resolver(ctx, nhub);
                    if (nuevo != null) probarMatrizHub(comp, nuevo);
                });
            }));
        }

        // Diagnóstico BLE del hub (Essential/Prime).
        if (soporteSensor) {
            ops.add(new DialogosPieza.Opcion(R.drawable.ic_t_libro, 3,
                    ctx.getString(R.string.hub_diagnostico), null,
                    () -> mostrarDiagnosticoHub(comp)));
        }

        // Sondas de prueba del Prime: suben un programa al hub y lo ejecutan.
        if (comp.getTipo().contains("Prime")) {
            ops.add(new DialogosPieza.Opcion(R.drawable.ic_t_libro, 3,
                    ctx.getString(R.string.prime_sonda_menu), null,
                    this::confirmarSondaPrime));
            ops.add(new DialogosPieza.Opcion(R.drawable.ic_t_matriz, 2,
                    ctx.getString(R.string.prime_sonda_matriz_menu), null,
                    this::confirmarSondaMatrizPrime));
            ops.add(new DialogosPieza.Opcion(R.drawable.ic_t_matriz, 2,
                    ctx.getString(R.string.prime_sonda_matriz3f_menu), null,
                    this::confirmarSondaMatriz3FondoPrime));
            ops.add(new DialogosPieza.Opcion(R.drawable.ic_t_ojos, 2,
                    ctx.getString(R.string.prime_sonda_ojos_menu), null,
                    this::confirmarSondaOjosPrime));
            ops.add(new DialogosPieza.Opcion(R.drawable.ic_t_matriz5, 2,
                    ctx.getString(R.string.prime_sonda_matriz5_menu), null,
                    this::confirmarSondaMatrizHubPrime));
            // Para el programa que el hub esté ejecutando ahora mismo.
            ops.add(new DialogosPieza.Opcion(R.drawable.ic_t_libro, 3,
                    ctx.getString(R.string.prime_parar_menu), null,
                    this::pararProgramaPrime));
        }

        DialogosPieza.lista(ctx, ctx.getString(R.string.hub_acciones_titulo,
                Textos.nombreComponente(ctx, comp)),
                R.drawable.ic_t_hub, 3, ops);
    }

    /** Confirma la sonda de calibración del Prime antes de lanzarla. */
    private void confirmarSondaPrime() {
        Context ctx = getContext();
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.prime_sonda_titulo)
                .setMessage(ctx.getString(R.string.prime_sonda_aviso,
                        19,
                        ProgramasPrime.RANURA_BUZON))
                .setPositiveButton(R.string.btn_probar, (d, w) -> lanzarSondaPrime())
                .setNegativeButton(R.string.btn_cancelar, null)
                .show();
    }

    /** Confirma la sonda de la matriz conectada a un puerto del Prime. */
    private void confirmarSondaMatrizPrime() {
        Context ctx = getContext();
        // A negative port means no matrix was detected on the hub.
        int puerto = primeBleManager == null ? -1 : primeBleManager.puertoMatriz();
        if (puerto < 0) {
            Toast.makeText(ctx, R.string.prime_sonda_matriz_no, Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.prime_sonda_matriz_titulo)
                .setMessage(ctx.getString(R.string.prime_sonda_matriz_aviso,
                        19,
                        ProgramasPrime.RANURA_BUZON,
                        String.valueOf((char) ('A' + puerto))))
                .setPositiveButton(R.string.btn_probar, (d, w) -> lanzarSondaPrime(
                        ProgramasPrime.guionMatriz(puerto), R.string.prime_sonda_matriz_ok))
                .setNegativeButton(R.string.btn_cancelar, null)
                .show();
    }

    /** Confirma la prueba de la matriz 5x5 interna del Prime. */
    private void confirmarSondaMatrizHubPrime() {
        Context ctx = getContext();
        if (primeBleManager == null) {
            Toast.makeText(ctx, R.string.prime_sonda_sin_hub,
                    Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.prime_sonda_matriz5_titulo)
                .setMessage(ctx.getString(R.string.prime_sonda_matriz5_aviso,
                        19,
                        ProgramasPrime.RANURA_BUZON))
                .setPositiveButton(R.string.btn_probar, (d, w) -> lanzarSondaPrime(
                        ProgramasPrime.guionMatrizHub(),
                        R.string.prime_sonda_matriz5_ok))
                .setNegativeButton(R.string.btn_cancelar, null)
                .show();
    }

    /** Prueba de la matriz en segundo plano: usa el puerto detectado o, si
     *  no hay ninguno, el puerto 3. */
    private void confirmarSondaMatriz3FondoPrime() {
        Context ctx = getContext();
        if (primeBleManager == null) {
            Toast.makeText(ctx, R.string.prime_sonda_sin_hub,
                    Toast.LENGTH_LONG).show();
            return;
        }
        int puerto = primeBleManager.puertoMatriz();
        // With no detected port, port 3 is used, shown as "D".
        if (puerto < 0) puerto = 3;
        final int destino = puerto;
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.prime_sonda_matriz3f_titulo)
                .setMessage(ctx.getString(R.string.prime_sonda_matriz3f_aviso,
                        19,
                        String.valueOf((char) ('A' + destino))))
                .setPositiveButton(R.string.btn_probar, (d, w) -> lanzarProgramaPrime(
                        ProgramasPrime.programaMatriz3(destino),
                        R.string.prime_sonda_matriz3f_ok))
                .setNegativeButton(R.string.btn_cancelar, null)
                .show();
    }

    /** Confirma la prueba de los ojos del sensor de distancia. */
    private void confirmarSondaOjosPrime() {
        Context ctx = getContext();
        int puerto = primeBleManager == null ? -1 : primeBleManager.puertoDistancia();
        if (puerto < 0) {
            Toast.makeText(ctx, R.string.prime_sonda_ojos_no, Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.prime_sonda_ojos_titulo)
                .setMessage(ctx.getString(R.string.prime_sonda_ojos_aviso,
                        19, ProgramasPrime.RANURA_BUZON,
                        String.valueOf((char) ('A' + puerto))))
                .setPositiveButton(R.string.btn_probar, (d, w) -> lanzarSondaPrime(
                        ProgramasPrime.guionOjos(puerto), R.string.prime_sonda_ojos_ok))
                .setNegativeButton(R.string.btn_cancelar, null)
                .show();
    }

    /** Sube y ejecuta la sonda de calibración usando el conductor normal. */
    private void lanzarSondaPrime() {
        lanzarSondaPrime(ProgramasPrime.guionMotoresYLuz(), R.string.prime_sonda_ok);
    }

    private void lanzarProgramaPrime(String codigo, int idOk) {
        Context ctx = getContext();
        // A missing manager is reported the same way as result 1.
        int res = primeBleManager == null ? 1
                : primeBleManager.subirYEjecutarPrograma(
                        19, ProgramasPrime.ARCHIVO, codigo);
        // Result codes: 0 success, 1 or 2 no hub, 3 busy, anything else a generic error.
        int msg = res == 0 ? idOk : res == 1 || res == 2
                ? R.string.prime_sonda_sin_hub
                : res == 3 ? R.string.prime_sonda_ocupado : R.string.prime_sonda_error;
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    }

    private void lanzarSondaPrime(List<PrimeBleManager.PasoArchivo> pasos, int idOk) {
        Context ctx = getContext();
        int res = primeBleManager == null ? 1
                : primeBleManager.subirYEjecutarPrograma(19,
                        ProgramasPrime.ARCHIVO,
                        ProgramasPrime.conductor(true,
                                30000),
                        pasos,
                        ProgramasPrime.GUION_INICIO_MS,
                        ProgramasPrime.GUION_ENTRE_MS);
        int msg = res == 0 ? idOk : res == 1 || res == 2
                ? R.string.prime_sonda_sin_hub
                : res == 3 ? R.string.prime_sonda_ocupado : R.string.prime_sonda_error;
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    }

    /** Para el programa que el hub esté ejecutando. */
    private void pararProgramaPrime() {
        Context ctx = getContext();
        if (primeBleManager == null) {
            Toast.makeText(ctx, R.string.prime_sonda_sin_hub, Toast.LENGTH_LONG).show();
            return;
        }
        primeBleManager.pararPrograma(19);
        Toast.makeText(ctx, R.string.prime_parar_ok, Toast.LENGTH_SHORT).show();
    }

    /** Muestra una micro-consola con toda la información recolectada del hub anfitrión. */
    private void mostrarDiagnosticoHub(Componente comp) {
        Context ctx = getContext();
        boolean esPrime = comp.getTipo().contains("Prime");
        // Any hub type not containing "Prime" is treated as the other family here.
        String nombreHub = ctx.getString(
                esPrime ? R.string.tipo_hub_prime : R.string.tipo_hub_essential);
        String informe;
        if (esPrime) {
            informe = (primeBleManager != null)
                    ? primeBleManager.getDiagnostico()
                    : ctx.getString(R.string.diag_no_disponible, nombreHub);
        } else {
            informe = (essentialBleManager != null)
                    ? essentialBleManager.getDiagnostico()
                    : ctx.getString(R.string.diag_no_disponible, nombreHub);
        }

        // Panel de diagnóstico de lectura (tipografía monoespaciada, texto seleccionable).
        PanelUi ui = new PanelUi(ctx);
        TextView cuerpo = ui.texto(informe, 12f, Color.parseColor("#1B1B1B"), false);
        cuerpo.setTypeface(Typeface.MONOSPACE);
        cuerpo.setTextIsSelectable(true);
        cuerpo.setPadding(ui.dp(10), ui.dp(8), ui.dp(10), ui.dp(8));
        cuerpo.setBackground(UiTema.rectangulo(ctx,
                Color.parseColor("#F3F4F8"), 12f, 0, 0));

        ui.dialogoTarjeta(ctx.getString(R.string.diag_titulo, nombreHub),
                R.drawable.ic_t_hub, 3, cuerpo,
                ctx.getString(R.string.btn_copiar), () -> {
                    ClipboardManager cm = (ClipboardManager)
                            ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null) {
                        cm.setPrimaryClip(ClipData.newPlainText(
                                ctx.getString(R.string.diag_clip_etiqueta), informe));
                        Toast.makeText(ctx, R.string.diag_copiado, Toast.LENGTH_LONG).show();
                    }
                }, ctx.getString(R.string.btn_cerrar), null).show();
    }

    /** Familia del hub anfitrión de un componente (WeDo / Essential / Prime / EV3). */
    private String familiaDe(Componente comp) {
        // Decided from the component's own type only, not from its host hub; checks run in this
        // order, with "WeDo" as the fallback.
        if (comp.getTipo().contains("EV3"))        return "EV3";
        if (comp.getTipo().contains("Prime"))      return "Prime";
        if (comp.getTipo().contains("Essential"))  return "Essential";
        return "WeDo";
    }

    /**
     * Abre el selector de hub LEGO y arranca la búsqueda, todo en una ventana.
     * El diálogo siempre está visible mientras se busca; cada dispositivo de la
     * familia correcta aparece en la lista conforme se descubre, sin cerrar
     * nada. Al elegir uno se conecta y el selector se cierra solo.
     *
     * La MAC del Componente y su estado de conexión NO se tocan hasta que el
     * usuario elige un dispositivo: detener la búsqueda no altera el estado.
     */
    private void iniciarEscaneoBleParaHub(Componente comp) {
        // Cede la vez a cualquier otro selector que estuviera abierto.
        cerrarSelectorDeHub();
        // Set after closing the previous selector, because closing clears this field.
        hubEsperandoConexion = comp;
        dispositivosEncontrados.clear();

        Context ctx = getContext();
        String familia = familiaDe(comp);
        int resIdHub = "Prime".equals(familia) ? R.string.tipo_hub_prime
                : "Essential".equals(familia) ? R.string.tipo_hub_essential
                : "EV3".equals(familia) ? R.string.tipo_hub_ev3
                : R.string.tipo_hub_wedo;

        // Selector: texto de estado, lista de dispositivos y botón para
        // relanzar la búsqueda.
        PanelUi ui = new PanelUi(ctx);
        uiSelector = ui;
        LinearLayout cuerpo = ui.vertical();
        tvEstadoBusqueda = ui.texto("", 15f, ui.e.texto, false);
        cuerpo.addView(tvEstadoBusqueda, ui.anchoTotal(0, 10));
        listaDispositivos = ui.vertical();
        cuerpo.addView(listaDispositivos, ui.anchoTotal(0, 0));
        TextView reintentar = ui.boton("\uD83D\uDD04 "
                        + ctx.getString(R.string.ble_buscar_otra),
                ui.e.botonSecundario, ui.e.textoBotonSecundario,
                ui.e.botonSecundario == Color.WHITE);
        // A retry reuses the same window and list, so devices already listed stay.
        reintentar.setOnClickListener(v -> lanzarBusqueda(familia));
        cuerpo.addView(reintentar, ui.anchoTotal(12, 0));

        Dialog[] dlg = new Dialog[1];
        dlg[0] = ui.dialogoTarjeta(ctx.getString(R.string.ble_titulo,
                        ctx.getString(resIdHub)), R.drawable.ic_t_hub, 3,
                cuerpo, null, null, ctx.getString(R.string.btn_cancelar),
                () -> {
                    // Acts only if this dialog is still the current selector. A selector already
                    // replaced or closed by cerrarSelectorDeHub leaves the newer state alone.
                    if (dialogoDispositivos == dlg[0]) {
                        dialogoDispositivos = null;
                        tvEstadoBusqueda = null;
                        listaDispositivos = null;
                        uiSelector = null;
                        hubEsperandoConexion = null;
                        // Bumping the generation cancels the pending end-of-search timer.
                        busquedaGeneracion++;
                        detenerBusquedaTodos();
                    }
                });
        dialogoDispositivos = dlg[0];
        dlg[0].show();

        lanzarBusqueda(familia);
    }

    /**
     * Detiene cualquier búsqueda en curso y vuelve a lanzar la de la familia
     * dada en la MISMA ventana. Se usa tanto al abrir el selector como al
     * pulsar «Buscar de nuevo».
     */
    private void lanzarBusqueda(String familia) {
        // Does nothing once the selector is closed.
        if (hubEsperandoConexion == null || dialogoDispositivos == null) return;

        // Aborta la búsqueda anterior sin tocar el estado de conexión.
        detenerBusquedaTodos();

        // Bluetooth apagado: se avisa sin ocultar la lista.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off or absent, no search starts and the generation is not bumped.
        if (adapter == null || !adapter.isEnabled()) {
            actualizarEstadoBusqueda("\u26A0\uFE0F " // ⚠️
                    + getContext().getString(R.string.ble_apagado));
            return;
        }

        // Nueva generación de búsqueda: anula el temporizador de la anterior.
        int idBusqueda = ++busquedaGeneracion;
        actualizarEstadoBusqueda("\uD83D\uDD0E " // 🔎
                + getContext().getString(R.string.ble_buscando));

        try {
            adaptadorDeFamilia(familia).buscar();
        } catch (Exception e) {
            Log.w(TAG, "No se pudo iniciar la búsqueda: "
                    + e.getMessage());
            actualizarEstadoBusqueda("\u26A0\uFE0F "
                    + getContext().getString(R.string.ble_error));
            return;
        }

        // This family's search has no time limit. It runs until the selector closes or a new
        // search starts.
        if ("EV3".equals(familia)) {
            // La búsqueda del EV3 no se detiene por tiempo; el selector sigue
            // abierto esperando dispositivos.
            actualizarEstadoBusqueda(getContext().getString(
                    dispositivosEncontrados.isEmpty()
                            ? R.string.ev3_ninguno : R.string.ble_toca));
            return;
        }

        // Tras un tiempo la búsqueda se detiene sola, pero el diálogo
        // se mantiene: una segunda búsqueda debe poder relanzarse.
        postDelayed(() -> {
            // Only the latest search of an open selector may end itself. An older timer sees a
            // different generation and does nothing. Other families stop after 6.5 s.
            if (idBusqueda == busquedaGeneracion && dialogoDispositivos != null) {
                detenerBusquedaTodos();
                actualizarEstadoBusqueda(null); // mensaje final ("Toca…" o "ninguno…")
            }
        }, 6500);
    }

    /** Actualiza el texto de estado de la búsqueda. {@code null} usa el mensaje
     *  por defecto según haya o no dispositivos encontrados. */
    private void actualizarEstadoBusqueda(String mensaje) {
        if (tvEstadoBusqueda == null) return;
        String texto = mensaje != null ? mensaje
                : getContext().getString(dispositivosEncontrados.isEmpty()
                        ? R.string.ble_ninguno : R.string.ble_toca);
        tvEstadoBusqueda.setText(texto);
    }

    /** Registra en vivo un dispositivo descubierto y lo añade a la lista abierta. */
    private void registrarDispositivoEncontrado(String familia, String nombre, String mac) {
        if (hubEsperandoConexion == null || dialogoDispositivos == null
                || listaDispositivos == null || uiSelector == null) return;
        // Only devices of the waiting hub's family are listed: the hub's type must contain the
        // family name.
        if (!hubEsperandoConexion.getTipo().contains(familia)) return;
        // Hubs ya ligados a otra tarjeta del lienzo no se ofrecen.
        Componente vinculado = buscarHubPorMac(mac);
        // A MAC already bound to another card is skipped. The waiting hub's own MAC is allowed so
        // it can reconnect.
        if (vinculado != null && vinculado != hubEsperandoConexion) return;
        // Sin duplicados por MAC.
        for (String[] d : dispositivosEncontrados) {
            // MACs are compared ignoring case.
            if (d[1].equalsIgnoreCase(mac)) return;
        }

        // La fila muestra el nombre anunciado y el final de la MAC.
        String ref = mac.length() > 5 ? mac.substring(mac.length() - 5) : mac;
        // The row shows only the last 5 characters of the MAC, e.g. "AA:BB:CC:DD:EE:FF" gives
        // "EE:FF".
        dispositivosEncontrados.add(new String[]{nombre, mac});
        Log.d(TAG, "Selector de hub: " + familia
                + " encontró " + nombre + " " + mac);
        listaDispositivos.addView(
                uiSelector.filaOpcion(R.drawable.ic_t_hub, 3, nombre, "(" + ref + ")", false,
                        v -> conectarConDispositivoElegido(nombre, mac)),
                uiSelector.anchoTotal(0, 8));
        actualizarEstadoBusqueda(getContext().getString(R.string.ble_toca_mas));
    }

    /** El usuario eligió un hub: se conecta y se cierra el selector. */
    private void conectarConDispositivoElegido(String nombre, String mac) {
        // Captured before cerrarSelectorDeHub clears hubEsperandoConexion.
        Componente comp = hubEsperandoConexion;
        if (comp == null) return;
        String familia = familiaDe(comp);
        // Cerrar primero: cancela la búsqueda y suelta el diálogo.
        cerrarSelectorDeHub();
        // Se liga la MAC; queda fuera de línea hasta que confirme la conexión.
        comp.setOrigenFisico(mac, 0);
        // The hub stays offline until onConectado marks it online. Port 0 marks the hub itself.
        comp.setEnLinea(false);
        invalidate();
        Toast.makeText(getContext(),
                getContext().getString(R.string.ble_conectando, nombre),
                Toast.LENGTH_SHORT).show();
        adaptadorDeFamilia(familia).conectar(mac);
    }

    /** Cierra el selector de hub, cancela su búsqueda y suelta la referencia.
     *  Idempotente: seguro de llamar al cancelar, al elegir hub o al reemplazo. */
    private void cerrarSelectorDeHub() {
        busquedaGeneracion++; // anula los temporizadores de fin de búsqueda
        // Fields are cleared before dismiss, so the cancel callback finds dialogoDispositivos
        // changed and does not repeat the cleanup.
        Dialog d = dialogoDispositivos;
        dialogoDispositivos = null;
        tvEstadoBusqueda = null;
        listaDispositivos = null;
        uiSelector = null;
        hubEsperandoConexion = null;
        if (d != null) {
            // A failing dismiss is ignored so the searches below are still stopped.
            try { d.dismiss(); } catch (Exception ignored) { }
        }
        detenerBusquedaTodos();
    }

    /** Detiene la búsqueda en curso de todos los gestores (inocuo si no hay). */
    private void detenerBusquedaTodos() {
        for (HubAdaptador a : new HubAdaptador[]{
                adaptadorWedo, adaptadorEssential, adaptadorPrime, adaptadorEv3}) {
            // Each adapter is stopped separately; a failure or a null in one does not skip the
            // others.
            try { if (a != null) a.detenerBusqueda(); } catch (Exception ignored) { }
        }
    }

    // Devuelve la imagen específica según la categoría visual.
    private int getImagenSegunTipo(String tipo) {
        return IconosComponentes.resIdPorTipo(tipo);
    }

    private void mostrarDialogoConectarCon(Componente origen) {
        List<Componente> disp = new ArrayList<>();
        for (Componente c : listaComponentes) {
            // Offers every other piece not yet connected from this origin; a cable in the opposite
            // direction does not exclude a piece.
            if (c != origen && !origen.getConexiones().contains(c)) disp.add(c);
        }
        DialogosPieza.cable(getContext(), origen, disp, destino -> {
            origen.conectarCon(destino);
            invalidate();
        });
    }

    // El "tipo de regla" es simplemente la categoria visual del sensor origen.
    private void mostrarCreadorDeReglas(Componente origen) {
        indiceReglaEnEdicion = -1;
        accionesBorrador = null;
        elegirCondicionPara(origen);
    }

    /** Selector de condición según el tipo de sensor origen. Lo usa tanto la
     *  creación como la edición de una regla, y la vuelta «atrás» del editor. */
    private void elegirCondicionPara(Componente origen) {
        String tipoOrigen = origen.getTipo();
        // The first matching keyword decides. A "Prime" hub gets a choice between tilt and
        // buttons; other hubs go straight to tilt.
        if (tipoOrigen.contains("Color")) {
            configurarReglaSensorColor(origen);
        } else if (tipoOrigen.contains("Distancia")) {
            configurarReglaSensorDistancia(origen);
        } else if (tipoOrigen.contains("Presi") || tipoOrigen.contains("Fuerza")) {
            configurarReglaSensorPresion(origen);
        } else if (tipoOrigen.contains("Giroscopio")) {
            Condiciones.giro(getContext(), origen, (tCond, vMin, vMax) ->
                    abrirEditorAcciones(origen, tCond, vMin, vMax));
        } else if (tipoOrigen.contains("Hub") && tipoOrigen.contains("Prime")) {
            // Un Hub Prime puede disparar tanto por inclinación como por sus
            // botones; se elige primero qué mira la regla.
            Context ctx = getContext();
            List<DialogosPieza.Opcion> ops = new ArrayList<>();
            ops.add(new DialogosPieza.Opcion(R.drawable.ic_t_inclinacion, 0,
                    ctx.getString(R.string.hub_inclinacion), null,
                    () -> configurarReglaSensorInclinacion(origen)));
            ops.add(new DialogosPieza.Opcion(R.drawable.ic_t_botones, 0,
                    ctx.getString(R.string.hub_botones), null,
                    () -> configurarReglaBotonesHub(origen)));
            DialogosPieza.lista(ctx, ctx.getString(R.string.hub_regla_que_titulo),
                    R.drawable.ic_t_hub, 3, ops);
        } else if (tipoOrigen.contains("Inclinacion") || tipoOrigen.contains("Inclinación")
                || tipoOrigen.contains("Hub")) {
            configurarReglaSensorInclinacion(origen);
        } else {
            Toast.makeText(getContext(), R.string.toast_sin_datos, Toast.LENGTH_SHORT).show();
        }
    }

    /** Regla sobre los botones del Hub Prime. */
    private void configurarReglaBotonesHub(Componente origen) {
        Condiciones.botones(getContext(), origen, (tCond, vMin, vMax) ->
                abrirEditorAcciones(origen, tCond, vMin, vMax));
    }

    /** Regla sobre la presión de un sensor de fuerza. */
    private void configurarReglaSensorPresion(Componente origen) {
        Condiciones.presion(getContext(), origen, (tCond, vMin, vMax) ->
                abrirEditorAcciones(origen, tCond, vMin, vMax));
    }

    /**
     * Abre el editor de acciones con las acciones del borrador, de la regla
     * en edición o una lista vacía.
     */
    private void abrirEditorAcciones(Componente sensor, String tipoCond, int vMin, int vMax) {
        List<AccionRegla> iniciales;
        // Priority: the draft, then the rule being edited, then an empty list. The draft is used
        // only once.
        if (accionesBorrador != null) {
            // Volviendo de «cambiar condición»: recuperamos lo configurado.
            iniciales = accionesBorrador;
            accionesBorrador = null;
        } else if (indiceReglaEnEdicion >= 0 && indiceReglaEnEdicion < sensor.getReglas().size()) {
            iniciales = sensor.getReglas().get(indiceReglaEnEdicion).getAcciones();
        } else {
            iniciales = new ArrayList<>();
        }
        EditorReglas.mostrar(getContext(), crearAnfitrion(sensor),
                sensor, tipoCond, vMin, vMax, iniciales);
    }

    /** Contacto único entre el editor de reglas y la pantalla que lo aloja. */
    private EditorReglas.Anfitrion crearAnfitrion(Componente sensor) {
        return new EditorReglas.Anfitrion() {
            @Override public List<Componente> componentes() {
                return listaComponentes;
            }
            @Override public String etiquetaMotor(Componente motor) {
                return etiquetaMotorDe(motor);
            }
            @Override public void probarMotores(List<AccionRegla> plan, Runnable alTerminar) {
                probarVehiculo(plan, alTerminar);
            }
            @Override public void pararPrueba() {
                pararPruebaVehiculo();
            }
            @Override public void probarHub(Componente h, ContenidoHub c) {
                probarMatrizHub(h, c);
            }
            @Override public int estadoUnion(Componente izq, Componente der) {
                return estadoUnionMotores(izq, der);
            }
            @Override public boolean puedeControlar(Componente destino, String tipo) {
                return puedeControlarDestino(destino, tipo);
            }
            @Override public String motivoNoControlable(Componente destino, String tipo) {
                return textoNoControlable(destino, tipo);
            }
            @Override public String describir(Componente destino) {
                return describirDestino(destino);
            }
            @Override public List<EfectoMatriz> efectos() {
                return bibliotecaEfectos;
            }
            @Override public void crearMezclaFija(Componente matriz, Runnable alTerminar) {
                mostrarDialogoConfiguracionMatrizLed(matriz, alTerminar);
            }
            @Override public void crearAnimacion(Componente matriz, Runnable alTerminar) {
                mostrarCreadorNuevaAnimacion(matriz, alTerminar);
            }
            @Override public void cambiarCondicion(List<AccionRegla> borrador) {
                // The draft is stored before the condition picker reopens; once a condition is
                // chosen, abrirEditorAcciones picks it up.
                accionesBorrador = borrador;
                elegirCondicionPara(sensor);
            }
            @Override public int cmPorPasoDistancia(Componente destino) {
                return adaptadorDe(destino).cmPorPasoDistancia();
            }
            @Override public void guardar(String tipoCond, int vMin, int vMax,
                                          List<AccionRegla> acciones) {
                guardarReglaDesdeEditor(sensor, tipoCond, vMin, vMax, acciones);
            }
            @Override public boolean editandoRegla() {
                return indiceReglaEnEdicion >= 0
                        && indiceReglaEnEdicion < sensor.getReglas().size();
            }
            @Override public void cancelado() {
                // Cancelling drops both the edit index and the draft, so the next editor starts
                // clean.
                indiceReglaEnEdicion = -1;
                accionesBorrador = null;
                mostrarDialogoOpciones(sensor);
            }
        };
    }

    /** Guarda el resultado del editor: crea la regla o actualiza la existente,
     *  propaga las conexiones a cada destino y vuelve al menú de la pieza. */
    private void guardarReglaDesdeEditor(Componente origen, String tipoCond, int vMin, int vMax,
                                         List<AccionRegla> acciones) {
        // A new rule replaces the edited one. Only the time offset carries over, so its firing
        // state starts fresh.
        ReglaAccion regla = new ReglaAccion(tipoCond, vMin, vMax);
        regla.setAcciones(acciones);

        if (indiceReglaEnEdicion >= 0 && indiceReglaEnEdicion < origen.getReglas().size()) {
            // Preservamos el temporizador de retardo configurado originalmente.
            regla.setTiempoOffsetMs(origen.getReglas().get(indiceReglaEnEdicion).getTiempoOffsetMs());
            origen.getReglas().set(indiceReglaEnEdicion, regla);
            // The toast shows the rule's 1-based position.
            Toast.makeText(getContext(),
                    getContext().getString(R.string.toast_regla_modificada,
                            indiceReglaEnEdicion + 1),
                    Toast.LENGTH_SHORT).show();
        } else {
            origen.agregarRegla(regla);
            Toast.makeText(getContext(),
                    getContext().getString(R.string.toast_regla_guardada,
                            Textos.nombreComponente(getContext(), origen)),
                    Toast.LENGTH_SHORT).show();
        }
        // Reset before the menu reopens, so its next action starts a new rule.
        indiceReglaEnEdicion = -1;
        accionesBorrador = null;

        // Conectamos con cable cada destino de la regla.
        for (AccionRegla acc : acciones) {
            Componente t = acc.getDestino();
            // Each target gets one cable from the origin; self-targets and actions without a
            // target are skipped.
            if (t != null && t != origen && !origen.getConexiones().contains(t)) {
                origen.conectarCon(t);
            }
        }
        invalidate();

        // Volvemos al menú de opciones a la pieza, no al canvas vacío.
        mostrarDialogoOpciones(origen);
    }

    /**
     * ¿Se puede controlar este destino con la acción elegida ahora mismo?
     * Depende de lo que admita la familia del hub al que esté conectado el
     * componente: si la pieza aún no tiene hub, se permite.
     */
    private boolean puedeControlarDestino(Componente destino, String tipoAccion) {
        // No target chosen yet counts as allowed.
        if (destino == null) return true;
        // Poner a cero solo tiene sentido sobre un giroscopio, sin depender
        // de la familia del hub ni de su conexión actual.
        if ("GIRO_CERO".equals(tipoAccion)) {
            return destino.getTipo().contains("Giroscopio");
        }
        // Los ojos exigen un sensor de distancia en una familia que los admita.
        if ("OJOS".equals(tipoAccion)) {
            return destino.getTipo().contains("Distancia")
                    && adaptadorDe(destino).soportaOjos();
        }
        // La matriz 5x5 de un Hub se controla por el hub entero, no por un puerto.
        if ("MATRIZ_HUB".equals(tipoAccion)) {
            return destino.getTipo().contains("Hub")
                    && adaptadorDe(destino).soportaMatrizHub();
        }
        // The action types above are checked before this shortcut, so they are validated even for
        // unbound pieces. Any other action on a piece not yet bound to a hub is allowed.
        if (destino.getMacHub().isEmpty() && !destino.getTipo().contains("Hub")) return true;
        // El resto de acciones responden por el adaptador de la familia.
        HubAdaptador ad = adaptadorDe(destino);
        switch (tipoAccion) {
            case "MOTOR":   return ad.soportaMotores();
            case "MATRIZ":  return ad.soportaMatriz();
            case "OJOS":    return ad.soportaOjos();
            case "LED_HUB": return ad.soportaLedHub();
            // Unknown action types are allowed.
            default:        return true;
        }
    }

    /** Aviso con el motivo y la familia del hub anfitrión. */
    private String textoNoControlable(Componente destino, String tipoAccion) {
        Context ctx = getContext();
        String hub = adaptadorDe(destino).familia();
        switch (tipoAccion) {
            case "MATRIZ_HUB": return ctx.getString(R.string.bloq_matriz_hub, hub);
            case "OJOS":
                if ("WeDo".equals(hub)) return ctx.getString(R.string.bloq_ojos_wedo);
                return ctx.getString(R.string.bloq_ojos, hub);
            case "MOTOR":  return ctx.getString(R.string.bloq_motor, hub);
            case "LED_HUB": return ctx.getString(R.string.bloq_luz, hub);
            // Any other action type gets the matrix message.
            default:       return ctx.getString(R.string.bloq_matriz, hub);
        }
    }

    /** Nombre de la pieza seguido de su detalle ("nombre · detalle"), para
     *  las fichas de resumen. */
    private String describirDestino(Componente c) {
        String nombre = Textos.nombreComponente(getContext(), c);
        String detalle = detallePieza(c);
        return detalle.isEmpty() ? nombre : nombre + " · " + detalle;
    }

    /** Familia y puerto del hub anfitrión, marcando si la pieza está sin
     *  conexión. Usa los mismos rótulos de puerto que la ficha de pieza. */
    private String detallePieza(Componente c) {
        Context ctx = getContext();
        StringBuilder d = new StringBuilder();
        // Hubs get no family or port part. A bound piece shows its family, then its port label
        // when it has one, then the offline text, joined by " · ".
        if (!c.getTipo().contains("Hub") && !c.getMacHub().isEmpty()) {
            String familia = adaptadorDe(c).familia();
            d.append(familia);
            if (c.getPuertoFisico() > 0) {
                d.append(" · ").append(ctx.getString(R.string.pieza_puerto,
                        etiquetaPuerto(familia, c.getPuertoFisico())));
            }
        }
        // Pieza ligada a un hub pero fuera de línea.
        if (!c.getMacHub().isEmpty() && !c.isEnLinea()) {
            if (d.length() > 0) d.append(" · ");
            d.append(ctx.getString(R.string.pieza_sin_conexion));
        }
        return d.toString();
    }

    /** Etiqueta legible del puerto de una familia ("D", "3"…), compartida
     *  con la ficha de pieza para que el bloque y el resumen coincidan. */
    private String etiquetaPuerto(String familia, int puertoFisico) {
        if ("EV3".equals(familia)) {
            // puertoFisico is 1-based, but Ev3Gestor.etiquetaPuerto takes the 0-based port.
            return Ev3Gestor.etiquetaPuerto(Math.max(0, puertoFisico - 1));
        }
        if ("Prime".equals(familia) || "Essential".equals(familia)) {
            // From 1-based port to letter: 1 gives "A", 3 gives "C". Math.max keeps port 0 at "A"
            // instead of the character before it.
            return String.valueOf((char) ('A' + Math.max(0, puertoFisico - 1)));
        }
        return String.valueOf(puertoFisico);
    }

    /** Regla sobre el sensor de distancia, con la escala en cm por paso de
     *  la familia conectada y los ojos solo si la familia los admite. */
    private void configurarReglaSensorDistancia(Componente origen) {
        HubAdaptador ad = adaptadorDe(origen);
        boolean conOjos = ad.soportaOjos();
        Condiciones.distancia(getContext(), origen,
                ad.cmPorPasoDistancia(), conOjos,
                (tCond, vMin, vMax) -> abrirEditorAcciones(origen, tCond, vMin, vMax));
    }

    private void configurarReglaSensorInclinacion(Componente origen) {
        Condiciones.inclinacion(getContext(), origen, (tCond, vMin, vMax) ->
                abrirEditorAcciones(origen, tCond, vMin, vMax));
    }

    // Evalúa las reglas de un sensor con su última lectura (solo en modo Play)
    void procesarLecturaSensor(Componente sensorOrigen) {
        if (!modoPlayActivo) return;

        // Cada regla evalúa la condición de forma independiente y conserva
        // su propio estado de disparo (activa).
        for (ReglaAccion r : sensorOrigen.getReglas()) {
            // Las reglas de botones miran el estado de botones del hub; el
            // resto, el último valor del sensor.
            int val = r.esDeBotones()
                    ? sensorOrigen.getBotonesHub()
                    : sensorOrigen.getUltimoValorSensor();
            // Leaving the range disarms the rule so it can fire again on the next entry.
            if (!r.cumpleCondicion(val)) {
                r.setActiva(false);
            } else if (!r.isActiva() || r.valorNuevo(val)) {
                // Flanco: la regla entra en el rango, o el valor cambia lo
                // bastante dentro del rango desde el último disparo.
                r.setActiva(true);
                r.setValorDisparo(val);
                ejecutarAcciones(r);
            }
        }
    }

    // Dispara todas las acciones atadas a una regla
    private void ejecutarAcciones(ReglaAccion regla) {
        // Grupos de vehículo ya ejecutados: las dos acciones del par se
        // ejecutan juntas una sola vez.
        Set<String> vehiculosEjecutados = new HashSet<>();

        for (AccionRegla acc : regla.getAcciones()) {
            switch (acc.getTipo()) {
                case "MOTOR":
                    // Acción de vehículo: mueve el par de motores a la vez.
                    if (acc.esDeVehiculo()) {
                        // The pair was already handled if its partner came earlier in the list.
                        if (vehiculosEjecutados.contains(acc.getGrupo())) break;
                        AccionRegla par = parejaDeVehiculo(regla, acc);
                        // If the partner is missing or the hub cannot move both motors at once,
                        // the group is not recorded, so this action and its partner each run alone
                        // below.
                        if (par != null && ejecutarVehiculoJunto(acc, par)) {
                            vehiculosEjecutados.add(acc.getGrupo());
                            break;
                        }
                    }
                    ejecutarAccionMotor(regla, acc);
                    break;
                case "MATRIZ":
                    ejecutarAccionMatriz(acc, regla);
                    break;
                case "MATRIZ_HUB":
                    ejecutarAccionMatrizHub(acc);
                    break;
                case "OJOS":
                    ejecutarAccionOjos(acc);
                    break;
                case "GIRO_CERO":
                    ponerGiroscopioACero(acc.getDestino());
                    break;
                case "SONIDO":
                    GestorSonido.emitirBeeps(acc.getBeeps(), acc.getDuracionMs(),
                            acc.getIntervaloMs(), acc.getVolumen());
                    break;
                case "LED_HUB":
                    int colorLed = acc.getColor();
                    // -2 and -3 are markers resolved here. A colour that is still negative
                    // afterwards, or a missing target, sends nothing.
                    if (colorLed == AccionRegla.COLOR_AUTOMATICO) {
                        // Modo Vehículo: la luz indica qué hace el par de motores.
                        colorLed = colorLuzAutomatico(regla);
                    } else if (colorLed == AccionRegla.COLOR_DEL_SENSOR) {
                        // Mismo color que el valor que disparó la regla.
                        colorLed = regla.getValorDisparo();
                    }
                    if (acc.getDestino() != null && colorLed >= 0) {
                        enviarColorLedHub(acc.getDestino(), colorLed);
                    }
                    break;
            }
        }
    }

    /** Pone el giroscopio a cero y desactiva las reglas que ya no se cumplen
     *  con el nuevo valor 0. */
    private void ponerGiroscopioACero(Componente giro) {
        if (giro == null) return;
        giro.setUltimoValorSensor(0);
        if (ev3Gestor != null && giro.getPuertoFisico() > 0) {
            // The manager takes a 0-based port.
            ev3Gestor.ponerGiroscopioACero(giro.getPuertoFisico() - 1);
        }
        for (ReglaAccion r : giro.getReglas()) {
            // Rules still true at 0 keep their state and do not fire again; rules that stop
            // matching are re-armed.
            if (!r.cumpleCondicion(0)) r.setActiva(false);
        }
        invalidate();
    }

    /** Potencia sola de un motor, con el posible giro angular. */
    private void ejecutarAccionMotor(ReglaAccion regla, AccionRegla acc) {
        Componente destino = acc.getDestino();
        if (destino == null || destino.getPuertoFisico() <= 0) return;
        int pwr = acc.getVelocidad();
        if (pwr == 0) {
            // Velocidad 0: apagar el motor.
            enviarPotenciaCualquierMotor(destino, 0);
            return;
        }
        // Signed power: speed 60 with direction −1 sends −60. Speed 0 always means stop, whatever
        // the angle.
        int val = pwr * acc.getSentido();
        if (acc.getAngulo() != 0) {
            ejecutarGiroAngular(destino, regla, val, acc.getAngulo(), pwr);
        } else {
            enviarPotenciaCualquierMotor(destino, val);
        }
    }

    /** La acción MOTOR de vehículo hermana de la misma regla y grupo (el otro motor del par). */
    private AccionRegla parejaDeVehiculo(ReglaAccion regla, AccionRegla accion) {
        for (AccionRegla a : regla.getAcciones()) {
            // Returns the first other vehicle MOTOR action of the same group, or null when there
            // is none.
            if (a == accion || !"MOTOR".equals(a.getTipo()) || !a.esDeVehiculo()) continue;
            if (!accion.getGrupo().equals(a.getGrupo())) continue;
            return a;
        }
        return null;
    }

    /** Adaptador capaz de mover a la vez dos motores distintos del mismo hub,
     *  en línea y con puerto válido; null si no se puede. */
    private HubAdaptador hubParaMovimientoPreciso(Componente a, Componente b) {
        // Requires two distinct motors on different ports of the same hub (exact MAC match), both
        // online, and an adapter that supports motors and precise movement.
        if (a == null || b == null || a == b
                || a.getPuertoFisico() <= 0 || b.getPuertoFisico() <= 0
                || a.getPuertoFisico() == b.getPuertoFisico()
                || a.getMacHub().isEmpty()
                || !a.getMacHub().equals(b.getMacHub())
                || !a.isEnLinea() || !b.isEnLinea()) return null;
        HubAdaptador hub = adaptadorDe(a);
        if (!hub.soportaMotores() || !hub.soportaMovimientoPreciso()) return null;
        return hub;
    }

    /**
     * El modo Vehículo como un acto: los dos motores arrancan en el mismo
     * comando. Devuelve false si el hub no permite moverlos juntos: el
     * llamante ejecuta entonces cada motor por separado.
     */
    private boolean ejecutarVehiculoJunto(AccionRegla accIzq, AccionRegla accDer) {
        Componente izq = accIzq.getDestino(), der = accDer.getDestino();
        if (hubParaMovimientoPreciso(izq, der) == null) return false;
        int velIzq = accIzq.getVelocidad() * accIzq.getSentido();
        int velDer = accDer.getVelocidad() * accDer.getSentido();
        // The larger of the two angles is used for both wheels.
        int grados = Math.max(Math.abs(accIzq.getAngulo()),
                             Math.abs(accDer.getAngulo()));
        boolean conPotencia = velIzq != 0 || velDer != 0;

        String kIzq = izq.getMacHub() + "_" + izq.getPuertoFisico();
        String kDer = der.getMacHub() + "_" + der.getPuertoFisico();
        // While either motor is locked by an angular move, a new powered angular move is dropped.
        // Returning true stops the caller from running the two motors one by one.
        if (grados > 0 && conPotencia
                && (girosAngularesActivos.containsKey(kIzq)
                    || girosAngularesActivos.containsKey(kDer))) {
            // Un giro angular en curso no se interrumpe con otro.
            return true;
        }
        // Pending stops are cancelled first so an old timer cannot halt the new move.
        cancelarGiroPendiente(izq);
        cancelarGiroPendiente(der);

        // A false result sends the caller to the one-by-one path.
        if (!moverMotoresJuntos(izq, velIzq, der, velDer, grados)) return false;

        // E.g. 720° with the faster motor at 50 %: 2 × 1000 × 2 = 4000 ms plus 600 = 4600 ms.
        // Speeds under 5 count as 5, so a full turn at 2 % locks for 20000 + 600 = 20600 ms.
        if (grados > 0 && conPotencia) {
            // Bloqueo estimado por el motor más rápido, con margen.
            long ms = (long) ((grados / 360.0) * 1000.0
                    * (100.0 / Math.max(5, Math.max(
                            Math.abs(velIzq), Math.abs(velDer))))) + 600L;
            bloquearGiroHasta(kIzq, ms);
            bloquearGiroHasta(kDer, ms);
        }
        return true;
    }

    /** Marca el motor como ocupado en un giro durante el tiempo dado. */
    private void bloquearGiroHasta(String clave, long ms) {
        Runnable liberarBloqueo = new Runnable() {
            // remove(clave, this) removes the entry only while it still holds this runnable, so a
            // newer lock or angular stop under the same key stays in place. Keys are "MAC_port",
            // the same as in ejecutarGiroAngular and cancelarGiroPendiente.
            @Override public void run() { girosAngularesActivos.remove(clave, this); }
        };
        girosAngularesActivos.put(clave, liberarBloqueo);
        handlerAngular.postDelayed(liberarBloqueo, ms);
    }

    /**
     * Un solo comando para los dos motores; si uno tiene velocidad 0 se
     * apaga aparte y el otro se mueve solo.
     */
    private boolean moverMotoresJuntos(Componente izq, int velIzq,
                                       Componente der, int velDer, int grados) {
        HubAdaptador hub = hubParaMovimientoPreciso(izq, der);
        if (hub == null) return false;
        String mac = izq.getMacHub();
        int pi = izq.getPuertoFisico(), pd = der.getPuertoFisico();
        // With both at zero the pair is released. With one at zero, that motor gets a plain power
        // 0 and the other moves alone.
        if (velIzq == 0 && velDer == 0) {
            hub.soltarPareja(mac, pi, pd);
        } else if (velIzq == 0) {
            // Un lado queda fuera de la pareja: se apaga con su propio verbo.
            hub.potenciaMotor(mac, pi, 0);
            hub.movimientoMotor(mac, pd, velDer, grados);
        } else if (velDer == 0) {
            hub.movimientoMotor(mac, pi, velIzq, grados);
            hub.potenciaMotor(mac, pd, 0);
        } else {
            hub.movimientoPareja(mac, pi, velIzq, pd, velDer, grados);
        }
        return true;
    }

    /**
     * Prueba manual desde el editor: ejecuta las acciones de motor y avisa al
     * terminar. Con giro angular los motores se paran solos; sin él se paran
     * a los 2 segundos.
     */
    private void probarVehiculo(List<AccionRegla> acciones, Runnable alTerminar) {
        pararPruebaVehiculo(); // una sola prueba a la vez
        // Se ejecuta como una regla temporal, igual que en modo Play.
        ReglaAccion plan = new ReglaAccion("PRUEBA", 0, 0);
        int grados = 0, pwrMax = 0;
        for (AccionRegla a : acciones) {
            Componente d = a.getDestino();
            // Actions without a target or without a port are left out.
            if (d == null || d.getPuertoFisico() <= 0) continue;
            cancelarGiroPendiente(d);            // la prueba manual prima
            plan.getAcciones().add(a);
            motoresEnPrueba.add(d);
            // Only actions with speed above 0 count towards the duration. A motor targeted twice
            // is added twice.
            if (a.getVelocidad() > 0) {
                pwrMax = Math.max(pwrMax, a.getVelocidad());
                grados = Math.max(grados, Math.abs(a.getAngulo()));
            }
        }
        if (motoresEnPrueba.isEmpty()) {
            if (alTerminar != null) alTerminar.run();
            return;
        }
        boolean conVueltas = grados > 0 && pwrMax > 0;
        // Decided before the actions run: exactly two test motors that the hub can drive as a
        // pair.
        boolean enParejaNueva = motoresEnPrueba.size() == 2
                && hubParaMovimientoPreciso(motoresEnPrueba.get(0),
                        motoresEnPrueba.get(1)) != null;
        // Runs whatever the Play state, since ejecutarAcciones does not check it.
        ejecutarAcciones(plan);
        // E.g. a pair turning 360° at 50 %: 700 × 1 × 2 + 500 = 1900 ms; one by one it is 1000 × 1
        // × 2 + 500 = 2500 ms. Without an angle the test lasts 2000 ms.
        long dur = conVueltas
                // duración estimada del giro; más corta si el hub mueve la pareja a la vez
                ? (long) ((enParejaNueva ? 700L : 1000L)
                        * (grados / 360.0)
                        * (100.0 / Math.max(5, pwrMax))) + 500L
                : 2000L;
        // Clears its own field first so pararPruebaVehiculo does not cancel a runnable that has
        // already run.
        avisoFinPrueba = () -> {
            avisoFinPrueba = null;
            // With an angle, the angular timers do the stopping, so only the timed test stops the
            // motors here.
            if (!conVueltas) detenerMotoresDePrueba();
            motoresEnPrueba.clear();
            if (alTerminar != null) alTerminar.run();
        };
        handlerAngular.postDelayed(avisoFinPrueba, dur);
    }

    /** Aviso de fin de la prueba manual; guardado para poder cancelarlo. */
    private Runnable avisoFinPrueba;

    private void pararPruebaVehiculo() {
        if (avisoFinPrueba != null) {
            handlerAngular.removeCallbacks(avisoFinPrueba);
            avisoFinPrueba = null;
        }
        if (!motoresEnPrueba.isEmpty()) {
            detenerMotoresDePrueba();
            motoresEnPrueba.clear();
        }
    }

    /** Para los motores en prueba: juntos si forman pareja, si no uno a uno. */
    private void detenerMotoresDePrueba() {
        // Pending angular stops are cancelled first, then one pair command is sent, falling back
        // to zero power per motor.
        for (Componente m : motoresEnPrueba) cancelarGiroPendiente(m);
        if (motoresEnPrueba.size() != 2 || !moverMotoresJuntos(
                motoresEnPrueba.get(0), 0, motoresEnPrueba.get(1), 0, 0)) {
            for (Componente m : motoresEnPrueba) enviarPotenciaCualquierMotor(m, 0);
        }
    }

    /**
     * Estado de la unión física de dos motores en el hub.
     *
     * @return 0 no aplicable (otro hub, sin conexión o sin motores),
     *         1 unidos, 2 no unidos.
     */
    private int estadoUnionMotores(Componente izq, Componente der) {
        if (izq == null || der == null) return 0;
        if (!izq.isEnLinea() || !der.isEnLinea()) return 0;
        if (izq.getMacHub().isEmpty()
                || !izq.getMacHub().equals(der.getMacHub())) return 0;
        HubAdaptador hub = adaptadorDe(izq);
        if (!hub.soportaMotores()) return 0;
        return hub.motoresUnidos(izq.getMacHub(), izq.getPuertoFisico(),
                der.getPuertoFisico()) ? 1 : 2;
    }

    /**
     * Color automático de la luz según el primer motor de la regla: color de
     * semáforo del vehículo, o según esté parado, hacia delante o hacia atrás.
     */
    private int colorLuzAutomatico(ReglaAccion regla) {
        // The MOTOR action returned by primeraAccion decides the colour; with none, the colour
        // used for a stopped motor is returned.
        AccionRegla m = regla.primeraAccion("MOTOR");
        if (m == null) return 8;
        if (m.esDeVehiculo()) return Vehiculo.colorSemaforo(m.getMovimiento());
        if (m.getVelocidad() == 0) return 8;                            // parado
        return m.getSentido() > 0 ? 6 : 9;                              // adelante / atrás
    }


    /**
     * Una acción MATRIZ aplica un diseño guardado en la biblioteca de efectos
     * sobre la matriz indicada. Si no se eligió matriz concreta, se controla
     * la primera matriz en línea.
     */
    private void ejecutarAccionMatriz(AccionRegla accion, ReglaAccion regla) {
        String nombreEfecto = accion.getEfecto();
        // A blank effect name does nothing.
        if (nombreEfecto.trim().isEmpty()) return;

        Componente matriz = accion.getDestino();
        if (matriz == null) matriz = buscarMatrizControlable();
        else if (!esMatrizControlable(matriz)) matriz = null; // sin conexión o su hub no controla matrices
        // An explicit target that is not controllable is not swapped for another matrix; only an
        // action without a target searches for one.
        if (matriz == null) {
            avisarSinMatrizControlable();
            return;
        }

        if (nombreEfecto.startsWith("__SOLIDO_")) {
            cancelarAnimacionMatriz();
            try {
                // __SOLIDO_SENSOR = el valor que disparó la regla;
                // __SOLIDO_N = color N.
                int color;
                if ("__SOLIDO_SENSOR".equals(nombreEfecto)) {
                    // Without a rule, colour 0 is used.
                    color = regla != null ? regla.getValorDisparo() : 0;
                } else {
                    // E.g. "__SOLIDO_4" gives colour 4. A suffix that is not a number is ignored,
                    // after the running animation has been cancelled.
                    color = Integer.parseInt(nombreEfecto.substring("__SOLIDO_".length()));
                }
                adaptadorMatriz(matriz).matrizMismoColor(
                        matriz.getMacHub(), matriz.getPuertoFisico(), color);
            } catch (NumberFormatException ignored) { }
            return;
        }

        for (EfectoMatriz m : bibliotecaEfectos) {
            // Names are matched ignoring case; the first match wins and an unknown name does
            // nothing.
            if (m.getNombre().equalsIgnoreCase(nombreEfecto)) {
                // Fuera del modo prueba: la animación se para al detener Play.
                ejecutarEfectoEnMatriz(matriz, m, false);
                break;
            }
        }
    }

    // ── Matriz 5x5 propia de un hub ─────────────────────────────────────────

    /** Acción de regla: envía al hub destino el contenido resuelto de la biblioteca. */
    private void ejecutarAccionMatrizHub(AccionRegla accion) {
        Componente hub = accion.getDestino();
        if (hub == null) return;
        ContenidoHub c = BibliotecaHub.resolver(getContext(), accion.getEfecto());
        if (c != null) enviarMatrizHub(hub, c);
    }

    /** Envía el contenido a la matriz del hub si está en línea; si la
     *  familia no la admite, avisa con anti-spam de 5 s. */
    private void enviarMatrizHub(Componente hub, ContenidoHub contenido) {
        if (hub == null || contenido == null
                || !hub.getTipo().contains("Hub") || !hub.isEnLinea()) return;
        HubAdaptador a = adaptadorDe(hub);
        if (!a.soportaMatrizHub()) {
            long ahora = SystemClock.elapsedRealtime();
            if (ahora - ultimoAvisoMatrizHubMs >= 5000) {
                ultimoAvisoMatrizHubMs = ahora;
                Toast.makeText(getContext(),
                        getContext().getString(R.string.bloq_matriz_hub, a.familia()),
                        Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (!hub.getMacHub().isEmpty()) a.matrizHub(hub.getMacHub(), contenido);
    }

    /** Prueba desde el editor: sin hub indicado se usa el primer hub en
     *  línea con matriz. */
    private void probarMatrizHub(Componente hub, ContenidoHub contenido) {
        Componente destino = hub;
        if (destino == null) {
            for (Componente c : listaComponentes) {
                if (c.getTipo().contains("Hub") && c.isEnLinea()
                        && adaptadorDe(c).soportaMatrizHub()) {
                    destino = c;
                    break;
                }
            }
        }
        // The chosen hub must also be online and have a MAC; otherwise the user is told and
        // nothing is sent.
        if (destino == null || !destino.isEnLinea() || destino.getMacHub().isEmpty()) {
            Toast.makeText(getContext(), R.string.hub5_probar_sin_hub, Toast.LENGTH_LONG).show();
            return;
        }
        enviarMatrizHub(destino, contenido);
        Toast.makeText(getContext(), R.string.hub5_enviado, Toast.LENGTH_SHORT).show();
    }

    /**
     * Acción OJOS: enciende las cuatro luces del sensor de distancia y puede
     * hacer parpadear algunas sin tocar las demás.
     */
    private void ejecutarAccionOjos(AccionRegla accion) {
        Componente sensor = accion.getDestino();
        if (sensor == null || !sensor.isEnLinea() || sensor.getMacHub().isEmpty()
                || sensor.getPuertoFisico() <= 0) return;
        // Si la familia conectada no tiene ojos, la acción se omite con aviso.
        HubAdaptador a = adaptadorDe(sensor);
        if (!a.soportaOjos()) {
            avisarOjosNoDisponibles(a);
            return;
        }

        // A new action replaces any blink already running on the same sensor.
        cancelarParpadeoOjos(sensor);
        // Remembered so detenerPlayInterno can switch these eyes off.
        ojosUsados.add(sensor);
        // Copies of the arrays, so the running blink keeps the values it started with.
        int[] base = accion.getOjos().clone();
        boolean[] parpadea = accion.getOjosIntermitente().clone();

        if (a.ojosParpadeanEnHub()) {
            // El propio hub hace el parpadeo; periodo 0 = sin parpadeo.
            int periodo = accion.hayOjosIntermitentes()
                    ? accion.getOjosPeriodoMs() : 0;
            a.ojosConParpadeo(sensor.getMacHub(), sensor.getPuertoFisico(),
                    base, parpadea, periodo);
            return;
        }

        // Resto de familias: envío inmediato y parpadeo por re-envíos periódicos.
        a.ojosSensorDistancia(sensor.getMacHub(), sensor.getPuertoFisico(), base);
        if (accion.hayOjosIntermitentes()) {
            int periodo = accion.getOjosPeriodoMs();
            boolean[] fase = {false};
            Runnable tick = new Runnable() {
                @Override public void run() {
                    // The loop ends by itself when Play stops or the sensor goes offline, removing
                    // its own entry.
                    if (!modoPlayActivo || !sensor.isEnLinea()) {
                        ojosParpadeoActivos.remove(sensor);
                        return;
                    }
                    fase[0] = !fase[0];
                    int[] frame = new int[4];
                    for (int i = 0; i < 4; i++) {
                        // On "true" phases blinking eyes are off and the rest keep their base
                        // level. E.g. base {5, 5, 5, 5} with eyes 0 and 3 blinking alternates {0,
                        // 5, 5, 0} and {5, 5, 5, 5}.
                        frame[i] = (parpadea[i] && fase[0]) ? 0 : base[i];
                    }
                    a.ojosSensorDistancia(sensor.getMacHub(),
                            sensor.getPuertoFisico(), frame);
                    handlerOjos.postDelayed(this, periodo);
                }
            };
            ojosParpadeoActivos.put(sensor, tick);
            // The first change comes one period after the full base frame sent above.
            handlerOjos.postDelayed(tick, periodo);
        }
    }

    private void cancelarParpadeoOjos(Componente sensor) {
        Runnable tick = ojosParpadeoActivos.remove(sensor);
        if (tick != null) handlerOjos.removeCallbacks(tick);
    }

    private void cancelarTodosLosOjos(boolean apagarOjos) {
        // Iterates over a copy of the values so the map can be cleared afterwards.
        for (Runnable tick : new ArrayList<>(ojosParpadeoActivos.values())) {
            handlerOjos.removeCallbacks(tick);
        }
        ojosParpadeoActivos.clear();
        if (apagarOjos) {
            for (Componente sensor : ojosUsados) {
                // Offline or unbound sensors get no switch-off but are still forgotten below.
                if (!sensor.isEnLinea() || sensor.getMacHub().isEmpty()
                        || sensor.getPuertoFisico() <= 0) continue;
                HubAdaptador a = adaptadorDe(sensor);
                if (a.soportaOjos()) {
                    a.ojosSensorDistancia(sensor.getMacHub(),
                            sensor.getPuertoFisico(), new int[]{0, 0, 0, 0});
                }
            }
        }
        // Cleared in both modes, so with false the lights stay on and a later stop no longer
        // switches them off.
        ojosUsados.clear();
    }

    /** Anti-spam: el aviso de ojos no disponibles sale como mucho una vez cada 5 s. */
    private void avisarOjosNoDisponibles(HubAdaptador a) {
        long ahora = SystemClock.elapsedRealtime();
        if (ahora - ultimoAvisoOjosMs < 5000) return;
        ultimoAvisoOjosMs = ahora;
        Toast.makeText(getContext(),
                getContext().getString(R.string.aviso_ojos_no, a.familia()),
                Toast.LENGTH_LONG).show();
    }

    private void cancelarAnimacionMatriz() {
        if (runnableEfectoActivo != null) {
            handlerEfectosMatriz.removeCallbacks(runnableEfectoActivo);
            runnableEfectoActivo = null;
        }
    }

    // Método para controlar con precisión el tiempo de los giros mediante un temporizador (Handler)
    private void ejecutarGiroAngular(Componente destino, ReglaAccion regla, int potencia, int anguloObjetivo, int velocidadPct) {
        // Needs a signed power, a non-zero angle and a positive speed.
        if (destino == null || potencia == 0 || anguloObjetivo == 0 || velocidadPct <= 0) return;
        String clave       = destino.getMacHub() + "_" + destino.getPuertoFisico();

        // si ya está corriendo uno con el mismo motor, ignoramos este nuevo disparo
        if (girosAngularesActivos.containsKey(clave)) return;

        // Tiempo estimado para girar el ángulo a la velocidad indicada, más el retardo de la regla
        long tiempoLlegar  = (long)((Math.abs(anguloObjetivo) / 360.0) * 1000.0 * (100.0 / velocidadPct));
        // E.g. 180° at 50 %: 0.5 × 1000 × 2 = 1000 ms, plus the rule offset. Never under 50 ms,
        // even with a negative offset.
        long tiempoLanzado = Math.max(50, tiempoLlegar + regla.getTiempoOffsetMs());

        // al terminar se apaga el motor y se libera su clave
        Runnable apagarMotorFrenado = () -> {
            enviarPotenciaCualquierMotor(destino, 0);
            girosAngularesActivos.remove(clave);
        };
        // Registered before power is sent, so any second trigger on the same motor in the meantime
        // is ignored.
        girosAngularesActivos.put(clave, apagarMotorFrenado);

        enviarPotenciaCualquierMotor(destino, potencia);
        handlerAngular.postDelayed(apagarMotorFrenado, tiempoLanzado);
    }

    private boolean esTarjetaMatriz(Componente c) {
        String tipo = c.getTipo();
        return tipo.contains("Matriz") || tipo.contains("Led") || tipo.contains("LED");
    }

    /** ¿Es una tarjeta de matriz en línea cuyo hub controla matrices? */
    private boolean esMatrizControlable(Componente c) {
        if (!esTarjetaMatriz(c) || !c.isEnLinea() || c.getMacHub().isEmpty()) return false;
        // Programable si el hub físico anfitrión controla matrices por cable.
        for (Componente hub : listaComponentes) {
            // The host is the first hub on the canvas with the same MAC, ignoring case; with no
            // such hub the matrix is not controllable.
            if (hub.getTipo().contains("Hub") && c.getMacHub().equalsIgnoreCase(hub.getMacHub())) {
                return adaptadorDe(hub).soportaMatriz();
            }
        }
        return false;
    }

    /**
     * Adaptador que controla la matriz de un Componente: el del hub
     * anfitrión si admite matrices; si no, el de Essential.
     */
    private HubAdaptador adaptadorMatriz(Componente c) {
        // An unbound matrix, or one whose host family lacks matrices, falls back to
        // adaptadorEssential.
        if (c.getMacHub().isEmpty()) return adaptadorEssential;
        HubAdaptador a = adaptadorDe(c);
        return a.soportaMatriz() ? a : adaptadorEssential;
    }

    /** Primera matriz controlable del lienzo. */
    private Componente buscarMatrizControlable() {
        for (Componente c : listaComponentes) {
            if (esMatrizControlable(c)) return c;
        }
        return null;
    }

    /** Aviso sin matriz lista (con anti-spam de 4 s). */
    private void avisarSinMatrizControlable() {
        // This window uses the wall clock and lasts 4 s.
        long ahora = System.currentTimeMillis();
        if (ahora - ultimoAvisoSinMatrizMs < 4000) return;
        ultimoAvisoSinMatrizMs = ahora;
        Toast.makeText(getContext(), R.string.aviso_sin_matriz, Toast.LENGTH_SHORT).show();
    }

    /** Busca un componente de tipo hub por su dirección MAC (sin distinguir mayúsculas). */
    private Componente buscarHubPorMac(String mac) {
        for (Componente c : listaComponentes) {
            // Only hub-type components match; mac must not be null, since equalsIgnoreCase is
            // called on it.
            if (c.getTipo().contains("Hub") && mac.equalsIgnoreCase(c.getMacHub())) {
                return c;
            }
        }
        return null;
    }

    /**
     * El hub informó de que el puerto quedó vacío: la pieza de ese puerto se
     * marca sin conexión y se avisa. Solo afecta a UNA pieza; el resto del
     * mismo hub sigue en línea.
     */
    public void marcarPuertoSinConexion(String mac, int puertoFisico) {
        for (Componente c : listaComponentes) {
            // Only the first non-hub piece on that MAC and port is marked, and its pending angular
            // stop is cancelled.
            if (mac.equalsIgnoreCase(c.getMacHub())
                    && c.getPuertoFisico() == puertoFisico
                    && !c.getTipo().contains("Hub")) {
                c.setEnLinea(false);
                cancelarGiroPendiente(c);
                invalidate();
                Toast.makeText(getContext(),
                        getContext().getString(R.string.aviso_sin_conexion,
                                Textos.nombreComponente(getContext(), c)),
                        Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    /** El Hub se desconectó: apaga todos los componentes ligados a su MAC. */
    public void marcarHubSinConexion(String mac) {
        boolean alguno = false;
        for (Componente c : listaComponentes) {
            // The hub card is included, since it carries the same MAC.
            if (mac.equalsIgnoreCase(c.getMacHub())) {
                c.setEnLinea(false);
                cancelarGiroPendiente(c);
                alguno = true;
            }
        }
        invalidate();
        // No toast when no card used that MAC.
        if (alguno) {
            Toast.makeText(getContext(), R.string.aviso_hub_desconectado, Toast.LENGTH_SHORT).show();
        }
    }

    // Cancela el apagado pendiente de un giro angular del componente
    private void cancelarGiroPendiente(Componente comp) {
        // Uses the same "MAC_port" key as the angular stops and vehicle locks, so both kinds are
        // cancelled.
        Runnable run = girosAngularesActivos.remove(comp.getMacHub() + "_" + comp.getPuertoFisico());
        if (run != null) handlerAngular.removeCallbacks(run);
    }

    /**
     * Para todo y libera los gestores de los hubs: detiene búsquedas y
     * desconecta tras una breve pausa.
     */
    public void liberarRecursos() {
        // ── 0. Frenado previo ─────────────────────────────────
        // Si se sale con el Play en marcha, los motores seguirían girando:
        // parar y apagarlo todo primero, en esta misma llamada.
        try {
            // Runs while the hubs are still connected, so the stop and switch-off commands go out
            // before the disconnect.
            detenerPlayInterno(false);
        } catch (Exception e) {
            Log.w(TAG, "No se pudo parar todo al salir: " + e.getMessage());
        }

        // ── 1. Anulamos temporizadores pendientes ──
        handlerAngular.removeCallbacksAndMessages(null);
        // Drops everything still queued on these handlers, including test endings and vehicle
        // locks.
        handlerEfectosMatriz.removeCallbacksAndMessages(null);

        // ── 2. Cerramos también el selector de hub ──
        cerrarSelectorDeHub();

        // Capturamos las instancias para la desconexión diferida
        WedoBleManager     wedo      = bleManager;
        // Captured in locals so the delayed disconnect acts on these instances.
        EssentialBleManager essential = essentialBleManager;
        PrimeBleManager    prime     = primeBleManager;
        Ev3Gestor          ev3       = ev3Gestor;

        // ── 3. Paramos las búsquedas en curso ─────────
        if (wedo      != null) wedo.detenerBusqueda();
        if (essential != null) essential.detenerBusqueda();
        // The search of the fourth manager was already stopped through cerrarSelectorDeHub above.
        if (prime     != null) prime.detenerBusqueda();

        // ── 4. Pausa breve antes de desconectar ────────
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Runs 400 ms after this call on a separate Handler, so clearing the view's handlers
            // above does not cancel it. Each disconnect is guarded so one failure does not skip
            // the rest.
            if (wedo      != null) { try { wedo.desconectar();      } catch (Exception e) { Log.w(TAG, "WeDo: " + e.getMessage()); } }
            if (essential != null) { try { essential.desconectar(); } catch (Exception e) { Log.w(TAG, "Essential: " + e.getMessage()); } }
            if (prime     != null) { try { prime.desconectar();     } catch (Exception e) { Log.w(TAG, "Prime: " + e.getMessage()); } }
            if (ev3       != null) { try { ev3.desconectar();       } catch (Exception e) { Log.w(TAG, "EV3: " + e.getMessage()); } }
        }, 400L); 
    }

    // Diálogo para cambiar el alias de una pieza
    private void mostrarDialogoCambiarAlias(Componente comp) {
        DialogosPieza.alias(getContext(), comp, alias -> {
            comp.setAlias(alias);
            invalidate();
            mostrarFichaPieza(comp);
        }, () -> mostrarFichaPieza(comp));
    }

    public void cargarDesdeJson(String jsonString) {
        if (jsonString == null || jsonString.isEmpty()) return;
        try {
            JSONObject root = new JSONObject(jsonString);
            // A missing "componentes" array throws here, before the canvas is cleared, so the
            // current project stays.
            JSONArray componentesArray = root.getJSONArray("componentes");

            // From here on, a parse error leaves whatever has been loaded up to that point.
            listaComponentes.clear();
            contadoresTipos.clear();
            
            Map<String, Componente> mapaPorId = new HashMap<>();

            // 1. Instanciación base (Traducción de DP a píxeles para los componentes)
            for (int i = 0; i < componentesArray.length(); i++) {
                JSONObject compJson = componentesArray.getJSONObject(i);
                String tipo = compJson.getString("tipo");
                int num = compJson.getInt("numero");
                String alias = compJson.optString("alias", "");
                
                // Posición en dp si existe; si no, en píxeles tal cual
                float posX = compJson.has("xDp") ? ((float) compJson.getDouble("xDp")) * densidad : (float) compJson.getDouble("posX");
                // Positions saved in dp are scaled by the current density (xDp 100 at density 3
                // gives 300 px). Files with posX/posY in pixels load unchanged.
                float posY = compJson.has("yDp") ? ((float) compJson.getDouble("yDp")) * densidad : (float) compJson.getDouble("posY");
                
                int resId = IconosComponentes.resIdPorTipo(tipo);

                int puertoFis = compJson.optInt("puertoFisico", 0);

                Componente comp = new Componente(tipo, num, posX, posY, resId);
                comp.setAlias(alias);
                comp.setPuertoFisico(puertoFis);
                // La MAC no se guarda en el proyecto: el hub se vuelve a conectar a mano.
                comp.setMacHub("");
                // Vehículo guardado
                JSONObject montajeJson = compJson.optJSONObject("vehiculo");
                if (montajeJson != null) comp.setMontaje(MontajeVehiculo.deJson(montajeJson));

                // Restauramos velocidad y ángulo del motor si se guardaron
                if (compJson.has("velocidad")) comp.setVelocidad(compJson.getInt("velocidad"));
                if (compJson.has("angulo"))    comp.setAngulo(compJson.getInt("angulo"));

                listaComponentes.add(comp);
                
                // El contador de cada tipo sigue al mayor número cargado
                int maxActual = contadoresTipos.getOrDefault(tipo, 0);
                // The counter follows the highest number loaded, so with Motor 2 and Motor 5 the
                // next new motor is Motor 6.
                contadoresTipos.put(tipo, Math.max(maxActual, num));
                
                // Ids are "tipo#numero". A duplicate id keeps both pieces, but cables and rules
                // resolve to the later one.
                mapaPorId.put(tipo + "#" + num, comp);
            }

            // 2. Cables entre componentes
            for (int i = 0; i < componentesArray.length(); i++) {
                JSONObject compJson = componentesArray.getJSONObject(i);
                String idActual = compJson.getString("tipo") + "#" + compJson.getInt("numero");
                Componente origen = mapaPorId.get(idActual);
                if (origen == null) continue;

                JSONArray conexiones = compJson.optJSONArray("conexiones");
                if (conexiones != null) {
                    for (int j = 0; j < conexiones.length(); j++) {
                        Componente destino = mapaPorId.get(conexiones.getString(j));
                        // Ids that match no piece are skipped.
                        if (destino != null) origen.conectarCon(destino);
                    }
                }
            }

            // 3. Reglas: se cargan al final porque sus acciones apuntan a
            //    otros componentes ya creados.
            for (int i = 0; i < componentesArray.length(); i++) {
                JSONObject compJson = componentesArray.getJSONObject(i);
                String idActual = compJson.getString("tipo") + "#" + compJson.getInt("numero");
                Componente origen = mapaPorId.get(idActual);
                if (origen == null) continue;

                JSONArray reglasArray = compJson.optJSONArray("reglas");
                if (reglasArray == null) continue;
                for (int j = 0; j < reglasArray.length(); j++) {
                    try {
                        origen.agregarRegla(ReglasJson.deJson(
                                reglasArray.getJSONObject(j), origen, mapaPorId, listaComponentes));
                    } catch (Exception e) {
                        // Una regla no válida se omite sin impedir cargar el resto.
                        Log.w(TAG, "Regla no válida en " + origen.getNombreCompleto()
                                + ": " + e.getMessage());
                    }
                }
            }

            // Encuadramos el proyecto cargado si el lienzo ya tiene tamaño; si
            // no, queda marcado para hacerlo en onSizeChanged.
            if (camaraIniciada) encuadrarAlAbrir();
            else encuadrePendiente = true;

            invalidate();
        } catch (Exception e) {
            Log.e(TAG, "Error al cargar JSON", e);
        }
    }

    private void mostrarDialogoVelocidadAngulo(Componente comp) {
        DialogosPieza.velocidadAngulo(getContext(), comp,
                (vel, ang) -> mostrarSelectorColorParaAjusteMotor(comp, vel, ang),
                () -> mostrarFichaPieza(comp));
    }

    // Selector de color manual para el LED del hub
    public void mostrarSelectorColorLed(Componente comp) {
        Context ctx = getContext();
        DialogosPieza.colorHub(ctx, (color, nombre) -> {
            enviarColorLedHub(comp, color);
            Toast.makeText(ctx, ctx.getString(R.string.led_enviado, nombre),
                    Toast.LENGTH_SHORT).show();
        });
    }

    private void mostrarMenuMatrizPrincipal(Componente comp) {
        Context ctx = getContext();
        // Aviso temprano si la matriz está sin conexión o su hub no la controla.
        if (!comp.getMacHub().isEmpty()) {
            // Unbound matrices skip these checks, and a bound matrix with no hub card on the
            // canvas is also allowed.
            if (!comp.isEnLinea()) {
                Toast.makeText(ctx, R.string.matriz_sin_conexion, Toast.LENGTH_LONG).show();
                return;
            }
            Componente hub = buscarHubPorMac(comp.getMacHub());
            if (hub != null && !adaptadorDe(hub).soportaMatriz()) {
                Toast.makeText(ctx, ctx.getString(R.string.bloq_matriz,
                        adaptadorDe(hub).familia()), Toast.LENGTH_LONG).show();
                return;
            }
        }
        List<DialogosPieza.Opcion> ops = new ArrayList<>();
        ops.add(new DialogosPieza.Opcion(R.drawable.ic_t_mas, 2,
                ctx.getString(R.string.matriz_crear_anim), null,
                () -> mostrarCreadorNuevaAnimacion(comp)));
        ops.add(new DialogosPieza.Opcion(R.drawable.ic_t_matriz, 2,
                ctx.getString(R.string.matriz_dibujar_mezcla), null,
                () -> mostrarDialogoConfiguracionMatrizLed(comp)));
        ops.add(new DialogosPieza.Opcion(R.drawable.ic_t_libro, 2,
                ctx.getString(R.string.matriz_ver_efectos, bibliotecaEfectos.size()), null,
                () -> mostrarListaAnimacionesGuardadas(comp)));
        DialogosPieza.lista(ctx, ctx.getString(R.string.matriz_menu_titulo,
                Textos.nombreComponente(ctx, comp)), R.drawable.ic_t_matriz, 2, ops);
    }

    // Reproduce un efecto en la matriz: mezcla estática de un solo envío o
    // animación fotograma a fotograma.
    private void ejecutarEfectoEnMatriz(Componente matriz, EfectoMatriz efecto, boolean modoPrueba) {
        if (efecto == null || matriz == null) return;

        HubAdaptador a = adaptadorMatriz(matriz);
        String mac     = matriz.getMacHub();
        int    puerto  = matriz.getPuertoFisico();

        // Any running animation stops before the new effect, even if the new one turns out to have
        // no frames.
        cancelarAnimacionMatriz();

        if (efecto.esEstatico()) {
            // Mezcla multicolor + multibrillo → un solo comando.
            a.matrizColoresYBrillos(mac, puerto,
                    efecto.getColores(), efecto.getBrillos());
        } else {
            // Animación de un solo color
            int colorAnim    = efecto.getColor();
            // Brightness is clamped to 1..10 (15 becomes 10), the step to at least 60 ms and
            // repetitions to at least 1.
            int brilloAnim   = Math.max(1,  Math.min(10, efecto.getIntensidad()));
            int tiempoPasoMs = Math.max(60, efecto.getTiempoPasoMs());
            int totalRepes   = Math.max(1,  efecto.getRepeticiones());

            List<int[]> framesColores = new ArrayList<>();
            List<int[]> framesBrillos = new ArrayList<>();
            construirFotogramas(efecto.getTipoEfecto(), colorAnim, brilloAnim, framesColores, framesBrillos);
            // An unknown effect type yields no frames and nothing is sent.
            if (framesColores.isEmpty()) return;

            // Si el hub anima por sí mismo, se le entrega la animación entera.
            if (a.matrizAnimaEnHub()) {
                a.matrizAnimacion(mac, puerto, framesColores, framesBrillos,
                        tiempoPasoMs, totalRepes);
                return;
            }

            // Camino local: un fotograma por paso hasta completar las repeticiones.
            runnableEfectoActivo = new Runnable() {
                // E.g. 8 frames, 2 repetitions, 100 ms: frames go out at 0, 100, …, 1500 ms and
                // the matrix is switched off at 1600 ms.
                int indiceFrame        = 0;
                int repesCompletadas   = 0;

                @Override
                public void run() {
                    // Fuera del modo prueba, se detiene si el Play se apagó.
                    if (!modoPrueba && !modoPlayActivo) {
                        a.matrizMismoColor(mac, puerto, 0);
                        return;
                    }

                    int[] mc = framesColores.get(indiceFrame);
                    int[] mb = framesBrillos.get(indiceFrame);

                    // Enviamos colores y brillos del fotograma en un solo comando
                    a.matrizColoresYBrillos(mac, puerto, mc, mb);
                    indiceFrame++;

                    if (indiceFrame >= framesColores.size()) {
                        indiceFrame = 0;
                        repesCompletadas++;
                    }

                    if (repesCompletadas < totalRepes) {
                        handlerEfectosMatriz.postDelayed(this, tiempoPasoMs);
                    } else {
                        // Al terminar, se apaga la matriz tras un último paso.
                        Runnable apagar = () -> {
                            runnableEfectoActivo = null;
                            a.matrizMismoColor(mac, puerto, 0);
                        };
                        // The switch-off step becomes the active runnable so
                        // cancelarAnimacionMatriz can still remove it.
                        runnableEfectoActivo = apagar;
                        handlerEfectosMatriz.postDelayed(apagar, tiempoPasoMs);
                    }
                }
            };
            // The first frame goes out at once, not after one step.
            handlerEfectosMatriz.post(runnableEfectoActivo);
        }
    }

    private void configurarReglaSensorColor(Componente origen) {
        Condiciones.color(getContext(), origen, (tCond, vMin, vMax) ->
                abrirEditorAcciones(origen, tCond, vMin, vMax));
    }

    // Tras ajustar velocidad y ángulo, se elige el color de la luz
    private void mostrarSelectorColorParaAjusteMotor(Componente comp, int vel, int ang) {
        DialogosPieza.lucesTrasAjuste(getContext(), vel, ang,
                color -> aplicarAjustesMotorYColor(comp, vel, ang, color));
    }

    private void mostrarDialogoConfiguracionMatrizLed(Componente comp) {
        mostrarDialogoConfiguracionMatrizLed(comp, null);
    }

    private void mostrarDialogoConfiguracionMatrizLed(Componente comp, Runnable alTerminar) {
        EditoresMatriz.mezcla(getContext(), anfitrionMatriz(), comp, alTerminar);
    }

    /** Puente único entre el editor compartido y los envíos de este lienzo. */
    private EditoresMatriz.Anfitrion anfitrionMatriz() {
        return new EditoresMatriz.Anfitrion() {
            @Override public void enviarMezcla(Componente comp, int[] colores, int[] brillos) {
                // Un envío completo de mezcla multicolor + multibrillo.
                HubAdaptador a = adaptadorMatriz(comp);
                Log.d(TAG, "📤 Transmitiendo diseño multicolor y multibrillo"
                        + " a la matriz del puerto " + comp.getPuertoFisico()
                        + " (" + a.familia() + ")");
                a.matrizColoresYBrillos(comp.getMacHub(), comp.getPuertoFisico(),
                        colores, brillos);
                Toast.makeText(getContext(), R.string.matriz_actualizada,
                        Toast.LENGTH_SHORT).show();
            }
            @Override public String guardarMezcla(String nombre, int[] colores, int[] brillos) {
                // An empty name gets the default name, numbered one past the current library size;
                // nombreEfectoUnico resolves any clash.
                String n = nombre.isEmpty()
                        ? getContext().getString(R.string.mezcla_defecto,
                                bibliotecaEfectos.size() + 1) : nombre;
                n = nombreEfectoUnico(n);
                bibliotecaEfectos.add(EfectoMatriz.estatico(n, colores, brillos));
                guardarEfectosEnPrefs();
                return n;
            }
            @Override public String guardarAnimacion(String nombre, String tipoEfecto,
                                                     int color, int intensidad,
                                                     int paso, int repes) {
                String n = nombre.isEmpty()
                        ? getContext().getString(R.string.anim_defecto,
                                bibliotecaEfectos.size() + 1) : nombre;
                n = nombreEfectoUnico(n);
                bibliotecaEfectos.add(new EfectoMatriz(n, tipoEfecto, color,
                        intensidad, paso, repes));
                guardarEfectosEnPrefs();
                return n;
            }
            @Override public void probarAnimacion(Componente comp, String tipoEfecto,
                                                  int color, int intensidad,
                                                  int paso, int repes) {
                ejecutarEfectoEnMatriz(comp, new EfectoMatriz("TEST", tipoEfecto,
                        color, intensidad, paso, repes), true);
            }
            @Override public void reproducir(Componente comp, EfectoMatriz efecto) {
                ejecutarEfectoEnMatriz(comp, efecto, true);
            }
            @Override public List<EfectoMatriz> efectos() {
                return bibliotecaEfectos;
            }
        };
    }

    // Garantiza que un nombre no se repita en la lista de efectos
    private String nombreEfectoUnico(String nombreBase) {
        String prueba = nombreBase;
        int intento = 2;
        // Names are compared ignoring case: if "Mix" exists, "Mix (2)" is tried, then "Mix (3)",
        // and so on.
        while (existeEfecto(prueba)) {
            prueba = nombreBase + " (" + intento + ")";
            intento++;
        }
        return prueba;
    }

    private boolean existeEfecto(String nombre) {
        for (EfectoMatriz e : bibliotecaEfectos) {
            if (e.getNombre().equalsIgnoreCase(nombre)) return true;
        }
        return false;
    }

    // Constructor de frames animados (Desplazamientos de persianas / rotaciones)
    private void construirFotogramas(String tipoEfecto, int color, int brillo,
                                     List<int[]> listaColores, List<int[]> listaBrillos) {
        switch (tipoEfecto) {
            case "ROT_HORARIA":
            case "ROT_ANTIHORARIA": {
                // The eight outer cells in order; cell 4 is never lit. Each frame lights a head
                // cell at full brightness and the two before it at 60 % and 25 %, never below 1,
                // so brightness 10 gives 10, 6 and 2.
                int[] ringOrder = tipoEfecto.equals("ROT_HORARIA")
                        ? new int[]{0, 1, 2, 5, 8, 7, 6, 3}
                        : new int[]{0, 3, 6, 7, 8, 5, 2, 1};
                for (int paso = 0; paso < ringOrder.length; paso++) {
                    int[] frameC = new int[9];
                    int[] frameB = new int[9];
                    int pos = ringOrder[paso];
                    // Adding the length before the modulo keeps the index non-negative on the
                    // first two steps.
                    int segundo = ringOrder[(paso - 1 + ringOrder.length) % ringOrder.length];
                    int tercero = ringOrder[(paso - 2 + ringOrder.length) % ringOrder.length];
                    frameC[pos] = color; frameB[pos] = brillo;
                    frameC[segundo] = color;
                    frameB[segundo] = Math.max(1, (int)(brillo * 0.6f));
                    frameC[tercero] = color;
                    frameB[tercero] = Math.max(1, (int)(brillo * 0.25f));
                    listaColores.add(frameC); listaBrillos.add(frameB);
                }
                break;
            }

            case "PERSIANA_DER_IZQ":
            case "PERSIANA_IZQ_DER": {
                int[][] lados = {
                        {2, 5, 8}, {1, 4, 7}, {0, 3, 6}
                };
                // Three frames, each lighting one group of three cells; the two directions list
                // the same groups in opposite order.
                int[][] grupos = tipoEfecto.equals("PERSIANA_DER_IZQ")
                        ? lados : new int[][]{{0, 3, 6}, {1, 4, 7}, {2, 5, 8}};
                for (int[] grupo : grupos) {
                    int[] c = new int[9]; int[] b = new int[9];
                    for (int i : grupo) { c[i] = color; b[i] = brillo; }
                    listaColores.add(c); listaBrillos.add(b);
                }
                break;
            }

            case "PERSIANA_ABA_ARR":
            case "PERSIANA_ARR_ABA": {
                int[][] filas = {
                        {6, 7, 8}, {3, 4, 5}, {0, 1, 2}
                };
                // Same pattern as above, with the other three groups.
                int[][] grupos = tipoEfecto.equals("PERSIANA_ABA_ARR")
                        ? filas : new int[][]{{0, 1, 2}, {3, 4, 5}, {6, 7, 8}};
                for (int[] grupo : grupos) {
                    int[] c = new int[9]; int[] b = new int[9];
                    for (int i : grupo) { c[i] = color; b[i] = brillo; }
                    listaColores.add(c); listaBrillos.add(b);
                }
                break;
            }
        }
    }

    private void mostrarListaAnimacionesGuardadas(Componente comp) {
        EditoresMatriz.biblioteca(getContext(), anfitrionMatriz(), comp,
                () -> mostrarCreadorNuevaAnimacion(comp));
    }

    /** Abre el editor de animaciones de la matriz. */
    private void mostrarCreadorNuevaAnimacion(Componente comp) {
        mostrarCreadorNuevaAnimacion(comp, null);
    }

    private void mostrarCreadorNuevaAnimacion(Componente comp, Runnable alTerminar) {
        EditoresMatriz.animacion(getContext(), anfitrionMatriz(), comp, alTerminar);
    }

    // Aplica velocidad, ángulo y color de luz elegidos para el motor
    private void aplicarAjustesMotorYColor(Componente comp, int vel, int ang, int color) {
        comp.setVelocidad(vel);
        comp.setAngulo(ang);
        invalidate();

        // A negative colour leaves the LED unchanged.
        if (color >= 0) {
            enviarColorLedHub(comp, color);
        }
        Toast.makeText(getContext(),
                getContext().getString(R.string.ajuste_toast, vel, ang),
                Toast.LENGTH_SHORT).show();
        // Vuelve al menú de la pieza (no al lienzo vacío) para seguir editando.
        mostrarFichaPieza(comp);
    }

    // ── Persistencia de efectos ────────────────────────────────────────────────

    private static final String PREF_EFECTOS  = "pref_biblioteca_efectos_matriz";
    private static final String KEY_EFECTOS_JSON = "efectos_guardados_json";

    private void guardarEfectosEnPrefs() {
        try {
            JSONArray array = new JSONArray();
            // The whole library is rewritten on every save.
            for (EfectoMatriz e : bibliotecaEfectos) array.put(e.toJson());
            getContext()
                    .getSharedPreferences(PREF_EFECTOS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_EFECTOS_JSON, array.toString())
                    .apply();
            Log.d(TAG, "💾 Biblioteca de efectos guardada: "
                    + bibliotecaEfectos.size() + " efectos.");
        } catch (Exception e) {
            Log.e(TAG, "Error al guardar efectos en SharedPreferences", e);
        }
    }

    private void cargarEfectosDePrefs() {
        try {
            String json = getContext()
                    .getSharedPreferences(PREF_EFECTOS, Context.MODE_PRIVATE)
                    .getString(KEY_EFECTOS_JSON, null);
            if (json == null || json.isEmpty()) return;
            JSONArray array = new JSONArray(json);
            // The library is replaced only when stored JSON exists. A bad entry stops the load,
            // keeping the entries read before it.
            bibliotecaEfectos.clear();
            for (int i = 0; i < array.length(); i++) {
                bibliotecaEfectos.add(EfectoMatriz.fromJson(array.getJSONObject(i)));
            }
            Log.d(TAG, "📂 Biblioteca de efectos cargada: "
                    + bibliotecaEfectos.size() + " efectos.");
        } catch (Exception e) {
            Log.e(TAG, "Error al cargar efectos de SharedPreferences", e);
        }
    }
}
