/*
 * Checks the database access of HuellasMgr and DBConnection on Escenario's Derby database, which
 * refuses wrong credentials, so each call that works also shows that the encrypted user and
 * password were decrypted. The short byte arrays HUELLA and OTRA are stored and read back byte for
 * byte.
 */
package issi.cellbytehd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;

import org.junit.Test;

/** The database access, through DBConnection with encrypted credentials on a database that checks them. */
public class HuellasMgrTest extends Escenario {
	static final byte[] HUELLA = { 1, 2, 3 }, OTRA = { 4, 5 };
	/**
	 * A field, so each test gets a manager on a connection of its own.
	 */
	HuellasMgr hm = new HuellasMgr(conexion(USUARIO, CLAVE));

	@Test
	public void guardaYLeeUnaHuella() {
		assertTrue(hm.add(new ByteArrayInputStream(HUELLA), HUELLA.length, "5", "USR", "ana"));
		assertArrayEquals(HUELLA, hm.getHuella("5", "USR"));
		assertNull(hm.getHuella("5", "ADM"));
	}

	@Test
	public void addTmpHDDejaUnaHuellaPorSesionYTipo() throws Exception {
		hm.addTmpHD(new ByteArrayInputStream(HUELLA), HUELLA.length, "s1", "USR");
		hm.addTmpHD(new ByteArrayInputStream(HUELLA), HUELLA.length, "s1", "ADM");
		// A second USR fingerprint for session s1 replaces the first, while the ADM one of the
		// same session stays; a null stream returns false and leaves the row as it was.
		assertTrue(hm.addTmpHD(new ByteArrayInputStream(OTRA), OTRA.length, "s1", "USR"));
		ResultSet rs = db.createStatement().executeQuery("select huella from tbl_adm_hd_tmp where tipo = 'USR'");
		assertTrue(rs.next());
		assertArrayEquals(OTRA, rs.getBytes(1));
		assertFalse(rs.next());
		assertEquals(1, filas("tbl_adm_hd_tmp where tipo = 'ADM'"));
		assertFalse(new HuellasMgr(conexion(USUARIO, CLAVE)).addTmpHD(null, 0, "s1", "USR"));
		assertEquals(1, filas("tbl_adm_hd_tmp where tipo = 'USR'"));
	}

	@Test
	public void getAllHuellaYGetAllUsrHuella() {
		hm.add(new ByteArrayInputStream(HUELLA), HUELLA.length, "5", "ADM", "ana");
		hm.add(new ByteArrayInputStream(OTRA), OTRA.length, "6", "ADM", null);
		Hashtable todas = hm.getAllHuella(ADM);
		// Two rows of seven columns give 14 entries, keyed by a letter and a row number.
		assertEquals(14, todas.size());
		assertEquals("8-123-456", todas.get("C1"));
		assertEquals("F", todas.get("S1"));
		// Ordered by user_id, row 0 gives three entries and row 1, whose usuario_creacion is null,
		// only its fingerprint as H1.
		Hashtable hastaElNulo = hm.getAllUsrHuella(USR.replace("USR", "ADM") + " order by user_id");
		assertEquals(4, hastaElNulo.size());
		assertArrayEquals(OTRA, (byte[]) hastaElNulo.get("H1"));
	}

	@Test
	public void commitYRollbackSobreUnaConexion() throws Exception {
		DBConnection conexion = conexion(USUARIO, CLAVE);
		// Before any connection or transaction, commit and rollback both give -3.
		assertEquals("-3", conexion.commit());
		assertEquals("-3", conexion.rollback());
		Connection abierta = conexion.getConnection();
		assertTrue(new HuellasMgr(conexion).add(new ByteArrayInputStream(HUELLA), HUELLA.length, "5", "USR", "ana"));
		// add reuses the connection it was given rather than opening another.
		assertSame(abierta, conexion.getConnection());
		conexion.beginTransaction();
		assertEquals("-1", conexion.commit());
		assertEquals("-2", conexion.rollback());
		conexion.desconectar();
		assertTrue(abierta.isClosed());
	}

	@Test
	public void credencialesQueNoSonLasDeLaBase() {
		// A wrong password, or a user and password not in encrypted form, give a null connection
		// and a failed add instead of an exception.
		assertNull(conexion(USUARIO, "otra").getConnection());
		DBConnection sinCifrar = new DBConnection();
		sinCifrar.setConnDetail(URL, USUARIO, CLAVE);
		assertNull(sinCifrar.getConnection());
		assertFalse(new HuellasMgr(sinCifrar).add(new ByteArrayInputStream(HUELLA), HUELLA.length, "5", "USR", "ana"));
	}
}
