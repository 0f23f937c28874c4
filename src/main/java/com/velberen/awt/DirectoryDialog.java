package com.velberen.awt;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

   /**
    * A frame used as a directory picker, shared as one instance through getDirectoryDialog. The
    * chosen path is read back with getSelectedDirectory. Cancel or closing the window leaves it
    * empty.
    */
   public class DirectoryDialog extends Frame implements ActionListener
   {
      public static final int DIR_FIELD_LENGTH = 35;
      File currentDir = null;
      String[] currentDirList = null;

      Choice driveLetters;
      ImageCanvas parentButton;
      Button select;
      Button cancel;
      TextField selectedDir;
      List dirList;

      File[] roots;
      ActivateListener activateListener;
      Vector buttonListeners;

      /**
       * Created by the first getDirectoryDialog call and reused afterwards.
       */
      private static DirectoryDialog directoryDialog = null;

      public void close(Event evt)
      {
         hide();
         dispose();
      }

      /**Prevent outside instantiation of a <code>DirectoryDialog</code>.
      * Use one of the static methods to get an instance of the
      * <code>DirectoryDialog</code>.
      * @see #getDirectoryDialog(String, ActivateListener)
      */
      private DirectoryDialog(String title)
      {
         super(title);

         setBackground(Color.lightGray);
         setLayout(new RowColLayout(4, 1));

         dirList = new List(8, false);

         Panel p = new Panel();
         p.setLayout(new GridLayout(1, 3));
         p.add(new Label(" Look in: "));
         driveLetters = new Choice();
         p.add(driveLetters);
         // The image is loaded from parent.gif beside this class. getImage returns null when that
         // resource is missing.
         parentButton = new ImageCanvas(AWTUtils.getImage(getClass(), "parent.gif"), 28, 23);
         p.add(parentButton);
         add(p);
         // Must come after dirList is created, because setDriveLetters lists the home directory
         // into it.
         setDriveLetters(driveLetters);

         add(dirList);

         p = new Panel();
         p.add(new Label("Dir Name: "));
         p.add(selectedDir = new TextField(40));
         add(p);

         add(getButtons());
         pack();

         dirList.addItemListener(new ListItemListener());
         dirList.addMouseListener(new DoubleClickListener());
         parentButton.addMouseListener(new ParentDirectoryListener());
      }

      /**
       * Every hide, whether from Select, Cancel or closing the window, re-enables the other
       * windows through the activate listener.
       */
      public void hide()
      {
         if (activateListener != null)
            activateListener.restoreEnabled();
         super.hide();
      }

      public void addButtonListener(ActionListener listener)
      {
         buttonListeners.addElement(listener);
      }

      /**Return the <code>DirectoryDialog</code> singleton for use
      * by this JVM instance.
      * @param title Title to be used for the dialog (if you wish to change it);
      * @param activateListener interface for de/activating other windows.
      */
      public static DirectoryDialog getDirectoryDialog(String title, ActivateListener activateListener)
      {
         // The title is used for construction only on the first call. Later calls apply it through
         // setTitle.
         if (directoryDialog == null)
            directoryDialog = new DirectoryDialog(title);
         // init replaces the button listener list, so listeners added for an earlier use are
         // dropped. addButtonListener needs init to have run.
         directoryDialog.init(activateListener);
         directoryDialog.setTitle(title);
         return directoryDialog;
      }

      /**Return the <code>DirectoryDialog</code> singleton for use
      * by this JVM instance.
      * @param title Title to be used for the dialog (if you wish to change it);
      */
      public static DirectoryDialog getDirectoryDialog(String title)
      {
         return getDirectoryDialog(title, null);
      }

      /**Instantiate a <code>DirectoryDialog</code> in standalone mode.
      * The title "Select Directory" is used.
      * @param args Arguments sent on the command line.  Not used here.
      */
      public static void main(String[] args)
      {
         getDirectoryDialog("Select Directory").show();
      }

      class DirectoryFilter implements FilenameFilter
      {
         public boolean accept(File dir, String name)
         {
            // Only subdirectories are accepted, so the list never shows plain files.
            String path = dir.getPath() + File.separator + name;
            File f = new File(path);
            if (f.isDirectory())
               return true;
            return false;
         }
      }

      class ParentDirectoryListener implements MouseListener
      {
         public void mouseClicked(MouseEvent event)
         {
            // A single click goes up one level by expanding ".." (or "." at a root) and listing
            // it.
            if (event.getClickCount() == 1)
            {
               // The list starts with "." followed by ".." unless the current
               // directory is a root, in which case "." is used instead.
               int itemIndex = 1;
               if (!dirList.getItem(itemIndex).equals(".."))		// second item is not ".."
                  itemIndex = 0;						// so use the first item, "."

               String fullPath = getFullIndexedPath(itemIndex);
               listSelectedDirectory(fullPath);
               selectedDir.setText(fullPath);
            }
         }
         public void mousePressed(MouseEvent event) { }
         public void mouseReleased(MouseEvent event) { }
         public void mouseEntered(MouseEvent event) { }
         public void mouseExited(MouseEvent event) { }
      }

      /**Calculate the fully expanded path of the directory item at the given
      * index in the java.awt.List that displays the children of the current
      * directory.
      * @param index Index in the list of the component to be expanded.
      * @return The absolute path represented by the List item at the given <code>index</code>.
      */
      public String getFullIndexedPath(int index)
      {
         String selectedName = dirList.getItem(index);
         if (selectedName == ".")
            return currentDir.getAbsolutePath();
         else if (selectedName == "..")
            return currentDir.getParent();
         else
         {
            // Avoids a doubled separator when the current directory is a root such as "/" or
            // "C:\", which already ends with one.
            String currentPath = currentDir.getAbsolutePath();
            if (currentPath.endsWith(File.separator))
               return currentPath + selectedName;
            return currentPath + File.separator + selectedName;
         }
      }

      /**
      * @return The text currently displayed in the <code>Textfield</code>.
      * <br>This value may not exist, especially if the user has entered a non-existant
      * path in the <code>Textfield</code>.
      */
      public String getSelectedDirectory()
      {
         return selectedDir.getText();
      }

      /**
      * @param dirName relative or absolute path name of directory to list.
      */
      public void listSelectedDirectory(String dirName)
      {
         // The name is taken even if no such directory exists. list then returns null, and only
         // "." (plus ".." when there is a parent) is shown.
         currentDir = new File(dirName);
         currentDirList = currentDir.list(new DirectoryFilter());
         listCurrentDirectory();
      }

      /**
      * @return The absolute path name currently selected in the <code>DirectoryDialog</code>
      * <code>List</code>.  This is the currently selected directory.
      */
      public String getFullSelectedPath()
      {
         return getFullIndexedPath(dirList.getSelectedIndex());
      }

      class DoubleClickListener implements MouseListener
      {
         public void mouseClicked(MouseEvent event)
         {
            // A double click descends into the selected entry. The first click of it has already
            // filled the text field through ListItemListener.
            if (event.getClickCount() > 1)
               listSelectedDirectory(getFullSelectedPath());
         }

         public void mousePressed(MouseEvent event) { }
         public void mouseReleased(MouseEvent event) { }
         public void mouseEntered(MouseEvent event) { }
         public void mouseExited(MouseEvent event) { }
      }

      private Component getButtons()
      {
         ButtonPanel p = new ButtonPanel();
         select = p.add("Select");
         cancel = p.add("Cancel");
         select.addActionListener(this);
         cancel.addActionListener(this);
         return p;
      }

      public void show()
      {
         // Centres using the size before pack. For example, a 1024-wide screen and a 400-wide
         // window give x = 312.
         Dimension screen = getToolkit().getScreenSize();
         Dimension thisDim = size();
         reshape(screen.width/2 - thisDim.width/2, screen.height/2 - thisDim.height/2, size().width, size().height);
         pack();
         super.show();
      }

      private void init(ActivateListener activateListener)
      {
         buttonListeners = new Vector();
         if (activateListener != null)
         {
            this.activateListener = activateListener;
            // Other windows stay disabled while the dialog is in use. hide enables them again.
            activateListener.setEnabled(false);
         }
      }

      /**Handle windows events at a high level.
      */
      public boolean handleEvent(Event event)
      {
         // Closing the window counts as cancelling: the text is cleared, so getSelectedDirectory
         // returns "".
         if (event.id == Event.WINDOW_DESTROY)
         {
            selectedDir.setText("");
            this.close(event);
            return true;
         }
         return super.handleEvent(event);
      }

      class ListItemListener implements ItemListener
      {
         public void itemStateChanged(ItemEvent event)
         {
            String filename = getFullSelectedPath();
            if (filename != null)
            {
               selectedDir.setText(filename);
            }
         }
      }

      public void actionPerformed(ActionEvent event)
      {
         // Commands match the labels given in getButtons. Button listeners run afterwards, so
         // after Cancel they see the already cleared text.
         if (event.getActionCommand().equals("Select"))
         {
            dispose();
            hide();
         }
         else if (event.getActionCommand().equals("Cancel"))
         {
            selectedDir.setText("");
            dispose();
            hide();
         }
         // Listeners run after the dialog is hidden, in the order they were added.
         for (int ii = 0; ii < buttonListeners.size(); ii++)
         {
            ActionListener listener = (ActionListener)buttonListeners.elementAt(ii);
            listener.actionPerformed(event);
         }
      }

      class RootChoiceListener implements ItemListener
      {
         public void itemStateChanged(ItemEvent evt)
         {
            String root = driveLetters.getSelectedItem();
            File rootFile = new File(root);
            listSelectedDirectory(rootFile.getAbsolutePath());
         }
      }

      private void setDriveLetters(Choice driveLetters)
      {
         File homeDir = new File(System.getProperty("user.home"));
         listSelectedDirectory(homeDir.getAbsolutePath());
         
         // A "/" separator gives the single root "/". A "\" separator probes drives C: to Z:, so
         // A: and B: are never offered.
         if (File.separator.equals("/"))
         {
            driveLetters.add("/");
         }
         else if (File.separator.equals("\\"))
         {
            Vector drives = new Vector();
            for (char drive = 'C'; drive <= 'Z'; drive++)
            {
               char[] driveName = {drive, ':', '\\'};
               String driveStr = new String(driveName);
               File test = new File(driveStr);
               if (test != null && test.exists())
               {
                  drives.addElement(test);
                  driveLetters.add(test.getAbsolutePath());
               }
            }
            // This matches an entry only when the home directory is itself a drive root.
            driveLetters.select(homeDir.getAbsolutePath());
            roots = new File[drives.size()];
            drives.copyInto(roots);
         }
         driveLetters.addItemListener(new RootChoiceListener());
      }

      /**Update the <code>java.awt.List</code> with the contents of the most
      * recently listed directory
      */
      public void listCurrentDirectory()
      {
         dirList.removeAll();
         dirList.add(".");
         // ".." is offered only when a parent exists. ParentDirectoryListener relies on this to
         // decide between index 1 and 0.
         if (currentDir.getParent() != null)
            dirList.add("..");
         // the listing is null when the directory cannot be read
         if (currentDirList != null)
         {
            for (int ii = 0; ii < currentDirList.length; ii++)
            {
               // getName keeps only the last path component of each listed name.
               dirList.add(new File(currentDirList[ii]).getName());
            }
         }
         dirList.show();
      }
   }
