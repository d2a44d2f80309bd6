// Stand-in for the fingerprint reader SDK (see README): receives the reader's connection state; overridden by its user.
package com.digitalpersona.onetouch.capture.event;

public class DPFPReaderStatusAdapter {
	public void readerConnected(DPFPReaderStatusEvent e) { }
	public void readerDisconnected(DPFPReaderStatusEvent e) { }
}
