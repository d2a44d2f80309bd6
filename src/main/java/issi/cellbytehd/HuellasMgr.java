/*
 * Stores and reads fingerprint templates through a shared DBConnection. The two writers each begin
 * a transaction, lock the target table exclusively, run their statements on the connection that
 * getConnection keeps open, and report success only when endTransaction commits. getHuella reads
 * one template for a numeric user id and type. The two getAll methods run a query given by the
 * caller and flatten every row into one Hashtable keyed by a letter plus the row index. A
 * DBConnection must be set before any method runs, since each one dereferences conMgr.
 */
package issi.cellbytehd;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

public class HuellasMgr {
	/**
	 * The connection manager whose single open connection and transaction state every method here
	 * uses; nothing here opens it for good or closes it, so the caller owns its lifetime.
	 */
	private DBConnection conMgr;

	public HuellasMgr(DBConnection value) {
		conMgr = value;
	}

	public void setConnection(DBConnection value ) {
		conMgr = value;
	}
  
	/**
	 * Leaves conMgr null, so setConnection must be called before any other method.
	 */
	public HuellasMgr() {
	  
	}

	/**
	 * Returns true only when the insert ran and endTransaction committed it. Any exception rolls
	 * back and returns false.
	 */
	public boolean add(ByteArrayInputStream datosHuella,int tamanioHuella,String userId, String tipo, String savingUser) {
		conMgr.showMessage("INFO", "HuellasMgr.add(ByteArrayInputStream datosHuella, int tamanioHuella, String userId, String tipo) - ===================================", null);
		PreparedStatement pstmt=null;		
		String sql="";
		boolean flag = false;
		
		try {
			// Turns autocommit off so the lock and the insert below commit or roll back together.
			conMgr.beginTransaction();
			
			conMgr.showMessage("INFO", "HuellasMgr.add(ByteArrayInputStream datosHuella, int tamanioHuella, String userId, String tipo) - Locking table...", null);
			// The exclusive lock is held until endTransaction commits or rolls back, so concurrent
			// writers to this table wait their turn.
			sql = "LOCK TABLE tbl_adm_hd IN EXCLUSIVE MODE";			
			pstmt = conMgr.getConnection().prepareStatement(sql);
			pstmt.execute();     
     
			conMgr.showMessage("SQL", "HuellasMgr.add(ByteArrayInputStream datosHuella, int tamanioHuella, String userId, String tipo) - Inserting FingerPrint...", null);			
			sql = "insert into tbl_adm_hd (user_id, huella, tipo, usuario_creacion) values (?, ?, ?, ?)";			
			// The lock statement is closed here before the variable is reused, because the finally
			// block closes only the last statement assigned.
			conMgr.closeStmt(pstmt);
			pstmt = conMgr.getConnection().prepareStatement(sql);
			// userId must parse as a decimal number; a value like "12a" throws
			// NumberFormatException, which the catch turns into a rollback and a false result.
			pstmt.setBigDecimal(1, new BigDecimal(userId));
			// Binds tamanioHuella bytes read from the stream as the template column.
			pstmt.setBinaryStream(2,datosHuella,tamanioHuella);
			pstmt.setString(3,tipo);
			pstmt.setString(4,savingUser);
			pstmt.executeUpdate();
			flag = conMgr.endTransaction(true);
		} 
		catch (Exception e) 
		{
			conMgr.showMessage("ERROR", "HuellasMgr.add(ByteArrayInputStream datosHuella, int tamanioHuella, String userId, String tipo)- Unable to execute - \n " + sql, e);
			conMgr.endTransaction(false);
			e.printStackTrace();
			flag = false;
		} 
		finally 
		{
			conMgr.closeStmt(pstmt);
		}
		conMgr.showMessage("INFO", "HuellasMgr.add(ByteArrayInputStream datosHuella, int tamanioHuella, String userId, String tipo) - ===================================", null);
		return flag;
	}
  
