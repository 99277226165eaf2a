/*
 * Checked exception for an undefined option. Each constructor only forwards its arguments to the
 * matching Exception constructor.
 */
package de.ixmedor.util.config;

public class UndefinedOptionException extends Exception
{

	public UndefinedOptionException()
	{
		super();
	}

	public UndefinedOptionException(String message)
	{
		super(message);
	}

	public UndefinedOptionException(Throwable cause)
	{
		super(cause);
	}

	public UndefinedOptionException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public UndefinedOptionException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
