// Stand-in for the fingerprint reader SDK (see README): a touch, with its sample.
package com.digitalpersona.onetouch.capture.event;

import com.digitalpersona.onetouch.DPFPSample;

public class DPFPDataEvent {
	private final DPFPSample sample;

	public DPFPDataEvent(DPFPSample sample) {
		this.sample = sample;
	}

	public DPFPSample getSample() {
		return sample;
	}
}
