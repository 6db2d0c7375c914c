/*
 * Watches the splash screen pass its states 50 and 100 until logoCount reaches 11. Then checks
 * that the kernel becomes current and that menu entry 4 removes the MIDlet's context.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartExitTest {

	@Test
	public void splashThenMainMenuThenExit() throws Exception {
		// Phone.start blocks until the main menu, so it runs on its own thread to let the splash
		// be watched.
		Thread phone = new Thread(Phone::start);
		phone.start();
		Phone.waitFor(() -> PPTang.disp != null && Phone.current() instanceof Logo);
		Logo logo = (Logo) Phone.current();
		Phone.waitFor(() -> logo.state == 50);
		Phone.waitFor(() -> logo.state == 100 && logo.logoCount == 11);
		phone.join();
		Phone.waitState(20);
		assertSame(PPTang.pKernel, Phone.current());

		assertNotNull(MIDletBridge.getMIDletContext(PPTang.instance));
		Phone.choose(4);
		Phone.waitFor(() -> MIDletBridge.getMIDletContext(PPTang.instance) == null);
	}
}
