package unnamed;

/** Listener to outputs from the entry box. */
 
public interface TextEntryListener {
    
    /**
     * Called when the user enters some text.
     * @param text the input text entered by the user, or null when
     * the entry was cancelled.
     */
    void onTextEntered(String text);
}
