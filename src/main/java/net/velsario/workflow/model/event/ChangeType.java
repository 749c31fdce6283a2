package net.velsario.workflow.model.event;

/**
 * ChangeType makes possible classification of an occurred change.
 */
public final class ChangeType {

	/**
	 * Change type for unknown case
	 */
	public final static ChangeType UNKNOWN_CHANGE_TYPE = new ChangeType("Unknown");

	/**
	 * Change type for connection added.
	 */
	public final static ChangeType CONNECTION_ADDED_CHANGE_TYPE  = new ChangeType("CONNECTION.ADDED");

	/**
	 * Change type for connection removed.
	 */
	public final static ChangeType CONNECTION_REMOVED_CHANGE_TYPE  = new ChangeType("CONNECTION.REMOVED");

	/**
	 * Change type for step added.
	 */
	public final static ChangeType STEP_ADDED_CHANGE_TYPE = new ChangeType("STEP.ADDED");

	/**
	 * Change type for step moved.
	 */
	public final static ChangeType STEP_MOVED_CHANGE_TYPE = new ChangeType("STEP.MOVED");

	/**
	 * Change type for step rotated.
	 */
	public final static ChangeType STEP_ROTATED_CHANGE_TYPE = new ChangeType("STEP.ROTATED");

	/**
	 * Change type for step removed.
	 */
	public final static ChangeType STEP_REMOVED_CHANGE_TYPE = new ChangeType("STEP.REMOVED");

    private String typeIdentifier;

	/**
	 * Instances are compared by identifier text, so a new ChangeType("STEP.MOVED") equals
	 * STEP_MOVED_CHANGE_TYPE.
	 */
	public ChangeType(String typeIdentifier) {
		this.typeIdentifier = typeIdentifier;
	}

	/**
	 * Two change types are equal when they have the same class and the same identifier string,
	 * regardless of identity.
	 */
	public boolean equals(Object that){
	    if(this == that){
	        return true;
	    }

		if (that != null && this.getClass() == that.getClass()) {
						
			ChangeType thatChangeType = (ChangeType)that;

			if(this.typeIdentifier.equals(thatChangeType.typeIdentifier)){
				return true;
			}
		}

		return false;
	}

	/**
	 * Equal change types have equal identifiers, and so equal hash codes.
	 */
	public int hashCode() {
		return typeIdentifier.hashCode();
	}

	/**
	 * Returns the identifier, for example "STEP.ADDED".
	 */
	public String toString() {
		return typeIdentifier;
	}

}
