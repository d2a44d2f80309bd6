/*
 * Runs a Swing applet that captures fingerprints from a DigitalPersona reader, builds an
 * enrollment template from several samples, and then checks it, saves it or matches it against
 * templates fetched through HuellasMgr. init reads the page parameters and builds the form. start
 * begins capture and hooks the reader listeners once. Each acquired sample flows through
 * ProcesarCaptura into the shared enrollment object until manageStatus finds the template ready or
 * failed. The template field, the latest verification feature set and the enrollment object are
 * shared by the button handlers, so a capture must be processed before verifying or saving.
 * Results reach the host page through JavaScript calls, a redirect and the public respuesta and
 * pacId values.
 */
package issi.cellbytehd;

import com.digitalpersona.onetouch.DPFPDataPurpose;
import com.digitalpersona.onetouch.DPFPFeatureSet;
import com.digitalpersona.onetouch.DPFPGlobal;
import com.digitalpersona.onetouch.DPFPSample;
import com.digitalpersona.onetouch.DPFPTemplate;
import com.digitalpersona.onetouch.capture.DPFPCapture;
import com.digitalpersona.onetouch.capture.event.DPFPDataAdapter;
import com.digitalpersona.onetouch.capture.event.DPFPDataEvent;
import com.digitalpersona.onetouch.capture.event.DPFPErrorAdapter;
import com.digitalpersona.onetouch.capture.event.DPFPErrorEvent;
import com.digitalpersona.onetouch.capture.event.DPFPReaderStatusAdapter;
import com.digitalpersona.onetouch.capture.event.DPFPReaderStatusEvent;
import com.digitalpersona.onetouch.capture.event.DPFPSensorAdapter;
import com.digitalpersona.onetouch.capture.event.DPFPSensorEvent;
import com.digitalpersona.onetouch.processing.DPFPEnrollment;
import com.digitalpersona.onetouch.processing.DPFPFeatureExtraction;
import com.digitalpersona.onetouch.processing.DPFPImageQualityException;
import com.digitalpersona.onetouch.verification.DPFPVerification;
import com.digitalpersona.onetouch.verification.DPFPVerificationResult;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

import netscape.javascript.JSObject;

/**
 * Acts as both the applet and an ActionListener, but the two buttons are wired in createGUI
 * through their own anonymous listeners rather than through actionPerformed.
 */
public class CapturaHuella extends JApplet implements ActionListener
{

    public CapturaHuella() {
		this(true);
	}
    
    public CapturaHuella(boolean MATCH_FINGERPRINT)
    {
      
    }

    //Interface principal de los Lectores de Huellas
    private final DPFPCapture Lector = DPFPGlobal.getCaptureFactory().createCapture();
    //Objeto encargado de hacer el reclutamiento
    private final DPFPEnrollment Reclutador = DPFPGlobal.getEnrollmentFactory().createEnrollment();
    //Objeto encargado de la verificacion
    private final DPFPVerification Verificador = DPFPGlobal.getVerificationFactory().createVerification();                                           

    /**
     * Template currently held for saving or comparing. manageStatus sets it to the enrolled
     * template, while verifyHuella, canSave and checkHuella overwrite it with each stored template
     * they compare, so what it holds depends on the last call.
     */
    private DPFPTemplate template;

    //Objetos necesarios para todos los lectores de huellas
    public static String TEMPLATE_PROPERTY = "template";

    //Recibir los parametros
    public String respuesta="";
	
    /**
     * Page parameters read in init. tipo selects the ADM path in canSave, qry is the SQL handed to
     * HuellasMgr, and a check value of "check" switches the Verificar button to the search-all
     * path.
     */
    private String userId, mode, userName, check, sessionId, tipo, savingUser, qry, fp;
    /**
     * Recomputed from mode on every capture in ProcesarCaptura, and applied to the save button
     * only when the template becomes ready.
     */
    private boolean enableSaveBtn=true;
    /**
     * True only when the check parameter trims to "check". It is set in Iniciar and again when a
     * template is ready, and applied to the Verificar button after each capture.
     */
    private  boolean enableCheckBtn=true;
    private  boolean oyentesAgregados=false;
	/**
	 * Last choice from the checkHuella dialog, stored through setDecision. As an int field it
	 * starts at 0, which equals JOptionPane.YES_OPTION.
	 */
	private  int response;

	/**
	 * The DB URL, user and password are pushed into conn before every HuellasMgr is made, and the
	 * two script names are invoked through fireEvent.
	 */
	private String dbUserName, dbPassword, dbDriver, dbUrl,redirUrl, alternativeUrl,debugMode, killTheWindowScript, setWindowLocationScript;
	/**
	 * Public results: pacId holds the matched record id, or "0" after a temporary save. A
	 * showAlertIfVerified value of "1" shows msgToBeShown on a match.
	 */
	public String pacId,showAlertIfVerified, msgToBeShown;
	
