/*
 * A pass-through format: both decorate methods hand back the given stream, so applying or removing
 * it copies bytes verbatim. One shared instance, from instance(), carries the extension "*".
 */
package de.ixmedor.util.format;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class AnyFormat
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

    private AnyFormat ()
    {
        // Assigned directly, because setFileExtension would turn "*" into ".*", the extension
        // AnyOneFormat uses.
        fileExtension_ = "*";
    }

    private static final AnyFormat instance_ = new AnyFormat ();

    static AnyFormat instance ()
    {
        return instance_;
    }

    @Override
    public boolean equals (
        Object other)
    {
        return other instanceof AnyFormat;
    }

    @Override
    public String toString ()
    {
        return "AnyFormat";
    }
}
