/*
 * A list item that cannot take focus and draws one of three layouts, chosen by itemMode, below an
 * AnimationItem that shows a wait image and a message. Mode 0 shows one option at a time with its
 * icon and an optional image item, and starts helper threads when the text runs past the bottom or
 * ends. Mode 1 shows wrapped message lines above a SegmentedBar whose selection setTotalTime and
 * updateProgress derive from elapsed play time. Mode 2 stacks every option and scrolls them by
 * touch through a Scroller shared by all instances. Options are wrapped once into BoxItemData
 * records, and updateHeight recomputes the height for the current mode. The static helpers at the
 * end expose private state to the timer task and scroll threads.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceItem extends ListItem {

   // the font
   private Font font;

   private int baseline;
   /**
    * Auto-scroll offset in pixels. drawOption and drawTitle add it to their positions, and the
    * static helpers lower it or set it directly.
    */
   int scrollY = 0;
   boolean scrolling = false;
   private Thread autoScrollThread;

   private Image[] optionImages;
   private boolean selectable;

   // the height of the current option's image
   private int imageHeight;

   // the height between the image and options
   private int imageGap;
   private int contentOffset = 0;
   /**
    * Set together with autoScrollThread in startScrollDelay, so a later paint that again finds the
    * text past the bottom does not start a second thread.
    */
   private boolean threadRequested = false;
   /**
    * Set when the reset-delay thread starts and read through isReady; setFocused2(true) clears it.
    */
   boolean scrollArmed = false;

   private Image waitImage;
   private int optionsHeight;

   // the height of the image item, 0 if there is none
   private int imageItemHeight;

   // the height of the line, in case have multiple lines
   // (e.g. a text for the second line should start at
   // line height + line height)
   private int lineHeight;

   // scroll bar
   private SegmentedBar scrollBar;

   // wrapped lines of the message shown above the scroll bar
   private String[] messageList;

   /**
    * Selects the layout in paint and updateHeight: 0 single option, 1 message and scroll bar, 2
    * full option list. Constructors set it after chaining, and the chained call has already
    * measured for mode 0.
    */
   private short itemMode = -1;
   private boolean labelFlag = false;

   // color options
   private int color = 0;
   boolean enabledFlag = false;
   /**
    * Cleared through setAutoScrollState to hide option and message text without changing the
    * layout.
    */
   boolean showOptions = true;

   // timer
   private boolean timerFlag = false;
   private Timer scrollTimer;
   boolean pressed = false;

   // auto scroll label
   private boolean scrollText;
   private boolean centeredText;

   /**
    * First mode-0 text top seen by paint; -1 means not yet recorded.
    */
   int boxFlag1 = -1;
   boolean autoScroll = false;

   // playback progress
   long playSec = 0L;
   private long totalTime = 0L;
   private boolean useS;

   private boolean boxFlag2 = false;

   // set when the total time exceeds the scroll bar size
   private boolean buttonTimer = false;

   // time per scroll bar step (times 10), used when buttonTimer is set
   private int useButtons = -1;

   // scroll bar steps per time unit (times 10), used otherwise
   private int progressScale = -1;

   boolean released = false;

   private ImageItem imageItem;
   protected AnimationItem textItem;

   private short screenBottom = -1;

   int selectedOption = -1;

   private short containerY = -1;

   /**
    * Height left for mode-2 content below the wait-text item. Touch and paint scrolling act only
    * when height exceeds it.
    */
   private short maxVisibleHeight = 0;

   private Vector options;

   // scroll strategy flag
   boolean scrollStarted = false;

   private boolean animationCall = false;

   /**
    * Because this field is static, every ChoiceItem shares one Scroller, and each construction
    * replaces it with one bound to the newest owner.
    */
   private static Scroller scroller = null;

   /**
    * Every public constructor chains here. The extentX argument becomes anchorY, the column width
    * used for wrapping, clipping and centring.
    */
   private ChoiceItem(boolean centeredText, int x, int width, BaseScreen owner, int extentX,
         int extentY, Font font, String[] options, Image[] optionImages, boolean selectable,
         boolean canWrapText, ImageItem imageItem, boolean showWaitImage, String message) {
      super(0, 68, x, width, 0, 0, owner);

      this.itemMode = 0;
      this.scrollText = canWrapText;
      this.centeredText = centeredText;

      super.extentY = extentY;
      if (centeredText) {
         super.extentX = Graphics.BASELINE | Graphics.HCENTER;
      }

      // Centred text and icons are drawn at x. The indicator shift in paint applies only while x
      // still equals the screen centre.
      this.x = super.holder.getScreenWidth() / 2;

      this.anchorY = extentX;
      super.boundsHeight = anchorY;
      resetAnchor();

      // set the font
      if (font != null) {
         this.font = font;
      } else {
         this.font = Resources.getDefaultFont();
      }
      this.baseline = Resources.getBaseline(this.font);
      this.lineHeight = this.font.getHeight();

      this.optionImages = optionImages;
      this.selectable = selectable;

      this.imageItem = imageItem;

      int maxImageHeight = 3;
      int maxImageWidth = 3;
      int frames = 1;
      useS = showWaitImage;
      // With the wait image shown, it is cut into 6 animated frames. Otherwise a scaled copy is
      // used as a single frame.
      if (useS) {
         waitImage = Resources.getWaitImage();
         frames = 6;
      } else {
         waitImage = Resources.getScaledImage(Resources.getWaitImage(), 6);
      }

      String text = message;
      if (text == null) {
         text = StringTable.getString((short) 0);
      }
      textItem = new AnimationItem(5, 20, maxImageWidth, maxImageHeight, 0, 0, list, waitImage,
            frames, false, 250, text, this.font);

      // Options are built after the text item exists, because updateSelection subtracts its
      // height.
      setOptions(options);

      // define viewportHeight and offset.
      maxVisibleHeight = (short) (list.getVisibleHeight() - (textItem.getContentHeight() + 2));

      // define list upper and bottom bounds.
      screenBottom = (short) (list.getScreenHeight() - list.getFooterHeight());
      containerY = (short) (list.getHeaderHeight());

      // instantiate the scroller
      scroller = new Scroller(super.holder);
   }

   /**
    * Always resets the selection to the first option. Without options, updateSelection skips
    * measuring and only recomputes the height.
    */
   public void setOptions(String[] optionsList) {
      this.selectedOption = 0;
      buildOptions(optionsList);

      boolean createImage = false;
      if (options != null && options.size() > 0) {
         createImage = true;
      }

      updateSelection(createImage, 0);
   }

   /**
    * Measures the option at selectionOffset and, when there is spare height, centres the content
    * through contentOffset. Example: extentY 200, text item 30 and no image item leave 169. A
    * 40-pixel icon, gap 4 and two 12-pixel lines with zero insets use 72, so contentOffset = 97 /
    * 2 - 1 = 47. When the content does not fit, contentOffset keeps its previous value.
    */
   void updateSelection(boolean createImage, int selectionOffset) {

      if (createImage) {
         measureOptionImage(selectionOffset);
      }

      this.imageItemHeight = 0;
      if (imageItem != null) {
         this.imageItemHeight = imageItem.getContentHeight();
      }

      if (createImage) {
         measureOptionLines(selectionOffset);
      }

      if (options != null) {
         int availableHeight = super.extentY - textItem.getContentHeight() - 1 - imageItemHeight;

         int usedHeight = imageHeight + imageGap + optionsHeight + super.topInset + super.bottomInset + 4;

         if (usedHeight < availableHeight) {
            contentOffset = (availableHeight - usedHeight) / 2 - 1;
         }
      }
      updateHeight();
   }

   private void measureOptionLines(int selectionOffset) {
      // A null line array leaves optionsHeight at its previous value.
      String[] optionLines = ((BoxItemData) options.elementAt(selectionOffset)).options;
      if (optionLines != null) {
         optionsHeight = optionLines.length * lineHeight;

         if (selectable) {
            int leftY = imageHeight + 4;

            if (optionLines.length > 0) {
               int rightY = leftY + (optionsHeight + imageGap);
            }
         }
      }
   }

   private void measureOptionImage(int selectionOffset) {
      BoxItemData boxItemData = ((BoxItemData) options.elementAt(selectionOffset));
      if (boxItemData.icon != null) {
         this.imageHeight = boxItemData.icon.getHeight();
         imageGap = 4;
      } else {
         imageHeight = 0;
         imageGap = 0;
      }
   }

   /**
    * Trims the caller's strings in place and wraps each to anchorY - 4 pixels. Null entries are
    * skipped, so each later entry moves down one index.
    */
   private void buildOptions(String[] strings) {
      if (strings != null && strings.length > 0) {
         options = new Vector();
         for (int i = 0; i < strings.length; i++) {
            if (strings[i] != null) {
               strings[i] = strings[i].trim();

               String[] optionLines = TextUtil.wrapText(strings[i], font, anchorY - 4, anchorY - 4, true);
               options.addElement(new BoxItemData(this, strings[i], optionLines, null));
            }
         }
      } else {
         options = null;
      }

      // try to add the images to the options.
      // order from 0 - x is expected
      if (optionImages != null && optionImages.length > 0) {
         // if there is no list, build an empty one
         if (options == null) {
            options = new Vector();
         }
         // Icons are paired by position after skipping, so optionImages needs at least as many
         // entries as there are options.
         for (int i = 0; i < options.size(); i++) {
            ((BoxItemData) options.elementAt(i)).icon = optionImages[i];
         }
      }
   }

   /**
    * Creates a ChoiceItem with a single option and its image.
    */
   public ChoiceItem(boolean centered, int x, int width, BaseScreen owner, int extentX, int extentY,
         Font font, String string, Image image, boolean isSelectable, boolean canWrapText,
         ImageItem imageItem, boolean waitImage, String waitSR) {
      // A null image is allowed. The option then has no icon, and measureOptionImage gives zero
      // height and gap.
      this(centered, x, width, owner, extentX, extentY, font, new String[] { string },
            new Image[] { image }, isSelectable, canWrapText, imageItem, waitImage, waitSR);
   }

   /**
    * Creates a selectable ChoiceItem with several options and their images.
    */
   public ChoiceItem(boolean centered, int x, int width, BaseScreen owner, int extentX, int extentY,
         Font font, String[] options, Image[] optionImages, ImageItem imageItem, boolean canWrapText,
         String waitSR) {
      this(centered, x, width, owner, extentX, extentY, font, options, optionImages, true, true,
            imageItem, canWrapText, waitSR);
   }

   /**
    * @param alignmentType
    *           display mode of this item
    * @param options
    */
   public ChoiceItem(short alignmentType, int x, int width, BaseScreen owner, int extentX,
         int extentY, Font font, String[] options, String waitSR) {
      this(false, x, width, owner, extentX, extentY, font, options, null, false, false, null, false,
            waitSR);
      // The chained call measured the height as mode 0, so it is recomputed for the requested
      // mode.
      this.itemMode = alignmentType;
      updateHeight();
   }

   /**
    * @param alignmentType
    *           display mode of this item
    * @param option
    */
   public ChoiceItem(short alignmentType, int x, int width, BaseScreen owner, int extentX,
         int extentY, Font font, String option, String waitSR) {
      this(alignmentType, x, width, owner, extentX, extentY, font, toArray(option), waitSR);
   }

   public static String[] toArray(String string) {
      String[] result = new String[1];
      result[0] = string;
      return result;
   }

   /**
    * Create a new choice item showing a message above a scroll bar
    * 
    * @param owner
    * @param extentX
    * @param extentY
    * @param font
    * @param scrollBar
    * @param showLabel
    * @param waitSR
    * @param message
    *           the message, wrapped to the item width
    */
   public ChoiceItem(BaseScreen owner, int extentX, int extentY, Font font, SegmentedBar scrollBar,
         boolean showLabel, String waitSR, String message) {
      // Chains with one empty option and uses showLabel as the wait-image switch; the mode-1 paint
      // never draws option text.
      this(false, 0, 0, owner, extentX, extentY, font, "", null, false, true, null, showLabel, waitSR);

      this.itemMode = 1;

      this.scrollBar = scrollBar;

      int messageBand = 0;

      // Each wrapped line takes one font height, plus 4 pixels below the message: 3 lines of 14
      // pixels give a 46-pixel band.
      if (message != null) {
         messageList = TextUtil.wrapText(message, this.font, anchorY - 4, anchorY - 4, true);
         messageBand = (this.font.getHeight() * messageList.length + 4);
      }

      int carouselHeight = scrollBar.getContentHeight() + messageBand;

      int visibleAreaY = list.getVisibleHeight();
      // Centres the message and bar block under the text item. With a visible height of 300, a
      // text item of 30 and a 60-pixel block, the offset is 30 + 269 / 2 - 30 = 134. It is never
      // less than the text item height plus one.
      contentOffset = this.textItem.getContentHeight()
            + ((visibleAreaY - this.textItem.getContentHeight() - 1) / 2) - (carouselHeight / 2);
      if (contentOffset < this.textItem.getContentHeight() + 1) {
         contentOffset = this.textItem.getContentHeight() + 1;
      }

      // Half the horizontal room left beside the bar, used to centre it.
      int margin = (list.getWidth() - scrollBar.getContentSize() - scrollBar.getWidth() - scrollBar
            .getTop2()) / 2;

      // update the scroll bar position, to be drawn correctly
      this.scrollBar.setY(this.scrollBar.getY() + contentOffset + messageBand);
      this.scrollBar.setLeft(this.scrollBar.getLeft() + margin);

      updateHeight();
   }

   /**
    * Largest mode-2 scroll offset, set by updateHeight. It is negative when the content fits, and
    * paint then holds the offset at 0.
    */
   protected int maxOffset = -1;

   @Override
   public boolean onPointerPressed(int keyCode, int gameAction) {
      // Key scrolling applies to non-selectable items taller than the visible area. UP or DOWN
      // moves the offset held in width by one line, except for keys 2 and 8. Returns true only
      // when it moved the offset.
      boolean result = false;
      if (!selectable && super.height > list.getVisibleHeight()) {
         if (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
            super.width -= lineHeight;
            result = true;
         } else if (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
            super.width += lineHeight;
            result = true;
         }
      }
      return result;
   }

   /**
    * Vertical bounds of the area where option text may appear. paint sets them on each pass, and
    * the pointer handlers read areaTop.
    */
   private int areaTop, areaBottom;

   @Override
   public void paint(MirrorGraphics g) {

      int messageY = 0;

      g.setFont(font);

      areaBottom = list.getScreenHeight() - list.getFooterHeight() - 1;

      textItem.setY(list.getHeaderHeight() + 1);
      textItem.paint(g);
      // The wait animation is started on the first paint only.
      if (useS && !animationCall) {
         animationCall = true;
         textItem.startAnimation();
      }

      // timerFlag is never cleared, so the 500 ms render task is created at most once per item,
      // even after cancelScrollTimer.
      if ((autoScroll || enabledFlag) && !timerFlag) {
         scrollTimer = new Timer();
         scrollTimer.scheduleAtFixedRate(new BoxItemRenderTask(this), 500L, 500L);
         timerFlag = true;
      }

      int fixedMargin = list.getHeaderHeight() + textItem.getContentHeight() + 2;
      g.setColor(0xCD3400);
      g.drawLine(0, fixedMargin, list.getWidth(), fixedMargin);

      // With an icon, text may appear only below it, so areaTop also skips the gap, contentOffset
      // and the icon height. Without an icon, the area starts at the separator line.
      if (imageHeight != 0) {
         areaTop = fixedMargin + 2 + contentOffset + imageHeight + 2;
      } else {
         areaTop = fixedMargin;
      }

      switch (itemMode) {
         case 0:

            // Mode-0 text top: the item top plus the text item height, the key-scroll offset held
            // in width, and a 2-pixel gap.
            int topMargin = y + super.topInset + this.textItem.getContentHeight() + width + 2;

            int leftShift = 0;
            if (super.holder != null && x == super.holder.getScreenWidth() / 2) {
               int indicatorHeight = BaseScreen.getIndicatorSpace();
               if (indicatorHeight % 2 != 0) {
                  indicatorHeight += 1;
               }
               leftShift = indicatorHeight / 2;
            }

            // Left edge of a column anchorY wide centred on the shifted x.
            int l = x - leftShift - this.anchorY / 2;

            if (boxFlag1 == -1) {
               this.boxFlag1 = topMargin;
            }

            topMargin = drawTitle(g, topMargin);

            // set color
            g.setColor(color);
            if (options != null && showOptions && !boxFlag2) {
               drawOption(g, topMargin, leftShift, l, selectedOption, scrollText);
            }

            // The icon goes 2 pixels plus contentOffset below the image item. With wrapping on,
            // drawOption adds the same amounts and then the icon height and gap, so the text
            // starts under the icon.
            topMargin += 2;

            topMargin += this.contentOffset;

            if (options != null && ((BoxItemData) options.elementAt(selectedOption)).icon != null) {
               g.drawImage(((BoxItemData) options.elementAt(selectedOption)).icon, x - leftShift,
                     topMargin, Graphics.TOP | Graphics.HCENTER);
            }
            break;

         case 1:

            // the animation (100% height) is already painted
            int carouselTop = areaTop + 1;
            g.setClip(0, carouselTop, anchorY - 1, (areaBottom - 1) - carouselTop);

            if (scrollBar != null) {
               // messageY stays 0; drawMessageLines computes its own start from contentOffset.
               drawMessageLines(g, messageY);
            }
            break;

         case 2:

            if (options != null && options.size() > 0) {

               int topMargin2 = textItem.getContentHeight() + 2 + y + super.topInset;
               topMargin2 += super.width;

               // Pending input stops a running scroll first.
               if (list.hasInput()) {
                  scroller.stop();
                  list.clearInput();
               }

               // scroll the content to the right position
               if (super.height > maxVisibleHeight) {
                  // Each paint moves the offset by the scroller's current step, kept within 0 and
                  // maxOffset. A fling is stopped at either limit.
                  super.width = TextUtil.clamp(width - scroller.step(), 0, maxOffset);
                  // clip the upper part
                  topMargin2 = (super.width) * -1 + topMargin2;

                  // if reached the limit, stop flinging
                  if ((super.width == 0) || (super.width == maxOffset)) {
                     if (scroller.isFlinging()) {
                        scroller.stop();
                     }
                  }
               } else {
                  // reset
                  super.width = 0;
               }

               int leftShift2 = 0;
               if (super.holder != null && x == super.holder.getScreenWidth() / 2) {
                  int indicatorHeight = BaseScreen.getIndicatorSpace();
                  if (indicatorHeight % 2 != 0) {
                     indicatorHeight += 1;
                  }
                  leftShift2 = indicatorHeight / 2;
               }
               int l2 = x - leftShift2 - this.anchorY / 2;
               g.setColor(color);
               // Options are stacked with one blank line between them, matching the height summed
               // in updateHeight.
               for (int i = 0; i < options.size(); i++) {
                  if (i != 0) {
                     topMargin2 += lineHeight;
                  }

                  String[] optionLines = ((BoxItemData) options.elementAt(i)).options;
                  if (optionLines != null && optionLines.length > 0) {
                     drawOption(g, topMargin2, leftShift2, l2, i, false);
                     topMargin2 += optionLines.length * lineHeight;
                  }
               }
            }
            break;

         default:
            break;
      }

      // Restores the full-screen clip that the modes narrowed.
      g.setClip(0, 0, super.holder.getScreenWidth(), super.holder.getScreenHeight());

   }

   /**
    * Lines start contentOffset below the header, shifted by the offset held in width. They advance
    * even while hidden, so the bar keeps its place. The first time an indicator appears, the bar
    * moves 3 pixels left, once. The bar is then placed right under the last line, and that y is
    * returned.
    */
   private int drawMessageLines(MirrorGraphics g, int carouselTop) {
      int iteratorY = carouselTop;

      if (messageList != null) {
         g.setColor(color);

         iteratorY = contentOffset + list.getHeaderHeight();

         iteratorY += super.width;

         for (int i = 0; i < messageList.length; i++) {

            if (showOptions && !boxFlag2) {
               g.drawString(messageList[i], list.getWidth() / 2, iteratorY, Graphics.HCENTER
                     | Graphics.TOP);
            }

            // move the iterator to next line
            iteratorY += this.font.getHeight();

         }
      }

      g.setColor(0x000000);

      if (list.getIndicatorHeight() > 0 && !labelFlag) {
         labelFlag = true;
         if (scrollBar != null) {
            scrollBar.setLeft(scrollBar.getLeft() - 3);
         }
      }

      if (scrollBar != null) {
         scrollBar.setY(iteratorY);
         scrollBar.paint(g);
      }

      return iteratorY;

   }

   /**
    * Draws one option's wrapped lines inside the clip between areaTop and areaBottom, skipping
    * lines more than 3 pixels outside it. On selectable items, a line at or past the bottom starts
    * the scroll-delay thread. A last line that fits ends scrolling and, when other options exist
    * or a scroll was running, starts the reset delay once per scrollStarted.
    */
   private void drawOption(MirrorGraphics g, int topMargin, int leftShift, int x, int selectedOption,
         boolean centered) {

      int optionX = x + 2;
      int textY = topMargin + 2 + baseline;

      int alignment = Graphics.BASELINE | Graphics.LEFT;

      if (scrollText) {
         // Text follows the auto-scroll offset below the icon: top 100, baseline 10, scrollY -24,
         // gap 4, icon 40 and offset 0 give 100 + 2 + 10 - 24 + 4 + 40 = 132.
         textY = topMargin + 2 + baseline + scrollY + imageGap + imageHeight + contentOffset;
      }

      if (centeredText) {
         optionX = this.x - leftShift;
      } else {
         // Non-centred text overwrites the extentX anchor with BASELINE | LEFT, and drawString
         // below uses that anchor.
         super.extentX = alignment;
      }

      int forcedStop = 0;
      int viewPortTop = areaTop + 1;
      g.setClip(x, viewPortTop, anchorY - 1, (areaBottom - 1) - viewPortTop);
      String[] optionLines = ((BoxItemData) options.elementAt(selectedOption)).options;
      for (int i = 0; i < optionLines.length; i++) {
         if (textY + 3 > areaTop && textY - 3 < areaBottom) {
            g.drawString(optionLines[i], optionX, textY, extentX);

            if (textY >= areaBottom && selectable) {
               startScrollDelay();
            } else if (i == optionLines.length - 1 && textY + 3 < areaBottom && selectable) {
               // scrolling is read before setFocused2 clears it, so a scroll that was running
               // still counts.
               boolean hasSR = scrolling;
               setFocused2(false);
               if (!scrollStarted && options != null && (options.size() > 1 || hasSR)) {
                  scrollStarted = true;
                  startResetDelay();
               }
            }
            textY = textY + lineHeight;
         } else {
            textY = textY + lineHeight;
            if (textY >= areaBottom && selectable) {
               startScrollDelay();
               break;
            }
         }
      }

      g.setClip(0, 0, super.holder.getScreenWidth(), super.holder.getScreenHeight());
   }

   /**
    * Paints the image item below the top area.
    * 
    * @param g
    *           graphics
    * @param topMargin
    *           margin of the top
    * @return topMargin below the image item
    */
   private int drawTitle(MirrorGraphics g, int topMargin) {

      // Clips from just below areaTop down to the image item's bottom, adjusted by scrollY. The
      // item is painted only while its bottom is still below areaTop.
      int viewPortTop = areaTop + 1;
      g.setClip(0, viewPortTop, list.getWidth(), (topMargin + imageItemHeight) - viewPortTop + 1 + scrollY);

      if (imageItem != null && (topMargin + scrollY + imageItemHeight > areaTop)) {
         imageItem.setY(topMargin + scrollY);
         imageItem.paint(g);
      }

      g.setFont(font);

      // The returned top ignores scrollY because drawOption adds scrollY itself.
      return topMargin + imageItemHeight;
   }

   /**
    * autoScrollThread and threadRequested stay set until setFocused2, so later paints that again
    * reach the bottom start no further thread.
    */
   private void startScrollDelay() {
      if (autoScrollThread == null && !threadRequested) {
         threadRequested = true;
         scrolling = true;
         autoScrollThread = new Thread(new BoxItemThread(this, 1, 2000));
         autoScrollThread.start();
      }
   }

   /**
    * There is no guard here; drawOption calls this only while scrollStarted is false and sets that
    * flag first.
    */
   private void startResetDelay() {

      scrollArmed = true;

      autoScrollThread = new Thread(new BoxItemThread(this, 2, 15000));
      autoScrollThread.start();
   }

   /**
    * With false, it drops the scroll-thread reference and flags so a new delay can start. With
    * true, it also disarms the reset and stops the wait animation for good, since stopAnimation
    * cancels it. The render timer is cancelled in both cases.
    */
   public synchronized void setFocused2(boolean hasFocus) {

      released = true;

      if (autoScrollThread != null) {
         threadRequested = false;
         scrolling = false;
         autoScrollThread = null;
      }

      if (hasFocus) {
         scrollArmed = false;
      }

      if (textItem != null && hasFocus) {
         textItem.stopAnimation();
      }

      cancelScrollTimer();

   }

   @Override
   public boolean isFocusable() {
      return false;
   }

   @Override
   public int getContentHeight() {
      // Reports the fixed extent, not the measured height that scrolling uses.
      return super.extentY;
   }

   public boolean isSelectable() {
      return selectable;
   }

   public AnimationItem getTextItem() {
      return textItem;
   }

   public void updateHeight() {

      switch (itemMode) {
         case 0:
            super.height = super.topInset + 2 + imageItemHeight + 2 + imageHeight + imageGap + optionsHeight
                  + super.bottomInset + this.contentOffset - 1;
            break;

         case 1:

            int messagesSize = messageList != null ? (messageList.length * font.getHeight()) + 4 : 0;
            // Needs scrollBar, which only the scroll-bar constructor sets.
            super.height = scrollBar.getTotalSize() + messagesSize + contentOffset - 1;
            break;

         case 2:
            // Example with lineHeight 12 and options of 1, 2 and 1 lines: 2 + 12, then + 12 + 24,
            // then + 12 + 12 gives 74. With maxVisibleHeight 60 and zero insets, maxOffset is 14.
            int h = 2;
            if (options != null && options.size() > 0) {
               for (int i = 0; i < options.size(); i++) {

                  if (i != 0) {
                     h += lineHeight;
                  }

                  String[] optionLines = ((BoxItemData) options.elementAt(i)).options;
                  if (optionLines != null && optionLines.length > 0) {
                     h += (optionLines.length * lineHeight);
                  }
               }
            }

            super.height = h;

            maxOffset = super.height - maxVisibleHeight + super.bottomInset + super.topInset;
            break;

         default:
            break;
      }

   }

   /**
    * Wraps from the last option back to 0, and does nothing without options. The new option is
    * measured only when updateSelection runs.
    */
   void selectNextOption() {
      if (options != null && options.size() > 0) {
         if (this.selectedOption == options.size() - 1) {
            this.selectedOption = 0;
         } else {
            this.selectedOption++;
         }
      }
   }

   public void setText(String text) {
      if (textItem != null) {
         textItem.setText(text);
      }
   }

   public void setProgress(int progress) {
      if (scrollBar != null) {
         scrollBar.setSelected(progress);
      }
   }

   public int getMaxProgress() {
      return scrollBar.getContentSize();
   }

   public void resetScrollBar() {
      if (scrollBar != null) {
         scrollBar.resetSelection();
      }
   }

   /**
    * Set the text color
    */
   public void setColor(int rgb) {
      this.color = rgb;
   }

   public void setEnabledFlag(boolean transp) {
      this.enabledFlag = transp;
   }

   public void setPressed(boolean selectionFlag) {
      this.pressed = selectionFlag;
   }

   /**
    * Set the total playing time and derive the scroll bar progress scaling
    * 
    * @param totalTime
    */
   public void setTotalTime(long totalTime) {

      this.totalTime = totalTime;

      this.autoScroll = true;

      // Above the bar size, useButtons holds time per step times 10: a total of 250 over 100 steps
      // gives 25. Otherwise progressScale holds steps per time unit times 10: a total of 40 gives
      // 1000 / 40 = 25, so totalTime must be non-zero.
      if (this.totalTime > scrollBar.getContentSize()) {
         buttonTimer = true;
      }

      if (buttonTimer) {
         this.useButtons = (int) this.totalTime * 10 / scrollBar.getContentSize();
      } else {
         this.progressScale = (int) (scrollBar.getContentSize() * 10 / this.totalTime);
      }

   }

   public void setAutoScroll(boolean autoScroll) {
      this.autoScroll = autoScroll;
   }

   /**
    * With useButtons 25, a playSec of 50 selects 500 / 25 = 20. With progressScale 25, a playSec
    * of 8 selects 8 * 25 / 10 = 20. Reaching exactly totalTime clears the selection.
    */
   void updateProgress() {
      if (playSec == totalTime) {
         scrollBar.resetSelection();
      } else {
         if (buttonTimer) {
            long scrollMultiplier = playSec * 10L / useButtons;
            scrollBar.setSelected((int) scrollMultiplier);
         } else {
            long scrollMultiplier2 = playSec * progressScale / 10L;
            scrollBar.setSelected((int) scrollMultiplier2);
         }
      }
   }

   public synchronized void cancelScrollTimer() {
      if (scrollTimer != null) {
         scrollTimer.cancel();
         scrollTimer = null;
      }
   }

   /**
    * Hiding suppresses option and message text in paint, while layout and scrolling go on.
    */
   public void setHidden(boolean hidden) {
      boxFlag2 = hidden;
   }

   /**
    * Mode 2 only: stores y in verticalPadding and, inside the scroll area of a taller list, starts
    * a scroller touch at y. Always returns false.
    */
   public boolean onPointerDragged(int x, int y) {
      if (itemMode == 2) {
         verticalPadding = y;

         // if pointer is between header and footer, start scroller
         if ((y > areaTop) && (y < screenBottom) && (super.height > maxVisibleHeight)) {
            scroller.touchDown(y);
         }
      }
      return false;
   }

   /**
    * Feeds y to the scroller. It applies the velocity to the offset, clamped to 0 and maxOffset,
    * when the offset lies between its limits or sits on one with the velocity pointing back into
    * range. Moving the content clears the holder's input.
    */
   public boolean onPointerReleased(int x, int y) {
      if (itemMode == 2) {
         // if pointer is between header and footer, drag the scroller
         if ((super.height > maxVisibleHeight) && (y > areaTop) && (y < screenBottom)) {
            scroller.touchDrag(y);

            if (((super.width > 0) && (super.width < maxOffset + list.getHeaderHeight()))
                  || ((super.width == 0) && (scroller.getVelocity() < 0.0F))
                  || ((super.width == maxOffset + list.getHeaderHeight()) && (scroller.getVelocity() > 0.0F))) {

               super.width = TextUtil.clamp(super.width - (int) scroller.getVelocity(), 0, maxOffset);

               // content scrolled, so clear the input
               super.holder.clearInput();
            }
         }
         verticalPadding = y;
      }
      return false;
   }

   /**
    * Flings only when the same range test passes and the scroller reports a distance of at least
    * 10.
    */
   public boolean onTap(int x, int y) {
      if (itemMode == 2) {
         verticalPadding = y;

         // if pointer is between header and footer and the limit is not reached,
         // fling when the pointer moved far enough
         if ((y > areaTop) && (y < screenBottom) && super.height > maxVisibleHeight
               && (((super.width > 0) && (super.width < maxOffset + list.getHeaderHeight()))
                     || ((super.width == 0) && (scroller.getVelocity() < 0.0F))
                     || ((super.width == maxOffset + list.getHeaderHeight()) && (scroller.getVelocity() > 0.0F)))
               && scroller.getDistance() >= 10) {
            scroller.fling();
         }
      }
      return false;
   }


   // access for the timer task and the scroll thread of this item

   static boolean isAutoScroll(ChoiceItem item) {
      return item.autoScroll;
   }

   /**
    * Returns showOptions.
    */
   static boolean isPaused(ChoiceItem item) {
      return item.showOptions;
   }

   static void setAutoScrollState(ChoiceItem item, boolean show) {
      item.showOptions = show;
   }

   static void advanceTime(ChoiceItem item, long millis) {
      item.playSec += millis;
   }

   static boolean needsTextUpdate(ChoiceItem item) {
      return item.autoScroll;
   }

   static void updateTextItem(ChoiceItem item) {
      item.updateProgress();
   }

   static boolean isEnabledState(ChoiceItem item) {
      return item.enabledFlag;
   }

   /**
    * Returns the hidden flag set by setHidden.
    */
   static boolean isPressed(ChoiceItem item) {
      return item.boxFlag2;
   }

   static SegmentedBar getScrollBar(ChoiceItem item) {
      return item.scrollBar;
   }

   static void advanceStep(ChoiceItem item) {
      item.requestRepaint();
   }

   static boolean isAnimating(ChoiceItem item) {
      return item.scrolling;
   }

   /**
    * Lowers scrollY by step, so option text and the image item move up that many pixels on the
    * next paint.
    */
   static void setFrameIndex(ChoiceItem item, int step) {
      item.scrollY -= step;
   }

   static void nextFrame(ChoiceItem item) {
      item.requestRepaint();
   }

   static boolean isReady(ChoiceItem item) {
      return item.scrollArmed;
   }

   /**
    * Advances the selection by one, wrapping; startScroll re-measures it.
    */
   static void resetScroll(ChoiceItem item) {
      item.selectNextOption();
   }

   static void startScroll(ChoiceItem item, boolean createImage, int selectionOffset) {
      item.updateSelection(createImage, selectionOffset);
   }

   static int getOptions(ChoiceItem item) {
      return item.selectedOption;
   }

   /**
    * Sets scrollY directly; 0 returns the text to its resting place.
    */
   static void setOffset(ChoiceItem item, int offset) {
      item.scrollY = offset;
   }

   /**
    * Sets the scroll offset held in width, which paint, key handling and drawMessageLines read.
    */
   static void setLimit(ChoiceItem item, int offset) {
      item.width = offset;
   }

   /**
    * A value of -1 lets the next mode-0 paint record its text top again.
    */
   static void setEnd(ChoiceItem item, int value) {
      item.boxFlag1 = value;
   }

   /**
    * Clearing it lets drawOption start another reset delay.
    */
   static void setRunning(ChoiceItem item, boolean running) {
      item.scrollStarted = running;
   }
}
