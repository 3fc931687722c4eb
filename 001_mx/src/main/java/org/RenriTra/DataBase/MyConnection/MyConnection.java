package org.RenriTra.DataBase.MyConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import mx.solmefen.blastermanager.Config.DataBase;

/**
 * Clase MyConnection
 *
 */
public class MyConnection {

    private Connection connection;
    private String url;
    private String dbName;
    private String userName;
    private String password;

    /**
     * Constructor con par&aacute;metros
     *
     * @param base datos de conexi&oacute;n a la base
     */
    public MyConnection(DataBase base) {
        this.url = base.getUrl();
        this.dbName = base.getNombre();
        this.password = base.getPassword();
        this.userName = base.getUsuario();
    }

    /**
     * Constructor que no se deberia usar; solo avisa por consola.
     *
     * @param pathname ruta que no se utiliza
     */
    public MyConnection(String pathname) {
        // Every field stays null and the pathname is not stored.
        System.out.println("Algo estas haciendo mal, porque esto no se deberia llamar");
    }

    /**
     * M&eacute;todo "open" se conecta a la base de datos
     *
     * @return boolean <br>
     * Regresa verdadero si se abrio la conexi&oacute;n<br>
     * Falso en caso contradio<br>
     */
    public boolean open(String cadena)
    {
        try {
            // If the MySQL Connector/J driver is not on the classpath, the exception is printed
            // and open returns false.
            Class.forName("com.mysql.cj.jdbc.Driver");
            connection = DriverManager.getConnection(url + dbName, userName, password);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public void Conecta(int number) {
        // Needs an open connection. It only replaces the stored credentials, and open must be
        // called again to connect with them. If no row matches, the fields stay unchanged.
        ResultSet rsbase = hazSelect("select url,base,usuario,password from tbl_bases where id='" + number + "' limit 1");
        try {
            if (rsbase.next()) {
                url = rsbase.getString(1);
                dbName = rsbase.getString(2);
                userName = rsbase.getString(3);// username to access the db
                password = rsbase.getString(4);// password for mysql
            }
            rsbase.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Funci&oacute;n Contar_Base
     *
     * @return Integer con el id m&aacute;s alto de las bases que se tienen en el
     * sistema
     */
    public int Contar_Base() {
        // Returns the highest id, or 0 when the table is empty or the query fails.
        ResultSet rs = hazSelect("SELECT id from tbl_bases order by id desc limit 1");
        int k = 0;
        try {
            if (rs.next()) {
                k = rs.getInt(1);
            }
            rs.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return k;
    }

    /**
     * M&eacute;todo "hazQuery"
     *
     * @param Query <br>
     * Cadena con la query que se desea ejecutar en la base de datos
     * @return boolean <br>
     * Regresa verdadero si se ejecuto la sentencia correctamente
     */
    public boolean hazQuery(String Query) {
        // Before open succeeds, connection is null. The NullPointerException is caught below
        // and false is returned. The statement is closed when the query ends.
        try (Statement st = connection.createStatement()) {
            st.execute(Query);
            return true;
        } catch (SQLException exi) {
            exi.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * M&eacute;todo "hazSelect" ejecuta una sentencia select en la base de
     * datos
     *
     * @param Query <br>
     * Cadena con la query que se desea ejecutar en la base de datos
     * @return ResultSet <br>
     * Devuelve los registros encontrados
     */
    public ResultSet hazSelect(String Query) {
        try {
            Statement st = connection.createStatement();
            // Callers must check for null, which is returned on SQLException. With no open
            // connection, the NullPointerException is not caught here. Closing the returned
            // ResultSet also closes its statement.
            st.closeOnCompletion();
            return st.executeQuery(Query);
        } catch (SQLException ex) {
            Logger.getLogger(MyConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * M&eacute;todo "close" que cierra la conexi&oacute;n con la base de datos
     */
    public void close() {
        try {
            // Requires a prior successful open. Otherwise connection is null and this throws.
            connection.close();
        } catch (SQLException ex) {
            Logger.getLogger(MyConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
