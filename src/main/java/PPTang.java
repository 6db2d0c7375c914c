/*
 * Is the MIDlet entry point. startApp shows the Logo splash, whose thread later creates the
 * PPKernel stored in pKernel. showKernel turns NetScore result codes into PPKernel.state values
 * and puts the kernel on the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PPTang extends MIDlet {
	
	public static PPTang instance; 
	public static Display disp;
	static PPKernel pKernel;

	Logo logo;	

	public PPTang() {
		instance = this;
	}

	protected void pauseApp() {
	}

	protected void startApp() { 
		disp=Display.getDisplay(this);
		logo = new Logo();
		logo.show();
		disp.setCurrent(logo); 
	}

	protected void destroyApp(boolean unconditional) {
		pKernel.stop();
		disp.setCurrent(null); 
		notifyDestroyed();
	}
	
	public static void showKernel(int cmd){
		// Codes 1 to 6 only set a state. Any other code, such as 0 from a BACK, releases game data
		// and reloads the menu at state 2.
		switch (cmd) {
			case 1:
				PPKernel.state=60;
				break;
			case 2:
				PPKernel.state=61;
				break;
			case 3:
				PPKernel.state=62;
				break;
			case 4:
				PPKernel.state=64;
				break;
			case 5:
				PPKernel.state=101;
				break;
			case 6:
				PPKernel.state=102;
				break;
			default:
				PPKernel.ReleaseGameData();
				PPKernel.LoadMenuData();
				PPKernel.state=2;
				break;
		}
		// Sets the display only when another screen, such as a NetScore form, is current.
		if (disp.getCurrent() != pKernel)
			disp.setCurrent(pKernel);
	}

}
