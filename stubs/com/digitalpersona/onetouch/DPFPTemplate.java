// Stand-in for the fingerprint reader SDK (see README): a template, the bitwise majority of the
// features of the enrolment touches, stored as the bytes of its bits.
package com.digitalpersona.onetouch;

import java.util.BitSet;

public class DPFPTemplate extends DPFPFeatureSet {

	public DPFPTemplate(BitSet bits) {
		super(bits);
	}

	public byte[] serialize() {
		return bits.toByteArray();
	}
}
