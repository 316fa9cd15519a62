/*
 * Holds one entry's label, option strings and icon, tied to the ChoiceItem that owns it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

class BoxItemData {
   public String label;
   public String[] options;
   public Image icon;
   private final ChoiceItem owner;

   public BoxItemData(ChoiceItem owner, String label, String[] options, Image icon) {
      this.owner = owner;
      this.label = label;
      this.options = options;
      this.icon = icon;
   }
}
