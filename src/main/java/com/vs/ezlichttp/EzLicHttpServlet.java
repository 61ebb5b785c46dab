/*
 * Receives license key requests over HTTP and either generates a new key or recharges an existing
 * one, chosen by the Operation parameter. Every entry point funnels into handleRequest and then
 * processRequest. processRequest logs the parameters at debug level, then runs the chosen
 * operation while holding one static lock, so only one key operation runs at a time.
 * generateLicense turns request parameters into an EzLicenseFullInfo, using HttpEzLicInfo to map
 * strings to codes and to build the mode bitmap, and hands the key to writeLicenseKey. The
 * isformpost parameter picks the reply style throughout: forward to a JSP page, or plain text
 * written to the response, which sendError mirrors for failures.
 */
package com.vs.ezlichttp;

import com.vs.ezlicgen.EzLicenseFullInfo;
import com.vs.ezlicmgrgui.EZLicenseManager;
import com.vs.ezlicrun.EzLicExceptionBase;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//Servlet for the EzLic key generation and recharge operations
public class EzLicHttpServlet extends HttpServlet
{
	/**
	 * Shared monitor for the synchronized block in processRequest; being static, it serializes key
	 * operations across every instance of this servlet loaded by the same class loader.
	 */
	private static Long LOCK = new Long(0);
	/**
	 * Overrides the generic dispatcher, so a request of any HTTP method goes straight to
	 * handleRequest; library errors that escape it are reported against the result page.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			handleRequest(request, response);
		} catch (EzLicExceptionBase e) {
			sendError(e, "ezlmresult.jsp", request, response);
		}
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			handleRequest(request, response);
		} catch (EzLicExceptionBase e) {
			sendError(e, "ezlmresult.jsp", request, response);
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			handleRequest(request, response);
		} catch (EzLicExceptionBase e) {
			sendError(e, "ezlmresult.jsp", request, response);
		}
	}

	/**
	 * Second catch layer: library errors thrown by processRequest or the operation methods are
	 * reported via sendError with the result page instead of propagating to the container.
	 */
	private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, EzLicExceptionBase {
		try {
			processRequest(request, response);
		} catch (EzLicExceptionBase e) {
			sendError(e, "ezlmresult.jsp", request, response);
		}
	}

	private void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, EzLicExceptionBase {
		// Clears any exceptionObject already on the request so the pages forwarded to below only
		// see an error raised in this pass.
		request.removeAttribute("exceptionObject");
		Enumeration<String> allParamNames = request.getParameterNames();
		if (EZLicenseManager.chkDebug(5)) {
			System.out.println("EzLicHttpServlet.execute(): Following is the list of params in http request");
			System.out.println("==========================================");
		}
		// Walks every parameter but prints only when chkDebug(5) holds; the password is masked in
		// that debug output only.
		while (allParamNames.hasMoreElements()) {
			String paramName = allParamNames.nextElement();
			String strVal = request.getParameter(paramName);
			if (EZLicenseManager.chkDebug(5)) {
				//Never print the password in clear text
				if ("ProductApplicationPassword".equals(paramName)) {
					strVal = "****";
				}
				System.out.println(paramName + "=" + strVal);
			}
		}
		// Matched case-insensitively against recharge and generate, both run under the shared
		// lock; a missing or other value, such as null or renew, is reported as an error against
		// the key generation page.
		String operation = request.getParameter("Operation");
		//Only one key operation at a time
		synchronized (EzLicHttpServlet.LOCK) {
			//Invoke the recharge key part
			if ("recharge".equalsIgnoreCase(operation)) {
				rechargeLicense(request, response);
			}
			else {
				//Invoke the generate key part of the code
				if ("generate".equalsIgnoreCase(operation)) {
					generateLicense(request, response);
				}
				//Some error condition
				else {
					sendError(new Exception("Not a valid operation"), "ezlmlicgen.jsp", request, response);
				}
			}
		}
	}

