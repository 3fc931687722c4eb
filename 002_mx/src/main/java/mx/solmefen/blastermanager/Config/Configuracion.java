/*
 * Holds the dialer's settings: output and generator paths, the Asterisk server IP, audio and
 * per-query limits, three DataBase connection descriptors, the allowed voice categories and an
 * optimization level. Values come from explicit arguments, built-in defaults, a copy of another
 * instance, or a YAML file that SnakeYAML parses into a temporary instance whose fields are then
 * copied over. Marcador reads them through the getters, and generarCadenaCategoriaVoces turns the
 * category list into the text placed in its SQL IN filters.
 */
package mx.solmefen.blastermanager.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

/**
 * Configuración del marcador u otras aplicaciones
 */

public class Configuracion
{
    private String rutaMarcador;
    private String rutaGenerador;
    private String rutaAndreaGenerador;
    private String serverIP;
    /**
     * Marcador stops claiming new messages for a campaign once vicidial_list holds this many
     * leads.
     */
    private int limiteAudios;
    /**
     * Used as the LIMIT when Marcador claims messages per campaign; a cycle that processes fewer
     * rows than this sleeps 60 to 120 seconds.
     */
    private int maximoPorConsulta;
    private DataBase baseMaster;
    private DataBase baseAsterisk;
    private DataBase baseIVR;
    private ArrayList<Integer> categoriasVoces;

    /**
     * Marcador only compares this with 0 and 1. Above 0 it opens baseIVR and skips local TTS
     * generation, and exactly 1 also inserts tbl_audio rows.
     */
    private int nivelOptimizacion;
    /*
     * 0 - Desactivada
     * 1 - Normal (Muestra en numero total de audios a generar en la BD)
     * 2 - Agresiva (No muestra el numero total de audios a generar en la BD)
     */

    /**
     *
     * @param rutaMarcador        Ruta donde se va a almacenar el audio generado
     * @param rutaGenerador       Ruta donde se genera el archivo
     * @param serverIP            IP de asterisk
     * @param limiteAudios        Limite de audios que se pueden generar por marcador
     * @param maximoPorConsulta   Maximo numero de registro a tomar por consulta
     * @param baseMaster          Base de datos de vox-master y SMS-Blaster
     * @param baseAsterisk        Base de datos de Asterisk
     * @param categoriasVoces     Categorias de Voces
     */
    public Configuracion(String rutaMarcador, String rutaGenerador, String rutaAndreaGenerador,
                         String serverIP, int limiteAudios, int maximoPorConsulta,
                         DataBase baseMaster, DataBase baseAsterisk, ArrayList<Integer> categoriasVoces,
                         int nivelOptimizacion, DataBase baseIVR)
    {
        this.rutaMarcador = rutaMarcador;
        this.rutaGenerador = rutaGenerador;
        this.baseMaster = baseMaster;
        this.baseAsterisk = baseAsterisk;
        this.baseIVR = baseIVR;
        this.categoriasVoces = categoriasVoces;
        this.limiteAudios = limiteAudios;
        this.maximoPorConsulta = maximoPorConsulta;
        this.serverIP = serverIP;
        this.rutaAndreaGenerador = rutaAndreaGenerador;
        this.nivelOptimizacion = nivelOptimizacion;
    }

    /**
     * Copies field references, not contents, so the category list and DataBase objects are shared
     * with the source, and changing one instance's list affects the other.
     */
    public Configuracion(Configuracion configuracion)
    {
        this.rutaMarcador = configuracion.rutaMarcador;
        this.rutaGenerador = configuracion.rutaGenerador;
        this.baseMaster = configuracion.baseMaster;
        this.baseAsterisk = configuracion.baseAsterisk;
        this.categoriasVoces = configuracion.categoriasVoces;
        this.limiteAudios = configuracion.limiteAudios;
        this.serverIP = configuracion.serverIP;
        this.maximoPorConsulta = configuracion.maximoPorConsulta;
        this.rutaAndreaGenerador = configuracion.rutaAndreaGenerador;
        this.nivelOptimizacion = configuracion.nivelOptimizacion;
        this.baseIVR = configuracion.baseIVR;
    }

    public Configuracion()
    {
        // Defaults are a limit of 600 audios, 40 rows per query, optimization 0, empty DataBase
        // descriptors and an empty category list. SnakeYAML builds beans through the no-argument
        // constructor, so keys absent from the YAML keep these values.
        this("/var/lib/asterisk/sounds", "/home/BlasterManager/", "andreaGenerador", "127.0.0.1", 600, 40, new DataBase() ,new DataBase(), new ArrayList<Integer>(), 0, new DataBase());
    }

