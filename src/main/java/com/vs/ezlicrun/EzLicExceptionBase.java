package com.vs.ezlicrun;

//Exception of the license operations, with its status code
public class EzLicExceptionBase extends Exception
{
	/**
	 * Status code that callers compare, e.g. 4 for an invalid key.
	 */
	private int messageCode;

	public EzLicExceptionBase(int messageCode, String message)
	{
		super(message);
		this.messageCode = messageCode;
	}

	public int getMessageCode()
	{
		return messageCode;
	}
}
