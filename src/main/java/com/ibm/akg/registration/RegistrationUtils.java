package com.ibm.akg.registration;

import com.ibm.etools.zos.server.CoreJNI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/** This class performs the algorithm necessary for basic product registration.
 * <p>
 */
public class RegistrationUtils {
	
	// Constants
	private static final String CORE_LIBRARY = "akgcore"; //$NON-NLS-1$
	private static final String AMODE31 = "31"; //$NON-NLS-1$
	private static final String AMODE64 = "64"; //$NON-NLS-1$
	private static final String AKG_HOME_ENVVAR = "AKG_HOME"; //$NON-NLS-1$
	
	// Return codes of getProductStatus()
	private static final int IFAEDSTA_SUCCESS = 0;
	private static final int IFAEDSTA_NOTDEFINED = 4;
	private static final int IFAEDSTA_NOTAVAILABLE = 8;
	
	// Return codes of registerProduct()
	private static final int IFAEDREG_SUCCESS = 0;
	private static final int IFAEDREG_DISABLED = 4;
	private static final int IFAEDREG_NOTAVAILABLE = 8;
	private static final int IFAEDREG_LIMITEXCEEDED = 12;
	
	// Variables
	private static String _mode;
	private static String _versionString;
	private static boolean debug = false;
	
	static {
		// Tries the 31-bit library first and falls back to the 64-bit one. _mode records which one
		// loaded, so isAmode31() always has a value once the class is initialized.
		boolean loaded = true;
		try {
			System.loadLibrary(CORE_LIBRARY);
			_mode = AMODE31;
		} catch (Throwable t) {
			try {
				System.loadLibrary(CORE_LIBRARY+AMODE64);
				_mode = AMODE64;
			} catch (Throwable t2) {
				loaded = false;
				String msg = new StringBuilder("Library Load Error: ").append("lib").append(CORE_LIBRARY).append(".so or lib").append(CORE_LIBRARY).append(AMODE64).append(".so").append(System.getProperty("line.separator")).append("java.library.path: ").append(System.getProperty("java.library.path")).toString(); //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				RegistrationPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.akg.registration", msg)); //$NON-NLS-1$
				System.err.println(msg);
				t.printStackTrace();
				t2.printStackTrace();
			}
		}
		// If neither library loads, the whole JVM exits after logging both stack traces, not just
		// this plug-in.
		if (!loaded)
			System.exit(-1);
	}
	
	/** Is this a 31 bit LE API? 
	 * @return <boolean> <code>true</code> if it's an 31 bit JNI call, <code>false</code> otherwise for 64 bit call
	 */
	public static boolean isAmode31() {
		if (_mode.equals(AMODE31))
			return true;
		return false;
	}
	
