package mx.solmefen.blastermanager.jacquelineivr;

import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import mx.solmefen.blastermanager.Config.Configuracion;
import mx.solmefen.blastermanager.util.Util;

/**
 * Entry point: takes a BAM number and, optionally, a YAML config path.
 */
public class Launcher
{
    /**
     * Uso:
     * java Launcher [BAM Number] [/path/to/configFile.yaml] (opcional)
     * @param args 
     */
    public static void main(String[] args)
    {
        if(args.length>=1 && args.length<=2)
        {
            // A non-numeric argument throws NumberFormatException and the process exits.
            int id=Integer.parseInt(args[0]);
            Configuracion configuracion=null;
            if(args.length > 1)
                try {
                    configuracion=new Configuracion(args[1]);
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(Launcher.class.getName()).log(Level.SEVERE, null, ex);
                    System.exit(1);
                }
            else
            {
                try {
                    configuracion=new Configuracion(Util.getConfigPathByOS());
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(Launcher.class.getName()).log(Level.SEVERE, null, ex);
                    System.exit(1);
                }
            }
            final IVR ivr=new IVR(configuracion, id);
            final Thread principal=Thread.currentThread();
            // On JVM shutdown the hook clears the flag so that iniciarIVR leaves its loop. The
            // loop itself runs on the main thread: the hook interrupts its waits and waits for it
            // to close the databases before the JVM halts.
            Runtime.getRuntime().addShutdownHook(new Thread()
                {
                    @Override
                    public void run()
                    {
                        ivr.terminarIVR();
                        principal.interrupt();
                        try {
                            principal.join();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            ivr.iniciarIVR();
        }
        else
            System.out.println("Error no se especifico el numero de BAM "+args.length);
    }
}
