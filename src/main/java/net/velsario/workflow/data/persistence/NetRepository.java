package net.velsario.workflow.data.persistence;

/**
 * Interface for all network repositories.
 */
public interface NetRepository
{
	/**
	 * @return protocol version implemented by this repository
	 */
	public int getProtocolVersion();
	 
	/**
	 * Name of a header that carries an error message from the server.
	 */
	public static final String ERROR_HEADER_NAME = "X-Velsario-Errormsg";

	/**
	 * Name of an header that will tell make, that client login state is lost
	 */
	public static final String NOT_LOGGED_IN_HEADER_NAME = "X-Velsario-Login";

}
