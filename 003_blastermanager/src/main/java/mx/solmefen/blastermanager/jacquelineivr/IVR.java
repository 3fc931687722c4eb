/*
 * Runs a polling worker, identified by numeroDeBAM, that turns pending text rows into audio
 * through an external generator and removes audio marked for deletion. iniciarIVR loops until
 * terminarIVR clears activo: every tenth pass it reopens both connections, then calls
 * generarAudios and eliminarAudios and sleeps three seconds. generarAudios finds the voice ids for
 * the configured categories, claims rows in tbl_audio by writing this worker's number into
 * cpuname, and hands each held row to enviarTTS, which exchanges data with the generator only
 * through files named after the row's aleatorio and id.
 */
package mx.solmefen.blastermanager.jacquelineivr;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import mx.solmefen.blastermanager.Config.Configuracion;

import org.RenriTra.Cifrados.DES.Des;
import org.RenriTra.DataBase.MyConnection.MyConnection;

public class IVR {
    private Configuracion configuracion;
    private int numeroDeBAM;
    private long contador;
    /**
     * Written by terminarIVR from another thread and read by the loop; volatile makes that write
     * visible to the loop.
     */
    private volatile boolean activo;
    private Des cifrado;
    private MyConnection baseBlaster;
    private MyConnection baseIVR;
    
    public IVR(Configuracion configuracion,int numeroDeBAM)
    {
        this.numeroDeBAM=numeroDeBAM;
        this.configuracion=configuracion;
        this.contador=0L;
        this.activo=true;
        this.cifrado=new Des();
    }
    
    /**
     * Replaces both connection fields, so cerrarDB must run first for the previous connections to
     * be closed.
     */
    private void conectarDB(){
        baseBlaster=new MyConnection(configuracion.getBaseBlaster());
        baseBlaster.open("");
        baseIVR=new MyConnection(configuracion.getBaseIVR());
        baseIVR.open("");
    }
    
    /**
     * Each close has its own try, so a failure closing the IVR connection still lets the blaster
     * one close.
     */
    private void cerrarDB(){
        try{
            baseIVR.close();
        }catch(Exception ex){ex.printStackTrace();}
        try{
            baseBlaster.close();
        }catch(Exception ex){ex.printStackTrace();}
    }
    
    /**
     * Removes whatever file sits at the path, so a later exists() check only sees files made after
     * this call; nothing is created on disk, and a non-empty directory stays because delete fails
     * on it.
     */
    private File crearArchivo(String path)
    {
        File archivo=new File(path);
        if(archivo.exists() || archivo.isDirectory())
        {
            archivo.delete();
            archivo=new File(path);
        }
        return archivo;
    }
    
    private void actualizaEstadoAudio(int id)
    {
        baseIVR.hazQuery("update tbl_audio set generado=1 where id='"+id+"' limit 1");
    }

