/*
 * A message window built on a Frame: an icon and text sit above either one "Ok" button or "Yes"
 * and "No" buttons. The constructors put a MessagePanel in the centre and a ButtonPanel in the
 * south, then pack. show centres the window on the screen. A button press reaches actionPerformed,
 * which re-enables the optional ActivateListener, hides and disposes the window, and records the
 * answer for getAnswer. The constructor without a mode adds no buttons, leaving them to addButton.
 */
package com.velberen.awt;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class MessageBox extends Frame implements ActionListener
{

    public final static int TRUE = 1;
    public final static int YES = 1;
    public final static int FALSE = 0;
    public final static int NO = 0;
    public final static int UNKNOWN = 2;
    public final static int MB_OK = 0;
    public final static int MB_YESNO = 1;
    Button ok, yes, no;
    /**
     * Starts as UNKNOWN and is set only by actionPerformed.
     */
    int answer;
    int mode;
    String msg;
    Frame parent = null;
    private	MessagePanel messagePanel;
    private	ButtonPanel buttonPanel;
    private String command;
    private ActivateListener activateListener;
    /**
     * Set only by the constructor that takes no mode; it makes show add 20 pixels of height.
     */
    boolean customized = false;
    
    /**
     * Buttons added here also go to actionPerformed. Any label other than "Yes" or "No" leaves the
     * answer UNKNOWN.
     */
    public Button addButton(String s)
    {
	    Button b = buttonPanel.add(s);
	    b.setFont(new Font("Helvetica",Font.PLAIN,12));
	    b.addActionListener(this);
	    return b;
    }
    
    public MessageBox(Frame parent, MultiLineLabel msg, String title,int mode, ActivateListener al)
	{
	    super(title);
	    this.mode = mode;
	    this.parent = parent;
	    setBackground(Color.lightGray);
	    
	    messagePanel = new MessagePanel(this, new IconCanvas(AWTUtils.getImage(getClass(), "info.gif")), msg);
	    buttonPanel	= new ButtonPanel ();
	    if(mode == MB_YESNO){
		yes = buttonPanel.add("Yes");
		yes.setFont(new Font("Helvetica",Font.BOLD,12));
		no = buttonPanel.add ("No");
		no.setFont(new Font("Helvetica",Font.BOLD,12));
		yes.addActionListener(this);
		no.addActionListener(this);
	    }
	    else {
		ok = buttonPanel.add("Ok");
		ok.setFont(new Font("Helvetica",Font.BOLD,12));
		ok.addActionListener(this);
	    }
	    setLayout(new BorderLayout());
	    add("Center", messagePanel);
	    add("South", buttonPanel);
	    answer = UNKNOWN;
	    pack();
	    activateListener = al;
	    // The listener's target stays disabled while the box is open, until actionPerformed calls
	    // restoreEnabled.
	    if(al != null)
		activateListener.setEnabled(false);
	}
    public MessageBox(Frame parent, String msg, String title, int mode, ActivateListener al)
      {
      this(parent, msg,title,mode);
      activateListener = al;
      if(al != null){
          activateListener = al;
          activateListener.setEnabled(false);
      }
      }
    
    public MessageBox(Frame parent, String msg, String title, ActivateListener al){
      super(title);
      customized = true;
      this.msg = msg;
      this.mode = mode;
      this.parent = parent;
      setBackground(Color.lightGray);
      
      messagePanel = new MessagePanel(this, new IconCanvas(AWTUtils.getImage(getClass(), "info.gif")), msg);
      buttonPanel	= new ButtonPanel ();
      setLayout(new BorderLayout());
      add("Center", messagePanel);
      add("South", buttonPanel);
      answer = UNKNOWN;
      pack();
      activateListener = al;
      if(al != null){
          activateListener = al;
          activateListener.setEnabled(false);
      }
    }
    public MessageBox(Frame parent, String msg, String title)
    {
        super(title);
    }
    public MessageBox(Frame parent, String msg, String title,int mode)
    {
    super(title);
    this.msg = msg;
    this.mode = mode;
    this.parent = parent;
    setBackground(Color.lightGray);
    
    messagePanel = new MessagePanel(this, new IconCanvas(AWTUtils.getImage(getClass(), "info.gif")), msg);
    buttonPanel	= new ButtonPanel ();
    if(mode == MB_YESNO){
        yes = buttonPanel.add("Yes");
        yes.setFont(new Font("Helvetica",Font.BOLD,12));
        no = buttonPanel.add ("No");
        no.setFont(new Font("Helvetica",Font.BOLD,12));
        yes.addActionListener(this);
        no.addActionListener(this);
    }
    else {
        ok = buttonPanel.add("Ok");
        ok.setFont(new Font("Helvetica",Font.BOLD,12));
        ok.addActionListener(this);
    }
    setLayout(new BorderLayout());
    add("Center", messagePanel);
    add("South", buttonPanel);
    answer = UNKNOWN;
    pack();
    }

    public void actionPerformed (ActionEvent evt)
	{
		// The listener is re-enabled before the window closes, so control returns to the caller's
		// UI whichever button was pressed.
		if (activateListener != null) {
			activateListener.restoreEnabled();
		}
	    hide();
	    dispose();
	    // Matching uses the action command, which for a Button defaults to its label, so any added
	    // button labelled "Yes" or "No" also counts.
	    if(evt.getActionCommand().equals("Yes")) {
		answer = YES;
		return;
	    } else if(evt.getActionCommand().equals("No")) {
		answer = NO;
		return;
	    }
	    // Reached for "Ok" and for any custom button.
	    answer = UNKNOWN;
	}
    
    /**
     * Adds the caller's listener next to this one on the built-in buttons only; buttons from
     * addButton are not included.
     */
    public void addActionListener(ActionListener al)
	{
	    if(yes != null) yes.addActionListener(al);
	    if(no != null) no.addActionListener(al);
	    if(ok != null) ok.addActionListener(al);
	}
    
    public int getAnswer()
	{
	    return answer;
	}
    
    
    public synchronized void show()
	{
	    Dimension d = getToolkit().getScreenSize();
	    Dimension t = size();
	    // Centres the window: on a 1024x768 screen a 300x120 box is placed at x = 512-150 = 362
	    // and y = 384-60 = 324.
	    int x = d.width/2 - t.width/2;
	    int y = d.height/2 - t.height/2;
	    if(customized){
            // The 20 extra pixels go only to windows whose buttons were added after pack.
            reshape(x,y,size().width,size().height+20);
        }
        else {
            reshape (x, y, size().width, size().height );
        }
        super.show();
	}
    
    
    
    /**
     * This inner class defines the MessageBox's panel.
     */
    static class MessagePanel extends Panel
	{
	    final MessageBox outer;
	    public MessagePanel(MessageBox mb, IconCanvas icon, String message)
		{
		        super();
            		outer = mb;
		    Label messageLabel = new Label(message, Label.CENTER);
		    messageLabel.setFont(new Font("Helvetica",Font.PLAIN,12));
		    // The panel keeps its default FlowLayout, so "Left" and "Center" do not act as
		    // positions. The icon sits before the text only because it is added first.
		    add("Left", icon);
		    add("Center", messageLabel);
		}
		  public MessagePanel(MessageBox mb, IconCanvas icon, MultiLineLabel message)
		{
		        super();
            outer = mb;
		    add("Left", icon);
		    add("Center", message);
		}

	    /**
	     * Gives a 10-pixel margin around the icon and text.
	     */
	    public Insets insets()
		{
		    return new Insets(10, 10, 10, 10);
		}
	}
}
