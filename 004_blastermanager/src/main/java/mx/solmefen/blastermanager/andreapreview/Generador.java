/*
 * Claims pending tbl_audio rows for this instance's numeroBam and writes each message to a text
 * file. It then runs an external generator program on that file and, once the program creates a
 * flag file, moves the resulting WAV from the marcador directory to the preview directory and
 * marks the row generated. iniciarGenerador drives repeated passes of generarAudios on one shared
 * connection, which conectarDB opens on the first pass and replaces every tenth pass.
 * terminarGenerador, called from another thread, clears the volatile activo flag to end the loop,
 * and the connection is closed after that.
 */
package mx.solmefen.blastermanager.andreapreview;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;

import mx.solmefen.blastermanager.Config.Configuracion;

import org.RenriTra.DataBase.MyConnection.MyConnection;

public class Generador {

    private Configuracion configuracion;
    private MyConnection baseBlaster;
    /**
     * Written into bamGeneradora to mark the rows this instance has claimed.
     */
    private int numeroBam;
    private volatile boolean activo;
    private long contador;

    public Generador(Configuracion configuracion, int numeroBam) {
        this.configuracion = configuracion;
        this.numeroBam = numeroBam;
        contador = 0;
        activo = true;
    }

    /**
     * Exceptions are printed and absorbed, including the NullPointerException raised when no
     * connection was ever assigned.
     */
    private void cerrarDB() {
        try {
            baseBlaster.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void conectarDB() {
        baseBlaster = new MyConnection(configuracion.getBaseBlaster());
        baseBlaster.open("");
    }

    private void actualizarEstado(int id) {
        baseBlaster.hazQuery("UPDATE tbl_audio SET generado = 1 WHERE id = " + id);
    }

    /**
     * Clears both the done mark and the owner, returning the row to the pool that any instance can
     * claim.
     */
    private void liberarAudio(int id) {
        baseBlaster.hazQuery("UPDATE tbl_audio SET generado = 0,bamGeneradora=NULL WHERE id = " + id);
    }

    private void generarAudios(String cadenaAudio) throws SQLException, IOException, InterruptedException {
        // Claim step: stamps numeroBam on up to 10 unclaimed pending rows whose so_tts is in the
        // category list, e.g. IN (3,7).
        baseBlaster.hazQuery("UPDATE tbl_audio SET bamGeneradora = '" + numeroBam
                + "' WHERE generado = 0 AND so_tts IN (" + cadenaAudio + ") AND bamGeneradora IS NULL LIMIT 10");
        // Selects every pending row owned by this instance, not only those just claimed, so rows
        // left from earlier timed-out passes are retried.
        ResultSet queryPrincipal = baseBlaster.hazSelect("SELECT id,aleatorio, voz, mensaje, so_tts FROM tbl_audio WHERE generado = 0 AND bamGeneradora = '" + numeroBam + "'");
        while (queryPrincipal.next()) {
            int id = queryPrincipal.getInt(1);
            int aleatorio = queryPrincipal.getInt(2);
            String id_voz = queryPrincipal.getString(3);
            String mensaje = queryPrincipal.getString(4);
            String categoriaVoz = queryPrincipal.getString(5);

            // Base name for all of the row's files: id 42 and aleatorio 315 give 42315, used for
            // 42315.txt, TTS42315.txt and 42315.wav.
            String cadenaalfa = id + "" + aleatorio;
            // Leftover files are removed first, so an old flag cannot be taken as completion of
            // this run.
            File archivoBandera = crearArchivo(configuracion.getRutaGenerador() + "TTS" + cadenaalfa + ".txt");
            File archivoContenido = crearArchivo(configuracion.getRutaGenerador() + cadenaalfa + ".txt");

            try (BufferedWriter bw = new BufferedWriter(new FileWriter(archivoContenido))) {
                bw.write(mensaje);
            }

            String programa = configuracion.getRutaAndreaGenerador() == null ? "andreaGenerador" : configuracion.getRutaAndreaGenerador();
            String[] comando = {programa, String.valueOf(categoriaVoz), String.valueOf(id_voz), cadenaalfa};
            System.out.println(programa + " " + categoriaVoz + " " + id_voz + " " + cadenaalfa);
            if (!archivoBandera.isDirectory() && archivoContenido.exists()) {
                if (!archivoBandera.isDirectory()) {
                    // The generator's output goes to this program's own output
                    new ProcessBuilder(comando).inheritIO().start();
                    // start does not wait for the process, so completion is detected only through
                    // the flag file.
                    int intentosCiclo = 0;
                    System.out.format("Generando audio 851%s\n", cadenaalfa);
                    boolean posible = true;
                    // Poll once per second until the generator creates the flag file, giving up after 16 tries
                    while (true) {
                        if (intentosCiclo > 15) {
                            System.out.print("TLE!!!                                    \n");
                            posible = false;
                            break;
                        }
                        if (archivoBandera.exists() && !archivoBandera.isDirectory()) {
                            System.out.print("AC!!!                                     \n");
                            posible = true;
                            break;
                        }
                        System.out.print("|");
                        // Draws a 16-cell bar with dashes for elapsed tries and dots for the rest;
                        // try 3 prints |---.............|, and the carriage return redraws it on
                        // the same line.
                        for (int i = 0; i < intentosCiclo; i++) {
                            System.out.print("-");
                        }
                        for (int i = intentosCiclo; i < 16; i++) {
                            System.out.print(".");
                        }
                        System.out.print("|\r");
                        Thread.sleep(1000L);
                        intentosCiclo++;
                    }
                    // Both working files are deleted whether or not the flag appeared.
                    archivoBandera.delete();
                    archivoContenido.delete();

                    // After a timeout the row stays pending and owned by this instance, so the
                    // next pass selects it again.
                    if (posible) {
                        try {
                            // Files.move throws when the WAV is missing or the target already
                            // exists, and the catch then releases the row for any instance.
                            Path temp = Files.move(Paths.get(configuracion.getRutaMarcador() + cadenaalfa + ".wav"),
                                    Paths.get(configuracion.getRutaPreview() + cadenaalfa + ".wav")
                            );
                            if (temp != null) {
                                actualizarEstado(id);
                                System.out.format("Se genero Wav a partir de TTS en:%s con voz: %s\n", configuracion.getRutaPreview() + cadenaalfa + ".wav", id_voz);
                            }else{
                                System.out.println("Error!! archivo no existe / no se puede mover");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            liberarAudio(id);
                        }
                    }
                }
            }
        }
        queryPrincipal.close();
    }

    /**
     * Main loop. It runs one claim-and-generate pass every 3 seconds and reopens the connection
     * every 10 passes, closing the old one whenever it exists. contador stays within 0..9998.
     */
    public void iniciarGenerador() {
        // Built once, so later changes to the configuration's category list do not reach a running
        // loop.
        String cadenaAudio = configuracion.generarCadenaCategoriaVoces();
        // activo is cleared by terminarGenerador. The current pass and its sleep finish before the
        // connection is closed; an interrupt cuts their waits short.
        while (activo) {
            if (contador % 10 == 0) {
                if (baseBlaster != null) {
                    try {
                        cerrarDB();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                try {
                    conectarDB();
                } catch (Exception ex) {
                    // A failed connect is only printed and the pass still runs. The next attempt
                    // comes when contador next reaches a multiple of 10.
                    ex.printStackTrace();
                }
            }

            try {
                generarAudios(cadenaAudio);
            } catch (Exception e) {
                e.printStackTrace();
            }
            contador++;
            // After 9998 the counter returns to 0: 9990 reconnects, and then 0 reconnects only
            // nine passes later.
            contador = contador % 9999;

            try {
                // An interrupt from the shutdown hook ends this sleep early; it is printed, and
                // the loop then re-checks activo.
                Thread.sleep(3000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            cerrarDB();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void terminarGenerador() {
        activo = false;
    }

    /**
     * Deletes any file at the path and returns a File for it without creating anything. A
     * non-empty directory cannot be deleted and stays, and the isDirectory checks in generarAudios
     * then skip that row.
     */
    private File crearArchivo(String path) {
        File archivo = new File(path);
        if (archivo.exists() || archivo.isDirectory()) {
            archivo.delete();
            archivo = new File(path);
        }
        return archivo;
    }
}
