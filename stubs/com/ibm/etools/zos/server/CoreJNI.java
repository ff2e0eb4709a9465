package com.ibm.etools.zos.server;

/** Stand-in for the bridge to the host system's product registration services,
 * which can't be had here. Those services enforce the system's product enablement
 * (licence) policy; this stand-in always refuses: no product is defined, every
 * registration is disabled and no deregistration succeeds.
 */
public class CoreJNI {
	
	// IFAEDSTA_NOTDEFINED, IFAEDREG_DISABLED, and a failed deregistration
	private static final byte STATUS_NOTDEFINED = 4;
	private static final byte REGISTER_DISABLED = 4;
	private static final int DEREGISTER_FAILED = 8;
	
	/** @return 4 bytes, the return code in byte 3 */
	public static byte[] getProductStatus(String prodName, String featureName, String prodID) {
		return new byte[] { 0, 0, 0, STATUS_NOTDEFINED };
	}
	
	/** @return 12 bytes, the return code in byte 3 and the product token in bytes 4..11 */
	public static byte[] registerProduct(String prodName, String featureName, String prodVers, String prodRel, String prodMod, String prodID) {
		byte[] result = new byte[12];
		result[3] = REGISTER_DISABLED;
		return result;
	}
	
	/** @return the deregistration return code */
	public static int deregisterProduct(byte[] prodToken) {
		return DEREGISTER_FAILED;
	}
}
