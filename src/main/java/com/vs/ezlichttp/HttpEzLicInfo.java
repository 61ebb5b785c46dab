/*
 * Translates the key generation form's text values into numeric license model and type codes and
 * back, decides from form flags or stored values which optional limits are present, and derives
 * the license mode bitmap from a filled license info. Every member is a static helper with no
 * shared state; the servlet calls the string parsers first and getlicenseModeBitmap last, once the
 * info is complete.
 */
package com.vs.ezlichttp;

import com.vs.ezlicrun.EzLicenseInfo;

import java.util.Date;

//Class for utils for http request
public class HttpEzLicInfo
{
	public static final String HTTPEZLIC_MODEL_USER = "user";
	public static final String HTTPEZLIC_MODEL_SERVER = "server";
	public static final int HTTPEZLIC_MODEL_USER_CODE = 1;
	public static final int HTTPEZLIC_MODEL_SERVER_CODE = 2;
	/**
	 * User model type codes reuse the values 1 to 3 of the server codes below, so a type code is
	 * only meaningful alongside its model code.
	 */
	public static final int HTTPEZLIC_TYPE_U_USER = 1;
	public static final int HTTPEZLIC_TYPE_U_NODE = 2;
	public static final int HTTPEZLIC_TYPE_U_FLOAT = 3;
	public static final int HTTPEZLIC_TYPE_SVR_CONC = 1;
	public static final int HTTPEZLIC_TYPE_SVR_CPU = 2;
	public static final int HTTPEZLIC_TYPE_SVR_MHZ = 3;
	public static final int HTTPEZLIC_TYPE_SVR_NMU = 4;
	/**
	 * Form phrases for each type, compared against the lowercased input.
	 */
	public static final String HTTPEZLIC_TYPE_USER = "license to user";
	public static final String HTTPEZLIC_TYPE_MACHINE = "license for machine";
	public static final String HTTPEZLIC_TYPE_FLOATING = "floating license";
	public static final String HTTPEZLIC_TYPE_USERLIMIT = "concurrent users limit";
	public static final String HTTPEZLIC_TYPE_ROLELIMIT = "named role limit";
	public static final String HTTPEZLIC_TYPE_CPUCOUNT = "cpu count limit";
	public static final String HTTPEZLIC_TYPE_CPUMHZ = "cpu mhz limit";
	public static final int HTTPEZLIC_TYPE_UNKNOWN = -1;

	//Function to check if usage is defined
	public static boolean usageIsDefined(int licenseModel, int licenseType)
	{
		// Usage applies to every model except the user model with user or node types, so an
		// unknown model code of -1 also counts as defined.
		boolean bUseIsDefined = true;
		if (licenseModel == HTTPEZLIC_MODEL_USER_CODE) {
		//check for user
			if ((licenseType == HTTPEZLIC_TYPE_U_USER) || (licenseType == HTTPEZLIC_TYPE_U_NODE)) {
				bUseIsDefined = false;
			}
		}
		return bUseIsDefined;
	}

	//Function to check if usage is defined
	public static boolean usageIsDefined(long usageGiven)
	{
		boolean bUseIsDefined = false;
		// -1 is the only value meaning none; zero counts as a defined usage, and
		// quotaIsDefined(long) below treats its input the same way.
		if (usageGiven != -1) {
			bUseIsDefined = true;
		}
		return bUseIsDefined;
	}

	//Function to check if quota is defined
	public static boolean quotaIsDefined(long quotaGiven)
	{
		boolean bQuotaIsDefined = false;
		if (quotaGiven != -1) {
			bQuotaIsDefined = true;
		}
		return bQuotaIsDefined;
	}

	public static boolean quotaIsDefined(String quotaGiven)
	{
		boolean bQuotaIsDefined = false;
		if (quotaGiven != null) {
			// Only true in any letter case enables the quota; surrounding spaces or other words do
			// not, and null gives false.
			if ("true".equals(quotaGiven.toLowerCase())) {
				bQuotaIsDefined = true;
			}
		}
		return bQuotaIsDefined;
	}

	public static boolean expirationDateIsDefined(Date expirationDateGiven)
	{
		boolean bExpirationDateIsDefined = false;
		if (expirationDateGiven != null) {
			bExpirationDateIsDefined = true;
		}
		return bExpirationDateIsDefined;
	}

	public static boolean expirationDateIsDefined(String timeLimitedString)
	{
		boolean bIsTimeLimited = false;
		if (timeLimitedString != null && "true".equals(timeLimitedString.toLowerCase())) {
			bIsTimeLimited = true;
		}
		return bIsTimeLimited;
	}

