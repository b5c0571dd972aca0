/*
 * Stand-in of the active network node: thrown when a packet's ANEP version is not the node's.
 */
public class BadANEPversionException extends Exception {

	public BadANEPversionException(String message) {
		super(message);
	}

}
