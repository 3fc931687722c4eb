/*
 * Holds a numeric type and a name as private fields.
 */
package mx.solmefen.blastermanager.Config;

public class Voz {

    private int tipo;
    private String nombre;
}
