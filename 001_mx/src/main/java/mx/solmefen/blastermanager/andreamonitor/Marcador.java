/*
 * Runs a polling loop that keeps the Blaster message table (tbl_Mensaje) and the Vicidial dialer
 * database in step, using each message id as the Vicidial lead, list, campaign, remote agent and
 * user id. iniciarMarcador repeats until finalizarMarcador clears activo, and every tenth pass it
 * reopens both connections and purges Vicidial rows for messages whose user or campaign is no
 * longer eligible. Each pass then turns finished calls into a Blaster status, hangs up leads that
 * have sat too long, and fails messages marked as dialing that have no Vicidial lead. Status
 * writes go through actualizaStatusLlamadaBlaster and cleanup through terminarLlamada; both drop
 * the lead from mapaRedundancia, which colgarFueraDeHorario uses to wait 30 seconds before acting.
 */
package mx.solmefen.blastermanager.andreamonitor;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import mx.solmefen.blastermanager.Config.Configuracion;
import mx.solmefen.blastermanager.util.Util;

import org.RenriTra.Cifrados.DES.Des;
import org.RenriTra.DataBase.MyConnection.MyConnection;

/**
 * Esta clase es el núcleo del modulo  Andrea Monitor
 *
 */
public class Marcador
{
	
	/**
	 * Pass counter for iniciarMarcador, kept in 0..9998 so the every-tenth-pass reconnect test can
	 * run forever.
	 */
	private long contador;
	private MyConnection conexionVicidial, conexionBlaster;
	/**
	 * Volatile so that finalizarMarcador, called from another thread, stops the loop; the loop
	 * only checks it between passes.
	 */
	private volatile boolean activo;
	private Configuracion configuracion;
	/**
	 * Lead id mapped to the epoch second when colgarFueraDeHorario first saw it stale; entries
	 * leave only through terminarLlamada or actualizaStatusLlamadaBlaster.
	 */
	private Map<String, Long> mapaRedundancia;
	
	
	/**
	 * Purges work for messages that can no longer be dialed, using the same eligibility test in
	 * every statement: status not 1, intentos below limiteintentos, a user whose expiracion is
	 * today or later with contador>0 or pago=1, and a campaign that is unpaused, activated,
	 * visible and inside both its date range and its daily time window.
	 */
	private void borrarDeCampanasInvalidas()
	{	
		// Runs first so that the messages it frees get fecha=now(); the remote agent, campaign and
		// user deletes below also keep ids whose fecha is under 60 seconds old, so those rows
		// survive this pass while list and log rows are removed. The daily window compares times
		// separately: a campaign starting at 22:00 and ending at 02:00 fails at 23:00, because
		// 23:00 is later than 02:00.
		conexionBlaster.hazQuery("update bd_blaster_blastermanager.tbl_Mensaje set bd_blaster_blastermanager.tbl_Mensaje.id_Bam=NULL, "
				+ "tbl_Mensaje.fecha=now() where bd_blaster_blastermanager.tbl_Mensaje.id_Bam is not null and bd_blaster_blastermanager.tbl_Mensaje.status<>1 "
				+ "and bd_blaster_blastermanager.tbl_Mensaje.intentos<bd_blaster_blastermanager.tbl_Mensaje.limiteintentos "
				+ "and (bd_blaster_blastermanager.tbl_Mensaje.id_usuario NOT IN (select bd_blaster_blastermanager.tbl_Usuario.id from bd_blaster_blastermanager.tbl_Usuario where bd_blaster_blastermanager.tbl_Usuario.expiracion>=date(now()) and (bd_blaster_blastermanager.tbl_Usuario.contador>0 or bd_blaster_blastermanager.tbl_Usuario.pago=1)) "
				+ "or bd_blaster_blastermanager.tbl_Mensaje.id_campana not in ((select bd_blaster_blastermanager.tbl_Campana.id from bd_blaster_blastermanager.tbl_Campana where date(bd_blaster_blastermanager.tbl_Campana.fechainicio)<=date(now()) and date(bd_blaster_blastermanager.tbl_Campana.fechafin)>=date(now()) and time(bd_blaster_blastermanager.tbl_Campana.fechainicio)<=time(now()) and time(bd_blaster_blastermanager.tbl_Campana.fechafin)>=time(now()) and bd_blaster_blastermanager.tbl_Campana.pausa=0 and bd_blaster_blastermanager.tbl_Campana.activado=1 and bd_blaster_blastermanager.tbl_Campana.visible=1)))");
		
		// Keeps remote agents for eligible messages and for any message touched in the last 60
		// seconds, whatever its eligibility.
		conexionVicidial.hazQuery("delete from vicidial_remote_agents "
				+ "where remote_agent_id not in "
				+ "(select distinct bd_blaster_blastermanager.tbl_Mensaje.id from bd_blaster_blastermanager.tbl_Mensaje "
				+ "where (ABS(TIMESTAMPDIFF(second,bd_blaster_blastermanager.tbl_Mensaje.fecha,now()))<60) "
				+ "or (bd_blaster_blastermanager.tbl_Mensaje.id_usuario IN (select bd_blaster_blastermanager.tbl_Usuario.id from bd_blaster_blastermanager.tbl_Usuario where bd_blaster_blastermanager.tbl_Usuario.expiracion>=date(now()) and (bd_blaster_blastermanager.tbl_Usuario.contador>0 or bd_blaster_blastermanager.tbl_Usuario.pago=1)) "
				+ "and bd_blaster_blastermanager.tbl_Mensaje.status<>1 and bd_blaster_blastermanager.tbl_Mensaje.intentos<bd_blaster_blastermanager.tbl_Mensaje.limiteintentos "
				+ "and bd_blaster_blastermanager.tbl_Mensaje.id_campana in ((select bd_blaster_blastermanager.tbl_Campana.id from bd_blaster_blastermanager.tbl_Campana where date(bd_blaster_blastermanager.tbl_Campana.fechainicio)<=date(now()) and date(bd_blaster_blastermanager.tbl_Campana.fechafin)>=date(now()) and time(bd_blaster_blastermanager.tbl_Campana.fechainicio)<=time(now()) and time(bd_blaster_blastermanager.tbl_Campana.fechafin)>=time(now()) and bd_blaster_blastermanager.tbl_Campana.pausa=0 and bd_blaster_blastermanager.tbl_Campana.activado=1 and bd_blaster_blastermanager.tbl_Campana.visible=1))))");
		
		// vicidial_list, vicidial_log and vicidial_carrier_log rows have no 60-second grace;
		// anything not currently eligible is deleted.
		conexionVicidial.hazQuery("delete from vicidial_list where lead_id "
				+ "not in (select bd_blaster_blastermanager.tbl_Mensaje.id "
				+ "from bd_blaster_blastermanager.tbl_Mensaje where bd_blaster_blastermanager.tbl_Mensaje.id_usuario IN (select bd_blaster_blastermanager.tbl_Usuario.id from bd_blaster_blastermanager.tbl_Usuario where bd_blaster_blastermanager.tbl_Usuario.expiracion>=date(now()) and (bd_blaster_blastermanager.tbl_Usuario.contador>0 or bd_blaster_blastermanager.tbl_Usuario.pago=1)) "
				+ "and bd_blaster_blastermanager.tbl_Mensaje.status<>1 and bd_blaster_blastermanager.tbl_Mensaje.intentos<bd_blaster_blastermanager.tbl_Mensaje.limiteintentos "
				+ "and bd_blaster_blastermanager.tbl_Mensaje.id_campana in ((select bd_blaster_blastermanager.tbl_Campana.id from bd_blaster_blastermanager.tbl_Campana where date(bd_blaster_blastermanager.tbl_Campana.fechainicio)<=date(now()) and date(bd_blaster_blastermanager.tbl_Campana.fechafin)>=date(now()) and time(bd_blaster_blastermanager.tbl_Campana.fechainicio)<=time(now()) and time(bd_blaster_blastermanager.tbl_Campana.fechafin)>=time(now()) and bd_blaster_blastermanager.tbl_Campana.pausa=0 and bd_blaster_blastermanager.tbl_Campana.activado=1 and bd_blaster_blastermanager.tbl_Campana.visible=1)))");
		
		conexionVicidial.hazQuery("delete from vicidial_log "
				+ "where lead_id not in (select bd_blaster_blastermanager.tbl_Mensaje.id "
				+ "from bd_blaster_blastermanager.tbl_Mensaje "
				+ "where bd_blaster_blastermanager.tbl_Mensaje.id_usuario IN (select bd_blaster_blastermanager.tbl_Usuario.id from bd_blaster_blastermanager.tbl_Usuario where bd_blaster_blastermanager.tbl_Usuario.expiracion>=date(now()) and (bd_blaster_blastermanager.tbl_Usuario.contador>0 or bd_blaster_blastermanager.tbl_Usuario.pago=1)) "
				+ "and bd_blaster_blastermanager.tbl_Mensaje.status<>1 and bd_blaster_blastermanager.tbl_Mensaje.intentos<bd_blaster_blastermanager.tbl_Mensaje.limiteintentos "
				+ "and bd_blaster_blastermanager.tbl_Mensaje.id_campana in ((select bd_blaster_blastermanager.tbl_Campana.id from bd_blaster_blastermanager.tbl_Campana where date(bd_blaster_blastermanager.tbl_Campana.fechainicio)<=date(now()) and date(bd_blaster_blastermanager.tbl_Campana.fechafin)>=date(now()) and time(bd_blaster_blastermanager.tbl_Campana.fechainicio)<=time(now()) and time(bd_blaster_blastermanager.tbl_Campana.fechafin)>=time(now()) and bd_blaster_blastermanager.tbl_Campana.pausa=0 and bd_blaster_blastermanager.tbl_Campana.activado=1 and bd_blaster_blastermanager.tbl_Campana.visible=1)))");
		
		conexionVicidial.hazQuery("delete from vicidial_carrier_log "
				+ "where lead_id not in (select bd_blaster_blastermanager.tbl_Mensaje.id "
				+ "from bd_blaster_blastermanager.tbl_Mensaje "
				+ "where bd_blaster_blastermanager.tbl_Mensaje.id_usuario IN (select bd_blaster_blastermanager.tbl_Usuario.id from bd_blaster_blastermanager.tbl_Usuario where bd_blaster_blastermanager.tbl_Usuario.expiracion>=date(now()) and (bd_blaster_blastermanager.tbl_Usuario.contador>0 or bd_blaster_blastermanager.tbl_Usuario.pago=1)) "
				+ "and bd_blaster_blastermanager.tbl_Mensaje.status<>1 and bd_blaster_blastermanager.tbl_Mensaje.intentos<bd_blaster_blastermanager.tbl_Mensaje.limiteintentos "
				+ "and bd_blaster_blastermanager.tbl_Mensaje.id_campana in ((select bd_blaster_blastermanager.tbl_Campana.id from bd_blaster_blastermanager.tbl_Campana where date(bd_blaster_blastermanager.tbl_Campana.fechainicio)<=date(now()) and date(bd_blaster_blastermanager.tbl_Campana.fechafin)>=date(now()) and time(bd_blaster_blastermanager.tbl_Campana.fechainicio)<=time(now()) and time(bd_blaster_blastermanager.tbl_Campana.fechafin)>=time(now()) and bd_blaster_blastermanager.tbl_Campana.pausa=0 and bd_blaster_blastermanager.tbl_Campana.activado=1 and bd_blaster_blastermanager.tbl_Campana.visible=1)))");
		
		// Lists are matched on list_id, which holds the message id just as lead_id does.
		conexionVicidial.hazQuery("delete from vicidial_lists "
				+ "where list_id not in (select bd_blaster_blastermanager.tbl_Mensaje.id "
				+ "from bd_blaster_blastermanager.tbl_Mensaje where bd_blaster_blastermanager.tbl_Mensaje.id_usuario IN (select bd_blaster_blastermanager.tbl_Usuario.id from bd_blaster_blastermanager.tbl_Usuario where bd_blaster_blastermanager.tbl_Usuario.expiracion>=date(now()) and (bd_blaster_blastermanager.tbl_Usuario.contador>0 or bd_blaster_blastermanager.tbl_Usuario.pago=1)) "
				+ "and bd_blaster_blastermanager.tbl_Mensaje.status<>1 and bd_blaster_blastermanager.tbl_Mensaje.intentos<bd_blaster_blastermanager.tbl_Mensaje.limiteintentos "
				+ "and bd_blaster_blastermanager.tbl_Mensaje.id_campana in ((select bd_blaster_blastermanager.tbl_Campana.id from bd_blaster_blastermanager.tbl_Campana "
				+ "where date(bd_blaster_blastermanager.tbl_Campana.fechainicio)<=date(now()) and date(bd_blaster_blastermanager.tbl_Campana.fechafin)>=date(now())"
				+ " and time(bd_blaster_blastermanager.tbl_Campana.fechainicio)<=time(now()) and time(bd_blaster_blastermanager.tbl_Campana.fechafin)>=time(now()) "
				+ "and bd_blaster_blastermanager.tbl_Campana.pausa=0 and bd_blaster_blastermanager.tbl_Campana.activado=1 and bd_blaster_blastermanager.tbl_Campana.visible=1)))");
		
		// Campaign rows get the same 60-second grace as remote agents.
		conexionVicidial.hazQuery("delete from vicidial_campaigns "
				+ "where campaign_id not in (select bd_blaster_blastermanager.tbl_Mensaje.id "
				+ "from bd_blaster_blastermanager.tbl_Mensaje "
				+ "where (ABS(TIMESTAMPDIFF(second,bd_blaster_blastermanager.tbl_Mensaje.fecha,now()))<60) "
				+ "or (bd_blaster_blastermanager.tbl_Mensaje.id_usuario IN (select bd_blaster_blastermanager.tbl_Usuario.id from bd_blaster_blastermanager.tbl_Usuario where bd_blaster_blastermanager.tbl_Usuario.expiracion>=date(now()) and (bd_blaster_blastermanager.tbl_Usuario.contador>0 or bd_blaster_blastermanager.tbl_Usuario.pago=1)) "
				+ "and bd_blaster_blastermanager.tbl_Mensaje.status<>1 and bd_blaster_blastermanager.tbl_Mensaje.intentos<bd_blaster_blastermanager.tbl_Mensaje.limiteintentos "
				+ "and bd_blaster_blastermanager.tbl_Mensaje.id_campana in ((select bd_blaster_blastermanager.tbl_Campana.id from bd_blaster_blastermanager.tbl_Campana "
				+ "where date(bd_blaster_blastermanager.tbl_Campana.fechainicio)<=date(now()) and date(bd_blaster_blastermanager.tbl_Campana.fechafin)>=date(now()) "
				+ "and time(bd_blaster_blastermanager.tbl_Campana.fechainicio)<=time(now()) and time(bd_blaster_blastermanager.tbl_Campana.fechafin)>=time(now()) "
				+ "and bd_blaster_blastermanager.tbl_Campana.pausa=0 and bd_blaster_blastermanager.tbl_Campana.activado=1 and bd_blaster_blastermanager.tbl_Campana.visible=1))))");
		
		// Rows with user_id 3 or below are never deleted by this statement; higher ids follow the
		// same keep rule as campaigns.
		conexionVicidial.hazQuery("delete from vicidial_users where user_id>3 and user_id not in (select bd_blaster_blastermanager.tbl_Mensaje.id from bd_blaster_blastermanager.tbl_Mensaje "
				+ "where (ABS(TIMESTAMPDIFF(second,bd_blaster_blastermanager.tbl_Mensaje.fecha,now()))<60) "
				+ "or (bd_blaster_blastermanager.tbl_Mensaje.id_usuario IN (select bd_blaster_blastermanager.tbl_Usuario.id from bd_blaster_blastermanager.tbl_Usuario where bd_blaster_blastermanager.tbl_Usuario.expiracion>=date(now()) and (bd_blaster_blastermanager.tbl_Usuario.contador>0 or bd_blaster_blastermanager.tbl_Usuario.pago=1)) "
				+ "and bd_blaster_blastermanager.tbl_Mensaje.status<>1 and bd_blaster_blastermanager.tbl_Mensaje.intentos<bd_blaster_blastermanager.tbl_Mensaje.limiteintentos "
				+ "and bd_blaster_blastermanager.tbl_Mensaje.id_campana in ((select bd_blaster_blastermanager.tbl_Campana.id from bd_blaster_blastermanager.tbl_Campana "
				+ "where date(bd_blaster_blastermanager.tbl_Campana.fechainicio)<=date(now()) and date(bd_blaster_blastermanager.tbl_Campana.fechafin)>=date(now()) "
				+ "and time(bd_blaster_blastermanager.tbl_Campana.fechainicio)<=time(now()) and time(bd_blaster_blastermanager.tbl_Campana.fechafin)>=time(now()) "
				+ "and bd_blaster_blastermanager.tbl_Campana.pausa=0 and bd_blaster_blastermanager.tbl_Campana.activado=1 and bd_blaster_blastermanager.tbl_Campana.visible=1))))");
		
		
	}
	
	
	/**
	 * Decides whether a transferred call gets cleaned up: false only for ANSWER with a hang-up
	 * reason other than CALLER or ABANDON, and for CHANUNAVAIL with a reason other than CALLER.
	 * Every other carrier status, including FAILED, returns true. Comparisons ignore case, and a
	 * null argument would throw.
	 */
	private boolean statusLlamada(String statusCarrier, String razonColgado){
		
		/*
		 * FAILED 		: La llamada esta en cola para salir del Vicidial. no colgar
 		 * CHANUNAVAIL  : Problemas de red, no hay canales. se cuelga y se regresa a la cola.
		 * NOANSWER		: El telefono fue contestado pero nadie respondio de la otra linea. se cuelga sin regresar a cola.
		 * BUSY 		: El telefono esta contestando otra llamada aparentemente. se cuelga sin regresar a la cola.
		 * CONGESTION	: Problemas de red, no hay canales. se cuelga y se regresa a la cola.
		 * ANSWER		:	Si término caller o abandon lo regresas a la cola. Respondio, dependiendo si escucho todo o colgó se regresa a la cola
		 * <BLANCO>		:	No ocurre con Asterisk, ocurre con sincronizar todo.
		 * CANCEL		:	Tiene mas de un intento en la libreria y aun no se ha logrado conectar. colgar. Marcando

		 */
		
		if(statusCarrier.equalsIgnoreCase("ANSWER")){
			if(razonColgado.equalsIgnoreCase("CALLER")||razonColgado.equalsIgnoreCase("ABANDON")){
				return true;
			}else{
				return false;
			}
		}else{
			if(statusCarrier.equalsIgnoreCase("CHANUNAVAIL")){
				if(razonColgado.equalsIgnoreCase("CALLER")){
					return true;
				}else{
					return false;
				}
			}else{
				// Reached for BUSY, NOANSWER, CONGESTION, CANCEL, FAILED and any unlisted value.
				return true;
			}
			
		}
	}
	
