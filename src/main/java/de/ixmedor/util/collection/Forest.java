package de.ixmedor.util.collection;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A hierarchical folder of references, each addressed by a path ({@code String}).
 * <p>
 * This class is useful if you already have hierarchy-like structures
 * flying around in your application, rendering it interesting to get hold of
 * the elements involved from one central place and not having to manually 
 * resolve/pass references up and down the application's tree.
 * </p>
 * <p>
 * A <i>Forest</i> contains an invisible <i>root node</i> named "<i>/</i>",
 * which acts as a starting point for path resolution.
 * </p>
 * <p>
 * By default, paths addressing nodes in a <i>Forest</i> are split at one or more
 * <i>"/"</i> characters; another delimiter regex can be passed to the constructor.
 * </p>
 * <p>The content items in this class's nodes can be of generic type, and the
 * public operations of the <i>Forest</i> are synchronized.
 * </p>
 */
public class Forest<V> {
	
	/**
	 * Splits at the delimiter regex and drops empty segments, e.g. "/a//b/" with "/+" gives [a,
	 * b]. Null, empty or delimiter-only paths give null, which get and put treat as no node and
	 * the visit methods do not accept.
	 */
	String[] edgesForPath(String path) {
		if (path == null) return null;
		String[] ss = path.split(delimiter_);
		List<String> li = new LinkedList<String>();
		for (String s : ss) if (!s.isEmpty()) li.add(s);
		return li.size() == 0 ? null : li.toArray(new String[li.size()]);
	}

	private final String delimiter_;

	/**
	 * Both constructors run the root_ initializer before their body. createNode is therefore
	 * called while delimiter_ is unset and before any subclass field is set, so an override must
	 * not rely on either.
	 */
	public Forest(String delimiter) {
		delimiter_ = delimiter;
	}

	/** the invisible root node */
	protected Node<V> root_ = createNode("/", new String[] { "/" });

	public Forest() {
		// One or more slashes count as a single separator.
		this.delimiter_ = "/+";
	}

	/**
	 * Tasks a nodes value by resolving the nodes path.
	 * @param path the nodes path to fetch the value for.
	 */
	public synchronized V get(String path) {
		return root_.get(edgesForPath(path), 0);
	}

	/**
	 * Adds a value of this forest by the path
	 * @param path the path for the new value.
	 * @param value the value to add in th forest.
	 */
	public synchronized void put(String path, V value) {
		root_.put(edgesForPath(path), 0, value);
	}

	/**
	 * Resolves if a specific path is member of this forest.
	 * @param path the path to look for.
	 * @return whether the specified path is member of this forest.
	 */
	public synchronized boolean exists(String path) {
		// A node whose value is null counts as absent, even if it has children.
		return get(path) != null;
	}

	/**
	 * Clears the value of the node at the path, and for the given scope also the
	 * values of its descendants and/or ancestors. The nodes themselves stay.
	 * @param path the path for the reference to clear.
	 * @param scope a mask of {@link Node#DESCENDANTS} and {@link Node#ANCESTORS}
	 */
	public synchronized void clearReference(String path, int scope) {
		// Without children, no node below the root ever held a value.
		if (root_.children_ == null) return;
		root_.clearReference(edgesForPath(path), 0, scope);
	}
	
	public synchronized void clearReference(String path) {
		if (root_.children_ == null) return;
		root_.clearReference(edgesForPath(path), 0, 0);
	}
	/**
	 * Clears this forest.
	 */
	public synchronized void clear() {
		// Values are cleared before the child map is emptied, so nodes still referenced elsewhere
		// lose their values too.
		root_.clearReferences();
		if (root_.children_ != null) root_.children_.clear();
	}

	/**
	 * Clears the forest from the node specified by the path and for the specified scope
	 * of the node.
	 * @param path the node to clear.
	 * @param scope the subforest of this node to clear.
	 */
	public synchronized void clear(String path, int scope) {
		// Removes the node and its subtree. With ANCESTORS the root's child for the first segment
		// goes, e.g. "/a/b/c" drops "a" and everything under it. DESCENDANTS has no effect here.
		root_.clear(edgesForPath(path), 0, scope);
	}

	/**
	 * Clears the forest from the node specifed by the path.
	 * @param path the node to clear.
	 */
	public synchronized void clear(String path) {
		root_.clear(edgesForPath(path), 0, 0);
	}

	/**
	 * Visits a node in this forest by the node's path.
	 * @param path the path of the node to visit.
	 * @param visitor the visitor to visit the node.
	 */
	public synchronized void visit(String path, NodeVisitor<V> visitor) {
		root_.visit(edgesForPath(path), 0, 0, visitor);
	}

