/*
 * Holds one signature's key id and time, plus a user id that starts as an empty string and is
 * filled in later through its public setter.
 */
package com.elralin.pgp.inspect;

import com.elralin.pgp.KeyPairInformation;

import java.util.Date;

public class SignatureItem {
	private long keyId;
	private Date signatureTime;
	private String userId = "";

	public SignatureItem(long keyId, Date time) {
		this.keyId = keyId;
		this.signatureTime = time;
	}

	public long getKeyId() {
		return keyId;
	}
	
	/**
	 * Formats the numeric key id with KeyPairInformation.keyId2Hex, so the output follows that
	 * helper's formatting.
	 */
	public String getKeyIdHex() {
		return KeyPairInformation.keyId2Hex(getKeyId());
	}

	public Date getSignatureTime() {
		return signatureTime;
	}

	void setKeyId(long keyId) {
		this.keyId = keyId;
	}

	void setSignatureTime(Date signatureTime) {
		this.signatureTime = signatureTime;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	
}
