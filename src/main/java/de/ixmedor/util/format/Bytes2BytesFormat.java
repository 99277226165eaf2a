/*
 * Base for formats that turn bytes into bytes, offered in two directions over streams, arrays and
 * files. Every applyTo variant wraps the destination in decorate(OutputStream), so bytes written
 * out are encoded. Every removeFrom variant wraps the source in decorate(InputStream), so bytes
 * read in are decoded. Subclasses supply the two decorate methods, and the final entry points
 * differ only in where the bytes come from and where they go.
 */
package de.ixmedor.util.format;

import de.ixmedor.util.io.IO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract class
Bytes2BytesFormat
extends Format
{
    /**
     * Narrows the return type, so combining byte formats still yields a byte format.
     */
    @Override
    public abstract Bytes2BytesFormat combineWith (Bytes2BytesFormatSingle... formats);

    /**
     * Adds this format's single components, in order, to formatList; Format.combineWith uses it to
     * flatten nested chains.
     */
    abstract void appendElements (List<Bytes2BytesFormatSingle> formatList);

    public final void applyTo (
        InputStream is,
        OutputStream os)
    throws IOException
    {
        IO.transferBytes (is, decorate (os));
    }

    public final byte[] applyTo (
        InputStream is)
    throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream ();
        IO.transferBytes (is, decorate (bos));
        return bos.toByteArray();
    }

    public final void applyTo (
        byte[] bytes,
        OutputStream os)
    throws IOException
    {
        IO.writeBytes (bytes, decorate (os));
    }

    public final byte[] applyTo (
        byte[] bytes)
    throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream ();
        IO.writeBytes (bytes, decorate (bos));
        return bos.toByteArray();
    }

    /**
     * The whole encoded file contents are held in memory before they are returned.
     */
    public final byte[] applyTo (
        File f)
    throws IOException
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream ();
        IO.transferBytes (new BufferedInputStream (new FileInputStream (f)), decorate (os));
        return os.toByteArray();
    }

    public final void applyTo (
        File f,
        File g)
    throws IOException
    {
        // The nested try-with-resources closes the output file before the input file, also when
        // the transfer throws.
        try (InputStream is = new BufferedInputStream (new FileInputStream (f)))
        {
            try (OutputStream os = new BufferedOutputStream (new FileOutputStream (g)))
            {
                IO.transferBytes (is, decorate (os));
            }
        }
    }

    public final byte[] removeFrom (
        InputStream is)
    throws IOException
    {
        return IO.readBytes (decorate (is));
    }

    public final void removeFrom (
        InputStream is,
        OutputStream os)
    throws IOException
    {
        IO.transferBytes (decorate (is), os);
    }

    public final byte[] removeFrom (
        byte[] bytes)
    throws IOException
    {
        return IO.readBytes (decorate (new ByteArrayInputStream (bytes)));
    }


    /**
     * Decodes only count bytes starting at index start; ByteArrayInputStream clamps count to the
     * bytes actually present.
     */
    public final byte[] removeFrom (
        byte[] bytes,
        int start,
        int count)
    throws IOException
    {
        return IO.readBytes (decorate (new ByteArrayInputStream (bytes, start, count)));
    }


    public final void removeFrom (
        byte[] bytes,
        OutputStream os)
    throws IOException
    {
        IO.transferBytes (decorate (new ByteArrayInputStream (bytes)), os);
    }


    public final void removeFrom (
        byte[] bytes,
        int start,
        int count,
        OutputStream os)
    throws IOException
    {
        IO.transferBytes (decorate (new ByteArrayInputStream (bytes, start, count)), os);
    }


    public final byte[] removeFrom (
        File f)
    throws IOException
    {
        return IO.readBytes (decorate (new BufferedInputStream (new FileInputStream (f))));
    }


    public final void removeFrom (
        File f,
        File g)
    throws IOException
    {
        try (InputStream is = new BufferedInputStream (new FileInputStream (f)))
        {
            try (OutputStream os = new BufferedOutputStream (new FileOutputStream (g)))
            {
                IO.transferBytes (decorate (is), os);
            }
        }
    }

    /**
     * Wraps a stream so that bytes written to the result are encoded and forwarded to encapsulate;
     * a pass-through format returns encapsulate itself.
     */
    protected abstract
    OutputStream
    decorate (OutputStream encapsulate)
    throws IOException;

    /**
     * Wraps a stream so that reading from the result yields the bytes of encapsulate with this
     * format removed.
     */
    protected abstract
    InputStream
    decorate (InputStream encapsulate)
    throws IOException;
}
