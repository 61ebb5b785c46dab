/*
 * Checks that ExportManager.exportFile writes keys as CSV rows to the file named by the datafile
 * property, deleting the file first so only this run's rows count.
 */
package com.vs.ezlichttp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.vs.ezlicgen.EzLicenseFullInfo;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;

//Runs in a JVM of its own, with -Ddatafile=target/test-run/keys.csv
public class CsvExportTest
{
	@Test
	public void recordsAreAppendedAsCsvRows() throws Exception
	{
		File dataFile = new File(System.getProperty("datafile"));
		dataFile.delete();
		EzLicenseFullInfo info = new EzLicenseFullInfo();
		info.setCreatorUsername("acme");
		info.setCreationDate(new Date());
		info.setCreationTimestamp(42);
		info.setProductName("Widget");
		info.setEndCustomerCompanyName("Bob");
		info.setLicenseModelCode(HttpEzLicInfo.HTTPEZLIC_MODEL_SERVER_CODE);
		info.setLicenseTypeCode(HttpEzLicInfo.HTTPEZLIC_TYPE_SVR_CONC);
		info.setQuotaValue(10);
		ExportManager.exportFile(info, "key1", false);
		ExportManager.exportFile(info, "key2", false);
		List<String> rows = Files.readAllLines(dataFile.toPath());
		// Two exports give exactly two rows, so there is no header line and the second call
		// appends rather than overwrites.
		assertEquals(2, rows.size());
		String[] fields = rows.get(1).split(",");
		assertEquals(13, fields.length);
		// Unset fields appear as [NULL], the model and type as names, the date as yyyy-MM-dd, and
		// the key text as the last of 13 columns.
		assertArrayEquals(new String[] {"42", "true", new SimpleDateFormat("yyyy-MM-dd").format(info.getCreationDate()), "acme", "Widget", "Bob",
			"server", "server_concurrent_user", "[NULL]", "10", "[NULL]", "[NULL]", "key2"}, fields);
	}
}