	/** Get the version information from ${AKG_HOME}/IBM/AKGFTxxx file 
	 * and place it in the _versionString variable. Within that file
	 * the version information is the second token of the first line,
	 * e.g.:
	 * <p>
	 * AKGFTxxx n.n.n ...
	 * <p>
	 * Note: If the version doesn't contain any '.' delimeter, it will be
	 * added between the digits.
	 * 
	 * @return <String> The version information on success, or <code>null</code> if the version information is not found
	 */
	private static String getVersionString() {
		// Only a found version is cached. When nothing is found, the directory is scanned again on
		// every call.
		if (_versionString==null) {
			String akghome = getAKGHOME();
			IPath ibmDirectoryPath = new Path(akghome);
			ibmDirectoryPath = ibmDirectoryPath.append("IBM"); //$NON-NLS-1$
			File ibmDirectory = ibmDirectoryPath.toFile();
			if (ibmDirectory!=null && ibmDirectory.isDirectory() ) {
				File versionFile	= null;
				for (File file : ibmDirectory.listFiles()) {
					// Find the greatest-named AKGFT file
					String versionFilePattern = "AKGFT[0-9][0-9][0-9]"; //$NON-NLS-1$
					// The pattern fixes exactly three digits, so comparing names as strings gives
					// the same order as comparing them as numbers: AKGFT120 beats AKGFT099.
					if (file.getName().matches(versionFilePattern) ) {
						if (versionFile==null) {
							versionFile = file;
						} else {
							// if file is greater than what we have already,
							// then use it instead
							if ( file.getName().compareTo(versionFile.getName())>0 ) {
								versionFile = file;
							}
						}
					}
				}
				if (versionFile!=null) {
					if (RegistrationUtils.debug) System.out.println(new StringBuilder("RegistrationUtils.getVersionString() : Reading version information from ").append(versionFile.toString()).toString()); //$NON-NLS-1$
					BufferedReader br = null;
					try {
						br = new BufferedReader(new FileReader(versionFile));
						String line = br.readLine();
						if (line != null) {
							StringTokenizer tokenizer = new StringTokenizer(line);
							// The first line needs at least three tokens. With only two, no
							// version is set even if the second token looks like one.
							if (tokenizer.countTokens()>2) {
								tokenizer.nextToken(); // Skip the first token
								// The version token may consist of digits without '.' delimiters
								String token = tokenizer.nextToken();
								String ver = token;
								// A token without dots gets a dot after each digit except the last
								// character: "123" becomes "1.2.3", and "12a" becomes "1.2.a".
								if (token.indexOf(".")<0) { //$NON-NLS-1$
									ver = ""; //$NON-NLS-1$
									for (int i=0; i<token.length(); i++) {
										char c = token.charAt(i);
										if (i==token.length()-1) {
											ver += c;
										} else {
											ver += c;
											if (Character.isDigit(c))
												ver += "."; //$NON-NLS-1$
										}
									}
								}
								RegistrationUtils._versionString = ver;
							}
						}
					} catch (IOException ioEX) {
						RegistrationPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.akg.registration", ioEX.getMessage(), ioEX)); //$NON-NLS-1$
						ioEX.printStackTrace();
					} finally {
						if (br!=null) {
							try {
								br.close();
							} catch (IOException ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			}
			if (RegistrationUtils.debug) System.out.println(new StringBuilder("RegistrationUtils.getVersionString() : Returning version ").append(RegistrationUtils._versionString).toString()); //$NON-NLS-1$
		}
		return RegistrationUtils._versionString;
	}
	
	/** This method gets the Product Version. It parses the getVersionString() to return this information.
	 * @return <String> the Product Version, or <code>null</code> if the version information is not found
	 */
	public static String getVersion() {
		String s = getVersionString();
		if (s==null)
			return null;
		String ver = ""; //$NON-NLS-1$
		int dotCount = 0;
		// Collects only the digits before the first dot, skipping any other character: "1.2.3"
		// gives "1", "10.2" gives "10". No digits there gives null.
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if (c=='.') {
				dotCount++;
			}
			if (dotCount==0) {
				if (Character.isDigit(c)) {
					ver += c;
				}
			}
		}
		return ver.length()==0 ? null : ver;
	}
	
	/** This method gets the Product Release. It parses the getVersionString() to return this information.
	 * @return <String> the Product Release, or <code>null</code> if the version information is not found
	 */
	public static String getRelease() {
		String s = getVersionString();
		if (s==null)
			return null;
		String rel = ""; //$NON-NLS-1$
		int dotCount = 0;
		// Collects only the digits between the first and second dots: "1.2.3" gives "2". A version
		// with no dot gives null.
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if (c=='.') {
				dotCount++;
			}
			if (dotCount==1) {
				if (Character.isDigit(c)) {
					rel += c;
				}
			}
		}
		return rel.length()==0 ? null : rel;
	}
	
	/** This method gets the Product Modification. It parses the getVersionString() to return this information.
	 * @return <String> the Product Modification, or <code>null</code> if the version information is not found
	 */
	public static String getModification() {
		String s = getVersionString();
		if (s==null)
			return null;
		String mod = ""; //$NON-NLS-1$
		int dotCount = 0;
		// Collects only the digits between the second and third dots: "1.2.3" gives "3". Anything
		// after a third dot is ignored.
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if (c=='.') {
				dotCount++;
			}
			if (dotCount==2) {
				if (Character.isDigit(c)) {
					mod += c;
				}
			}
		}
		return mod.length()==0 ? null : mod;
	}
	
	/** This method gets the AKG_HOME path. 
	 * If the AKG_HOME environment variable is not set, the path is derived
	 * from the plugin bundle location.
	 * @return <String> the AKG_HOME path
	 */
	public static String getAKGHOME() {
		String akghome = System.getenv(AKG_HOME_ENVVAR);
		// An empty variable counts as unset.
		if (akghome==null || akghome.length()==0) {
			String bundleLocation = RegistrationPlugin.getDefault().getBundle().getLocation();
			// Everything up to the last ':' is dropped, leaving the file system path of the
			// bundle.
			bundleLocation = bundleLocation.substring(bundleLocation.lastIndexOf(':')+1);
			IPath akgPath = new Path(bundleLocation);
			// The product home is taken as three levels above the bundle:
			// "/u/akg/eclipse/plugins/bundle.jar" gives "/u/akg".
			akgPath = akgPath.removeLastSegments(3);
			akghome = akgPath.toOSString();
		}
		if (RegistrationUtils.debug) System.out.println(new StringBuilder("RegistrationUtils.getAKGHOME() : Returning ").append(akghome).toString()); //$NON-NLS-1$
		return akghome;
	}
	
	/** This method registers a product. Expects a list of 1 or more RegistrationData objects.
	 * Registration is attempted for each entry whose product status is IFAEDSTA_SUCCESS (0),
	 * and always for the last entry. If the last registration returns IFAEDREG_NOTAVAILABLE (8),
	 * this isn't considered to be a failure.
	 * 
	 * @param data Registration data
	 * @return <byte> Registration Token of the last successful registration
	 * @throws Exception if no data is supplied or no registration succeeded
	 */
	public static byte[] register(RegistrationData[] data) throws Exception {
		// A null or empty array is rejected before any native call is made.
		if (data==null || data.length==0) {
			String msg = "RegistrationUtils.register() : Registration data not supplied"; //$NON-NLS-1$
			RegistrationPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.akg.registration", msg)); //$NON-NLS-1$
			System.err.println(msg);
			throw new Exception(msg);
		}
		String lineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$
		byte[] prodToken = null;
		// Starts at -1 so it matches none of the status or registration codes until a native
		// result sets it.
		int returnCode=-1;
		StringBuffer failureMessage = new StringBuffer();
		for (int index=0; index<data.length; index++) {
			byte[] status = CoreJNI.getProductStatus(data[index].getProdName(),data[index].getFeatureName(),data[index].getProdID());
			boolean doRegistration = false;
			if (status!=null && status.length>=4) {
				// Byte 3 of the status carries the return code; the mask turns a signed byte into
				// 0..255, so 0x88 reads as 136 rather than -120.
				returnCode = status[3] & 0xFF;
				switch (returnCode) {
				case RegistrationUtils.IFAEDSTA_SUCCESS:    // 0
					// We will attempt a first registration attempt
					doRegistration = true;
					break;
				case RegistrationUtils.IFAEDSTA_NOTDEFINED:  // 4
				    break;
				case RegistrationUtils.IFAEDSTA_NOTAVAILABLE:// 8
				    break;
				default:
					String msg = new StringBuilder("RegistrationUtils.register() : getProductStatus() returned 0x").append(String.format("%02X", returnCode)).toString(); //$NON-NLS-2$
					RegistrationPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.akg.registration", msg)); //$NON-NLS-1$
					System.err.println(msg);
					failureMessage.append(msg);
					failureMessage.append(lineSeparator);
					break;
				}
			} else {
				String msg = "RegistrationUtils.register() : getProductStatus() returned invalid status"; //$NON-NLS-1$
				RegistrationPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.akg.registration", msg)); //$NON-NLS-1$
				System.err.println(msg);
				failureMessage.append(msg);
				failureMessage.append(lineSeparator);
			}
			if (!doRegistration) {
				// An entry whose status was 4, 8, an unknown code or invalid is skipped, unless it
				// is the last one, which is always attempted whatever its status.
				if (index==data.length-1) {
					// Always attempt registration for the last entry
					doRegistration = true;
				}
			}
			if (doRegistration) {
				if (RegistrationUtils.debug) {
					String msg = new StringBuilder("RegistrationUtils.register() : The registration data selected for registration is:") //$NON-NLS-1$
								.append(lineSeparator).append("   ProdName: ") //$NON-NLS-1$
								.append(data[index].getProdName())
								.append(lineSeparator).append("   FeatureName: ") //$NON-NLS-1$
								.append(data[index].getFeatureName())
								.append(lineSeparator).append("   ProdVers: ") //$NON-NLS-1$
								.append(data[index].getProdVers())
								.append(lineSeparator).append("   ProdRel: ") //$NON-NLS-1$
								.append(data[index].getProdRel())
								.append(lineSeparator).append("   ProdMod: ") //$NON-NLS-1$
								.append(data[index].getProdMod())
								.append(lineSeparator).append("   ProdID: ") //$NON-NLS-1$
								.append(data[index].getProdID())
							.toString();
					RegistrationPlugin.getDefault().getLog().log(new Status(IStatus.INFO, "com.ibm.akg.registration", msg)); //$NON-NLS-1$
				}
				byte[] result = CoreJNI.registerProduct(
						data[index].getProdName(), 
						data[index].getFeatureName(),
						data[index].getProdVers(), 
						data[index].getProdRel(), 
						data[index].getProdMod(), 
						data[index].getProdID());
				if (RegistrationUtils.debug) {
					String msg = null;
					if (result!=null) { 
						msg = new StringBuilder("CoreJNI.registerProduct() returned ").append(result.length).append(" bytes: ").toString(); //$NON-NLS-1$ //$NON-NLS-2$
						for (byte b : result) {
							msg += String.format("%02X", b); //$NON-NLS-1$
						}
					} else {
						msg = "CoreJNI.registerProduct() returned NULL"; //$NON-NLS-1$
					}
					RegistrationPlugin.getDefault().getLog().log(new Status(IStatus.INFO, "com.ibm.akg.registration", msg)); //$NON-NLS-1$
				}
				if (result!=null && result.length>0) {
					returnCode = result[3] & 0xFF;
					String msg = null;
					// A return code of 8 (IFAEDREG_NOTAVAILABLE) for the last entry
					// is not treated as a failure
					if (returnCode==RegistrationUtils.IFAEDREG_NOTAVAILABLE && index==data.length-1) {
						msg = new StringBuilder("RegistrationUtils.register() : registerProduct() returned 0x").append(String.format("%02X", returnCode)).toString(); //$NON-NLS-2$
						RegistrationPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.akg.registration", msg)); //$NON-NLS-1$
						System.err.println(msg);
						// Pretend that the registration was a success 
						returnCode=RegistrationUtils.IFAEDREG_SUCCESS;
					}
					// Report the registration result
					switch (returnCode) {
					case RegistrationUtils.IFAEDREG_SUCCESS:
						msg = new StringBuilder("RegistrationUtils.register() : Product registration was completed with NAME=").append(data[index].getProdName()) //$NON-NLS-2$
									.append(" FEATURE=").append(data[index].getFeatureName()) //$NON-NLS-1$
									.append(" VERSION=").append(data[index].getProdVers()).append(".").append(data[index].getProdRel()).append(".").append(data[index].getProdMod()) //$NON-NLS-4$ //$NON-NLS-5$
									.append(" ID=").append(data[index].getProdID()).toString(); //$NON-NLS-1$
						RegistrationPlugin.getDefault().getLog().log(new Status(IStatus.INFO, "com.ibm.akg.registration", msg)); //$NON-NLS-1$
						// The token is bytes 4..11 of the result. Each later success replaces it,
						// so the caller gets the token of the last successful registration only.
						prodToken = new byte[8];
						System.arraycopy(result, 4, prodToken, 0, 8);
						// Skips the generic denial report below, which every other code falls
						// through to.
						continue;
					case RegistrationUtils.IFAEDREG_DISABLED:
						msg = new StringBuilder("REGISTRATION HAS BEEN DENIED FOR PRODUCT WITH NAME=").append(data[index].getProdName()) //$NON-NLS-1$ 
									.append(" FEATURE=").append(data[index].getFeatureName()) //$NON-NLS-1$
									.append(" DUE TO ").append("IFAEDREG_DISABLED").toString(); //$NON-NLS-2$
						RegistrationPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.akg.registration", msg)); //$NON-NLS-1$
						System.err.println(msg);
						failureMessage.append(msg);
						failureMessage.append(lineSeparator);
						break;
					case RegistrationUtils.IFAEDREG_NOTAVAILABLE:
						msg = new StringBuilder("REGISTRATION HAS BEEN DENIED FOR PRODUCT WITH NAME=").append(data[index].getProdName()) //$NON-NLS-1$ 
									.append(" FEATURE=").append(data[index].getFeatureName()) //$NON-NLS-1$
									.append(" DUE TO ").append("IFAEDREG_NOTAVAILABLE").toString(); //$NON-NLS-2$
						RegistrationPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.akg.registration", msg)); //$NON-NLS-1$
						System.err.println(msg);
						failureMessage.append(msg);
						failureMessage.append(lineSeparator);
						break;
					case RegistrationUtils.IFAEDREG_LIMITEXCEEDED:
						msg = new StringBuilder("REGISTRATION HAS BEEN DENIED FOR PRODUCT WITH NAME=").append(data[index].getProdName()) //$NON-NLS-1$ 
									.append(" FEATURE=").append(data[index].getFeatureName()) //$NON-NLS-1$
									.append(" DUE TO ").append("IFAEDREG_LIMITEXCEEDED").toString(); //$NON-NLS-2$
						RegistrationPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.akg.registration", msg)); //$NON-NLS-1$
						System.err.println(msg);
						failureMessage.append(msg);
						failureMessage.append(lineSeparator);
						break;
					default:
						break;
					}
					// Reached for every code except success, including the three already reported
					// by name, so those denials are logged and added to the failure text twice.
					msg = new StringBuilder("REGISTRATION HAS BEEN DENIED FOR PRODUCT WITH NAME=").append(data[index].getProdName()) //$NON-NLS-1$
								.append(" FEATURE=").append(data[index].getFeatureName()) //$NON-NLS-1$
								.append(" DUE TO RETURN CODE=0x").append(String.format("%02X", returnCode)).toString(); //$NON-NLS-2$
					RegistrationPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.akg.registration", msg)); //$NON-NLS-1$
					System.err.println(msg);
					failureMessage.append(msg);
					failureMessage.append(lineSeparator);
				} else {
					String msg = new StringBuilder("REGISTRATION HAS BEEN DENIED FOR PRODUCT WITH NAME=").append(data[index].getProdName()) //$NON-NLS-1$
							.append(" FEATURE=").append(data[index].getFeatureName()) //$NON-NLS-1$
							.append(" DUE TO REGISTRATION RETURNING NO BYTES").toString(); //$NON-NLS-1$
					RegistrationPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.akg.registration", msg)); //$NON-NLS-1$
					System.err.println(msg);
					failureMessage.append(msg);
					failureMessage.append(lineSeparator);
				}
			}
		}
		// Thrown only when no registration succeeded. The message joins every status and
		// registration failure collected above, one per line.
		if (prodToken==null)
			throw new Exception(failureMessage.toString());
        return prodToken;
	}
	
	/** This method deregisters a product registration.
	 * 
	 * @param prodToken Product Token
	 * @return <int> the deregistration return code
	 */
	public static int deregister(byte[] prodToken) {
        return CoreJNI.deregisterProduct(prodToken);
	}
	
	/** Turn debug on or off.
	 * 
	 * @param debug boolean
	 */
	public static void setDebug(boolean debug) {
		// The flag is static, so turning it on or off affects all callers in this JVM.
		RegistrationUtils.debug=debug;
	}
}
