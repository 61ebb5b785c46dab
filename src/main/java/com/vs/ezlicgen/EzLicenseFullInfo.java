package com.vs.ezlicgen;

import com.vs.ezlicrun.EzLicExceptionBase;
import com.vs.ezlicrun.EzLicenseInfo;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Date;

//License fields with their creation details, and the license key made of them
public class EzLicenseFullInfo extends EzLicenseInfo
{
	private static final int ERROR_INVALID_MODEL = 1;
	private static final int ERROR_INVALID_TYPE = 2;
	private static final int ERROR_NO_KEY = 3;
	private static final int ERROR_INVALID_KEY = 4;
	private static final int ERROR_OTHER_ISV = 5;
	//Marks a field that is not set; it is not a base64url character
	private static final String NULL_FIELD = "~";
	/**
	 * Number of entries in the fields array of generateKey. Splitting an intact key gives one part
	 * more: the empty string after the last dot.
	 */
	private static final int KEY_FIELD_COUNT = 18;

	private String userHostNetName = null;
	private Date creationDate = null;
	private long creationTimestamp = 0;
	private String creatorUsername = null;
	private String productName = null;
	private String endCustomerCompanyName = null;
	private boolean enforce = false;

	//The creation timestamp serves as the key id
	public long getId()
	{
		return creationTimestamp;
	}

	public void setUserHostNetName(String userHostNetName)
	{
		this.userHostNetName = userHostNetName;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}

	public void setCreationTimestamp(long creationTimestamp)
	{
		this.creationTimestamp = creationTimestamp;
	}

	public String getCreatorUsername()
	{
		return creatorUsername;
	}

	public void setCreatorUsername(String creatorUsername)
	{
		this.creatorUsername = creatorUsername;
	}

	public String getProductName()
	{
		return productName;
	}

	public void setProductName(String productName)
	{
		this.productName = productName;
	}

	public String getEndCustomerCompanyName()
	{
		return endCustomerCompanyName;
	}

	public void setEndCustomerCompanyName(String endCustomerCompanyName)
	{
		this.endCustomerCompanyName = endCustomerCompanyName;
	}

	public void setEnforce(boolean enforce)
	{
		this.enforce = enforce;
	}

	/**
	 * The key is one line: each field in base64url, or "~" when it is not set, each followed by ".",
	 * then the SHA-256 check value of all that comes before it. The product password enters as its
	 * digest, so another password gives another key. The custom cookie is the one set on the info;
	 * the ISV password and the compatibility flag do not enter the key.
	 */
	public String generateKey(String isvUserName, String isvPassword, String customCookie, boolean compatible, String productPassword) throws EzLicExceptionBase
	{
		if (getLicenseModelCode() == -1) {
			throw new EzLicExceptionBase(ERROR_INVALID_MODEL, "Invalid license model");
		}
		if (getLicenseTypeCode() == -1) {
			throw new EzLicExceptionBase(ERROR_INVALID_TYPE, "Invalid license type");
		}
		// The order here is the key format. rechargeEzlmKey reads each value back by index, so
		// moving, adding or dropping a field changes every key and needs KEY_FIELD_COUNT and those
		// indexes kept in step. Index 1 is never read back.
		Object[] fields = {isvUserName, productPassword == null ? null : digest(productPassword), creatorUsername,
			creationTimestamp, creationDate == null ? null : creationDate.getTime(), productName, endCustomerCompanyName,
			userHostNetName, enforce, getLicenseModelCode(), getLicenseTypeCode(), getLicenseModeBitmap(),
			getExpirationDate() == null ? null : getExpirationDate().getTime(), getQuotaValue(), getUsageValue(),
			getOptions(), getCustomKey(), getCustomCookie()};
		StringBuilder key = new StringBuilder();
		for (Object field : fields) {
			if (field == null) {
				key.append(NULL_FIELD);
			} else {
				// Base64url without padding never yields "." or "~", so both stay free as
				// separator and null mark.
				key.append(Base64.getUrlEncoder().withoutPadding().encodeToString(String.valueOf(field).getBytes(StandardCharsets.UTF_8)));
			}
			key.append('.');
		}
		return key + digest(key.toString());
	}

	//Reads a key made by generateKey back into its fields; the key must be intact and made by userName
	public static EzLicenseFullInfo rechargeEzlmKey(String newKeyStr, String userName) throws EzLicExceptionBase
	{
		if (newKeyStr == null || newKeyStr.trim().length() == 0) {
			throw new EzLicExceptionBase(ERROR_NO_KEY, "No license key given");
		}
		String key = newKeyStr.trim();
		int checkStart = key.lastIndexOf('.') + 1;
		String fieldPart = key.substring(0, checkStart);
		String[] fields = fieldPart.split("\\.", -1);
		// A key with no dot gives checkStart 0 and a single part, so it fails the count. Any
		// change to a field or to the check value fails the digest compare.
		if (fields.length != KEY_FIELD_COUNT + 1 || !digest(fieldPart).equals(key.substring(checkStart))) {
			throw new EzLicExceptionBase(ERROR_INVALID_KEY, "Invalid license key");
		}
		String[] values = new String[KEY_FIELD_COUNT];
		EzLicenseFullInfo info = new EzLicenseFullInfo();
		try {
			for (int i = 0; i < KEY_FIELD_COUNT; i++) {
				// A "~" field stays null, and parsing null as a number throws. That throw and bad
				// base64 are both IllegalArgumentException, so both become code 4 below.
				if (!NULL_FIELD.equals(fields[i])) {
					values[i] = new String(Base64.getUrlDecoder().decode(fields[i]), StandardCharsets.UTF_8);
				}
			}
			info.setCreatorUsername(values[2]);
			info.setCreationTimestamp(Long.parseLong(values[3]));
			info.setCreationDate(values[4] == null ? null : new Date(Long.parseLong(values[4])));
			info.setProductName(values[5]);
			info.setEndCustomerCompanyName(values[6]);
			info.setUserHostNetName(values[7]);
			// Anything but "true", in any case, reads as false; this parse never throws.
			info.setEnforce(Boolean.parseBoolean(values[8]));
			info.setLicenseModelCode(Integer.parseInt(values[9]));
			info.setLicenseTypeCode(Integer.parseInt(values[10]));
			info.setLicenseModeBitmap(Integer.parseInt(values[11]));
			info.setExpirationDate(values[12] == null ? null : new Date(Long.parseLong(values[12])));
			info.setQuotaValue(Long.parseLong(values[13]));
			info.setUsageValue(Long.parseLong(values[14]));
			info.setOptions(values[15]);
			info.setCustomKey(values[16]);
			info.setCustomCookie(values[17]);
		} catch (IllegalArgumentException e) {
			throw new EzLicExceptionBase(ERROR_INVALID_KEY, "Invalid license key");
		}
		// Checked only after the key is proven intact, so a changed key reports 4, not 5. A null
		// userName matches only a key made with no ISV user name.
		if (values[0] == null ? userName != null : !values[0].equals(userName)) {
			throw new EzLicExceptionBase(ERROR_OTHER_ISV, "License key made by another ISV user");
		}
		return info;
	}

	private static String digest(String text)
	{
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			// Signum 1 keeps the hash positive and %064x pads leading zeros, so the check value is
			// always 64 lowercase hex digits.
			return String.format("%064x", new BigInteger(1, hash));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