	/**
	 * Removes every trace of a lead: its audio file, then its rows in the seven Vicidial tables
	 * keyed by the same id, then its mapaRedundancia entry. Callers that also write a Blaster
	 * status do so first, so the status is saved even if these deletes fail.
	 */
	private void terminarLlamada(String lead_id, String telefono){
		
		// For lead 42 and phone 1234567890 the name is getRutaMarcador() + "851" + "1234567890" +
		// "42" + ".wav", so the phone must be in the same 10-digit form the dialer used.
		File archivo = new File(configuracion.getRutaMarcador()+"851"+telefono+lead_id+".wav");
		if(archivo.exists()){
			archivo.delete();
		}
		
		// Deletes run one by one with no transaction, so a failure partway leaves the later tables
		// untouched for this lead.
		conexionVicidial.hazQuery("delete from vicidial_remote_agents where remote_agent_id='"+lead_id+"'");
		conexionVicidial.hazQuery("delete from vicidial_log where lead_id='"+lead_id+"'");
		conexionVicidial.hazQuery("delete from vicidial_carrier_log where lead_id='"+lead_id+"'");
		conexionVicidial.hazQuery("delete from vicidial_list where lead_id='"+lead_id+"'");
		conexionVicidial.hazQuery("delete from vicidial_lists where list_id='"+lead_id+"'");
		conexionVicidial.hazQuery("delete from vicidial_campaigns where campaign_id='"+lead_id+"'");
		conexionVicidial.hazQuery("delete from vicidial_users where user_id='"+lead_id+"'");
		
		// actualizaStatusLlamadaBlaster already removes this key when it runs first; this covers
		// direct calls.
		if(mapaRedundancia.containsKey(lead_id)){
			mapaRedundancia.remove(lead_id);
		}
		System.out.format("La llamada con el id: %s se elimino de la cola de marcado\n",lead_id);
		
	}
	
