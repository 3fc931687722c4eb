/*
 * Entry point that takes the BAM number from the single argument, loads the YAML configuration
 * from the OS-specific path, and runs a Marcador loop until the JVM shuts down.
 */
package mx.solmefen.blastermanager.andreaserver;

import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import mx.solmefen.blastermanager.Config.Configuracion;
import mx.solmefen.blastermanager.util.Util;

public class Launcher
{
    public static void main (String[] args)
    {
        if(args.length==1) {
            // A non-numeric argument throws NumberFormatException here and ends the program.
            int id = Integer.parseInt(args[0]);
            Configuracion configuracion = null;
            try {
                configuracion = new Configuracion(Util.getConfigPathByOS());
            } catch (FileNotFoundException ex) {
                Logger.getLogger(Launcher.class.getName()).log(Level.SEVERE, null, ex);
                System.exit(1);
            }
            final Marcador marcador = new Marcador(configuracion, id);
            // The hook only sets Marcador's active flag to false, so the loop in iniciarMarcador
            // exits at its next check.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    marcador.terminarMarcador();
                }
            });
            marcador.iniciarMarcador();
        } else System.out.println("Error no se especifico el numero de BAM");
    }
}
