package net.velsario.workflow.model.step;

import java.util.Set;

import net.velsario.workflow.model.ParameterMeta;
import net.velsario.workflow.model.util.ParameterValidationUtils;

/**
 * Pairs a value with its meta. Name, possible values and pattern all come from the meta.
 */
public class StepParameter {

	/**
	 * Reference to the meta object that describes
	 * the parameter represented by this step parameter
	 */
	private ParameterMeta parameterMeta;

	/**
	 * Value of this parameter
	 */
	private String value;

	/**
	 * @param parameterMeta meta data describing the parameter
	 * @param value value of the parameter
	 */
	public StepParameter(ParameterMeta parameterMeta, String value) {
		// Required because every getter apart from getValue delegates to the meta.
		if (parameterMeta == null) {
			throw new IllegalArgumentException("ParameterMeta can't be null!");
		}

		this.parameterMeta = parameterMeta;
		this.value = value;
	}

	public StepParameter(ParameterMeta parameterMeta) {
		this(
			parameterMeta,
			parameterMeta.getDefaultValue());
	}

	public boolean hasValue(){
		// What counts as a value is decided by ParameterValidationUtils, not by a null check here.
		return ParameterValidationUtils.isValidParameter(value);
	}

	/**
	 * Setter for the value.
	 *
	 * @param value new field value.
	 */
	public void setValue(String value) {
		// Stored as given, with no check against the possible values or the regex pattern.
		this.value = value;
	}

	/**
	 * Getter for the value.
	 *
	 * @return value field value.
	 */
	public String getValue() {
		return this.value;
	}

	public String getName() {
		return this.parameterMeta.getName();
	}

	/**
	 * @return set of possible String values as the parameter may have
	 */
	public Set getPossibleValues() {
		return parameterMeta.getPossibleValues();
	}

	public String getRegexPattern() {
		return this.parameterMeta.getRegexPattern();
	}

	/**
	 * Getter for the parameterMeta.
	 *
	 * @return parameterMeta field parameterMeta.
	 */
	public ParameterMeta getParameterMeta() {
		return parameterMeta;
	}

	public String toString() {
		return "Step[ meta: " + parameterMeta + "; values: " + value + "]";
	}
}
