/*
 * A pass-through format: both decorate methods return the given stream, so data crosses it
 * unchanged. Its one shared instance carries the extension ".*". Each of the two pass-through
 * classes checks only its own class in equals, so this format never equals an AnyFormat.
 */
package de.ixmedor.util.format;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class AnyOneFormat
extends Bytes2BytesFormatSingle
{
    @Override
    protected OutputStream decorate (
        OutputStream encapsulate)
    throws IOException
    {
        return encapsulate;
    }

    @Override
    protected InputStream decorate (
        InputStream encapsulate)
    throws IOException
    {
        return encapsulate;
    }

    private AnyOneFormat ()
    {
        fileExtension_ = ".*";
    }

    private static final AnyOneFormat instance_ = new AnyOneFormat ();

    static AnyOneFormat instance ()
    {
        return instance_;
    }

    @Override
    public boolean equals (
        Object other)
    {
        return other instanceof AnyOneFormat;
    }

    @Override
    public String toString ()
    {
        return "AnyOneFormat";
    }
}
