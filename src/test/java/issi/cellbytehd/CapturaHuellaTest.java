/*
 * Drives the applet through the page host for each of its jobs: showing its parameters, reading
 * the reader, enrolling, identifying, keeping a temporary fingerprint, verifying one person, and
 * the calls a page makes on it. Each test opens it with abrir, feeds image files to the reader
 * folder with tocar, clicks with pulsar and answers the dialog that follows with responder. It
 * then checks the text area, the database rows or the scripts that Pagina recorded. Escenario
 * empties both tables, the script list and a fresh reader folder before each test and stops the
 * applet after it, so tests that reopen the applet call cerrar first.
 */
package issi.cellbytehd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import navegador.Pagina;

import org.junit.Test;

import com.digitalpersona.onetouch.DPFPGlobal;
import com.digitalpersona.onetouch.DPFPTemplate;

/** The applet's jobs, each from its start in the page host. */
public class CapturaHuellaTest extends Escenario {

	@Test
	public void abrirMuestraLosParametrosYEnciendeElLector() throws Exception {
		// System.out is swapped only around abrir, so the parameters printed while opening can be
		// searched; the finally puts it back even when the wait in abrir fails.
		PrintStream salida = System.out;
		ByteArrayOutputStream copia = new ByteArrayOutputStream();
		System.setOut(new PrintStream(copia, true));
		try {
			abrir("debugMode=1", "userId=7");
		} finally {
			System.setOut(salida);
		}
		assertTrue(copia.toString().contains("USERID = 7"));
		assertTrue(copia.toString().contains("DBPASSWORD = ********"));
		assertTrue(texto().contains("Por favor apoye un dedo sobre el lector"));
		// After stop the reader folder must no longer be emptied: an image written then is still
		// there 500 ms later, five times the capture's 100 ms pause.
		applet.stop();
		assertTrue(texto().contains("No se está usando el Lector de Huella Dactilar"));
		File archivo = new File(lector, "tarde.png");
		ImageIO.write(huella(1, 0), "png", archivo);
		Thread.sleep(500);
		assertTrue(archivo.exists());
	}

