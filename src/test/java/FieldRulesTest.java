/*
 * Checks the field rules by setting the kernel's static arrays and calling its methods with the
 * loop stopped: matching, dropping unattached balls, flight, ceiling drops and round or level
 * progress. players resets player 0's field and counters before each scenario. judge puts a ball
 * in the grid before asking the kernel about it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the field, called alone with the game loop stopped. */
public class FieldRulesTest {

	/**
	 * field is player 0's grid, fetched again by each players call. score and cleared alias the
	 * kernel's per-player thisScore and clrcount.
	 */
	private static byte[][] field;
	private static int[] score;
	private static int[] cleared;

	@BeforeClass
	public static void start() {
		Phone.start();
		Phone.stopLoop();
		score = Phone.get("thisScore");
		cleared = Phone.get("clrcount");
	}

	/** An empty field for player 0 with the given number of players, no scores and no drops. */
	private static void players(int count) {
		// gamestate 0 and the zeroed counters and fault flags keep one scenario from leaking into
		// the next. Phone.field also loads colour 5 as player 0's ball, which fly relies on.
		Phone.set("playercount", count);
		Phone.set("gamestate", (byte) 0);
		for (String name : new String[] {"thisScore", "clrcount", "cursline", "NeedDown"}) {
			java.util.Arrays.fill((int[]) Phone.get(name), 0);
		}
		java.util.Arrays.fill((boolean[]) Phone.get("fault"), false);
		Phone.field(0, 5);
		field = ((byte[][][]) Phone.get("Grid"))[0];
	}

	private static boolean judge(int col, int row, int colour) {
		// Judge works on a ball already in the grid, so the cell is filled before the call.
		field[row][col] = (byte) colour;
		return (Boolean) Phone.call("Judge", col, row, (byte) colour, 0);
	}

	@Test
	public void threeOfAColourPopWithEvenAndOddRowNeighbours() {
		players(1);
		// even row 2, column 3: its neighbours above and below are columns 2 and 3
		field[1][2] = 1;
		field[3][2] = 1;
		field[1][4] = 1;
		assertTrue(judge(3, 2, 1));
		assertEquals(0, field[1][2] + field[3][2] + field[2][3]);
		assertEquals(1, field[1][4]);
		// Each three-ball pop here adds 2 to the score, so it reads 2 now and 4 after the next
		// pop.
		assertEquals(2, score[0]);

		// odd row 1, column 3: its neighbours are columns 3 and 4
		field[0][4] = 2;
		field[2][4] = 2;
		field[0][2] = 2;
		assertTrue(judge(3, 1, 2));
		assertEquals(0, field[0][4] + field[2][4] + field[1][3]);
		assertEquals(2, field[0][2]);

		// two of a colour stay
		field[5][0] = 3;
		assertFalse(judge(1, 5, 3));
		assertEquals(3, field[5][0]);
		assertEquals(4, score[0]);

		// two players count the popped balls instead of scoring
		players(2);
		field[0][0] = 4;
		field[0][1] = 4;
		field[0][2] = 4;
		assertTrue(judge(3, 0, 4));
		// The four popped balls are the three set in row 0 plus the judged one at column 3.
		assertEquals(4, cleared[0]);
		assertEquals(0, score[0]);
	}

	@Test
	public void ballsNotHangingFromRowZeroDrop() {
		for (int players = 1; players <= 2; players++) {
			players(players);
			// The column-0 chain hangs from row 0 and stays. The pair in column 5 touches nothing
			// above and falls, and ballcount counts the three left. The two fallen balls go to the
			// score with one player and to clrcount with two.
			field[0][0] = 1;
			field[1][0] = 2;
			field[2][0] = 3;
			field[4][5] = 1;
			field[5][5] = 4;
			Phone.call("JudgeLink", 0);
			assertEquals(1 + 2 + 3, field[0][0] + field[1][0] + field[2][0]);
			assertEquals(0, field[4][5] + field[5][5]);
			assertEquals(3, ((int[]) Phone.get("ballcount"))[0]);
			assertEquals(players == 1 ? 2 : 0, score[0]);
			assertEquals(players == 1 ? 0 : 2, cleared[0]);
		}
	}

	/** Flies player 0's ball of colour 5 from (x, 125) at the angle until it sticks; returns its lowest and highest x. */
	private static int[] fly(int angle, int x) {
		// The ball starts at (x, 125) with movLength 0 and its direction from SinCos. userstate 1
		// marks it as flying, and MoveBall runs until that changes. The helper fails if 1000 steps
		// pass or if the flight ends in any state but 2.
		for (String name : new String[] {"startx", "prevx", "curX"}) {
			((int[]) Phone.get(name))[0] = x;
		}
		for (String name : new String[] {"starty", "prevy", "curY"}) {
			((int[]) Phone.get(name))[0] = 125;
		}
		((int[]) Phone.get("movLength"))[0] = 0;
		((long[]) Phone.get("cosval"))[0] = SinCos.cos(angle);
		((long[]) Phone.get("sinval"))[0] = SinCos.sin(angle);
		byte[] userstate = Phone.get("userstate");
		userstate[0] = 1;
		int[] curX = Phone.get("curX");
		int[] seen = {x, x};
		for (int step = 0; step < 1000 && userstate[0] == 1; step++) {
			Phone.call("MoveBall", 0);
			seen[0] = Math.min(seen[0], curX[0]);
			seen[1] = Math.max(seen[1], curX[0]);
		}
		assertEquals(2, userstate[0]);
		return seen;
	}

