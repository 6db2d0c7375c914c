/*
 * Plays a two-player match from the menu, checking that each player has a field image and keys of
 * its own. It ends three rounds by forcing ceiling drops, then follows the result screens back to
 * the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TwoPlayerTest {

	@Test
	public void bestOfThreeWithOwnKeysRoundsAndResult() {
		Phone.start();
		Phone.choose(1);
		Phone.choose(0);
		Phone.waitPlay();
		assertEquals(3, (int) Phone.get("gamecount"));
		Image[] fields = Phone.get("buffimg");
		assertNotNull(fields[0]);
		assertNotNull(fields[1]);

		int[] aim = Phone.get("AimAngle");
		// '4' turns player 2's aim to 92 and RIGHT turns player 1's to 88. '5' fires player 2's
		// ball while player 1's stays idle.
		Phone.key('4');
		assertEquals(90, aim[0]);
		assertEquals(92, aim[1]);
		Phone.key(Phone.RIGHT);
		assertEquals(88, aim[0]);
		assertEquals(92, aim[1]);
		byte[] userstate = Phone.get("userstate");
		Phone.key('5');
		assertEquals(0, userstate[0]);
		Phone.waitFor(() -> userstate[1] == 0);

		int[] rounds = Phone.get("thisScore");
		int[] needDown = Phone.get("NeedDown");
		// player 2's ceiling comes down onto its balls: player 1 wins the round
		needDown[1] = 10;
		Phone.keyWhenWaiting(4);
		assertEquals(1, rounds[0]);
		assertEquals(0, rounds[1]);
		Phone.waitPlay();
		// then player 1 loses one
		needDown[0] = 10;
		Phone.keyWhenWaiting(4);
		assertEquals(1, rounds[1]);
		Phone.waitPlay();
		needDown[1] = 10;
		Phone.keyWhenWaiting(4);

		// With rounds at 2-1, state 17 shows the result with winner 0 after runcount has reached
		// 3, and state 18 leads back to the menu.
		Phone.keyWhenWaiting(17);
		assertEquals(3, (int) Phone.get("runcount"));
		assertEquals(0, (int) Phone.get("winner"));
		Phone.keyWhenWaiting(18);
		Phone.waitState(20);
	}
}