	/**
	 * Writes the outcome of a call to tbl_Mensaje, first choosing one of three requeue modes from
	 * the status. Status 306 looks up the campaign's abandonos flag: 1 selects mode 1, and any
	 * other value selects mode 2. Status 1 selects mode 3, and every other status selects mode 1.
	 * fecha and duracion are written as given.
	 */
	private void actualizaStatusLlamadaBlaster(String id,int status, String fecha, int duracion) throws SQLException{
		
		int reencolamiento = 1;
		
		// If the message or its campaign is missing, next() is false and the mode stays 1.
		if(status==306){
			ResultSet rsReencolarAbandonos = conexionBlaster.hazSelect("select tbl_Campana.abandonos from tbl_Mensaje,tbl_Campana where tbl_Mensaje.id='"+id+"' and tbl_Mensaje.id_campana=tbl_Campana.id LIMIT 1");
			if(  rsReencolarAbandonos.next() ){
				if(rsReencolarAbandonos.getInt(1)==1){
					reencolamiento=1;
				}else{
					reencolamiento=2;
				}
			}
			rsReencolarAbandonos.close();
		}else{
			// Mode 3 leaves id_Bam and limiteintentos alone; status 1 is excluded by the status<>1
			// filters elsewhere, so the message drops out of the dialing and purge queries.
			if(status==1){
				reencolamiento=3;
			}else{
				reencolamiento=1;
			}
			
		}
		
		
		
		
		/*
		    1. Actualizar en el campo status el error blaster y sumar uno a intentos
		       Actualizar fecha y duración, liberar id_Bam y restablecer limiteintentos
		    
		    2. Actualizar en el campo status el error blaster y sumar uno a intentos
               Actualizar fecha y duración, id_Bam en 1
               Actualiza limiteintentos con 0
		    
		    3.  Actualizar en el campo status el error blaster y sumar uno a intentos
                Actualizar fecha y duración
		    */
		
		
		
		switch(reencolamiento){
		// Resetting limiteintentos from the campaign's intentos means a message with intentos now
		// 3 under a campaign limit of 5 is eligible again, while one at 5 is not.
		case 1: conexionBlaster.hazQuery("update tbl_Mensaje set status='"+status+"',intentos=intentos+1,fecha='"+fecha+"',duracion='"+duracion+"',id_Bam=NULL,limiteintentos=(SELECT intentos FROM tbl_Campana WHERE id=tbl_Mensaje.id_campana) where id="+id+" LIMIT 1");
				break;
		// limiteintentos=0 makes intentos<limiteintentos false, so the message leaves every
		// eligibility filter while id_Bam still reads 1.
		case 2: conexionBlaster.hazQuery("update tbl_Mensaje set status='"+status+"',intentos=intentos+1,fecha='"+fecha+"',duracion='"+duracion+"',id_Bam=1,limiteintentos=0 where id="+id+" LIMIT 1");
				break;
		case 3: conexionBlaster.hazQuery("update tbl_Mensaje set status='"+status+"',intentos=intentos+1,fecha='"+fecha+"',duracion='"+duracion+"' where id="+id+" LIMIT 1");
				break;
		}

		// Clearing here stops colgarFueraDeHorario from timing a call that already has a final
		// status.
		if(mapaRedundancia.containsKey(id)){
			mapaRedundancia.remove(id);
		}
		System.out.format("La llamada con el id: %s se manda a estado: %d\n",id,status);
	}
	
