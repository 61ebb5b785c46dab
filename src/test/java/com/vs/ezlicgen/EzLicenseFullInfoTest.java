/*
 * Tests that generateKey and rechargeEzlmKey refuse bad input with the expected status codes, and
 * that the product password changes the key. Every case builds its info through the helper with
 * fixed creator and creation values, so equal inputs give equal keys.
 */
package com.vs.ezlicgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.vs.ezlichttp.HttpEzLicInfo;
import com.vs.ezlicrun.EzLicExceptionBase;

import java.util.Date;

import org.junit.Test;

public class EzLicenseFullInfoTest
{
	private static EzLicenseFullInfo info(String model, String type)
	{
		EzLicenseFullInfo info = new EzLicenseFullInfo();
		info.setLicenseModelCode(HttpEzLicInfo.getLicenseModel(model));
		info.setLicenseTypeCode(HttpEzLicInfo.getLicenseType(type));
		info.setCreatorUsername("acme");
		info.setCreationDate(new Date(1000));
		info.setCreationTimestamp(1000);
		return info;
	}

	/**
	 * Passes only if rechargeEzlmKey throws with the given code; an accepted key reaches fail,
	 * whose AssertionError is not caught here.
	 */
	private static void assertRefused(int code, String key, String userName)
	{
		try {
			EzLicenseFullInfo.rechargeEzlmKey(key, userName);
			fail("accepted " + key);
		} catch (EzLicExceptionBase e) {
			assertEquals(code, e.getMessageCode());
		}
	}

	@Test
	public void rechargeRefusesBlankBrokenChangedAndForeignKeys() throws Exception
	{
		String key = info("user", "license to user").generateKey("acme", "nocando", null, false, null);
		assertRefused(3, " ", "acme");
		assertRefused(4, "not a key", "acme");
		// Dropping the last character of the check value leaves the fields intact but the digest
		// mismatched, giving 4.
		assertRefused(4, key.substring(0, key.length() - 1), "acme");
		assertRefused(4, key.replaceFirst("\\.MQ\\.", ".Mg."), "acme");
		// An intact key passes the digest and parsing, then fails only the user name check, giving
		// 5.
		assertRefused(5, key, "other");
	}

	@Test
	public void anotherPasswordGivesAnotherKey() throws Exception
	{
		EzLicenseFullInfo info = info("user", "license to user");
		String key = info.generateKey("acme", "nocando", null, false, "one");
		assertEquals(key, info.generateKey("acme", "nocando", null, false, "one"));
		assertNotEquals(key, info.generateKey("acme", "nocando", null, false, "two"));
		// A null password writes the marker field instead of a digest, so that key differs too.
		assertNotEquals(key, info.generateKey("acme", "nocando", null, false, null));
	}

	@Test
	public void unknownModelOrTypeIsRefused()
	{
		String[][] cases = {{"client", "license to user", "1"}, {"user", "license to all", "2"}};
		for (String[] refused : cases) {
			try {
				info(refused[0], refused[1]).generateKey("acme", "nocando", null, false, null);
				fail("generated a key");
			} catch (EzLicExceptionBase e) {
				assertEquals(Integer.parseInt(refused[2]), e.getMessageCode());
			}
		}
	}
}
