/*
 * Drives the help screen and the in-game menu by keys on one emulator. Help opened from the main
 * menu or from a game scrolls one line per key and goes back where it came from. The in-game menu
 * freezes the game clock and field, then either resumes or gives the game up. giveUp is the shared
 * way back to state 20.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenusTest {

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	private static void giveUp() {
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitState(21);
		Phone.choose(3);
		Phone.waitState(20);
	}

	@Test
	public void helpScrollsAndReturnsToMenuOrGame() {
		// Entry 2 and then entry 1 of its submenu open help in state 8. DOWN twice and UP once
		// leave infoTop at 1.
		Phone.choose(2);
		Phone.choose(1);
		Phone.waitState(8);
		assertEquals("\u6ce1\u6ce1\u5802", PPKernel.InfoLines.elementAt(0));
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		assertEquals(2, (int) Phone.get("infoTop"));
		Phone.key(Phone.UP);
		assertEquals(1, (int) Phone.get("infoTop"));
		Phone.key(Phone.SELECT);
		Phone.waitState(20);

		Phone.newGame();
		Phone.key(Phone.LEFT_SOFT);
		Phone.choose(1);
		Phone.waitState(8);
		Phone.key(Phone.SELECT);
		Phone.waitState(40);
		giveUp();
	}

	@Test
	public void inGameMenuContinuesOrGivesUp() {
		Phone.newGame();
		byte[][] grid = ((byte[][][]) Phone.get("Grid"))[0];
		String before = java.util.Arrays.deepToString(grid);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitState(21);
		// gameTime must not move in 300 ms while the menu is up, and resuming must leave the grid
		// as it was.
		long paused = Phone.get("gameTime");
		Phone.sleep(300);
		assertEquals(paused, (long) Phone.get("gameTime"));
		Phone.key(Phone.SELECT);
		Phone.waitFor(() -> (Long) Phone.get("gameTime") > paused);
		assertEquals(before, java.util.Arrays.deepToString(grid));

		((int[]) Phone.get("thisScore"))[0] = 5;
		giveUp();
		assertFalse((Boolean) Phone.get("Gaming"));
		assertEquals(0, ((int[]) Phone.get("thisScore"))[0]);
		assertTrue(Phone.current() == PPTang.pKernel);
	}
}
