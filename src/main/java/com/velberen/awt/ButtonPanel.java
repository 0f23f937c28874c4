package com.velberen.awt;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Panel;

/**
 * A row of buttons, centred.
 */
public class ButtonPanel extends Panel
{
   public ButtonPanel()
   {
      super(new FlowLayout(FlowLayout.CENTER));
   }

   /**
    * Creates a button with the given label, adds it after the others and returns it. The label is
    * also the button's action command.
    */
   public Button add(String label)
   {
      Button b = new Button(label);
      add(b);
      return b;
   }
}
