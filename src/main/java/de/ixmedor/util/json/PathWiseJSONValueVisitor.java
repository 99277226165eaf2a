/*
 * Tracks the slash-separated path of entered names while visiting JSON values, so subclasses can
 * read it from path_.
 */
package de.ixmedor.util.json;

public abstract class PathWiseJSONValueVisitor implements JSONValueVisitor {

	protected String path_ = "";

	@Override
	public void entering(String name) {
		path_ += "/" + name;
	}

	@Override
	public void leaving(String name) {
		// Needs leaving calls to mirror entering in reverse order with the same name; for example,
		// "/a/bc" leaving "bc" cuts 3 characters, giving "/a".
		path_ = path_.substring(0, path_.length() - (1 + name.length()));
	}

}
