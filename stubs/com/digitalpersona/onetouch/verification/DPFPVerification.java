// Stand-in for the fingerprint reader SDK (see README): features match a template when the share of
// their bits that differ is under UMBRAL.
package com.digitalpersona.onetouch.verification;

import com.digitalpersona.onetouch.DPFPFeatureSet;
import com.digitalpersona.onetouch.DPFPTemplate;

public class DPFPVerification {
	public static final double UMBRAL = 0.2;

	public DPFPVerificationResult verify(DPFPFeatureSet features, DPFPTemplate template) {
		return new DPFPVerificationResult(features.diferencia(template) < UMBRAL);
	}
}
