/*
 * Chains single byte formats into one, kept in formats_ in the order they are applied when
 * encoding. Encoding wraps the target stream starting from the last element, so written bytes pass
 * through element 0 first. Decoding wraps in the same reverse loop, so the last layer is stripped
 * first. transformTo finds the shared prefix of two chains and only undoes and redoes the layers
 * after it, copying bytes untouched when the chains match.
 */
package de.ixmedor.util.format;

import de.ixmedor.util.io.IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final
class Bytes2BytesFormatCombined
extends Bytes2BytesFormat
{
    @Override
    void appendElements (List<Bytes2BytesFormatSingle> formatList)
    {
        formatList.addAll (formats_);
    }

    /**
     * Encodes with only the elements from index fromFormat on, for data that already carries the
     * first fromFormat layers; a fromFormat equal to the size returns os unwrapped.
     */
    OutputStream decorate (OutputStream os, int fromFormat)
    throws IOException
    {
        List<Bytes2BytesFormatSingle> suffix = formats_.subList (fromFormat, formats_.size());
        ListIterator<Bytes2BytesFormatSingle> it_fmt = suffix.listIterator (suffix.size());
        while (it_fmt.hasPrevious())
        {
            os = it_fmt.previous().decorate (os);
        }
        return os;
    }

    InputStream decorate (InputStream is, int fromFormat)
    throws IOException
    {
        List<Bytes2BytesFormatSingle> suffix = formats_.subList (fromFormat, formats_.size());
        ListIterator<Bytes2BytesFormatSingle> it_fmt = suffix.listIterator (suffix.size());
        while (it_fmt.hasPrevious())
        {
            is = it_fmt.previous().decorate (is);
        }
        return is;
    }

    @Override
    protected OutputStream decorate (OutputStream decorated)
    throws IOException
    {
        // With [A, B, C] this builds A(B(C(decorated))), so a write runs A's encoding, then B's,
        // then C's.
        ListIterator<Bytes2BytesFormatSingle> it_fmt = formats_.listIterator (formats_.size());
        while (it_fmt.hasPrevious())
        {
            decorated = it_fmt.previous().decorate (decorated);
        }
        return decorated;
    }

    @Override
    protected InputStream decorate (InputStream decorated)
    throws IOException
    {
        ListIterator<Bytes2BytesFormatSingle> it_fmt = formats_.listIterator (formats_.size());
        while (it_fmt.hasPrevious())
        {
            decorated = it_fmt.previous().decorate (decorated);
        }
        return decorated;
    }

    public Bytes2BytesFormatCombined (Bytes2BytesFormatSingle head, Bytes2BytesFormatSingle... rest)
    {
        formats_.add (head);
        for (Bytes2BytesFormatSingle b2b : rest) formats_.add (b2b);
    }

    public Bytes2BytesFormatCombined (List<Bytes2BytesFormatSingle> formats)
    {
        formats_.addAll (formats);
    }

    @Override
    public
    Bytes2BytesFormat combineWith (Bytes2BytesFormatSingle... formats)
    {
        // Returns a new chain with formats appended and leaves this one unchanged; with no
        // arguments it returns this itself.
        if (formats.length == 0) return this;
        Bytes2BytesFormatCombined clon = new Bytes2BytesFormatCombined (formats_);
        for (Bytes2BytesFormatSingle b2b: formats) clon.formats_.add (b2b);
        return clon;
    }

    @Override
    public String getFileExtension()
    {
        // Built once from the elements' extensions and cached, e.g. ".tar" then ".gz" gives
        // ".tar.gz"; a value already set through setFileExtension is returned as it is.
        if (fileExtension_ == null)
        {
            fileExtension_ = "";
            for (Bytes2BytesFormat fmt : formats_)
            {
                fileExtension_ += fmt.getFileExtension();
            }
        }
        return fileExtension_;
    }

    @Override
    public void transformTo (Format fout, InputStream is, OutputStream os)
    throws IOException
    {
        if (fout instanceof Bytes2BytesFormatCombined)
        {
            int common = 0;

            Bytes2BytesFormatCombined combo_fout = (Bytes2BytesFormatCombined) fout;
            int inCount = formats_.size();
            int outCount = combo_fout.formats_.size();

            // length of the common format prefix
            while (common < inCount && common < outCount && formats_.get (common).equals (combo_fout.formats_.get (common))) ++common;

            // Example: in [A, B] and out [A, C] give common 1, so B is decoded and C is encoded
            // while the A layer is never touched; with no shared prefix the data is fully decoded,
            // then fully encoded.
            if (common == 0)
            {
                IO.transferBytes (decorate (is), combo_fout.decorate (os));
            }
            else if (common == inCount)
            {
                if (common == outCount)
                {
                    IO.transferBytes (is, os);
                }
                else
                {
                    // The input chain is a prefix of the output chain, so only the extra output
                    // layers are applied.
                    IO.transferBytes (is, combo_fout.decorate (os, common));
                }
            }
            else if (common == outCount)
            {
                IO.transferBytes (decorate (is, common), os);
            }
            else
            {
                IO.transferBytes (decorate (is, common), combo_fout.decorate (os, common));
            }
        }
        else if (fout instanceof Bytes2BytesFormatSingle)
        {
            // When fout is this chain's first element, removing every later layer leaves data
            // already in fout's form; formats_ must be non-empty here.
            if (formats_.get (0).equals (fout))
            {
                IO.transferBytes (decorate (is, 1),  os);
            }
            else
            {
                IO.transferBytes (decorate (is),  ((Bytes2BytesFormatSingle) fout).decorate (os));
            }
        }
        else
        {
            throw new IllegalArgumentException ("Cannot transform data from format " + this + " to format " + fout);
        }
    }

    @Override
    protected
    boolean warrantsRetryWithVariant (Exception e)
    {
        for (Format format : formats_)
        {
            if (format.warrantsRetryWithVariant (e)) return true;
        }
        return false;
    }

    @Override
    public String toString ()
    {
        String s = null;
        for (Format fmt : formats_)
        {
            // Joins element names with " ( ", e.g. "A ( B ( C"; an empty chain yields null.
            s = s == null ? fmt.toString() : s + " ( " + fmt.toString();
        }
        return s;
    }

    @Override
    public boolean equals (Object other)
    {
        if (other == this) return true;
        // Returns true only for another chain holding equal elements in the same order; this side
        // returns false for any non-chain, even a single format with the same extension.
        if (other instanceof Bytes2BytesFormatCombined)
        {
            Bytes2BytesFormatCombined o = (Bytes2BytesFormatCombined) other;
            if (formats_.size() == o.formats_.size())
            {
                for (int i = 0; i != formats_.size(); ++i)
                {
                    if (!formats_.get (i).equals (o.formats_.get (i))) return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Package-visible so Bytes2BytesFormatSingle can inspect a target chain; index 0 is encoded
     * first and decoded last.
     */
    final List<Bytes2BytesFormatSingle> formats_ = new LinkedList<> ();
}
