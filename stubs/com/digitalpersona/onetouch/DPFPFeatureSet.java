// Stand-in for the fingerprint reader SDK (see README): the features of a touch, the image reduced
// to a LADO x LADO grey grid with one bit a cell that is darker than the image's mean.
package com.digitalpersona.onetouch;

import java.util.BitSet;

public class DPFPFeatureSet {
	public static final int LADO = 16, BITS = LADO * LADO;
	public final BitSet bits;

	public DPFPFeatureSet(BitSet bits) {
		this.bits = bits;
	}

	/** Share of the bits that differ between these features and the other ones, 0 to 1. */
	public double diferencia(DPFPFeatureSet otro) {
		BitSet distintos = (BitSet) bits.clone();
		distintos.xor(otro.bits);
		return distintos.cardinality() / (double) BITS;
	}
}
