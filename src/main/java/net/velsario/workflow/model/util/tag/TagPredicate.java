/*
 * Accepts a taggable only when it carries the selected tag, and a non-Taggable argument throws
 * ClassCastException.
 */
package net.velsario.workflow.model.util.tag;

import org.apache.commons.collections.Predicate;

public class TagPredicate implements Predicate {

	private Tag selectedTag;
	
	public TagPredicate(Tag selectedTag) {
		this.selectedTag = selectedTag;
	}

	public boolean evaluate(Object object) {
		Taggable taggable = (Taggable)object;
		return taggable.hasTag(selectedTag);
	}
	
	public String toString() {
		return selectedTag.toString();
	}
	
}
