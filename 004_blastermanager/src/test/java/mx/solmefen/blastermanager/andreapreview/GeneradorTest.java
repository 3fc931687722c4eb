/*
 * Integration tests that run Generador against a real database and real folders. Before each test,
 * setup loads the YAML configuration, points the marker and generator folders at paths from
 * environment variables and the preview folder at a JUnit temp directory. It also deletes any
 * leftover wav file and resets tbl_audio to one row with generado 0 through a direct JDBC
 * connection. corre runs the generator on its own thread until a condition on the database or the
 * files holds, then stops it. ejecuta and valor run SQL on that same connection, which is closed
 * after each test.
 */
package mx.solmefen.blastermanager.andreapreview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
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
import org.junit.jupiter.api.io.TempDir;

/**
 * Corre la vista previa como BAM 4 sobre la base local (sql/setup.sh) con la configuracion de
 * ejemplo y el generador de stubs/, en las carpetas que surefire le pasa.
 */
class GeneradorTest {

    @TempDir
    File carpeta;
    private Configuracion configuracion;
    private Connection bd;
    private File wav;

    @BeforeEach
    void prepara() throws Exception {
        configuracion = new Configuracion("configuracionAndreaPreview.yml");
        // RUTA_MARCADOR and RUTA_GENERADOR must be set, because new File throws
        // NullPointerException for a null path.
        String rutaMarcador = System.getenv("RUTA_MARCADOR");
        new File(rutaMarcador).mkdirs();
        new File(System.getenv("RUTA_GENERADOR")).mkdirs();
        configuracion.setRutaMarcador(rutaMarcador);
        configuracion.setRutaGenerador(System.getenv("RUTA_GENERADOR"));
        configuracion.setRutaAndreaGenerador(new File("../stubs/andreaGenerador").getAbsolutePath());
        configuracion.setRutaPreview(carpeta.getPath() + File.separator);
        wav = new File(rutaMarcador, "177.wav");
        // Removes a file left by an earlier run, so the wav checks in the tests only see this
        // run's output.
        wav.delete();
        DataBase base = configuracion.getBaseBlaster();
        bd = DriverManager.getConnection(base.getUrl() + base.getNombre(), base.getUsuario(), base.getPassword());
        // Emptying the table first means id 1 is the only row the generator can pick up.
        ejecuta("delete from tbl_audio");
        ejecuta("insert into tbl_audio (id, aleatorio, voz, mensaje, so_tts, generado) values (1, 77, 'es', 'Hola', 1, 0)");
    }

    @AfterEach
    void cierra() throws SQLException {
        bd.close();
    }

    @Test
    void audioDeVistaPreviaSeGeneraYSeMueve() throws Exception {
        corre(() -> "1".equals(valor("select generado from tbl_audio where id=1")));

        // A size over 1000 bytes rules out an empty or truncated file in the preview folder.
        assertTrue(new File(carpeta, "177.wav").length() > 1000);
        assertFalse(wav.exists());
    }

    @Test
    void audioQueNoSePuedeMoverSeLibera() throws Exception {
        // Points the preview at a folder that doesn't exist, so the generated file has nowhere to
        // move to.
        configuracion.setRutaPreview(carpeta.getPath() + File.separator + "noexiste" + File.separator);

        corre(wav::exists);

        // ifnull turns a null column into the text null, so "0,null" means generado is back to 0
        // and bamGeneradora is null.
        assertEquals("0,null", valor("select concat_ws(',', generado, ifnull(bamGeneradora, 'null')) from tbl_audio where id=1"));
    }

    @Test
    void configuracionFaltanteOMalaNoArranca() throws Exception {
        assertThrows(FileNotFoundException.class, () -> new Configuracion(new File(carpeta, "noexiste.yml").getPath()));
        File mala = new File(carpeta, "mala.yml");
        // An unclosed flow sequence, which the configuration loader must reject with
        // IllegalArgumentException.
        Files.writeString(mala.toPath(), "baseBlaster: [");
        assertThrows(IllegalArgumentException.class, () -> new Configuracion(mala.getPath()));
    }

    /**
     * Corre el BAM 4 hasta la condicion; la pasada en curso termina antes de salir
     */
    private void corre(Callable<Boolean> condicion) throws Exception {
        Generador generador = new Generador(configuracion, 4);
        Thread hilo = new Thread(generador::iniciarGenerador);
        hilo.start();
        // The condition is polled every 100 ms for up to 30 seconds.
        long limite = System.currentTimeMillis() + 30000;
        while (!condicion.call() && System.currentTimeMillis() < limite) {
            Thread.sleep(100);
        }
        generador.terminarGenerador();
        hilo.join(30000);
        // The condition is checked again after the join, so a test whose wait ran out fails here.
        assertTrue(condicion.call());
    }

    private void ejecuta(String sql) throws SQLException {
        try (PreparedStatement ps = bd.prepareStatement(sql)) {
            ps.execute();
        }
    }

    private String valor(String sql) throws SQLException {
        try (PreparedStatement ps = bd.prepareStatement(sql)) {
            ResultSet rs = ps.executeQuery();
            // Returns column 1 of the first row, or null when there are no rows; the result set
            // closes along with its statement.
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
