package mx.solmefen.blastermanager.andreamonitor;

import mx.solmefen.blastermanager.Config.Configuracion;
import mx.solmefen.blastermanager.util.Util;

public class AndreaMonitor {

    public static boolean bandera = false;

    public static void main(String[] args) {
        Configuracion configuracion = null;
        try {
            // Without its configuration the monitor does not start.
            configuracion = new Configuracion(Util.getConfigPathByOS());
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        Marcador marcador = new Marcador(configuracion);
        final Thread principal = Thread.currentThread();
        // The hook is registered before iniciarMarcador, so stopping the JVM during startup still
        // runs finalizarMarcador. It waits for the loop to end, so cerrarBD runs before the JVM halts.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                marcador.finalizarMarcador();
                try {
                    principal.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        marcador.iniciarMarcador();
    }

}
