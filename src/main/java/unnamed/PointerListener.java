package unnamed;

/**
 * A pointer listener can be registered for a component and will be passed any
 * pointer pressed, dragged or released events.
 * */
public interface PointerListener {
    /**
     * Called when the user pressed the pointer on the component.
     *
     * @param x
     *            the x coordinate of an absolute position.
     * @param y
     *            the y coordinate of an absolute position.
     * @param c
     *            the source component of this event.
     * */
    public void pointerPressed(int x, int y, Component c);

    /**
     * Called when the user dragged the pointer to the component.
     *
     * @param x
     *            the x coordinate of an absolute position.
     * @param y
     *            the y coordinate of an absolute position.
     * @param c
     *            the source component of this event.
     * */
    public void pointerDragged(int x, int y, Component c);

    /**
     * Called when the user released the pointer on the component.
     *
     * @param x
     *            the x coordinate of an absolute position.
     * @param y
     *            the y coordinate of an absolute position.
     * @param c
     *            the source component of this event.
     * */
    public void pointerReleased(int x, int y, Component c);
}
