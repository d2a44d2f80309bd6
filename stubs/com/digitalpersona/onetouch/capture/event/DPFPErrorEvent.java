// Stand-in for the fingerprint reader SDK (see README): an error of the reader, with what went wrong.
package com.digitalpersona.onetouch.capture.event;

public class DPFPErrorEvent {
	private final String error;

	public DPFPErrorEvent(String error) {
		this.error = error;
	}

	public String getError() {
		return error;
	}
}
