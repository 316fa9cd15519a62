/*
 * Draws one list row: a wrapped label next to a checkbox (style 1), radio button (style 2) or
 * image toggle (style 3), and flips its checked state on a key event. The text constructor
 * measures the font, sizes the indicator and wraps the label. From the line count it sets extentY.
 * The image constructor runs the text constructor first, then stores the images and wraps again,
 * because offImage is still null during the first layout. paint uses extentY, wrappedLines and the
 * flags to draw focus, indicator and text, and the parent list reads isFocusable and
 * getContentHeight.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class CheckBoxItem extends ListItem {
    private String label;
    /**
     * Label split by TextUtil.wrapText to fit beside the indicator; its length decides extentY.
     */
    private String[] wrappedLines;
    private Font font;
    private int textBaseline;
    /**
     * Height of a single-line row: font height plus 10 pixels of padding, raised to the slider
     * height plus 10 in image mode.
     */
    private int rowHeight;
    private int lineHeight;
    private int style;
    private Image offImage;
    private Image onImage;
    private Image dimmedImage;
    /**
     * Side of the square or circle indicator, three quarters of the font height, kept even.
     */
    private int boxSize;
    private boolean checked;
    private boolean dimmed;
    /**
     * When true, key presses are ignored but the item still paints and can take focus.
     */
    private boolean blocked = false;
    /**
     * Highlighted rows skip the full-width focus fill and instead draw a box behind each text
     * line.
     */
    private boolean highlighted;
    private boolean visible = true;
    private boolean tintSubLines = false;
    private int subLineColor;
    
    
    //**************************************************************************************
    // Constructor.
    //**************************************************************************************

    // Text mode constructor.
    public CheckBoxItem(int xOffset, int yOffset, int boundsWidth, int boundsHeight, int leftAlign, int rightAlign, BaseScreen parent, Font labelFont, int style, String labelText) {
        // The constructor argument for boundsHeight is overwritten below; this class uses that
        // field as the usable row width.
        super(xOffset, yOffset, boundsWidth, boundsHeight, leftAlign, rightAlign, parent);
        if (labelFont != null) {
            font = labelFont;
        } else {
            font = Resources.getFontBySize(Resources.getPrimaryScale());
        }
        textBaseline = Resources.getBaseline(font);
        lineHeight = font.getHeight();
        rowHeight = lineHeight + 10;
        // Example: font height 15 gives 45 / 4 = 11, which is odd and drops to 10 on the next
        // line.
        boxSize = (lineHeight * 3) / 4;
        if (boxSize % 2 != 0) boxSize--;
        this.style = style;
        // Usable width is the list width less 6, e.g. 240 becomes 234; layoutText and the
        // centering in paint both read it.
        this.boundsHeight = list.getWidth() - 5 - 1;
        layoutText(labelText);
        extentY = wrappedLines.length * rowHeight;
        label = labelText;
        
    } // Constructor.
    
    private void layoutText(String labelText) {
        // Wrap width is the usable width less both insets, 4 pixels of gap and the indicator
        // width; with width 234, zero insets and boxSize 10 that is 220.
        if (style == 3 && offImage != null) {
            wrappedLines = TextUtil.wrapText(labelText, font,
                    boundsHeight - leftInset - rightInset - 4 - offImage.getWidth(),
                    boundsHeight - leftInset - rightInset - 4 - offImage.getWidth(),
                    true
            );
        } else {
            wrappedLines = TextUtil.wrapText(labelText, font,
                    boundsHeight - leftInset - rightInset - 4 - boxSize,
                    boundsHeight - leftInset - rightInset - 4 - boxSize,
                    true
            );
        }
        
    }
    
    // Image mode constructor.
    public CheckBoxItem(int xOffset, int yOffset, int boundsWidth, int boundsHeight, int leftAlign, int rightAlign, BaseScreen parent, Font labelFont, Image slider, Image knobOn, Image knobOff, String labelText) {
        // Style 3 is forced here, so layoutText and paint take the image branches.
        this(xOffset, yOffset, boundsWidth, boundsHeight, leftAlign, rightAlign, parent, labelFont, 3, labelText);
        // Set images.
        offImage    = slider;
        onImage     = knobOn;
        dimmedImage = knobOff;
        // A missing knob or dimmed image falls back to the slider image, so paint always has
        // something to draw once offImage is set.
        if (offImage != null && onImage == null) onImage = offImage;
        if (offImage != null && dimmedImage == null) dimmedImage = offImage;
        // Re-layout text using the width of the slider.
        layoutText(labelText);
        if (offImage != null) {
            // Row height follows whichever is taller, slider or font, each plus 10; e.g. a
            // 30-pixel slider with a 15-pixel font gives 40.
            rowHeight = offImage.getHeight() + 10;
            if (rowHeight < font.getHeight() + 10)
                rowHeight = font.getHeight() + 10;
        } else {
            rowHeight = lineHeight + 10;
        }
        extentY = wrappedLines.length * rowHeight;
        label = labelText;
        
    } // Constructor.
    
    
    
    //**************************************************************************************
    // Methods.
    //**************************************************************************************
    
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Unlike onPointerPressed, this path asks the list to repaint.
        requestRepaint();
        
    } // setChecked().
    
    public boolean isChecked() {
        return checked;
        
    } // isChecked().
    
    private void drawCheckBox(MirrorGraphics g, int xOffset, int yOffset) {
        g.setColor(0xFFFFFF);
        // White fill is one pixel inside the frame so the border drawn next stays visible.
        g.fillRect(xOffset + 1, yOffset + 1, boxSize - 1, boxSize - 1);
        if (dimmed) {
            g.setColor(0xA8A8A8);
        } else {
            g.setColor(0x000000);
        }
        g.drawRect(xOffset, yOffset, boxSize, boxSize);
        if (checked) {
            g.setColor(0xFF6600);
            // Three parallel diagonals in each direction draw a thick orange cross inset 3 pixels
            // from the frame.
            g.drawLine(xOffset + 3, yOffset + 3, xOffset + boxSize - 3, yOffset + boxSize - 3);
            g.drawLine(xOffset + 4, yOffset + 3, xOffset + boxSize - 3, yOffset + boxSize - 4);
            g.drawLine(xOffset + 3, yOffset + 4, xOffset + boxSize - 4, yOffset + boxSize - 3);
            g.drawLine(xOffset + 3, yOffset + boxSize - 3, xOffset + boxSize - 3, yOffset + 3);
            g.drawLine(xOffset + 3, yOffset + boxSize - 4, xOffset + boxSize - 4, yOffset + 3);
            g.drawLine(xOffset + 4, yOffset + boxSize - 3, xOffset + boxSize - 3, yOffset + 4);
        }
        
    } // drawCheckBox().
    
    private void drawRadio(MirrorGraphics g, int xOffset, int yOffset) {
        if (dimmed) {
            g.setColor(0xA8A8A8);
        } else {
            g.setColor(0x333333);
        }
        // Grey or dark outer disc, then a white disc 1 pixel smaller, leaving a 1-pixel ring.
        g.fillArc(xOffset, yOffset, boxSize, boxSize, 0, 360);
        g.setColor(0xFFFFFF);
        g.fillArc(xOffset + 1, yOffset + 1, boxSize - 2, boxSize - 2, 0, 360);
        if (checked) {
            g.setColor(0xFF6600);
            // Checked radios get an orange dot inset 2 pixels.
            g.fillArc(xOffset + 2, yOffset + 2, boxSize - 4, boxSize - 4, 0, 360);
        }
        
    } // drawRadio().
    
    
    
    //**************************************************************************************
    // Event handling methods.
    //**************************************************************************************
    
    public boolean onPointerPressed(int pointerNumber, int eventType) {
        // Dimmed or blocked items ignore every key, and only eventType 8 with a pointerNumber
        // other than 53 is acted on.
        if (!dimmed && !blocked) {
            if (eventType == 8) {
                if (pointerNumber != 53) {
                    switch (style) {
                        case 1:
                        case 3:
                            // Checkbox and slider toggle both ways and report the event as
                            // consumed.
                            checked = !checked;
                            return true;
                        case 2:
                            // A radio can only be turned on here; pressing a checked radio falls
                            // out of the switch and returns false.
                            if (!checked) {
                                checked = true;
                                return true;
                            }
                    }
                }
            }
        }
        return false;
        
    } // onPointerPressed().
    
    public boolean onTap(int pointerNumber, int eventType) {
        return false;
        
    } // onTap().
    
    public boolean onPointerDragged(int pointerNumber, int eventType) {
        return false;
        
    } // onPointerDragged().
    
    public boolean onPointerReleased(int pointerNumber, int eventType) {
        return false;
        
    } // onPointerReleased().
    
    
    
    //**************************************************************************************
    // Drawing code.
    //**************************************************************************************
    
    public void paint(MirrorGraphics g) {
        if (!visible) return;
        int currentY = y;
        // Draw focus.
        if (isSelected) {
            
            g.setColor(0x6699CC);
            // Focus fill spans the row width less insets, plus 2 pixels, and is 2 pixels shorter
            // than extentY.
            if (!highlighted) g.fillRect(x + leftInset - 1, currentY + topInset, boundsHeight - x - leftInset - rightInset + 2, extentY - 2);
            
        }
        // Draw checkbox, radio button or slider.
        switch (style) {
            case 1:
                // Indicator is centred on the first text line: with lineHeight 15 and boxSize 10
                // it sits 2 pixels below topInset.
                drawCheckBox(g, x + leftInset, currentY + topInset + (lineHeight - boxSize) / 2);
                break;
            case 2:
                drawRadio(g, x + leftInset, currentY + topInset + (lineHeight - boxSize) / 2);
                break;
            case 3:
                Image offToDraw = null, onToDraw = null;
                // Find which slider/knob to draw.
                offToDraw = dimmed ? dimmedImage : offImage; // Slider. 
                onToDraw  = checked ? onImage : null; // Knob.
                // In the MIDP Graphics constants, anchor 6 is VCENTER|LEFT, so the slider and knob
                // are centred vertically on the whole item height.
                if (offToDraw != null) g.drawImage(offToDraw, x + leftInset, currentY + topInset + (extentY / 2) - 1, 6);
                if (onToDraw  != null) g.drawImage(onToDraw, x + leftInset, currentY + topInset + (extentY / 2) - 1, 6);
                break;
        }
        // Draw text.
        int xOffset = 0;
        int centerOffset = 0;
        int iconMargin = 4;
        boolean centered = false;
        // Centering of text applies only to highlighted items whose extentX is exactly 65.
        if (highlighted && extentX == 65) centered = true;
        if (wrappedLines != null && wrappedLines.length > 0) {
            // Draw dimmed if inactive or not.
            if (dimmed) {
                g.setColor(0xA8A8A8);
            } else {
                if (isSelected) {
                    g.setColor(0xFFFFFF);
                } else {
                    if (!highlighted) {
                        g.setColor(0x000000);
                    } else {
                        g.setColor(0x336699);
                    }
                }
            }
            // Set text-position offset for slider.
            if (style == 3) {
                if (offImage != null) {
                    // Text starts after the slider width plus a 4-pixel margin; without a slider
                    // image style 3 text starts at the left inset.
                    xOffset = offImage.getWidth() + iconMargin;
                }
            } else {
                xOffset = boxSize + iconMargin;
            }
            g.setFont(font);
            for (int i = 0; i < wrappedLines.length; i++) {
                // Each line is centred on its own width, e.g. (234 - 100) / 2 = 67 pixels in.
                if (centered) centerOffset = (boundsHeight - font.stringWidth(wrappedLines[i])) / 2;
                if (highlighted) {
                    if (isSelected) {
                        g.setColor(0x6699CC);
                        // Highlighted and selected: a blue box one pixel larger than the string is
                        // filled behind each line before it is drawn in white.
                        g.fillRect(x + leftInset + xOffset - 1 + centerOffset, currentY + topInset - 1, font.stringWidth(wrappedLines[i]) + 1, lineHeight + 3);
                        g.setColor(0xFFFFFF);
                    } else {
                        g.setColor(0x336699);
                    }
                    g.drawString(wrappedLines[i], x + leftInset + xOffset + centerOffset, currentY + topInset, 20);
                } else if (tintSubLines && i > 0) {
                    g.setColor(subLineColor);
                    // Anchor 68 (BASELINE|LEFT) places the baseline half the spare row height
                    // below the top; rowHeight 25 with font height 15 adds 5.
                    g.drawString(wrappedLines[i], x + leftInset + xOffset + centerOffset, currentY + topInset + textBaseline + (rowHeight - font.getHeight()) / 2, 68);
                } else {
                    g.drawString(wrappedLines[i], x + leftInset + xOffset + centerOffset, currentY + topInset + textBaseline + (rowHeight - font.getHeight()) / 2, 68);
                }
                // A single-line label advances by the padded rowHeight; multi-line labels step by
                // the bare font height for every line.
                if (i == 0 && wrappedLines.length == 1) {
                    currentY += rowHeight;
                } else {
                    currentY += lineHeight;
                }
            }
        } // End if lines != null.
        
    } // paint().
    
    
    
    //**************************************************************************************
    // Internal methods used by the parent list.
    //**************************************************************************************
    
    public boolean isFocusable() {
        boolean result = false;
        // Hidden items and dimmed items both refuse focus.
        if (visible) result = !dimmed;
        return result;
    }
    
    public int getContentHeight() {
        int contentHeight;
        if (visible) {
            contentHeight = extentY + topInset + bottomInset;
        } else {
            // Hidden items report zero height so the list leaves no gap for them.
            contentHeight = 0;
        }
        return contentHeight;
    }
    
    public void setHighlighted(boolean isHighlighted) {
        highlighted = isHighlighted;
    }
    
    public void setVisible(boolean isVisible) {
        visible = isVisible;
    }
    
    public String getLabel() {
        return label;
    }
    
    public void setBlocked(boolean block) {
        blocked = block;
    }
    
} // class CheckBoxItem().
