/*
 * Ends a one-player game with 20 points, which falls between the existing 50 and 10, and enters a
 * name. Then checks the table order in memory and after reloading it from the record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class TopTenTest {

	@Test
	public void gameOverScoreIsNamedRankedAndKept() {
		Phone.start();
		String[] names = Phone.get("TopName");
		int[] scores = Phone.get("TopScore");
		names[0] = "ann";
		scores[0] = 50;
		names[1] = "bob";
		scores[1] = 10;
		Phone.newGame();
		((int[]) Phone.get("thisScore"))[0] = 20;
		((int[]) Phone.get("NeedDown"))[0] = 10;
		Phone.keyWhenWaiting(5);
		Phone.waitState(11);

		TextBox name = (TextBox) Phone.current();
		Command ok = Phone.get("CmdOK");
		// OK with nothing typed keeps the name box up in state 11.
		Phone.answer(name, ok);
		assertEquals(11, PPKernel.state);
		assertSame(name, Phone.current());
		name.setString("cy");
		Phone.answer(name, ok);
		Phone.waitState(9);
		assertArrayEquals(new String[] {"ann", "cy", "bob"}, java.util.Arrays.copyOf(names, 3));

		// leaving the list hands the score to the score form, and the game waits behind it
		Phone.key(Phone.SELECT);
		Phone.waitFor(() -> Phone.current() instanceof Form);
		// Wiping the arrays before LoadTopData shows the table had been saved by the time the
		// score form appeared. Slot 3 comes back with 0 and the placeholder name.
		for (int i = 0; i < 10; i++) {
			names[i] = null;
			scores[i] = -1;
		}
		Phone.call("LoadTopData");
		assertArrayEquals(new String[] {"ann", "cy", "bob", "\u65e0"}, java.util.Arrays.copyOf(names, 4));
		assertArrayEquals(new int[] {50, 20, 10, 0}, java.util.Arrays.copyOf(scores, 4));
	}
}
