/*
 * Runs IVR as BAM 3 against the bd_ivr database and checks both ends of a tbl_audio row's life. A
 * queued row gets its wav generated and is marked generado 1 with cpuname 3. A row at generado 2
 * is deleted together with its wav. prepara takes the output folders from the RUTA_MARCADOR and
 * RUTA_GENERADOR environment variables, points the generator at ../stubs/andreaGenerador, and
 * seeds two voices. corre runs the IVR thread until a condition holds or 30 s pass, stops it, and
 * asserts the condition.
 */
package mx.solmefen.blastermanager.jacquelineivr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Corre el IVR como BAM 3 sobre las bases locales (sql/setup.sh) con la configuracion de ejemplo
 * y el generador de stubs/, en las carpetas que surefire le pasa.
 */
class IVRTest {

    private Configuracion configuracion;
    private Connection bd;
    /**
     * Kept so that tests can build the expected wav paths in the dialer folder.
     */
    private String rutaMarcador;

    @BeforeEach
    void prepara() throws Exception {
        configuracion = new Configuracion("configuracionJacquelineIVR.yml");
        rutaMarcador = System.getenv("RUTA_MARCADOR");
        new File(rutaMarcador).mkdirs();
        new File(System.getenv("RUTA_GENERADOR")).mkdirs();
        configuracion.setRutaMarcador(rutaMarcador);
        configuracion.setRutaGenerador(System.getenv("RUTA_GENERADOR"));
        configuracion.setRutaAndreaGenerador(new File("../stubs/andreaGenerador").getAbsolutePath());
        // tbl_Voces lives in another schema, so prepara reaches it by its full name over this same
        // connection.
        DataBase base = configuracion.getBaseIVR();
        bd = DriverManager.getConnection(base.getUrl() + base.getNombre(), base.getUsuario(), base.getPassword());
        ejecuta("delete from tbl_audio");
        ejecuta("delete from bd_blaster_blastermanager.tbl_Voces");
        // Voice es has SO 1 and voice otra has SO 9.
        ejecuta("insert into bd_blaster_blastermanager.tbl_Voces (id, SO) values ('es', 1), ('otra', 9)");
    }

    @AfterEach
    void cierra() throws SQLException {
        bd.close();
    }

    @Test
    void audioEnColaSeGenera() throws Exception {
        // The wav name is aleatorio followed by id, so 123 and 1 give 1231.wav. A leftover from an
        // earlier run is deleted first.
        File wav = new File(rutaMarcador, "1231.wav");
        wav.delete();
        ejecuta("insert into tbl_audio (id, aleatorio, tipo_voz, voz, mensaje, generado) values (1, 123, 1, 'es', 'Hola', 0)");
        // Una voz fuera de categoriasVoces no se toma
        ejecuta("insert into tbl_audio (id, aleatorio, tipo_voz, voz, mensaje, generado) values (2, 456, 9, 'otra', 'Hola', 0)");

        corre(() -> "1".equals(valor("select generado from tbl_audio where id=1")));

        // The size check rejects an empty or near-empty file.
        assertTrue(wav.length() > 1000);
        // cpuname records the BAM number, 3, that took the row.
        assertEquals("3", valor("select cpuname from tbl_audio where id=1"));
        // Row 2 must stay untouched. ifnull keeps a null cpuname from being dropped by concat_ws.
        assertEquals("0,null", valor("select concat_ws(',', generado, ifnull(cpuname, 'null')) from tbl_audio where id=2"));
    }

    @Test
    void audioReproducidoSeBorraConSuWav() throws Exception {
        // aleatorio 456 and id 2 give 4562.wav.
        File wav = new File(rutaMarcador, "4562.wav");
        // Passes whether the file was left over or had to be created.
        assertTrue(wav.exists() || wav.createNewFile());
        ejecuta("insert into tbl_audio (id, aleatorio, tipo_voz, voz, mensaje, generado, cpuname) values (2, 456, 1, 'es', 'Hola', 2, 3)");

        corre(() -> "0".equals(valor("select count(*) from tbl_audio")));

        assertFalse(wav.exists());
    }

    /**
     * Stops with terminarIVR only, then waits up to 30 s. The final assert catches a timeout.
     */
    private void corre(Callable<Boolean> condicion) throws Exception {
        IVR ivr = new IVR(configuracion, 3);
        Thread hilo = new Thread(ivr::iniciarIVR);
        hilo.start();
        long limite = System.currentTimeMillis() + 30000;
        while (!condicion.call() && System.currentTimeMillis() < limite) {
            Thread.sleep(200);
        }
        ivr.terminarIVR();
        hilo.join(30000);
        assertTrue(condicion.call());
    }

    private void ejecuta(String sql) throws SQLException {
        try (PreparedStatement ps = bd.prepareStatement(sql)) {
            ps.execute();
        }
    }

    /**
     * Returns the first column of the first row, or null when there is no row.
     */
    private String valor(String sql) throws SQLException {
        try (PreparedStatement ps = bd.prepareStatement(sql)) {
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
