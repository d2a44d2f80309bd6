// Stand-in for the fingerprint reader SDK (see README): the template of MUESTRAS touches, their bitwise
// majority, ready when each of them matches it and failed when one does not.
package com.digitalpersona.onetouch.processing;

import com.digitalpersona.onetouch.DPFPFeatureSet;
import com.digitalpersona.onetouch.DPFPTemplate;
import com.digitalpersona.onetouch.verification.DPFPVerification;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class DPFPEnrollment {
	public enum TemplateStatus { TEMPLATE_STATUS_INSUFFICIENT, TEMPLATE_STATUS_READY, TEMPLATE_STATUS_FAILED }

	public static final int MUESTRAS = 4;
	private final List<DPFPFeatureSet> muestras = new ArrayList<DPFPFeatureSet>();
	private TemplateStatus estado = TemplateStatus.TEMPLATE_STATUS_INSUFFICIENT;
	private DPFPTemplate template;

	/**
	 * Never throws the DPFPImageQualityException it declares, which the SDK uses to refuse poor
	 * features; here such a touch shows only as a failed template once four are in.
	 */
	public void addFeatures(DPFPFeatureSet features) throws DPFPImageQualityException {
		if (muestras.size() == MUESTRAS)
			return;
		muestras.add(features);
		if (muestras.size() < MUESTRAS)
			return;
		BitSet mayoria = new BitSet(DPFPFeatureSet.BITS);
		for (int i = 0; i < DPFPFeatureSet.BITS; i++) {
			int votos = 0;
			for (DPFPFeatureSet muestra : muestras)
				if (muestra.bits.get(i))
					votos++;
			mayoria.set(i, 2 * votos > MUESTRAS);
		}
		template = new DPFPTemplate(mayoria);
		estado = TemplateStatus.TEMPLATE_STATUS_READY;
		for (DPFPFeatureSet muestra : muestras)
			if (!new DPFPVerification().verify(muestra, template).isVerified())
				estado = TemplateStatus.TEMPLATE_STATUS_FAILED;
	}

	public TemplateStatus getTemplateStatus() {
		return estado;
	}

	public DPFPTemplate getTemplate() {
		return estado == TemplateStatus.TEMPLATE_STATUS_READY ? template : null;
	}

	public int getFeaturesNeeded() {
		return MUESTRAS - muestras.size();
	}

	public void clear() {
		muestras.clear();
		estado = TemplateStatus.TEMPLATE_STATUS_INSUFFICIENT;
		template = null;
	}
}