    private void enviarTTS(int id,long aleatorio,String id_voz,int categoriaVoz,String contenido) throws IOException, InterruptedException{
            // Digits of aleatorio followed by those of id, e.g. aleatorio 123 and id 45 give
            // "12345", hence TTS12345.txt, 12345.txt and ERRORTTS12345.txt; rutaGenerador is
            // concatenated directly, so it must end with a separator.
            String cadenaalfa = "" + aleatorio + id;
            File archivoBandera = crearArchivo(configuracion.getRutaGenerador()+"TTS" + cadenaalfa + ".txt");
            File archivoContenido = crearArchivo(configuracion .getRutaGenerador()+ cadenaalfa + ".txt");
            crearArchivo(configuracion.getRutaGenerador()+"ERRORTTS" + cadenaalfa + ".txt");
                
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(archivoContenido))) {
                bw.write(contenido);
            }
            // The program string is split on whitespace, so a configured value can carry extra
            // arguments. The list goes to ProcessBuilder without a shell. A null path falls back to
            // the bare program name.
            String programa=(configuracion.getRutaAndreaGenerador()==null ? 
                             "andreaGenerador " :(configuracion.getRutaAndreaGenerador()+" "));
            // Only printed, e.g. "andreaGenerador 2 17 12345" for category 2 and voice 17.
            String comando=programa+categoriaVoz+" "+id_voz+" "+cadenaalfa;
            
            List<String> argumentos=new ArrayList<String>();
            StringTokenizer tokens=new StringTokenizer(programa);
            while(tokens.hasMoreTokens())
                argumentos.add(tokens.nextToken());
            argumentos.add(String.valueOf(categoriaVoz));
            argumentos.add(id_voz);
            argumentos.add(cadenaalfa);
            
            System.out.println(comando);
            // If the content file does not exist, the generator is not run and the row is not
            // updated, so it stays generado=0 and is picked up again next pass.
            if(!archivoBandera.isDirectory() && 
               archivoContenido.exists() && !archivoBandera.isDirectory()){ 
                // The process is not waited on; completion is detected only through the flag file.
                // Its output goes to this program's own output.
                new ProcessBuilder(argumentos).inheritIO().start();
                int intentosCiclo=0;
                System.out.format("Generando audio %s\n",cadenaalfa);
                boolean posible=true;
                // Espera hasta 16 segundos a que el generador cree el archivo bandera
                while(true){
                    // The flag is checked at intentosCiclo 0 through 15 with a one-second sleep
                    // after each miss; at 16 the wait ends as timed out.
                    if(intentosCiclo>15){
                        System.out.print("TLE!!!                                    \n");
                        posible=false;
                        break;
                    }       
                    if(archivoBandera.exists() && !archivoBandera.isDirectory()){
                        System.out.print("AC!!!                                     \n");
                        posible=true;
                        break;
                    }
                    // Draws a 16-cell progress bar on one line, e.g. at intentosCiclo 5 five
                    // dashes and eleven dots, redrawn in place by the carriage return.
                    System.out.print("|");
                    for(int i=0;i<intentosCiclo;i++)
                        System.out.print("-");
                    for(int i=intentosCiclo;i<16;i++)
                        System.out.print(".");
                    System.out.print("|\r");
                    // An interrupt here throws InterruptedException out of enviarTTS, skipping the
                    // cleanup and the row update below.
                    Thread.sleep(1000L);
                    intentosCiclo++;
                }        
                // Runs after success and timeout alike, so a timed-out row is still marked
                // generado=1 and not retried.
                archivoBandera.delete();
                archivoContenido.delete();
                actualizaEstadoAudio(id);
                if(posible) {
                    System.out.format("Se genero Wav a partir de TTS en:%s con voz: %s\n", configuracion.getRutaMarcador() + cadenaalfa + ".wav",id_voz);
                }
            }
    }
    
    /**
     * cadenaAudio is the category list from generarCadenaCategoriaVoces, matched against SO;
     * mapaVoces maps each voice id found to its category for enviarTTS.
     */
    private void generarAudios(String cadenaAudio) throws SQLException, IOException, InterruptedException
    {        
        ResultSet queryVoces=baseBlaster.hazSelect("SELECT id, SO FROM tbl_Voces "
                                            + "WHERE SO IN ("+cadenaAudio+")");
        String cadenaVoces="";
        Map<String, Integer> mapaVoces=new HashMap<String,Integer>();
        while(queryVoces.next())
        {
            int categoriaVoz=queryVoces.getInt(2);
            String id_Voz=queryVoces.getString(1);
            cadenaVoces+="'"+id_Voz+"',";
            mapaVoces.put(id_Voz, categoriaVoz);
        }
        queryVoces.close();
        
        // With no matching voices the IN list becomes '-1' so both statements below stay valid
        // SQL.
        if(cadenaVoces.equalsIgnoreCase(""))
            cadenaVoces="'-1'";
        else
            cadenaVoces=cadenaVoces.substring(0, cadenaVoces.length()-1);
        
        // Claims up to limiteQuery rows nobody holds; the select then takes every ungenerated row
        // held by this worker, including ones claimed in earlier passes.
        baseIVR.hazQuery("UPDATE tbl_audio SET cpuname="+numeroDeBAM+" "+
                         "WHERE generado=0 AND voz IN ("+cadenaVoces+") "+
                         "AND cpuname IS NULL LIMIT "+configuracion.getLimiteQuery());
            
        ResultSet queryPrincipal =baseIVR.hazSelect("select id, aleatorio, voz, mensaje from tbl_audio where voz IN ("+cadenaVoces+") AND generado=0 and cpuname="+numeroDeBAM);
            
        while(queryPrincipal.next())
        {
            int id=queryPrincipal.getInt(1);
            long aleatorio=queryPrincipal.getLong(2);
            String voz=queryPrincipal.getString(3);            
            String mensaje=queryPrincipal.getString(4);
            int tipoVoz=mapaVoces.get(voz);
            
            // Rows are handled one after another, so a pass can last about 16 seconds for each row
            // that times out.
            enviarTTS(id,aleatorio,voz, tipoVoz,mensaje);
        }
        queryPrincipal.close();
    }
    
    /**
     * Handles rows marked generado=2 for this worker: deletes the wav named as in enviarTTS,
     * rutaMarcador plus aleatorio and id, then deletes the row even if the file was missing or not
     * writable. Columns 1 and 2 of select * are read as id and aleatorio.
     */
    private void eliminarAudios() throws SQLException
    {
        ResultSet queryPrincipal = baseIVR.hazSelect("select * from tbl_audio where generado=2 and cpuname="+numeroDeBAM);
        while (queryPrincipal.next()) {
            int id = queryPrincipal.getInt(1);
            long aleatorio = queryPrincipal.getLong(2);
            String cadenaalfa = "" + aleatorio + id;
	            
            File archivo = new File(configuracion.getRutaMarcador() + cadenaalfa + ".wav");
            if (archivo.exists() && archivo.canWrite()) {
                archivo.delete();
            }
            baseIVR.hazQuery("delete from tbl_audio where id='" + id + "' limit 1");
        }
        queryPrincipal.close();
    }
    
    public void iniciarIVR()
    {
        // Computed once, so category changes made to the configuration afterwards are not seen by
        // the loop.
        String cadenaAudio=configuracion.generarCadenaCategoriaVoces();
        while(activo)
        {
            // Reconnects to both databases every 10 passes. contador stays in 0..9998, so the old
            // connections are closed whenever they exist, also when contador wraps to 0.
            if(contador % 10L==0)
            {
                //conectar a la db / reasignar
                if(baseBlaster!=null)
                    try
                    {
                        cerrarDB();
                        
                    }catch(Exception ex){ex.printStackTrace();}
                try
                {
                    conectarDB();
                }catch(Exception ex){ex.printStackTrace();}
            }
            // Each step has its own catch, so a failure in generarAudios still lets eliminarAudios
            // run and the loop continue.
            try{
                generarAudios(cadenaAudio);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                eliminarAudios();
            }catch(Exception e){
                e.printStackTrace();
            }
            contador+=1;
            contador%=9999L;
            
            try
            {
                Thread.sleep(3000L);
            }catch(Exception e){e.printStackTrace();}
            
        }
        try{
            cerrarDB();
        }catch(Exception ex){ex.printStackTrace();}
    }
    
    /**
     * The loop stops only after the current pass and its sleep finish; an interrupt cuts the
     * waits short.
     */
    public void terminarIVR()
    {
        activo=false;
    }
}
