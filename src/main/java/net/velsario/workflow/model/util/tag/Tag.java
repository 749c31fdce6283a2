package net.velsario.workflow.model.util.tag;

import make.util.LocalizedString;

/**
 * A label for grouping taggables. Tags are ordered, compared and hashed by
 * their id alone.
 */
public class Tag implements Comparable {

	private String id;
	private LocalizedString label;

	/**
	 * The id doubles as the label.
	 */
	public Tag(String id) {
		this(id, new LocalizedString(id));
	}

	public Tag(String id, LocalizedString label) {
		this.id = id;
		this.label = label;
	}

	public LocalizedString getLabel() {
		return label;
	}

	public int compareTo(Object o) {
		return id.compareTo(((Tag)o).id);
	}

	public boolean equals(Object o) {
		return (o instanceof Tag) && id.equals(((Tag)o).id);
	}

	public int hashCode() {
		return id.hashCode();
	}

	public String toString() {
		return id;
	}
}
