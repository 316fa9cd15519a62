/*
 * Receives the template picked in TemplateListScreen, or null on back.
 */
package unnamed;

public interface TemplateSelectListener
{

    public abstract void onTemplateChosen(LabelPair labelpair);
}