	/**
	 * Maps the three Vicidial and Asterisk outcome strings to a Blaster status. Four exact
	 * combinations return 304, 305 or 306, matched with case-sensitive equals. Any other
	 * combination is built as 60000 plus the Vicidial code times 100, plus the channel code times
	 * 10, plus the hang-up code.
	 */
	private int getCodigoErrorBlaster(String status,String statusCarrier, String razonColgado){
		
		//status		: Código Vicidial ValidCode
		//statusCarrier : Código de Asterisk dialstatus
		//razonColgado	: Propiedad term_reason
		//FORMATO DE ERROR BLASTER: 6Vss (60 + Códigos Vicidial de 0xx a 9xx + Asterisk de 0 a 9) 
		//Si todos dan cero regreso 501
		
		
		if(status.equals("B") && statusCarrier.equals("BUSY") && razonColgado.equals("NONE")){
			return 304;
		}else if(status.equals("NA") && (statusCarrier.equals("CANCEL") || statusCarrier.equals("NOANSWER")) && razonColgado.equals("NONE")){
			return 305;
		}else if(status.equals("DROP") && statusCarrier.equals("ANSWER") && razonColgado.equals("ABANDON")){
			return 306;
		}else if(status.equals("NA") && statusCarrier.equals("CONGESTION") && razonColgado.equals("NONE")){
			return 305;
		}
			
			
		// Example: if the three Util lookups return 2, 3 and 1, the result is 60000 + 200 + 30 + 1
		// = 60231.
		int statusFinal=60000;
		//Agrego status Vicidial
		statusFinal+=Util.getVicidialCodeFromStatus(status)*100;
		//Agrego status Asterisk
		statusFinal+=Util.getChannelStatusCodeFromStatus(statusCarrier)*10;
		//Agrego status Colgado
		statusFinal+=Util.getRazonTerminoCodeFromStatus(razonColgado);
			
		// Only when all three lookups contribute nothing does the code fall back to 501.
		if(statusFinal==60000){
			statusFinal=501;
		}
		return statusFinal;
		
	}
	/**
	 * Finds Vicidial leads that have stayed unresolved past a time threshold. The first pass that
	 * sees such a lead only records it in mapaRedundancia. A pass that finds it again more than 30
	 * seconds later writes status 502 and removes the lead.
	 */
	private void colgarFueraDeHorario() throws SQLException{
		
		// 3780 seconds by default; when getHorario() returns -6 the threshold drops to 180
		// seconds.
		int diferenciador=3780;//1 hora y 3 minutos
		if(  (configuracion.getHorario())==-6){
			diferenciador=180;
		}
		
		// Three cases are selected: a called lead not yet in both log tables, a NEW lead held by
		// VDAD with a call older than the threshold, and a never-called NEW lead whose modify_date
		// is older than the threshold.
		String queryADebugear = "SELECT vicidial_list.lead_id,RIGHT(vicidial_list.phone_number,10),vicidial_list.status,NOW() "
		 		+ "FROM vicidial_list where "
		 		+ "(vicidial_list.status<>'NEW' and (vicidial_list.lead_id not in (select vicidial_carrier_log.lead_id from vicidial_carrier_log) or vicidial_list.lead_id not in (select vicidial_log.lead_id from vicidial_log)) and vicidial_list.called_count>0 and ABS(TIMESTAMPDIFF(second,vicidial_list.last_local_call_time,now()))>"+diferenciador+")"
		 		+ " or "
		 		+ "(vicidial_list.status='NEW' and vicidial_list.user='VDAD' and vicidial_list.called_count>0 and ABS(TIMESTAMPDIFF(second,vicidial_list.last_local_call_time,now()))>"+diferenciador+" and vicidial_list.last_local_call_time<>'2008-01-01 00:00:00')"
		 		+ " or "
		 		+ "(vicidial_list.status='NEW' and vicidial_list.user is NULL and vicidial_list.called_count=0 and ABS(TIMESTAMPDIFF(second,vicidial_list.modify_date,now()))>"+diferenciador+" and vicidial_list.last_local_call_time='2008-01-01 00:00:00') ";
		
		ResultSet queryPrincipal = conexionVicidial.hazSelect(queryADebugear);
		
		System.out.println(queryADebugear);
		
		
		while( queryPrincipal.next() ){
			
			String telefono = queryPrincipal.getString(2);
			String lead_id = queryPrincipal.getString(1);
			String status = queryPrincipal.getString(3);
			String fecha = queryPrincipal.getString(4);
			
			long tiempoUnixAhora = Instant.now().getEpochSecond();
			
			// A lead seen for the first time is only timestamped, so one stale reading never ends
			// a call; it must still be stale on a later pass.
			if(mapaRedundancia.containsKey(lead_id)){
				
				long tiempoUnix = mapaRedundancia.get(lead_id);
				
				// Example: first seen at second 1000, seen again at 1025 means nothing happens,
				// while at 1031 it is failed with 502.
				if(((tiempoUnixAhora-tiempoUnix)>30)){
					System.out.println("Llamada "+lead_id+": error interno "+status);
					actualizaStatusLlamadaBlaster(lead_id, 502, fecha, 0);
					terminarLlamada(lead_id,telefono);
				}
				
			}else{
				// Recording the time without acting gives consultarStatusMarcado, which runs
				// before this method, a chance to close the lead normally.
				mapaRedundancia.put(lead_id, tiempoUnixAhora);
			}
			

		}
		queryPrincipal.close();
		
		
	}
	
	
	
