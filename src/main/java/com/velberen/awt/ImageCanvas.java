/*
 * A canvas that draws an image centred in a stored width and height. setImage waits for the image
 * through a MediaTracker and then only grows that size to fit the image. paint centres the image
 * in the stored size and draws nothing when no image is set.
 */
package com.velberen.awt;

import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.URL;

/**
 * This class draws an image.
 */
public class ImageCanvas extends Canvas
  {
  protected Image image;
  int width;
  int height;
  
  public ImageCanvas(Image image) 
  {
      setImage(image);
  }

  /**
   * setImage runs while width and height are still 0, so the explicit size given here then
   * overrides the image's size, even if it is smaller.
   */
  public ImageCanvas(Image image, int width, int height) 
  {
	  setImage(image);
	  this.width = width;
	  this.height = height;
	  resize(width, height);
  }

  public ImageCanvas(Applet a, String imageName)
  {
      try {
	      setImage(a.getImage(new URL(imageName)));
      }
      catch(Exception e){
	   // Any failure to build the URL or load the image leaves image null. paint then draws
	   // nothing, and no resize happens.
	   image = null;
      }
  }
  
 /**
  * Stores the size used for centring but does not resize the component.
  */
 public ImageCanvas(int width, int height)
    {
    image = null;
    this.width = width;
    this.height = height;
    }

public void paint (Graphics g)
  {
  if(image != null){
      int w = this.image.getWidth (this);
      int h = this.image.getHeight (this);
      int iconX = (this.width - w) / 2;
      int iconY = (this.height - h) / 2; 
      g.drawImage (this.image, iconX, iconY, this);
  }
  }

public void update (Graphics g)
  {
  paint (g);
  }

public void setImage(Image img)
{
    image = img;

    MediaTracker tracker = new MediaTracker (this);
    try {
      tracker.addImage (this.image, 0);
      tracker.waitForID (0);
    } 
      catch (InterruptedException e) {}
    // Compares with the stored size, so an image smaller than the current size never shrinks the
    // canvas.
    if (width < image.getWidth(this)) width = image.getWidth (this);
    if(height < image.getHeight(this)) height = image.getHeight (this);
    resize (width, height);
  }
}
