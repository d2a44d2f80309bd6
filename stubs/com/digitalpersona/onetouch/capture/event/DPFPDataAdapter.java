// Stand-in for the fingerprint reader SDK (see README): receives the touches; overridden by its user.
package com.digitalpersona.onetouch.capture.event;

public class DPFPDataAdapter {
	public void dataAcquired(DPFPDataEvent e) { }
}
