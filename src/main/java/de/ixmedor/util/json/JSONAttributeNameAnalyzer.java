/*
 * Declares a serializable contract that turns an attribute name into an AnalyzedJSONAttributeName.
 */
package de.ixmedor.util.json;

import java.io.Serializable;

public interface JSONAttributeNameAnalyzer extends Serializable {
	
	AnalyzedJSONAttributeName analyze(String name);

}
