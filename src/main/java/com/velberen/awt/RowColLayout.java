/*
 * A layout manager that arranges components in a grid where each row is as tall as its tallest
 * component and each column as wide as its widest. A positive rows value fixes the row count and
 * the column count follows from the number of components; otherwise cols is fixed and rows follow.
 * getRowColSizes fills rowHeights and colWidths, which the size methods and layoutContainer then
 * read. Components fill the grid in row-major order, with hgap and vgap between cells and at the
 * outer edges.
 */
package com.velberen.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class RowColLayout implements LayoutManager {
  int hgap;
  int vgap;
  int rows;
  int cols;
  int rowHeights[] = null;
  int colWidths[] = null;

  public Dimension minimumLayoutSize(Container target) {
    Insets insets = target.insets();
    getRowColSizes(true, target);
    int hpm = totalSize(rowHeights);
    int wpm = totalSize(colWidths);
    // Gaps are counted at both outer edges, so n columns have n+1 gaps: widths 40 and 60 with hgap
    // 5 and no insets give 100 + 3*5 = 115.
    return new Dimension((insets.left + insets.right + wpm +
      (colWidths.length + 1) * hgap),
     (insets.top + insets.bottom + hpm +
       (rowHeights.length + 1) * vgap));
  }

  private final  int totalSize(int sizes[]){
    int s;
    int i;

    s = 0;
    if (sizes == null) return(s);
    for (i = 0; i < sizes.length; i++)
      s += sizes[i];
    return(s);
  }
  public RowColLayout(int rows, int cols) {
    this(rows, cols, 0, 0);
  }

  public RowColLayout(int rows, int cols, int hgap, int vgap) {
    // Both counts at zero are rejected, because deriving the missing count would divide by zero.
    if ((rows == 0) && (cols == 0)) {
      throw new IllegalArgumentException("invalid rows,cols");
    }
    this.rows = rows;
    this.cols = cols;
    this.hgap = hgap;
    this.vgap = vgap;
  }

  private void getRowColSizes(boolean minSize, Container target) {
    int n = target.countComponents ();
    int r = rows;
    int c = cols;
    
    // Rounds up: 7 components with rows=3 give c = (7+2)/3 = 3. Component i then falls in row i/3
    // and column i%3.
    if (r > 0) 
      c = (n + r - 1) / r;
    else 
      r = (n + c - 1) / c;

    rowHeights = new int[r];
    colWidths = new int[c];
    
    for (int i = 0; i < r; i++)
      rowHeights[i] = 0;
    for (int i = 0; i < c; i++)
      colWidths[i] = 0;

    for (int i = 0 ; i < n ; i++) {
      Component m = target.getComponent (i);
      Dimension d = null;
      if (minSize) 
        d = m.minimumSize ();
      else 
        d = m.preferredSize ();
      int row = i / c;
      if (d.height > rowHeights[row])
        rowHeights[row] = d.height;
      int col = i % c;
      if (d.width > colWidths[col])
        colWidths[col] = d.width;
    }
  }

  /**
   * Nothing is tracked per component; every pass reads components straight from the container.
   */
  public void removeLayoutComponent(Component comp) {
  }

  public Dimension preferredLayoutSize(Container target) {
    Insets insets = target.insets();
    getRowColSizes(false, target);
    int hpm = totalSize(rowHeights);
    int wpm = totalSize(colWidths);
    return new Dimension((insets.left + insets.right + wpm +
      (colWidths.length + 1) * hgap),
     (insets.top + insets.bottom + hpm +
       (rowHeights.length + 1) * vgap));
  }

  public void layoutContainer(Container target) {
    Insets insets = target.insets();
    int ncomponents = target.countComponents ();
    getRowColSizes(false, target);

    int nrows = rows;
    int ncols = cols;

    // An empty container gets no placement, after the size arrays have been rebuilt.
    if (ncomponents == 0) {
      return;
    }
    if (nrows > 0) {
      ncols = (ncomponents + nrows - 1) / nrows;
    } else {
      nrows = (ncomponents + ncols - 1) / ncols;
    }

    Dimension d = target.size();
    int x, y;
    int startx = 0;
    int starty = 0;
    int w, h;
    Component comp;
    x = startx + insets.left + hgap;
    for (int i = 0 ; i < ncols ; i++) {
      y = starty + insets.top + vgap;
      for (int j = 0; j < nrows; j++) {
        // The loop walks columns first, but n = j*ncols+i keeps the same row-major mapping that
        // getRowColSizes used.
        int n = j * ncols + i;
        if (n < ncomponents) {
          // The cell is clipped to the space left inside the container and clamped at 0, so
          // components past the edge get zero size.
          w = Math.min(colWidths[i], d.width - insets.right - x);
          if (w < 0) w = 0;
          h = Math.min(rowHeights[j], d.height - insets.bottom - y);
          if (h < 0) h = 0;
          comp = target.getComponent(n);
          comp.reshape(x, y, w, h);
        }
        y += rowHeights[j] + vgap;
      }
      x += colWidths[i] + hgap;
    }
  }

  /**
   * Names are ignored; placement depends only on the order in which components were added.
   */
  public void addLayoutComponent(String name, Component comp) {
  }

  
}
