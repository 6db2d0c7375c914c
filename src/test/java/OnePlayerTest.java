import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class OnePlayerTest {

	@Test
	public void levelAimFirePopClearAndGameOver() {
		Phone.start();
		Phone.newGame();
		assertEquals(0, (int) Phone.get("level"));
		byte[][] grid = ((byte[][][]) Phone.get("Grid"))[0];
		byte[][] data = ((PPLLevel) Phone.get("pLevel")).getGrid(0);
		for (int row = 0; row < 13; row++) {
			for (int col = 0; col < 8; col++) {
				assertEquals(row < 11 && data[row][col] > 0, grid[row][col] > 0);
			}
		}

		int[] aim = Phone.get("AimAngle");
		Phone.key(Phone.LEFT);
		assertEquals(92, aim[0]);
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.RIGHT);
		assertEquals(88, aim[0]);
		Phone.key(Phone.LEFT);

		// straight up under two balls of colour 1: the ball sticks below them
		Phone.field(0, 2, new int[] {0, 3, 1}, new int[] {0, 4, 1});
		Phone.fire();
		assertEquals(2, grid[1][3]);
		int[] score = Phone.get("thisScore");
		assertEquals(0, score[0]);

		// the same with colour 1: three of a colour pop, the field is clear and level 2 starts
		Phone.field(0, 1, new int[] {0, 3, 1}, new int[] {0, 4, 1});
		Phone.fire();
		Phone.keyWhenWaiting(4);
		Phone.waitPlay();
		assertEquals(1, (int) Phone.get("level"));
		assertEquals(1, (int) Phone.get("levellist"));
		assertTrue(score[0] > 2 + 200);

		// the ceiling comes down onto the balls: game over, and the score goes into the top 10
		((int[]) Phone.get("NeedDown"))[0] = 10;
		Phone.keyWhenWaiting(5);
		Phone.waitState(11);
		assertTrue(Phone.current() instanceof TextBox);
		assertEquals(score[0], ((int[]) Phone.get("TopScore"))[0]);
	}
}
