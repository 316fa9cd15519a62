// Stand-in for the JSR-75 PIM class javax.microedition.pim.PIMException,
// which the JSR-75 API jar (file connection part only) lacks.
package javax.microedition.pim;

public class PIMException extends Exception {

	public PIMException() {
		super();
	}

	public PIMException(String message) {
		super(message);
	}
}
