// Stand-in for the browser's JavaScript window (see README): the page host runs each script that it
// is asked to eval, which here means printing it.
package netscape.javascript;

import java.applet.Applet;

import navegador.Pagina;

public class JSObject {

	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object eval(String script) {
		Pagina.ejecutar(script);
		return null;
	}
}
