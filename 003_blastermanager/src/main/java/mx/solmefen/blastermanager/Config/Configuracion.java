/*
 * Holds the settings the IVR loop reads: sound and generator directories, the generator program,
 * two database settings, voice categories and a row limit. Values come from explicit arguments, a
 * copy of another instance, built-in defaults, or a YAML file that SnakeYAML maps onto a new
 * Configuracion whose fields are then copied into this one. Copies share the DataBase objects and
 * the category list by reference. generarCadenaCategoriaVoces turns the category list into the
 * comma-separated text that IVR places inside an SQL IN clause.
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
    private String rutaMarcador;
    private String rutaGenerador;
    private String rutaAndreaGenerador;
    private DataBase baseBlaster;
    private DataBase baseIVR;
    /**
     * Integer categories joined by generarCadenaCategoriaVoces; it must not be null, since that
     * method iterates it directly.
     */
    private ArrayList<Integer> categoriasVoces;
    /**
     * Caps how many unclaimed rows one IVR pass claims through the LIMIT of its UPDATE; the
     * default is 1.
     */
    private int limiteQuery;

    public Configuracion(String rutaMarcador, String rutaGenerador, String rutaAndreaGenerador, DataBase baseBlaster, DataBase baseIVR, ArrayList<Integer> categoriasVoces , int limiteQuery) {
        this.rutaMarcador = rutaMarcador;
        this.rutaGenerador = rutaGenerador;
        this.baseBlaster = baseBlaster;
        this.baseIVR = baseIVR;
        this.categoriasVoces = categoriasVoces;        
        this.rutaAndreaGenerador = rutaAndreaGenerador;
        this.limiteQuery=limiteQuery;
    }

    /**
     * Copies references, so both instances share the same list and DataBase objects; adding a
     * category through one is seen by the other.
     */
    public Configuracion(Configuracion configuracion)
    {
        this.rutaMarcador=configuracion.rutaMarcador;
        this.rutaGenerador=configuracion.rutaGenerador;
        this.baseBlaster=configuracion.baseBlaster;
        this.baseIVR=configuracion.baseIVR;
        this.categoriasVoces=configuracion.categoriasVoces;        
        this.rutaAndreaGenerador=configuracion.rutaAndreaGenerador;
        this.limiteQuery=configuracion.limiteQuery;
    }
    
    /**
     * With the empty category list these defaults make generarCadenaCategoriaVoces return "-1".
     */
    public Configuracion()
    {
        this("/var/lib/asterisk/sounds", "/home/BlasterManager/", "andreaGenerador", 
                new DataBase(), new DataBase(), new ArrayList<Integer>(),1);
    }
    
    /**
     * A missing or unreadable file throws FileNotFoundException; one that fails to load throws
     * IllegalArgumentException, so the IVR does not start without settings.
     */
    public Configuracion(String path) throws FileNotFoundException
    {
        // SnakeYAML builds the root as a Configuracion through the no-argument constructor and
        // setters, so keys missing from the file keep the defaults above; an empty document loads
        // as null and the field copy then fails, ending as IllegalArgumentException.
        Yaml yaml=new Yaml(new Constructor(Configuracion.class));
        File file=new File(path);
        try {
            // A directory path can pass this check; opening it with FileInputStream then throws
            // FileNotFoundException, which the first catch rethrows unchanged.
            if(file.exists() && file.canRead())
            {
                try(InputStream inputStream=new FileInputStream(file))
                {
                    Configuracion configuracion=yaml.load(inputStream);
                    
                    this.rutaMarcador=configuracion.rutaMarcador;
                    this.rutaGenerador=configuracion.rutaGenerador;
                    this.baseBlaster=configuracion.baseBlaster;
                    this.baseIVR=configuracion.baseIVR;
                    this.categoriasVoces=configuracion.categoriasVoces;        
                    this.rutaAndreaGenerador=configuracion.rutaAndreaGenerador;
                    this.limiteQuery=configuracion.limiteQuery;
                }
            }
            else
            {
                System.out.println("Error al leer el archivo");
                throw new FileNotFoundException(path);
            }
        }
        catch(FileNotFoundException ex)
        {
            throw ex;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw new IllegalArgumentException(path, ex);
        }
    }

    public int getLimiteQuery() {
        return limiteQuery;
    }

    public void setLimiteQuery(int limiteQuery) {
        this.limiteQuery = limiteQuery;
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

    public DataBase getBaseIVR() {
        return baseIVR;
    }

    public void setBaseIVR(DataBase baseIVR) {
        this.baseIVR = baseIVR;
    }

    public ArrayList<Integer> getCategoriasVoces() {
        return categoriasVoces;
    }

    public void setCategoriasVoces(ArrayList<Integer> categoriasVoces) {
        this.categoriasVoces = categoriasVoces;
    }
    
    /**
     * Joins the categories with commas and drops the trailing one, e.g. [3, 7] gives "3,7," then
     * "3,7"; an empty list gives "-1" so the IN clause stays valid.
     */
    public String generarCadenaCategoriaVoces()
    {
        String cadena="";
        for(Integer a : categoriasVoces)
            cadena+=a+",";
        if(cadena.length() > 0)
        {
            if(cadena.charAt(cadena.length()-1) == ',')
                cadena=cadena.substring(0, cadena.length()-1);
            else
                cadena="-1";
        }
        else
            cadena="-1";
        return cadena;
    }
}
