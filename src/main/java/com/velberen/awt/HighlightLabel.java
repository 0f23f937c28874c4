/*
 * A canvas that paints one or more lines of text, each underlined, and switches between a label
 * and a description, and between two colours, as the mouse moves over it and leaves it. setLabel
 * splits the text on newlines into strMyStrings. getMeasurements then works out the size and
 * drawing origin from the font metrics and padding, and the component is resized to match. paint
 * draws only from those cached values. A mouse press is passed to the optional
 * HighlightLabelListener.
 */
package com.velberen.awt;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;

public class HighlightLabel extends Canvas
{
   HighlightLabelListener listener;
   Font myFont;
   Color activeColor,
         inactiveColor;
   String strLabel,
          strMyDescription;
   /**
    * True while the description is shown, so each mouse move does not tokenise, measure and resize
    * the text again.
    */
   boolean changed_flag = false;
   String strMyStrings[];
   int horizontal_padding = 5;
   int vertical_padding = 5;
   int horizontal_coord;
   int vertical_coord;
   int num_lines = 1;
   int width;
   int height;
   int line_height;
   int line_ascent;
   int old_padding;
   
  public boolean mouseExit(Event evt,int x, int y)
  {
	setForeground(inactiveColor);
	// Restores the label only if mouseMove swapped in the description.
	if(changed_flag){
		setLabel(strLabel);
		changed_flag = false;
	}
	return super.mouseExit(evt,x,y);
  }
  public void setHPad(int pad){
	horizontal_padding = pad;
	getMeasurements();
	resize(width,height);
	repaint();
  }
  public void setVPad(int pad){
	vertical_padding = pad;
	getMeasurements();
	resize(width,height);
	repaint();
  }
  public HighlightLabel(String label, HighlightLabelListener hll)
  {
	  this(label,label,hll);
  }
  public HighlightLabel()
  {
	  this(" "," ",null);
  }
  public HighlightLabel(String label,String description,HighlightLabelListener hll)
  {
    listener = hll;
    myFont = new Font("Helvetica",Font.PLAIN,11);
    setFont(myFont);
    setActive(Color.red);
    setInactive(Color.blue);
    strLabel = label;
    // setLabel runs before strMyDescription is assigned; that is harmless because only mouseMove
    // reads the description.
    setLabel(strLabel);
    strMyDescription = description;
    
  }
  public void paint(Graphics g)
  {
    int x = horizontal_coord;
    int y = vertical_coord;
    for(int i=0; i < num_lines; i++)
    {
        g.drawString(strMyStrings[i],x,y);
        // The underline runs to width, the full canvas width including right padding: for text 40
        // wide with padding 5, it goes from x=5 to 50, past the text end at 45.
        g.drawLine(x,y+1,width,y+1);
        y += line_height;
    }
  }
  public void addNotify()
  {
    super.addNotify();
    
  }
  public void setInactive(Color color)
  {
    inactiveColor = color;
    setForeground(inactiveColor);
    repaint();
  }
  public void update(Graphics g)
  {
    paint(g);
  }
  public boolean mouseDown(Event evt, int x, int y)
  {
      if(listener != null)
	listener.getLabelClick();
	// Returns true whether or not a listener is set, so the press counts as handled.
	return true;
  }
  public void getMeasurements()
  {
    FontMetrics fm = getFontMetrics(myFont);
    // Without font metrics the previous measurements and size are kept.
    if(fm == null) return;
    int maxWidth = 0,
        str_width;
    line_height = fm.getHeight();
    line_ascent = fm.getAscent();
    for(int i=0; i < num_lines; i++)
    {
      if((str_width=fm.stringWidth(strMyStrings[i]))>maxWidth)
          maxWidth = fm.stringWidth(strMyStrings[i]);
    }

    width = maxWidth + 2*horizontal_padding;
    height = line_height * num_lines + 2*vertical_padding;

    horizontal_coord = horizontal_padding;
    // Centres the text block vertically: with two lines of height 14, ascent 11 and vertical
    // padding 5, height = 28+10 = 38 and the first baseline is 11 + (38-28)/2 = 16.
    vertical_coord = line_ascent + (height - num_lines*line_height)/2;
  }
  public void setLabel(String str)
  {
    StringTokenizer st = new StringTokenizer(str,"\n");
    
    // StringTokenizer skips empty tokens, so "a\n\nb" gives two lines. An empty string gives zero
    // lines, which paints nothing and leaves only the padding as the size.
    num_lines = st.countTokens();
    strMyStrings = new String[num_lines];
    for(int i=0; i < num_lines; i++) strMyStrings[i] = st.nextToken();
    getMeasurements();

    resize(width,height);
    repaint();
  }
  public void setActive(Color color)
  {
    activeColor = color;
    setForeground(activeColor);
    repaint();
  }
  public boolean mouseMove(Event evt, int x, int y)
  {
    // The colour is set on every move, but the text is swapped only on the first move after an
    // exit.
    setForeground(activeColor);
    if(!changed_flag){
    	setLabel(strMyDescription);
    	changed_flag = true;
    }
    return super.mouseMove(evt,x,y);
  }
  
  
}
