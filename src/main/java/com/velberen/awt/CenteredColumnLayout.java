package com.velberen.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks components top to bottom at their preferred sizes, each centred horizontally in the
 * container.
 */
public class CenteredColumnLayout implements LayoutManager
{
   int xInset = 5;
   int yInset = 5;
   int yGap = 2;

	/**
	 * Returns the minimum dimensions needed to layout the components
	 * contained in the specified target container.
	 * @param target the Container on which to do the layout.
	 * @see Container
	 */
	public Dimension minimumLayoutSize(Container target) {
		// Height is yInset + top inset + (preferred height + yGap) per component + bottom inset.
		// yGap is added after the last component too. Two 20-high components with zero insets give
		// 5 + 22 + 22 = 49.
		int width = 0, height;
      java.awt.Insets insets = target.getInsets();
      width += insets.left + insets.right;
      height = yInset + insets.top;

      Component[] comps = target.getComponents();
      Component comp = null;
      for (int ii = 0; ii < comps.length; ii++)
      {
         comp = comps[ii];
         Dimension size = comp.getPreferredSize();
         height += size.height + yGap;
         // Width is the widest component plus both side insets plus xInset on each side. An empty
         // container gets just the side insets.
         width = Math.max(width, size.width + insets.left + insets.right + xInset * 2);
      }
      height += insets.bottom;
      return new Dimension(width, height);
	}

   // Methods required for LayoutManager only (all do nothing)
	public void addLayoutComponent(String name, Component comp) { }
	public void removeLayoutComponent(Component comp) { }

	/**
	 * Returns the preferred dimensions for the components this layout
	 * manager arranges; the same as the minimum dimensions.
	 * @param target the Container on which to do the layout.
	 * @see Container
	 */
	public Dimension preferredLayoutSize(Container target) {
		return minimumLayoutSize(target);
	}

	/**
	 * Lays out the container in the specified panel.
	 * @param target the Container which needs to be laid out
	 * @see Container
	 * @see #minimumLayoutSize
	 */
	public void layoutContainer(Container target)
   {
      Insets insets = target.getInsets();

      int y = yInset + insets.top;
      Component[] comps = target.getComponents();
      Component comp = null;
      for (int ii = 0; ii < comps.length; ii++)
      {
         comp = comps[ii];
         Dimension compSize = comp.getPreferredSize();
         comp.setSize(compSize.width, compSize.height);
         // Centred on the whole container width, ignoring insets and xInset. A component wider
         // than the container gets a negative x.
         int x = (target.getSize().width - compSize.width) / 2;
         comp.setLocation(x, y);
         y += compSize.height + yGap;
      }
   }
}
