/*
 * Unchecked exception thrown by TypeAdapter when a value cannot be converted to the requested
 * type.
 */
package de.ixmedor.util.types;

public class IncompatibleTypesException
	extends RuntimeException
{
	public IncompatibleTypesException(String msg)
	{
		super(msg);
	}

	public IncompatibleTypesException(Throwable cause)
	{
		super(cause);
	}

	public IncompatibleTypesException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

}
