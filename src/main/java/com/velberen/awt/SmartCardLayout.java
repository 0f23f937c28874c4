/*
 * Extends CardLayout so callers can ask which card is shown and which comes before or after it. It
 * keeps two parallel vectors of card names and components, in the order the names were first
 * added, plus the index of the shown card. Every add goes through putLayoutComponent, which keeps
 * a name's slot when its component is replaced. The navigation methods update the index before
 * delegating to the superclass, and next and previous stop at the ends instead of wrapping.
 */
package com.velberen.awt;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.Vector;

public class SmartCardLayout extends CardLayout
{
  /**
   * Card names in order of first addition; the name at an index belongs to the component at the
   * same index in m_components.
   */
  Vector m_names = null;
  Vector m_components = null;
  /**
   * Index of the shown card in both vectors; it stays 0 until a navigation call changes it.
   */
  int m_current = 0;

  public SmartCardLayout()
  {
    super();
    m_names = new Vector();
    m_components = new Vector();
  }

  public SmartCardLayout(int hgap, int vgap)
  {
    super(hgap, vgap);
    m_names = new Vector();
    m_components = new Vector();
  }

  public void putLayoutComponent(String name, Component component)
  {
    int index = -1;
    // A known name keeps its slot: the old component is removed from the superclass and replaced
    // in place, so the order and the indices of other cards stay the same.
    if ((index = m_names.indexOf(name)) >= 0)
    {
      super.removeLayoutComponent((Component)m_components.elementAt(index));
      m_components.removeElementAt(index);
      m_components.insertElementAt(component, index);
    }
    else
    {
      m_names.addElement(name);
      m_components.addElement(component);
    }
    super.addLayoutComponent(name, component);
  }

  public Component currentComponent()
  {
    return(Component)m_components.elementAt(m_current);
  }

  public String nextComponentName()
  {
    // At the last card the current name comes back, matching next, which stays put there.
    if (m_current + 1 < m_names.size())
    {
      return(String)m_names.elementAt(m_current + 1);
    }
    else
    {
      return currentComponentName();
    }
  }

  public String previousComponentName()
  {
    if (m_current - 1 >= 0)
    {
      return(String)m_names.elementAt(m_current - 1);
    }
    else
    {
      return(String)m_names.firstElement();
    }
  }

  public String firstComponentName()
  {
    return(String)m_names.firstElement();
  }

  public String lastComponentName()
  {
    return(String)m_names.lastElement();
  }

  public void first(Container parent)
  {
    m_current = 0;
    super.first(parent);
  }

  public void last(Container parent)
  {
    m_current = m_names.size() - 1;
    super.last(parent);
  }

  public Component nextComponent()
  {
    if (m_current + 1 < m_names.size())
    {
      return(Component)m_components.elementAt(m_current + 1);
    }
    else
    {
      return currentComponent();
    }
  }

  public void next(Container parent)
  {
    // Stops at the last card; the superclass would wrap around to the first.
    m_current++;
    // With three cards and the index at 2, m_current goes to 3, is clamped back to 2, and the
    // superclass is never asked to move.
    if (m_current >= m_names.size())
    {
      m_current = m_names.size() - 1;
      return;
    }
    super.next(parent);
  }

  public void previous(Container parent)
  {
    m_current--;
    if (m_current < 0)
    {
      m_current = 0;
      return;
    }
    super.previous(parent);
  }

  public void show(Container c, String name)
  {
    m_current = m_names.indexOf(name);
    super.show(c, name);
  }

  /**
   * CardLayout's add by constraint calls this method, so every named card also lands in the
   * vectors.
   */
  public void addLayoutComponent(String name, Component c)
  {
    putLayoutComponent(name, c);
  }

  /**
   * Moves only the tracked index; the visible card is unchanged and no upper bound is checked.
   */
  public void skipComponent()
  {
    m_current++;
  }

  public String currentComponentName()
  {
    return(String)m_names.elementAt(m_current);
  }

}
