/*
 * Runs Marcador as BAM 2 against the MySQL databases in the example configuration. It checks what
 * the server leaves behind for a pending message: a wav in the dialer folder, a lead with its
 * campaign, list, user and remote-agent rows, a tbl_Velocidad entry, or a queued bd_ivr.tbl_audio
 * row. prepara empties every listed table and seeds one valid user and two campaigns. Each test
 * inserts messages through mensaje. corre then runs the server on a thread until the chosen
 * message's id_Bam becomes 1 or 30 s pass, stops it, and asserts id_Bam 1.
 */
package mx.solmefen.blastermanager.andreaserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import mx.solmefen.blastermanager.Config.Configuracion;
import mx.solmefen.blastermanager.Config.DataBase;

import org.RenriTra.Cifrados.DES.Des;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Corre el servidor como BAM 2 sobre las bases locales (sql/setup.sh) con la configuracion de
 * ejemplo.
 */
class MarcadorTest {

    private static final String TELEFONO = "5512345678";
    /**
     * Contains ñ, so its UTF-8 byte length differs from its char count. The IVR-queue test expects
     * it back unchanged after encryption and decryption.
     */
    private static final String TEXTO = "Hola, mañana le llamamos de nuevo";
    /**
     * bd_ivr and asterisk tables are qualified by schema. The rest resolve in the baseMaster
     * database that the connection URL names.
     */
    private static final String[] TABLAS = {"tbl_Mensaje", "tbl_Usuario", "tbl_Campana", "tbl_Velocidad",
        "tbl_archivo_envio", "bd_ivr.tbl_audio", "asterisk.vicidial_list", "asterisk.vicidial_lists",
        "asterisk.vicidial_campaigns", "asterisk.vicidial_users", "asterisk.vicidial_remote_agents"};

    /**
     * Each test gets a fresh folder, which becomes rutaMarcador, except in the generator test,
     * which overrides it.
     */
    @TempDir
    File carpeta;
    private Configuracion configuracion;
    private Connection bd;

    @BeforeEach
    void prepara() throws Exception {
        configuracion = new Configuracion("configuracionAndreaServer.yml");
        configuracion.setRutaMarcador(carpeta.getPath() + File.separator);
        DataBase base = configuracion.getBaseMaster();
        bd = DriverManager.getConnection(base.getUrl() + base.getNombre(), base.getUsuario(), base.getPassword());
        for (String tabla : TABLAS) {
            ejecuta("delete from " + tabla);
        }
        ejecuta("insert into tbl_Usuario (id, expiracion, contador) values (1, date(now()) + interval 1 year, 10)");
        // La campana 2 ya llego a su velocidad
        ejecuta("insert into tbl_Campana (id, fechainicio, fechafin, velocidad) values "
                + "(1, '2000-01-01 00:00:00', '2099-12-31 23:59:59', 0), (2, '2000-01-01 00:00:00', '2099-12-31 23:59:59', 1)");
        // No test inserts message 0. This row only counts against campaign 2, whose velocidad is
        // 1.
        ejecuta("insert into tbl_Velocidad (id_Mensaje, id_Campana) values (0, 2)");
    }

    @AfterEach
    void cierra() throws SQLException {
        bd.close();
    }

    @Test
    void mensajeConArchivoGrabadoSeRegistraEnElDialer() throws Exception {
        // Arbitrary bytes; the test only checks that they are copied exactly into the wav.
        byte[] audio = "RIFF audio grabado".getBytes(StandardCharsets.UTF_8);
        ejecuta("insert into tbl_archivo_envio (id, archivo) values (1, ?)", audio);
        // so_tts -1 with no voice or content. The update then points the message at
        // tbl_archivo_envio row 1 for its audio.
        mensaje(101, 1, -1, null, null);
        ejecuta("update tbl_Mensaje set archivo=1 where id=101");

        corre(101);

        assertArrayEquals(audio, Files.readAllBytes(new File(carpeta, "851" + TELEFONO + "101.wav").toPath()));
        assertEquals("101" + TELEFONO, valor("select phone_number from asterisk.vicidial_list where lead_id=101"));
        // conf_exten equals the wav name without its extension: 851, then the phone, then 101.
        assertEquals("851" + TELEFONO + "101", valor("select conf_exten from asterisk.vicidial_remote_agents where remote_agent_id=101"));
        assertEquals("1", valor("select count(*) from asterisk.vicidial_campaigns where campaign_id=101"));
        assertEquals("1", valor("select count(*) from asterisk.vicidial_lists where list_id=101"));
        assertEquals("1", valor("select count(*) from asterisk.vicidial_users where user_id=101"));
        // The sent message is recorded against its campaign in tbl_Velocidad.
        assertEquals("1", valor("select id_Campana from tbl_Velocidad where id_Mensaje=101"));
    }

    @Test
    void campanaEnSuVelocidadNoEnvia() throws Exception {
        ejecuta("insert into tbl_archivo_envio (id, archivo) values (1, 'RIFF')");
        mensaje(201, 2, -1, null, null);
        mensaje(202, 1, -1, null, null);
        ejecuta("update tbl_Mensaje set archivo=1");

        // Waits on 202, which is in campaign 1. The checks on 201 therefore run after the server
        // has marked another message.
        corre(202);

        // Message 201 in the full campaign 2 ends with id_Bam 2 but gets no lead and no wav.
        assertEquals("2", valor("select id_Bam from tbl_Mensaje where id=201"));
        assertEquals("0", valor("select count(*) from asterisk.vicidial_list where lead_id=201"));
        assertFalse(new File(carpeta, "851" + TELEFONO + "201.wav").exists());
    }

