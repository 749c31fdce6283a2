/*
 * Pairs a tag with the predicate that selects matching taggables, so filters sort by their tag
 * within a sorted set.
 */
package net.velsario.workflow.model.util.tag;

import org.apache.commons.collections.Predicate;

public class TagFilter implements Comparable {

	private Tag tag;
	private Predicate predicate;

	public TagFilter(Tag tag, Predicate predicate) {
		this.tag = tag;
		this.predicate = predicate;
	}

	public Tag getTag() {
		return tag;
	}
	
	public Predicate getPredicate() {
		return predicate;
	}
	
	public String toString() {
		return tag.toString();
	}
	
	/**
	 * The argument is cast, so comparing with anything other than a TagFilter throws
	 * ClassCastException.
	 */
	public int compareTo(Object o) {
		return tag.compareTo(((TagFilter)o).getTag());
	}
}
