/*
 * Entry point: reads the numeroBam from its single argument and loads the configuration from
 * Util.getConfigPathByOS. It runs the Generador loop on the main thread, with a shutdown hook that
 * ends the loop.
 */
package mx.solmefen.blastermanager.andreapreview;

import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import mx.solmefen.blastermanager.Config.Configuracion;
import mx.solmefen.blastermanager.util.Util;

public class Launcher {

    public static void main(String[] args) {
        if(args.length==1){
            // A non-numeric argument throws NumberFormatException out of main.
            int id=Integer.parseInt(args[0]);
            Configuracion configuracion = null;
            try {
                configuracion = new Configuracion(Util.getConfigPathByOS());
            } catch (FileNotFoundException ex) {
                Logger.getLogger(Launcher.class.getName()).log(Level.SEVERE, null, ex);
                // Only a missing file is handled here, with exit status 1; an
                // IllegalArgumentException from a bad file propagates out of main.
                System.exit(1);
            }
            final Generador generador = new Generador(configuracion,id);
            final Thread principal = Thread.currentThread();
            // Stopping the JVM, e.g. on SIGTERM, clears the loop flag and interrupts the loop's
            // waits, then waits for the generator to close its connection.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    generador.terminarGenerador();
                    principal.interrupt();
                    try {
                        principal.join();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            });
            generador.iniciarGenerador();
        }else{
            // Any other argument count only prints this message and returns normally.
            System.out.println("Error no se especifico el numero de BAM");
        }
        
    }

}
