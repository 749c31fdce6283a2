/*
 * Gathers the distinct tags of a collection of taggables into a sorted set and builds one filter
 * per tag, plus a filter that accepts every taggable. The constructor collects the tags first,
 * then adds the accept-all filter, then creates the per-tag filters. Tags added later through
 * addTaggable or addAll are not given a filter automatically.
 */
package net.velsario.workflow.model.util.tag;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import make.util.LocalizedString;

import org.apache.commons.collections.functors.TruePredicate;

public class TagFilterManager {
    
	private final static LocalizedString ALL_FILTER_LABEL = new LocalizedString("All").
																					put(Locale.GERMAN, "Alle");
	public final static Tag ALL_TAGGABLES_FILTER = new Tag("all", ALL_FILTER_LABEL);

	private Collection taggables;
	private Set tags;
	private Set tagFilters;

	public TagFilterManager(Collection taggables) {
		this.taggables = taggables;
		this.tags = new TreeSet();
		this.tagFilters = new TreeSet();
		addAll(taggables);
		createSmartTagFilters();
		createTagFilters();
	}

	protected void createTagFilters() {
		TagFilter tagFilter = null;
		for (Iterator i = tags.iterator(); i.hasNext(); ) {
			tagFilter = createTagFilter((Tag)i.next());
			tagFilters.add(tagFilter);
		}
	}

	protected TagFilter createTagFilter(Tag tag) {
		return new TagFilter(tag, new TagPredicate(tag));
	}

	/**
	 * Adds the filters that are not bound to a single tag, currently
	 * the filter accepting all taggables.
	 */
	protected void createSmartTagFilters() {
		tagFilters.add(new TagFilter(ALL_TAGGABLES_FILTER, TruePredicate.INSTANCE));
	}
	
	public void addTaggable(Taggable taggable) {
		// Tags go into a TreeSet, so a tag shared by several taggables is kept once.
		tags.addAll(taggable.getTags());
	}
	
	public void addAll(Collection taggables) {
		for (Iterator i = taggables.iterator(); i.hasNext(); ) {
			addTaggable((Taggable)i.next());
		}
	}
	
	public Set getTags() {
		return tags;
	}
	
	public Set getTagFilters() {
		return tagFilters;
	}
	
	/**
	 * Scans the filters and compares with Tag.equals, so passing ALL_TAGGABLES_FILTER finds the
	 * accept-all filter. It returns null when no filter carries the tag.
	 */
	public TagFilter getTagFilter(Tag tag) {
		TagFilter tagFilter = null;
		for (Iterator i = tagFilters.iterator(); i.hasNext(); ) {
			tagFilter = (TagFilter)i.next();
			if (tagFilter.getTag().equals(tag)) {
				return tagFilter;
			}
		}
		return null;
	}
}
