/*
 * Shows a two-stage splash screen before the game starts. show() starts a thread that runs run().
 * The first stage draws a network logo and reveals a slogan from left to right in 100 ms steps.
 * The second stage shows the game logo for two seconds. The thread then drops the images and
 * creates the PPKernel that takes over. paint() picks what to draw from state and draws into a
 * 128x128 area centred on the screen.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Logo extends FullCanvas implements Runnable  
{
	Image imgNet, imgText, imgBox, imgLogo;
	int screenw = getWidth(), screenh = getHeight(), orgX, orgY, state, logoCount, strUpCount;
	Thread thread;

	public Logo() 
	{
		// Centres the 128-pixel design area; on a 176x208 screen orgX is 24 and orgY is 40.
		orgX = (screenw - 128) / 2;
		orgY = (screenh - 128) / 2;

		try
		{
			imgLogo = Image.createImage("/logo.png");
			imgNet = Image.createImage("/monternet.png");
			imgText = Image.createImage("/slogan.png");
			imgBox = Image.createImage("/bbox50.png");
		}
		catch(Exception e)
		{
		}
	}

	public void run() 
	{
		try
		{	
			// run() overrides the 100 that show() set, so the slogan stage comes first.
			state = 50;
			logoCount = 0;

			// reveal the slogan step by step
			while(logoCount < 11)
			{
	    		repaint();
				Thread.sleep(100);
				logoCount++;
			}

			Thread.sleep(500);
			state = 100;
			repaint();
			// Forces the logo frame to be painted before the two-second pause starts.
			serviceRepaints();

			Thread.sleep(2000);

			releaseImages();
		}
		catch(InterruptedException e)
		{
		}

		serviceRepaints();
		hide();

		// The game kernel is created here only, once the splash has finished or been interrupted.
		PPTang.pKernel=new PPKernel(PPTang.instance);
	}

	public void paint(Graphics g) 
	{
		g.setClip(0, 0, screenw, screenh);
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, screenw, screenh);
		g.translate(orgX, orgY);

		if(state == 50)
		{	
			g.drawImage(imgNet, 64, 25, Graphics.HCENTER | Graphics.TOP);
			g.drawImage(imgText, 64, 95, Graphics.HCENTER | Graphics.TOP);
			g.setColor(255, 255, 255);
			// A white box hides the slogan from x = logoCount*128/10 to the right edge. At
			// logoCount 5 it covers x 64..127, and at 10 it has zero width.
			g.fillRect(logoCount * 128 / 10, 95, 128 - logoCount * 128 / 10, 20);
		}

		if(state == 100)
		{
			g.drawImage(imgBox, 127, 0, Graphics.RIGHT | Graphics.TOP);
			g.drawImage(imgLogo, 64, 74, Graphics.HCENTER | Graphics.VCENTER);
		}

		g.setColor(0);
		g.translate(-orgX, -orgY);
	}

	public void show() 
	{            
		state = 100;
		thread = new Thread(this);
		thread.start();
	}

	public void hide() 
	{
	}

	public void releaseImages()
	{
		imgNet = null;
		imgText = null;
		imgBox = null;
		imgLogo = null;
	}

}
