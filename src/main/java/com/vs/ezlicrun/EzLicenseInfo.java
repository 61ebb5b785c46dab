/*
 * Holds the plain license fields that EzLicenseFullInfo extends and that generateKey reads through
 * these getters, with defaults that mark a field as unset. The model and type codes start at -1,
 * which generateKey refuses with status codes 1 and 2, so both must be set before a key is made;
 * the mode bitmap starts at 0.
 */
package com.vs.ezlicrun;

import java.util.Date;

//License fields that a license key carries
public class EzLicenseInfo
{
	/**
	 * rechargeEzlmKey sets whatever integer the key carries here, with no range check.
	 */
	private int licenseModelCode = -1;
	private int licenseTypeCode = -1;
	private int licenseModeBitmap = 0;
	//null for no expiration, -1 for no quota or usage limit
	private Date expirationDate = null;
	private long quotaValue = -1;
	private long usageValue = -1;
	/**
	 * Each of these strings stays null when unset and is then written into the key as the "~"
	 * marker, so null survives a generate and recharge round trip.
	 */
	private String options = null;
	private String customKey = null;
	private String customCookie = null;

	public int getLicenseModelCode()
	{
		return licenseModelCode;
	}

	public void setLicenseModelCode(int licenseModelCode)
	{
		this.licenseModelCode = licenseModelCode;
	}

	public int getLicenseTypeCode()
	{
		return licenseTypeCode;
	}

	public void setLicenseTypeCode(int licenseTypeCode)
	{
		this.licenseTypeCode = licenseTypeCode;
	}

	public int getLicenseModeBitmap()
	{
		return licenseModeBitmap;
	}

	public void setLicenseModeBitmap(int licenseModeBitmap)
	{
		this.licenseModeBitmap = licenseModeBitmap;
	}

	public Date getExpirationDate()
	{
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate)
	{
		this.expirationDate = expirationDate;
	}

	public long getQuotaValue()
	{
		return quotaValue;
	}

	public void setQuotaValue(long quotaValue)
	{
		this.quotaValue = quotaValue;
	}

	public long getUsageValue()
	{
		return usageValue;
	}

	public void setUsageValue(long usageValue)
	{
		this.usageValue = usageValue;
	}

	public String getOptions()
	{
		return options;
	}

	public void setOptions(String options)
	{
		this.options = options;
	}

	public String getCustomKey()
	{
		return customKey;
	}

	public void setCustomKey(String customKey)
	{
		this.customKey = customKey;
	}

	public String getCustomCookie()
	{
		return customCookie;
	}

	public void setCustomCookie(String customCookie)
	{
		this.customCookie = customCookie;
	}
}
