package com.misano.robotica.prime;

import android.content.Context;

import java.util.List;

/** SKELETON (to be written for real): SPIKE Prime hub over BLE. */
public class PrimeBleManager {

    public interface BleListener {
        void onDispositivoEncontrado(String nombre, String mac);
        void onConectado(String mac);
        void onDesconectado(String mac);
        void onPuertoDetectado(String mac, int puerto, String tipoPieza);
        void onPuertoDesconectado(String mac, int puerto);
        void onInclinacionHub(String mac, int direccion, int angulo);
        void onBotonesHub(String mac, int botones);
        void onValorSensorCambiado(String mac, int puerto, int valor);
    }

    public static final class PasoArchivo {
        public PasoArchivo(String descripcion, int ranura, String archivo, String contenido, boolean x) { }
    }

    public PrimeBleManager(Context ctx, BleListener listener) { }

    public static String seccionFija(int puerto, int sec, int[] colores, int[] brillos) { return ""; }
    public static String seccionAnimacion(int puerto, int sec, List<int[]> colores, List<int[]> brillos, int ms, int vueltas) { return ""; }
    public static String seccionOjos(int puerto, int sec, int[] brillos, boolean[] parpadeo, int periodoMs) { return ""; }
    public static String seccionHub(int sec, int vueltas, boolean dejarFinal, List<String> pasos) { return ""; }
    public static String pasoHubDibujo(int ms, int[] niveles) { return null; }
    public static String pasoHubTexto(int ms, int tono, String texto) { return null; }
    public static String textoHub(String texto) { return ""; }

    public void buscarHubs() { }
    public void detenerBusqueda() { }
    public void conectar(String mac) { }
    public void desconectar() { }
    public void ordenarMotor(int puerto, int potencia) { }
    public void ordenarColorLed(int color) { }
    public void ordenarMatriz(int puerto, int[] colores, int[] brillos) { }
    public void ordenarMatrizAnimacion(int puerto, List<int[]> frames, List<int[]> brillos, int ms, int vueltas) { }
    public void ordenarOjos(int puerto, int[] niveles, boolean[] parpadeo, int ms) { }
    public void ordenarHub(List<String> pasos, int vueltas, boolean dejarFinal) { }
    public void setConductorAutomatico(String programa) { }
    public int subirYEjecutarPrograma(int ranura, String nombre, String codigo) { return 1; }
    public int subirYEjecutarPrograma(int ranura, String nombre, String codigo, List<PasoArchivo> pasos, int inicioMs, int entreMs) { return 1; }
    public void pararPrograma(int ranura) { }
    public String getDiagnostico() { return ""; }
    public int puertoMatriz() { return -1; }
    public int puertoDistancia() { return -1; }
}
