package com.velberen.awt;

import java.awt.Component;
import java.util.Vector;

/**
 * Holds the components a MessageBox or DirectoryDialog disables while it is open. Subclasses
 * usually register their components in the constructor.
 */
public class ActivateListener
{
   Vector components = new Vector();
   /**
    * Each component's enabled state from before setEnabled, or null when none is saved.
    */
   boolean[] savedStates = null;

   public ActivateListener()
   {
   }

   public void addComponent(Component c)
   {
      components.addElement(c);
   }

   /**
    * Saves each component's state, unless a state is already saved and not yet restored, and then
    * enables or disables them all.
    */
   public void setEnabled(boolean enabled)
   {
      if (savedStates == null)
      {
         savedStates = new boolean[components.size()];
         for (int ii = 0; ii < savedStates.length; ii++)
            savedStates[ii] = ((Component)components.elementAt(ii)).isEnabled();
      }
      for (int ii = 0; ii < components.size(); ii++)
         ((Component)components.elementAt(ii)).setEnabled(enabled);
   }

   /**
    * Puts back the states saved by setEnabled. Without a saved state it does nothing, so a second
    * call is harmless.
    */
   public void restoreEnabled()
   {
      if (savedStates == null)
         return;
      for (int ii = 0; ii < savedStates.length; ii++)
         ((Component)components.elementAt(ii)).setEnabled(savedStates[ii]);
      savedStates = null;
   }
}