	/**
	 * Visits a nodes within a scope in this forest by the specfied path.
	 * @param path the path of the nodes to visit.
	 * @param visitor the visitor to visit the nodes.
	 * @param scope the scope of nodes to visit.
	 */
	public synchronized void visit(String path, NodeVisitor<V> visitor, int scope) {
		root_.visit(edgesForPath(path), 0, scope, visitor);
	}

	public synchronized void visit(String[] path, NodeVisitor<V> visitor, int scope) {
		root_.visit(path, 0, scope, visitor);
	}
	
	/**
	 * Holds its value directly; every node it creates is again a FixRefNode.
	 */
	private class FixRefNode extends Node<V> {

		private V value_;

		FixRefNode(String name, String[] path) {
			super(name, path);
		}

		@Override
		public void setValue(V value) {
			value_ = value;
		}

		@Override
		public V getValue() {
			return value_;
		}

		@Override
		Node<V> createNode(String name, String[] path) {
			return new FixRefNode(name, path);
		}

		@Override
		public String toString() {
			return name_ + " : " + (value_ != null ? value_.toString() : "");
		}	
	}

	/**
	 * Factory method to create a new specific type of <i>Node</i>.
	 * @param name the name of the new node.
	 * @param path the path of the new node.
	 * @return an instance of the new created Node.
	 */
	protected Node<V> createNode(String name, String[] path) {
		return new FixRefNode(name, path);
	}

	/**
	 * A node of the tree given by the forest.
	 * <p>
	 * The forest is connected by nodes to form a tree, which path is given by the path
	 * of the node. <code>Node</code> implements the following desditions:
	 * <ul>
	 * 	<li>each node has its name represented in the path</li>
	 * 	<li>each node may have child nodes</li>
	 * 	<li>each node has a value attached</li>
	 * </ul>
	 * </p>
	 * @param <V> the type of the value attached to the node.
	 */
	public static abstract class Node<V> {

		/**
		 * The name of the node which is not a delimited string.
		 */
		protected final String name_;

		/**
		 * The path of the node as its edges.
		 */
		protected final String[] path_;

		/**
		 * The children nodes using the names as their key within this map.
		 */
		protected Map<String, Node<V>> children_;

		/**
		 * Attaches the specified value to this node.
		 */
		public abstract void setValue(V value);

		/**
		 * Tasks the value that is attached to this node.
		 * @return the value of this node.
		 */
		public abstract V getValue();

		/**
		 * Returns the path as its edges.
		 * @return the path.
		 */
		public String[] getPath() {
			return path_;
		}
		
		/**
		 * Lets each node type create its own children; put calls it for every missing path
		 * segment.
		 */
		abstract Node<V> createNode(String name, String[] path);
		
		/**
		 * The root is recognised by its name alone.
		 */
		boolean isRoot() {
			return "/".equals(name_);
		}

		/**
		 * Constructor with name and path.
		 * @param name the name for this node.
		 * @param path the path for this node.
		 */
		Node(String name, String[] path) {
			name_ = name;
			path_ = path;
		}

		/**
		 * Adds the specified value to the current node, creating the tree for the path if
		 * not existing already.
		 * @param edges the edges of the path specifying the new node; <code>null</code>
		 * 			is ignored. If this Path is already part of the tree, the value
		 * 			will replace the former one.
		 * @param e the position in <code>edges</code> to realize the next level of the
		 * 			path within the forest.
		 * @param value the value of the specified node.
		 */
		void put(String[] edges, int e, V value) {
			if (edges == null) return;
			// All edges are consumed, so this node is the target and an existing value is
			// overwritten.
			if (e == edges.length) {
				setValue(value);
				return;
			}
			if (children_ == null) {
				children_ = new HashMap<String, Node<V>>();
			}
			Node<V> node = children_.get(edges[e]);
			if (node == null) {
				// Each new node gets the path prefix up to itself, e.g. edges [a, b, c] at e=1
				// make node "b" with path [a, b].
				children_.put(edges[e], node = createNode(edges[e], Arrays.copyOf(edges, e + 1)));
			}
			node.put(edges, e + 1, value);
		}

		/**
		 * Tasks the value of the specified node.
		 * @param edges the edges of the path specifying the node.
		 * @param e the position in <code>edges</code> to realize the next level of the
		 * 			path within the forest.
		 * @return the value of the specified node, or <code>null</code> if the path
		 * 			does not lead to an existing node.
		 */
		V get(String[] edges, int e) {
			// Missing nodes and null values both give null.
			if (edges == null) return null;
			if (e == edges.length) return getValue();
			if (children_ == null) return null;
			Node<V> node = children_.get(edges[e]);
			return node == null ? null : node.get(edges, e + 1);
		}

