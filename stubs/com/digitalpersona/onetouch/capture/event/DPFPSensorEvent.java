// Stand-in for the fingerprint reader SDK (see README): a finger went on or off the reader.
package com.digitalpersona.onetouch.capture.event;

public class DPFPSensorEvent {
}
