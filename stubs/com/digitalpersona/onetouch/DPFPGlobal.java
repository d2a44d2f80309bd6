// Stand-in for the fingerprint reader SDK (see README): one factory for every object of the SDK.
package com.digitalpersona.onetouch;

import com.digitalpersona.onetouch.capture.DPFPCapture;
import com.digitalpersona.onetouch.processing.DPFPEnrollment;
import com.digitalpersona.onetouch.processing.DPFPFeatureExtraction;
import com.digitalpersona.onetouch.verification.DPFPVerification;

import java.awt.Image;
import java.util.BitSet;

/**
 * Every get...Factory method gives this one DPFPGlobal, while the SDK gives a separate factory
 * type for each kind of object.
 */
public class DPFPGlobal {
	private static final DPFPGlobal FABRICA = new DPFPGlobal();

	public static DPFPGlobal getCaptureFactory() { return FABRICA; }
	public static DPFPGlobal getEnrollmentFactory() { return FABRICA; }
	public static DPFPGlobal getVerificationFactory() { return FABRICA; }
	public static DPFPGlobal getFeatureExtractionFactory() { return FABRICA; }
	public static DPFPGlobal getSampleConversionFactory() { return FABRICA; }
	public static DPFPGlobal getTemplateFactory() { return FABRICA; }

	public DPFPCapture createCapture() { return new DPFPCapture(); }
	public DPFPEnrollment createEnrollment() { return new DPFPEnrollment(); }
	public DPFPVerification createVerification() { return new DPFPVerification(); }
	public DPFPFeatureExtraction createFeatureExtraction() { return new DPFPFeatureExtraction(); }
	public Image createImage(DPFPSample sample) { return sample.getImage(); }
	public DPFPTemplate createTemplate(byte[] datos) { return new DPFPTemplate(BitSet.valueOf(datos)); }
}
