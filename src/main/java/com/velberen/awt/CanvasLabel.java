/*
 * Shows one line of text on a Canvas. The text is measured in addNotify, once the peer exists and
 * font metrics are available. Both minimumSize and preferredSize return that one Dimension, so a
 * layout manager sizes the label to exactly the text's width and line height.
 */
package com.velberen.awt;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

   /** Draw a single-line <code>String</code> in a <code>Canvas</code>.
    */
   public class CanvasLabel extends Canvas
   {
      /** The contents of the entire label. */
      private String name;
      /** Used to determine positioning of <code>CanvasLabel</code> components in a <code>LayoutManager</code>. */
      private Dimension mySize;
      private int fontHeight;

      public CanvasLabel(String name)
      {
         this(name, null);
      }

      /** Build a <code>CanvasLabel</code> with the given name. */
      public CanvasLabel(String name, Font font)
      {
         if (font != null)
            setFont(font);
         this.name = name;
      }

      public void addNotify()
      {
         super.addNotify();
         // mySize is null until this runs, so a size query made before the label is added returns
         // null.
         mySize = new Dimension(0, 0);
         FontMetrics fm = getFontMetrics(getFont());
         fontHeight = fm.getHeight();
         int fontWidth = fm.stringWidth(name);
         mySize.width = fontWidth;
         mySize.height = fontHeight;
      }

      public void paint(Graphics g)
      {
         FontMetrics fm = getFontMetrics(getFont());
         fontHeight = fm.getHeight();

         int descent = fm.getDescent();

         g.setColor(Color.black);
         // Putting the baseline at height minus descent makes descenders end at the bottom of one
         // line. For example, a height of 15 and a descent of 3 give a baseline at y 12.
         g.drawString(name, 0, fontHeight - descent);
      }

      public Dimension minimumSize()
      {
         return mySize;
      }

      public void update(Graphics g)
      {
         // Draws without first clearing the background, unlike the default update.
         paint(g);
      }

      public String getName()
      {
         return name;
      }

      public Dimension preferredSize()
      {
         return mySize;
      }

      public Insets insets()
      {
         return new Insets(0, 0, 0, 0);
      }
   }
