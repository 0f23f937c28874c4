/*
 * Builds and immediately shows a top-level frame that asks for text, with a message label on top,
 * the caller's text field in the middle and Ok and Cancel buttons below. Either button closes the
 * frame through actionPerformed and also notifies the optional listener. The caller keeps its own
 * reference to the text field it passed in.
 */
package com.velberen.awt;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class TextInputMessageBox extends Frame implements ActionListener
{
  Frame parent = null;
  private Button okButton, cancelButton;
  private ButtonPanel buttonPanel;
  private TextField textfield;
  private String msg;

  public TextInputMessageBox(Frame parent, String message, TextField textfield, String title, ActionListener listener)
  {
    super(title);
    msg = message;
    this.textfield = textfield;
    this.parent = parent;
    setBackground(Color.lightGray);

    Panel textPanel = new Panel(new FlowLayout(FlowLayout.CENTER));
    textPanel.add(textfield);

    buttonPanel = new ButtonPanel();

    // ButtonPanel.add returns the button it created, which is kept here so listeners can be
    // registered on it.
    okButton = buttonPanel.add("Ok");
    cancelButton = buttonPanel.add("Cancel");
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);

    // A null listener leaves only this frame's own handler, which closes the window on either
    // button.
    if (listener != null)
    {
      okButton.addActionListener(listener);
      cancelButton.addActionListener(listener);
    }

    setLayout(new BorderLayout());
    Panel messageLabelPanel = new Panel();
    messageLabelPanel.add(new Label(message, Label.CENTER));
    add("North", messageLabelPanel);
    add("Center", textPanel);
    add("South", buttonPanel);

    // pack must run before show, because show reads the packed size to center the frame.
    pack();

    show();
  }

  /**
   * Ok and Cancel are handled alike here; telling them apart is left to the extra listener through
   * the event.
   */
  public void actionPerformed(ActionEvent evt_)
  {
    hide();
    dispose();
  }

  // centers the window on the screen before showing it
  public synchronized void show()
  {
    Dimension d = getToolkit().getScreenSize();
    Dimension d1 = this.size();
    // On a 1024x768 screen, a 300x120 frame lands at (362, 324).
    reshape(d.width / 2 - d1.width / 2, d.height / 2 - d1.height / 2, size().width, size().height);
    super.show();
  }

}
