/*
 * Holds the six strings of one registration, set once by the constructor and only read back;
 * nothing is checked, so null or empty values pass through unchanged.
 */
package com.ibm.akg.registration;

/** The data of one product registration, as passed to RegistrationUtils.register().
 */
public class RegistrationData {
	
	private String _prodName;
	private String _featureName;
	private String _prodVers;
	private String _prodRel;
	private String _prodMod;
	private String _prodID;
	
	/**
	 * Keep this parameter order: RegistrationExample.data passes each run of six values
	 * positionally to the first public constructor.
	 */
	public RegistrationData(String prodName, String featureName, String prodVers, String prodRel, String prodMod, String prodID) {
		_prodName = prodName;
		_featureName = featureName;
		_prodVers = prodVers;
		_prodRel = prodRel;
		_prodMod = prodMod;
		_prodID = prodID;
	}
	
	public String getProdName() {
		return _prodName;
	}
	
	public String getFeatureName() {
		return _featureName;
	}
	
	public String getProdVers() {
		return _prodVers;
	}
	
	public String getProdRel() {
		return _prodRel;
	}
	
	public String getProdMod() {
		return _prodMod;
	}
	
	public String getProdID() {
		return _prodID;
	}
}
