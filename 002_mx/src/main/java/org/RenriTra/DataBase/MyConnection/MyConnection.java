/*
 * Wraps one JDBC connection to a MySQL database. The DataBase constructor copies the url, database
 * name, user and password, and open() joins the url and database name into the JDBC URL to
 * connect. The query methods then run SQL over that connection, so open() must have succeeded
 * before any of them, or close(), is called. Conecta reads another database's credentials from
 * tbl_bases over the current connection and replaces the fields, so a later open() connects to
 * that database.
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
    
    public MyConnection(String pathname) {
        
        System.out.println("Algo estas haciendo mal, porque esto no se deberia llamar");

    }

    public boolean open(String pathname) {
        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
            connection = DriverManager.getConnection(this.url + this.dbName,this.userName,this.password);
            return (true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return (false);
    }

    public void Conecta(int Num) {
        // If no row matches, the four fields keep their current values; a failed query gives null,
        // and the resulting exception is caught and printed below.
        ResultSet rs = hazSelect("select url,base,usuario,password from tbl_bases where id='" + Num + "' limit 1");
        try {
            if (rs.next()) {
                this.url = rs.getString(1);
                this.dbName = rs.getString(2);
                this.userName = rs.getString(3);
                this.password = rs.getString(4);
            }
            rs.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public int Contar_Base() {
        ResultSet rs = hazSelect("SELECT COUNT(id) from tbl_bases");
        int k = 0;
        try {
            // An empty result or a failed query leaves the count at 0.
            if (rs.next()) {
                k = rs.getInt(1);
            }
            rs.close();
        } catch (Exception e) {

            e.printStackTrace();
        }
        return (k);
    }

    public boolean hazQuery(String Query) {
        // try-with-resources closes the statement right after execute, so the method reports only
        // success or failure and never returns rows.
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
            statement.closeOnCompletion();
            return (statement.executeQuery(Query));
        } catch (SQLException ex) {
            Logger.getLogger(MyConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
        return (null);
    }

    public void close() {
        try {
            this.connection.close();
        } catch (SQLException ex) {
            Logger.getLogger(MyConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
