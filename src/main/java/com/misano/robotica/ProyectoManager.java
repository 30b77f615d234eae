package com.misano.robotica;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProyectoManager {
    private static final String TAG = "ProyectoManager";
    private static final String CARPETA_PROYECTOS = "proyectos_roboresort";

    /**
     * Obtiene (y crea si no existe) el directorio de proyectos en el almacenamiento interno.
     */
    private static File getDirectorio(Context context) {
        // The folder sits under the app's private files directory. A failed mkdirs is only logged;
        // later writes then throw, and the saving methods report false.
        File dir = new File(context.getFilesDir(), CARPETA_PROYECTOS);
        if (!dir.exists()) {
            boolean creado = dir.mkdirs();
            Log.d(TAG, "Directorio creado: " + creado + " en " + dir.getAbsolutePath());
        }
        return dir;
    }

    /**
     * Lista los nombres de todos los proyectos guardados.
     */
    public static List<String> listarProyectos(Context context) {
        List<String> nombres = new ArrayList<>();
        File dir = getDirectorio(context);
        // Only names ending in .json are listed, so a leftover .json.tmp from an interrupted save
        // never shows up as a project. The order is whatever the file system returns.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));

        // listFiles returns null on an I/O error, and the result is then an empty list.
        if (files != null) {
            for (File f : files) {
                nombres.add(f.getName().substring(0, f.getName().length() - ".json".length()));
            }
        }
        Log.d(TAG, "Listando proyectos encontrados: " + nombres.size());
        return nombres;
    }

    /**
     * Guarda un proyecto tomando la lista de componentes y el nombre.
     */
    public static boolean guardarProyecto(Context context, String nombre, List<Componente> componentes) {
        // A null or blank name falls back to a fixed name. Trimming keeps the file name and the
        // stored "nombre" identical.
        if (nombre == null || nombre.trim().isEmpty()) nombre = "Proyecto_Sin_Nombre";
        // Limpiamos el nombre de espacios accidentales al principio o final
        nombre = nombre.trim();

        try {
            JSONObject proyectoJson = new JSONObject();

            // Metadatos del proyecto
            proyectoJson.put("nombre", nombre);
            // Format number written into every project file.
            proyectoJson.put("version", 4);

            // Se guarda la posición en píxeles y también su equivalente en dp.
            float densidad = context.getResources().getDisplayMetrics().density;
            JSONArray componentesArray = new JSONArray();

            if (componentes != null) {
                for (Componente c : componentes) {
                    JSONObject jsonC = new JSONObject();
                    jsonC.put("tipo", c.getTipo());
                    jsonC.put("numero", c.getNumero());

                    // Evitamos nulos en el alias
                    jsonC.put("alias", c.getAlias() != null ? c.getAlias() : "");
                    jsonC.put("posX", c.getPosX());
                    jsonC.put("posY", c.getPosY());
                    // Position is also stored in dp so it can be placed on screens of another
                    // density: 300 px at density 2.0 is 150 dp.
                    jsonC.put("xDp", c.getPosX() / densidad);
                    jsonC.put("yDp", c.getPosY() / densidad);

                    jsonC.put("velocidad", c.getVelocidad());
                    jsonC.put("angulo", c.getAngulo());

                    // El MAC del hub y el puerto físico asignados al componente.
                    jsonC.put("macHub", c.getMacHub() != null ? c.getMacHub() : "");
                    jsonC.put("puertoFisico", c.getPuertoFisico());

                    // El montaje del vehículo, si lo hay.
                    if (c.getMontaje() != null) {
                        jsonC.put("vehiculo", c.getMontaje().aJson());
                    }

                    // Guardamos las conexiones lógicas usando el formato "Tipo#Numero"
                    JSONArray conexionesArray = new JSONArray();
                    for (Componente conectado : c.getConexiones()) {
                        // Links are stored as "tipo#numero" text rather than as objects, so tipo
                        // plus numero must identify a single component within the project.
                        conexionesArray.put(conectado.getTipo() + "#" + conectado.getNumero());
                    }
                    jsonC.put("conexiones", conexionesArray);

                    // Guardamos las reglas construidas con condiciones y acciones anidadas
                    JSONArray reglasArray = new JSONArray();
                    for (ReglaAccion regla : c.getReglas()) {
                        reglasArray.put(ReglasJson.aJson(regla));
                    }
                    jsonC.put("reglas", reglasArray);

                    componentesArray.put(jsonC);
                }
            }

            proyectoJson.put("componentes", componentesArray);

            // Escritura atómica: primero a un temporal y luego se renombra al definitivo
            File archivo = new File(getDirectorio(context), nombre + ".json");
            File tempFile = new File(getDirectorio(context), nombre + ".json.tmp");

            // Writing to .json.tmp first leaves the previous .json untouched if serializing or
            // writing fails. The sync forces the bytes to disk before the rename makes them
            // visible.
            FileOutputStream fos = new FileOutputStream(tempFile);
            try {
                // Indented by 2 spaces and always UTF-8, the same charset leerProyectoJson decodes
                // with.
                fos.write(proyectoJson.toString(2).getBytes(StandardCharsets.UTF_8));
                fos.flush();
                fos.getFD().sync();
            } finally {
                fos.close();
            }

            // renameTo can fail when the target already exists. The old file is then deleted and
            // the rename retried. Either failure becomes an IOException, so the method returns
            // false.
            if (!tempFile.renameTo(archivo)) {
                if (archivo.exists()) {
                    if (!archivo.delete()) {
                        throw new IOException("No se pudo reemplazar " + archivo);
                    }
                }
                if (!tempFile.renameTo(archivo)) {
                    throw new IOException("No se pudo renombrar " + tempFile);
                }
            }

            Log.d(TAG, "✔️ Proyecto guardado correctamente en: " + archivo.getAbsolutePath());
            return true;

        } catch (Exception e) {
            // Any failure, including a JSON error from a single component, is logged and reported
            // as false rather than thrown.
            Log.e(TAG, "❌ Error crítico al guardar proyecto: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Guarda directamente un texto JSON en disco bajo un nombre concreto, tal cual,
     * sin reempaquetarlo con guardarProyecto(). Se usa al importar.
     *
     * @param nombre nombre base del archivo final (sin extensión, se añade .json)
     * @param json   contenido completo del proyecto ya listo para archivar
     * @return true si se escribió correctamente
     */
    public static boolean guardarJson(Context context, String nombre, String json) {
        // Unlike guardarProyecto, an invalid name is rejected instead of replaced. The text is
        // stored byte for byte without being parsed.
        if (!nombreValido(nombre) || json == null) return false;
        try {
            File archivo = new File(getDirectorio(context), nombre.trim() + ".json");
            File tempFile = new File(getDirectorio(context), nombre.trim() + ".json.tmp");
            FileOutputStream fos = new FileOutputStream(tempFile);
            try {
                fos.write(json.getBytes(StandardCharsets.UTF_8));
                fos.flush();
                fos.getFD().sync();
            } finally {
                fos.close();
            }
            // Same delete-and-retry rename as guardarProyecto, but each failure returns false
            // directly.
            if (!tempFile.renameTo(archivo)) {
                if (archivo.exists() && !archivo.delete()) return false;
                if (!tempFile.renameTo(archivo)) return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error al guardar el proyecto importado: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Lee el contenido en formato de texto (JSON) de un proyecto.
     */
    public static String leerProyectoJson(Context context, String nombre) {
        try {
            File archivo = new File(getDirectorio(context), nombre + ".json");
            // A missing project returns null, and so does any read error.
            if (!archivo.exists()) return null;

            FileInputStream fis = new FileInputStream(archivo);
            byte[] data = new byte[(int) archivo.length()];
            fis.read(data);
            fis.close();
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "Error al leer proyecto: " + e.getMessage());
            return null;
        }
    }

    /**
     * Cambia el nombre lógico y físico de un proyecto existente.
     */
    public static boolean renombrarProyecto(Context context, String nombreActual, String nuevoNombre) {
        File archivoActual = new File(getDirectorio(context), nombreActual + ".json");
        File archivoNuevo = new File(getDirectorio(context), nuevoNombre + ".json");

        // Never overwrites: this fails if the source is missing or the new name is already taken.
        // Media keys are not touched here; moverRecursoMultimedia moves those.
        if (archivoActual.exists() && !archivoNuevo.exists()) {
            return archivoActual.renameTo(archivoNuevo);
        }
        return false;
    }

    /**
     * Comprueba si un proyecto con ese nombre ya existe en disco.
     */
    public static boolean existeProyecto(Context context, String nombre) {
        File archivo = new File(getDirectorio(context), nombre + ".json");
        return archivo.exists();
    }

    /**
     * Un nombre es válido si no está vacío, no es "." ni ".." y no contiene
     * separadores de ruta ('/' ni '\').
     */
    public static boolean nombreValido(String nombre) {
        if (nombre == null) return false;
        // Checked after trimming, so " .. " is rejected just like "..".
        String n = nombre.trim();
        return !n.isEmpty()
                && !n.equals(".") && !n.equals("..")
                && n.indexOf('/') < 0 && n.indexOf('\\') < 0;
    }

    /**
     * Mueve el recurso multimedia asociado a un nombre cuando éste cambia.
     *
     * RecursosProyectos guarda su URI y su tipo bajo URI_<nombre> y TIPO_<nombre>;
     * se copian bajo el nombre nuevo y se borran las claves antiguas.
     *
     * Si no hay recurso que mover no se toca nada.
     */
    public static void moverRecursoMultimedia(Context context, String nombreViejo, String nombreNuevo) {
        SharedPreferences prefs =
                context.getSharedPreferences("RecursosProyectos", Context.MODE_PRIVATE);
        String uri = prefs.getString("URI_" + nombreViejo, null);
        if (uri == null) return; // no hay recurso que mover
        String tipo = prefs.getString("TIPO_" + nombreViejo, null);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("URI_" + nombreNuevo, uri);
        // A missing type is not copied, so the new name gets only the URI.
        if (tipo != null) editor.putString("TIPO_" + nombreNuevo, tipo);
        editor.remove("URI_" + nombreViejo);
        editor.remove("TIPO_" + nombreViejo);
        // apply writes in the background, while the in-memory preferences reflect the change at
        // once.
        editor.apply();
    }

    /**
     * Borra un proyecto del almacenamiento interno.
     */
    public static boolean eliminarProyecto(Context context, String nombre) {
        File archivo = new File(getDirectorio(context), nombre + ".json");
        // Returns false when the file does not exist.
        return archivo.exists() && archivo.delete();
    }
}