		/** subforest scope descending mask **/
		public final static int DESCENDANTS = 1;
		/** subforest scope ascending mask **/
		public final static int ANCESTORS = 2;

		/**
		 * Visits the specified node with the specified visitor, continue visiting if scope
		 * specifes other nodes in the subforest of the specified node.
		 * @param edges the edges of the path specifying the node to visit, must not be <code>
		 * 		null</code>. 
		 * @param e the position in <code>edges</code> to realize the next level of the
		 * 			path within the forest.
		 * @param scope the scope of nodes to visit within the subforest which is refered
		 * 			by the path.
		 * @param visitor the visitor to visit the specified nodes.
		 */
		void visit(String[] edges, int e, int scope, NodeVisitor<V> visitor) {
			// Nodes off the path are never visited. If the path ends at a missing node, ANCESTORS
			// still visits the existing prefix nodes.
			if (e == edges.length) {
				//path has been consumed, we are at the desired node
				visit(visitor, (scope & DESCENDANTS) != 0);
				return;
			}
			//descend along the path first, so ancestors are visited bottom-up
			if (children_ != null) {
				Node<V> node = children_.get(edges[e]);
				if (node != null) {
					node.visit(edges, e + 1, scope, visitor);
				}
			}
			// The target was visited in the branch above, so it is not visited twice. The root
			// itself is never passed to the visitor.
			if ((scope & ANCESTORS) != 0 && !isRoot()) visitor.visit(this);
		}

		/**
		 * Pre-order. Siblings come in HashMap iteration order, which is unspecified.
		 */
		void visit(NodeVisitor<V> visitor, boolean descend) {
			visitor.visit(this);
			if (children_ != null && descend) {
				for (Node<V> node : children_.values()) node.visit(visitor, true);
			}
		}

		/**
		 * Clears the reference of the specified node, and depending on the scope
		 * also the references of its descendants and/or ancestors.
		 * 
		 * @param edges the edges of the path specifying the node to clear the reference,
		 * 			must not be <code>null</code>.
		 * @param e the position in <code>edges</code> to realize the next level of the
		 * 			path to clear the reference for.
		 * @param scope a mask representing the scope, see: {@link #DESCENDANTS} and 
		 * 			{@link #ANCESTORS}
		 */
		void clearReference(String[] edges, int e, int scope) {
			// Only values are cleared here; the nodes and the tree shape stay.
			if (edges.length == e) {
				setValue(null);
				//no need to recurse further down the tree if we don't capture the subtree
				if (children_ != null && (scope & DESCENDANTS) != 0) {
					for (Node<V> node : children_.values()) {
						node.clearReferences();
					}
				}
			}
			else {
				// With ANCESTORS, every node passed on the way down is cleared, the root included.
				if ((scope & ANCESTORS) != 0) setValue(null);
				if (children_ == null) return;
				Node<V> node = children_.get(edges[e]);
				if (node != null) {
					node.clearReference(edges, e + 1, scope);
				}
			}
		}

		/**
		 * Removes the specified node together with its subtree; with
		 * {@link #ANCESTORS} in the scope, the topmost remaining node on the path
		 * is removed instead.
		 * 
		 * @param edges the edges of the path specifying the node to remove.
		 * @param e the position in <code>edges</code> to realize the next level of the
		 * 			path to clear the reference for.
		 * @param scope a mask representing the scope, see: {@link #DESCENDANTS} and 
		 * 			{@link #ANCESTORS}
		 * @see #clearReference(String[], int, int)
		 */
		void clear(String[] edges, int e, int scope) {
			// A path without segments, or a node without children, leaves the tree unchanged.
			if (edges == null || children_ == null) return;
			Node<V> node = children_.get(edges[e]);
			if (node == null) return;
			if (e == edges.length - 1 || (scope & ANCESTORS) != 0) {
				// Values are nulled before unlinking, so references to these nodes held elsewhere
				// no longer expose them.
				node.clearReferences();
				children_.remove(edges[e]);
			}
			else {
				node.clear(edges, e + 1, scope);
			}
		}

		/**
		 * Clears the value of this node and of all its descendants.
		 */
		synchronized void clearReferences() {
			setValue(null);
			if (children_ != null) {
				for (Node<V> node : children_.values()) {
					node.clearReferences();
				}
			}
		}
	}

	/**
	 * Visitor serving the visit method for nodes within the forest.
	 *
	 * @param <V> the value type within the visited nodes.
	 * @see Node
	 */
	public static abstract class NodeVisitor<V> {

		/**
		 * Called once for each node reached, in the order the scope sets.
		 */
		protected abstract void visit(Node<V> node);
	}
}
