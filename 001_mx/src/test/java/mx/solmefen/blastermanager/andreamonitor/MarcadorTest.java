/*
 * Runs Marcador end to end against the MySQL databases named in the example configuration, with
 * the test standing in for the earlier stages. Each test inserts tbl_Mensaje rows whose phone is
 * DES-encrypted, creates each message's wav in a JUnit temp folder and, where a call is meant to
 * have ended, writes the asterisk.vicidial_* rows that call leaves. corre then runs the monitor on
 * a thread, polls a condition until it holds or a deadline passes, stops the monitor and asserts
 * the condition once more. prepara resets every table and reseeds two users and two campaigns
 * before each test, so no rows carry over between tests. All reads and writes go through ejecuta
 * and valor on one connection opened from getBaseBlaster.
 */
package mx.solmefen.blastermanager.andreamonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.Callable;

import mx.solmefen.blastermanager.Config.Configuracion;
import mx.solmefen.blastermanager.Config.DataBase;

import org.RenriTra.Cifrados.DES.Des;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Corre el monitor sobre las bases locales (sql/setup.sh) con la configuracion de ejemplo. Cada
 * prueba hace de AndreaServer y del dialer: escribe el mensaje, sus filas de Vicidial y su wav.
 */
class MarcadorTest {

    /**
     * Plain phone shared by every message. tbl_Mensaje stores its cipher, while phone_number and
     * the wav names use it unencrypted with the message id in front: id 11 gives 115512345678.
     */
    private static final String TELEFONO = "5512345678";
    /**
     * Tables with the asterisk. prefix are qualified by schema, and the others resolve in the
     * database the connection URL names. All of them are emptied so that rows left by an earlier
     * or failed test cannot satisfy a later test's polling condition.
     */
    private static final String[] TABLAS = {"tbl_Mensaje", "tbl_Usuario", "tbl_Campana",
        "asterisk.vicidial_list", "asterisk.vicidial_lists", "asterisk.vicidial_campaigns", "asterisk.vicidial_users",
        "asterisk.vicidial_remote_agents", "asterisk.vicidial_log", "asterisk.vicidial_carrier_log"};

    /**
     * A fresh folder for each test, which becomes rutaMarcador, so the wav checks see only the
     * files that this test created.
     */
    @TempDir
    File carpeta;
    private Configuracion configuracion;
    /**
     * Opened in prepara and closed in cierra. Only the helpers on the test thread use it.
     */
    private Connection bd;

    @BeforeEach
    void prepara() throws Exception {
        configuracion = new Configuracion("configuracionAndreaMonitor.yml");
        // The folder path gets a trailing separator, so a file name can be appended to it
        // directly.
        configuracion.setRutaMarcador(carpeta.getPath() + File.separator);
        DataBase base = configuracion.getBaseBlaster();
        bd = DriverManager.getConnection(base.getUrl() + base.getNombre(), base.getUsuario(), base.getPassword());
        for (String tabla : TABLAS) {
            ejecuta("delete from " + tabla);
        }
        // User 1 expires a year from today and user 2 expired yesterday. Both have contador 10.
        // Only mensajeDeClienteExpiradoSeLibera uses user 2.
        ejecuta("insert into tbl_Usuario (id, expiracion, contador) values (1, date(now()) + interval 1 year, 10)");
        ejecuta("insert into tbl_Usuario (id, expiracion, contador) values (2, date(now()) - interval 1 day, 10)");
        // Campana 1 reencola los abandonos, la 2 los retira
        ejecuta("insert into tbl_Campana (id, fechainicio, fechafin, abandonos, intentos) values "
                + "(1, '2000-01-01 00:00:00', '2099-12-31 23:59:59', 1, 3), (2, '2000-01-01 00:00:00', '2099-12-31 23:59:59', 0, 3)");
    }

    @AfterEach
    void cierra() throws SQLException {
        bd.close();
    }

