package de.ixmedor.util.json;

import java.io.Serializable;

/**
 * API to provide analyzed information about JSON attribute names.
 *
 * @see JSONAttributeNameAnalyzer
 */
public interface AnalyzedJSONAttributeName extends Serializable {

    /**
     * @return attribute name analyzed
     */
	public String name();

    /**
     * @return given type or incorporated type of the leaf
     */
    public String type();

    /**
     * @return final leaf within the attribute path
     */
    public String leaf();

    /**
     * @return whether leaf of attribute path shall be put as typed JSON object, i. e. without type
     * normally appended to expressions like "param_1:dob:date" etc. in Parametric, or value is
     * looked up in the given object anyways. Currently, the following types of leaves shall not be
     * typed in the resulting wrapped object but put "as-is":
     *
     * <ul>
     *   <li>JSON type (if explicitly given)
     *   <li>JSON name
     *   <li>none (if no explicit type consisted)
     * </ul>
     */
    public boolean isLeafJSONTyped();

    /**
     * @return Parent path of leaf to allow for refined access to data structure (like caching) that
     * is not given by this generic expression evaluator. Most likely, this is not equal to parentOf(name())
     * but usually a shorter expression. Normally, you want to use {@link #leaf()} for leaf in the
     * underlying JSON object you want to work on.
     */
    public String parentOfLeaf();

    /**
     * @return whether assigning multiple leaf values is allowed
     */
    public boolean allowsMultipleValues();
}
