// Stand-in for the fingerprint reader SDK (see README): what a set of features is taken for.
package com.digitalpersona.onetouch;

public enum DPFPDataPurpose {
	DATA_PURPOSE_ENROLLMENT, DATA_PURPOSE_VERIFICATION
}
