// Stand-in for the fingerprint reader SDK (see README): one touch, the image that the reader took.
package com.digitalpersona.onetouch;

import java.awt.image.BufferedImage;

public class DPFPSample {
	private final BufferedImage imagen;

	public DPFPSample(BufferedImage imagen) {
		this.imagen = imagen;
	}

	public BufferedImage getImage() {
		return imagen;
	}
}