	@Test
	public void flightBouncesOffBothWallsAndSticksToTheRoof() {
		players(1);
		// At 150 from x=40 the ball heads left, bounces between x=5 and x=74, and sticks in row 0
		// with curY 5.
		assertTrue(java.util.Arrays.equals(new int[] {5, 74}, fly(150, 40)));
		int col = ((int[]) Phone.get("jx"))[0];
		assertEquals(0, ((int[]) Phone.get("jy"))[0]);
		assertEquals(5, field[0][col]);
		assertEquals(5, ((int[]) Phone.get("curY"))[0]);
	}

	@Test
	public void ballSticksOnTheSideItCameFrom() {
		// Under a ball at (0,3), a ball fired straight up from x=38 sticks at (1,3) and one from
		// x=32 sticks at (1,2).
		players(1);
		field[0][3] = 1;
		fly(90, 38);
		assertEquals(5, field[1][3]);
		players(1);
		field[0][3] = 1;
		fly(90, 32);
		assertEquals(5, field[1][2]);
	}

	private static int checkDown(int player) {
		return (Integer) Phone.call("checkDown", player);
	}

	@Test
	public void ceilingDropFailsAPlayerWhoseBallsReachTheLastRow() {
		players(1);
		int[] needDown = Phone.get("NeedDown");
		boolean[] fault = Phone.get("fault");
		// With NeedDown 0, checkDown returns 0. With NeedDown 1 the ceiling drops one row and
		// cursline becomes 1, but the ball in row 10 still fits, so it returns 1. The next drop
		// takes that ball past the last row, which returns -1, sets fault and sets gamestate 2.
		assertEquals(0, checkDown(0));
		field[10][0] = 1;
		needDown[0] = 1;
		assertEquals(1, checkDown(0));
		assertEquals(1, ((int[]) Phone.get("cursline"))[0]);
		assertFalse(fault[0]);
		needDown[0] = 1;
		assertEquals(-1, checkDown(0));
		assertTrue(fault[0]);
		assertEquals(2, (byte) Phone.get("gamestate"));

		// two players: the other one wins the round, unless it has failed already
		players(2);
		// A drop of three rows takes the ball in row 9 past the last row, and the round point goes
		// into thisScore[1].
		field[9][0] = 1;
		needDown[0] = 3;
		assertEquals(-1, checkDown(0));
		assertEquals(1, (byte) Phone.get("gamestate"));
		assertEquals(1, (int) Phone.get("winner"));
		assertEquals(1, score[1]);
		players(2);
		fault[1] = true;
		field[9][0] = 1;
		needDown[0] = 3;
		checkDown(0);
		assertEquals(2, (byte) Phone.get("gamestate"));

		// a drop of two rows past the last one fails the player too
		players(2);
		((int[]) Phone.get("cursline"))[0] = 11;
		field[0][0] = 1;
		needDown[0] = 2;
		assertEquals(-1, checkDown(0));
	}

	@Test
	public void matchEndsAfterItsRoundsUnlessTied() {
		players(2);
		// With gamecount 3, each GoNextLevel raises runcount. At 2-0 state 6 carries on, and at
		// 2-2 the tie carries on too. At 2-3 state 17 ends the match with winner 1.
		Phone.set("gamecount", 3);
		Phone.set("runcount", 1);
		score[0] = 2;
		Phone.call("GoNextLevel");
		assertEquals(6, PPKernel.state);

		score[1] = 2;
		Phone.call("GoNextLevel");
		assertEquals(6, PPKernel.state);
		assertEquals(3, (int) Phone.get("runcount"));

		score[1] = 3;
		Phone.call("GoNextLevel");
		assertEquals(17, PPKernel.state);
		assertEquals(1, (int) Phone.get("winner"));
	}

	@Test
	public void onePlayerGoesOnToTheNextLevelUntilTheLast() {
		players(1);
		// From the level PPLLevel gives after reset(73), one GoNextLevel reaches 74 in state 6.
		// The next finds no level left: level becomes -1 and state 18.
		PPLLevel.reset(73);
		Phone.set("level", PPLLevel.getNextLevel());
		Phone.call("GoNextLevel");
		assertEquals(74, (int) Phone.get("level"));
		assertEquals(6, PPKernel.state);
		Phone.call("GoNextLevel");
		assertEquals(-1, (int) Phone.get("level"));
		assertEquals(18, PPKernel.state);
	}
}
