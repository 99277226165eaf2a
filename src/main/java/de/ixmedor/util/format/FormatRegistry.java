package de.ixmedor.util.format;

import de.ixmedor.util.io.IO;
import de.ixmedor.util.stringing.StringTokenizer3;
import de.ixmedor.util.stringing.Stringing;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry for {@link Format}s.
 * <p>
 * A FormatRegistry resolves {@link Format}s from the name of the Format or
 * from a combination of names separated by '.'.
 * <p>
 * In addition to this, a FormatRegistry also provides the facilities to retry
 * any Exceptions caused by a {@link Format} with a different Variant (see
 * {@link Format#warrantsRetryWithVariant(Exception)}).
 */
public class FormatRegistry {

    /**
     * Names of registered Formats => List of Variants.
     */
    private final Map<String, List<Format>> formats_ = Collections
            .synchronizedMap(new HashMap<String, List<Format>>());

    /**
     * For each combined Format returned by this FormatRegistry, the
     * VariantsController for obtaining variants of {@link Format}s with the same
     * name-parts.
     * <p>
     * The purpose of a VariantsController is to create the variants of a
     * combined {@link Format} step by step.
     */
    private final Map<Format, VariantsController> format2VariantsController_ = Collections
            .synchronizedMap(new IdentityHashMap<Format, VariantsController>());

    /**
     * An unknown name yields 0, so callers derive a last index of -1.
     */
    protected int getNumberOfVariantsOfFormat(String format) {
        List<Format> variants = formats_.get(format);
        return variants == null ? 0 : variants.size();
    }

    /**
     * Steps through variant combinations like an odometer: the last name part changes fastest.
     * With 2 and 3 variants the positions run 0.0, 0.1, 0.2, 1.0, 1.1, 1.2 and then stop.
     */
    private static class VariantsController {
        private VariantsController(String[] formatNameParts) {
            nameParts_ = formatNameParts;
            // Zero-initialized, so every part starts on variant 0, the one getFormatFor returns
            // first.
            positionOnVariants_ = new int[formatNameParts.length][2];
        }

        private final String[] nameParts_;

        /** Per name-part: current variant index and last variant index. */
        private final int[][] positionOnVariants_;

        private boolean toNextVariant() {
            for (int p = this.positionOnVariants_.length - 1; p >= 0; p--) {
                // A last index of -1 (no variants) never exceeds 0, so such a part is only ever
                // reset.
                if (this.positionOnVariants_[p][0] < this.positionOnVariants_[p][1]) {
                    // skipping to next variant is possible with this part.
                    this.positionOnVariants_[p][0] += 1;
                    return true;
                } else {
                    // reached last variant for this part, set it back to
                    // the first and continue with next part
                    this.positionOnVariants_[p][0] = 0;
                }
            }
            // there is no part which has a remaining variant
            return false;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();

            b.append(Stringing.arrayToString(nameParts_, "."));
            b.append(" ");

            for (int i = 0; i < positionOnVariants_.length; i++) {

                if (i > 0)
                    b.append(",");
                b.append(positionOnVariants_[i][0]).append(".").append(
                        positionOnVariants_[i][1]);

            }
            return b.toString();
        }
    }

    /**
     * Yields null both for an unknown name and for a variant index past the registered list.
     */
    protected Format getElementaryFormatFor(String format, int variant) {
        List<Format> variants = formats_.get(format);
        return variants != null && variant < variants.size() ? variants
                .get(variant) : null;
    }

    protected Format getElementaryFormatFor(String format) {
        return getElementaryFormatFor(format, 0);
    }

    /**
     * Construct the registry and build up it's Formatlist.
     * 
     * @param formats
     */
    public FormatRegistry(Format... formats) {

        for (Format f : formats)
            register(f);
    }

    /**
     * Appends rather than replaces, so registering again under a used name adds a further variant;
     * the first one registered stays variant 0.
     */
    private void register(Format f, String name) {
        List<Format> list = formats_.get(name);
        if (list == null)
            formats_.put(name, list = new ArrayList<Format>());
        list.add(f);
    }

    /**
     * Register multiple file-extensions (and names) for the {@link Format}
     * 
     * @param f
     * @param names
     */
    public final void register(Format f, String... names) {
        for (String name : names)
            register(f, name);
    }

    /**
     * register the Format under it's default file-extension without the dot.
     * 
     * @param f
     */
    public final void register(Format f) {
        // Drops the leading dot that setFileExtension guarantees, so ".xml" is registered as
        // "xml".
        register(f, f.getFileExtension().substring(1));
    }

    /**
     * Only the dot-separated parts are checked, not the whole name: "xml.gz" exists when both
     * "xml" and "gz" are registered.
     */
    public boolean existsFormat(String name) {
        // ensure that possible combinations really exist
        String n[] = name.split("\\.");

        for (String e : n)
            if (!formats_.containsKey(e))
                return false;
        return true;
    }

    /**
     * Returns the format with the given filename-extension.
     * 
     * @param <F>
     * @param name
     *            One or more filename-extensions of all the formats
     *            separated by '.'. E.g. to obtain the format, which combines
     *            the {@link Format} for "xml" with the {@link Format} for
     *            "gz", specify "xml.gz".
     * @param register
     *            {@value true} for auto-registering.
     * @return registered {@link Format}-instance or {@value null}, if
     *         not-existing or no initial format may be obtained.
     */
    @SuppressWarnings("unchecked")
    public final <F extends Format> F getFormatFor(String name,
            boolean register) {
        // A name registered as a whole, including a combined name stored via register=true, is
        // served directly without being split.
        if (formats_.containsKey(name)) {
            // an elementary Format has its VariantsController, too
            VariantsController vc = new VariantsController(new String[] { name });
            vc.positionOnVariants_[0][1] = getNumberOfVariantsOfFormat(name) - 1;
            // Replaces any controller held for this shared instance, so a later retry starts again
            // from variant 0.
            format2VariantsController_.put(formats_.get(name).get(0), vc);
            return (F) formats_.get(name).get(0);
        } else {
            // decompose 'name' by any occurrence of '.' so that we can get the
            // initial format for these parts
            String[] parts = new StringTokenizer3(name, "\\.").getTokenArray();

            VariantsController vc = new VariantsController(parts);
            Format result = null;
            for (int i = 0; i < parts.length; i++) {
                String p = parts[i];

                // setup the VariantsController for this part, as asumed for
                // all registered Formats having multiple variants
                vc.positionOnVariants_[i][0] = 0;
                vc.positionOnVariants_[i][1] = getNumberOfVariantsOfFormat(p) - 1;

                Format f = getElementaryFormatFor(p);

                // Returning here drops the controller built so far; nothing is registered for an
                // unresolvable name.
                if (f == null) // cannot resolve this Format
                    return null;
                // else create new or enhance current result
                if (result == null)
                    result = f;
                else
                    result = result.combineWith(f);
            }
            // register the VariantsController which was used to obtain the
            // initial format to be onto the initially returned format.
            // Combined Formats doesn't jet know if their parts are able to
            // provide variants, this is maintained only by this
            // FormatRegistry.
            // If there were no parts which would have variants, the
            // VariantsController will have variants-counts of 0 for each part,
            // so that toNextVariant would return false.
            format2VariantsController_.put(result, vc);
            // The combined format is stored under its own extension, so later lookups of the same
            // name take the first branch.
            if (register)
                register(result);
            return (F) result;
        }
    }

    /**
     * Returns the format with the given filename-extension.
     * 
     * @param <F>
     * @param name
     *            One or more filename-extensions of all the formats
     *            separated by '.'. E.g. to obtain the format, which combines
     *            the {@link Format} for "xml" with the {@link Format} for
     *            "gz", specify "xml.gz".
     * @param id
     *            id of some data
     * @return registered {@link Format}-instance or {@value null}, if
     *         not-existing or no initial format may be obtained.
     */
    public <F extends Format> F getFormatFor(String name, String id) {
        // The id plays no part here; the method is not final, so subclasses can use it.
        return getFormatFor(name, false);
    }

    /**
     * see {@link #getFormatFor(String, boolean)} with second argument set to
     * {@value false}.
     * 
     * @param <F>
     * @param name
     * @return
     */
    public final <F extends Format> F getFormatFor(String name) {
        return getFormatFor(name, false);
    }

    /**
     * Returns the format with the given filename-extension and ensures, that it
     * is obtainable, or throws a {@link MissingFormatException}. To be
     * obtainable, the searched format or each of it's parts must exist.
     * 
     * @param <F>
     * @param name
     *            One or more filename-extensions of all the formats
     *            separated by '.'. E.g. to obtain the format, which combines
     *            the {@link Format} for "xml" with the {@link Format} for
     *            "gz", specify "xml.gz".
     * @param register
     *            {@value true} for auto-registering.
     * @return registered {@link Format}-instance if it exists, or is
     *         composable.
     * @throws FormatException
     *             if no {@link Format} exists for the specified name
     */
    public final <F extends Format> F assertingGetFormatFor(String name,
            boolean register) throws FormatException {
        F f = getFormatFor(name, register);
        if (f == null)
            throw new MissingFormatException("No Format named " + name + ".");
        else
            return f;

    }

    /**
     * Returns the format with the given filename-extension and ensures, that it
     * is obtainable, or throws a {@link MissingFormatException}. To be
     * obtainable, the searched format or each of it's parts must exist.
     * 
     * @param <F>
     * @param name
     *            One or more filename-extensions of all the formats
     *            separated by '.'. E.g. to obtain the format, which combines
     *            the {@link Format} for "xml" with the {@link Format} for
     *            "gz", specify "xml.gz".
     * @param id
     *            id of some data
     * @return registered {@link Format}-instance if it exists, or is
     *         composable.
     * @throws FormatException
     *             if no {@link Format} exists for the specified name
     */
    public final <F extends Format> F assertingGetFormatFor(String name,
            String id) throws FormatException {
        F f = getFormatFor(name, id);
        if (f == null)
            throw new MissingFormatException("No Format named \"" + name
                    + "\".");
        else
            return f;
    }

    /**
     * see {@link #assertingGetFormatFor(String, boolean)} with second argument
     * set to {@value false}.
     * 
     * @param <F>
     * @param name
     * @return
     * @throws FormatException
     */
    public final <F extends Format> F assertingGetFormatFor(String name)
            throws FormatException {
        F f = getFormatFor(name, false);
        if (f == null)
            throw new MissingFormatException("No Format named " + name + ".");
        else
            return f;
    }

    /**
     * Tries to obtain the next variant or returns null if not possible.
     * 
     * @param f
     * @return Variant or null of no more variants exist.
     */
    @SuppressWarnings("unchecked")
    protected <F extends Format> F getNextVariantOf(Format f) {

        // Only formats handed out by this registry have a controller; any other format makes this
        // throw.
        VariantsController controller = format2VariantsController_.get(f);
        if (controller == null)
            throw new IllegalStateException(
                    "There is no VariantsController for Format " + f + ".");

        // remove the controller from the map; it is put back below for the
        // new variant, if one exists.
        format2VariantsController_.remove(f);

        if (controller.toNextVariant()) {
            // ok, a new variant exists.

            Format result = null;
            for (int p = 0; p < controller.nameParts_.length; p++) {
                Format e = getElementaryFormatFor(controller.nameParts_[p],
                        controller.positionOnVariants_[p][0]);

                // at least one part failed
                if (e == null)
                    return null;
                else if (result == null)
                    result = e;
                else
                    // combine with next part
                    result = result.combineWith(e);
            }
            // Moves the controller onto the new instance, so the next retry continues from this
            // combination.
            format2VariantsController_.put(result, controller);
            return (F) result;
        } else
            // no more variants
            return null;
    }

    /**
     * Tries to obtain the next variant or returns null if not possible.
     * 
     * @param f
     * @param id
     * @return Variant or null of no more variants exist.
     */
    protected <F extends Format> F getNextVariantOf(Format f, String id) {
        return getNextVariantOf(f);
    }

    /**
     * Call {@link Object2BytesFormat#removeFrom(byte[])}<br>
     * On an {@link Exception}, check if the exception should be handled by
     * several {@link Format}-Variants by
     * {@link Format#warrantsRetryWithVariant(Exception)} and try to obtain the
     * next variant of the (combined) {@link Format} and try to remove it again.
     * If no further Variant exists, the original Exception is rethrown, wrapped
     * by {@link FormatException}.
     * <p>
     * This method also removes any Format-Variants which do not warrant
     * a retry for a given {@link Exception}.
     * 
     * @param <T>
     *            Object-class to reconstruct.
     * @param inBytes
     * @param fin
     * @param id
     *            ID to identify the source of the data in messages.
     * @return
     * @throws FormatException
     */
    public <T> T removeFrom(byte[] inBytes, Object2BytesFormat<T> fin, String id)
            throws FormatException {
        // Repeats until a variant succeeds, an exception does not warrant a retry, or the variants
        // run out. An IllegalStateException from getNextVariantOf leaves this method without being
        // wrapped.
        try {
            while (true) {
                try {
                    return fin.removeFrom(inBytes);
                } catch (Exception e) {
                    if (fin.warrantsRetryWithVariant(e)) {
                        fin = getNextVariantOf(fin, id);

                        // fin is already null here, so the message names null rather than the last
                        // variant tried.
                        if (fin == null)
                            throw new FormatException(
                                    "Error removing "
                                            + fin
                                            + " from data with ID \""
                                            + id
                                            + "\".", e);
                    } else
                        // no chance with this format-variant or the next.
                        throw new FormatException(
                                "Error removing " + fin + " from data with ID \"" + id
                                        + "\".", e);
                }
            }
        } finally {
            // The variant-controller may not have been consumed for using with
            // another Exception to produce a new variant. Discard it!
            format2VariantsController_.remove(fin);
        }
    }

    /**
     * Call {@link Object2BytesFormat#removeFrom(byte[])}<br>
     * On an {@link Exception}, check if the exception should be handled by
     * several {@link Format}-Variants by
     * {@link Format#warrantsRetryWithVariant(Exception)} and try to obtain the
     * next variant of the (combined) {@link Format} and try to remove it again.
     * If no further Variant exists, the original Exception is rethrown, wrapped
     * by {@link FormatException}.
     * 
     * @param <T>
     *            Object-class to reconstruct.
     * @param in
     * @param fin
     * @param id
     *            ID to identify the source of the data in messages.
     * @return
     * @throws FormatException
     */
    public <T> T removeFrom(InputStream in, Object2BytesFormat<T> fin, String id)
            throws FormatException {
        try {
            // The stream is read completely first, because each retry needs the same bytes again
            // and a stream can only be consumed once.
            return removeFrom(IO.readBytes(in), fin, id);
        } catch (IOException e) {
            throw new FormatException("Error removing " + fin
                    + " from data with ID \"" + id + "\".", e);
        }
    }

    /**
     * Transforms the data in inBytes from {@link Format} fin to {@link Format}
     * fout, retrying with different Variants of fin for each
     * {@link Exception} thrown that warrants a retry. If no further Variant
     * exists, the original Exception is rethrown, wrapped by
     * {@link FormatException}. See {@link Format#warrantsRetryWithVariant}.
     * 
     * @param inBytes
     * @param fin
     * @param fout
     * @param id
     * @return
     * @throws FormatException
     */
    public byte[] transform(byte[] inBytes, Format fin, Format fout, String id)
            throws FormatException {
        // Same retry loop as removeFrom, but each variant transforms to fout.
        try {
            while (true) {
                try {
                    return fin.transformTo(fout, inBytes);
                } catch (Exception e) {
                    if (fin.warrantsRetryWithVariant(e)) {
                        fin = getNextVariantOf(fin, id);
                        if (fin == null)
                            throw new FormatException(
                                    "Error transforming data with ID \""
                                            + id
                                            + "\" from "
                                            + fin
                                            + " to "
                                            + fout
                                            + ".", e);
                    } else
                        // no chance with this format-variant or the next.
                        throw new FormatException(
                                "Error transforming data with ID \"" + id
                                        + "\" from " + fin + " to " + fout
                                        + ".", e);
                }
            }
        } finally {
            // The variant-controller may not have been consumed for using with
            // another Exception to produce a new variant for fin. Discard it!
            format2VariantsController_.remove(fin);
        }
    }

    /**
     * Transforms the data read from in from {@link Format} fin to
     * {@link Format} fout, retrying with different Variants of fin for each
     * {@link Exception} thrown that warrants a retry. If no further Variant
     * exists, the original Exception is rethrown, wrapped by
     * {@link FormatException}. See {@link Format#warrantsRetryWithVariant}.
     * 
     * @param in
     * @param fin
     * @param fout
     * @param id
     * @return
     * @throws FormatException
     */
    public byte[] transform(InputStream in, Format fin, Format fout, String id)
            throws FormatException {
        try {
            // Reads the whole stream up front so that retries with other variants can reuse the
            // bytes.
            return transform(IO.readBytes(in), fin, fout, id);
        } catch (IOException e) {
            throw new FormatException("Error transforming data with id \"" + id
                    + "\" from " + fin + " to " + fout + ".", e);
        }
    }

    @Override
    public String toString() {
        return "Registered Formats " + formats_.keySet();
    }
}
