/*
 * A canvas that blocks in its constructor until its image has loaded, sizes itself 5 pixels larger
 * than the image in each direction, and paints the image centred.
 */
package com.velberen.awt;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

/**
 * This class draws an image.
 */
public class IconCanvas extends Canvas
{
  Image image;
  int width;
  int height;
  
  public IconCanvas(Image image)
    {
    this.image = image;
    
    MediaTracker tracker = new MediaTracker (this);
    try {
      tracker.addImage (this.image, 0);
      tracker.waitForID (0);
    } 
      catch (Exception e) {
        // If waiting fails or is interrupted, it returns before sizing, leaving width and height
        // at 0.
        return;
    }
    width = this.image.getWidth (this) + 5;
    height = this.image.getHeight (this) + 5;
    resize (width, height);
    }

  public void paint (Graphics g)
    {
    int w = this.image.getWidth (this);
    int h = this.image.getHeight (this);
    // With the 5-pixel margin, the integer division puts the image at offset 5/2 = 2 on each axis.
    int iconX = (this.width - w) / 2;
    int iconY = (this.height - h) / 2; 
    g.drawImage (this.image, iconX, iconY, this);
    }
  
  public void update (Graphics g)
    {
    paint (g);
    }
    
  }
