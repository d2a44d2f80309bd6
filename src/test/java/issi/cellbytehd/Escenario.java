package issi.cellbytehd;

import static org.junit.Assert.fail;

import issi.admin.StringEncrypter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import navegador.Pagina;

import org.junit.After;
import org.junit.Before;

import com.digitalpersona.onetouch.DPFPDataPurpose;
import com.digitalpersona.onetouch.DPFPGlobal;
import com.digitalpersona.onetouch.DPFPSample;
import com.digitalpersona.onetouch.processing.DPFPEnrollment;

/**
 * What the tests share: a Derby database in memory that asks for user and password, made from the
 * schema file; the reader's folder fed with fingerprint images made here; the applet opened in the
 * page host, with its buttons, text and dialogs.
 */
public abstract class Escenario {
	static final String URL = "jdbc:derby:memory:huellas", USUARIO = "huellas", CLAVE = "secreto";
	static final String ADM = "select user_id, huella, 'Ana' as user_name, '8-123-456' as cedula,"
			+ " '01/02/1980' as fn, '46' as edad, 'F' as sexo from tbl_adm_hd where tipo = 'ADM'";
	static final String USR = "select user_id, huella, usuario_creacion as user_name from tbl_adm_hd where tipo = 'USR'";
	static Connection db;
	File lector;
	CapturaHuella applet;
	private int toques;

	static {
		System.setProperty("derby.connection.requireAuthentication", "true");
		System.setProperty("derby.authentication.provider", "BUILTIN");
		System.setProperty("derby.user." + USUARIO, CLAVE);
		System.setProperty("derby.stream.error.file", "target/derby.log");
		try {
			db = DriverManager.getConnection(URL + ";create=true", USUARIO, CLAVE);
			String esquema = new Scanner(Escenario.class.getResourceAsStream("/huellas.sql"), "UTF-8").useDelimiter("\\A").next();
			for (String sql : esquema.replaceAll("--.*", "").split(";"))
				if (!sql.trim().isEmpty())
					db.createStatement().execute(sql);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Before
	public void preparar() throws Exception {
		db.createStatement().execute("delete from tbl_adm_hd");
		db.createStatement().execute("delete from tbl_adm_hd_tmp");
		Pagina.scripts.clear();
		lector = Files.createTempDirectory("lector").toFile();
		System.setProperty("lector.huellas", lector.getPath());
	}

	@After
	public void cerrar() throws Exception {
		if (applet != null) {
			applet.stop();
			SwingUtilities.getWindowAncestor(applet).dispose();
		}
	}

	static DBConnection conexion(String usuario, String clave) {
		DBConnection conexion = new DBConnection();
		StringEncrypter se = new StringEncrypter();
		conexion.setConnDetail(URL, se.encrypt(usuario), se.encrypt(clave));
		return conexion;
	}

	/** Opens the applet in the page host with the database's parameters and the given name=value ones. */
	CapturaHuella abrir(String... parametros) throws Exception {
		Map<String, String> mapa = Pagina.parametros(parametros);
		StringEncrypter se = new StringEncrypter();
		mapa.put("dbUrl", URL);
		mapa.put("dbUserName", se.encrypt(USUARIO));
		mapa.put("dbPassword", se.encrypt(CLAVE));
		applet = Pagina.abrir(mapa);
		esperar(() -> texto().contains("Conectado"));
		return applet;
	}

	/** A finger's ridges, rings around a centre of its own; each touch adds its own noise. */
	static BufferedImage huella(int dedo, int toque) {
		Random forma = new Random(dedo), ruido = new Random(toque * 31 + dedo);
		double cx = forma.nextInt(64), cy = forma.nextInt(64), periodo = 12 + forma.nextInt(10);
		BufferedImage imagen = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++) {
				double gris = 128 + 100 * Math.sin(2 * Math.PI * Math.hypot(x - cx, y - cy) / periodo) + ruido.nextGaussian() * 20;
				imagen.setRGB(x, y, (int) Math.max(0, Math.min(255, gris)) * 0x10101);
			}
		return imagen;
	}

	/** The serialized template of four touches of the finger, as the reader's enrolment makes it. */
	static byte[] plantilla(int dedo) throws Exception {
		DPFPEnrollment enrolamiento = DPFPGlobal.getEnrollmentFactory().createEnrollment();
		for (int toque = 0; toque < 4; toque++)
			enrolamiento.addFeatures(DPFPGlobal.getFeatureExtractionFactory().createFeatureExtraction()
					.createFeatureSet(new DPFPSample(huella(dedo, toque)), DPFPDataPurpose.DATA_PURPOSE_ENROLLMENT));
		return enrolamiento.getTemplate().serialize();
	}

	static void guardar(String userId, String tipo, int dedo) throws Exception {
		byte[] datos = plantilla(dedo);
		new HuellasMgr(conexion(USUARIO, CLAVE)).add(new ByteArrayInputStream(datos), datos.length, userId, tipo, "prueba");
	}

	static int filas(String sql) throws Exception {
		try (ResultSet rs = db.createStatement().executeQuery("select count(*) from " + sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/** Puts the image on the reader and waits until the applet has taken it. */
	void tocar(BufferedImage imagen) throws Exception {
		File archivo = new File(lector, "toque" + toques++ + ".png");
		ImageIO.write(imagen, "png", archivo);
		esperar(() -> !archivo.exists());
		Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> { });
	}

	void tocar(int dedo, int... toques) throws Exception {
		for (int toque : toques)
			tocar(huella(dedo, toque));
	}

	String texto() {
		return buscar(applet, JTextArea.class, null).getText();
	}

	JButton boton(String texto) {
		return buscar(applet, JButton.class, texto);
	}

	/** Clicks the button as a user does, without waiting for the dialogs that it opens. */
	void pulsar(String texto) {
		SwingUtilities.invokeLater(boton(texto)::doClick);
	}

	/** Waits for the dialog, answers it with the value (an option's text or index) and gives its message. */
	static String responder(Object valor) throws Exception {
		JOptionPane[] panel = new JOptionPane[1];
		esperar(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					panel[0] = buscar(w, JOptionPane.class, null);
			return panel[0] != null;
		});
		Object mensaje = panel[0].getMessage();
		SwingUtilities.invokeAndWait(() -> panel[0].setValue(valor));
		SwingUtilities.invokeAndWait(() -> { });
		return mensaje instanceof JLabel ? ((JLabel) mensaje).getText() : String.valueOf(mensaje);
	}

	static <T extends Component> T buscar(Container contenedor, Class<T> tipo, String texto) {
		for (Component c : contenedor.getComponents()) {
			if (tipo.isInstance(c) && (texto == null || texto.equals(((AbstractButton) c).getText())))
				return tipo.cast(c);
			T hallado = c instanceof Container ? buscar((Container) c, tipo, texto) : null;
			if (hallado != null)
				return hallado;
		}
		return null;
	}

	static void esperar(Callable<Boolean> condicion) throws Exception {
		for (long fin = System.currentTimeMillis() + 10000; !condicion.call(); Thread.sleep(20))
			if (System.currentTimeMillis() > fin)
				fail("no llegó a cumplirse a tiempo");
	}
}
