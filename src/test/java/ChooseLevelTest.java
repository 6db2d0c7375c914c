/*
 * Sets the reached level to 3, opens the level list from the main menu, checks it has four
 * entries, then starts the third entry and checks the level index and the field loaded for it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class ChooseLevelTest {

	@Test
	public void listHoldsLevelsReachedAndStartsTheChosenOne() {
		Phone.start();
		// With levellist at 3 the list shows four entries, one for each index from 0 to 3.
		Phone.set("levellist", 3);
		Phone.choose(0);
		Phone.choose(1);
		List levels = (List) Phone.current();
		assertEquals(4, levels.size());
		assertEquals("\u7b2c 4 \u5173", levels.getString(3));

		Phone.select(levels, 2);
		Phone.waitPlay();
		assertEquals(2, (int) Phone.get("level"));
		byte[][] grid = ((byte[][][]) Phone.get("Grid"))[0];
		// level 3 of level0.bin has five full rows
		assertTrue(grid[4][0] > 0);
		assertEquals(0, grid[5][0]);
	}
}
