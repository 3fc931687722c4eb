/*
 * Wraps a single JDBC connection to MySQL built from a DataBase object. The constructor copies its
 * url, name, user and password, and open connects with them and stores the connection. hazQuery
 * and hazSelect run SQL text on the stored connection, so open must succeed before either is
 * called. Calling open again replaces the stored connection without closing the previous one.
 */
package org.RenriTra.DataBase.MyConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import mx.solmefen.blastermanager.Config.DataBase;

public class MyConnection {

    private Connection connection;           // variable to hold last opened connection
    private String url;
    private String dbName;
    private String userName;
    private String password;

    public MyConnection(DataBase base){
        this.url = base.getUrl();
        this.dbName = base.getNombre();
        this.password = base.getPassword();
        this.userName = base.getUsuario();
    }
    
    /**
     * The pathname argument is not read. Settings come from the constructor. Returns
     * false on failure.
     */
    public boolean open(String pathname) {
        try {
            // Loads the MySQL Connector/J driver by name; if that class is missing, the exception
            // is caught below and open returns false.
            Class.forName("com.mysql.cj.jdbc.Driver");
            // The database name is appended to url with no separator, so url must end where the
            // name begins.
            connection = DriverManager.getConnection(this.url + this.dbName,this.userName,this.password);
            return (true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return (false);
    }

    public boolean hazQuery(String Query) {
        // Try-with-resources closes the statement after execute; true only means no exception was
        // thrown, since the boolean that execute returns is ignored.
        try (Statement statement = this.connection.createStatement()) {
            statement.execute(Query);
            return (true);
        } catch (SQLException exi) {
            exi.printStackTrace();
            return (false);
        } catch (Exception ex) {
            ex.printStackTrace();
            return (false);
        }
    }

    /**
     * Returns null on an SQL error. The statement closes when the caller closes the returned
     * ResultSet.
     */
    public ResultSet hazSelect(String Query) {
        try {
            Statement statement = this.connection.createStatement();
            // The statement can't be in try-with-resources here, because closing it would also
            // close the ResultSet being returned, so closeOnCompletion closes it when the caller
            // closes that ResultSet.
            statement.closeOnCompletion();
            return (statement.executeQuery(Query));
        } catch (SQLException ex) {
            Logger.getLogger(MyConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
        return (null);
    }

    /**
     * Only meaningful after a successful open.
     */
    public void close() {
        try {
            this.connection.close();
        } catch (SQLException ex) {
            Logger.getLogger(MyConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
