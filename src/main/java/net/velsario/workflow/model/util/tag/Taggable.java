/*
 * Lets an object hold a set of tags that predicates and filters query.
 */
package net.velsario.workflow.model.util.tag;

import java.util.Set;

public interface Taggable {

	public void addTag(Tag tag);
	
	public void removeTag(Tag tag);
		
	public Set getTags();
	
	public boolean hasTag(Tag tag);
		
}
