package unnamed;

/**
 * Receives the packets that the server connection does not handle itself:
 * IQ results and errors, and other top-level elements.
 */
public interface ScreenListener {

	/**
	 * Called for an IQ stanza.
	 * @param iq the stanza
	 * @param type the kind of result the connection matched it to
	 */
	void onIq(IqStanza iq, int type);

	/**
	 * Called for any other element read from the stream.
	 * @param element the element
	 */
	void onElement(XmlElement element);
}