	/**
	 * Replaces the temporary template for one session and type. Under an exclusive lock it deletes
	 * any earlier row for that pair and inserts the new one in the same transaction, so a failure
	 * undoes the delete too. Returns true only when the commit succeeds; any exception rolls back
	 * and returns false.
	 */
	public boolean addTmpHD(ByteArrayInputStream datosHuella,int tamanioHuella,String sessionId, String tipo) {
		conMgr.showMessage("INFO", "HuellasMgr.addTmpHD(ByteArrayInputStream datosHuella, int tamanioHuella, String sessionId, String tipo) - ===================================", null);
		PreparedStatement pstmt=null;		
		String sql="";
		boolean flag = false;
		
		try {
			conMgr.beginTransaction();
			System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> TIPO ="+tipo);
			conMgr.showMessage("SQL", "HuellasMgr.addTmpHD(ByteArrayInputStream datosHuella, int tamanioHuella, String sessionId, String tipo) - Locking table...", null);
			sql = "LOCK TABLE tbl_adm_hd_tmp IN EXCLUSIVE MODE";			
			pstmt = conMgr.getConnection().prepareStatement(sql);
			pstmt.execute();     
     
			//Delete the previous FingerPrint of this SESSIONID and type in the temporal table
			conMgr.showMessage("INFO", "BEGIN: Delecting previous FINGERPRINT from this SESSIONID ", null);
			sql = "delete from tbl_adm_hd_tmp where session_id = ? and tipo = ?";
			conMgr.closeStmt(pstmt);
			pstmt = conMgr.getConnection().prepareStatement(sql);
			pstmt.setString(1, sessionId);
			pstmt.setString(2, tipo);
			// Deleting zero rows is the normal case for a first capture in a session.
			pstmt.executeUpdate();
			conMgr.showMessage("INFO", "END: Delecting previous FINGERPRINT from this SESSIONID", null);
			           
			conMgr.showMessage("INFO", "HuellasMgr.addTmpHD(ByteArrayInputStream datosHuella, int tamanioHuella, String sessionId, String tipo) - Inserting FingerPrint...", null);			
			sql = "insert into tbl_adm_hd_tmp (session_id, huella, tipo) values (?, ?, ?)";			
			conMgr.closeStmt(pstmt);
			pstmt = conMgr.getConnection().prepareStatement(sql);
			pstmt.setString(1, sessionId);
			pstmt.setBinaryStream(2,datosHuella,tamanioHuella);
			pstmt.setString(3, tipo);
			pstmt.executeUpdate();
			flag = conMgr.endTransaction(true);
		} 
		catch (Exception e) 
		{
			conMgr.showMessage("ERROR", "HuellasMgr.addTmpHD(ByteArrayInputStream datosHuella, int tamanioHuella, String sessionId, String tipo) - Unable to execute - \n " + sql, e);
			conMgr.endTransaction(false);
			e.printStackTrace();
			flag = false;
		} 
		finally 
		{
			conMgr.closeStmt(pstmt);
		}
		conMgr.showMessage("INFO", "HuellasMgr.addTmpHD(ByteArrayInputStream datosHuella, int tamanioHuella, String sessionId, String tipo) - ===================================", null);
		return flag;
	}

	/**
	 * Returns the template bytes of the first matching row, or null when no row matches or any
	 * step fails. The read runs inside a transaction that is committed afterwards, which also
	 * turns autocommit back on.
	 */
	public byte[] getHuella(String userId, String tipo) {
		PreparedStatement pstmt=null;    
    ResultSet rs = null;
    String sql="";
		byte[] templateBuffer = null;
    
		conMgr.showMessage("INFO","HuellasMgr.getHuella(String userId, String tipo) - =================================== BEGIN ", null);
		
    try {
      conMgr.beginTransaction();
      
      conMgr.showMessage("INFO","HuellasMgr.getHuella(String userId, String tipo)  - Getting the FingerPrint...", null);      
      pstmt = conMgr.getConnection().prepareStatement("select huella from tbl_adm_hd where user_id = ? and tipo = ?");
      pstmt.setBigDecimal(1,new BigDecimal(userId));
      pstmt.setString(2,tipo);
      rs = pstmt.executeQuery();
      // Only the first row is read; further matches for the same user and type are ignored.
      if (rs.next()){
        templateBuffer = rs.getBytes("huella");
      }    
			conMgr.endTransaction(true);
		} 
    catch (Exception e) 
    {
			// sql stays empty in this method, so the log line carries only the exception text.
			conMgr.showMessage("ERROR", "HuellasMgr.getHuella(String userId, String tipo) - Unable to execute - \n " + sql, e);
			conMgr.endTransaction(false);
			e.printStackTrace();
		} 
    finally 
    {
      conMgr.closeRs(rs);      
      conMgr.closeStmt(pstmt);
		}   
    conMgr.showMessage("INFO","HuellasMgr.getHuella(String userId, String tipo) - =================================== END", null);
    return templateBuffer;
	}
  
