package com.velberen.jrun.install;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Abstract frame 
 */
public abstract class SetupFrame extends Frame {
  /**
   * Constructor - does not show.
   */
  public SetupFrame(String title) {
    super(title);
  }

	/**
	 * Method isTraversable.
	 * @param component
	 * @return boolean
	 */
	private static boolean isTraversable( Component component ) {
		// Scrollbars are skipped so they do not take the initial focus.
		if ( component instanceof java.awt.Scrollbar )
			// Scrollbars will catch your focus
			return false;
		// A container counts if any descendant is traversable. Its own visibility and enabled
		// state are not checked here.
		if ( component instanceof Container ) {
			// This is recursive
			Component[] children = ((Container)component).getComponents();
			for( int c = 0; c < children.length; c++ ) {
				if ( isTraversable( children[c] ) )
					return true;
			}
			return false;
		}
		// If it's invisible or disabled, we won't use it
		if ( ! component.isShowing() || ! component.isEnabled() )
			return false;
		return true;
	}
	
  /**
   * Method getFirstChild.
   * @return Component
   */
  public Component getFirstChild() {
	  return getFirstChild(this);
  }
  
  /**
   * Method gets the first component in the container that can have the focus.
   * If searches recursively 
   * @return Component first traversable component or null if none exists.
   */
  private static Component getFirstChild( Container c ) {
  	// Depth-first in component order. Containers are searched but never returned themselves. An
  	// invisible container yields null.
  	if ( ! c.isVisible() )
  		return null;
  		
    Component[] components = c.getComponents();

	  for ( int i=0; i<components.length; i++ ) {
			if ( components[i] instanceof Container )
				// Sub containers are searched recursively for the first traversable
				// component
				 {
				Component firstChild = getFirstChild( (Container)components[i] );
				if ( firstChild != null )
					return firstChild;
			} else if ( isTraversable( components[i] ) )
				return components[i];
		}
	  return null;
  }

  /**
   * Method getBackButton.
   * @return Button
   */
  public abstract Button getBackButton();

  /**
   * Method getCancelButton.
   * @return Button
   */
  public abstract Button getCancelButton();

  /**
   * Method getJsmJsePanel.
   * @return JsmJsePanel
   */
  public abstract JsmJsePanel getJsmJsePanel();

  /**
   * Method getNextButton.
   * @return Button
   */
  public abstract Button getNextButton();

  /**
   * Method goBack.
   */
  public abstract void goBack();

  /**
   * Method setConfigurable.
   * @param configurable
   */
  public abstract void setConfigurable(Configurable configurable);

	/**
	 * Ends the whole setup process, not just this window.
	 */
	public void close(Event evt) {
    hide();
    dispose();
	  System.exit(0);
	}

	/**
	 * @see java.awt.Window#show()
	 */
	public synchronized void show() {
	  // Centers the frame using its current size before it is shown.
	  Dimension screenSize = getToolkit().getScreenSize();
    Dimension size = size();
	  reshape(screenSize.width / 2 - size.width / 2,
			      screenSize.height / 2 - size.height / 2,
			      size().width,
			      size().height);
    super.show();
    // Focus is looked up after super.show(), because isTraversable requires components to be
    // showing.
    Component closestChild = getFirstChild(this);
    if (closestChild != null)
        closestChild.requestFocus();
	}

  public boolean handleEvent(Event evt) {
    // Closing the window exits the setup
    if (evt.id == Event.WINDOW_DESTROY) {
      close(evt);
      return true;
    }
    return super.handleEvent(evt);
  }

  class QuitObserver implements ActionListener {
    public void actionPerformed(ActionEvent evt) {
      String choice = evt.getActionCommand();
      // "yes" and "finish", in any case, exit. Any other command is ignored.
      if (choice.equalsIgnoreCase("yes")) {
        System.exit(0);
      } else if (choice.equalsIgnoreCase("finish")) {
        System.exit(0);
      }
    }
  }
}
