/*
 * Lays out, paints and handles input for a bordered pop-up panel that runs in one of two modes:
 * mode 1 shows the inherited ListRow2 rows with a moving selection, and mode 2 shows wrapped text
 * with an optional icon, title and description. The factory methods pick the constructor, and the
 * constructors and layout methods fill in the panel rectangle: height is its left x, viewX its top
 * y, width its width, viewY its total height, and scrollX (viewX plus headerHeight) is where
 * content starts. hoverIndex is a vertical offset that paint adds to every row or text line, so
 * scrolling only changes it and repaints. paint records overflow flags that the drag and key
 * handlers read later, and the key and touch handlers move selectedIndex and pressedIndex and
 * report picks through the listener.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class MenuPanel extends SelectionList {
   /**
    * 1 for the row-list constructor and 2 for the text constructor; paint, handleKeyPress,
    * handleDrag, handlePress and handleRelease branch on it.
    */
   private int mode;
   /**
    * Extra top padding in mode 2 that centres the icon and text block vertically in the content
    * area; it is never negative.
    */
   private int textOffset;
   private String label;
   /**
    * Height of the label bar drawn above the content; it stays 0 when label is null, so content
    * then starts at the panel top.
    */
   private int headerHeight;
   private Font font2;
   private int fontBaseline;
   /**
    * Requested top y for a wrapping row list; -1 means no anchor, and placeAtAnchor may pull it
    * upward so the panel ends above the footer.
    */
   protected int anchorY;
   /**
    * Set false while handleKey runs one step and set true again before it returns, so a repeated
    * up or down action in the same call is ignored.
    */
   private boolean handlingKey;
   /**
    * Bottom y of the last wrapped text line from the latest paint, or -1 before any paint; mode 2
    * down-scrolling reads it to know how far text runs past the panel.
    */
   private int textBottom;
   private String title;
   private String description;
   /**
    * Caller-supplied kind code for the text panel; it picks the vertical placement, the hint
    * strings, and is passed to the listener on select and deselect.
    */
   private int type;
   private String[] lines;
   /**
    * Anchor for drawing text lines; 17 combines the MIDP TOP and HCENTER flags, so each line is
    * centred on textX.
    */
   private int textAlign;
   /**
    * Horizontal centre of the panel, the x at which each text line is drawn.
    */
   private int textX;
   private int lineHeight;
   private Image icon;
   private int iconHeight;
   private int iconGap;
   /**
    * Index of the row under the latest touch press; handleRelease fires a row only if the release
    * lands on this same row.
    */
   private short selectedIndex4;
   /**
    * Stays true after any paint that found overflow; nothing in this class clears it, and
    * handleDrag uses it to allow dragging at the panel edges.
    */
   private boolean overflowed;
   private boolean overflowBottom;
   private boolean overflowTop;

   /**
    * Builds a mode 1 row list: the superclass takes the rows and geometry, then the label bar
    * height is added and the panel is placed between the screen header and footer.
    */
   public MenuPanel(ListRow2[] rowItems, ListListener listener, BaseScreen screen, int left, int menuWidth, String label, boolean wrap, int anchorY, int rowMode) {
      super(rowItems, listener, screen, left, menuWidth, rowMode, wrap);
      this.mode = -1;
      this.textOffset = 0;
      this.headerHeight = 0;
      this.handlingKey = true;
      this.textBottom = -1;
      this.iconHeight = 0;
      this.iconGap = 0;
      this.selectedIndex4 = -1;
      this.overflowed = false;
      this.overflowBottom = false;
      this.overflowTop = false;
      // Overrides the -1 set above; every constructor ends with mode at 1 or 2.
      this.mode = 1;
      this.label = label;
      this.anchorY = anchorY;
      // Must run before layout, because layout subtracts headerHeight from the free space and
      // placeAt adds it back into viewY.
      this.initLabelFont();
      this.layout(screen);
   }

   /**
    * Builds a mode 2 text panel: it starts at the largest height that fits between header and
    * footer, wraps the text, then shrinks to the text and moves by type when the text needs less
    * room.
    */
   public MenuPanel(int type, String text, ListListener listener, BaseScreen screen, boolean centerText, int panelWidth, String label, String description, String title, Image icon) {
      this.mode = -1;
      this.textOffset = 0;
      this.headerHeight = 0;
      this.handlingKey = true;
      this.textBottom = -1;
      this.iconHeight = 0;
      this.iconGap = 0;
      this.selectedIndex4 = -1;
      this.overflowed = false;
      this.overflowBottom = false;
      this.overflowTop = false;
      this.type = type;
      this.mode = 2;
      this.label = label;
      this.list = screen;
      this.textAlign = 17;
      this.description = description;
      this.title = title;
      this.listener = listener;
      this.icon = icon;
      this.fontSize = Resources.getPrimaryScale();
      this.font = Resources.getFontBySize(this.fontSize);
      // Largest panel height: screen height minus footer and header, less 10 pixels of margin.
      this.viewY = this.owner.getScreenHeight() - screen.getFooterHeight() - screen.getHeaderHeight() - 10;
      this.initLabelFont();
      // Content height is whatever is left under the label bar.
      this.columns = this.viewY - this.headerHeight;
      this.width = panelWidth;
      // Default top sits 5 pixels under the screen header; it is kept unless the panel shrinks and
      // its type moves it.
      this.viewX = screen.getHeaderHeight() + 5;
      // Centres the panel horizontally; for example a screen 240 wide and a panel 220 wide give a
      // left x of 10.
      this.height = (this.owner.getScreenWidth() - this.width) / 2;
      this.scrollX = this.viewX + this.headerHeight;
      // The 3-pixel gap between the icon and the text counts only when there is an icon.
      if (this.icon != null) {
         this.iconHeight = this.icon.getHeight();
         this.iconGap = 3;
      }

      this.lineHeight = this.font.getHeight();
      int textHeight = 0;
      if (text != null) {
         // Wraps to the panel width less 4 pixels for both first and following lines, so text
         // keeps off the border.
         this.lines = TextUtil.wrapText(text.trim(), this.font, this.width - 4, this.width - 4, true);
         textHeight = this.lines.length * this.lineHeight;
         // Height the content needs: text lines, label bar, 8 pixels of padding and the icon
         // block; for example 3 lines of 15 pixels with no label or icon need 53.
         int neededHeight = textHeight + this.headerHeight + 8 + this.iconHeight + this.iconGap;
         if (this.viewY > neededHeight) {
            // shrink the panel to its content and reposition it by type
            this.viewY = neededHeight;
            switch(this.type) {
            case 1:
               // Type 1 sits at the bottom, its lower edge 2 pixels above the footer.
               this.viewX = screen.getScreenHeight() - screen.getFooterHeight() - this.viewY - 2;
               break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 18:
            case 20:
               // These types centre the shrunk panel in the visible area under the header; any
               // other type keeps the default top set earlier.
               this.viewX = screen.getHeaderHeight() + (this.list.getVisibleHeight() - this.viewY) / 2;
            }

            this.scrollX = this.viewX + this.headerHeight;
            this.columns = this.viewY - this.headerHeight;
         }

         // After shrinking, the free space is the 8 pixels of padding, which gives an offset of 4;
         // without shrinking the offset grows by half the extra room.
         if (centerText) {
            this.textOffset = (this.viewY - this.headerHeight - (textHeight + this.iconHeight + this.iconGap)) / 2;
            if (this.textOffset < 0) {
               this.textOffset = 0;
            }
         }
      } else {
         this.lines = null;
      }

      // Computed last, since the left x and width are final only here.
      this.textX = this.height + this.width / 2;
   }

   /**
    * Standard row-list menu: 10 pixels from the left, 20 narrower than the screen, not wrapping,
    * and no anchor.
    */
   public static MenuPanel createMenu(ListRow2[] rowItems, ListListener listener, BaseScreen screen, String label) {
      return new MenuPanel(rowItems, listener, screen, 10, screen.getWidth() - 20, label, false, -1, 1);
   }

   /**
    * Text panel as wide as the screen less 20 pixels, with its text centred vertically.
    */
   public static MenuPanel createMessage(int type, String text, ListListener listener, BaseScreen screen, String label, String description, String title, Image icon) {
      int panelWidth = screen.getWidth() - 20;
      return new MenuPanel(type, text, listener, screen, true, panelWidth, label, description, title, icon);
   }

   /**
    * Picks title and description strings from the string table by type; types not in the switch
    * get neither, so hasText returns false for them.
    */
   public static MenuPanel createHint(int type, ListListener listener, BaseScreen screen, String label, String text) {
      String description = null;
      String title = null;
      int panelWidth = screen.getWidth() - 20;
      switch(type) {
      case 3:
         title = StringTable.getString((short)28);
         break;
      case 4:
      case 8:
         title = StringTable.getString((short)42);
         break;
      case 5:
         description = StringTable.getString((short)47);
         title = StringTable.getString((short)8);
         break;
      case 6:
         description = StringTable.getString((short)641);
         title = StringTable.getString((short)59);
         break;
      case 7:
         description = StringTable.getString((short)370);
         title = StringTable.getString((short)59);
         break;
      case 9:
         description = StringTable.getString((short)370);
         title = StringTable.getString((short)8);
         break;
      case 20:
         title = StringTable.getString((short)42);
      }

      return new MenuPanel(type, text, listener, screen, true, panelWidth, label, description, title, (Image)null);
   }

   /**
    * Loads the label font and sizes the label bar; reads fontSize, so it must follow any code that
    * sets it.
    */
   private void initLabelFont() {
      this.font2 = Resources.getFontVariant(this.fontSize);
      if (this.label != null) {
         // The bar is the font height plus 3 pixels; with no label headerHeight is left at its
         // current value.
         this.headerHeight = this.font2.getHeight() + 3;
         this.fontBaseline = Resources.getBaseline(this.font2);
         // With rows equal to 1 the bar is added on top of the content height to give the panel
         // height.
         if (this.rows == 1) {
            this.viewY = this.columns + this.headerHeight;
         }
      }

   }

   /**
    * Places the row list in the space between header and footer, less a 10-pixel margin and the
    * label bar, then pulls it back inside the right screen edge.
    */
   protected boolean layout(BaseScreen screen) {
      // Passes an offset of 5 so a capped panel starts 5 pixels under the screen header.
      boolean placed = this.placeAt(screen, this.owner.getScreenHeight() - screen.getFooterHeight() - screen.getHeaderHeight() - 10 - this.headerHeight, 5);
      this.clampHorizontal();
      return placed;
   }

   /**
    * Returns true when the content is taller than available, in which case the panel is cut to
    * available plus the label bar and pinned under the header; otherwise placeVertically positions
    * it at its full height.
    */
   protected boolean placeAt(BaseScreen screen, int available, int offset) {
      boolean placed = false;
      if (available < this.columns) {
         this.viewY = available + this.headerHeight;
         this.viewX = screen.getHeaderHeight() + offset;
         placed = true;
      } else {
         this.placeVertically();
      }

      // Recomputed in both branches, because either may have moved the top.
      this.scrollX = this.viewX + this.headerHeight;
      return placed;
   }

   /**
    * Moves the panel left until its right edge is at most 11 pixels inside the screen, but never
    * past x 2; the width itself is not changed.
    */
   protected void clampHorizontal() {
      int maxRight = this.owner.getScreenWidth() - 5 - 1 - 5;
      if (this.height + this.width > maxRight) {
         // Example: screen width 240 gives a limit of 229; a panel at 20 with width 220 ends at
         // 240, so it moves left by 11 to 9.
         this.height -= this.height + this.width - maxRight;
         if (this.height < 2) {
            this.height = 2;
         }
      }

   }

   /**
    * Non-wrapping lists are centred vertically in the visible area under the header; wrapping
    * lists go to their anchor.
    */
   protected void placeVertically() {
      if (!this.wrapAround) {
         this.viewX = this.list.getHeaderHeight() + (this.list.getVisibleHeight() - this.viewY) / 2;
      } else {
         this.placeAtAnchor();
      }

   }

   /**
    * With no anchor (anchorY -1) the top is left as it was.
    */
   protected void placeAtAnchor() {
      if (this.anchorY > -1) {
         boolean fits = true;
         // Example: screen 320 with footer 20 gives a limit of 295; anchor 250 and height 80 end
         // at 330, so the anchor moves up 35 to 215.
         if (this.anchorY + this.viewY > this.owner.getScreenHeight() - this.list.getFooterHeight() - 5) {
            this.anchorY -= this.anchorY + this.viewY - (this.owner.getScreenHeight() - this.list.getFooterHeight() - 5);
            // If the moved anchor would climb within 2 pixels of the header, the panel is centred
            // instead.
            if (this.anchorY < this.list.getHeaderHeight() + 2) {
               fits = false;
            }
         }

         if (fits) {
            this.viewX = this.anchorY;
         } else {
            this.viewX = this.list.getHeaderHeight() + (this.list.getVisibleHeight() - this.viewY) / 2;
         }
      }

   }

   /**
    * Clears the scroll offset so the list is shown from its start again after the superclass
    * refresh.
    */
   public void refreshSelection() {
      super.refreshSelection();
      this.hoverIndex = 0;
   }

   /**
    * Sizes the list from its rows: height is 3 pixels plus every row height, width comes from
    * measureWidth, and the panel sits at the bottom, 3 pixels above the footer.
    */
   protected void layoutItems() {
      // An empty list gets zero width and height, so nothing is painted at a size.
      if (super.items.length == 0) {
         this.width = 0;
         this.viewY = 0;
      } else {
         this.columns = 3;

         for(int i = 0; i < this.items.length; ++i) {
            this.columns += this.items[i].height;
         }

         this.viewY = this.columns;
         this.measureWidth();
         // A left x of -1 is replaced by 2; otherwise a single-row-mode, non-wrapping list is
         // centred horizontally.
         if (this.height == -1) {
            this.height = 2;
         } else if (this.rows == 1 && !this.wrapAround) {
            this.height = (this.list.getWidth() - this.width) / 2;
         }

         this.viewX = this.owner.getScreenHeight() - this.list.getFooterHeight() - this.viewY - 3;
      }

   }

   /**
    * Only rows with layoutType 1 count toward the width; 12 pixels of padding are added.
    */
   protected void measureWidth() {
      int widest = 0;

      for(int i = 0; i < this.items.length; ++i) {
         if (this.items[i].layoutType == 1) {
            int itemWidth = this.items[i].width;
            if (itemWidth > widest) {
               widest = itemWidth;
            }
         }
      }

      this.width = widest + 12;
      int halfWidth = this.list.getWidth() / 2;
      if (this.width > this.list.getWidth() - 20) {
         this.width = this.list.getWidth() - 20;
      } else if (this.rows == 1 && this.width < halfWidth) {
         this.width = halfWidth;
      }

   }

   /**
    * Draws background, then content clipped to the area under the label bar, then the label bar
    * and border unclipped, and finally the overflow arrows.
    */
   public void paint(MirrorGraphics g) {
      boolean below = false;
      boolean above = false;
      this.paintBackground(g);
      // The clip starts one pixel under the content top and leaves room for the border, so
      // scrolled rows or lines cannot paint over the label bar or frame.
      g.setClip(this.height, this.scrollX + 1, this.width + 2, this.viewY - 2 - this.headerHeight);
      int y;
      switch(this.mode) {
      case 1:
         this.paintItems(g);
         if (this.items != null && this.items.length > 0) {
            // Row positions here are those just painted with the current offset, so a first row
            // above the content top means content is hidden above.
            if (this.items[0].rowY < this.scrollX) {
               above = true;
            }

            if (this.items[this.items.length - 1].rowBottom > this.viewX + this.viewY) {
               below = true;
            }
         }
         break;
      case 2:
         g.setFont(this.font);
         // Text starts 2 pixels under the content top, moved by the scroll offset and the centring
         // padding.
         y = this.scrollX + 2 + this.hoverIndex + this.textOffset;
         if (this.icon != null) {
            // Anchor 20 is TOP plus LEFT, so the icon's left edge is at textX.
            g.drawImage(this.icon, this.textX, y, 20);
            y += this.iconHeight + this.iconGap;
         }

         if (this.lines != null) {
            g.setColor(0);

            for(int line = 0; line < this.lines.length; ++line) {
               g.drawString(this.lines[line], this.textX, y, this.textAlign);
               if (line == this.lines.length - 1) {
                  this.textBottom = y + this.font.getHeight();
               }

               // A negative offset means the text has been scrolled, so lines are hidden above.
               if (line == 0 && this.hoverIndex < 0) {
                  above = true;
               }

               // textBottom is also what handleKeyPress reads to decide whether down-scrolling may
               // continue.
               if (line == this.lines.length - 1 && this.textBottom > this.viewX + this.viewY) {
                  below = true;
               }

               y += this.lineHeight;
            }
         }
      }

      // Restores a full-screen clip so the label bar and border, which lie outside the content
      // clip, can be drawn.
      g.setClip(0, 0, this.list.getWidth(), this.list.getScreenHeight());
      if (this.label != null) {
         // Row lists get a gray label bar and text panels an orange one.
         if (this.mode == 1) {
            Resources.drawGrayGradient(g, this.height + 1, this.viewX, this.width - 1, this.headerHeight);
         } else {
            Resources.drawOrangeGradientAlt(g, this.height + 1, this.viewX, this.width - 1, this.headerHeight);
         }

         g.setColor(16777215);
         g.setFont(this.font2);
         // The label is shortened to fit the panel less 2 pixels and centred horizontally and
         // vertically in the bar.
         g.drawString(TextUtil.fitText(this.font2, this.width - 2, this.label), this.height + this.width / 2 + 1, this.viewX + (this.headerHeight - this.font2.getHeight()) / 2, 17);
      }

      this.paintBorder(g);
      g.setColor(0);
      // Saved for hitsEdge, which lets a drag just outside the panel count only on a side that has
      // hidden content.
      this.overflowBottom = below;
      this.overflowTop = above;
      if (below || above) {
         this.overflowed = true;
      }

      this.paintOverflowMarkers(g, below, above);
   }

   /**
    * Draws a 4-pixel triangle near the left edge: pointing up at the content top when content is
    * hidden above, pointing down at the panel bottom when content is hidden below.
    */
   private void paintOverflowMarkers(MirrorGraphics g, boolean below, boolean above) {
      int arrowSize = 4;
      g.setColor(3368601);
      int x = this.height + 2 + arrowSize;
      int y;
      if (above) {
         y = this.scrollX + 1;
         TextUtil.drawTriangle(g, x, y, x - arrowSize, y + arrowSize, x + arrowSize, y + arrowSize);
      }

      if (below) {
         // Two pixels above the bottom edge, with the base above the tip so the triangle points
         // down.
         y = this.viewX + this.viewY - 2;
         TextUtil.drawTriangle(g, x, y, x - arrowSize, y - arrowSize, x + arrowSize, y - arrowSize);
      }

      g.setColor(0);
   }

   protected void paintBackground(MirrorGraphics g) {
      g.setColor(16513531);
      g.fillRect(this.height, this.viewX, this.width, this.viewY);
   }

   /**
    * Draws the frame, then two lines one pixel below and one pixel to the right of it as a drop
    * shadow; drawRect covers width plus one pixels, so the right edge is at height plus width.
    */
   protected void paintBorder(MirrorGraphics g) {
      g.setColor(3355443);
      g.drawRect(this.height, this.viewX, this.width, this.viewY);
      g.setColor(10066329);
      g.drawLine(this.height + 2, this.viewX + this.viewY + 1, this.height + this.width + 1, this.viewX + this.viewY + 1);
      g.drawLine(this.height + this.width + 1, this.viewX + 1, this.height + this.width + 1, this.viewX + this.viewY + 1);
   }

   /**
    * Each row paints itself at y and returns the y for the next row, so the rows stack from the
    * content top moved by the scroll offset.
    */
   protected void paintItems(MirrorGraphics g) {
      int y = this.scrollX + 2 + this.hoverIndex;

      for(int i = 0; i < this.items.length; ++i) {
         y = this.items[i].paint(g, y, this.font, this.fontSize, this.height, this.width, this.rows != 1);
      }

   }

   /**
    * Handles actions 6 and 1 for the row list, either moving the selection or scrolling, then
    * swaps the selected flags on the old and new rows; returns true only for those two actions.
    */
   protected boolean handleKey(int key) {
      boolean handled = false;
      int previous = this.selectedIndex;
      int last = this.items.length - 1;
      int candidate;
      if (key == 6) {
         handled = true;
         if (this.handlingKey) {
            this.handlingKey = false;
            // When both the first and last rows report overlap with the view, the selection just
            // moves, with no scrolling.
            if (this.items[0].overlaps(this.viewX, this.viewY, this.scrollX) && this.items[last].overlaps(this.viewX, this.viewY, this.scrollX)) {
               candidate = this.nextSelectable(this.selectedIndex);
               // A candidate below the current index means the search wrapped round, so the
               // selection stays put instead.
               this.selectedIndex = candidate < this.selectedIndex ? this.selectedIndex : candidate;
            } else if (this.hasMultipleSelectable()) {
               this.scrollDownToItem(previous, last);
            } else {
               this.scrollDown(last);
            }
         }
      } else if (key == 1) {
         handled = true;
         if (this.handlingKey) {
            this.handlingKey = false;
            if (this.items[0].overlaps(this.viewX, this.viewY, this.scrollX) && this.items[last].overlaps(this.viewX, this.viewY, this.scrollX)) {
               candidate = this.previousSelectable(this.selectedIndex);
               this.selectedIndex = candidate > this.selectedIndex ? this.selectedIndex : candidate;
            } else if (this.hasMultipleSelectable()) {
               this.scrollUpToItem(previous, last);
            } else {
               this.scrollUp(last);
            }
         }
      }

      // The flags change only when the index changed, so the same row is never set and cleared in
      // one step.
      if (this.selectedIndex != previous) {
         this.items[this.selectedIndex].setSelected(true);
         this.items[previous].setSelected(false);
      }

      this.handlingKey = true;
      return handled;
   }

   /**
    * Scrolls one step toward the start with pressedIndex as a cursor: it walks back to the nearest
    * row not overlapping the view, wrapping to the last row if none is found.
    */
   private void scrollUp(int last) {
      int oldOffset = this.hoverIndex;
      boolean found = false;

      --this.pressedIndex;
      while(!found && this.pressedIndex >= 0) {
         if (!this.items[this.pressedIndex].overlaps(this.viewX, this.viewY, this.scrollX)) {
            found = true;
         } else {
            --this.pressedIndex;
         }
      }

      if (!found) {
         this.pressedIndex = last;
      }

      // Wrapping to the last row lines its bottom up with the panel bottom; any other target row
      // gets its top put 2 pixels under the content top, where paint starts.
      if (this.pressedIndex == last) {
         this.hoverIndex -= this.items[this.pressedIndex].rowBottom + 1 - (this.viewX + this.viewY) - 1;
      } else {
         this.hoverIndex -= this.items[this.pressedIndex].rowY - this.scrollX - 2;
      }

      this.clampScroll(oldOffset, this.hoverIndex);
   }

   /**
    * Moves the selection to the previous selectable row and scrolls as needed; pressedIndex is the
    * scroll target row, and findPreviousVisible returns -1 when there is none.
    */
   private void scrollUpToItem(int previous, int last) {
      int shift = 0;
      int oldOffset = this.hoverIndex;
      this.selectedIndex = this.previousSelectable(this.selectedIndex);
      this.pressedIndex = this.findPreviousVisible(this.pressedIndex);
      // The selection wrapped round but an earlier row exists: the selection stays and the view
      // scrolls to show that row at the top.
      if (this.selectedIndex > previous && this.pressedIndex != -1) {
         this.selectedIndex = previous;
         shift = this.scrollX - this.items[this.pressedIndex].rowY + 2;
         this.hoverIndex += shift;
         this.clampScroll(oldOffset, this.hoverIndex);
      } else if (this.selectedIndex >= previous && this.pressedIndex == -1) {
         this.pressedIndex = last;
         this.clampScrollToEnd(oldOffset);
         shift = this.hoverIndex - oldOffset;
      } else if (this.items[this.selectedIndex].overlaps(this.viewX, this.viewY, this.scrollX)) {
         this.pressedIndex = this.selectedIndex;
      } else if (this.pressedIndex != last && this.pressedIndex < this.selectedIndex) {
         this.pressedIndex = this.selectedIndex;
         shift = this.scrollX - this.items[this.pressedIndex].rowY + 2;
         this.hoverIndex += shift;
         this.clampScroll(oldOffset, this.hoverIndex);
      } else if (this.pressedIndex >= this.selectedIndex) {
         if (this.pressedIndex == last) {
            this.clampScrollToEnd(oldOffset);
         } else if (this.pressedIndex == 0) {
            shift = -this.hoverIndex;
            this.hoverIndex = 0;
         } else {
            shift = this.scrollX - this.items[this.pressedIndex].rowY + 2;
            this.hoverIndex += shift;
            this.clampScroll(oldOffset, this.hoverIndex);
         }

         if (!this.fitsAfterShift(this.selectedIndex, shift)) {
            this.selectedIndex = previous;
         }
      }

   }

   /**
    * Scrolls one step toward the end: walks forward to the nearest row not overlapping the view
    * and lines its bottom up with the panel bottom.
    */
   private void scrollDown(int last) {
      int oldOffset = this.hoverIndex;
      boolean found = false;

      ++this.pressedIndex;
      while(!found && this.pressedIndex <= last) {
         if (!this.items[this.pressedIndex].overlaps(this.viewX, this.viewY, this.scrollX)) {
            found = true;
         } else {
            ++this.pressedIndex;
         }
      }

      // Running past the last row wraps to the first, and the offset is reset to show the list
      // from the top.
      if (!found) {
         this.pressedIndex = 0;
      }

      if (this.pressedIndex == 0) {
         this.hoverIndex = 0;
      } else {
         this.hoverIndex -= this.items[this.pressedIndex].rowBottom + 1 - (this.viewX + this.viewY) - 1;
      }

      this.clampScroll(oldOffset, this.hoverIndex);
   }

   /**
    * Mirror of scrollUpToItem: the selection moves to the next selectable row and the view scrolls
    * so the target row's bottom sits just above the panel bottom.
    */
   private void scrollDownToItem(int previous, int last) {
      int oldOffset = this.hoverIndex;
      this.selectedIndex = this.nextSelectable(this.selectedIndex);
      this.pressedIndex = this.findNextVisible(this.pressedIndex);
      int shift;
      // Example of the shift: a row bottom at 300 with the panel ending at 290 gives a shift of
      // -12.
      if (this.selectedIndex < previous && this.pressedIndex != -1) {
         this.selectedIndex = previous;
         shift = -(this.items[this.pressedIndex].rowBottom + 1 - (this.viewX + this.viewY - 1));
         this.hoverIndex += shift;
         this.clampScroll(oldOffset, this.hoverIndex);
      } else if (this.selectedIndex <= previous && this.pressedIndex == -1) {
         this.pressedIndex = 0;
         this.hoverIndex = 0;
         shift = this.hoverIndex - oldOffset;
      } else if (this.items[this.selectedIndex].overlaps(this.viewX, this.viewY, this.scrollX)) {
         this.pressedIndex = this.selectedIndex;
      } else if (this.pressedIndex != 0 && this.pressedIndex > this.selectedIndex) {
         this.pressedIndex = this.selectedIndex;
         shift = -(this.items[this.selectedIndex].rowBottom + 1 - (this.viewX + this.viewY - 1));
         this.hoverIndex += shift;
         this.clampScroll(oldOffset, this.hoverIndex);
      } else if (this.pressedIndex <= this.selectedIndex) {
         if (this.pressedIndex == 0) {
            shift = -this.hoverIndex;
            this.hoverIndex = 0;
         } else {
            shift = -(this.items[this.pressedIndex].rowBottom + 1 - (this.viewX + this.viewY - 1));
            this.hoverIndex += shift;
            this.clampScroll(oldOffset, this.hoverIndex);
         }

         if (!this.fitsAfterShift(this.selectedIndex, shift)) {
            this.selectedIndex = previous;
         }
      }

   }

   /**
    * Stops a scroll at either end of the list; the row positions still hold the old offset, so
    * shifting them by the change shows where they would land.
    */
   private void clampScroll(int oldOffset, int newOffset) {
      int delta = newOffset - oldOffset;
      // If the first row would be visible, the offset snaps to 0; this check runs first, so the
      // start wins when both ends would show.
      if (this.fitsAfterShift(0, delta)) {
         this.hoverIndex = 0;
      } else if (this.fitsAfterShift(this.items.length - 1, delta)) {
         this.clampScrollToEnd(oldOffset);
      }

   }

   /**
    * Removes the old offset from the last row's bottom to get its unscrolled position, then picks
    * the offset that puts that bottom one pixel above the panel bottom.
    */
   private void clampScrollToEnd(int oldOffset) {
      // Example: bottom 350 painted at offset -20 is 370 unscrolled; with the panel ending at 301
      // the offset becomes -70, and a short list that fits gives a positive value that is cut to
      // 0.
      this.hoverIndex = -(this.items[this.items.length - 1].rowBottom - oldOffset - (this.viewX + this.viewY - 1));
      if (this.hoverIndex > 0) {
         this.hoverIndex = 0;
      }

   }

   // temporarily moves the row by the shift to test whether it would still be visible
   private boolean fitsAfterShift(int index, int shift) {
      // The saved values are put back before returning, so the row keeps its painted position
      // whatever overlaps reports.
      ListRow2 row = this.items[index];
      int savedBottom = row.rowBottom;
      int savedY = row.rowY;
      row.rowBottom += shift;
      row.rowY += shift;
      boolean fits = row.overlaps(this.viewX, this.viewY, this.scrollX);
      row.rowBottom = savedBottom;
      row.rowY = savedY;
      return fits;
   }

   /**
    * Mode 2 scrolls the text and consumes every key; mode 1 passes actions 6 and 1 to handleKey
    * and other keys may trigger the selected row; any other mode returns false.
    */
   public boolean handleKeyPress(int keyCode, int action) {
      if (this.mode != 1) {
         if (this.mode == 2) {
            int step;
            // Action 6 with a key code other than 56 scrolls down by one font height, but only
            // while the text ends below the panel.
            if (action == 6 && keyCode != 56) {
               if (this.textBottom != -1 && this.textBottom > this.viewX + this.viewY) {
                  step = this.font.getHeight();
                  // The step is cut to the remaining overflow; for example, a font 16 high with
                  // text ending 10 pixels past the panel scrolls by 10.
                  if (step > this.textBottom - (this.viewX + this.viewY)) {
                     step = this.textBottom - (this.viewX + this.viewY);
                  }

                  this.hoverIndex += -step;
                  return true;
               }
            } else if (action == 1 && keyCode != 50) {
               if (this.hoverIndex < 0) {
                  step = this.font.getHeight();
                  if (step > -this.hoverIndex) {
                     step = -this.hoverIndex;
                  }

                  this.hoverIndex += step;
                  return true;
               }
            } else {
               return true;
            }

            return true;
         }

         return false;
      } else if (action == 6 && keyCode != 56) {
         return this.handleKey(action);
      } else if (action == 1 && keyCode != 50) {
         return this.handleKey(action);
      } else {
         // The side action depends on MirrorGraphics.mirrored: action 5 when it is 0 and action 2
         // when it is 1, and it fires only a bordered row with layoutType 1.
         if (MirrorGraphics.mirrored == 0 && action == 5 || MirrorGraphics.mirrored == 1 && action == 2) {
            if (this.listener != null && this.selectedIndex >= 0 && this.items[this.selectedIndex].layoutType == 1 && this.items[this.selectedIndex].hasBorder()) {
               this.listener.onItemChanged(this.items[this.selectedIndex]);
               return true;
            }
         } else if (action != 8 || keyCode == 53) {
            if (keyCode != BaseScreen.softKeyLeft && !BaseScreen.isSoftKey(keyCode, action, true)) {
               return false;
            }

            if (this.listener != null && this.selectedIndex >= 0 && this.items[this.selectedIndex].layoutType == 1) {
               this.listener.onItemChanged(this.items[this.selectedIndex]);
               return true;
            }
         } else if (this.listener != null && this.selectedIndex >= 0 && this.items[this.selectedIndex].layoutType == 1) {
            this.listener.onItemChanged(this.items[this.selectedIndex]);
            return true;
         }

         return false;
      }
   }

   /**
    * Counts y within 20 pixels above or below the panel only on a side marked as overflowing;
    * otherwise y must lie strictly inside the panel height.
    */
   private boolean hitsEdge(int y) {
      if (y > this.viewX - 20 && y < this.viewX && this.overflowTop) {
         return true;
      } else if (y > this.viewX + this.viewY && y < this.viewX + this.viewY + 20 && this.overflowBottom) {
         return true;
      } else {
         return y > this.viewX + 1 && y < this.viewX + this.viewY;
      }
   }

   /**
    * Turns a drag in mode 1 into single up or down steps: gap holds the previous touch y, and a
    * drag past the selected row's edge in the same direction acts like action 6 or 1.
    */
   public boolean handleDrag(int x, int y) {
      boolean handled = false;
      if (this.selectedIndex == -1) {
         return false;
      } else {
         if (this.mode == 1) {
            ListRow2 selected = this.items[this.selectedIndex];
            if (this.overflowed && x > this.height && x < this.height + this.width) {
               if (this.hitsEdge(y)) {
                  // A finger moving down past the selected row's bottom steps down; moving up past
                  // its top steps up.
                  if (y > this.gap && y > selected.rowBottom) {
                     this.handleKeyPress(0, 6);
                     this.owner.clearInput();
                  } else if (y < this.gap && y < selected.rowY) {
                     this.handleKeyPress(0, 1);
                     this.owner.clearInput();
                  }
               }
            } else if (x > this.height && x < this.height + this.width && y > this.viewX && y < this.viewX + this.viewY) {
               if (this.selectedIndex != this.items.length - 1 && y > this.gap && y > selected.rowBottom) {
                  this.handleKeyPress(0, 6);
                  this.owner.clearInput();
               } else if (this.selectedIndex != 0 && y < this.gap && y < selected.rowY) {
                  this.handleKeyPress(0, 1);
                  this.owner.clearInput();
               }
            }

            handled = true;
         }

         // Updated on every call, so the next drag compares against this position.
         this.gap = y;
         return handled;
      }
   }

   /**
    * In mode 1, finds the row under the touch, trims any menus or dialogs stacked above this
    * panel, and moves the selection to that row if it is active; the row fires only on a matching
    * release.
    */
   public boolean handlePress(int x, int y) {
      boolean handled = false;
      this.gap = y;
      if (this.mode == 1 && x > this.height && x < this.height + this.width && y > this.viewX && y < this.viewX + this.viewY) {
         int hit = -1;

         // The first row containing y wins; rows with layoutType 2 never match.
         for(int index = 0; index < this.items.length; ++index) {
            if (this.containsY(this.items[index], y)) {
               hit = index;
               this.selectedIndex4 = (short)index;
               break;
            }
         }

         if (hit != -1) {
            // close any menus or dialogs stacked above this one
            boolean found = false;
            // found is not set in the left-menu branch, so the dialog stack below is searched and
            // trimmed too.
            if (this.owner.getCurrentScreen().getLeftMenu() == this) {
               this.owner.getCurrentScreen().clearMenus();
            } else {
               Stack menuStack = this.owner.getCurrentScreen().getMenuStack();
               if (menuStack != null) {
                  int size = menuStack.size();
                  int position = -1;

                  int i;
                  // Searches from the top of the stack, then pops every entry above this panel; if
                  // the panel is not on the stack, nothing is popped.
                  for(i = size - 1; i >= 0; --i) {
                     if ((MenuPanel)menuStack.elementAt(i) == this) {
                        position = i;
                        found = true;
                        break;
                     }
                  }

                  if (position > -1) {
                     for(i = size - 1; i > position; --i) {
                        menuStack.pop();
                     }
                  }
               }
            }

            // The dialog stack is trimmed the same way, but only when this panel was not found on
            // the menu stack.
            if (!found) {
               Stack dialogStack = this.owner.getCurrentScreen().getDialogStack();
               if (dialogStack != null) {
                  int size = dialogStack.size();
                  int position = -1;

                  int i;
                  for(i = size - 1; i >= 0; --i) {
                     if ((MenuPanel)dialogStack.elementAt(i) == this) {
                        position = i;
                        break;
                     }
                  }

                  if (position > -1) {
                     for(i = size - 1; i > position; --i) {
                        dialogStack.pop();
                     }
                  }
               }
            }

            // An inactive row is still counted as handled but does not take the selection.
            if (this.items != null) {
               if (this.items[hit].active) {
                  this.items[this.selectedIndex].setSelected(false);
                  this.selectedIndex = hit;
                  this.items[this.selectedIndex].setSelected(true);
               }

               handled = true;
            }
         }
      }

      return handled;
   }

   /**
    * Both edges are inclusive, and rows with layoutType 2 never contain a point.
    */
   private boolean containsY(ListRow2 row, int y) {
      boolean contains = false;
      if (row.layoutType != 2 && y >= row.rowY && y <= row.rowBottom) {
         contains = true;
      }

      return contains;
   }

   /**
    * Fires the listener for the active row under the release when it is the row recorded by
    * handlePress.
    */
   public boolean handleRelease(int x, int y) {
      if (this.mode == 1) {
         if (x > this.height && x < this.height + this.width && y > this.viewX && y < this.viewX + this.viewY) {
            for(int i = 0; i < this.items.length; ++i) {
               if (this.containsY(this.items[i], y) && this.selectedIndex4 == i && this.items[i].active) {
                  this.listener.onItemChanged(this.items[i]);
               }
            }
         }

         // Mode 1 consumes every release, inside the panel or not.
         return true;
      } else {
         return false;
      }
   }

   /**
    * True when the panel has a title or a description.
    */
   public boolean hasText() {
      return this.title == null && this.description == null ? false : true;
   }

   public String getTitle() {
      return this.title;
   }

   public String getDescription() {
      return this.description;
   }

   /**
    * Passes the panel type to the listener when the panel gains focus.
    */
   public void onSelect() {
      if (this.listener != null) {
         this.listener.onItemFocused(this.type);
      }

   }

   /**
    * Passes the panel type to the listener's onItemAction.
    */
   public void onDeselect() {
      if (this.listener != null) {
         this.listener.onItemAction(this.type);
      }

   }

   public boolean isPrimary() {
      return this.type == 2;
   }

   public boolean isSecondary() {
      return this.type == 3;
   }

   public boolean supportsScroll() {
      return true;
   }

   /**
    * Line height times line count of the selected row; it returns 0 when there are no rows or the
    * selected index is 0 or less.
    */
   public int getContentHeight() {
      int contentHeight = 0;
      if (this.items != null && this.selectedIndex > 0) {
         contentHeight = this.items[this.selectedIndex].lineHeight * this.items[this.selectedIndex].lines.length;
      }

      return contentHeight;
   }
}
