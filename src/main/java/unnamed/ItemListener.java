package unnamed;

/**
 * A key listener can be registered for a component and will be passed the
 * key pressed and key released events the component receives.
 */
public interface ItemListener {

	/**
	 * Called when a key was pressed while the component had the focus.
	 */
	public void keyPressed(int keyCode, Component c);

	/**
	 * Called when a key was released while the component had the focus.
	 */
	public void keyReleased(int keyCode, Component c);
}
