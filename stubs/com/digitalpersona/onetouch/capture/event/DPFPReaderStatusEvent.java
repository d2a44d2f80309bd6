// Stand-in for the fingerprint reader SDK (see README): the reader was connected or disconnected.
package com.digitalpersona.onetouch.capture.event;

public class DPFPReaderStatusEvent {
}