	//aqui todos los parametros de la conexion a la bd
	DBConnection conn = new DBConnection();

   // Variables de control; de la interfaz
    private JButton btnGuardar;
    private JButton btnVerificar;
    private JLabel jLabel1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JScrollPane jScrollPane1;
    private JLabel lblImagenHuella;
    private JPanel panBtns;
    private JPanel panHuellas;
    private JTextArea txtArea;
    /**
     * Enrollment feature set of the latest sample, or null if extraction rejected the sample's
     * quality.
     */
    public DPFPFeatureSet featuresinscripcion;
    /**
     * Verification feature set of the latest sample. verifyHuella, canSave and checkHuella compare
     * stored templates against it, so a capture must have been processed before those run.
     */
    public DPFPFeatureSet featuresverificacion;

    /**
     * Reads every page parameter before building the form. The GUI is built with invokeAndWait so
     * the components exist before start enables or disables the buttons.
     */
    @Override
    public void init()
    {
		
		userId = getParameter("userId");
		mode = getParameter("mode");
		check = getParameter("check");
		userName = getParameter("userName");
		sessionId = getParameter("sessionId");
		fp = getParameter("fp");
		dbDriver=getParameter("dbDriver");
		dbPassword=getParameter("dbPassword");
		dbUrl=getParameter("dbUrl");
		dbUserName=getParameter("dbUserName");
		tipo = getParameter("tipo");
		savingUser = getParameter("savingUser");
		
		qry = getParameter("sqlGetAll");
		redirUrl=getParameter("redirUrl");
		alternativeUrl=getParameter("alternativeUrl");
		debugMode=getParameter("debugMode");
		
		killTheWindowScript = getParameter("killTheWindowScript");
		setWindowLocationScript = getParameter("setWindowLocationScript");
		
		showAlertIfVerified = getParameter("showAlertIfVerified");
		msgToBeShown = getParameter("msgToBeShown");
		
		// Only the exact string "1" turns on the console dump, and the password is printed masked.
		if("1".equals(debugMode))
		{
			// Los parametros del lado del APPLET vienen: 
			System.out.println("USERID = "+userId);
			System.out.println("USERNAME = "+userName);
			System.out.println("MODE = "+mode);
			System.out.println("CHECK = "+check);
			System.out.println("SESSIONID = "+sessionId);
			System.out.println("FROMPAGE = "+fp);
			System.out.println("REDIRULR = "+redirUrl);
			System.out.println("ALTERNATIVEURL = "+alternativeUrl);
			System.out.println("DBDRIVER = "+dbDriver);
			System.out.println("DBPASSWORD = ********");
			System.out.println("DBURL = "+dbUrl);
			System.out.println("DBUSERNAME = "+dbUserName);
			System.out.println("TIPO = "+tipo);
			System.out.println("QUERY = "+qry);
			System.out.println("msgToBeShown = "+msgToBeShown);
			System.out.println("savingUser = "+savingUser);
		    
		}

        try
        {
            // invokeAndWait blocks until the form is built on the event thread. Any failure,
            // including interruption, is reduced to one message on stderr.
            javax.swing.SwingUtilities.invokeAndWait(new Runnable()
            {

                @Override
                public void run()
                {
                   createGUI();
                }
            });
        } catch(Exception e)
        {
            System.err.println("createGUI() No pudo ser completado");
        }
    }
    
    
    
