// Stand-in for the fingerprint reader SDK (see README): a sample too poor to use.
package com.digitalpersona.onetouch.processing;

public class DPFPImageQualityException extends Exception {

	public DPFPImageQualityException(String message) {
		super(message);
	}
}
