// Stand-in for the browser and its Java plug-in (see README): the page that embeds the applet. It
// takes the applet's parameters as name=value arguments, shows the applet in a window, calls
// init() and start(), and stop() when the window closes. The page's scripts, reached through
// javascript: URLs and JSObject, are printed with what they read of the applet.
package navegador;

import issi.cellbytehd.CapturaHuella;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class Pagina {
	/** Every script that the page ran, in order. */
	public static final List<String> scripts = new CopyOnWriteArrayList<String>();

	static {
		URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
			@Override
			public URLStreamHandler createURLStreamHandler(String protocol) {
				return !"javascript".equals(protocol) ? null : new URLStreamHandler() {
					@Override
					protected URLConnection openConnection(URL u) {
						throw new UnsupportedOperationException(u.toString());
					}
				};
			}
		});
	}

	public static void ejecutar(String script) {
		System.out.println("PAGINA: " + script);
		scripts.add(script);
	}

	public static void main(String[] args) throws Exception {
		abrir(parametros(args));
	}

	public static Map<String, String> parametros(String... args) {
		Map<String, String> parametros = new HashMap<String, String>();
		for (String arg : args)
			parametros.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		return parametros;
	}

	/** Loads the applet as the browser does; called off the event thread, like the plug-in's own. */
	public static CapturaHuella abrir(final Map<String, String> parametros) throws Exception {
		final CapturaHuella applet = new CapturaHuella();
		applet.setStub((AppletStub) Proxy.newProxyInstance(Pagina.class.getClassLoader(),
				new Class<?>[] { AppletStub.class, AppletContext.class }, new InvocationHandler() {
			@Override
			public Object invoke(Object contexto, Method metodo, Object[] args) {
				String nombre = metodo.getName();
				if (nombre.equals("getParameter"))
					return parametros.get(args[0]);
				if (nombre.equals("getAppletContext"))
					return contexto;
				if (nombre.equals("showDocument"))
					ejecutar(args[0] + " pacId=" + applet.getPacId() + " respuesta=" + applet.getRespuesta());
				return nombre.equals("isActive") ? Boolean.TRUE : null;
			}
		}));
		final JFrame ventana = new JFrame("CapturaHuella");
		ventana.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		ventana.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				applet.stop();
			}
		});
		ventana.add(applet);
		applet.init();
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				ventana.pack();
				ventana.setVisible(true);
			}
		});
		applet.start();
		return applet;
	}
}
