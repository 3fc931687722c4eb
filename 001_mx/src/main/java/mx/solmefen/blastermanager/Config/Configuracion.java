/*
 * Holds the dialer settings: a path string, an integer horario and two DataBase connection
 * settings. An instance is built from explicit values, copied from another instance, filled with
 * defaults, or loaded from a YAML file. The file constructor lets SnakeYAML build a temporary
 * Configuracion and then copies its four fields into this one.
 */
package mx.solmefen.blastermanager.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public class Configuracion {

    private String rutaMarcador;
    private int horario;
    private DataBase baseBlaster;
    private DataBase baseAsterisk;

    public Configuracion(String rutaMarcador, int horario, DataBase baseBlaster, DataBase baseAsterisk) {
        this.rutaMarcador = rutaMarcador;
        this.horario = horario;
        this.baseBlaster = baseBlaster;
        this.baseAsterisk = baseAsterisk;
    }

    /**
     * Constructor de copia
     */
    public Configuracion(Configuracion configuracion) {
        // Only references are copied, so both objects share the same DataBase instances and a
        // change made through one is seen by the other.
        this.rutaMarcador = configuracion.rutaMarcador;
        this.horario = configuracion.horario;
        this.baseBlaster = configuracion.baseBlaster;
        this.baseAsterisk = configuracion.baseAsterisk;
    }

    /**
     * Contructor con valores por default
     */
    public Configuracion() {
        // SnakeYAML also builds objects through this constructor, so any key missing from the file
        // keeps its default here; for example, a file without horario yields -6.
        this("/var/lib/asterisk/sounds", -6, new DataBase(), new DataBase());
    }

    public Configuracion(String path) throws FileNotFoundException {
        // Binding to Configuracion.class makes the root document map onto an object built by the
        // no-arg constructor and filled through the setters.
        Yaml yaml = new Yaml(new Constructor(Configuracion.class));
        File file = new File(path);
        try {
            // A missing or unreadable file throws FileNotFoundException, and one that does not
            // load throws IllegalArgumentException, so the monitor does not start without settings.
            if (file.exists() && file.canRead()) {
                try (InputStream inputStream = new FileInputStream(file)) {
                    // An empty file loads as null, so reading its fields throws
                    // NullPointerException, which the generic catch turns into
                    // IllegalArgumentException.
                    Configuracion configuracion = yaml.load(inputStream);
                    this.rutaMarcador = configuracion.rutaMarcador;
                    this.horario = configuracion.horario;
                    this.baseBlaster = configuracion.baseBlaster;
                    this.baseAsterisk = configuracion.baseAsterisk;
                }
            } else {
                throw new FileNotFoundException(path);
            }
        } catch (FileNotFoundException ex) {
            // Caught first so a missing file is rethrown as is, not wrapped by the generic catch
            // below.
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IllegalArgumentException(path, ex);
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Getters and Setters">
    public String getRutaMarcador() {
        return rutaMarcador;
    }

    public void setRutaMarcador(String rutaMarcador) {
        this.rutaMarcador = rutaMarcador;
    }

    public int getHorario() {
        return horario;
    }

    public void setHorario(int horario) {
        this.horario = horario;
    }

    public DataBase getBaseBlaster() {
        return baseBlaster;
    }

    public void setBaseBlaster(DataBase baseBlaster) {
        this.baseBlaster = baseBlaster;
    }

    public DataBase getBaseAsterisk() {
        return baseAsterisk;
    }

    public void setBaseAsterisk(DataBase baseAsterisk) {
        this.baseAsterisk = baseAsterisk;
    }

    // </editor-fold>
}
