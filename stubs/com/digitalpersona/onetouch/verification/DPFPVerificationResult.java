// Stand-in for the fingerprint reader SDK (see README): whether features matched a template.
package com.digitalpersona.onetouch.verification;

public class DPFPVerificationResult {
	private final boolean verified;

	public DPFPVerificationResult(boolean verified) {
		this.verified = verified;
	}

	public boolean isVerified() {
		return verified;
	}
}
