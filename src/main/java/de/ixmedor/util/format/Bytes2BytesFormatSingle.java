/*
 * Base for one-layer byte formats. It adds itself when chains are flattened and wraps itself plus
 * any extras in a new chain when combined. It converts data to another byte format with as few
 * layer changes as the target allows.
 */
package de.ixmedor.util.format;

import de.ixmedor.util.io.IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract
class Bytes2BytesFormatSingle
extends Bytes2BytesFormat
{
    @Override
    final void appendElements (List<Bytes2BytesFormatSingle> formatList)
    {
        formatList.add (this);
    }

    @Override
    public final
    Bytes2BytesFormat combineWith (Bytes2BytesFormatSingle... formats)
    {
        return formats.length == 0 ? this : new Bytes2BytesFormatCombined (this, formats);
    }

    @Override
    public final void transformTo (Format fout, InputStream is, OutputStream os)
    throws IOException
    {
        if (fout instanceof Bytes2BytesFormatSingle)
        {
            // Equal formats mean the bytes are already in the target form, so they are copied
            // unchanged.
            if (equals (fout))
            {
                IO.transferBytes (is, os);
            }
            else
            {
                IO.transferBytes (decorate (is), ((Bytes2BytesFormat) fout).decorate (os));
            }
        }
        else if (fout instanceof Bytes2BytesFormatCombined)
        {
            Bytes2BytesFormatCombined combo_fout = (Bytes2BytesFormatCombined) fout;
            // When the target chain starts with this format, the input already carries that first
            // layer, so only the target's remaining layers are encoded.
            if (this.equals (combo_fout.formats_.get (0)))
            {
                IO.transferBytes (is, combo_fout.decorate (os, 1));
            }
            else
            {
                IO.transferBytes (decorate (is), combo_fout.decorate (os));
            }
        }
        else
        {
            throw new IllegalArgumentException ("Cannot transform data from format " + this + " to format " + fout);
        }
    }
}
