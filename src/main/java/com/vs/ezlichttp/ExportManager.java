/*
 * Appends one license record per call to a data file as XML, comma-separated or tab-separated
 * text, and can also write the key alone to a file under a sibling "temp" directory. The format is
 * fixed once, when the class loads, from the extension of the "datafile" system property.
 * exportFile dispatches to a per-format method, and each one builds its paths under the parent of
 * the working directory. Each then runs openOutputStream, writes one record and calls closeOutput,
 * which must follow to write the footer again and delete the moved-aside copy. Any failure is
 * rethrown as a plain Exception that carries only the original message.
 */
package com.vs.ezlichttp;

import com.vs.ezlicgen.EzLicenseFullInfo;
import com.vs.ezlicrun.EzLicenseInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExportManager {
	public static final String EXPMGR_XML_FILE_EXTENSION = "xml";
	public static final String EXPMGR_CSV_FILE_EXTENSION = "csv";
	public static final String EXPMGR_TAB_FILE_EXTENSION = "tab";
	
	public static final int EXPMGR_FORMAT_XML = 1;
	public static final int EXPMGR_FORMAT_CSV = 2;
	public static final int EXPMGR_FORMAT_TAB = 3;
	
	/**
	 * Stands in for undefined optional values in delimited records, so every column keeps its
	 * position.
	 */
	public static final String EXPMGR_NULL_SUB_STR = "[NULL]";

	public static final String EXPMGR_XML_FILE_SUFFIX = "_key.xml";
	public static final String EXPMGR_CSV_FILE_SUFFIX = "_key.csv";
	public static final String EXPMGR_TAB_FILE_SUFFIX = "_key.tab";


	public static final String EXPMGR_KEY_FILE_SUFFIX = "_key.key";

	/**
	 * Set only in the static block, so it stays 1, 2 or 3 for the life of the class; exportFile,
	 * header and footer all read it.
	 */
	private static int exportFormat = EXPMGR_FORMAT_XML;

	/**
	 * Its parent directory, not the directory itself, is the base for the "data" and "temp"
	 * directories.
	 */
	private static String userDir = System.getProperty("user.dir");
	private static String dataFile = System.getProperty("datafile");
	private static String fileSeparator = System.getProperty("file.separator");
	/**
	 * When true, every export writes to dataFile exactly as given instead of a per-creator file
	 * under "data".
	 */
	private static boolean dataFileSpecified;

	// The export format follows the extension of the "datafile" property, XML by default
	static {
		exportFormat = EXPMGR_FORMAT_XML;
		if (dataFile == null || dataFile.trim().length() == 0) {
			exportFormat = EXPMGR_FORMAT_XML;
			dataFileSpecified = false;
		} else {
			dataFileSpecified = true;
			exportFormat = formatFromFileName(dataFile);
		}
		// formatFromFileName returns 0 for an unknown extension, for example "keys.txt", so such a
		// file falls back to XML.
		if (exportFormat == 0) {
			exportFormat = EXPMGR_FORMAT_XML;
		}
	}

	/**
	 * Returns the name of the key file even when createKeyFile is false, in which case no such
	 * file is written.
	 */
	public static String exportFile(EzLicenseInfo licInfo, String key, boolean createKeyFile)
	throws Exception
	{
		try {
			String tempFileName = null;

			switch (exportFormat) {
			case EXPMGR_FORMAT_XML:
				tempFileName = exportXMLFile(licInfo, key, createKeyFile);
				break;
			case EXPMGR_FORMAT_CSV:
				tempFileName = exportCSVFile(licInfo, key, createKeyFile);
				break;
			case EXPMGR_FORMAT_TAB:
				tempFileName = exportTabFile(licInfo, key, createKeyFile);
				break;
			}
			return tempFileName;
		}
		catch(Exception e) {
			// Wrapping keeps only the message: callers see neither the original exception type nor
			// its stack trace.
			throw new Exception(e.getMessage());
		}
	}

	public static String exportXMLFile(EzLicenseInfo licInfo, String key, boolean createKeyFile)
	throws Exception
	{
		PrintStream licFile = null;
		String dir = null;
		String tempFileName = null;
		String fileName = null;

		try {
			// Cutting at the last separator gives the parent of user.dir; if user.dir contained no
			// separator, substring(0, -1) would throw.
			int index = userDir.lastIndexOf(fileSeparator);
			dir = userDir.substring(0, index);
			// getTime() % 86400000 is milliseconds since UTC midnight, e.g. 90000000 gives
			// 3600000, so the numeric part starts again each day. The cast requires licInfo to
			// really be an EzLicenseFullInfo, otherwise ClassCastException is thrown.
			tempFileName = pathInDirectory(dir + fileSeparator + "temp", ((EzLicenseFullInfo)licInfo).getCreatorUsername()
			+ String.valueOf((new Date()).getTime() % 86400000) + EXPMGR_KEY_FILE_SUFFIX);

			if (!dataFileSpecified) {
				fileName = pathInDirectory(dir + fileSeparator + "data", ((EzLicenseFullInfo)licInfo).getCreatorUsername() + EXPMGR_XML_FILE_SUFFIX);
			} else {
				fileName = dataFile;
			}

			// After this call, an existing file has been moved to fileName + "old" and its lines
			// copied back up to the footer. If a later step fails, that "old" copy is left on
			// disk.
			licFile = openOutputStream(fileName);

			licFile.println(xmlRecord(licInfo, key));

			if (createKeyFile) {
				writeFile(tempFileName, key);
			}

			// The footer is written only here, so skipping this call would leave an XML file
			// without its closing "</key-list>".
			closeOutput(licFile, fileName);

			return tempFileName;
		}
		catch(Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	public static String exportCSVFile(EzLicenseInfo licInfo, String key, boolean createKeyFile)
	throws Exception
	{
		PrintStream licFile = null;
		String dir = null;
		String tempFileName = null;
		String fileName = null;

		try {
			int index = userDir.lastIndexOf(fileSeparator);
			dir = userDir.substring(0, index);
			tempFileName = pathInDirectory(dir + fileSeparator + "temp", ((EzLicenseFullInfo)licInfo).getCreatorUsername()
			+ String.valueOf((new Date()).getTime() % 86400000) + EXPMGR_KEY_FILE_SUFFIX);

			if (!dataFileSpecified) {
				fileName = pathInDirectory(dir + fileSeparator + "data", ((EzLicenseFullInfo)licInfo).getCreatorUsername() + EXPMGR_CSV_FILE_SUFFIX);
			} else {
				fileName = dataFile;
			}

			licFile = openOutputStream(fileName);

			// Commas inside values are written unchanged, so each field must be free of the
			// delimiter for the columns to line up.
			licFile.println(delimitedRecord(licInfo, key, ","));

			if (createKeyFile) {
				writeFile(tempFileName, key);
			}
			closeOutput(licFile, fileName);
			return tempFileName;
		}
		catch(Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	public static String exportTabFile(EzLicenseInfo licInfo, String key, boolean createKeyFile)
	throws Exception
	{
		PrintStream licFile = null;
		String dir = null;
		String tempFileName = null;
		String fileName = null;

		try {
			int index = userDir.lastIndexOf(fileSeparator);
			dir = userDir.substring(0, index);
			tempFileName = pathInDirectory(dir + fileSeparator + "temp", ((EzLicenseFullInfo)licInfo).getCreatorUsername()
			+ String.valueOf((new Date()).getTime() % 86400000) + EXPMGR_KEY_FILE_SUFFIX);
			if (!dataFileSpecified) {
				fileName = pathInDirectory(dir + fileSeparator + "data", ((EzLicenseFullInfo)licInfo).getCreatorUsername() + EXPMGR_TAB_FILE_SUFFIX);
			} else {
				fileName = dataFile;
			}
			licFile = openOutputStream(fileName);

			licFile.println(delimitedRecord(licInfo, key, "\t"));

			if (createKeyFile) {
				writeFile(tempFileName, key);
			}
			closeOutput(licFile, fileName);
			return tempFileName;
		}
		catch(Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Both paths are made canonical, so a name such as "../x" that resolves outside directory
	 * makes the prefix check fail and throws. On success the plain joined string, not the
	 * canonical one, is returned.
	 */
	private static String pathInDirectory(String directory, String name) throws IOException {
		File base = new File(directory).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if (!target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Invalid file name: " + name);
		}
		return directory + fileSeparator + name;
	}

	private static int formatFromFileName(String dataFile) {
		// With no dot, lastIndexOf gives -1 and the whole name is compared as the extension. The
		// comparison ignores case, so "Keys.CSV" selects CSV.
		String extension = dataFile.substring(dataFile.lastIndexOf(".") + 1, dataFile.length());
		if (extension.equalsIgnoreCase(EXPMGR_XML_FILE_EXTENSION)) {
			return EXPMGR_FORMAT_XML;
		} else if (extension.equalsIgnoreCase(EXPMGR_CSV_FILE_EXTENSION)) {
			return EXPMGR_FORMAT_CSV;
		} else if (extension.equalsIgnoreCase(EXPMGR_TAB_FILE_EXTENSION)) {
			return EXPMGR_FORMAT_TAB;
		} else {
			return 0;
		}
	}

	// An existing file is moved aside and its records are copied back up to the footer,
	// so that new records can be appended before the footer is written again.
	private static PrintStream openOutputStream(String fileName) throws Exception {
		PrintStream printer = null;
		File licFile = null;
		String recordLine = null;

		licFile = new File(fileName);
		// An existing file is rebuilt rather than opened for append, so the footer can be stripped
		// off and written again after the new record.
		if (licFile.exists()) {
			licFile.renameTo(new File(fileName + "old"));
			licFile = new File(fileName);
			licFile.createNewFile();
			printer = new PrintStream(new FileOutputStream(fileName));
			BufferedReader oldFileReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName + "old")));
			// ready() reports false when the old file yields no data, as with an empty file, and
			// this path then throws.
			if (oldFileReader.ready()) {
				do {
					recordLine = oldFileReader.readLine();
					// For CSV and TAB the footer is null, so equalsIgnoreCase never matches and
					// every old line is copied until end of file.
					if (recordLine == null || recordLine.equalsIgnoreCase(footer())) {
						break;
					}
					printer.println(recordLine);
				} while (recordLine != null );
				oldFileReader.close();
			} else {
				throw new Exception("could not open file");
			}
			return printer;
		} else {
			// A new file gets the header only here; a rebuilt file keeps the header it already had
			// among its copied lines.
			licFile.createNewFile();
			printer = new PrintStream(new FileOutputStream(fileName));
			recordLine = header();
			if (recordLine != null) {
				printer.println(recordLine);
			}
		}
		return printer;
	}

	private static void closeOutput(PrintStream printer, String fileName) throws Exception {
		File oldFile = new File(fileName + "old");
		String recordLine = footer();
		if (recordLine != null) {
			printer.println(recordLine);
		}
		printer.close();
		if (oldFile.exists()) {
			oldFile.delete();
		}
	}

	/**
	 * Only XML has a header and footer; CSV and TAB return null, so delimited files hold just one
	 * record per line.
	 */
	private static String header() {
		switch (exportFormat) {
		case EXPMGR_FORMAT_XML:
			return xmlHeader();
		case EXPMGR_FORMAT_CSV:
			return csvHeader();
		case EXPMGR_FORMAT_TAB:
			return tabHeader();
		}
		return null;
	}

	private static String footer() {
		switch (exportFormat) {
		case EXPMGR_FORMAT_XML:
			return xmlFooter();
		case EXPMGR_FORMAT_CSV:
			return csvFooter();
		case EXPMGR_FORMAT_TAB:
			return tabFooter();
		}
		return null;
	}

	private static String xmlHeader() {
		String ret = null;
		// Header and list opening are returned as one string, and println puts the line end after
		// "<key-list>".
		ret = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		ret = ret + "<key-list>";
		return ret;
	}

	private static String csvHeader() {
		return null;
	}

	private static String tabHeader() {
		return null;
	}

	private static String xmlFooter() {
		return "</key-list>";
	}

	private static String csvFooter() {
		return null;
	}

	private static String tabFooter() {
		return null;
	}

	/**
	 * Creator, product and customer are always written as attributes. Expiration date, quota,
	 * usage limit and options appear only when defined or non-null. The key sits on its own line
	 * between the opening and closing key tags.
	 */
	private static String xmlRecord(EzLicenseInfo licInfo, String key)
	throws Exception
	{
		String ret = null;

		ret = "<key id=\"" + ((EzLicenseFullInfo)licInfo).getId() + "\" " + " published=\"true\" ";
		ret += "creation-date=\"";
		// Creation date and expiration date both use year-month-day with four-digit year, e.g. the
		// pattern yyyy-MM-dd.
		ret += new SimpleDateFormat("yyyy-MM-dd").format(((EzLicenseFullInfo)licInfo).getCreationDate());
		ret += "\"";
		ret += " creator=\"";
		ret += ((EzLicenseFullInfo)licInfo).getCreatorUsername();
		ret += "\"";
		ret += " product=\"";
		ret += ((EzLicenseFullInfo)licInfo).getProductName();
		ret += "\"";
		ret += " customer=\"";
		ret += ((EzLicenseFullInfo)licInfo).getEndCustomerCompanyName();
		ret += "\"";
		ret += " license-model=\"";
		ret = ret + HttpEzLicInfo.getLicenseModelToString(licInfo.getLicenseModelCode());
		ret += "\"";
		ret += " license-type=\"";
		ret = ret + HttpEzLicInfo.getLicenseTypeToString(licInfo.getLicenseModelCode(), licInfo.getLicenseTypeCode());
		ret += "\"";
		if (HttpEzLicInfo.expirationDateIsDefined(licInfo.getExpirationDate())) {
			ret += " expiration-date=\"";
			ret += new SimpleDateFormat("yyyy-MM-dd").format(licInfo.getExpirationDate());
			ret += "\"";
		}
		if (HttpEzLicInfo.quotaIsDefined(licInfo.getQuotaValue())) {
			ret = ret + " quota=\"" + String.valueOf(licInfo.getQuotaValue()) + "\"";
		}
		if (HttpEzLicInfo.usageIsDefined(licInfo.getUsageValue())) {
			ret = ret + " usage-limit=\"" + String.valueOf(licInfo.getUsageValue()) + "\"";
		}
		if (licInfo.getOptions() != null) {
			ret = ret + " options=\"" + licInfo.getOptions() + "\"";
		}
		ret += ">\n";
		ret += key;
		ret += "\n";
		ret += "</key>";
		return ret;
	}

	/**
	 * The file is created if missing, checked to be a regular writable file, then overwritten, not
	 * appended, with the key alone, using the platform default encoding.
	 */
	private static void writeFile(String aFileName, String aContents)
	throws IOException, FileNotFoundException
	{
		File aFile = new File(aFileName);
		aFile.createNewFile();
		if (aFile == null) {
			throw new IllegalArgumentException("File should not be null.");
		}
		if (!aFile.exists()) {
			throw new FileNotFoundException ("File does not exist: " + aFile);
		}
		if (!aFile.isFile()) {
			throw new IllegalArgumentException("Should not be a directory: " + aFile);
		}
		if (!aFile.canWrite()) {
			throw new IllegalArgumentException("File cannot be written: " + aFile);
		}

		Writer output = null;
		try {
			output = new BufferedWriter(new FileWriter(aFile));
			output.write(aContents);
		}
		finally {
			if (output != null) {
				output.close();
			}
		}
	}

	/**
	 * Always emits 13 fields separated by 12 delimiters, in this order: id, "true", creation date,
	 * creator, product, customer, license model, license type, expiration, quota, usage, options
	 * and key. The optional four write "[NULL]" when undefined, e.g.
	 * "7,true,...,[NULL],[NULL],[NULL],[NULL],KEY".
	 */
	private static String delimitedRecord(EzLicenseInfo licInfo, String key, String delimiter)
	throws Exception
	{
		String ret = null;

		ret = "" + ((EzLicenseFullInfo)licInfo).getId();
		ret += delimiter;
		ret += "true";
		ret += delimiter;
		ret += new SimpleDateFormat("yyyy-MM-dd").format(((EzLicenseFullInfo)licInfo).getCreationDate());
		ret += delimiter;
		ret += ((EzLicenseFullInfo)licInfo).getCreatorUsername();
		ret += delimiter;
		ret += ((EzLicenseFullInfo)licInfo).getProductName();
		ret += delimiter;
		ret += ((EzLicenseFullInfo)licInfo).getEndCustomerCompanyName();
		ret += delimiter;
		ret = ret + HttpEzLicInfo.getLicenseModelToString(licInfo.getLicenseModelCode());
		ret += delimiter;
		ret = ret + HttpEzLicInfo.getLicenseTypeToString(licInfo.getLicenseModelCode(), licInfo.getLicenseTypeCode());
		ret += delimiter;
		if (HttpEzLicInfo.expirationDateIsDefined(licInfo.getExpirationDate())) {
			ret += new SimpleDateFormat("yyyy-MM-dd").format(licInfo.getExpirationDate());
		} else {
			ret += EXPMGR_NULL_SUB_STR;
		}
		ret += delimiter;
		if (HttpEzLicInfo.quotaIsDefined(licInfo.getQuotaValue())) {
			ret = ret + String.valueOf(licInfo.getQuotaValue());
		} else {
			ret = ret + EXPMGR_NULL_SUB_STR;
		}
		ret += delimiter;
		if (HttpEzLicInfo.usageIsDefined(licInfo.getUsageValue())) {
			ret = ret + String.valueOf(licInfo.getUsageValue());
		} else {
			ret = ret + EXPMGR_NULL_SUB_STR;
		}
		ret += delimiter;
		if (licInfo.getOptions() != null) {
			ret = ret + licInfo.getOptions();
		} else {
			ret = ret + EXPMGR_NULL_SUB_STR;
		}
		ret += delimiter;
		// The key is the last field and no delimiter follows it; the caller's println ends the
		// line.
		ret = ret + key;
		return ret;
	}
}