	/**
	 * Runs qry as given, so it must select user_id, huella, user_name, cedula, fn, edad and sexo.
	 * For row i the table holds Hi (template), Ni, Ii, Ci, Fi, Ei and Si; two rows give keys H0 to
	 * S1 and size 14. Hashtable rejects null values, so a null column or a missing one stops the
	 * loop with an exception and the entries put so far are returned.
	 */
	public Hashtable getAllHuella(String qry){  
    Statement stmt = null;
    ResultSet rs = null;
    Hashtable<String, Object> iHuella = new Hashtable<>();
    int i=0;
    conMgr.showMessage("INFO","HuellasMgr.getAllHuella(String qry) - =================================== BEGIN", null);
    
    conMgr.showMessage("INFO","THEBRAIN BEGINS....",null);
    try {
      
      stmt = conMgr.getConnection().createStatement();
      
      conMgr.showMessage("INFO","HuellasMgr.getAllHuella(String qry)  - Querying the FingerPrints...",null);
      rs = stmt.executeQuery(qry);
      while (rs.next()){
          String userId = rs.getString("user_id");
          byte[] templateBuffer = rs.getBytes("huella");
          String nombre=rs.getString("user_name");
          iHuella.put("H"+i,templateBuffer);
          iHuella.put("N"+i,nombre);
          iHuella.put("I"+i,userId);
          iHuella.put("C"+i,rs.getString("cedula"));
          iHuella.put("F"+i,rs.getString("fn"));
          iHuella.put("E"+i,rs.getString("edad"));
          iHuella.put("S"+i,rs.getString("sexo"));
          i++;
      } 
    } 
    catch (Exception e) 
    {
      conMgr.showMessage("ERROR", "HuellasMgr.getAllHuella(String qry) - Unable to execute - " + qry, e);
      // Rolls back on the shared connection after a failure, although this method began no
      // transaction itself.
      conMgr.endTransaction(false);
      e.printStackTrace();
    } 
    finally 
    {
      conMgr.closeRs(rs);      
      conMgr.closeStmt(stmt);      
    }
    conMgr.showMessage("INFO","HuellasMgr.getAllHuella(String qry) - =================================== END = " + iHuella.size(), null);
    return iHuella;
	}
  
  /**
   * Works like getAllHuella but reads only user_id, huella and user_name, giving three keys per
   * row; three rows give H0 to I2 and size 9, and an empty result gives an empty table.
   */
  public Hashtable getAllUsrHuella(String qry){
    
    Statement stmt = null;
    ResultSet rs = null;
    Hashtable<String, Object> iHuella = new Hashtable<>();
    int i=0;
    conMgr.showMessage("INFO","HuellasMgr.getAllUsrHuella(String qry) - =================================== BEGIN", null);
    
    try {
      // The table was just created, so clearing it has no effect.
      iHuella.clear();
      stmt = conMgr.getConnection().createStatement();
      
      conMgr.showMessage("INFO","HuellasMgr.getAllUsrHuella(String qry)  - Checking the FingerPrint...", null);
      rs = stmt.executeQuery(qry);
      while (rs.next()){
          String userId = rs.getString("user_id");
          byte[] templateBuffer = rs.getBytes("huella");
          String nombre=rs.getString("user_name");
          iHuella.put("H"+i,templateBuffer);
          iHuella.put("N"+i,nombre);
          iHuella.put("I"+i,userId);
          i++;
      } 
    } 
    catch (Exception e) 
    {
      conMgr.showMessage("ERROR", "HuellasMgr.getAllUsrHuella(String qry) - Unable to execute - " + qry, e);
      conMgr.endTransaction(false);
      e.printStackTrace();
    } 
    finally 
    {
      conMgr.closeRs(rs);      
      conMgr.closeStmt(stmt);      
    }
    conMgr.showMessage("INFO","HuellasMgr.getAllUsrHuella(String qry) - =================================== END", null);
    return iHuella;
  }  
}
