// Stand-in for the fingerprint reader SDK (see README): receives the reader's errors; overridden by its user.
package com.digitalpersona.onetouch.capture.event;

public class DPFPErrorAdapter {
	public void errorReader(DPFPErrorEvent e) { }
}