    // This method is called from within the init() method to
   // initialize the form.
   public void createGUI()
   {
       // Builds a capture panel on top holding the image label, and below it an actions panel with
       // the two buttons, the read-only message log and a footer label.
       panHuellas = new JPanel();
       jPanel1 = new JPanel();
       lblImagenHuella = new JLabel();
       panBtns = new JPanel();
       jPanel2 = new JPanel();
       btnVerificar = new JButton();
       btnGuardar = new JButton();
       jPanel4 = new JPanel();
       jScrollPane1 = new JScrollPane();
       txtArea = new JTextArea();
       jPanel3 = new JPanel();
       jLabel1 = new JLabel();

       panHuellas.setBorder(BorderFactory.createTitledBorder(null, "Huella Digital Capturada", TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION));
       panHuellas.setPreferredSize(new Dimension(400, 270));
       panHuellas.setLayout(new BorderLayout());

       jPanel1.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
       jPanel1.setLayout(new BorderLayout());
       jPanel1.add(lblImagenHuella, BorderLayout.CENTER);

       panHuellas.add(jPanel1, BorderLayout.CENTER);

       getContentPane().add(panHuellas, BorderLayout.NORTH);

       panBtns.setBorder(BorderFactory.createTitledBorder(null, "Acciones", TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION));
       panBtns.setPreferredSize(new Dimension(400, 190));
       panBtns.setLayout(new BorderLayout());

       jPanel2.setPreferredSize(new Dimension(366, 90));

       btnVerificar.setText("Verificar");
       btnVerificar.addActionListener(new ActionListener() {
           @Override
           public void actionPerformed(ActionEvent evt) {
               btnVerificarActionPerformed(evt);
           }
       });

       btnGuardar.setText("Guardar");
       btnGuardar.addActionListener(new ActionListener() {
           @Override
           public void actionPerformed(ActionEvent evt) {
               btnGuardarActionPerformed(evt);
           }
       });

       // Places Verificar and then Guardar side by side after a 43-pixel leading gap, with the
       // trailing container gap absorbing any extra width.
       GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
       jPanel2.setLayout(jPanel2Layout);
       jPanel2Layout.setHorizontalGroup(
           jPanel2Layout.createParallelGroup(Alignment.LEADING)
               .addGroup(jPanel2Layout.createSequentialGroup()
                   .addGap(43, 43, 43)
                   .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING, false)
                       .addComponent(btnVerificar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE))
                   .addGap(10, 10, 10)
                   .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING, false)
                       .addComponent(btnGuardar))
                   .addContainerGap(77, Short.MAX_VALUE))
       );
       jPanel2Layout.setVerticalGroup(
           jPanel2Layout.createParallelGroup(Alignment.LEADING)
               .addGroup(Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                   .addGap(11, 11, 11)
                   .addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE)
                       .addComponent(btnVerificar)
                       .addComponent(btnGuardar))
                   .addPreferredGap(ComponentPlacement.RELATED)
                   .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING))
                   .addContainerGap())
       );

       panBtns.add(jPanel2, BorderLayout.NORTH);

       jPanel4.setLayout(new BorderLayout());

       txtArea.setColumns(20);
       txtArea.setFont(new Font("Lucida Sans", Font.BOLD, 10)); // NOI18N
       txtArea.setRows(6);
       txtArea.setEditable(false);
       jScrollPane1.setViewportView(txtArea);

       jPanel4.add(jScrollPane1, BorderLayout.CENTER);

       panBtns.add(jPanel4, BorderLayout.CENTER);

       jPanel3.setPreferredSize(new Dimension(366, 20));

       jLabel1.setFont(new Font("Tahoma", Font.BOLD | Font.ITALIC, 10));
       jLabel1.setForeground(new Color(255, 0, 0));
       jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
       jLabel1.setText("Cellbyte");

       GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
       jPanel3.setLayout(jPanel3Layout);
       jPanel3Layout.setHorizontalGroup(
           jPanel3Layout.createParallelGroup(Alignment.LEADING)
               .addGroup(Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                   .addContainerGap(299, Short.MAX_VALUE)
                   .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 132, GroupLayout.PREFERRED_SIZE))
       );
       jPanel3Layout.setVerticalGroup(
           jPanel3Layout.createParallelGroup(Alignment.LEADING)
               .addGroup(jPanel3Layout.createSequentialGroup()
                   .addComponent(jLabel1)
                   .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
       );

       panBtns.add(jPanel3, BorderLayout.SOUTH);

       getContentPane().add(panBtns, BorderLayout.SOUTH);

       Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
       // Centers a 459 by 499 box on the screen. For a 1920 by 1080 screen, integer division gives
       // x = 1461/2 = 730 and y = 581/2 = 290.
       setBounds((screenSize.width-459)/2, (screenSize.height-499)/2, 459, 499);
       System.out.println("createGUI()");
   }

    /**
     * When check is "check", searches all stored prints; otherwise compares the capture with the
     * single stored print for userId and tipo. Either way the enrollment samples gathered so far
     * are discarded afterwards, so any later template needs a fresh set of samples.
     */
    private void btnVerificarActionPerformed(ActionEvent evt)
    {
		 // Connection details are pushed into the shared conn before a HuellasMgr is built from
		 // it.
		 conn.setConnDetail(dbUrl,dbUserName,dbPassword);
	     HuellasMgr hm = new HuellasMgr(conn);
		 
		 if("check".equals(check))
		 {
			try
			{
				checkHuella();
			}
			catch(HeadlessException e)
			{ 
				System.out.println("ERROR: HeadlessException");
				e.printStackTrace();
			}
			catch(IllegalArgumentException e)
			{ 
				System.out.println("ERROR: IllegalArgumentException");
				e.printStackTrace();
			}
			catch(SQLException e)
			{ 
				System.out.println("ERROR: SQLException");
				e.printStackTrace();
			}
		 }
		 else 
		 {
		    // getHuella's bytes go straight to verifyHuella, which reports a null result with its
		    // own dialog.
		    byte[] hd = hm.getHuella(userId, tipo);
            verifyHuella(hd);
		 }          
         Reclutador.clear();
    }

    /**
     * Saves the enrolled template for userId, but only after canSave has compared the capture with
     * every stored print.
     */
    private void btnGuardarActionPerformed(ActionEvent evt)
    {
        
        // The stream and length are taken from template before canSave runs, because canSave
        // replaces template with each stored template it compares. Reordering these steps would
        // save a stored print instead of the captured one. template must be non-null here.
        ByteArrayInputStream datosHuella = new ByteArrayInputStream(template.serialize());
        int tamanioHuella = template.serialize().length;
	    conn.setConnDetail(dbUrl,dbUserName,dbPassword);
		HuellasMgr hm = new HuellasMgr(conn);

     //llamar a canSave() para decidir si procedemos o no para guardar la huella obtenida....
     
        if (canSave())
	{
            // On success the samples and the picture are cleared and the button is disabled, so
            // the same template cannot be saved twice.
            if(hm.add(datosHuella, tamanioHuella, userId, tipo, savingUser))
            {
				Reclutador.clear();
				lblImagenHuella.setIcon(null);
				JOptionPane.showMessageDialog(null, "La  huella  capturada se guardó satisfactoriamente", "Mantenimiento de Huella", JOptionPane.INFORMATION_MESSAGE);
				btnGuardar.setEnabled(false);
            } 
            else
            {
				JOptionPane.showMessageDialog(null, "Las  huella  capturada no pudo ser guardada", "Mantenimiento de Huella", JOptionPane.ERROR_MESSAGE);
            }
	 }
	 else
	 {
		// A duplicate found by canSave also disables saving. canSave has already cleared the
		// samples and stopped the reader.
		btnGuardar.setEnabled(false);
	 }
    }

    /**
     * Recomputes whether Verificar may be enabled and, on the first call only, hooks the reader
     * events. Each listener hands its work to invokeLater so that all UI updates run on the Swing
     * event thread.
     */
    protected void Iniciar()
    {

		// A null or differently spelled check leaves Verificar disabled after captures.
		// Surrounding spaces are ignored.
		if(check==null || !check.trim().equals("check")){
			enableCheckBtn=false;
		}
		else      
		{
			enableCheckBtn=true;
		}
		// Los oyentes del lector se agregan una sola vez: start() y Re-Intentar vuelven a pasar por aqui
		if(oyentesAgregados)
			return;
		oyentesAgregados=true;
        // For each acquired sample: log it, process it into the enrollment, then enable Verificar
        // or leave it disabled according to enableCheckBtn.
        Lector.addDataListener(new DPFPDataAdapter(){
            @Override
            public void dataAcquired(final DPFPDataEvent e){
                    SwingUtilities.invokeLater(new Runnable() { @Override
										 public void run() {
							      EnviarTexto("La Huella Digital ha sido Capturada");
							      ProcesarCaptura(e.getSample());
							      btnVerificar.setEnabled( enableCheckBtn );
                    }});
            }});

        Lector.addReaderStatusListener(new DPFPReaderStatusAdapter(){
            @Override
            public void readerConnected(final DPFPReaderStatusEvent e){
                    SwingUtilities.invokeLater(new Runnable() { @Override
										 public void run() {
                                 EnviarTexto("El Sensor de Huella Digital esta Activado o Conectado"); }});
            }
            @Override
            public void readerDisconnected(final DPFPReaderStatusEvent e){
                    SwingUtilities.invokeLater(new Runnable() { @Override
										 public void run() {
                                    EnviarTexto("El Sensor de Huella Digital esta Desactivado o no Conectado"); }});
            }});

        Lector.addSensorListener(new DPFPSensorAdapter(){
            @Override
            public void fingerTouched(final DPFPSensorEvent e){
                    SwingUtilities.invokeLater(new Runnable() { @Override
										 public void run() {
                                    EnviarTexto("El dedo ha sido colocado sobre el Lector de Huella"); }});
            }
            @Override
            public void fingerGone(final DPFPSensorEvent e){
                    SwingUtilities.invokeLater(new Runnable() { @Override
										 public void run() {
                                    EnviarTexto("El dedo ha sido quitado del Lector de Huella"); }});
            }});

        // Reader errors are only written to the message area.
        Lector.addErrorListener(new DPFPErrorAdapter(){
            public void errorReader(final DPFPErrorEvent e){
                    SwingUtilities.invokeLater(new Runnable() { @Override
										 public void run() {
                                    EnviarTexto("Error: "+e.getError()); }});
			}});
            System.out.println(" Iniciar()....");
    }

    /**
     * Turns one sample into enrollment and verification feature sets and feeds the enrollment set
     * to Reclutador. It then shows the image, reports the remaining sample count and lets
     * manageStatus react to the new template status.
     */
    public void ProcesarCaptura(DPFPSample sample)
    {
        System.out.println(" ProcesarCaptura().... BEGIN");
        // Saving is allowed when mode is null or "add". Any other mode keeps the save button off
        // when the template becomes ready.
        if ( mode!=null && !mode.equals("add"))
        {
            enableSaveBtn = false;
        }
        else
	{
			enableSaveBtn = true;
        }
	// Procesar la muestra de la huella y crear un conjunto de características con el propósito de inscripción.
        featuresinscripcion = extraerCaracteristicas(sample, DPFPDataPurpose.DATA_PURPOSE_ENROLLMENT);
        // Procesar la muestra de la huella y crear un conjunto de características con el propósito de verificacion.
        featuresverificacion = extraerCaracteristicas(sample, DPFPDataPurpose.DATA_PURPOSE_VERIFICATION);
        // Comprobar la calidad de la muestra de la huella y lo añade a su reclutador si es bueno
        if (featuresinscripcion != null)
        {
            // A sample rejected for quality yields a null enrollment set and is skipped entirely:
            // nothing is drawn, no count is reported and manageStatus is not called.
            try
            {
                System.out.println("Las Caracteristicas de la Huella han sido creada");
                Reclutador.addFeatures(featuresinscripcion);// Agregar las caracteristicas de la huella a la plantilla a crear

                // Dibuja la huella dactilar capturada.
                Image image = CrearImagenHuella(sample);
				DibujarHuella(image);
            }
            catch (DPFPImageQualityException ex)
            {
                System.err.println("Error: " + ex.getMessage());
            }
            finally
            {
                // The finally block reports status and checks the template even when addFeatures
                // rejected the set.
                EstadoHuellas();
                //COMPROBAR SI ES POSIBLE LA PLANTILLA A PARTIR DE LOS DATOS
				manageStatus(Reclutador);
            }
        }
        System.out.println(" ProcesarCaptura().... END");
    }

	/**
	 * Stores the ready template as a temporary print keyed by sessionId. It is used when no userId
	 * was given, and runs only if the last recorded decision is YES_OPTION.
	 */
	public void processTmpHD(DPFPEnrollment reclu)
	{
		// METODO PARA GUARDAR LAS HUELLAS TEMPORALES...

		System.out.println("############# BEGIN: processTmpHD() ############# "+getDecision());
		EnviarTexto("Guardando la huella temporal....");
		// Because response starts at 0, which equals YES_OPTION, this branch also runs when the
		// checkHuella dialog was never answered.
		if (getDecision() == JOptionPane.YES_OPTION)
		{
			// Serialized before canSave, which overwrites template with stored templates during
			// its comparison.
			ByteArrayInputStream datosHuella = new ByteArrayInputStream(template.serialize());
			int tamanioHuella = template.serialize().length;

			conn.setConnDetail(dbUrl,dbUserName,dbPassword);
			HuellasMgr hm = new HuellasMgr(conn);

			if (canSave())
			{
				if(hm.addTmpHD(datosHuella, tamanioHuella, sessionId, tipo))
				{
					EnviarTexto("La  huella temporal capturada se guardó satisfactoriamente");
					reclu.clear();
					lblImagenHuella.setIcon(null);
					// Clearing template and setting pacId to "0" marks that no stored record was
					// matched. The window script then runs, and a failure there is only logged.
					setTemplate(null);
					setPacId("0");

					try
					{              
						if(setWindowLocationScript!=null)
						{
							fireEvent(setWindowLocationScript);
						}	
					}
					catch(Exception ex)
					{
						System.out.println("Error al llamar el script: setWindowLocationHandler");
					}
				}
				else
				{
					JOptionPane.showMessageDialog(null, "Las  huella  capturada no pudo ser guardada", "Mantenimiento de Huella", JOptionPane.ERROR_MESSAGE);
				}
			}
			else
			{
				System.out.println("#############THEBRAIN: WE WON'T ENROLL TWO SIMILAR FINGERPRINTS....");
			}
		}
			System.out.println("############# END: processTmpHD() ############# ");

	}

    /**
     * Acts on the enrollment status after each sample and returns true only when the template has
     * just become ready. Any other status, such as still needing samples, falls to default and
     * returns false.
     */
    public boolean manageStatus(DPFPEnrollment reclu)
    {
		System.out.println("############# BEGIN: manageStatus() ############# ");
        boolean flag = false;
        // Verificar la plantilla de la muestra capturada
        switch (reclu.getTemplateStatus())
        {
            case TEMPLATE_STATUS_READY:	// planilla lista
                // Capture stops before the template is stored, so no further samples reach
                // Reclutador while it is saved or checked.
                stop();
                setTemplate(reclu.getTemplate());
                EstadoHuellas();
				// With a userId, the user decides through the buttons; without one, the template
				// is saved at once as a temporary print.
				if (userId!=null && !userId.equals(""))
				{
					EnviarTexto("La Plantilla de la Huella ha Sido Creada, ya puede Verificarla o Guardarla");
					enableCheckBtn = true;
					btnGuardar.setEnabled(enableSaveBtn);
					btnGuardar.grabFocus();
					System.out.println(" ****** MODE ************  = "+mode+" "+enableSaveBtn);
				}
				else
				{
					System.out.println("#################### SAVING TEMP FINGERPRINT ####################");
					processTmpHD(reclu);
				}

                flag = true;
                break;

            // A failed template clears all samples, stops capture and restarts it. start re-runs
            // Iniciar, which does not add the listeners again.
            case TEMPLATE_STATUS_FAILED: // planilla no valida o se creo la plantilla
                reclu.clear();
                stop();
                EstadoHuellas();
                setTemplate(null);
                JOptionPane.showMessageDialog(CapturaHuella.this, "La Plantilla de la Huella no pudo ser creada, Repita el Proceso", "Inscripcion de Huellas Dactilares", JOptionPane.ERROR_MESSAGE);
                start();
                break;
				
                default: break;
        }
	System.out.println("############# END: manageStatus() ############# ");
        return flag;
    }

    /**
     * A fresh extractor is made for each call. A quality exception becomes null, which callers
     * treat as a rejected sample.
     */
    public DPFPFeatureSet extraerCaracteristicas(DPFPSample sample, DPFPDataPurpose purpose)
    {
        DPFPFeatureExtraction extractor = DPFPGlobal.getFeatureExtractionFactory().createFeatureExtraction();
        try
        {
            return extractor.createFeatureSet(sample, purpose);
        } catch (DPFPImageQualityException e)
        {
            return null;
        }
    }

    public Image CrearImagenHuella(DPFPSample sample)
    {
        return DPFPGlobal.getSampleConversionFactory().createImage(sample);
    }

    public void DibujarHuella(Image image)
    {
        // Scales the picture to the label's current width and height, stretching it without
        // keeping the aspect ratio.
        lblImagenHuella.setIcon(new ImageIcon(image.getScaledInstance(lblImagenHuella.getWidth(), lblImagenHuella.getHeight(), Image.SCALE_DEFAULT)));
        repaint();
    }
    
    /**
     * Logs how many more samples Reclutador still needs before it can build a template.
     */
    public void EstadoHuellas()
    {
        EnviarTexto("Muestra de Huellas Necesarias para Guardar Template " + Reclutador.getFeaturesNeeded());
    }

    public void EnviarTexto(String string)
    {
        txtArea.append(string + "\n");
        // Moves the caret to the end so the scroll pane follows the newest message.
        txtArea.setCaretPosition(txtArea.getDocument().getLength());
    }
    /**
     * Also called by manageStatus after a failed template, so every restart disables both buttons
     * again and re-evaluates the check flag.
     */
    @Override
    public void start()
    {
        btnVerificar.setEnabled(false);
        btnGuardar.setEnabled(false);
        Lector.startCapture();
        EnviarTexto("Por favor apoye un dedo sobre el lector ");
        Iniciar();
    }

    /**
     * Called by the applet container, and by this code after a template is ready, has failed or
     * has matched. It only stops capture and logs.
     */
    @Override
    public void stop()
    {
        Lector.stopCapture();
        EnviarTexto("No se está usando el Lector de Huella Dactilar ");
	System.out.println("Stopping... stop()");
    }

    public DPFPTemplate getTemplate()
    {
        return template;
    }

    public void setTemplate(DPFPTemplate template)
    {
        DPFPTemplate old = this.template;
        this.template = template;
        // Every change fires a "template" property change with the old and new values, so
        // registered listeners can follow it.
        firePropertyChange(TEMPLATE_PROPERTY, old, template);
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {

    }

    /**
     * Compares the latest verification feature set with one stored template. On a match, respuesta
     * becomes "verified" and the page opens redirUrl followed by userId; otherwise respuesta
     * becomes "notVerified". A null array only shows an error dialog and leaves respuesta as it
     * was.
     */
    public void verifyHuella(byte[] hd)
    {
	System.out.println("verifyHuella()");
	if(hd !=null){
        	DPFPTemplate referenceTemplate = DPFPGlobal.getTemplateFactory().createTemplate(hd);
	        setTemplate(referenceTemplate);
        	// The stored template replaces template, so after this call template no longer holds
        	// the captured one.
        	DPFPVerificationResult result = Verificador.verify(featuresverificacion, getTemplate());

	        if (result.isVerified())
	        {
				respuesta = "verified";
	            JOptionPane.showMessageDialog(null, "Las  huella  capturada coincide a la de \n<<" + userName+">>", "Verificacion de Huella", JOptionPane.INFORMATION_MESSAGE);
        	    //redireccionar al destino indicado para el usuario
				doRedirect(redirUrl+userId);
	        }
	        else
		{
				respuesta = "notVerified";
               JOptionPane.showMessageDialog(null, "Esta huella no corresponde a nadie\n" +"Para guardar una huella hay que capturarla 4 veces del mismo dedo", "Verificacion de Huella ", JOptionPane.ERROR_MESSAGE);
		}   
      }
      else
	  {
		   JOptionPane.showMessageDialog(null, "La Huella es nulla", "Verificación de Huella ", JOptionPane.ERROR_MESSAGE);
	  }
    }
	
	/**
	 * Returns false as soon as the captured print matches any stored template from qry, after
	 * clearing the samples, disabling save, stopping capture and naming the match. It returns true
	 * when no record matches, including when the result set is empty.
	 */
	public boolean canSave()
	{
	 System.out.println(" canSave().... BEGIN");
	 
      Hashtable iHD = new Hashtable();
		conn.setConnDetail(dbUrl,dbUserName,dbPassword);
      HuellasMgr hm = new HuellasMgr(conn);
      // tipo must be non-null here. "ADM", in any letter case, reads full patient records;
      // anything else reads user records.
      if(tipo.equalsIgnoreCase("ADM")){
          iHD = hm.getAllHuella(qry);
      }else{
          iHD = hm.getAllUsrHuella(qry);
      }

      byte[] templateBuffer = null;
      String nombre = "theBra!n";
      String id = null;
      String cedula = null;
      String fn = null;
      String edad = null;
      String sexo = null;

      DPFPVerificationResult result=null;
      DPFPTemplate referenceTemplate = null;
      
      boolean permitir = true;
      // Cada dato del registro i viene con su letra de campo seguida del indice (H0, N0, I0, ...)
      for(int i=0; i<iHD.size();i++){ 
          // When index i has no template entry, the template from an earlier index stays in place
          // and is compared again. The text fields shown in the message behave the same way.
          if(iHD.get("H"+i) instanceof byte[] && iHD.get("H"+i)!=null){
              templateBuffer = (byte[])iHD.get("H"+i);
              referenceTemplate = DPFPGlobal.getTemplateFactory().createTemplate( templateBuffer);
              setTemplate(referenceTemplate);
          }
          if(iHD.get("N"+i) instanceof String && iHD.get("N"+i)!=null){
              nombre = (String)iHD.get("N"+i);
          }
          if(iHD.get("I"+i) instanceof String && iHD.get("I"+i)!=null){
              id = (String)iHD.get("I"+i);
          }
          if(iHD.get("C"+i) instanceof String && iHD.get("C"+i)!=null){
              cedula = (String)iHD.get("C"+i);
          }
          if(iHD.get("F"+i) instanceof String && iHD.get("F"+i)!=null){
              fn = (String)iHD.get("F"+i);
          }
          if(iHD.get("E"+i) instanceof String && iHD.get("E"+i)!=null){
              edad = (String)iHD.get("E"+i);
          }
          if(iHD.get("S"+i) instanceof String && iHD.get("S"+i)!=null){
              sexo = (String)iHD.get("S"+i);
          }

          result = Verificador.verify(featuresverificacion, getTemplate());
          if(result.isVerified()){
              permitir = false;
              Reclutador.clear();
	      setTemplate(null);
              // The message is HTML inside a JLabel so the name can be colored. For ADM the extra
              // record fields are appended, and an absent field shows as null.
              String msg = "<html><body>Esta huella se parece mucho a la de: ";
              msg+= "<font color=#ff0000><b>"+nombre +" ("+ id+"),<br> ";
              if(tipo.equalsIgnoreCase("ADM")){
                  msg+=(cedula+", "+fn+", "+edad+", "+sexo+" </b></font><br>");
                  msg+="Por favor asegúrese que sea el paciente correcto!" +
                "</body></html>";
              }else{
                  msg+=("Por favor asegúrese que sea el usuario correcto!" +
                "</body></html>");
              }
              JLabel message = new JLabel(msg);
              JOptionPane.showMessageDialog(null, message, "Verificación de Huella", JOptionPane.INFORMATION_MESSAGE);
              repaint();
			  btnGuardar.setEnabled(false);
			  stop();
              break;
          }
      }
	  
	  System.out.println(" canSave().... END");
      return permitir;
    }
	
	/**
	 * Searches every stored print from qry for the current capture. On the first match it stores
	 * the record id in pacId and runs the window script; otherwise it asks whether to save,
	 * discard or retry.
	 */
	public void checkHuella() throws HeadlessException, IllegalArgumentException, SQLException{
	 
      Hashtable iHD = new Hashtable();
	  conn.setConnDetail(dbUrl,dbUserName,dbPassword);
      HuellasMgr hm = new HuellasMgr(conn);

      iHD = hm.getAllHuella(qry);
      byte[] templateBuffer = null;
      String id = null;
      
      DPFPVerificationResult result=null;
      DPFPTemplate referenceTemplate = null;
      int resp;
      String[] options = {"Si",  "No", "Re-Intentar"},
    		  options2 = {"Admisión", "Cancelar"};
     
		System.out.println("CapturaHuella.checkHuella() ******************************** BEGIN " +iHD.size());
		System.out.println(qry);
		
	
      for(int i=0; i<iHD.size();i++){ 
          if(iHD.get("H"+i) instanceof byte[] && iHD.get("H"+i)!=null){
              templateBuffer = (byte[])iHD.get("H"+i);
              referenceTemplate = DPFPGlobal.getTemplateFactory().createTemplate(templateBuffer);
              setTemplate(referenceTemplate);
          }
		  
          if(iHD.get("I"+i) instanceof String && iHD.get("I"+i)!=null){
              id = (String)iHD.get("I"+i);
          }

          result = Verificador.verify(featuresverificacion, getTemplate());
          
		  if(result.isVerified())
		  {
				  // msgToBeShown must be non-null when the flag is "1". Each CCRR in it becomes a
				  // line break.
				  if("1".equals(showAlertIfVerified))
					JOptionPane.showMessageDialog(null, msgToBeShown.replaceAll("CCRR", "\n"), "Verificación de Huella", JOptionPane.INFORMATION_MESSAGE);
				setPacId(id);
				  try
				  {    
					System.out.println("Llamando al script: "+setWindowLocationScript);
					if(setWindowLocationScript!=null)
					{
						fireEvent(setWindowLocationScript);
					}
					// Capture stops on both the success path and the script-failure path before
					// returning.
					stop();
					return;
				  }
				  catch(Exception ex)
				  {
					System.out.println("Error al llamar el script: setWindowLocationHandler");
					stop();
					return;
				  }
		  }
		  else
		  {

			  System.out.println(">>WHAT'S THE HECK IS HAPPENING?<< "+i);
		  
		  }
      }
	  
	  // With DEFAULT_OPTION and custom labels, the result is the index of the chosen label: 0 for
	  // Si, 1 for No, 2 for Re-Intentar, or -1 if the dialog is closed. These line up with
	  // YES_OPTION 0 and NO_OPTION 1.
	  resp = JOptionPane.showOptionDialog(null,"La huella no pertenece a nadie, ¿Quiere Guardarla?","CellbyteHD",JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

				 // No drops the template, stops the reader and asks the page to close the window.
				 if(resp==JOptionPane.NO_OPTION)
				 {
					setTemplate(null);
					stop();
					  try
					  {              
						if(killTheWindowScript!=null)
						{
							fireEvent(killTheWindowScript);
						}	
					  }
					  catch(Exception ex)
					  {
						System.out.println("Error al llamar el script: killTheWindowHandler");
					  }   
				 }		 
				 else if(resp==JOptionPane.YES_OPTION)
				 {
					 // Yes records the decision that later lets processTmpHD save. Capture is not
					 // stopped here, and the Verificar handler clears the samples after this
					 // returns, so new samples build the template.
					 setDecision(resp);
					 repaint();
					 EnviarTexto("Por favor necesitamos 4 muestras de un solo dedo.");
				 }   
				 else
				 {   
					// Re-Intentar and a closed dialog both land here. Iniciar only refreshes
					// enableCheckBtn because the listeners already exist, and capture continues.
					Iniciar();
					repaint();
					EnviarTexto("Estas reintentando...");
				 }  
			   
	  
	  System.out.println("CapturaHuella.checkHuella() ******************************** END " +iHD.size());
    }
	
	public String getRespuesta(){
        return respuesta;
    }
	
	public void doRedirect(String where){
		System.out.println(" ** NOS LLEVARA DONDE ? ** "+where);
        JSObject win = JSObject.getWindow(this);
	    // Backslashes are doubled before quotes are escaped, so the escapes added for quotes are
	    // not doubled again. For where = a'b the call becomes abrir_ventana('a\'b').
	    win.eval("abrir_ventana('"+ where.replace("\\", "\\\\").replace("'", "\\'")+"')");
    }
	
	public void cierrarNavegador(int tipo){
    JSObject win = JSObject.getWindow(this);
    // A tipo of 1 closes this window; any other value closes the window that opened it.
    if(tipo==1){
	   win.eval("self.close();");
	 }else{
       win.eval("window.opener.close();");
    }
    }
	
	 /**
	  * Runs a named page function by showing a javascript: URL, so a script named x becomes
	  * javascript:x(). Any failure is rethrown as a plain Exception naming the script.
	  */
	 private void fireEvent(String script) throws Exception
   	 {
		System.out.println("fireEvent()...."+script);
        if(script != null)
        {
            try
            {
                getAppletContext().showDocument(new URL("javascript:"+script+"()"));
            }
            catch(Exception ex)
            {
                throw new Exception("Encontramos un problema tratando de mostrar java script:" + script);
            }
        }
    }

	public void setDecision(int resp){
		response=resp;
	}	
	public int getDecision(){
		return response;
	}
	
	/**
	 * Set by checkHuella to the matched record id and by processTmpHD to "0".
	 */
	public String getPacId()
	{
		return pacId;
	}	
	public void setPacId(String pacId)
	{
		this.pacId = pacId;
	}	
}
