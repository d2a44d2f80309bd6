// Stand-in for the fingerprint reader SDK and its reader (see README). The reader is the folder that
// the system property lector.huellas names: while capture runs, each image file put there is one
// touch, read once and taken away. Listeners stay registered across stopCapture and startCapture.
package com.digitalpersona.onetouch.capture;

import com.digitalpersona.onetouch.DPFPSample;
import com.digitalpersona.onetouch.capture.event.DPFPDataAdapter;
import com.digitalpersona.onetouch.capture.event.DPFPDataEvent;
import com.digitalpersona.onetouch.capture.event.DPFPErrorAdapter;
import com.digitalpersona.onetouch.capture.event.DPFPErrorEvent;
import com.digitalpersona.onetouch.capture.event.DPFPReaderStatusAdapter;
import com.digitalpersona.onetouch.capture.event.DPFPReaderStatusEvent;
import com.digitalpersona.onetouch.capture.event.DPFPSensorAdapter;
import com.digitalpersona.onetouch.capture.event.DPFPSensorEvent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class DPFPCapture {
	/** Milliseconds between two looks at the folder; a file younger than that may still be written. */
	public static final long PAUSA = 100;
	private final List<DPFPDataAdapter> datos = new CopyOnWriteArrayList<DPFPDataAdapter>();
	private final List<DPFPReaderStatusAdapter> estados = new CopyOnWriteArrayList<DPFPReaderStatusAdapter>();
	private final List<DPFPSensorAdapter> sensores = new CopyOnWriteArrayList<DPFPSensorAdapter>();
	private final List<DPFPErrorAdapter> errores = new CopyOnWriteArrayList<DPFPErrorAdapter>();
	private volatile Thread lector;

	/**
	 * These take only the adapter classes, whereas the SDK's capture takes listener interfaces
	 * that the adapters implement.
	 */
	public void addDataListener(DPFPDataAdapter l) { datos.add(l); }
	public void addReaderStatusListener(DPFPReaderStatusAdapter l) { estados.add(l); }
	public void addSensorListener(DPFPSensorAdapter l) { sensores.add(l); }
	public void addErrorListener(DPFPErrorAdapter l) { errores.add(l); }

	public void startCapture() {
		final File carpeta = new File(System.getProperty("lector.huellas", "lector"));
		lector = new Thread("Lector de huellas") {
			@Override
			public void run() {
				leer(carpeta, this);
			}
		};
		lector.setDaemon(true);
		lector.start();
	}

	public void stopCapture() {
		lector = null;
	}

	private void leer(File carpeta, Thread hilo) {
		Boolean conectado = null;
		while (lector == hilo) {
			try {
				Thread.sleep(PAUSA);
			} catch (InterruptedException e) {
				return;
			}
			boolean existe = carpeta.isDirectory();
			if (!Boolean.valueOf(existe).equals(conectado)) {
				conectado = existe;
				for (DPFPReaderStatusAdapter l : estados)
					if (conectado)
						l.readerConnected(new DPFPReaderStatusEvent());
					else
						l.readerDisconnected(new DPFPReaderStatusEvent());
			}
			File[] archivos = carpeta.listFiles();
			if (archivos == null)
				continue;
			Arrays.sort(archivos);
			for (File archivo : archivos) {
				if (lector != hilo)
					return;
				if (!archivo.isFile() || archivo.lastModified() > System.currentTimeMillis() - PAUSA)
					continue;
				BufferedImage imagen;
				try {
					imagen = ImageIO.read(archivo);
				} catch (IOException e) {
					imagen = null;
				}
				archivo.delete();
				if (imagen == null) {
					for (DPFPErrorAdapter l : errores)
						l.errorReader(new DPFPErrorEvent(archivo.getName() + " no es una imagen"));
					continue;
				}
				for (DPFPSensorAdapter l : sensores)
					l.fingerTouched(new DPFPSensorEvent());
				for (DPFPDataAdapter l : datos)
					l.dataAcquired(new DPFPDataEvent(new DPFPSample(imagen)));
				for (DPFPSensorAdapter l : sensores)
					l.fingerGone(new DPFPSensorEvent());
			}
		}
	}
}
