package issi.cellbytehd;

import issi.admin.StringEncrypter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import oracle.jdbc.driver.OracleDriver;

  /**
   * This class provides access to the Data Base
   */
  public class DBConnection { 
 
    /**
     * Connection details are kept exactly as passed in. User and password are decrypted only
     * inside getConnection.
     */
    private String dbUrl;
    private String dbUserName;
    private String dbPassword;
    /**
     * The open connection: getConnection opens it when there is none, desconectar closes it. The
     * transaction, commit and rollback methods all act on it, and while it is null they only log the failure.
     */
    Connection conn = null;
    /**
     * Set all the values of the connection
     * @param url
     * @param user
     * @param password
     */
    public void setConnDetail(String url, String user, String password) {
      // User and password must be passed in encrypted form, since getConnection decrypts them with
      // StringEncrypter before connecting.
      dbUrl = url;
      dbUserName = user;
      dbPassword =  password;      
    }
 
    /**
     * Open the connection with the decrypted credentials, or give the one already open
     * @return connection, null otherwise
     */
    public Connection getConnection() {      
      try {
        StringEncrypter se = new StringEncrypter();
        // A connection is opened only while none is open, so all the calls of a transaction share it.
        if (conn == null || conn.isClosed()) {
          DriverManager.registerDriver(new OracleDriver());
          conn = DriverManager.getConnection(dbUrl, se.decrypt(dbUserName), se.decrypt(dbPassword));                
        }
        if (conn != null){ 
          showMessage("INFO", "Conection to Database's ready...", null);
        }        
        else if (conn == null)
          throw new SQLException("Problem encontred while trying to connect to the database");        
      } 
      catch (SQLException e) {
        showMessage("ERROR", e.getMessage(), e);       
      }     
      catch (NullPointerException e) {
        showMessage("ERROR", e.getMessage(), e);       
      }
      finally{
        // Returning from finally hands back conn even after one of the caught errors.
        return conn;        
      }
      
    }
  
    /**
     * Start a transaction
     */
    public void beginTransaction(){
      showMessage("SQL", "DBConnection.beginTransaction() - Transaction Starting...", null);
      getConnection();
      setAutoCommit(false);
    }
    
    /**
     * End a transaction, set the autocommit in true.
     * @return true only when the commit was executed
     */
    public boolean endTransaction(boolean success){
      showMessage("SQL", "DBConnection.endTransaction() - Transaction Ending...", null);
      String fin;
      if (success)
        fin = commit();
      else
        fin = rollback();
      // Autocommit is turned back on after either outcome, so later statements on this connection
      // commit one by one.
      setAutoCommit(true);
      return "-1".equals(fin);
    }
    
    /**
     * Set the autocommit if is need it
     * @param status
     */
    public void setAutoCommit(boolean status){
      try{ 
        // Only switches when the mode differs, so asking for the current mode changes nothing.
        if (conn.getAutoCommit() != status){
          showMessage("SQL", "DBConnection.setAutoCommit(boolean) - Unable to set autocommit " + (status?"ON":"OFF") + "!", null);
          conn.setAutoCommit(status);
        }
      }catch(Exception e){
        showMessage("ERROR", "DBConnection.setAutoCommit(boolean) - Unable to set autocommit " + (status?"ON":"OFF") + "!", e);
        e.printStackTrace();
        System.out.println();
      }
        
    }    
    
    /**
     * Do an commit
     * @return String "-1" or "-3"
     */
    public String commit(){      
      String comit = "1";
      try { 
        conn.commit(); 
        showMessage("SQL", "DBConnection.commit() - Commit Executed",null);
        comit = "-1";
      } catch (Exception e) {  
        showMessage("SQL", "DBConnection.commit() - Unable to commit transaction!", e);
        e.printStackTrace();
        comit = "-3";
      }  
      // Returns "-1" on success and "-3" on failure. The initial "1" is always overwritten.
      return comit;
    }
    
    /**
     * Do a rollback
     * @return String "-2" or "-3"
     */
    public String rollback(){
    	String roll = "0"; 
      try { 
        conn.rollback(); 
        showMessage("SQL", "DBConnection.rollback() - Rollback Executed",null);
        roll = "-2";
      } catch (Exception e) {
        showMessage("ERROR", "DBConnection.rollback() - Unable to rollback transaction", e);
        e.printStackTrace();
        roll = "-3";
      }  
      // Returns "-2" on success and "-3" on failure, the same failure code that commit uses.
      return roll;
    }
    
    /**
     * Close a Statment
     * @param stmt
     */
    public void closeStmt(Statement stmt){
      try { 
        if (stmt != null)
          stmt.close(); 
      } catch (SQLException ex) { 
        showMessage("ERROR", "DBConnection.closeStmt() - Unable to close statement!",ex);
        ex.printStackTrace();
      }
    }
    
    /**
     * Close a Resultset
     * @param rs
     */
    public void closeRs(ResultSet rs){
      try { 
        if (rs != null)
          rs.close();
      } catch (SQLException ex) {
        showMessage("ERROR", "DBConnection.closeRs() - Unable to close resultset", ex);
        ex.printStackTrace();        
      }
    }
            
    /**
     * Disconnect the connection
     */
    public void desconectar() {
      // Closes the connection. The next getConnection call opens a fresh one.
      try { 
        if (conn != null)
          conn.close(); 
      } catch (SQLException ex) { 
        showMessage("ERROR", "DBConnection.desconectar() - Unable to close connection!", ex);
      }
      conn = null;
      showMessage("INFO", "Conntion to Database's null...", null);
    }
        
    public void showMessage(String type, String msg, Exception ex){
      DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"); 
      Calendar cal = Calendar.getInstance();
      if (ex != null){
        msg = msg + "\n" + ex;
      }
      
      // Each line reads "TYPE [dd/MM/yyyy HH:mm:ss] message", with the exception's toString on the
      // following line when one is given.
      System.out.println(type + " ["+ dateFormat.format(cal.getTime()) + "] " + msg);      
    }
  }
