// Stand-in for the fingerprint reader SDK (see README): the features of a sample, its image reduced
// to a grey grid of DPFPFeatureSet.LADO cells a side, one bit a cell darker than the image's mean.
package com.digitalpersona.onetouch.processing;

import com.digitalpersona.onetouch.DPFPDataPurpose;
import com.digitalpersona.onetouch.DPFPFeatureSet;
import com.digitalpersona.onetouch.DPFPSample;

import java.awt.image.BufferedImage;
import java.util.BitSet;

public class DPFPFeatureExtraction {
	/** Grey levels (0 to 255) between the lightest and the darkest cell that a usable sample has. */
	public static final double CONTRASTE_MINIMO = 32;

	public DPFPFeatureSet createFeatureSet(DPFPSample sample, DPFPDataPurpose purpose) throws DPFPImageQualityException {
		final int lado = DPFPFeatureSet.LADO;
		BufferedImage imagen = sample.getImage();
		int ancho = imagen.getWidth(), alto = imagen.getHeight();
		if (ancho < lado || alto < lado)
			throw new DPFPImageQualityException("La imagen es demasiado pequeña");
		double[] gris = new double[DPFPFeatureSet.BITS];
		int[] pixeles = new int[DPFPFeatureSet.BITS];
		for (int y = 0; y < alto; y++)
			for (int x = 0; x < ancho; x++) {
				int rgb = imagen.getRGB(x, y), celda = y * lado / alto * lado + x * lado / ancho;
				gris[celda] += ((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) / 3.0;
				pixeles[celda]++;
			}
		double media = 0, minimo = 255, maximo = 0;
		for (int i = 0; i < gris.length; i++) {
			gris[i] /= pixeles[i];
			media += gris[i] / gris.length;
			minimo = Math.min(minimo, gris[i]);
			maximo = Math.max(maximo, gris[i]);
		}
		if (maximo - minimo < CONTRASTE_MINIMO)
			throw new DPFPImageQualityException("La imagen tiene muy poco contraste");
		BitSet bits = new BitSet(DPFPFeatureSet.BITS);
		for (int i = 0; i < gris.length; i++)
			bits.set(i, gris[i] < media);
		return new DPFPFeatureSet(bits);
	}
}
