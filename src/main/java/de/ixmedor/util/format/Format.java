/*
 * Root of the format hierarchy, where a format is described by its file extension; by default that
 * extension decides equality, and it also feeds the cost estimate between formats. The array and
 * file overloads of transformTo adapt source and destination and call the abstract stream version.
 * Combining accepts only byte-to-byte formats and flattens them into single components before the
 * subclass builds the chain.
 */
package de.ixmedor.util.format;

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
import java.util.LinkedList;
import java.util.List;

public abstract class Format
{
    public String getFileExtension()
    {
        return fileExtension_;
    }

    /**
     * Prefixes a dot if missing: "gz" becomes ".gz" and ".gz" stays; a null argument fails in
     * startsWith with a NullPointerException.
     */
    public final void setFileExtension (String s)
    {
        fileExtension_ = s.startsWith (".") ? s : '.' + s;
    }

    public abstract Format combineWith (Bytes2BytesFormatSingle... formats);

    /**
     * Flattens each argument into its single formats, so a chain argument is spliced in element by
     * element rather than nested, then calls the overload for single formats; any non-byte format
     * raises IllegalArgumentException.
     */
    public final Format combineWith (Format... formats)
    {
        if (formats.length == 0) return this;
        List<Bytes2BytesFormatSingle> li = new LinkedList<> ();
        for (Format format: formats)
        {
            if (format instanceof Bytes2BytesFormat)
            {
                ((Bytes2BytesFormat) format).appendElements (li);
            }
            else
            {
                throw new IllegalArgumentException ("Cannot combine format " + this + " with " + format + '.');
            }
        }
        return combineWith (li.toArray (new Bytes2BytesFormatSingle[li.size()]));
    }

    public abstract void transformTo (Format fout, InputStream is, OutputStream os)
    throws IOException, ClassNotFoundException;

    public final byte[] transformTo (Format fout, InputStream is)
    throws IOException, ClassNotFoundException
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream ();
        transformTo (fout, is, os);
        return os.toByteArray();
    }

    public final void transformTo (Format fout, byte[] bin, OutputStream os)
    throws IOException, ClassNotFoundException
    {
        transformTo (fout, new ByteArrayInputStream (bin), os);
    }

    public final byte[] transformTo (Format fout, byte[] bin)
    throws IOException, ClassNotFoundException
    {
        // Equal formats return the very same array, not a copy.
        return equals (fout) ? bin : transformTo (fout, new ByteArrayInputStream (bin));
    }

    public final byte[] transformTo (Format fout, File f)
    throws IOException, ClassNotFoundException
    {
        return transformTo (fout, new BufferedInputStream (new FileInputStream (f)));
    }

    public final void transformTo (Format fout, byte[] bin, File f)
    throws IOException, ClassNotFoundException
    {
        try (InputStream is = new ByteArrayInputStream (bin))
        {
            try (OutputStream os = new BufferedOutputStream (new FileOutputStream (f)))
            {
                transformTo (fout, is, os);
            }
        }
    }

    public final void transformTo (Format fout, File f, File g)
    throws IOException, ClassNotFoundException
    {
        try (InputStream is = new BufferedInputStream (new FileInputStream (f)))
        {
            try (OutputStream os = new BufferedOutputStream (new FileOutputStream (g)))
            {
                transformTo (fout, is, os);
            }
        }
    }

    @Override
    public boolean equals (Object other)
    {
        return
            other == this ||
            (
                other instanceof Format
                &&
                getFileExtension().equals (((Format) other).getFileExtension())
            );
    }


    /**
     * Counts extension segments to drop plus segments to add after the longest matching leading
     * run. Example: ".tar.gz" splits into an empty first element, "tar" and "gz", while ".zip"
     * splits into an empty first element and "zip"; they differ at index 1, giving (2 - 1) + (3 -
     * 1) = 3. For ".tar" and ".tar.gz" every segment matches, giving 3 - 2 = 1.
     */
    public static int transformationCosts (Format fin, Format fout)
    {
        if (fin.getFileExtension().equals (fout.getFileExtension()))
        {
            return 0;
        }

        String[] inextvec = fin.getFileExtension().split ("\\.");
        String[] outextvec = fout.getFileExtension().split ("\\.");

        // Swapping makes inextvec the shorter array so the indexing stays in range, and it makes
        // the cost symmetric.
        if (outextvec.length < inextvec.length)
        {
            String[] swap = inextvec; inextvec = outextvec; outextvec = swap;
        }

        for (int i = 0; i != inextvec.length; ++i)
        {
            if (!inextvec[i].equals (outextvec[i]))
            {
                return (inextvec.length - i) + (outextvec.length - i);
            }
        }

        return outextvec.length - inextvec.length;
    }

    /**
     * Subclasses override this to report exceptions that warrant a retry with a variant; the
     * default never does.
     */
    protected boolean warrantsRetryWithVariant (Exception e)
    {
        return false;
    }

    /**
     * Shared singletons exposed through the base class.
     */
    public static final AnyOneFormat ANYONE = AnyOneFormat.instance();
    public static final AnyFormat ANY = AnyFormat.instance();
    public static final NoFormat NONE = NoFormat.instance();

    protected String fileExtension_;
}
