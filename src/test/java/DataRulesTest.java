/*
 * Calls the kernel's routines directly by reflection: the top-10 table, the record stores, the
 * level decoder, sine and cosine, the server ranking parser and text wrapping. start runs one
 * emulator for the class and stops its game loop before any test. The name and score arrays are
 * the kernel's own static arrays, so each test fills them itself before use.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Top 10, records, levels, tables and text, called alone with the game loop stopped. */
public class DataRulesTest {

	/**
	 * These alias the kernel's TopName and TopScore arrays, so values written here are the ones
	 * the routines read and change.
	 */
	private static String[] names;
	private static int[] scores;

	@BeforeClass
	public static void start() {
		Phone.start();
		// The loop must stop first so the game thread leaves the kernel's statics alone while the
		// tests call its methods.
		Phone.stopLoop();
		names = Phone.get("TopName");
		scores = Phone.get("TopScore");
	}

	@Test
	public void newScoreGoesBelowEqualOnesAndNotIntoAFullTableOrAtZero() {
		// With 300, 200, 200, 100 in the table, a new 200 goes to index 3, after both existing
		// 200s, and each lower entry moves down one place.
		Arrays.fill(scores, 0);
		System.arraycopy(new int[] {300, 200, 200, 100}, 0, scores, 0, 4);
		Phone.call("CompareScore", 200L);
		assertEquals(3, (int) Phone.get("thisTurn"));
		assertArrayEquals(new int[] {300, 200, 200, 200, 100, 0}, Arrays.copyOf(scores, 6));
		// Entering the table leads to state 11 with a TextBox, the name prompt.
		assertEquals(11, PPKernel.state);
		Phone.waitFor(() -> Phone.current() instanceof TextBox);

		// A full table of 50s turns away another 50: the last slot keeps its old value and a Form
		// is shown instead.
		Arrays.fill(scores, 50);
		Phone.call("CompareScore", 50L);
		assertEquals(50, scores[9]);
		Phone.waitFor(() -> Phone.current() instanceof Form);

		// From state 5, a score of 0 goes to state 103.
		PPKernel.state = 5;
		Phone.call("CompareScore", 0L);
		assertEquals(103, PPKernel.state);
	}

	@Test
	public void topTenRecordsHoldScoreAndTenCharsOfName() throws Exception {
		Arrays.fill(scores, 0);
		scores[0] = 300;
		names[0] = "\u738bbcdefghijkl";
		Phone.call("SaveTopData");
		RecordStore top = RecordStore.openRecordStore("top10", false);
		byte[] first = top.getRecord(1);
		// 22 bytes come from two score bytes, high byte first (300 is 0x012C), followed by ten
		// chars of the name at two bytes each, low byte first, so the twelve-char name is cut to
		// ten. The unused second entry takes a one-byte record.
		assertEquals(22, first.length);
		assertArrayEquals(new byte[] {0x01, 0x2C, (byte) 0x8B, 0x73, 'b', 0}, Arrays.copyOf(first, 6));
		assertEquals(1, top.getRecordSize(2));
		top.closeRecordStore();

		names[0] = null;
		scores[0] = 0;
		Phone.call("LoadTopData");
		// Only the ten stored chars come back, and the empty slot reads back with the placeholder
		// name checked below.
		assertEquals("\u738bbcdefghij", names[0]);
		assertEquals(300, scores[0]);
		assertEquals("\u65e0", names[1]);
	}

	@Test
	public void paraRecordHoldsSwitchesKeysAndLevelAndZeroKeepsTheDefault() throws Exception {
		byte[] fire = Phone.get("GameKey_Fire");
		fire[0] = 0;
		fire[1] = '7';
		Phone.set("Snd", false);
		Phone.set("Vib", true);
		Phone.set("Lit", false);
		Phone.set("levellist", 12);
		Phone.call("savePara");
		RecordStore para = RecordStore.openRecordStore("para", false);
		byte[] record = para.getRecord(1);
		para.closeRecordStore();
		// Byte 0 holds the switches, and Vib alone gives 2. Key bytes follow, with fire[0] stored
		// as its 0 and fire[1] as '7'. levellist is at byte 9.
		assertArrayEquals(new byte[] {2, Phone.LEFT, Phone.RIGHT, 0, '4', '6', '7', 0, 0, 12, 0}, record);

		fire[0] = Phone.SELECT;
		fire[1] = '5';
		Phone.set("Vib", false);
		Phone.set("levellist", 0);
		// readPara restores '7' but skips the stored 0, so fire[0] keeps the SELECT set just
		// before.
		Phone.call("readPara");
		assertArrayEquals(new byte[] {Phone.SELECT, '7'}, fire);
		assertTrue((Boolean) Phone.get("Vib"));
		assertEquals(12, (int) Phone.get("levellist"));
	}