	@Test
	public void leerElLector() throws Exception {
		abrir("userId=7", "mode=add");
		// One touch in add mode leaves three of the four enrolment samples still needed.
		tocar(1, 0);
		assertTrue(texto().contains("El dedo ha sido colocado sobre el Lector de Huella\nLa Huella Digital ha sido Capturada"));
		assertTrue(texto().contains("Muestra de Huellas Necesarias para Guardar Template 3"));
		assertTrue(texto().contains("El dedo ha sido quitado del Lector de Huella"));
		assertNotNull(buscar(applet, JLabel.class, null).getIcon());
		// An all-black image has every cell at grey 0, so its contrast of 0 is under the minimum
		// of 32 and the sample is refused; the count must stay at 3.
		tocar(new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_GRAY));
		assertFalse(texto().contains("Template 2"));
		Files.write(new File(lector, "nota.txt").toPath(), "hola".getBytes());
		esperar(() -> texto().contains("Error: nota.txt no es una imagen"));
		// The folder can be deleted only because it is empty, the capture having already removed
		// nota.txt; the missing folder is then reported as a disconnected reader.
		assertTrue(lector.delete());
		esperar(() -> texto().contains("El Sensor de Huella Digital esta Desactivado o no Conectado"));
	}

	@Test
	public void enrolar() throws Exception {
		abrir("userId=7", "mode=add", "tipo=ADM", "savingUser=ana", "sqlGetAll=" + ADM);
		// Touches 0 to 3 of finger 1 complete the enrolment, which enables Guardar; the row must
		// carry tipo and savingUser.
		tocar(1, 0, 1, 2, 3);
		assertTrue(boton("Guardar").isEnabled());
		pulsar("Guardar");
		assertTrue(responder(JOptionPane.OK_OPTION).contains("se guardó satisfactoriamente"));
		assertEquals(1, filas("tbl_adm_hd where user_id = 7 and tipo = 'ADM' and usuario_creacion = 'ana'"));
	}

	@Test
	public void enrolarUnaHuellaYaGuardadaDiceDeQuienEs() throws Exception {
		guardar("5", "ADM", 1);
		abrir("userId=7", "mode=add", "tipo=ADM", "savingUser=ana", "sqlGetAll=" + ADM);
		// Touches 4 to 7 are finger 1 again with new noise, so they match user 5's stored
		// template; the notice names that owner with the other columns of the ADM query, and
		// nothing is saved.
		tocar(1, 4, 5, 6, 7);
		pulsar("Guardar");
		String aviso = responder(JOptionPane.OK_OPTION);
		assertTrue(aviso, aviso.contains("Ana (5)") && aviso.contains("8-123-456, 01/02/1980, 46, F"));
		assertEquals(1, filas("tbl_adm_hd"));
		assertFalse(boton("Guardar").isEnabled());
	}

	@Test
	public void enrolarConUserIdQueNoEsNumeroNoGuarda() throws Exception {
		// A userId that is not a number must give the failure notice and no row.
		abrir("userId=siete", "mode=add", "tipo=USR", "sqlGetAll=" + USR);
		tocar(1, 0, 1, 2, 3);
		pulsar("Guardar");
		assertTrue(responder(JOptionPane.OK_OPTION).contains("no pudo ser guardada"));
		assertEquals(0, filas("tbl_adm_hd"));
	}

	@Test
	public void plantillaFallidaEmpiezaDeNuevo() throws Exception {
		abrir("userId=7", "mode=add");
		// Four different fingers give a majority template that not every touch matches, so
		// enrolment fails.
		tocar(1, 0);
		tocar(2, 0);
		tocar(3, 0);
		tocar(4, 0);
		assertTrue(responder(JOptionPane.OK_OPTION).contains("no pudo ser creada, Repita el Proceso"));
		// Two prompts split the text into three parts: the first prompt and the one after the
		// restart.
		esperar(() -> texto().split("Por favor apoye un dedo").length == 3);
		// One touch after the restart leaves 3 needed, which shows the failed samples were
		// dropped.
		tocar(1, 1);
		String despues = texto().substring(texto().lastIndexOf("Por favor apoye un dedo"));
		assertTrue(despues.contains("Template 3") && !despues.contains("Template 2"));
	}

	@Test
	public void identificar() throws Exception {
		guardar("5", "ADM", 1);
		abrir("check=check", "tipo=ADM", "sqlGetAll=" + ADM, "showAlertIfVerified=1",
				"msgToBeShown=BienvenidoCCRRpase", "setWindowLocationScript=irA");
		tocar(1, 4);
		pulsar("Verificar");
		// msgToBeShown has its CCRR turned into a line break.
		assertEquals("Bienvenido\npase", responder(JOptionPane.OK_OPTION));
		esperar(() -> !Pagina.scripts.isEmpty());
		assertEquals("javascript:irA() pacId=5 respuesta=", Pagina.scripts.get(0));
		assertEquals("5", applet.getPacId());
		cerrar();
		// Without showAlertIfVerified no dialog is answered; the new applet must still report
		// pacId 5 from the first identification.
		abrir("check=check", "tipo=ADM", "sqlGetAll=" + ADM);
		tocar(1, 5);
		pulsar("Verificar");
		esperar(() -> texto().contains("No se está usando el Lector de Huella Dactilar"));
		assertEquals("5", applet.getPacId());
	}

	@Test
	public void identificarSinCoincidenciaPregunta() throws Exception {
		guardar("5", "ADM", 1);
		abrir("check=check", "sqlGetAll=" + ADM, "killTheWindowScript=cerrarVentana");
		// Finger 2 does not match the stored finger 1, so the applet asks whether to save it.
		tocar(2, 0);
		pulsar("Verificar");
		assertTrue(responder("Si").contains("¿Quiere Guardarla?"));
		esperar(() -> texto().contains("Por favor necesitamos 4 muestras de un solo dedo."));
		tocar(2, 1);
		pulsar("Verificar");
		responder("Re-Intentar");
		esperar(() -> texto().contains("Estas reintentando..."));
		// After the retry one touch leaves 3 needed, as the enrolment starts over.
		tocar(2, 2);
		String despues = texto().substring(texto().lastIndexOf("Estas reintentando..."));
		assertTrue(despues.contains("Template 3") && !despues.contains("Template 2"));
		pulsar("Verificar");
		responder("No");
		// Answering No runs killTheWindowScript with no pacId.
		esperar(() -> Pagina.scripts.contains("javascript:cerrarVentana() pacId=null respuesta="));
	}

	@Test
	public void huellaTemporal() throws Exception {
		guardar("5", "USR", 2);
		abrir("sessionId=s1", "tipo=USR", "sqlGetAll=" + USR, "setWindowLocationScript=irA");
		// With a sessionId and no mode, four touches are enough, with no button pressed; the
		// temporary row must hold exactly the template that plantilla builds from the same
		// touches.
		tocar(1, 0, 1, 2, 3);
		esperar(() -> !Pagina.scripts.isEmpty());
		assertEquals("javascript:irA() pacId=0 respuesta=", Pagina.scripts.get(0));
		ResultSet rs = db.createStatement().executeQuery("select huella from tbl_adm_hd_tmp where session_id = 's1' and tipo = 'USR'");
		assertTrue(rs.next());
		assertArrayEquals(plantilla(1), rs.getBytes(1));
	}

	@Test
	public void verificarPersona() throws Exception {
		guardar("5", "USR", 1);
		abrir("userId=5", "userName=Ana", "mode=ver", "tipo=USR", "redirUrl=ficha?id=");
		tocar(1, 4, 5, 6, 7);
		pulsar("Verificar");
		assertTrue(responder(JOptionPane.OK_OPTION).contains("coincide a la de \n<<Ana>>"));
		// redirUrl gets the verified userId appended and is opened through abrir_ventana.
		esperar(() -> Pagina.scripts.contains("abrir_ventana('ficha?id=5')"));
		assertEquals("verified", applet.getRespuesta());
	}

	@Test
	public void verificarOtraHuellaOUnaQueNoEsta() throws Exception {
		guardar("5", "USR", 1);
		abrir("userId=5", "mode=ver", "tipo=USR");
		// Another finger against user 5 gives notVerified; user 6 has no stored fingerprint at
		// all.
		tocar(2, 0, 1, 2, 3);
		pulsar("Verificar");
		assertTrue(responder(JOptionPane.OK_OPTION).contains("Esta huella no corresponde a nadie"));
		assertEquals("notVerified", applet.getRespuesta());
		cerrar();
		abrir("userId=6", "mode=ver", "tipo=USR");
		tocar(1, 0, 1, 2, 3);
		pulsar("Verificar");
		assertEquals("La Huella es nulla", responder(JOptionPane.OK_OPTION));
	}

	@Test
	public void llamadasDeLaPagina() throws Exception {
		abrir();
		List<Object> cambios = new ArrayList<Object>();
		// setTemplate must fire one change of TEMPLATE_PROPERTY carrying the new template.
		applet.addPropertyChangeListener(CapturaHuella.TEMPLATE_PROPERTY, e -> cambios.add(e.getNewValue()));
		DPFPTemplate template = DPFPGlobal.getTemplateFactory().createTemplate(plantilla(1));
		applet.setTemplate(template);
		assertSame(template, applet.getTemplate());
		assertEquals(Arrays.asList(template), cambios);
		// Arguments 1 and 2 choose closing the window itself or its opener.
		applet.cierrarNavegador(1);
		applet.cierrarNavegador(2);
		assertEquals(Arrays.asList("self.close();", "window.opener.close();"), Pagina.scripts);
	}
}