    @Test
    void conOptimizacionUnoElTextoVaALaColaDelIVR() throws Exception {
        // With optimisation level 1, the text message is expected in the IVR queue instead of
        // being generated here.
        configuracion.setNivelOptimizacion(1);
        mensaje(301, 1, 1, "es", TEXTO);

        corre(301);

        // The queued row must carry tipo_voz 1 from so_tts, voz es and the decrypted text.
        assertEquals("1,es," + TEXTO, valor("select concat_ws(',', tipo_voz, voz, mensaje) from bd_ivr.tbl_audio where idBlaster=301"));
        assertEquals("301" + TELEFONO, valor("select phone_number from asterisk.vicidial_list where lead_id=301"));
    }

    @Test
    void mensajeDeTextoSeHablaConElGenerador() throws Exception {
        // Uses folders from the environment rather than the temp folder, because the external
        // generator writes there.
        String rutaGenerador = System.getenv("RUTA_GENERADOR");
        String rutaMarcador = System.getenv("RUTA_MARCADOR");
        new File(rutaGenerador).mkdirs();
        new File(rutaMarcador).mkdirs();
        configuracion.setRutaGenerador(rutaGenerador);
        configuracion.setRutaMarcador(rutaMarcador);
        configuracion.setRutaAndreaGenerador(new File("../stubs/andreaGenerador").getAbsolutePath());
        File wav = new File(rutaMarcador, "851" + TELEFONO + "401.wav");
        // Removes any wav left by an earlier run, so a stale file cannot pass the check.
        wav.delete();
        mensaje(401, 1, 1, "es", "Hola, le llamamos de nuevo");

        corre(401);

        // El mismo audio que espeak-ng hace del texto descifrado
        File esperado = new File(carpeta, "esperado.wav");
        // Builds the expected audio with espeak-ng from the same text. waitFor makes sure the file
        // is written before it is read. The byte comparison only holds if both sides run the same
        // espeak-ng.
        new ProcessBuilder("espeak-ng", "-v", "es", "-w", esperado.getPath(), "Hola, le llamamos de nuevo").start().waitFor();
        assertArrayEquals(Files.readAllBytes(esperado.toPath()), Files.readAllBytes(wav.toPath()));
        // Neither text file, with or without the TTS prefix, may remain in the generator folder.
        assertFalse(new File(rutaGenerador, "851" + TELEFONO + "401.txt").exists());
        assertFalse(new File(rutaGenerador, "TTS851" + TELEFONO + "401.txt").exists());
        assertEquals("401" + TELEFONO, valor("select phone_number from asterisk.vicidial_list where lead_id=401"));
    }

    @Test
    void configuracionFaltanteOMalaNoArranca() throws Exception {
        assertThrows(FileNotFoundException.class, () -> new Configuracion(new File(carpeta, "noexiste.yml").getPath()));
        File mala = new File(carpeta, "mala.yml");
        // Truncated YAML with an unclosed list must be rejected with IllegalArgumentException
        // rather than loaded partly.
        Files.writeString(mala.toPath(), "baseMaster: [");
        assertThrows(IllegalArgumentException.class, () -> new Configuracion(mala.getPath()));
    }

    /**
     * Mensaje pendiente, con telefono y contenido cifrados como los guarda la base
     */
    private void mensaje(int id, int campana, int soTts, String voz, String contenido) throws SQLException {
        Des des = new Des();
        // A null content is stored as null rather than encrypted. This is the case for the
        // file-audio messages, which pass so_tts -1.
        ejecuta("insert into tbl_Mensaje (id, telefono, voz, contenido, id_usuario, id_campana, so_tts, intentos, limiteintentos) "
                + "values (?, ?, ?, ?, 1, ?, ?, 0, 3)", id, des.F_Cifrar(TELEFONO, "SMSALERT", 0, 0, 0, 0), voz,
                contenido == null ? null : des.F_Cifrar(contenido, "SMSALERT", 0, 0, 0, 0), campana, soTts);
    }

    /**
     * Corre el BAM 2 hasta que el mensaje queda marcado (id_Bam 1)
     */
    private void corre(int id) throws Exception {
        // The 2 is the BAM number under which the server claims messages.
        Marcador marcador = new Marcador(configuracion, 2);
        Thread hilo = new Thread(marcador::iniciarMarcador);
        hilo.start();
        long limite = System.currentTimeMillis() + 30000;
        while (!"1".equals(valor("select id_Bam from tbl_Mensaje where id=?", id)) && System.currentTimeMillis() < limite) {
            Thread.sleep(200);
        }
        // terminarMarcador asks the loop to stop. interrupt also wakes the thread if it is
        // sleeping or blocked in a wait. join then waits up to 30 s.
        marcador.terminarMarcador();
        hilo.interrupt();
        hilo.join(30000);
        assertEquals("1", valor("select id_Bam from tbl_Mensaje where id=?", id));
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
     * Returns the first column of the first row as text, or null when there is no row or the value
     * is NULL.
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