    /**
     * Carga la configuracion desde un archivo YAML
     * @param path ruta del archivo de configuracion
     * @throws FileNotFoundException si el archivo no existe o no se puede leer; si no se puede
     * cargar, IllegalArgumentException
     */
    public Configuracion(String path) throws FileNotFoundException
    {
        // SnakeYAML maps the document's top-level keys onto Configuracion properties through its
        // setters, so the keys must match property names such as rutaMarcador or baseIVR.
        Yaml yaml = new Yaml(new Constructor(Configuracion.class));
        File file = new File(path);
        try {
            // A missing or unreadable file becomes a FileNotFoundException, which the first catch
            // rethrows unchanged rather than wrapping.
            if (file.exists() && file.canRead()) {
                try (InputStream inputStream = new FileInputStream(file)) {
                    // An empty document makes load return null, and reading config's fields then
                    // throws NullPointerException, which is wrapped below.
                    Configuracion config = yaml.load(inputStream);
                    this.rutaMarcador = config.rutaMarcador;
                    this.rutaGenerador = config.rutaGenerador;
                    this.baseMaster = config.baseMaster;
                    this.baseAsterisk = config.baseAsterisk;
                    this.categoriasVoces = config.categoriasVoces;
                    this.serverIP = config.serverIP;
                    this.maximoPorConsulta = config.maximoPorConsulta;
                    this.limiteAudios = config.limiteAudios;
                    this.rutaAndreaGenerador = config.rutaAndreaGenerador;
                    this.nivelOptimizacion = config.nivelOptimizacion;
                    this.baseIVR = config.baseIVR;
                }
            } else {
                System.out.println("Error al leer el archivo");
                throw new FileNotFoundException(path);
            }
        } catch (FileNotFoundException ex){
            throw ex;
        } catch (Exception ex){
            // Any other failure, such as malformed YAML, a type mismatch or a stream error, is
            // printed and rethrown as an unchecked IllegalArgumentException carrying the path.
            // Callers that catch only FileNotFoundException do not handle it.
            ex.printStackTrace();
            throw new IllegalArgumentException(path, ex);
        }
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

    public DataBase getBaseMaster() {
        return baseMaster;
    }

    public void setBaseMaster(DataBase baseMaster) {
        this.baseMaster = baseMaster;
    }

    public DataBase getBaseAsterisk() {
        return baseAsterisk;
    }

    public void setBaseAsterisk(DataBase baseAsterisk) {
        this.baseAsterisk = baseAsterisk;
    }

    public ArrayList<Integer> getCategoriasVoces() {
        return categoriasVoces;
    }

    public void setCategoriasVoces(ArrayList<Integer> categoriasVoces) {
        this.categoriasVoces = categoriasVoces;
    }

    public String getServerIP() {
        return serverIP;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public String getRutaAndreaGenerador() {
        return rutaAndreaGenerador;
    }

    public void setLimiteAudios(int limiteAudios) {
        this.limiteAudios = limiteAudios;
    }

    public int getLimiteAudios() {
        return limiteAudios;
    }

    public void setMaximoPorConsulta(int maximoPorConsulta) {
        this.maximoPorConsulta = maximoPorConsulta;
    }

    public int getMaximoPorConsulta() {
        return maximoPorConsulta;
    }

    public void setNivelOptimizacion(int nivelOptimizacion) {
        this.nivelOptimizacion = nivelOptimizacion;
    }

    public int getNivelOptimizacion() {
        return nivelOptimizacion;
    }

    public void setRutaAndreaGenerador(String rutaAndreaGenerador) {
        this.rutaAndreaGenerador = rutaAndreaGenerador;
    }

    public DataBase getBaseIVR() {
        return baseIVR;
    }

    public void setBaseIVR(DataBase baseIVR) {
        this.baseIVR = baseIVR;
    }

    /**
     * Joins the categories with commas: [1, 3] builds "1,3," and the trailing comma is cut to give
     * "1,3", while an empty list yields "-1". Marcador places this text inside SQL IN (...) on
     * so_tts, so "-1" keeps the clause well-formed. The list must not be null.
     */
    public String generarCadenaCategoriaVoces() {
        String cadena = "";
        for(Integer categoria : this.categoriasVoces) {
            cadena += categoria+",";
        }
        if(cadena.length()>0) {
            if(cadena.charAt(cadena.length()-1)==',')
                cadena = cadena.substring(0,cadena.length()-1);
            else cadena = "-1";
        } else cadena = "-1";
        return cadena;
    }
}
