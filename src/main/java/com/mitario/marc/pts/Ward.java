/*
 * Holds a ward's identifier and description as two strings; the constructor passes both through
 * the setters, which store them unchanged without checks.
 */
package com.mitario.marc.pts;

public class Ward {


	
	private String mWardID;
	private String mWardDesc;
	
	public Ward(String wardID, String wardDesc) {
		SetWardID(wardID);
		SetWardDesc(wardDesc);
	}
	public String GetWardID() {
		return mWardID;
	}
	public void SetWardID(String wardID) {
		this.mWardID = wardID;
	}
	public String GetWardDesc() {
		return mWardDesc;
	}
	public void SetWardDesc(String wardDesc) {
		this.mWardDesc = wardDesc;
	}
}
