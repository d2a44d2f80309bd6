// Stand-in for the fingerprint reader SDK (see README): receives the finger going on and off the reader; overridden by its user.
package com.digitalpersona.onetouch.capture.event;

public class DPFPSensorAdapter {
	public void fingerTouched(DPFPSensorEvent e) { }
	public void fingerGone(DPFPSensorEvent e) { }
}