    /**
     * A call with lead status XFER, carrier status ANSWER and hangup reason CALLER is expected to
     * finish with status 1. It also takes the 25 seconds that llamada writes into duracion, gets
     * intentos 1, loses its wav, and has every vicidial row keyed by 11 removed.
     */
    @Test
    void llamadaContestadaTerminaConExitoYSeLimpia() throws Exception {
        File wav = mensaje(11, 1, 1, 1);
        llamada(11, "XFER", "ANSWER", "CALLER");

        corre(() -> "1".equals(valor("select status from tbl_Mensaje where id=11")), 30);

        assertEquals("25", valor("select duracion from tbl_Mensaje where id=11"));
        assertEquals("1", valor("select intentos from tbl_Mensaje where id=11"));
        assertFalse(wav.exists());
        // Each entry is a table plus its key column. Appending "=11" completes the where clause,
        // for example vicidial_list where lead_id=11.
        String[] filas = {"vicidial_list where lead_id", "vicidial_lists where list_id", "vicidial_campaigns where campaign_id",
            "vicidial_users where user_id", "vicidial_remote_agents where remote_agent_id", "vicidial_log where lead_id",
            "vicidial_carrier_log where lead_id"};
        for (String fila : filas) {
            assertEquals("0", valor("select count(*) from asterisk." + fila + "=11"), fila);
        }
    }

    /**
     * Four finished calls are handled in one monitor run. The poll ends once no message has status
     * 0 any more. Messages 21 and 22 share the carrier status BUSY but have lead statuses B and
     * AB, and they expect different status codes.
     */
    @Test
    void erroresRecibenSuCodigoBlaster() throws Exception {
        mensaje(21, 1, 1, 1);
        llamada(21, "B", "BUSY", "NONE");
        mensaje(22, 1, 1, 1);
        llamada(22, "AB", "BUSY", "NONE");
        mensaje(23, 1, 1, 1);
        llamada(23, "DROP", "ANSWER", "ABANDON");
        // Message 24 belongs to campaign 2, whose abandonos is 0. The same DROP/ABANDON call as
        // message 23 is therefore expected to be withdrawn, not requeued.
        mensaje(24, 1, 2, 1);
        llamada(24, "DROP", "ANSWER", "ABANDON");

        corre(() -> "0".equals(valor("select count(*) from tbl_Mensaje where status=0")), 30);

        // Reencolados: id_Bam libre y limiteintentos de la campana
        assertEquals("304,1,null,3", fila(21));
        assertEquals("63415,1,null,3", fila(22));
        assertEquals("306,1,null,3", fila(23));
        // Abandono retirado: id_Bam en 1 y limiteintentos en 0
        assertEquals("306,1,1,0", fila(24));
        // No lead survives in vicidial_list, whether its message was requeued or withdrawn.
        assertEquals("0", valor("select count(*) from asterisk.vicidial_list"));
    }

    /**
     * Message 31 is marked with id_Bam 2, belongs to the expired user 2 and has no call rows. The
     * monitor is expected to clear id_Bam and leave status 0, which puts the message back in the
     * pending state.
     */
    @Test
    void mensajeDeClienteExpiradoSeLibera() throws Exception {
        mensaje(31, 2, 1, 2);

        corre(() -> valor("select id_Bam from tbl_Mensaje where id=31") == null, 30);

        assertEquals("0", valor("select status from tbl_Mensaje where id=31"));
    }

    /**
     * Message 41 is marked and has a wav, but it has no lead in vicidial_list. It is expected to
     * end with status 503, a null id_Bam and its wav deleted.
     */
    @Test
    void mensajeFueraDeListaTerminaEn503() throws Exception {
        File wav = mensaje(41, 1, 1, 1);

        corre(() -> "503".equals(valor("select status from tbl_Mensaje where id=41")), 30);

        assertNull(valor("select id_Bam from tbl_Mensaje where id=41"));
        assertFalse(wav.exists());
    }

    /**
     * Inserts only a lead that is still NEW under user VDAD, last called ten minutes ago, with no
     * log or carrier rows. As the test name says, the 502 is expected only on the monitor's second
     * sighting. That is why the timeout is 90 s and why more than 30 s must pass.
     */
    @Test
    void llamadaAtoradaTerminaEn502EnSuSegundoAvistamiento() throws Exception {
        File wav = mensaje(51, 1, 1, 1);
        ejecuta("insert into asterisk.vicidial_list (lead_id, status, user, list_id, called_count, phone_number, "
                + "modify_date, last_local_call_time) values (51, 'NEW', 'VDAD', 51, 1, ?, now(), now() - interval 10 minute)",
                "51" + TELEFONO);
        // Taken before corre, so the measured time includes the monitor's start-up.
        long inicio = System.currentTimeMillis();

        corre(() -> "502".equals(valor("select status from tbl_Mensaje where id=51")), 90);

        assertTrue(System.currentTimeMillis() - inicio > 30000);
        assertFalse(wav.exists());
        assertEquals("0", valor("select count(*) from asterisk.vicidial_list"));
    }

