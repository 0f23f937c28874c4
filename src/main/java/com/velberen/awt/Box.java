package com.velberen.awt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;

/**
 * A panel holding one component inside an etched group border, with the title set into the top
 * edge of the border.
 */
public class Box extends Panel
{
   /**
    * Space between the border and the component.
    */
   static final int GAP = 5;
   String title;
   Etching etching = Etching.IN;

   public Box(Component comp, String title)
   {
      this.title = title;
      setLayout(new BorderLayout());
      add("Center", comp);
   }

   /**
    * The top inset is a text line high so the title fits above the component.
    */
   public Insets getInsets()
   {
      int top = GAP * 2;
      if (getFont() != null)
         top = getFontMetrics(getFont()).getHeight() + GAP;
      return new Insets(top, GAP * 2, GAP * 2, GAP * 2);
   }

   /**
    * At least wide enough for the title, so it is never cut off.
    */
   public Dimension getPreferredSize()
   {
      Dimension size = super.getPreferredSize();
      if (getFont() != null && title != null)
         size.width = Math.max(size.width, getFontMetrics(getFont()).stringWidth(title) + GAP * 4);
      return size;
   }

   /**
    * The border runs through the middle of the title line. Etching.IN draws the dark line above
    * and left of the light one, so the groove looks cut in; Etching.OUT swaps the two.
    */
   public void paint(Graphics g)
   {
      Dimension size = getSize();
      int textHeight = 0, ascent = 0, textWidth = 0;
      if (getFont() != null)
      {
         FontMetrics fm = getFontMetrics(getFont());
         textHeight = fm.getHeight();
         ascent = fm.getAscent();
         if (title != null)
            textWidth = fm.stringWidth(title);
      }
      int y = textHeight / 2;
      int w = size.width - 4;
      int h = size.height - y - 4;
      Color dark = Color.gray;
      Color light = Color.white;
      g.setColor(etching == Etching.IN ? dark : light);
      g.drawRect(1, y, w, h);
      g.setColor(etching == Etching.IN ? light : dark);
      g.drawRect(2, y + 1, w, h);
      if (title != null && textWidth > 0)
      {
         // The title sits on a gap cleared out of the top edge.
         int x = GAP * 2;
         g.setColor(getBackground());
         g.fillRect(x - 2, y, textWidth + 4, 2);
         g.setColor(getForeground());
         g.drawString(title, x, ascent);
      }
      super.paint(g);
   }
}
