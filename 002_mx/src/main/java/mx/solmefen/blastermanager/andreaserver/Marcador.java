package mx.solmefen.blastermanager.andreaserver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.concurrent.ThreadLocalRandom;

import mx.solmefen.blastermanager.Config.Configuracion;
import mx.solmefen.blastermanager.Config.DataBase;
import mx.solmefen.blastermanager.util.Util;

import org.RenriTra.Cifrados.DES.Des;
import org.RenriTra.DataBase.MyConnection.MyConnection;

public class Marcador
{
    private Configuracion configuracion;
    private int numeroDeBAM;
    private long contador;
    private volatile boolean activo;
    private Des cifrado;
    private MyConnection baseMaster;
    private MyConnection baseBlaster;
    private MyConnection baseAsterisk;
    private MyConnection baseIVR;

    /**
     *
     * @param configuracion config propia del marcador
     * @param numeroDeBAM   numero designado por la linea de consola
     */
    public Marcador(Configuracion configuracion, int numeroDeBAM)
    {
        this.numeroDeBAM = numeroDeBAM;
        this.configuracion = configuracion;
        this.contador = 0;
        this.activo = true;
        this.cifrado = new Des();
    }

    /**
     * Conecta a las bases de datos
     */
    private void conectarDB() {
        baseMaster = new MyConnection(configuracion.getBaseMaster());
        baseMaster.open("");
        baseAsterisk = new MyConnection(configuracion.getBaseAsterisk());
        baseAsterisk.open("");
        if(configuracion.getNivelOptimizacion()>0) {
            baseIVR = new MyConnection(configuracion.getBaseIVR());
            baseIVR.open("");
        }
        //Es por lo de la rotacion de bases de datos
        int totalBases = baseMaster.Contar_Base();
        int elegida = ThreadLocalRandom.current().nextInt(1, totalBases + 1);
        String query = "SELECT url,base,usuario,password FROM tbl_bases LIMIT "+(elegida-1)+",1";
        ResultSet rsBase = baseMaster.hazSelect(query);
        //Extrae los datos de la BD
        try {
            if(rsBase.next()) {
                baseBlaster = new MyConnection(new DataBase(rsBase.getString(1), rsBase.getString(2), rsBase.getString(3), rsBase.getString(4)));
                baseBlaster.open("");
                System.out.format("Conectando a la Base de Datos: %s%s\n", rsBase.getString(1), rsBase.getString(2));
            }
            rsBase.close();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cierra las bases de datos
     */
    private void cerrarDB() {
        try {
            baseAsterisk.close();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        try {
            baseMaster.close();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        try {
            baseBlaster.close();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        if(baseIVR != null) {
            try {
                baseIVR.close();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Crea el archivo que se va a escribir y comunicara con el generador y el marcador
     * @param path ruta destino a generar el archivo
     * @return instancia del archivo creado
     */
    private File crearArchivo(String path) {
        File archivo = new File(path);
        if(archivo.exists()||archivo.isDirectory()) {
            archivo.delete();
            archivo = new File(path);
        }
        return archivo;
    }

    /**
     * Escapa comillas y diagonales invertidas para incluir texto en una consulta SQL
     * @param texto texto a escapar
     * @return texto escapado, o null si el texto es null
     */
    private String escaparSql(String texto) {
        if(texto == null)
            return null;
        return texto.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Actualiza el estado del mensaje para evitar duplicidad de mensajes.
     * @param id numero identificador de mensaje en NodeBlaster
     * @param telefono numero al cual se enviara el TTS
     * @param intentos numero de intentos de envio del mensaje
     * @param id_Campana identificador de la campaña
     */
    private void actualizaEstadoMensaje(int id, String telefono,int intentos, int id_Campana)
    {
        //Tablas necesearias para que el marcador realize la llamada
        baseAsterisk.hazQuery("insert into vicidial_users (user_id,user,pass,full_name,user_level,user_group) values('"+id+"','"+id+"','"+id+"','"+id+"','1','---ALL---')");
        baseAsterisk.hazQuery("insert into vicidial_campaigns (campaign_id,campaign_name,active,lead_order,allow_closers,hopper_level,auto_dial_level,next_agent_call,local_call_time,dial_prefix,campaign_vdad_exten,dial_method,campaign_changedate,campaign_logindate,campaign_calldate,use_auto_hopper,display_leads_count,amd_inbound_group,amd_callmenu,user_group,timer_action_seconds,omit_phone_code,queue_priority) values ('"+id+"','mensaje_"+id+"','Y','DOWN','Y','1','1.0','random','24hours','X','8368','RATIO',now(),now(),now(),'N','Y','---NONE---','---NONE---','ADMIN','1','Y','-"+intentos+"')");
        baseAsterisk.hazQuery("insert into vicidial_lists (list_id,list_name,campaign_id,active,list_changedate,list_lastcalldate) values ('"+id+"','"+id+"','"+id+"','Y',now(),now())");
        baseAsterisk.hazQuery("insert into vicidial_list (lead_id,entry_date,modify_date,status,list_id,gmt_offset_now,phone_code,phone_number,last_local_call_time) values ('"+id+"',now(),now(),'NEW','"+id+"','-5.00','52','"+id+telefono+"','2008-01-01 00:00:00')");
        //Tabla que envia los datos que se requiere transferir
        baseAsterisk.hazQuery("insert into vicidial_remote_agents (remote_agent_id,user_start,server_ip,conf_exten,status,campaign_id) values ('"+id+"','"+id+"','"+configuracion.getServerIP()+"','851"+telefono+id+"','ACTIVE','"+id+"')");
        //Limpiamos el estatus en base de blaster
        baseBlaster.hazQuery("update tbl_Mensaje set id_Bam=1 where id='"+id+"' limit 1");
        baseBlaster.hazQuery("insert into tbl_Velocidad (id_Mensaje, id_Campana) values ('"+id+"', '"+id_Campana+"')");
    }

    /**
     * Envia el audio
     * @param id_audio identificador del audio cargado
     * @param telefono numero
     * @param id identificador
     * @param intentos numero de intentos
     * @param id_Campana identificador de campaña
     * @throws SQLException se produce por causa base de datos
     */
    private void enviarAudio(int id_audio, String telefono,int id,int intentos, int id_Campana) throws SQLException, IOException
    {
        ResultSet rsArchivo = baseBlaster.hazSelect("select archivo from tbl_archivo_envio where id='"+id_audio+"'");
        if(rsArchivo.next())
        {
            InputStream input = rsArchivo.getBinaryStream("archivo");
            byte[] buffer = input.readAllBytes();

            String cadenaalfa = telefono+id;
            File output = new File(configuracion.getRutaMarcador()+"851"+cadenaalfa+".wav");
            try (OutputStream outStream = new FileOutputStream(output)) {
                outStream.write(buffer);
            }
            actualizaEstadoMensaje(id, telefono, intentos, id_Campana);
        }
        rsArchivo.close();
    }

    /**
     * Envia el mensaje TTS (Comportamiento Standart)
     * @param id uindentificador de NodeBlaster
     * @param telefono numero a enviar el mensaje
     * @param intentos numero de intentos
     * @param categoriaVoz numero de categoria de Voz
     * @param id_voz identificador de la voz
     * @param contenido Texto para TTS
     * @param id_Campana identificador de campaña
     * @throws IOException
     * @throws InterruptedException
     */
    private void enviarTTS(int id, String telefono, int intentos, int categoriaVoz, String id_voz, String contenido, int id_Campana) throws IOException, InterruptedException
    {
        String cadenaalfa = telefono+id;
        if(configuracion.getNivelOptimizacion()>0) {
            if(configuracion.getNivelOptimizacion()==1) {
                System.out.print("Optimizacion nivel 1                                    \n");
                int aleatorio = ThreadLocalRandom.current().nextInt(1, 65000 + 1);
                baseIVR.hazQuery("INSERT INTO tbl_audio (aleatorio, tipo_voz, voz, mensaje, generado, cpuname, idBlaster) VALUES ("+aleatorio+", "+categoriaVoz+",'"+escaparSql(id_voz)+"', '"+escaparSql(contenido)+"', 69, NULL, "+id+")");
            }
            actualizaEstadoMensaje(id, telefono, intentos, id_Campana);
            System.out.format("Se genero registro optimizado en DB para el id: %d\n", id);
        }
        else {
            /*
            * Se crea la bandera para saber si el audio fue o no generado
            * */
            File archivoBandera = crearArchivo(configuracion.getRutaGenerador() + "TTS" + "851" + cadenaalfa + ".txt");
            /*
            * Se crea el archivo que contiene el texto a generar el TTS junto con su id
            * */
            File archivoContenido = crearArchivo(configuracion.getRutaGenerador() + "851" + cadenaalfa + ".txt");
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(archivoContenido))) {
                bw.write(contenido);
            }
            /*
            * Ruta y nobre de ejecutable
            * */
            List<String> comando = new ArrayList<String>();
            StringTokenizer ejecutable = new StringTokenizer(configuracion.getRutaAndreaGenerador() == null ? "andreaGenerador" : configuracion.getRutaAndreaGenerador());
            while (ejecutable.hasMoreTokens())
                comando.add(ejecutable.nextToken());
            comando.add(String.valueOf(categoriaVoz));
            comando.add(String.valueOf(id_voz));
            comando.add("851" + cadenaalfa);
            /*
            * Valida que la bandera y el archivo txt sea valido y ejecuta el comando en consola
            * */
            if (!archivoBandera.isDirectory() && archivoContenido.exists() && !archivoBandera.isDirectory()) {
                // El generador escribe en la misma salida que el servidor
                new ProcessBuilder(comando).inheritIO().start();

                /*
                * Se espera a que aparezca la bandera; si aparece se procede, de lo contrario
                * se manda error.
                * */
                int intentosCiclo = 0;
                System.out.format("Generando audio 851%s\n", cadenaalfa);
                boolean salida = true;
                while (true)
                {
                    if(intentosCiclo > 15) {
                        System.out.print("TLE!!!                                    \n");
                        salida = false;
                        break;
                    }
                    if(!archivoBandera.exists() || archivoBandera.isDirectory()) {
                        System.out.print("|");
                        for(int i = 0; i < intentosCiclo; i++)
                            System.out.print("-");
                        for(int i = intentosCiclo; i < 16; i++)
                            System.out.print(".");
                        System.out.print("|\r");
                        Thread.sleep(1000);
                    } else {
                        System.out.print("AC!!!                                     \n");
                        break;
                    }
                    intentosCiclo++;
                }
                archivoBandera.delete();
                archivoContenido.delete();
                if(salida) {
                    actualizaEstadoMensaje(id, telefono, intentos, id_Campana);
                    System.out.format("Se genero Wav a partir de TTS en:%s con voz: %s\n", configuracion.getRutaMarcador()+"851"+cadenaalfa+".wav", id_voz);
                }
            }
        }
    }

    /**
     * Optenemos todas las llamadas disponibles de la base de SMS-Blaster
     * @throws SQLException
     */
    private void obtenerLlamadasDisponiblesPorBam() throws SQLException {
        int conteo = 0;
        //Consulta principal
        ResultSet queryPrincipal = baseBlaster.hazSelect("select tbl_Mensaje.id,tbl_Mensaje.Telefono,tbl_Mensaje.voz,tbl_Mensaje.Contenido,tbl_Mensaje.Status,tbl_Mensaje.id_usuario,tbl_Mensaje.Cuentas,tbl_Mensaje.Campana,tbl_Mensaje.fecha,tbl_Mensaje.id_Bam,tbl_Mensaje.intentos,tbl_Mensaje.fechacarga,tbl_Mensaje.id_campana,tbl_Mensaje.archivo,tbl_Mensaje.so_tts from tbl_Mensaje,tbl_Usuario where tbl_Mensaje.visible = TRUE AND tbl_Mensaje.id_Bam='"+numeroDeBAM+"' and tbl_Mensaje.id_usuario=tbl_Usuario.id and tbl_Usuario.expiracion>=date(now()) and (tbl_Usuario.contador>0 or tbl_Usuario.pago=1) and tbl_Mensaje.status<>1 and tbl_Mensaje.intentos<tbl_Mensaje.limiteintentos order by tbl_Mensaje.intentos,tbl_Mensaje.id");
        while (queryPrincipal.next())
        {
            //Numero identificador del mensaje
            int id_mensaje = queryPrincipal.getInt(1);
            //Telefono a enviar el mensaje
            String telefono = Util.limpiaCadena(cifrado.F_Cifrar(queryPrincipal.getString(2), "SMSALERT", 1, 0, 0, 0));
            //Tipo de voz (-1 = archivo)
            int tipoVoz = queryPrincipal.getInt(15);
            //Intento de enviar el mensaje a un numero
            int intentos = queryPrincipal.getInt(11);
            //id_Campana
            int id_Campana = queryPrincipal.getInt(13);

            //Inicio_validacion_velocidades
            //Saca velocidad permitida segun campaña
            ResultSet querySecundaria = baseBlaster.hazSelect("SELECT velocidad FROM tbl_Campana WHERE id = '"+id_Campana+"' LIMIT 1");
            int velocidad = 0;
            if(querySecundaria.next()) {
                velocidad = querySecundaria.getInt(1);
            }
            querySecundaria.close();
            //Saca velocidad dada hasta el moimento
            boolean seguir = true;
            if(velocidad!=0) {
                ResultSet queryVelocidad = baseBlaster.hazSelect("SELECT COUNT(*) FROM tbl_Velocidad WHERE id_Campana = '"+id_Campana+"'");
                int velocidadCount = 0;
                if(queryVelocidad.next()) {
                    velocidadCount = queryVelocidad.getInt(1);
                }
                queryVelocidad.close();
                if(velocidadCount >= velocidad)
                    seguir = false;
            }
            //Fin_validacion_velocidades
            if(seguir) {
                //Envio de tipo de contenido
                if(tipoVoz==-1) {
                    //Caso de archivo
                    int id_audio = queryPrincipal.getInt(14);
                    try {
                        enviarAudio(id_audio, telefono, id_mensaje, intentos, id_Campana);
                        if(this.configuracion.getNivelOptimizacion() > 0) {
                            if(this.configuracion.getNivelOptimizacion()==1) {
                                System.out.print("Optimizacion nivel 1                                    \n");
                                int aleatorio = ThreadLocalRandom.current().nextInt(1, 65000 + 1);
                                baseIVR.hazQuery("INSERT INTO tbl_audio (aleatorio, tipo_voz, voz, mensaje, generado, cpuname, idBlaster) VALUES ("+aleatorio+", -1, 'AUDIO', 'AUDIO', 69, NULL, "+id_mensaje+")");
                            }
                        }
                        System.out.println("Se genero Wav a partir de archivo en: "+configuracion.getRutaMarcador()+"851"+telefono+id_mensaje+".wav\n");
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    String voz = queryPrincipal.getString(3);
                    String contenido = cifrado.F_Cifrar(queryPrincipal.getString(4), "SMSALERT", 1, 0, 0, 0);
                    //Caso de mensajes por TTS
                    try {
                        enviarTTS(id_mensaje,telefono,intentos,tipoVoz,voz,contenido, id_Campana);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            conteo++;
        }
        queryPrincipal.close();
        //Caso de que no haya llamadas disponibles
        if(conteo < configuracion.getMaximoPorConsulta())
        {
            Random r = new Random();
            int cantidadDeTiempo = r.nextInt(61) + 60;
            try {
                Thread.sleep(cantidadDeTiempo * 1000);
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Genera la llamada en asterisk
     * @param cadenaAudio string con categorias de voces separados por comas
     * @throws SQLException
     */
    private void generarLlamadas(String cadenaAudio) throws SQLException
    {
        //Se limpia el registro en la base de datos
        baseBlaster.hazQuery("update tbl_Mensaje set id_Bam = NULL where id_Bam = '"+numeroDeBAM+"'");
        //Consulta por campañas disponibles
        ResultSet queryCampanas = baseBlaster.hazSelect("select id from tbl_Campana where date(fechainicio)<=date(now()) and date(fechafin)>=date(now()) and time(fechainicio)<=time(now()) and time(fechafin)>=time(now()) and pausa=0 and activado=1 and visible=1 and id in (select distinct id_Campana from tbl_Mensaje where visible = TRUE AND status!=1 and intentos<limiteintentos and so_tts IN ("+cadenaAudio+")) order by rand()");
        //For every available campaigns
        while (queryCampanas.next())
        {
            //Identificador de campaña
            int id_campana = queryCampanas.getInt(1);
            //Consulta de registros en la base de datos segun el filtro solicitado
            ResultSet queryMaximoRegistros = baseAsterisk.hazSelect("select count(lead_id) from vicidial_list");
            //Revisa si hay espacio de almacenaje para nuevos audios
            if(queryMaximoRegistros.next() && queryMaximoRegistros.getInt(1) < this.configuracion.getLimiteAudios())
            {
                baseBlaster.hazQuery("update tbl_Mensaje set tbl_Mensaje.id_Bam='"+numeroDeBAM+"' where tbl_Mensaje.id_Bam is NULL and tbl_Mensaje.so_tts IN ("+cadenaAudio+") and tbl_Mensaje.id_usuario IN (select id from tbl_Usuario where tbl_Usuario.expiracion>=date(now()) and (tbl_Usuario.contador>0 or tbl_Usuario.pago=1)) and tbl_Mensaje.status<>1 and tbl_Mensaje.intentos<tbl_Mensaje.limiteintentos and tbl_Mensaje.id_campana='"+id_campana+"'  order by tbl_Mensaje.intentos,tbl_Mensaje.id limit "+configuracion.getMaximoPorConsulta());
            }
            queryMaximoRegistros.close();
        }
        queryCampanas.close();
        obtenerLlamadasDisponiblesPorBam();
    }

    /**
     * Inicia el programa del marcador de audios
     */
    public void iniciarMarcador()
    {
        String cadenaAudio = configuracion.generarCadenaCategoriaVoces();
        while(this.activo)
        {
            if(this.contador % 10 == 0)
            {
                if(this.baseMaster != null)
                {
                    //Cierra las conexiones anteriores antes de reconectar (tambien cuando el contador da la vuelta a 0)
                    try {
                        cerrarDB();
                    } catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                //Inicio de base de datos
                try {
                    conectarDB();
                } catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            //Proceso de generacion de audios
            try {
                generarLlamadas(cadenaAudio);
            } catch(Exception e) {
                e.printStackTrace();
            }

            //Contador de ciclo
            this.contador++;
            this.contador %= 999;

            //Descanso entre proceso
            try {
                Thread.sleep(3000);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        try {
            cerrarDB();
        } catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void terminarMarcador()
    {
        this.activo = false;
    }
}