    /**
     * Mensaje pendiente ya marcado por AndreaServer, con su wav
     */
    private File mensaje(int id, int usuario, int campana, int bam) throws Exception {
        // Encrypts TELEFONO with key SMSALERT in DES-ECB with zero padding. The 10 bytes pad to
        // (10+7)/8*8 = 16, giving 32 hex digits. The row starts with intentos 0 and limiteintentos
        // 3.
        ejecuta("insert into tbl_Mensaje (id, telefono, id_usuario, id_campana, id_Bam, intentos, limiteintentos, fecha) "
                + "values (?, ?, ?, ?, ?, 0, 3, now())", id, new Des().F_Cifrar(TELEFONO, "SMSALERT", 0, 0, 0, 0), usuario, campana, bam);
        // The wav name is "851", then the phone, then the message id. For id 11 that is
        // 851551234567811.wav. createNewFile must return true because the folder starts empty.
        File wav = new File(carpeta, "851" + TELEFONO + id + ".wav");
        assertTrue(wav.createNewFile());
        return wav;
    }

    /**
     * Filas de Vicidial de una llamada que el dialer ya termino
     */
    private void llamada(int id, String status, String statusCarrier, String razonColgado) throws SQLException {
        // Every vicidial row for a call is keyed by the message id, so the cleanup test can count
        // the rows left over for that id.
        String numero = id + TELEFONO;
        ejecuta("insert into asterisk.vicidial_users (user_id) values (?)", id);
        ejecuta("insert into asterisk.vicidial_campaigns (campaign_id) values (?)", id);
        ejecuta("insert into asterisk.vicidial_lists (list_id) values (?)", id);
        ejecuta("insert into asterisk.vicidial_remote_agents (remote_agent_id) values (?)", id);
        ejecuta("insert into asterisk.vicidial_list (lead_id, status, list_id, called_count, phone_number, modify_date, "
                + "last_local_call_time) values (?, ?, ?, 1, ?, now(), now())", id, status, id, numero);
        ejecuta("insert into asterisk.vicidial_carrier_log (lead_id, call_date, dialstatus) values (?, now(), ?)", id, statusCarrier);
        // The length_in_sec of 25 is the value the contestada test expects in duracion.
        ejecuta("insert into asterisk.vicidial_log (lead_id, phone_number, call_date, length_in_sec, term_reason) "
                + "values (?, ?, now(), 25, ?)", id, numero, razonColgado);
    }

    /**
     * Builds a new Marcador on each call. Multiplying segundos by 1000L keeps the deadline in long
     * arithmetic.
     */
    private void corre(Callable<Boolean> condicion, int segundos) throws Exception {
        Marcador marcador = new Marcador(configuracion);
        Thread hilo = new Thread(marcador::iniciarMarcador);
        hilo.start();
        long limite = System.currentTimeMillis() + segundos * 1000L;
        // The condition is checked first, so a condition that is already true ends the wait at
        // once. Otherwise the loop sleeps in 200 ms steps.
        while (!condicion.call() && System.currentTimeMillis() < limite) {
            Thread.sleep(200);
        }
        // Stops the monitor even on a timeout. join returns after 30 s without throwing even if
        // the thread is still alive. The final assert is what turns a timeout into a failure.
        marcador.finalizarMarcador();
        hilo.join(30000);
        assertTrue(condicion.call());
    }

    private String fila(int id) throws SQLException {
        // Produces "status,intentos,id_Bam,limiteintentos". The ifnull is needed because MySQL
        // concat_ws skips NULL arguments, which would drop a field and shift the rest.
        return valor("select concat_ws(',', status, intentos, ifnull(id_Bam, 'null'), limiteintentos) from tbl_Mensaje where id=?", id);
    }

    /**
     * Binds each value in order with setObject, whose parameter indexes start at 1.
     */
    private void ejecuta(String sql, Object... valores) throws SQLException {
        try (PreparedStatement ps = bd.prepareStatement(sql)) {
            for (int i = 0; i < valores.length; i++) {
                ps.setObject(i + 1, valores[i]);
            }
            ps.execute();
        }
    }

    /**
     * Returns the first column of the first row as text, or null when there is no row. A SQL NULL
     * also comes back as null, which the expired-client test relies on.
     */
    private String valor(String sql, Object... valores) throws SQLException {
        try (PreparedStatement ps = bd.prepareStatement(sql)) {
            for (int i = 0; i < valores.length; i++) {
                ps.setObject(i + 1, valores[i]);
            }
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