	@Test
	public void levelsDecodeTwoCellsPerByteIncludingColourEight() throws Exception {
		PPLLevel levels = Phone.get("pLevel");
		boolean eight = false;
		for (int file = 0; file < 3; file++) {
			byte[] data = new byte[1100];
			new DataInputStream(PPLLevel.class.getResourceAsStream("/level" + file + ".bin")).readFully(data);
			for (int level = 0; level < 25; level++) {
				byte[][] grid = levels.getGrid(file * 25 + level);
				int balls = 0;
				for (int row = 0; row < 11; row++) {
					for (int col = 0; col < 8; col++) {
						// Each level takes 44 bytes, which is 11 rows of 4 bytes. Each byte holds
						// two cells: the high nibble for the even column and the low nibble for
						// the odd one. Level n of file f is global level f*25+n.
						int b = data[level * 44 + row * 4 + col / 2];
						assertEquals(col % 2 == 0 ? (b >> 4) & 15 : b & 15, grid[row][col]);
						eight |= grid[row][col] == 8 && col % 2 == 0;
						balls += grid[row][col] > 0 ? 1 : 0;
					}
					// Odd rows never hold a ball in column 7.
					assertTrue(row % 2 == 0 || grid[row][7] == 0);
				}
				assertTrue(balls > 0);
			}
		}
		// At least one level has colour 8 in a high nibble. That byte is negative, so the & 15
		// after the shift is what yields 8.
		assertTrue(eight);
	}

	@Test
	public void sineAndCosineInAllFourQuadrants() {
		// Results are scaled by 131072. sin 30 is 0.5, giving 65536, and cos 30 is about 0.866,
		// giving 113512. -30 must give the same as 330.
		int[] angles = {30, 150, 210, 330, -30};
		int[] sines = {65536, 65536, -65536, -65536, -65536};
		int[] cosines = {113512, -113512, -113512, 113512, 113512};
		for (int i = 0; i < angles.length; i++) {
			assertEquals(sines[i], SinCos.sin(angles[i]));
			assertEquals(cosines[i], SinCos.cos(angles[i]));
		}
	}

	@Test
	public void serverRankingIsReadIntoLinesAndScores() {
		// Each of the five sections adds a heading line paired with an empty score. Ranked entries
		// become "rank.name", with '_' shown as a space and the score alongside. The last three
		// sections carry only a value, giving an empty line with that value as its score.
		Phone.invoke(NetScore.class, null, "getList", "%1>a_b<120?$*1>c<300?$^120<$&2<$(1<$");
		assertEquals(Arrays.asList("\u4eca\u65e5\u524d\u4e94\u540d:", "1.a b", "\u5386\u53f2\u524d\u4e94\u540d:", "1.c",
				"\u672c\u6b21\u4e0a\u4f20\u5f97\u5206:", "", "\u5386\u53f2\u6392\u540d:", "", "\u4eca\u65e5\u6392\u540d:", ""),
				PPKernel.InfoLines);
		assertEquals(Arrays.asList("", "120", "", "300", "", "120", "", "2", "", "1"), PPKernel.Score);
	}

	@Test
	public void textBreaksAtNewLinesAndAtTheWidth() {
		// Two newlines in a row give an empty line. The 40-char run, which has no break, is split
		// so that no line is wider than 30, and no char is lost.
		Phone.call("BuildInfo", "ab\n\ncd", 100);
		assertEquals(Arrays.asList("ab", "", "cd"), PPKernel.InfoLines);

		String text = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
		Phone.call("BuildInfo", text, 30);
		Font font = Font.getDefaultFont();
		StringBuilder joined = new StringBuilder();
		for (Object line : PPKernel.InfoLines) {
			assertTrue(font.stringWidth((String) line) <= 30);
			joined.append(line);
		}
		assertTrue(PPKernel.InfoLines.size() > 2);
		assertEquals(text, joined.toString());
	}
}