	/**
	 * Builds the license description from form parameters, in an order the bitmap step depends on,
	 * then generates the key and writes it out. Any parse or generation failure is sent back
	 * through sendError for the key generation page and ends the method.
	 */
	private void generateLicense(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, EzLicExceptionBase {
		String ISVUserName = request.getParameter("ISVUserName");
		String ProductApplicationPassword = request.getParameter("ProductApplicationPassword");
		String UserHostNetName = request.getParameter("UserHostNetName");
		String ProductName = request.getParameter("ProductName");
		String CustomerName = request.getParameter("CustomerName");
		String LicenseModel = request.getParameter("LicenseModel");
		String LicenseType = request.getParameter("LicenseType");
		String CustomKey = request.getParameter("CustomKey");
		String CustomCookie = request.getParameter("CustomCookie");
		String Service = request.getParameter("Service");
		String Compatible = request.getParameter("Compatible");

		//Create new ezlicenseFullinfo
		EzLicenseFullInfo ezLicInfo = new EzLicenseFullInfo();

		//Check of the parameters are valid/ present.
		if (isBlank(ISVUserName)) {
			ISVUserName = "";
		}
		if (isBlank(LicenseModel)) {
			LicenseModel = "";
		}
		ezLicInfo.setLicenseModelCode(HttpEzLicInfo.getLicenseModel(LicenseModel));
		// Blank ISVUserName, LicenseModel and LicenseType become empty strings rather than null,
		// because getLicenseType lowercases its argument and the floating check below trims
		// LicenseType; an empty string maps to the unknown code -1.
		if (isBlank(LicenseType)) {
			LicenseType = "";
		}
		ezLicInfo.setLicenseTypeCode(HttpEzLicInfo.getLicenseType(LicenseType));

		String optionString = request.getParameter("OptionString");
		if (!isBlank(optionString)) {
			ezLicInfo.setOptions(optionString);
		}

		// Blank custom values become null so getlicenseModeBitmap leaves the custom key and hidden
		// bits flags clear.
		if (isBlank(CustomKey)) {
			CustomKey = null;
		}
		if (isBlank(CustomCookie)) {
			CustomCookie = null;
		}
		// Floating licenses discard any supplied custom key and cookie and replace them with
		// values built from the Service parameter.
		if (LicenseType.trim().equalsIgnoreCase(HttpEzLicInfo.HTTPEZLIC_TYPE_FLOATING))
		{
			CustomKey = "service=" + Service;
			CustomCookie = "license-server=none";
		}
		//Set the custom key
		ezLicInfo.setCustomKey(CustomKey);
		ezLicInfo.setCustomCookie(CustomCookie);

		// Usage is read for every combination except the user model with user or node types; for
		// example server model with cpu mhz limit reads FloatingUserRoleCPUMHZ, while user model
		// with license to user skips it.
		if (HttpEzLicInfo.usageIsDefined(ezLicInfo.getLicenseModelCode(), ezLicInfo.getLicenseTypeCode())) {
			//simple usage
			String strFloatingUserRoleCPUMHZ = request.getParameter("FloatingUserRoleCPUMHZ");
			if (!isBlank(strFloatingUserRoleCPUMHZ)) {
				try {
					ezLicInfo.setUsageValue(Integer.parseInt(strFloatingUserRoleCPUMHZ));
				} catch (NumberFormatException e) {
					sendError(e, "ezlmlicgen.jsp", request, response);
					return;
				}
			}
		}
		ezLicInfo.setUserHostNetName(UserHostNetName);
		ezLicInfo.setCreationDate(new Date());
		ezLicInfo.setCreationTimestamp(new Date().getTime());
		// Captured before the optional limits so a time limit counts from generation time; with
		// LicenseDays=30 the expiration becomes 30 days after now.
		Calendar cal = Calendar.getInstance();
		ezLicInfo.setCreatorUsername(ISVUserName);
		ezLicInfo.setProductName(ProductName);
		ezLicInfo.setEndCustomerCompanyName(CustomerName);
		//Set the flag for the enforce part
		ezLicInfo.setEnforce(HttpEzLicInfo.getIsOSCheck(request.getParameter("OSCheck")));
		// Expiration only applies when TimeLimited is true in any letter case and LicenseDays is
		// non-blank; a non-numeric day count aborts generation.
		if (HttpEzLicInfo.expirationDateIsDefined(request.getParameter("TimeLimited"))) {
			String strLicenseDays = request.getParameter("LicenseDays");
			if (!isBlank(strLicenseDays)) {
				int expDays = 0;
				try {
					expDays = Integer.parseInt(strLicenseDays);
					cal.add(Calendar.DATE, expDays);
				} catch (NumberFormatException e) {
					sendError(e, "ezlmlicgen.jsp", request, response);
					return;
				}
				ezLicInfo.setExpirationDate(cal.getTime());
			}
		}
		// Quota follows the same pattern, gated by UsageLimited and read from LicenseUses.
		if (HttpEzLicInfo.quotaIsDefined(request.getParameter("UsageLimited"))) {
			String strLicenseUses = request.getParameter("LicenseUses");
			if (!isBlank(strLicenseUses)) {
				try {
					ezLicInfo.setQuotaValue(Integer.parseInt(strLicenseUses));
				} catch (NumberFormatException e) {
					sendError(e, "ezlmlicgen.jsp", request, response);
					return;
				}
			}
		}
		// Must run after every setter above, since the bitmap is derived from the expiration date,
		// quota, options, custom key and cookie already stored on ezLicInfo.
		ezLicInfo.setLicenseModeBitmap(HttpEzLicInfo.getlicenseModeBitmap(ezLicInfo));
		boolean compatibleWith30 = false;
		if (Compatible != null) {
			if (Compatible.equals("true"))
			compatibleWith30 = true;
		}
		try {
			String licenseKeyStr = null;
			//Going to the correct generate function!
			if (ProductApplicationPassword != null && ProductApplicationPassword.trim().length() > 0) {
				licenseKeyStr = ezLicInfo.generateKey(ISVUserName, "nocando", CustomCookie, false, ProductApplicationPassword);
			}
			else {
				licenseKeyStr = ezLicInfo.generateKey(ISVUserName, "nocando", CustomCookie, false, null);
			}
			// A null key leaves the response untouched.
			if (null != licenseKeyStr) {
				writeLicenseKey(response, request, ezLicInfo, licenseKeyStr);
			}
		} catch (EzLicExceptionBase ex) {
			sendError(ex, "ezlmlicgen.jsp", request, response);
		} catch (Exception ex) {
			sendError(ex, "ezlmlicgen.jsp", request, response);
		}
	}

	/**
	 * Stores the key and the exported file path as request attributes, then either writes the bare
	 * key as the response body or, when isformpost is true in any letter case, forwards to the
	 * result page that reads those attributes. Any failure is rethrown as a plain Exception
	 * keeping only the message, which generateLicense reports through sendError.
	 */
	private boolean writeLicenseKey(HttpServletResponse response, HttpServletRequest request, EzLicenseFullInfo ezLicInfo, String licenseKey) throws Exception, IOException, ServletException, EzLicExceptionBase {
		boolean isFormPost = false;
		if (request.getParameter("isformpost") != null && request.getParameter("isformpost").equalsIgnoreCase("true")) {
			isFormPost = true;
		}
		try {
			//Set attributes of request for the preview keys
			request.setAttribute("licenseKey", licenseKey);
			request.setAttribute("licenseKeyFilePath", ExportManager.exportFile(ezLicInfo, licenseKey, isFormPost));
			if (EZLicenseManager.chkDebug(5)) {
				System.out.println("Key Generated Successfully \n ");
			}
			if (!isFormPost) {
				//Get the print writer and print the license key
				PrintWriter out = response.getWriter();
				out.println(licenseKey);
				out.flush();
			} else {
				//Forward the request to the jsp.
				RequestDispatcher dispatcher = request.getRequestDispatcher("ezlmresult.jsp");
				if (dispatcher != null) {
					dispatcher.forward(request, response);
				}
			}
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		return true;
	}

	/**
	 * Recharges using the NewLicenseKey and ISVUserName parameters; on success it forwards with
	 * RECHARGE_STATUS=SUCCESS for form posts or writes OK for other clients, and any failure is
	 * reported against the recharge page.
	 */
	private void rechargeLicense(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, EzLicExceptionBase {
		//Get the recharge key
		String newKeyStr = request.getParameter("NewLicenseKey");
		String userName = request.getParameter("ISVUserName");
		if (EZLicenseManager.chkDebug(5)) {
			System.out.println("Key String is " + newKeyStr);
		}
		boolean isFormPost = false;
		if (request.getParameter("isformpost") != null
		&& request.getParameter("isformpost").equalsIgnoreCase("true")) {
			isFormPost = true;
		}
		try {
			//Recharge ezl license key
			EzLicenseFullInfo.rechargeEzlmKey(newKeyStr, userName);
			if (EZLicenseManager.chkDebug(5)) {
				System.out.println("Recharged");
			}
			if (isFormPost) {
				//Decide where to dispatch the request
				request.setAttribute("RECHARGE_STATUS", "SUCCESS");
				RequestDispatcher dispatcher = request.getRequestDispatcher("/ezlmrecharge.jsp");
				if (dispatcher != null) {
					dispatcher.forward(request, response);
				}
			}
			else {
				//Write the ok to the ezlicclient
				PrintWriter out = response.getWriter();
				out.println("OK");
				out.flush();
			}
		}
		catch (EzLicExceptionBase e) {
			sendError(e, "ezlmrecharge.jsp", request, response);
		} catch (Exception e) {
			sendError(e, "ezlmrecharge.jsp", request, response);
		}
	}

	//Forward the error to the page for form posts, otherwise write it to the response
	private void sendError(Throwable cause, String forwardPage, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Any non-blank isformpost value counts as a form post here, unlike the match on true used
		// by the success paths.
		String postString = request.getParameter("isformpost");
		cause.printStackTrace();
		if (postString!=null && postString.trim().length()!=0) {
			request.setAttribute("exceptionObject", cause);
			RequestDispatcher dispatcher = request.getRequestDispatcher("/" + forwardPage);
			if (dispatcher != null) {
				dispatcher.forward(request, response);
			}
		} else {
			//Write the string to writer. Some error condition
			PrintWriter out = response.getWriter();
			// The plain text reply is the line error= followed by code|msg=text. Library
			// exceptions supply their own message code; anything else is reported with code 9 plus
			// its class name and message, for example a NumberFormatException from a bad
			// LicenseDays value.
			out.println("error=");
			if (cause instanceof EzLicExceptionBase) {
				out.println(((EzLicExceptionBase) cause).getMessageCode() + "|msg=" +
				(cause.getMessage() == null ? "" : cause.getMessage()));
			} else {
				out.println("9" + "|msg=Internal error. " + " Exception: " + cause.getClass().getName() + (cause.getMessage() == null ? "" : ", Message: " + cause.getMessage()));
			}
			out.flush();
		}
	}

	//Build the error string
	public static String makeErrorString(String code, Throwable cause) {
		// Carries the same code and message as the plain text error but with <br> breaks for
		// display in a page; non-library exceptions again use code 9.
		String result = "*** " + code + ". " + " Details:<br>";
		result = result + "EasyLicenser error status code: ";
		if (cause instanceof EzLicExceptionBase) {
			result = result + ((EzLicExceptionBase) cause).getMessageCode() + (cause.getMessage() == null ? "" : "<br>Message: " + cause.getMessage());
		} else {
			result = result + "9" + "<br>Message: Internal error." + "\nException: " + cause.getClass().getName() + (cause.getMessage() == null ? "" : ", message: " + cause.getMessage());
		}
		return result;
	}

	private boolean isBlank(String str)
	{
		// Whitespace-only strings count as blank, so a value of spaces is treated like null.
		if (str == null || str.trim().length() == 0) {
			return true;
		}
		return false;
	}
}
