package mx.solmefen.blastermanager.andreamonitor;

import mx.solmefen.blastermanager.Config.Configuracion;
import mx.solmefen.blastermanager.util.Util;

public class AndreaMonitor {

    public static boolean bandera = false;

    public static void main(String[] args) {
        Configuracion configuracion = null;
        try {
            // If this throws, configuracion stays null and is passed to Marcador as is.
            configuracion = new Configuracion(Util.getConfigPathByOS());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Marcador marcador = new Marcador(configuracion);
        // The hook is registered before iniciarMarcador, so stopping the JVM during startup still
        // runs finalizarMarcador.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                marcador.finalizarMarcador();
            }
        });
        marcador.iniciarMarcador();
    }

}
