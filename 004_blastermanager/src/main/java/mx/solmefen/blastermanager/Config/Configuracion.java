/*
 * Holds the program's settings: four path strings, a DataBase description and a list of voice
 * category numbers. An instance comes from explicit values, from built-in defaults, as a copy of
 * another instance, or from a YAML file that SnakeYAML loads into a temporary Configuracion whose
 * fields are then copied over. Generador reads the paths to place its text, flag and WAV files. It
 * calls generarCadenaCategoriaVoces once to build the list for its SQL IN filter.
 */
package mx.solmefen.blastermanager.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public class Configuracion {

    /**
     * Generador joins the ruta* directories to file names by plain concatenation, so each must end
     * with a path separator, as the defaults do.
     */
    private String rutaPreview;
    private String rutaGenerador;
    private String rutaMarcador;
    /**
     * Program name or path that Generador runs as a process; when this is null, Generador falls
     * back to andreaGenerador.
     */
    private String rutaAndreaGenerador;
    private DataBase baseBlaster;
    private ArrayList<Integer> categoriasVoces;

    public Configuracion(String rutaPreview, String rutaGenerador, String rutaMarcador, String rutaAndreaGenerador, DataBase baseBlaster, ArrayList<Integer> categoriasVoces) {
        this.rutaPreview = rutaPreview;
        this.rutaMarcador = rutaMarcador;
        this.rutaGenerador = rutaGenerador;
        this.baseBlaster = baseBlaster;
        this.categoriasVoces = categoriasVoces;
        this.rutaAndreaGenerador=rutaAndreaGenerador;
    }

    // Copy constructor
    public Configuracion(Configuracion configuracion) {
        // References are shared, not cloned, so adding to categoriasVoces through either instance
        // changes both.
        baseBlaster = configuracion.baseBlaster;
        rutaMarcador = configuracion.rutaMarcador;
        rutaGenerador = configuracion.rutaGenerador;
        rutaPreview = configuracion.rutaPreview;
        categoriasVoces = configuracion.categoriasVoces;
        rutaAndreaGenerador = configuracion.rutaAndreaGenerador;
    }

    /**
     * SnakeYAML builds the temporary instance through this no-arg constructor before applying the
     * file's keys, so any key absent from the YAML keeps the value given here; the empty list
     * makes generarCadenaCategoriaVoces return -1.
     */
    public Configuracion() {
        this("/home/blastermanager/preview/",
                "/home/blastermanager/",
                "/var/lib/asterisk/sounds/",
                "andreaGenerador",
                new DataBase(),
                new ArrayList<Integer>());
    }

    /**
     * Loads the YAML file into a temporary instance and copies its fields. A missing or unreadable
     * file throws FileNotFoundException, and one that fails to load IllegalArgumentException.
     */
    public Configuracion(String path) throws FileNotFoundException {
        Yaml yaml = new Yaml(new Constructor(Configuracion.class));
        File file = new File(path);
        try {
            // A path that exists and is readable but is a directory passes this test;
            // FileInputStream then throws FileNotFoundException, which is handled below.
            if (file.exists() && file.canRead()) {
                try (InputStream inputStream = new FileInputStream(file)) {
                    Configuracion configuracion = yaml.load(inputStream);
                    this.baseBlaster = configuracion.baseBlaster;
                    this.rutaMarcador = configuracion.rutaMarcador;
                    this.rutaGenerador = configuracion.rutaGenerador;
                    this.rutaPreview = configuracion.rutaPreview;
                    this.categoriasVoces = configuracion.categoriasVoces;
                    this.rutaAndreaGenerador = configuracion.rutaAndreaGenerador;
                }
            } else {
                System.out.println("Error al leer el archivo");
                throw new FileNotFoundException(path);
            }

        } catch (FileNotFoundException ex) {
            // Rethrown as is, so the generic handler below does not wrap it.
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any other failure becomes IllegalArgumentException carrying the path and the cause,
            // for example bad YAML, a type mismatch, or an empty document that loads as null and
            // then raises NullPointerException.
            throw new IllegalArgumentException(path, ex);
        }
    }

    public ArrayList<Integer> getCategoriasVoces() {
        return categoriasVoces;
    }

    public void setCategoriasVoces(ArrayList<Integer> categoriasVoces) {
        this.categoriasVoces = categoriasVoces;
    }

    public String getRutaAndreaGenerador() {
        return rutaAndreaGenerador;
    }

    public void setRutaAndreaGenerador(String rutaAndreaGenerador) {
        this.rutaAndreaGenerador = rutaAndreaGenerador;
    }

    public DataBase getBaseBlaster() {
        return baseBlaster;
    }

    public void setBaseBlaster(DataBase baseBlaster) {
        this.baseBlaster = baseBlaster;
    }

    public String getRutaPreview() {
        return rutaPreview;
    }

    public void setRutaPreview(String rutaPrevew) {
        this.rutaPreview = rutaPrevew;
    }

    public String getRutaMarcador() {
        return rutaMarcador;
    }

    public void setRutaMarcador(String rutaMarcador) {
        this.rutaMarcador = rutaMarcador;
    }

    public String getRutaGenerador() {
        return rutaGenerador;
    }

    public void setRutaGenerador(String rutaGenerador) {
        this.rutaGenerador = rutaGenerador;
    }

    /**
     * Joins the categories for Generador's SQL IN list: [3, 7] builds 3,7, and the trailing comma
     * is cut, giving 3,7. An empty list gives -1, so the IN list is never empty, and a null list
     * throws NullPointerException.
     */
    public String generarCadenaCategoriaVoces() {
        String cadena = "";
        for (Integer categoria : categoriasVoces) {
            cadena += categoria + ",";
        }

        if (cadena.length() > 0) {
            if (cadena.charAt(cadena.length() - 1) == ',') {
                cadena = cadena.substring(0, cadena.length() - 1);
            } else {
                cadena = "-1";
            }
        } else {
            cadena = "-1";
        }

        return cadena;
    }
}