	public static int getlicenseModeBitmap(EzLicenseInfo ezLicInfo)
	{
		// Starts from the bitmap already stored on the info and ORs in one bit per present
		// feature: 0x1 expiration, 0x2 quota, 0x4 options, 0x8 custom key, 0x10 custom cookie.
		// Example: stored bitmap 0 with expiration and custom key set gives 0x1 | 0x8 = 0x9. Bits
		// already set are kept, since only OR is applied.
		int licenseModeBitmap = 0x00000000;
		//Get the expiration date
		if (expirationDateIsDefined(ezLicInfo.getExpirationDate())) {
			licenseModeBitmap = (ezLicInfo.getLicenseModeBitmap() | 0x00000001);
		} else {
			licenseModeBitmap = ezLicInfo.getLicenseModeBitmap();
		}
		//Find out if quota is defined or not
		if (quotaIsDefined(ezLicInfo.getQuotaValue())) {
			licenseModeBitmap = (licenseModeBitmap | 0x00000002);
		}
		if (ezLicInfo.getOptions() != null) {
			//  Enable Add-Ons flag
			licenseModeBitmap = (licenseModeBitmap | 0x00000004);
		}
		if (ezLicInfo.getCustomKey() != null) {
			//  Custom Key flag
			licenseModeBitmap = (licenseModeBitmap | 0x00000008);
		}
		if (ezLicInfo.getCustomCookie() != null) {
			//  Hidden Bits flag
			licenseModeBitmap = (licenseModeBitmap | 0x00000010);
		}
		return licenseModeBitmap;
	}

	//Get the license model code for a model name
	public static int getLicenseModel(String licenseModel)
	{
		// Matching ignores case, so Server gives 2; null or any other text gives -1.
		if (licenseModel == null) {
			return -1;
		}
		if ((HTTPEZLIC_MODEL_SERVER).equals(licenseModel.toLowerCase())) {
			return HTTPEZLIC_MODEL_SERVER_CODE;
		}
		if ((HTTPEZLIC_MODEL_USER).equals(licenseModel.toLowerCase())) {
			return HTTPEZLIC_MODEL_USER_CODE;
		}
		return -1;
	}

	public static String getLicenseModelToString(int licenseModelCode)
	{
		// Inverse of getLicenseModel; codes other than 1 and 2 give null.
		if (licenseModelCode == HTTPEZLIC_MODEL_SERVER_CODE) {
			return HTTPEZLIC_MODEL_SERVER;
		}
		else if (licenseModelCode == HTTPEZLIC_MODEL_USER_CODE) {
			return HTTPEZLIC_MODEL_USER;
		}
		else {
			return null;
		}
	}

	// return one of HTTPEZLIC_TYPE_*
	public static int getLicenseType(String licenseType) {
		// The argument must not be null because it is lowercased before matching; the servlet
		// passes an empty string instead, which yields HTTPEZLIC_TYPE_UNKNOWN. The code depends
		// only on the phrase, so floating license and cpu mhz limit both give 3.
		int retValue = HTTPEZLIC_TYPE_UNKNOWN;
		licenseType = licenseType.toLowerCase();
		if ((HTTPEZLIC_TYPE_USERLIMIT).equals(licenseType)) {
			retValue = HTTPEZLIC_TYPE_SVR_CONC;
		}
		if ((HTTPEZLIC_TYPE_ROLELIMIT).equals(licenseType)) {
			retValue = HTTPEZLIC_TYPE_SVR_NMU;
		}
		if ((HTTPEZLIC_TYPE_CPUCOUNT).equals(licenseType)) {
			retValue = HTTPEZLIC_TYPE_SVR_CPU;
		}
		if ((HTTPEZLIC_TYPE_CPUMHZ).equals(licenseType)) {
			retValue = HTTPEZLIC_TYPE_SVR_MHZ;
		}
		if ((HTTPEZLIC_TYPE_USER).equals(licenseType)) {
			retValue = HTTPEZLIC_TYPE_U_USER;
		}
		if ((HTTPEZLIC_TYPE_MACHINE).equals(licenseType)) {
			retValue = HTTPEZLIC_TYPE_U_NODE;
		}
		if ((HTTPEZLIC_TYPE_FLOATING).equals(licenseType)) {
			retValue = HTTPEZLIC_TYPE_U_FLOAT;
		}
		return retValue;
	}

		public static String getLicenseTypeToString(int licenseModel, int licenseType)
		{
			// Stays null when the model is neither code or the type does not belong to that model,
			// for example model 1 with type 4.
			String stringVal = null;
			if (licenseModel == HTTPEZLIC_MODEL_SERVER_CODE) {
				switch (licenseType) {
					case HTTPEZLIC_TYPE_SVR_CONC:
					stringVal = "server_concurrent_user";
					break;
					case HTTPEZLIC_TYPE_SVR_NMU:
					stringVal = "server_named_user";
					break;
					case HTTPEZLIC_TYPE_SVR_CPU:
					stringVal = "server_cpu_count";
					break;
					case HTTPEZLIC_TYPE_SVR_MHZ:
					stringVal = "server_cpu_mhz";
					break;
					default:
				}
			}
			if (licenseModel == HTTPEZLIC_MODEL_USER_CODE) {
				switch (licenseType) {
					case HTTPEZLIC_TYPE_U_USER:
					stringVal = "user_user";
					break;
					case HTTPEZLIC_TYPE_U_NODE:
					stringVal = "user_machine";
					break;
					case HTTPEZLIC_TYPE_U_FLOAT:
					stringVal = "user_float";
					break;
					default:
				}
			}
			return stringVal;
		}

	//Get the isOS check
	public static boolean getIsOSCheck(String isOSCheckGiven)
	{
		// Only true in any letter case turns the OS check on; null gives false.
		boolean bIsIsOSCheckDefined = false;
		if (isOSCheckGiven != null) {
			if ("true".equals(isOSCheckGiven.toLowerCase())) {
				bIsIsOSCheckDefined = true;
			}
		}
		return bIsIsOSCheckDefined;
	}
}