	/**
	 * Fails messages that Blaster marks as dialing (id_Bam '1', not status 1, attempts left) but
	 * that have no row in asterisk.vicidial_list. Each one gets status 503 and is then cleaned up.
	 */
	private void colgarFueraDeLista() throws SQLException{
		
		Des des = new Des();
		
		ResultSet queryPrincipal = conexionBlaster.hazSelect("select bd_blaster_blastermanager.tbl_Mensaje.id,bd_blaster_blastermanager.tbl_Mensaje.telefono,NOW() "
				+ "from bd_blaster_blastermanager.tbl_Mensaje "
				+ "where tbl_Mensaje.id not in (select asterisk.vicidial_list.lead_id from asterisk.vicidial_list) "
				+ "and bd_blaster_blastermanager.tbl_Mensaje.status<>1 "
				+ "and bd_blaster_blastermanager.tbl_Mensaje.intentos<bd_blaster_blastermanager.tbl_Mensaje.limiteintentos "
				+ "and bd_blaster_blastermanager.tbl_Mensaje.id_Bam='1'");
		
		
		while( queryPrincipal.next() ){
			
			String lead_id = queryPrincipal.getString(1);
			String telefono = queryPrincipal.getString(2);
			// The stored phone goes through F_Cifrar and Util.limpiaCadena before it is used, so
			// that terminarLlamada builds the same file name the dialer side used.
			telefono=Util.limpiaCadena(des.F_Cifrar(telefono,"SMSALERT",1,0,0,0));
			String fecha = queryPrincipal.getString(3);
			
			System.out.println("Llamada "+lead_id+": error interno, fuera de lista");
			
			// Status 503 selects mode 1, which clears id_Bam, so the message no longer matches
			// this query on the next pass.
			actualizaStatusLlamadaBlaster(lead_id, 503, fecha, 0);
			terminarLlamada(lead_id,telefono);

		}
		queryPrincipal.close();
		
		
	}
	
	
	
	
	private void consultarStatusMarcado() throws SQLException{
		
		/*1ro consulto todo lo que ya tenga status distinto a new y vicidial_carrier_log*/
		
		//STATUS: XFER	: Terminó llamada. Checo el dialstatus
		//STATUS: PU 	: Si olvidan colgar y no han salido de llamada me salgo
		//STATUS: xx	: Tiempo vida se acabo. 
		
		
		
		ResultSet queryPrincipal = conexionVicidial.hazSelect("SELECT distinct vicidial_list.lead_id,RIGHT(vicidial_list.phone_number,10),vicidial_list.status,vicidial_carrier_log.dialstatus,"
				+ "vicidial_carrier_log.call_date,vicidial_log.length_in_sec,vicidial_log.term_reason "
				+ "FROM vicidial_list,vicidial_carrier_log,vicidial_log where vicidial_list.status<>'NEW' and vicidial_list.lead_id=vicidial_carrier_log.lead_id and vicidial_log.lead_id=vicidial_carrier_log.lead_id and vicidial_log.phone_number=vicidial_list.phone_number order by vicidial_carrier_log.call_date,vicidial_log.call_date desc");
		
		
		
		// Each row pairs a non-NEW lead with its carrier log and call log. DISTINCT covers all
		// seven columns, so a lead with several differing log rows is handled once per row.
		while( queryPrincipal.next() ){
			
			
			String lead_id = queryPrincipal.getString(1);
			String telefono = queryPrincipal.getString(2);
			String status = queryPrincipal.getString(3);
			String statusCarrier = queryPrincipal.getString(4);
			String fecha = queryPrincipal.getString(5);
			int duracion = queryPrincipal.getInt(6);
			String razonColgado= queryPrincipal.getString(7);
			boolean terminarLlamada = false;
			
			// XFER means the call finished: statusLlamada decides the cleanup, and only ANSWER
			// with ABANDON or CALLER is recorded as status 1. Other XFER outcomes, such as
			// NOANSWER, are cleaned up without a Blaster status write.
			if(status.equalsIgnoreCase("XFER")){
				terminarLlamada =statusLlamada(statusCarrier,razonColgado);
				if(statusCarrier.equalsIgnoreCase("ANSWER")&&(razonColgado.equalsIgnoreCase("ABANDON")||razonColgado.equalsIgnoreCase("CALLER"))){
					actualizaStatusLlamadaBlaster(lead_id, 1, fecha, duracion);
				}
				
				
			}else{
				// PU leaves the lead as it is for a later pass, with no status write and no
				// cleanup.
				if(status.equalsIgnoreCase("PU")){
					//Dejar terminarLlamada como falso
				}else{
					// Any other Vicidial status ends the call with a code from
					// getCodigoErrorBlaster, written before cleanup.
					terminarLlamada=true;
					//OBTENGO EL CODIGO DE ERROR
					
					int estadoBlasterLlamada = getCodigoErrorBlaster(status, statusCarrier, razonColgado);
					System.out.println("Llamada "+lead_id+": error vicidial "+estadoBlasterLlamada);
					actualizaStatusLlamadaBlaster(lead_id, estadoBlasterLlamada, fecha, duracion);
				}

				
			}
			
			// terminarLlamada runs after any status write, so the Blaster row is updated before
			// the Vicidial rows disappear.
			if(terminarLlamada){
				//MANDAR colgar todo
				terminarLlamada(lead_id,telefono);
			}
			
		}
		queryPrincipal.close();
		
		
		
		
		
	}
	
	
	/**
	 * Each close has its own try, so a failure on the Blaster connection still lets the Vicidial
	 * connection close.
	 */
	private void cerrarBD() {
		
		try {
			conexionBlaster.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			conexionVicidial.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Builds fresh connections from the current configuracion values; the old objects are
	 * replaced, not reused.
	 */
	private void conectarBD() {
		
		conexionBlaster = new MyConnection(configuracion.getBaseBlaster());
		conexionBlaster.open("");
		
		conexionVicidial = new MyConnection(configuracion.getBaseAsterisk());
		conexionVicidial.open("");
		
	}
	
	/**
	 * Blocks the calling thread until finalizarMarcador clears activo. The order of a pass
	 * matters: normal outcomes are read first, then stale leads, then orphaned messages. Each step
	 * has its own try, so one failing query does not skip the rest.
	 */
	public void iniciarMarcador() {
		
		
		while(activo) {
			
			
			
			
			
			// Connections are reopened every 10 passes. Close is skipped only on the first pass,
			// which has nothing open yet; contador also comes back to 0 when it wraps.
			if((contador % 10) == 0) {//cada 10 loop se vuelven a reconectar todas las bd
				
				// conexionBlaster is null only before the first connect, which is the one pass
				// where there is nothing to close.
				if(conexionBlaster != null) {
					try {
						cerrarBD();
					}catch(Exception ex) {
						ex.printStackTrace();
					}
				}
				
				
				// If connecting throws, the pass continues with whatever the fields hold and
				// retries on the next tenth pass.
				try {
					conectarBD();
				}catch(Exception ex) {
					 ex.printStackTrace();
				}
				
				
				// The purge runs only right after reconnecting, not on every pass.
				try {
					borrarDeCampanasInvalidas();
				}catch(Exception ex) {
					 ex.printStackTrace();
				}
				
				
			}
			
			
			//-----------------------------------------------
			
			
			try {
					
				consultarStatusMarcado();
				
			}catch(Exception e) {
				e.printStackTrace();
			}
			
			
			try {
			
				colgarFueraDeHorario();
				
			}catch(Exception e) {
				e.printStackTrace();
			}
			
			
			try {
				
				colgarFueraDeLista();
				
			}catch(Exception e) {
				e.printStackTrace();
			}
		
			// contador wraps with % 9999: after 9990 triggers a reconnect, 9999 becomes 0 and
			// triggers one again 9 passes later instead of 10.
			contador++;
			contador %= 9999;
		} 
		
		
		//SE TERMINO LA APLICACION
		try {
			// Reached only after activo goes false and the current pass ends.
			cerrarBD();
		}catch(Exception ex) {
			 ex.printStackTrace();
		}
	}
	
	
	/**
	 * Only sets the flag; the loop finishes its current pass, then closes the connections and
	 * returns.
	 */
	public void finalizarMarcador() {
		System.out.println("Finalizando ejecucion");
		activo = false;
	}
	
	/**
	 * Connections are not opened here: contador starts at 0 so the first pass of iniciarMarcador
	 * connects and purges.
	 */
	public Marcador(Configuracion configuracion) {
		this.configuracion = configuracion;
		this.contador = 0;
		this.activo=true;
		mapaRedundancia = new HashMap<String,Long>();
	}

}
