package com.velberen.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

/**
 * Stacks components top to bottom at their preferred sizes, each against the left side of the
 * container. Sizes are those of CenteredColumnLayout, and add() constraints are ignored.
 */
public class ColumnLayout extends CenteredColumnLayout
{
	/**
	 * Lays out the container in the specified panel.
	 * @param target the Container which needs to be laid out
	 */
	public void layoutContainer(Container target)
   {
      Insets insets = target.getInsets();

      int x = xInset + insets.left;
      int y = yInset + insets.top;
      Component[] comps = target.getComponents();
      for (int ii = 0; ii < comps.length; ii++)
      {
         Dimension compSize = comps[ii].getPreferredSize();
         comps[ii].setSize(compSize.width, compSize.height);
         comps[ii].setLocation(x, y);
         y += compSize.height + yGap;
      }
   }
}
