/*
 * Runs a bubble-shooting puzzle on a full-screen phone canvas for one or two players, who aim and
 * fire coloured balls into an offset grid where groups of three or more of one colour vanish. One
 * worker thread in run advances a state machine held in the static field state, then repaints and
 * spins until paint clears WaitPaint, then sleeps out the pass. Key callbacks only record presses
 * in curkey, moveCursor and oneCursor, which the loop consumes and clears. During play GameRun
 * moves each player through aiming, flight (MoveBall), matching (Judge) and dropping loose balls
 * (JudgeLink). Settings and a ten-entry score table persist in record stores.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Nearly every field is static and is shared by the worker thread, the paint callback and the key
 * callbacks. Per-player arrays are indexed by player 0 or 1.
 */
public class PPKernel extends FullCanvas implements Runnable, CommandListener {

	private static final byte MOBILETYPE = 0;

	/**
	 * The single Sound object. SoundPlay stops it before loading new tone data, so a new effect
	 * cuts off the one still playing.
	 */
	private static Sound melody;

	/**
	 * Raw key codes this handset reports for soft keys, arrows and special keys. GetUserKeyName
	 * turns them into labels, and defaultKey binds player one to the arrow codes.
	 */
	private static final byte DEVICE_LSK = -6;
	private static final byte DEVICE_RSK = -7;
	private static final byte DEVICE_UP = -1;
	private static final byte DEVICE_DOWN = -2;
	private static final byte DEVICE_LEFT = -3;
	private static final byte DEVICE_RIGHT = -4;
	private static final byte DEVICE_DIAL = -10;
	private static final byte DEVICE_PHONEBOOK = -50;
	private static final byte DEVICE_OK = -5;
	private static final byte DEVICE_CLEAR = -8;
	private static final byte DEVICE_HANG = 0;

	/**
	 * Key roles: KEY_MENU and KEY_CANCEL share the soft-key codes and KEY_MENU_OK is the centre
	 * key. The digit constants are character codes of keypad keys, which keyPressed also accepts
	 * for menu navigation.
	 */
	private static final byte KEY_MENU = -6;
	private static final byte KEY_MENU_OK = -5;
	private static final byte KEY_MENU_OK_1 = '5';
	private static final byte KEY_CANCEL = -7;
	private static final byte KEY_UP = '2';
	private static final byte KEY_DOWN = '8';
	private static final byte KEY_LEFT = '4';
	private static final byte KEY_RIGHT = '6';

	/**
	 * The logical screen is 176 by 208 pixels. GAME_LEFT and GAME_TOP centre it on the real
	 * canvas, and drawing is offset by them.
	 */
	private static final int GAME_WD = 176;
	private static final int GAME_HI = 208;
	/**
	 * Vertical offset of each ball field inside the logical screen.
	 */
	private static final int TOP_SPACE = 12;
	/**
	 * Horizontal offset of each player's field. The main menu rewrites entry 0: 48 centres an
	 * 80-pixel field alone ((176 - 80) / 2 = 48), and 3 puts it on the left beside player two's
	 * field at 93.
	 */
	private static int[] LEFT_SPACE = { 3, 3 + 88 + 2 };
	

	/**
	 * Ball geometry: diameter and column pitch 10, radius 5 (also the shift of odd rows), and row
	 * pitch 9, so rows overlap in a hexagonal packing.
	 */
	private static final int BALL_FULL_SIZE = 10;
	private static final int BALL_PART_SIZE = 8;
	private static final int BALL_HALF_SIZE = 5;
	private static final int BALL_PART2_SIZE = 9;
	/**
	 * Distance in pixels from the launcher to the outermost aim dot.
	 */
	private static final int AimLength = 36;
	/**
	 * Largest advance of a flying ball per frame. MoveBall tries 5, 4, 3, 2 and 1 pixels and keeps
	 * the farthest candidate that touches nothing.
	 */
	private static final int MOVESTEP = 5;

	/**
	 * Aim rotation in degrees per step, growing the longer a direction key is held: 2 while
	 * loopcount is 0 to 2, 4 up to 5, 6 up to 11 and 10 beyond.
	 */
	private static final int ARCSTEP = 2;
	private static final int ARCSTEP2 = 4;
	
	private static final int ARCSTEP3 = 6;
	private static final int ARCSTEP4 = 10;

	/**
	 * Number of text lines the result box height INFO_HI is sized for.
	 */
	private static final int felicitateLines = 3;






	/**
	 * Labels of the settings menu. When painted, the second one gets an on/off word for the sound
	 * flag appended.
	 */
	private static final String[] SetupStr = { "\u6309\u952e\u8bbe\u7f6e",
			"\u97f3\u6548: " };

	// Tone data of the sound being played
	private static byte[] SoundData;

	/**
	 * Loads an image resource from the application archive. On failure it prints a note and
	 * returns null, so callers get a null image rather than an exception.
	 */
	public static Image LoadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			System.out.println("img error");
		}
		return null;
	}

	private static void setLight() {
	}

	private static void Vibrate() {
	}

	/**
	 * Creates the shared Sound object once during initialisation. SoundPlay later replaces its
	 * data with init before each play.
	 */
	private void initSound() {


		melody = new Sound(0, 1L);


	}

	/**
	 * Plays one short tone sequence if sound is enabled. Levels used by the game are 0 at game
	 * start, 2 when a player fails, 3 when a ball sticks, 4 when a group clears and 6 when a field
	 * is emptied. A level with no case keeps the previous SoundData and plays it again. Any
	 * exception from the device is caught and ignored.
	 */
	private static void SoundPlay(int level) {
		if (!Snd) {
			return;
		}

		// Stop first, so that init can replace the data of a sound that may still be playing.
		melody.stop();

		try {
			switch (level) {
			case 0:
				
				SoundData = new byte[] { (byte) 2, (byte) 74, (byte) 58,
						(byte) 64, (byte) 4, (byte) 0, (byte) 31, (byte) 20,
						(byte) -125, (byte) 16, (byte) 43, (byte) 67,

						(byte) 16, (byte) 49, (byte) 66, (byte) -76,
						(byte) 49, (byte) 3, (byte) 20, (byte) 43,
						(byte) 67, (byte) 20, (byte) 53, (byte) 67,

						(byte) 116, (byte) 53, (byte) 67, (byte) 17,
						(byte) 0, };
				break;
				
			case 2:
				SoundData = new byte[] { (byte) 2, (byte) 74, (byte) 58,
						(byte) 64, (byte) 4, (byte) 0, (byte) 13, (byte) 26,
						(byte) -126, (byte) -48, (byte) 43, (byte) 2,

						(byte) 112, (byte) 34, (byte) -48, (byte) 0, };
				break;
			case 3:
				SoundData = new byte[] { (byte) 2, (byte) 74, (byte) 58,
						(byte) 64, (byte) 4, (byte) 0, (byte) 7, (byte) 32,
						(byte) -126, (byte) 44, (byte) 0, };
				break;
			case 4:
				SoundData = new byte[] { (byte) 2, (byte) 74, (byte) 58,
						(byte) 64, (byte) 4, (byte) 0, (byte) 11, (byte) 24,
						(byte) -126, (byte) 52, (byte) 43, (byte) 67,
						(byte) 20, (byte) 0, };
				break;
			case 5:
				SoundData = new byte[0];
				break;
			case 6:
				SoundData = new byte[] {(byte)2,  (byte)74,  (byte)58,
					  (byte)64,  (byte)4,  (byte)0,  (byte)43,  (byte)26,
					  (byte)-125,  (byte)-112,  (byte)73,  (byte)26,
					  (byte)32,  (byte)-27,  (byte)18,  (byte)70,  (byte)-124,
					  (byte)-24,  (byte)86,  (byte)-124,  (byte)-24,
					  (byte)86,  (byte)-123,  (byte)-88,  (byte)98,
					  (byte)-123,  (byte)-88,  (byte)98,  (byte)-118,
					  (byte)35,  (byte)2,  (byte)48,  (byte)34,  (byte)-64 ,
					  (byte)0, };
				break;
			default:
				break;
			}
			// FORMAT_TONE tells the Nokia Sound API that the bytes are a tone sequence; play(1)
			// plays it once.
			melody.init(SoundData, Sound.FORMAT_TONE);
			melody.play(1);
		} catch (Exception e) {
		}
	}

	/**
	 * FONT_SYS is used by the score lists, FONT_SMALL by the in-game numbers, and FONT_SCROLLSTR
	 * by the text wrapped during start-up.
	 */
	private static final Font FONT_SYS = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private static final Font FONT_SMALL = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final Font FONT_SMALL_BOLD = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static final Font FONT_SCROLLSTR = Font.getFont(
			Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Device default font. Its height, FontSize, sizes the menus, the result box and the list
	 * rows.
	 */
	private static Font DefaultFont;

	private static final int ANCHOR_TOPLEFT = Graphics.TOP | Graphics.LEFT;
	private static final int ANCHOR_TOPCENTER = Graphics.TOP | Graphics.HCENTER;
	private static final int ANCHOR_TOPRIGHT = Graphics.TOP | Graphics.RIGHT;

	/**
	 * Screen position of the logical 176 by 208 area, computed in the constructor from the canvas
	 * size.
	 */
	private static int GAME_LEFT;
	private static int GAME_TOP;

	private static int xoffset;				//main offset in paint
	private static int yoffset;

	/**
	 * Size of one player's field and of its off-screen buffer, 80 by 132 pixels.
	 */
	private static int GAREA_WD;
	private static int GAREA_HI;			// 11 * 12
	/**
	 * Size of the framed result box drawn over the frozen field on the finish and game-over
	 * screens.
	 */
	private static int INFO_WD;
	private static int INFO_HI;


	/**
	 * Size of the background tile. Screens tile it (width + 21) / 22 by (height + 21) / 22 times,
	 * which is 8 by 10 tiles for a 176 by 208 canvas.
	 */
	private static final int BACK_WD = 22;
	private static final int BACK_HI = 22;
	/**
	 * Grid size: 13 rows, with 8 cells in even rows and 7 in odd rows, which are shifted right by
	 * half a ball.
	 */
	public static final int X_COUNT = 8;
	public static final int Y_COUNT = 13;

	/**
	 * Milliseconds of play between ceiling drops. The main menu sets it to 30000 for one player
	 * and 45000 for two.
	 */
	private static int DownSpeed = 30000;

	/**
	 * Frame time in milliseconds while playing.
	 */
	private static final int GAMESPEED = 50;

	private static final int SYS_BACK_COLOR = 0x050B00;
	private static final int SYS_TITLEBK_COLOR = 0x24AA;
	private static final int SYS_TITLEFNT_COLOR = 0xFFFFEE;
	private static final int MENU_SELBK_COLOR = 0x2492FF;
	private static final int MENU_SHADOW_COLOR = 0x555555;
	private static final int SCROLL_LINE_COLOR = 0xBBBBBB;
	private static final int SCROLL_BAR_COLOR = 0x2492FF;
	private static final int GAME_BACK_COLOR = 0x896EFF;
	private static final int LIST_HINT_COLOR = 0xFFAAF8;

	/**
	 * The owning MIDlet. Its destroyApp is called to quit.
	 */
	private static PPTang pMain;
	private static Random rand;
	/**
	 * The main menu has five entries. Paint draws the images menu0 to menu4 for it, and SelectMenu
	 * acts on indices 0 to 4.
	 */
	private static final String[] MainStr = {
			"\u5355\u4eba\u6e38\u620f",
			"\u53cc\u4eba\u6e38\u620f",
			"\u6392\u884c&\u8bf4\u660e",
			"\u73af\u5883\u8bbe\u7f6e",
			"\u9000\u51fa\u6e38\u620f" };
	private static final String[] InfoStr = {
		"\u6392\u884c\u699c",
		"\u6e38\u620f\u8bf4\u660e"
	};	

	private static final String[] InStr = {
			"\u8fd4\u56de\u6e38\u620f",
			"\u6e38\u620f\u8bf4\u660e",
			"\u73af\u5883\u8bbe\u7f6e",
			"\u653e\u5f03\u6e38\u620f" };
	
	private static final String[] GameStr = {"\u65b0\u6e38\u620f", "\u9009\u5173"};	
	
	
	/**
	 * Match lengths for two players. SelectMenu maps them to 3, 5, 7 and 9 rounds.
	 */
	private static final String[] SRGameStr = {"\u4e09\u5c40\u5236", "\u4e94\u5c40\u5236", "\u4e03\u5c40\u5236", "\u4e5d\u5c40\u5236"};


	
	
	/**
	 * Trophy messages shown on the trophy screen, state 18.
	 */
	private static final String[] LevelStr = {"\u5802\u4e3b\uff01\u6211\u4eec\u7518\u62dc\u4e0b\u98ce\uff01",
		"\u54c7\uff01\u4f60\u771f\u884c\u5440\uff0c\u4e0d\u6127\u662f\u795e\u7ae5\uff01",
		"\u54c8\u54c8\uff01\u597d\u5389\u5bb3\u5440\u3002\u606d\u559c\u4e86\uff01"	
	};
	
	
	
	private static String[] ListStr;

	/**
	 * Wrapped text lines built by BuildInfo. The help, key-prompt and trophy screens show them.
	 */
	public static Vector InfoLines;
	public static Vector Score;

	/**
	 * Index of the first visible line in a scrolled list, or of the first line of the current page
	 * on the trophy screen.
	 */
	private static int infoTop;

	/**
	 * Menu box size derived from the font: five rows of FontSize + 5 pixels plus 4 high, and seven
	 * font heights plus 8 wide.
	 */
	private static int MENU_HI;
	private static int MENU_WD;
	private static int MenuTop;
	private static int MenuLeft;
	/**
	 * Selected entry and entry count of the current menu. SelectMenu wraps the selection between 0
	 * and maxmenu - 1.
	 */
	private static int menusel;
	private static int maxmenu;
	private static int FontSize;
	/**
	 * Screen state driven by run. oldstate remembers the previous pass, so a state can tell its
	 * first pass from later ones.
	 */
	public static byte state;
	public static byte oldstate;
	/**
	 * 0 while playing, 1 when the round or stage is won, 2 when the game is lost. GameRun turns 1
	 * and 2 into screen states 4 and 5.
	 */
	private static byte gamestate;
	private static byte oldgamestate;

	/**
	 * Per-player turn phase: 0 aiming, 1 ball in flight, 2 ball just stuck, 4 drop loose balls, 5
	 * load the next ball.
	 */
	private static byte[] userstate;
	/**
	 * Centre of the current ball, in field coordinates.
	 */
	private static int[] curX;
	private static int[] curY;
	/**
	 * moveCursor holds the direction of a key still held down. oneCursor holds one press not yet
	 * used, so a quick tap moves once even if the key is released before the next frame.
	 */
	private static byte[] moveCursor;
	private static byte[] oneCursor;
	private static int playercount;
	private static int winner;
	/**
	 * Rounds in a two-player match; runcount counts the rounds played.
	 */
	private static int gamecount;
	private static int runcount;
	/**
	 * 1 after a new stage (redraw both fields), 2 after returning from a menu (copy the buffers
	 * again), 0 otherwise.
	 */
	private static int needDrawAll;
	private static boolean needDrawInfoBar;
	/**
	 * Per-player field redraw mode, read by DrawGame and DrawField. 1 repaints the whole buffer
	 * and 2 adds the ball at dx/dy to it; both then copy the buffer whole. 5 copies the whole
	 * buffer, 6 copies only the old aim area, and 7 copies only the old ball square.
	 */
	private static int[] needDrawMap;
	private static int[] needDrawBall;
	private static boolean[] needDrawAim;
	private static boolean[] needDrawNext;
	private static boolean[] needDrawFault;
	/**
	 * stop is set while the canvas is hidden and ends the worker loop. act_stop records that the
	 * loop has ended, so showNotify may start a new thread.
	 */
	private static boolean stop;
	private static boolean act_stop;
	/**
	 * Set before a repaint and cleared at the end of paint. The worker spins on it so that each
	 * frame is drawn before the next step changes shared state.
	 */
	private static volatile boolean WaitPaint;
	private static boolean Snd;
	private static boolean Vib;
	private static boolean Lit;
	private static boolean Gaming;

	/**
	 * Set by result screens. keyPressed then swallows the next key, using it only to clear this
	 * flag.
	 */
	private static boolean wait_key;

	/**
	 * Target duration of the current loop pass in milliseconds.
	 */
	private static int waitTime;
	/**
	 * Toggles on every pass while a key is held, so a held key repeats on every second pass.
	 */
	private static int keyLoopCount;
	private static int[] curkey;
	/**
	 * Offsets of the four aim dots from the launcher. oax and oay keep the previous outermost dot,
	 * so that its area can be erased.
	 */
	private static int[][] ax;
	private static int[][] ay;
	private static int[] oax;
	private static int[] oay;
	/**
	 * Grid cell where the last ball stuck. dx and dy name the cell that DrawField mode 2 paints.
	 */
	private static int[] jx;
	private static int[] jy;
	private static int[] oldx;
	private static int[] oldy;
	private static int[] dx;
	private static int[] dy;
	/**
	 * Portrait index per player: 0 normal, 1 after failing, 2 after clearing or winning. headloop
	 * counts the milliseconds spent in pose 2, and GameRun resets the pose after 600.
	 */
	private static int[] headno;
	private static long[] headloop;
	/**
	 * Ceiling drops waiting to be applied at the next aiming frame.
	 */
	private static int[] NeedDown;
	/**
	 * Count of stages cleared in one-player; every tenth one shows a trophy.
	 */
	private static int[] pass;
	private static boolean[] fault;
	/**
	 * Start time of the current loop pass.
	 */
	private static long timeMillis;
	private static long tmpTime;
	/**
	 * Loop counters shared by many methods, including paint.
	 */
	private static int idx;
	private static int row;

	private static int scan;
	private static int tmpint;
	private static int tmpint2;
	private static int sx;
	private static int sy;
	private static int tx;
	private static int ty;
	private static int calcx;
	private static int calcy;
	/**
	 * Centre and cell of the grid ball that the flying ball touched.
	 */
	private static int gridx, gridy, gridi, gridj;
	/**
	 * Fixed-point sine and cosine of the current aim angle from SinCos. They are copied into
	 * sinval and cosval when the ball is fired.
	 */
	private static long[] tempsin;
	private static long[] tempcos;
	private static Image imgTitle;
	private static Image imgMenuBack;
	private static Image[] imgMainMenu;
	private static Image imgSelBar;
	private static Image imgArrow;
	private static Image imgGameBack;
	private static Image imgInfoBar;
	private static Image imgAim;
	private static Image[] imgBoy;
	private static Image[] imgGirl;
	private static Image imgBack;
	private static Image imgBack2;
	private static Image imgWin;
	/**
	 * Images for colours 1 to 8, indexed by colour minus 1.
	 */
	private static Image[] ballimg;
	/**
	 * Off-screen image of each player's field and its Graphics. The grid is drawn here and then
	 * copied to the screen.
	 */
	private static Image[] buffimg;
	private static Graphics[] mg;
	/**
	 * castTime counts milliseconds since the last ceiling drop; gameTime counts them since the
	 * stage started.
	 */
	private static long castTime;
	private static long gameTime;
	private static int percent;
	/**
	 * Ten-entry score table, best first. An empty slot has score 0.
	 */
	private static String[] TopName;
	private static int[] TopScore;

	private static TextBox TopText;
	private static List JumpList;
	private static Command CmdOK;
	/**
	 * Slot of the newest table entry, which the list highlights, or -1 when there is none.
	 */
	private static int thisTurn;

	private static PPLLevel pLevel;
	/**
	 * Distinct colours present in each field, ballcount[p] of them. New balls are drawn only from
	 * this list.
	 */
	private static byte[][] ball;
	/**
	 * Colour of each cell per player, 0 for empty. SameGrid holds marks made by the match and link
	 * searches.
	 */
	private static byte[][][] Grid;
	private static byte[][][] SameGrid;
	/**
	 * level is the current level index. levellist is the highest one-player level reached, which
	 * the level list offers.
	 */
	private static int level;
	private static int levellist;
	private static int[] loopcount;
	private static int downcount;
	/**
	 * Aim in degrees, 90 being straight up, kept between 2 and 178.
	 */
	private static int[] AimAngle;
	/**
	 * Launcher position in the field: basex 40 and basey 132 - 5 - 2 = 125.
	 */
	private static int basex;
	private static int basey;
	/**
	 * A flight is computed from a start point plus a travelled length, movLength. A wall bounce
	 * moves the start point and resets the length to 0.
	 */
	private static int[] startx;
	private static int[] starty;
	private static int[] movLength;
	private static int[] prevx;
	private static int[] prevy;

	/**
	 * Size of the group found by Judge, including the placed ball.
	 */
	private static int samecount;

	/**
	 * Rows the ceiling has moved down. The grid is drawn 9 pixels lower for each row.
	 */
	private static int[] cursline;
	/**
	 * curball is the ball in the launcher; nextball is the preview.
	 */
	private static byte[] curball;
	private static byte[] nextball;

	private static long[] sinval;
	private static long[] cosval;

	/**
	 * Horizontal direction after the current step, reflected at a wall.
	 */
	private static long tcos;
	/**
	 * touch is set if any candidate step touched a ball; thistouch says whether the candidate
	 * being checked does.
	 */
	private static boolean touch;
	private static boolean thistouch;

	private static int[] ballcount;
	private static int[] clrindex;
	/**
	 * Points in one-player, or rounds won in two-player.
	 */
	private static int[] thisScore;
	
	/**
	 * Two-player count of removed balls not yet turned into ceiling drops for the opponent.
	 */
	private static int[] clrcount;
	/**
	 * Removed balls needed per ceiling drop sent to the opponent.
	 */
	private static final int HIT_COUNT=9;
	
	private static int strUpCount;

	private static int maxloop;
	private static int txtColor;

	// Key

	private static byte[] GameKey_Left;
	/**
	 * GameKey_Left, GameKey_Right and GameKey_Fire hold each player's key codes for aiming left,
	 * aiming right and firing. They are saved in the para record.
	 */
	private static byte[] GameKey_Right;
	private static byte[] GameKey_Fire;
	private static List KeyList;
	private static Command CmdCancel;

	/**
	 * The current worker thread. run exits when this field no longer refers to it, which stop()
	 * causes by clearing it.
	 */
	private Thread thread;

	/**
	 * Labels of the six key bindings, in the order of the KeyList entries and of para bytes 1 to
	 * 6.
	 */
	private static final String[] SetName = { "\u73a9\u5bb61\u5de6",
			"\u73a9\u5bb61\u53f3", "\u73a9\u5bb61\u53d1\u5c04",
			"\u73a9\u5bb62\u5de6", "\u73a9\u5bb62\u53f3",
			"\u73a9\u5bb62\u53d1\u5c04" };

	/**
	 * Computes the layout from the canvas size and the font, loads the first screen images, shows
	 * the canvas and starts the worker. The per-player arrays are allocated later, in state 1 of
	 * run.
	 */
	public PPKernel(PPTang pMain) {
		// here set the game variables and structure

		this.pMain = pMain;
		// Half of how far the canvas exceeds 128 pixels in each direction. Paint adds these
		// offsets to the title image position.
		xoffset = (getWidth() - 128) >> 1;
		yoffset = (getHeight() - 128) >> 1;
		GAME_LEFT = (getWidth() - GAME_WD) >> 1;
		GAME_TOP = (getHeight() - GAME_HI) >> 1;
		thread = null;
		DefaultFont = Font.getDefaultFont();
		FontSize = DefaultFont.getHeight();
		// With a 14-pixel font, MENU_HI = 19 * 5 + 4 = 99 and MENU_WD = 14 * 7 + 8 = 106.
		MENU_HI = (FontSize + 5) * 5 + 4;
		MENU_WD = FontSize * 7 + 8;
		MenuTop = (GAME_HI - MENU_HI) >> 1;
		MenuLeft = (GAME_WD - MENU_WD) >> 1;
		GAREA_WD = 80;
		GAREA_HI = 132;

		INFO_WD = FontSize * 7 + 10;
		INFO_HI = (FontSize + 3) * felicitateLines + 10;

		state = 0;
		oldstate = -1;
		gamestate = 0;
		oldgamestate = 0;
		WaitPaint = false;
		wait_key = false;
		try {
			imgTitle = LoadImage("/title.png");
			imgBack = LoadImage("/sback1.png");
		} catch (Exception ex) {
		}
		// run paints only while isShown is true, so the canvas is made current before the thread
		// starts.
		PPTang.disp.setCurrent(this);
		stop = false;
		act_stop = true;

		// Same start path as showNotify: a thread is created only when act_stop says that none is
		// running.
		if (act_stop) {
			act_stop = false;
			thread = new Thread(this);
			thread.start();
		}

	}

	private static void Exit() {
		pMain.destroyApp(true);
	}

	/**
	 * Wraps the help text into InfoLines at the default width and switches to the scrolling text
	 * screen, state 8, starting at its top.
	 */
	private static void ShowHelp() {
		String tmp = "\u6ce1\u6ce1\u5802\n"
				+ "\n"
				+ "[\u6e38\u620f\u63cf\u8ff0]\n"
				+ "\u672c\u4ea7\u54c1\u662f\u8fd0\u884c\u4e8e\u624b\u673aKJAVA\u5e73\u53f0\u4e00\u6b3e\u76ca\u667a\u7c7b\u6e38\u620f,\u628a\u8857\u673a\u4e0a\u7684\u7ecf\u5178\u6e38\u620f\u300a\u6ce1\u6ce1\u9f99\u300b\u642c\u5230\u4e86\u624b\u673a\u4e0a\uff0c\u8ba9\u73a9\u5bb6\u5728\u624b\u638c\u4e0a\u5c31\u80fd\u8fdb\u884c\u8da3\u5473\u6a2a\u751f\u5374\u53c8\u4f24\u900f\u8111\u7b4b\u7684\u6ce1\u6ce1\u4e4b\u65c5\u3002\u6e38\u620f\u8bbe\u5b9a\u7684\u5173\u5361\u591a\u8fbe30\u4e2a\uff0c\u5e76\u8bbe\u7acb\u4e86\u5404\u79cd\u5956\u676f\u6765\u7b49\u5f85\u73a9\u5bb6\u7684\u6311\u6218\u3002\u5c24\u5176\u6e38\u620f\u8fd8\u652f\u6301\u53cc\u4eba\u540c\u65f6\u6e38\u620f\uff0c\u66f4\u6210\u500d\u5730\u589e\u6dfb\u4e86\u6e38\u620f\u7684\u4e50\u8da3\uff01\n"
				+ "\n"
				+ "[\u6e38\u620f\u89c4\u5219]\n"
				+ "\u7784\u51c6\u53d1\u5c04\u6ce1\u6ce1\uff0c\u4e09\u4e2a\u4ee5\u4e0a\u76f8\u540c\u989c\u8272\u7684\u6ce1\u6ce1\u78b0\u5230\u4e00\u8d77\u5c31\u4f1a\u6d88\u53bb\uff0c\u6d88\u5b8c\u5c31\u8fc7\u5173\u3002\u80dc\u5229\u7a81\u7834\u4e00\u5b9a\u5173\u5361\u540e\u8fd8\u4f1a\u5f97\u5230\u5956\u676f\u5956\u52b1\u3002\u6e38\u620f\u53ef\u8fdb\u884c\u53cc\u4eba\u6a21\u5f0f\uff0c\u5728\u53cc\u4eba\u6a21\u5f0f\u4e0b\u5219\u662f\u6bd4\u8c01\u6d88\u5f97\u66f4\u5feb\uff0c\u6d88\u5f97\u591a\u7684\u4e00\u65b9\u8fd8\u7ed9\u53e6\u4e00\u65b9\u589e\u52a0\u538b\u529b\u3002\n"
				+ "\n"
				+ "[\u64cd\u4f5c\u65b9\u6cd5]\n"
				+ "\u83dc\u5355\u64cd\u4f5c:\n"
				+ "  \u65b9\u5411--\u5bfc\u822a\u952e,2,4,6,8;\n"
				+ "  \u9009\u62e9--\u5de6\u8f6f\u952e,5;\n"
				+ "  \u8fd4\u56de--\u53f3\u8f6f\u952e;\n" + "\u6e38\u620f\u64cd\u4f5c:\n"
				+ "  \u53ef\u81ea\u5b9a\u4e49;\n" + "\n" + "[\u5ba2\u670d\u4fe1\u606f]\n"
				+ "\u5ba2\u670d\u7535\u8bdd:\n" + "  12345678\n" + "E-mail:\n"
				+ "  support@mail.example\n";

		BuildInfo(tmp);



		state = 8;
		infoTop = 0;
	}

	/**
	 * Draws colour t (1 to 8) centred on (x, y). A value of 0 means no ball and draws nothing.
	 */
	private static void DrawBall(Graphics g, int x, int y, int t) {
		if (t > 0) {
			g.drawImage(ballimg[t - 1], x - BALL_HALF_SIZE, y - BALL_HALF_SIZE,
				   		Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Draws the four aim dots at the launcher plus (ax, -ay), because screen y grows downward. The
	 * dot image is shifted one pixel to centre it.
	 */
	private static void DrawAim(Graphics g, int p) {
		tx = GAME_LEFT + LEFT_SPACE[p] + basex;
		for (idx = 0; idx < 4; idx++)
			g.drawImage(imgAim, tx + ax[p][idx] - 1, GAME_TOP + TOP_SPACE
					+ basey - ay[p][idx] - 1, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Updates the off-screen field of player p according to needDrawMap[p]. Other modes leave the
	 * buffer unchanged.
	 */
	private static void DrawField(Graphics g, int p) {
		if ((p != 0) && (p != 1)) {
			return;
		}

		// Cell (row, col) has its top-left corner at x = 10 * col, plus 5 on odd rows, and y = 9 *
		// (row + cursline).
		ty = BALL_PART2_SIZE*cursline[p];
		sy = ty;
		if (needDrawMap[p] == 1) {
			// The game background is drawn shifted by the field position, so the buffer matches
			// the screen behind the field.
			g.drawImage(imgGameBack, -LEFT_SPACE[p], -TOP_SPACE,
					Graphics.LEFT | Graphics.TOP);
			// Once the ceiling has dropped, a 3-pixel bar with a coloured line marks it just above
			// the first row.
			if (cursline[p] > 0) {
				g.fillRect(0, sy - 3, GAREA_WD, 3);
				g.setColor(0xFDB326);
				g.drawLine(0, sy - 2, GAREA_WD, sy - 2);
				g.setColor(0x0);
			}

			// Only rows that still fit above the bottom are drawn; with cursline 2 that is rows 0
			// to 10.
			for (row = 0; row < Y_COUNT - cursline[p]; row++) {
				if ((row & 1) == 0) {
					tx = 0;
					tmpint = X_COUNT;
				} else {
					tx = BALL_HALF_SIZE;
					tmpint = X_COUNT - 1;
				}
				for (idx = 0; idx < tmpint; idx++) {
					if (Grid[p][row][idx] > 0) {
						g.drawImage(ballimg[Grid[p][row][idx] - 1], tx, ty,
								Graphics.LEFT | Graphics.TOP);
					}
					tx += BALL_FULL_SIZE;
				}
				ty += BALL_PART2_SIZE;
			}
			return;
		} else if (needDrawMap[p] == 2) {
			// Mode 2 paints just the stuck ball. Judge stored its colour in SameGrid at that cell
			// before searching.
			ty = BALL_PART2_SIZE*(dy[p]+cursline[p]);
			tx = dx[p]*BALL_FULL_SIZE;
			if ((dy[p] & 1) == 1) {
				tx += BALL_HALF_SIZE;
			}
			tmpint = SameGrid[p][dy[p]][dx[p]];
			if ((tmpint > 8) || (tmpint < 1)) {
				System.out.println("samegrid error: " + tmpint);
			}
			g.drawImage(ballimg[tmpint - 1], tx, ty, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Clearing thread makes run's loop condition fail on its next pass.
	 */
	public void stop() {
		thread = null;
	}

	/**
	 * Worker loop: each pass runs one step of the current state, repaints, and sleeps so that the
	 * pass lasts waitTime milliseconds. It ends when stop is set or thread is replaced; any
	 * Throwable is printed and also ends it.
	 */
	public void run() {
		try {
			Thread t = Thread.currentThread();

			while (t == thread) {
				if (stop) {
					act_stop = true;
					break;
				}

				// Marks the start of the pass for the sleep calculation at the bottom.
				timeMillis = System.currentTimeMillis();
				switch (state) {
				case 0: // START SCREEN
					// The first pass only shows the title; the next pass moves on to
					// initialisation.
					if (oldstate != 0) {
						oldstate = 0;
					} else {
						state = 1;
						percent = 0;
					}
					waitTime = 1;
					break;
				case 1: // INITIALIZE
					// The per-player arrays get two slots whatever the player count.
					thisTurn = -1;
					AimAngle = new int[2];
					oneCursor = new byte[2];
					moveCursor = new byte[2];
					loopcount = new int[2];

					ballcount = new int[2];

					needDrawMap = new int[2];
					needDrawBall = new int[2];
					needDrawAim = new boolean[2];
					needDrawNext = new boolean[2];
					needDrawFault = new boolean[2];
					userstate = new byte[2];
					startx = new int[2];
					starty = new int[2];
					sinval = new long[2];
					cosval = new long[2];

					tempsin = new long[2];
					tempcos = new long[2];
					curX = new int[2];
					curY = new int[2];
					oldx = new int[2];
					oldy = new int[2];
					dx = new int[2];
					dy = new int[2];
					jx = new int[2];
					jy = new int[2];
					prevx = new int[2];
					prevy = new int[2];
					curball = new byte[2];
					nextball = new byte[2];

					clrindex = new int[2];

					movLength = new int[2];
					headno = new int[2];
					headloop = new long[2];
					NeedDown = new int[2];
					cursline = new int[2];
					pass = new int[2];
					fault = new boolean[2];
					thisScore = new int[2];
					clrcount = new int[2];
					curkey = new int[2];
					GameKey_Left = new byte[2];
					GameKey_Right = new byte[2];
					GameKey_Fire = new byte[2];

					ball = new byte[2][8];

					Grid = new byte[2][Y_COUNT][X_COUNT];
					SameGrid = new byte[2][Y_COUNT][X_COUNT];

					ax = new int[2][4];
					ay = new int[2][4];
					oax = new int[2];
					oay = new int[2];


					curkey[0] = 0;
					curkey[1] = 0;

					// basex and basey place the launcher at the bottom centre of the 80 by 132
					// field.
					pLevel = new PPLLevel();
					basex = GAREA_WD >> 1;
					basey = GAREA_HI - BALL_HALF_SIZE
							- (BALL_HALF_SIZE >> 1);
					TopName = new String[10];
					TopScore = new int[10];
					MenuTop = (GAME_HI - MENU_HI) >> 1;
					MenuLeft = (GAME_WD - MENU_WD) >> 1;
					menusel = 0;
					maxmenu = MainStr.length;
					ListStr = new String[3];
					rand = new Random((new Date()).getTime());

					CmdOK = new Command("\u786e\u5b9a", Command.OK, 1);

					CmdCancel = new Command("\u8fd4\u56de", Command.BACK, 1);

					DrawProgress(10);
					JumpList = new List("\u9009\u5173", List.IMPLICIT);
					KeyList = new List("\u6e38\u620f\u6309\u952e\u8bbe\u7f6e",
							List.IMPLICIT);
					KeyList.addCommand(CmdCancel);
					// defaultKey must run before readPara, which overwrites only the bindings
					// stored as non-zero.
					defaultKey();

					initSound();
					DrawProgress(15);
					LoadTopData();
					DrawProgress(30);
					// These defaults stay in effect when readPara cannot read the para record.
					Lit = true;
					Vib = true;
					Snd = true;
					levellist = 0;
					readPara();
					DrawProgress(45);
					BuildInfo("null", 84, FONT_SCROLLSTR);
					infoTop = 0;
					txtColor = 0;
					DrawProgress(60);
					loadRes();
					System.gc();

					DrawProgress(100);
					imgTitle = LoadImage("/title.png");
					oldstate = 1;
					strUpCount = 48 - 96;
					maxloop = (InfoLines.size() + 1) * FONT_SCROLLSTR.getHeight();
					// State 100 leads to the menu on the next pass. wait_key makes the first key
					// press there only clear the flag.
					wait_key = true;
					state = 100;
					waitTime = 1;
					break;
				case 2: // GO MENU
					oldstate = 2;
					waitTime = 1;
					state = 3;
					break;
				case 3: // MENU DELAY
					waitTime = 50;
					state = 20;
					maxmenu = MainStr.length;
					menusel = 0;
					waitTime = 1;
					oldstate = 3;
					break;
				// Result screens poll every 200 ms. The first pass arms wait_key, and once a key
				// clears it, the outcome decides the next screen.
				case 4: // FINISH STAGE
				case 5: // GAME OVER
				case 17: // MATCH RESULT
					waitTime = 200;
					if (oldstate != state) {
						wait_key = true;
						oldstate = state;
					} else {
						if (!wait_key) {
							waitTime = 1;
							// Game over: with one player the score goes to the table check; with
							// two players (both failed) play moves to the next round.
							if (state == 5) {
								if (playercount == 1) {

									state = 103;
									Gaming = false;
									CompareScore(thisScore[0]);
									break;
								}
								GoNextLevel();
							} else if (state == 17) {

								String strtmp = null;
								
								// Match trophy by the winner's rounds won: 6 or more, 4 or more,
								// or 2 or more. Fewer goes straight back to the menu.
								if (thisScore[winner]>=6) {
									imgWin = LoadImage("/win0.png");
									strtmp = LevelStr[0];
								
								}
								else if (thisScore[winner]>=4) {
									imgWin = LoadImage("/win1.png");
									strtmp = LevelStr[1];
								}
								else if (thisScore[winner]>=2){
									imgWin = LoadImage("/win2.png");
									strtmp = LevelStr[2];
								}
								
								
								if (strtmp!=null) {
									BuildInfo(strtmp,80);							
									infoTop=0;
									state=18;
									
								}
								
								else {
									ReleaseGameData();
									LoadMenuData();
									state = 103;
									Gaming = false;
								}
							} else {
								// Stage cleared in one-player. Every tenth stage shows a trophy
								// first: stage 10 and stage 20 have their own image and text, and
								// 30, 40 and later share a third.
								if (playercount == 1) {
									pass[0]++;
									if (pass[0]% 10==0) {
										String strtmp=null;										
										if (pass[0]==10) {
											imgWin = LoadImage("/win2.png");
											strtmp=LevelStr[0];
										}
										else if (pass[0]==20) {
											imgWin = LoadImage("/win1.png");
											strtmp=LevelStr[1];
										}
										else {
											imgWin = LoadImage("/win0.png");
											strtmp=LevelStr[2];
										}
										
										BuildInfo(strtmp,80);
										infoTop=0;
										state=18;
									}
									else
										GoNextLevel();
								} else {
									GoNextLevel();
								}
							}
						}
					}
					break;
				// State 6 follows the start of a game, the next stage or round, and a confirmed
				// top-ten name.
				case 6: // NEW GAME
					if (Gaming) {
						// Stage setup, then a pause of 1 second on the level banner (state 10,
						// then 40).
						newGame();
						waitTime = 1000;
						state = 10;
					} else {
						// After name entry: save the table and open it scrolled so that the new
						// entry at thisTurn is on screen.
						SaveTopData();
						state = 9;
						infoTop = thisTurn;
						// Visible rows of the table. If all 10 fit, the list starts at 0;
						// otherwise it starts at the new entry but no later than 10 minus the
						// visible rows.
						tmpint = ((GAME_HI - (FontSize + 3)) / (FontSize + 1));
						if (tmpint > 10) {
							infoTop = 0;
						} else if (infoTop > 10 - tmpint) {
							infoTop = 10 - tmpint;
						}

						curkey[0] = 0;
						curkey[1] = 0;
					}
					oldstate = 6;
					break;
				case 8: // HELP
				case 9: // TOP 10
				case 60: // NET TOP LIST
					// Scrolling screens poll every 120 ms. Any key stored in curkey[0] (soft keys,
					// OK or 5) leaves them.
					waitTime = 120;
					oldstate = state;
					if (curkey[0] != 0) {
						curkey[0] = 0;
						waitTime = 1;
						// Leaving the top-10 list: a pending one-player score is handed to UpScore
						// and cleared; otherwise return to the menu.
						if (state == 9) {
							thisTurn = -1;
							if (playercount == 1 && thisScore[0] > 0) {
								UpScore(thisScore[0]);
								thisScore[0] = 0;
							} else {
								state = 2;
							}
						} else {
							if (Gaming) {
								state = 40;
								needDrawAll = 2;
							} else {
								ReleaseGameData();
								LoadMenuData();
								state = 103;
							}
						}
						break;
					}
					// A tap moves once at once; a held key repeats every second pass, that is
					// every 240 ms here.
					tmpint = 0;
					if (oneCursor[0] != 0) {
						tmpint = oneCursor[0];
						oneCursor[0] = 0;
						keyLoopCount = 0;
					} else if (moveCursor[0] != 0) {
						keyLoopCount++;
						keyLoopCount &= 1;
						if (keyLoopCount == 0) {
							tmpint = moveCursor[0];
						}
					}

					// Line count: 10 table rows, or the number of wrapped text lines.
					if (state == 9) {
						tmpint2 = 10;
					} else {
						tmpint2 = InfoLines.size();
					}

					if (tmpint < 0) {
						infoTop--;
						if (infoTop < 0) {
							infoTop = 0;
						}

					} else if (tmpint > 0) {
						// Scroll down only when the list is longer than one page, and clamp the
						// top so the last page stays full. With 30 lines and 11 visible rows, the
						// top stops at 19.
						if (tmpint2 > (GAME_HI - (FontSize + 17))
								/ (FontSize + 1)) {
							infoTop++;
							if (infoTop > (tmpint2 - (GAME_HI - (FontSize + 17))
									/ (FontSize + 1)))
								infoTop = (byte) (tmpint2 - (GAME_HI - (FontSize + 17))
										/ (FontSize + 1));
						}

					}
					break;
				// Resets both players' turn phase and the play phase before the running state
				// starts.
				case 10: // PRELOAD
					state = 40;
					gamestate = 0;
					userstate[0] = 0;
					userstate[1] = 0;
					oldstate = 10;
					break;
				case 11: // TOP 10 INPUT
					// While the name TextBox is shown the loop only idles; painting is skipped for
					// this state below.
					waitTime = 120;
					oldstate = 11;
					break;
				// The trophy text pages three lines at a time, one page per key. After the last
				// page the game continues, ends, or returns to the menu.
				case 18: // LEVEL WIN
					waitTime = 220;
					if (oldstate != 18) {
						oldstate = 18;
						wait_key = true;
					} else {
						if (!wait_key) {
							if (infoTop + 3 >= InfoLines.size()) {
								if (level < 0) { // PLAY TO END
									state = 103;
									Gaming = false;
									CompareScore(thisScore[0]);
								} else {
									if (playercount == 1)
										GoNextLevel();
									else {
										ReleaseGameData();
										LoadMenuData();
										state = 103;
										Gaming = false;
									}
								}
							} else {
								infoTop += 3;
								wait_key = true;
							}
						}
					}
					break;
				case 20: // Main Menu
				case 21: // In game menu
				case 22: // Game Menu
				case 23: // Game Setup
				case 24: // HELP MENU
				case 25: // SHUANGREN MENU
					// Menu steps hold the canvas lock. keyPressed is synchronized on it too, so
					// curkey cannot change in the middle of a step.
					waitTime = 120;
					synchronized (this) {
						SelectMenu();
					}
					break;
				case 40: // RUNNING
					// One GameRun frame, then the timers advance by the frame length. Extra time
					// from a slow pass is added at the bottom of the loop.
					oldstate = 40;
					GameRun(); // Run
					castTime += waitTime;
					gameTime += waitTime;
					// headloop counts only while the happy portrait, pose 2, is shown.
					if (headno[0] == 2)
						headloop[0] += waitTime;
					if (headno[1] == 2)
						headloop[1] += waitTime;
					break;

				case 51: // KEY SETUP INPUT
					waitTime = 120;
					// Key capture: the first pass ignores whatever curkey holds. After that, any
					// key except KEY_MENU is bound to the selected KeyList entry, written into the
					// list, and saved when the setup menu is left.
					if ((oldstate == 51) && (curkey[0] != KEY_MENU)
							&& (curkey[0] != 0)) {
						KeyList.set(KeyList.getSelectedIndex(),
								SetName[KeyList.getSelectedIndex()]
										+ ": "
										+ GetUserKeyName(curkey[0]), null);

						switch (KeyList.getSelectedIndex()) {
						case 0:
							GameKey_Left[0] = (byte) curkey[0];
							break;
						case 1:
							GameKey_Right[0] = (byte) curkey[0];
							break;
						case 2:
							GameKey_Fire[0] = (byte) curkey[0];
							break;
						case 3:
							GameKey_Left[1] = (byte) curkey[0];
							break;
						case 4:
							GameKey_Right[1] = (byte) curkey[0];
							break;
						case 5:
							GameKey_Fire[1] = (byte) curkey[0];
							break;
						}
						PPTang.disp.setCurrent(KeyList);
						KeyList.setCommandListener(this);
						// State 50 has no step of its own; the loop idles while the key list is on
						// screen.
						state = 50;
					}
					curkey[0] = 0;
					oldstate = 51;
					break;
				// Network score list: the first pass starts the request, and later passes poll for
				// the result.
				case 61:
					waitTime = 1;
					if (oldstate != 61) {
						oldstate = 61;
						infoTop = 0;

						NetScore nsc = new NetScore();
						nsc.GoList();

					} else {
						NetScore.GetResult();
					}
					break;
				// Connection-failure screen: state 63 waits for a key, then returns to the menu.
				case 62:
					oldstate = 62;
					waitTime = 130;
					wait_key = true;
					state = 63;
					break;
				case 63:
					waitTime = 100;
					if (!wait_key) {
						waitTime = 1;
						ReleaseGameData();
						LoadMenuData();
						state = 2;
					}
					break;
				case 64:
					waitTime = 100;
					if (oldstate != 64) {
						infoTop = 0;
						NetScore.GoUpload();

						oldstate = 64;
					} else {

						NetScore.GetResult();
					}
					break;
				// States 100, 102 and 103 are transitions that lead back to the menu.
				case 100:
					state = 2;
					break;
				case 101:
					waitTime = 1;
					if (oldstate != 101) {
						oldstate = 101;
						NetScore.GoDown();
					} else {
						NetScore.GetDNResult();
					}
					break;
				case 102:
					state = 2;
					break;


				case 103:
					state = 2;
					break;
				default:
					break;
				}

				// No repaint while the name TextBox (state 11) is up or the canvas is hidden.
				// Otherwise the frame is drawn and the loop waits until paint clears WaitPaint.
				if ((state != 11) && (isShown())) {
					WaitPaint = true;
					repaint();
					serviceRepaints();
					while (WaitPaint) {
					}
				}

				// Sleep for the rest of waitTime. If a playing pass overran, the excess still
				// counts toward the ceiling timer, the stage time and the portrait timer: an 80 ms
				// pass with waitTime 50 adds 30 ms more.
				tmpTime = System.currentTimeMillis() - timeMillis;
				if (tmpTime < waitTime) {
					try {
						Thread.sleep(waitTime - tmpTime);
					} catch (Exception e) {
					}
				} else {
					if (state == 40) {
						castTime += (tmpTime - waitTime);
						gameTime += (tmpTime - waitTime);
						if (headno[0] == 2)
							headloop[0] += tmpTime - waitTime;
						if (headno[1] == 2)
							headloop[1] += tmpTime - waitTime;
					}
				}
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * One 50 ms frame of play for each player, switching state to a menu or result screen when
	 * needed. Both curkey slots are cleared at the end, so an unused press does not carry into the
	 * next frame; the early return after a failed ceiling drop skips that clearing.
	 */
	private static void GameRun() {
		waitTime = GAMESPEED;
		switch (gamestate) {
		case 0: // PLAYING
			oldgamestate = 0;
			// Every DownSpeed milliseconds, both players get one pending ceiling drop.
			if (castTime > DownSpeed) {
				NeedDown[0]++;
				NeedDown[1]++;
				castTime = 0;
			}

			// Either player's menu key opens the in-game menu and ends the frame.
			if ((curkey[0] == KEY_MENU) || (curkey[1] == KEY_MENU)) {
				state = 21;
				maxmenu = InStr.length;
				menusel = 0;
				waitTime = 1;
				break;
			}

			for (int p = 0; p < playercount; p++) {
				if (fault[p]) {
					continue;
				}

				// Stop serving players once one of them has ended the round in this frame.
				if (gamestate != 0) {
					break;
				}

				// The happy portrait reverts after 600 ms.
				if (headloop[p] > 600) {
					headno[p] = 0;
					headloop[p] = 0;
					needDrawInfoBar = true;
				}

				switch (userstate[p]) {
				case 0:
					// Pending drops are applied only in an aiming frame, so a ball in flight never
					// sees the ceiling move.
					tmpint = checkDown(p);
					if (tmpint != 0) {
						if (tmpint < 0) { // GAMEOVER & possible change
							// GameRun
							return;
						}
						needDrawMap[p] = 1;
						needDrawBall[p] = 1;
						// need draw aim
						needDrawAim[p] = true;
					}

					// Fire: the ball starts at the launcher with the current aim direction. The
					// old aim dots are remembered so that mode 6 can erase them.
					if (curkey[p] == GameKey_Fire[p]) { // FIRE!
						startx[p] = basex;
						starty[p] = basey;
						prevx[p] = basex;
						prevy[p] = basey;
						movLength[p] = 0;
						cosval[p] = tempcos[p];
						sinval[p] = tempsin[p];
						oax[p] = ax[p][0];
						oay[p] = ay[p][0];
						userstate[p] = 1;
						// The narrow aim repaint is requested only if no other field repaint is
						// pending.
						if (needDrawMap[p] == 0) {
							needDrawMap[p] = 6;
						}
						needDrawBall[p] = 1;

					} else {
						tmpint = 0;
						if (oneCursor[p] != 0) {
							tmpint = oneCursor[p];
							oneCursor[p] = 0;
							keyLoopCount = 0;
						} else if (moveCursor[p] != 0) {
							keyLoopCount++;
							keyLoopCount &= 1;
							if (keyLoopCount == 0) {
								tmpint = moveCursor[p];
							}
						}

						// Left (-1) turns the aim anticlockwise by raising the angle, and right
						// lowers it. For example, the fourth step of a held key has loopcount 3
						// and so moves 4 degrees.
						if (tmpint == -1 || tmpint == 1) { // move cursor
							if (loopcount[p] > 11) {
								tx = ARCSTEP4;
							} else if (loopcount[p] > 5) {
								tx = ARCSTEP3;
							} else if (loopcount[p] > 2) {
								tx = ARCSTEP2;
							} else {
								tx = ARCSTEP;
							}
							if (tmpint < 0) {
								AimAngle[p] += tx;
								if (AimAngle[p] > (180 - 2)) {
									AimAngle[p] = 180 - 2;
								}
							} else {
								AimAngle[p] -= tx;
								if (AimAngle[p] < 2) {
									AimAngle[p] = 2;
								}
							}
							tempsin[p] = SinCos.sin(AimAngle[p]);
							tempcos[p] = SinCos.cos(AimAngle[p]);

							// clear aim info
							oax[p] = ax[p][0];
							oay[p] = ay[p][0];

							// Dot idx lies at (5 - idx) / 5 of AimLength along the aim, which is
							// 36, 28.8, 21.6 and 14.4 pixels before truncation. The shift by 17
							// scales the SinCos values back to pixels.
							for (idx = 0; idx < 4; idx++) {
								ax[p][idx] = (int) ((tempcos[p] * AimLength
										* (5 - idx)) >> 17)
										/ 5;
								ay[p][idx] = (int) ((tempsin[p] * AimLength
										* (5 - idx)) >> 17)
										/ 5;
							}
							if (needDrawMap[p] == 0) {
								needDrawMap[p] = 6;
							}
							needDrawBall[p] = 1;
							needDrawAim[p] = true;
							loopcount[p]++;

						}

					}
					break;
				case 1: // Ball move
					MoveBall(p);
					break;
				case 2:
					// The ball has stuck; look for a group of three or more at its cell.
					thistouch = Judge(jx[p], jy[p], curball[p], p);
					dx[p] = jx[p];
					dy[p] = jy[p];
					needDrawMap[p] = 2;
					// No group formed and the ball sits in the lowest visible row, so that player
					// fails. With one player the game ends; with two, the opponent wins the round.
					if ((!thistouch) && (jy[p] == (Y_COUNT - cursline[p] - 1))) {
						fault[p] = true;
						needDrawFault[p] = true;
						headno[p] = 1;
						needDrawInfoBar = true;
						if (playercount == 1) {
							gamestate = 2;
							Vibrate();
							SoundPlay(2);
						} else {
							winner = ((p + 1) & 1);
							thisScore[winner]+=1;
							headno[winner] = 2;
							Vibrate();
							SoundPlay(2);
							gamestate = 1;
						}
					} else {
						// A cleared group goes on to the loose-ball check (4); otherwise play goes
						// straight to the next ball (5).
						if (thistouch) {
							userstate[p] = 4;
							headloop[p] = 0;
							headno[p] = 2;
							needDrawInfoBar = true;
							needDrawMap[p] = 1;
						} else {
							userstate[p] = 5;
						}

					}
					break;
				case 4:
					JudgeLink(p);

					// In two-player, every 9 removed balls add a ceiling drop to the opponent. For
					// example, 20 removed give 2 drops and leave 2 counted.
					if (clrcount[p] >= HIT_COUNT) {
						NeedDown[(p + 1) & 1] += (clrcount[p]/HIT_COUNT);
						clrcount[p] = clrcount[p] % HIT_COUNT;
					}

					userstate[p] = 5;
					needDrawMap[p] = 1;

					break;

				
				case 5:
					// No colours left means the field is empty. In one-player the bonus is 300
					// minus the elapsed seconds, at least 1, so 75 s gives 225; in two-player the
					// round is won.
					if (ballcount[p] <= 0) {
						winner = p;
						if (playercount == 1) {
							tmpint = 300 - (int) (gameTime / 1000);
							if (tmpint <= 0) {
								tmpint = 1;
							}
							thisScore[winner] += tmpint;
						} else {
							thisScore[winner]+=1;

							headno[(winner + 1) & 1] = 1;
						}
						needDrawInfoBar = true;
						SoundPlay(6);
						gamestate = 1;
					} else {

						// Otherwise the next ball is loaded at the launcher and aiming resumes.
						GoNextBall(p);
						curX[p] = basex;
						curY[p] = basey;
						oldx[p] = basex;
						oldy[p] = basey;
						userstate[p] = 0;
						needDrawBall[p] = 1;
						// need draw aim
						needDrawAim[p] = true;
						needDrawNext[p] = true;

					}
					break;
				default:
					break;
				}
			}
			break;
		case 1: // FINISH STAGE
			oldgamestate = 1;
			state = 4; // FINISH STAGE screen
			break;
		case 2: // GAME OVER
			oldgamestate = 2;
			state = 5; // GAME OVER screen
			break;
		default:
			break;
		}

		curkey[0] = 0; // Clear key...
		curkey[1] = 0;
	}

	/**
	 * Handles one key for the current menu. The right soft key goes back, direction keys move the
	 * selection, and the left soft key, OK or 5 choose the selected entry; both key slots are
	 * cleared afterwards.
	 */
	private void SelectMenu() {
		oldstate = state;
		if (curkey[0] == KEY_CANCEL) {
			switch (state) {
			case 20: // Main Menu
				state = 2;
				break;
			case 21: // In game Menu
				state = 40;
				needDrawAll = 2;

				break;
			case 22: // Game Menu
				// Settings are saved when this menu is left.
				savePara();
				state = 20;
				menusel = 0;
				maxmenu = MainStr.length;
				break;
			case 23: // Game Setup
				// The setup menu returns to whichever menu opened it, in-game or main.
				savePara();
				if (Gaming) {
					maxmenu = InStr.length;
					state = 21;
				} else {
					maxmenu = MainStr.length;
					state = 20;
				}
				menusel = 0;
				break;
			case 24: // HELP
				
				state = 20;
				maxmenu = MainStr.length;
				menusel = 0;
				break;
			case 25: // SHUANGREN MENU
				state = 20;
				maxmenu = MainStr.length;
				menusel = 0;
				break;
				
			}
		} else if (curkey[0] != KEY_MENU && curkey[0] != KEY_MENU_OK
				&& curkey[0] != KEY_MENU_OK_1) {
			// move the selection
			tmpint = 0;
			if (oneCursor[0] != 0) {
				tmpint = oneCursor[0];
				oneCursor[0] = 0;
				keyLoopCount = 0;
			} else if (moveCursor[0] != 0) {
				keyLoopCount++;
				keyLoopCount &= 1;
				if (keyLoopCount == 0) {
					tmpint = moveCursor[0];
				}
			}
			// Any negative direction (up or left) moves up, wrapping from the first entry to the
			// last; positive directions wrap from the last entry to the first.
			if (tmpint < 0) {
				menusel--;
				if (menusel < 0) {
					menusel = maxmenu - 1;
				}
			} else if (tmpint > 0) {
				menusel++;
				if (menusel >= maxmenu) {
					menusel = 0;
				}
			}
		} else {
				switch (state) {
				case 20: // Main Menu
					switch (menusel) {
					case 0: // Single player
						playercount = 1;
						// One player: the faster ceiling and a centred field.
						DownSpeed = 30000;
						LEFT_SPACE[0] = 48;
						maxmenu = GameStr.length;
						state = 22;
						menusel = 0;
						break;
					case 1: // Two players

						playercount = 2;
						// Two players: a slower ceiling and the first field at x 3.
						DownSpeed = 45000;
						LEFT_SPACE[0] = 3;
						maxmenu = SRGameStr.length;
						state = 25;
						menusel = 0;
						break;
					case 2: // HELP
						maxmenu = InfoStr.length;
						state = 24;
						menusel = 0;
						break;
					case 3: // SETUP
						maxmenu = SetupStr.length;
						state = 23;
						menusel = 0;
						break;
					case 4: // QUIT
						pMain.destroyApp(true);
						break;
					default:
						break;
					}
					break;
				case 21: // In game Menu
					switch (menusel) {
					case 0: // continue play
						state = 40;
						needDrawAll = 2;
						break;
					case 1: // HELP
						ShowHelp();
						break;
					case 2: // SETUP
						maxmenu = SetupStr.length;
						menusel = 0;
						state = 23;
						break;
					case 3: // QUIT
						Gaming = false;
						ReleaseGameData();
						LoadMenuData();
						// Quitting also zeroes the scores, so no score is left pending for the
						// table screen.
						thisScore[0] = 0;
						thisScore[1] = 0;
						state = 103;
						break;
					default:
						break;
					}
					break;
				case 22: // Game Menu
					switch (menusel) {
					case 0: // Start Play
						// Frees the menu images before loading the game images, zeroes scores and
						// stage counts, resets the level sequence at 0 and takes the next level
						// from it.
						Gaming = true;
						ReleaseMenuData();
						LoadGameData();
						thisScore[0] = 0;
						thisScore[1] = 0;
						pass[0] = 0;
						pass[1] = 0;
						PPLLevel.reset(0);
						level = PPLLevel.getNextLevel();
						SoundPlay(0);
						state = 6;
						break;
					case 1: // choose level
						ChooseLevel();
						break;
					default:
						break;
					}
					break;
					
				case 23: // Game Setup
					switch (menusel) {
					case 0: // Key Setup
					
						// Rebuilds the key list from the current bindings, deleting the old
						// entries from the end.
						for (idx=KeyList.size();idx>0;idx--)
							KeyList.delete(idx-1);
						
						KeyList.append(SetName[0]
							+ ": "
							+ GetUserKeyName(GameKey_Left[0]), null);
						KeyList.append(SetName[1]
							+ ": "
							+ GetUserKeyName(GameKey_Right[0]), null);
						KeyList.append(SetName[2]
							+ ": "
							+ GetUserKeyName(GameKey_Fire[0]), null);
						KeyList.append(SetName[3]
							+ ": "
							+ GetUserKeyName(GameKey_Left[1]), null);
						KeyList.append(SetName[4]
							+ ": "
							+ GetUserKeyName(GameKey_Right[1]), null);
						KeyList.append(SetName[5]
							+ ": "
							+ GetUserKeyName(GameKey_Fire[1]), null);


							// State 50 idles while the list is on screen; commandAction picks up
							// the choice.
							KeyList.setCommandListener(this);
							PPTang.disp.setCurrent(KeyList);
							state = 50;
							break;
					case 1: // Sound
						Snd = !Snd;
						break;
					case 2: // Download
						state = 101;
						DownResource();
						break;
					case 3: // NetScoreDelete
						NetScore.InitResRecord();
						state = 102;
						break;
					case 4: // Light
						Lit = !Lit;
						setLight();
						break;
					case 5: // Vibrate
						Vib = !Vib;
						break;
					default:
						break;
					}
					break;
					
				case 24: // HELP
					switch(menusel) {
					case 0: // TopList
						infoTop = 0;
						state = 9;
						break;
					case 1: // Info
						ShowHelp();
						break;
					}
					break;
				case 25: // SHUANGREN MENU
					switch(menusel) {
					case 0: // best of 3
						gamecount = 3;
						break;
					case 1: // best of 5
						gamecount = 5;
						break;
					case 2: // best of 7
						gamecount = 7;
						break;
					case 3: // best of 9
						gamecount = 9;
						break;
					}
					// A match starts like a one-player game, but from a random level and with the
					// round count at 0.
					Gaming = true;
					ReleaseMenuData();
					LoadGameData();
					thisScore[0] = 0;
					thisScore[1] = 0;
					pass[0] = 0;
					pass[1] = 0;
					runcount=0;
				
					// Math.abs makes the random number non-negative before the modulo by the level
					// count.
					tmpint = Math.abs(rand.nextInt())
					% PPLLevel.getLevelCount();
					PPLLevel.reset(tmpint);
					level = PPLLevel.getNextLevel();
					SoundPlay(0);
					state = 6;
					break;
				}
		}

		curkey[0] = 0;
		curkey[1] = 0;
	}

	/**
	 * Moves a flying ball by up to MOVESTEP pixels along its line from (startx, starty). It
	 * reflects the ball at the side walls and sticks it to the ceiling or next to the first grid
	 * ball it would touch.
	 */
	private static void MoveBall(int p) {
		gridx = 0;
		gridy = 0;
		gridi = 0;
		gridj = 0;
		calcx = 0;
		calcy = 0;
		tmpint = 0;
		touch = false;
		oldx[p] = curX[p];
		oldy[p] = curY[p];

		// The longest step is tried first, and the first candidate that touches nothing is taken.
		// Each touching candidate records the ball it hit in gridx, gridy, gridi and gridj.
		for (scan = MOVESTEP; scan > 0; scan--) {
			tmpint = movLength[p] + scan;
			// The offsets along the line scale the travelled length by cos and sin. Screen y grows
			// downward, so the vertical offset is subtracted.
			tx = (int) ((cosval[p] * tmpint) >> 17);
			ty = (int) ((sinval[p] * tmpint) >> 17);
			sx = startx[p];
			sy = starty[p];
			tcos = cosval[p];
			thistouch = false;
			// A candidate that rounds to the same point as the previous one is not checked again.
			if ((calcx != (startx[p] + tx)) || (calcy != (starty[p] - ty))) {
				calcx = startx[p] + tx;
				calcy = starty[p] - ty;
				// check with roof
				if (calcy < (BALL_HALF_SIZE + BALL_PART2_SIZE * cursline[p])) {
					// Reaching the ceiling snaps the ball into row 0 at column x / 10; for
					// example, x 37 gives column 3.
					SoundPlay(3);
					tmpint2 = calcx / BALL_FULL_SIZE; 
					Grid[p][0][tmpint2] = curball[p];
					jx[p] = tmpint2;
					jy[p] = 0;
					curY[p] = BALL_PART2_SIZE * cursline[p] + BALL_HALF_SIZE;
					curX[p] = tmpint2 * BALL_FULL_SIZE + BALL_HALF_SIZE;
					userstate[p] = 2;
					needDrawMap[p] = 7;
					needDrawBall[p] = 1;
					return;
				}
				// check with wall
				if (calcx < BALL_HALF_SIZE) {
					// Side walls are at x 5 and 74. The ball is clamped, its line restarts there
					// with length 0, and its horizontal direction is made to point back inward.
					calcx = BALL_HALF_SIZE;
					sx = calcx;
					sy = calcy;
					tmpint = 0;
					if (cosval[p] < 0) {
						tcos = -cosval[p];
					}
					tx = 0;
					ty = 0;
				} else {
					if (calcx > 74) {
						calcx = 74;
						sx = calcx;
						sy = calcy;
						tmpint = 0;
						if (cosval[p] > 0) {
							tcos = -cosval[p];
						}
						tx = 0;
						ty = 0;
					}
				}

				// check with gridded ball
				int thisln = (calcy - BALL_HALF_SIZE - BALL_PART2_SIZE
						* cursline[p])
						/ BALL_PART2_SIZE;
				// Row and column estimate under the ball. Only the neighbourhood of three rows
				// around it is searched.
				int thist;
				if ((thisln & 1) == 0) {
					thist = (calcx - BALL_HALF_SIZE) / BALL_FULL_SIZE;
				} else
					thist = (calcx - BALL_FULL_SIZE) / BALL_FULL_SIZE;

				for (row = thisln - 1; row < thisln + 2; row++) {
					if (row < 0) {
						continue;
					} else if (row >= Y_COUNT) {
						break;
					}

					int tp;

					// On the ball's own row the search starts one column further left, so each row
					// covers three columns. Odd rows stop at 7 cells.
					if (row == thisln) {
						tp = thist - 1;
					} else {
						tp = thist;
					}

					for (idx = tp; idx < tp + 3; idx++) {
						if (idx < 0) {
							continue;
						} else if (idx >= X_COUNT
								|| (((row & 1) == 1) && (idx >= (X_COUNT - 1)))) {
							break;
						}

						if (Grid[p][row][idx] > 0) {
							int ftx;
							if ((row & 1) == 0) {
								ftx = BALL_HALF_SIZE;
							} else
								ftx = BALL_FULL_SIZE;

							ftx += BALL_FULL_SIZE * idx;
							int fty = BALL_HALF_SIZE + BALL_PART2_SIZE
									* (row + cursline[p]) + 1;

							int txx = Math.abs(calcx - ftx);
							int tyy = Math.abs(calcy - fty);
							// Contact means the centres are within one diameter: dx squared plus
							// dy squared is at most 100. The box test first rejects balls that are
							// far away.
							if ((txx <= BALL_FULL_SIZE) && (tyy <= BALL_FULL_SIZE)
									&& ((long)txx * txx + (long)tyy * tyy <= BALL_FULL_SIZE * BALL_FULL_SIZE)) {
								gridx = ftx;
								gridy = fty;
								gridi = idx;
								gridj = row;
								thistouch = true;
								touch = true;
								break;
							}

						}
					}
					if (thistouch) {
						break;
					}
				}

				// A free candidate ends the search.
				if (!thistouch) {
					break;
				}
				// end check gridded ball
			}
		}

		// sx and sy differ from the old start point only after a wall bounce.
		startx[p] = sx;
		starty[p] = sy;

		if (thistouch) {
			tx = prevx[p] - startx[p];
			ty = starty[p] - prevy[p];

		} else {
			prevx[p] = startx[p] + tx;
			prevy[p] = starty[p] - ty;
		}

		// Snap into the free cell next to the touched ball, choosing the side from the offset.
		// 0.57735 is tan 30 degrees, so an offset steeper than 30 degrees below picks the row
		// below and a flatter one picks the cell beside. For example, offset (4, 8) gives 800000
		// >= 230940, so the row below. If the chosen cell is taken, the other one is used.
		if (touch) { // FIX TO GRID
			if ((calcx - gridx) >= 1) {
				if ((calcy - gridy) >= 1) { // check if 60
					if (((calcy - gridy) * 100000) >= (57735 * (calcx - gridx))) {
						ty = (gridj + 1);
						// The lower-right neighbour of an odd-row cell has the next column index
						// in the even row below; for an even-row cell it keeps the same index.
						if ((ty & 1) == 0) {
							tx = gridi + 1;
						} else
							tx = gridi;
						if (Grid[p][ty][tx] > 0) {
							ty = gridj;
							tx = gridi + 1;
						}
					} else {
						ty = gridj;
						tx = gridi + 1;
						if (Grid[p][ty][tx] > 0) {
							ty = (gridj + 1);
							if ((ty & 1) == 0) {
								tx = gridi + 1;
							} else
								tx = gridi;

						}
					}
				} else {
					if (((calcy - gridy) * 100000) < (-57735 * (calcx - gridx))) {
						ty = (gridj - 1);
						if ((ty & 1) == 0) {
							tx = gridi + 1;
						} else
							tx = gridi;
						if (Grid[p][ty][tx] > 0) {
							ty = gridj;
							tx = gridi + 1;
						}
					} else {
						ty = gridj;
						tx = gridi + 1;
						if (Grid[p][ty][tx] > 0) {
							ty = (gridj - 1);
							if ((ty & 1) == 0) {
								tx = gridi + 1;
							} else
								tx = gridi;

						}
					}
				}

			} else {
				// Ball not to the right of the touched centre: the mirror image of the cases
				// above, taking left neighbours and clamping the column at 0.
				if ((calcy - gridy) >= 1) { // check if 120
					if (((calcy - gridy) * 100000) >= (-57735 * (calcx - gridx))) {
						ty = (gridj + 1);
						if ((ty & 1) == 0) {
							tx = gridi;
						} else
							tx = gridi - 1;
						if (tx < 0) {
							tx = 0;
						}
						if (Grid[p][ty][tx] > 0) {
							ty = gridj;
							tx = gridi - 1;
							if (tx < 0) {
								tx = 0;
							}
						}
					} else {
						ty = gridj;
						tx = gridi - 1;
						if (tx < 0) {
							tx = 0;
						}
						if (Grid[p][ty][tx] > 0) {
							ty = (gridj + 1);
							if ((ty & 1) == 0) {
								tx = gridi;
							} else
								tx = gridi - 1;
							if (tx < 0) {
								tx = 0;
							}

						}

					}
				} else {
					if (((calcy - gridy) * 100000) < (57735 * (calcx - gridx))) {
						ty = (gridj - 1);
						if ((ty & 1) == 0) {
							tx = gridi;
						} else
							tx = gridi - 1;
						if (Grid[p][ty][tx] > 0) {
							ty = gridj;
							tx = gridi - 1;
						}
					} else {
						ty = gridj;
						tx = gridi - 1;
						if (Grid[p][ty][tx] > 0) {
							ty = (gridj - 1);
							if ((ty & 1) == 0) {
								tx = gridi;
							} else
								tx = gridi - 1;

						}
					}
				}
			}

			SoundPlay(3);
			// The ball becomes part of the grid, its centre moves to the cell centre, and phase 2
			// judges it next.
			Grid[p][ty][tx] = curball[p];
			jx[p] = tx;
			jy[p] = ty;
			userstate[p] = 2;
			curY[p] = BALL_PART2_SIZE * (cursline[p] + ty) + BALL_HALF_SIZE;
			curX[p] = tx * BALL_FULL_SIZE + BALL_HALF_SIZE;

			if ((ty & 1) == 1)
				curX[p] += BALL_HALF_SIZE;
			needDrawMap[p] = 7;
			needDrawBall[p] = 1;
			return;
		}

		// no contact: keep moving
		movLength[p] = tmpint;
		// Keep any wall reflection for the following frames.
		cosval[p] = tcos;
		curX[p] = calcx;
		curY[p] = calcy;
		needDrawMap[p] = 7;
		needDrawBall[p] = 1;
	}

	/**
	 * Applies pending ceiling drops and returns 0, 1 or -1. 0 means nothing was pending, and 1
	 * means the player survived the drop. -1 means a ball now sits in the last visible row (12 -
	 * cursline, or row 0 once the ceiling is past row 12), which fails the player. In two-player
	 * the opponent then wins the round, unless it had already failed, in which case the game ends.
	 */
	private static int checkDown(int p) {
		if (NeedDown[p] > 0) {
			// Drops accumulate, so two pending drops move the ceiling two rows at once.
			cursline[p] += NeedDown[p];
			
			
			NeedDown[p] = 0;
			for (idx = 0; idx < X_COUNT; idx++) {
				if (Grid[p][Math.max(Y_COUNT - cursline[p] - 1, 0)][idx] > 0) {
					
					
					fault[p] = true;
					needDrawMap[p] = 1;
					needDrawFault[p] = true;
					headno[p] = 1;
					needDrawInfoBar = true;
					if (playercount == 1 || (p == 0 && fault[1])
							|| (p == 1 && fault[0])) {
						gamestate = 2;
						Vibrate();
						SoundPlay(2);
					} else {
						winner = ((p + 1) & 1);
						thisScore[winner]+=1;
						headno[winner] = 2;
						Vibrate();
						SoundPlay(2);
						gamestate = 1;
					}
					return -1;
				}
			}
			return 1;
		}
		return 0;
	}

	/**
	 * Flood-fills from the placed ball (x, y) of colour t. With 3 or more connected balls of that
	 * colour it removes them, scores and returns true. SameGrid is cleared first and keeps the
	 * group marks afterwards.
	 */
	private static boolean Judge(int x, int y, byte t, int p) {
		for (row = 0; row < Y_COUNT; row++) {
			for (idx = 0; idx < X_COUNT; idx++) {
				SameGrid[p][row][idx] = 0;
			}
		}
		samecount = 1;
		SameGrid[p][y][x] = t;
		Counter(x, y, t, p);
		if (samecount < 3) {
			return false;
		}

		for (row = 0; row < Y_COUNT; row++) {
			for (idx = 0; idx < X_COUNT; idx++) {
				if (SameGrid[p][row][idx] == t) {
					Grid[p][row][idx] = 0;

				}
			}
		}
		SoundPlay(4);
		if (playercount == 1) {
			// One-player scores 2 per cleared group whatever its size; two-player counts the
			// removed balls toward attacks.
			thisScore[p] += 2;
		} else {
			clrcount[p]+=samecount;
		}

		
		
		return true;
	}

	/**
	 * Recursive flood fill over the six hexagonal neighbours: columns x - 1 and x + 1 on the same
	 * row, and in the rows above and below columns x - 1 and x for an even row or x and x + 1 for
	 * an odd row. Each match is marked in SameGrid before recursing, so no cell is counted twice.
	 */
	private static void Counter(int tempx, int tempy, byte t, int p) {
		int tempx2 = tempx;
		if ((tempy & 1) == 0) {
			tempx2 = tempx - 1; // left
		}
		for (int row = tempy - 1; row < tempy + 2; row++) {
			if (row < 0) {
				continue;
			} else if (row >= Y_COUNT) {
				break;
			}

			int tp;

			if (row == tempy) { // self line
				tp = tempx - 1;
			} else {
				tp = tempx2;
			}

			for (int idx = tp; idx < tp + 2; idx++) {
				if (idx < 0) {
					continue;
				}
				// Skips the centre cell: at idx == x the index jumps to x + 1, so the own row
				// checks x - 1 and x + 1.
				if ((row == tempy) && (idx == tempx)) {
					idx++;
				}

				if ((idx >= X_COUNT) || (((row & 1) == 1) && (idx >= (X_COUNT - 1)))) {
					break;
				}

				if ((Grid[p][row][idx] == t) && (SameGrid[p][row][idx] == 0)) {
					samecount++;
					SameGrid[p][row][idx] = t;
					Counter(idx, row, t, p);
				}

			}
		}
	}

	/**
	 * Keeps only balls connected to the ceiling row. It marks them from row 0 with Linker, removes
	 * every other ball scoring one each, and rebuilds the list of colours still present.
	 */
	private static void JudgeLink(int p) {
		for (row = 0; row < Y_COUNT; row++) {
			for (idx = 0; idx < X_COUNT; idx++) {
				SameGrid[p][row][idx] = 0;
			}
		}
		for (idx = 0; idx < X_COUNT; idx++) {
			if (Grid[p][0][idx] > 0) {
				if (SameGrid[p][0][idx] == 0) {
					SameGrid[p][0][idx] = 1;
					Linker(idx, 0, p);
				}
			}
		}
		
		// ballcount becomes the number of distinct colours left; 0 means the field is empty.
		ballcount[p]=0;
		
		for (row = 0; row < Y_COUNT; row++) {
			for (idx = 0; idx < X_COUNT; idx++) {
				if (Grid[p][row][idx] > 0) {
					if (SameGrid[p][row][idx] != 0) {
						scan = 0;
						while (scan < ballcount[p]
								&& Grid[p][row][idx] != ball[p][scan]) {
							scan++;
						}
						if (scan >= ballcount[p])
							ball[p][ballcount[p]++] = Grid[p][row][idx];
					} else {
						SameGrid[p][row][idx] = -1;
						Grid[p][row][idx] = 0;
						if (playercount == 1) {
							thisScore[p]++;
						} else {
							clrcount[p]++;
						}
					}
				}

			}
		}
	}

	/**
	 * The same neighbour walk as Counter, but any colour counts, and cells are marked with 1.
	 */
	private static void Linker(int tempx, int tempy, int p) {
		int tempx2 = tempx;
		if ((tempy & 1) == 0) {
			tempx2 = tempx - 1;
		}
		for (int row = tempy - 1; row < tempy + 2; row++) {
			if (row < 0) {
				continue;
			} else if (row >= Y_COUNT) {
				break;
			}

			int tp;
			if (row == tempy) {
				tp = tempx - 1;
			} else {
				tp = tempx2;
			}

			for (int idx = tp; idx < tp + 2; idx++) {
				if (idx < 0) {
					continue;
				}
				if ((row == tempy) && (idx == tempx)) {
					idx++;
				}

				if ((idx >= X_COUNT) || (((row & 1) == 1) && (idx >= (X_COUNT - 1)))) {
					break;
				}
				if ((Grid[p][row][idx] > 0) && (SameGrid[p][row][idx] == 0)) {
					SameGrid[p][row][idx] = 1;
					Linker(idx, row, p);
				}
			}
		}
	}

	private static void GoNextLevel() {
		if (playercount == 1) {
			level = PPLLevel.getNextLevel();
			if (level < 0) { // PLAY TO END
				imgWin = LoadImage("/win0.png");
				BuildInfo("\u5168\u90e8\u901a\u5173\u4e86\uff01\u606d\u559c\u4f60\uff01",
					   64);
				infoTop = 0;
				state = 18;
			} 
			else
				state = 6;
						
		} 
		else {
	

			// A match ends once the chosen number of rounds has been played and the scores differ.
			// A tie, such as a round in which both players failed, adds further rounds on random
			// levels.
			runcount++;
			if ((runcount>=gamecount) && (thisScore[0]!=thisScore[1])){
				if (thisScore[0]>thisScore[1])  {
					
					winner=0;
				}
				else if (thisScore[0]<thisScore[1]) {			
					winner=1;
				}
				state = 17;
			} else {
				tmpint = Math.abs(rand.nextInt())
						% PPLLevel.getLevelCount();
				PPLLevel.reset(tmpint);
				level = PPLLevel.getNextLevel();
				state = 6;
			}
		}
	}

	/**
	 * Moves the preview into the launcher and draws a new preview from the colours still on the
	 * field. ballcount is above 0 here, because GameRun checks it before calling.
	 */
	private static void GoNextBall(int p) {
		curball[p] = nextball[p];
		nextball[p] = ball[p][Math.abs(rand.nextInt()) % ballcount[p]];
	}

	/**
	 * Restarts the worker after the canvas was hidden, but only once the old loop has ended
	 * (act_stop). Pressed keys are forgotten.
	 */
	public void showNotify() {
		if (stop) {
			stop = false;
			if (act_stop) {
				System.gc();
				act_stop = false;
				curkey[0] = 0;
				curkey[1] = 0;
				thread = new Thread(this);
				thread.start();
			}
		}
	}

	/**
	 * Asks the worker to stop at its next pass and drops pending keys.
	 */
	public void hideNotify() {
		stop = true;
		curkey[0] = 0;
		curkey[1] = 0;
	}

	/**
	 * Draws the screen for the current state and clears WaitPaint at the end, which releases the
	 * worker. While stopped it draws nothing and releases the worker at once.
	 */
	public void paint(Graphics g) {
		if (stop) {
			WaitPaint = false;
			return;
		}

		g.setFont(DefaultFont);
		g.setColor(0x000000);
		g.setStrokeStyle(Graphics.SOLID);

		switch (state) {
		case 0:
			// Tiles the background over the whole canvas: (width + 21) / 22 columns, which is 8
			// for a width of 176.
			tx = (getWidth() + BACK_WD - 1) / BACK_WD;
			ty = (getHeight() + BACK_HI - 1) / BACK_HI;
			for (idx = 0; idx < tx; idx++) {
				for (row = 0; row < ty; row++) {
					g.drawImage(imgBack, idx * BACK_WD, row * BACK_HI,
						Graphics.LEFT | Graphics.TOP);
				}
			}
			g.drawImage(imgTitle, GAME_LEFT + xoffset, GAME_TOP + yoffset,
					Graphics.LEFT | Graphics.TOP);
			break;
		case 1:
			tx = (getWidth() + BACK_WD - 1) / BACK_WD;
			ty = (getHeight() + BACK_HI - 1) / BACK_HI;
			for (idx = 0; idx < tx; idx++) {
				for (row = 0; row < ty; row++) {
					g.drawImage(imgBack, idx * BACK_WD, row * BACK_HI,
							Graphics.LEFT | Graphics.TOP);
				}
			}
			g.drawImage(imgTitle, GAME_LEFT + xoffset,
				GAME_TOP + yoffset, Graphics.LEFT | Graphics.TOP);
			tx = (percent * 76) / 100;

			g.setColor(0x189CFF);
			g.setColor(0x0);

			break;
		case 2:
		case 3:
		case 102:
		case 103:
			tx = (getWidth() + BACK_WD - 1) / BACK_WD;
			ty = (getHeight() + BACK_HI - 1) / BACK_HI;
			for (idx = 0; idx < tx; idx++) {
				for (row = 0; row < ty; row++) {
					g.drawImage(imgBack, idx * BACK_WD, row * BACK_HI,
							Graphics.LEFT | Graphics.TOP);
				}
			}
			g.drawImage(imgTitle, GAME_LEFT + xoffset,
				GAME_TOP + yoffset, Graphics.LEFT | Graphics.TOP);
			break;
		case 4:
		case 5:
		case 6:
		case 61:
		case 62:
		case 64:
		case 101:
			// The level banner and the network screens use the menu background; the finish and
			// game-over screens draw a framed box over the frozen game.
			if ((state == 6) || (state > 60)) {
				tx = (getWidth() + BACK_WD - 1) / BACK_WD;
				ty = (getHeight() + BACK_HI - 1) / BACK_HI;
				for (idx = 0; idx < tx; idx++) {
					for (row = 0; row < ty; row++) {
						g.drawImage(imgBack, idx * BACK_WD, row * BACK_HI,
								Graphics.LEFT | Graphics.TOP);
					}
				}
				g.drawImage(imgMenuBack, GAME_LEFT  + 20,
						GAME_TOP + 34, Graphics.LEFT | Graphics.TOP);
			} else {
				tx = (GAME_WD - INFO_WD) >> 1;
				ty = (GAME_HI - INFO_HI) >> 1;
				g.setColor(0xFF8B00);
				g.drawRoundRect(GAME_LEFT + tx - 1,
						GAME_TOP + ty - 1,
						INFO_WD + 2, INFO_HI + 2, 8, 8);
				g.setColor(0x0);
				g.drawRoundRect(GAME_LEFT +  tx - 2,
						GAME_TOP + ty - 2,
						INFO_WD + 4, INFO_HI + 4, 9, 9);
				g.drawRoundRect(GAME_LEFT + tx,
						GAME_TOP + ty, INFO_WD,
						INFO_HI, 8, 8);
				g.setColor(GAME_BACK_COLOR);
				g.fillRoundRect(GAME_LEFT + tx + 1,
						GAME_TOP + ty + 1,
						INFO_WD - 1, INFO_HI - 1, 7, 7);
			}
			g.setColor(0xFFFFFF);
			if (state == 4) { // success!
	
				if (playercount==1) {		
					
					g.drawString(
						"\u80dc\u5229\u5b8c\u6210",
						GAME_LEFT  + (GAME_WD >> 1),		
						GAME_TOP +(	104 - FontSize - 2), 
						Graphics.TOP | Graphics.HCENTER);
						g.drawString("\u603b\u5206: " + thisScore[0],											
						GAME_LEFT  + (GAME_WD >> 1),				
						GAME_TOP + (104 +2) ,
						Graphics.TOP | Graphics.HCENTER);
				}
				else {
					g.drawString("\u73a9\u5bb6" + (winner + 1) +					
					"\u80dc\u5229",					
					(GAME_LEFT) + (GAME_WD >> 1),				
					GAME_TOP + (104-26) ,
					Graphics.TOP | Graphics.HCENTER);
					g.drawString("\u73a9\u5bb61\u80dc\u5229 "					
					+ thisScore[0] + "\u6b21",					
					(GAME_LEFT) + (GAME_WD >> 1),				
					GAME_TOP + (104-8) ,
					Graphics.TOP | Graphics.HCENTER);					
					g.drawString("\u73a9\u5bb62\u80dc\u5229 "
					+ thisScore[1] + "\u6b21",
					 GAME_LEFT  + (GAME_WD >> 1),							
					 GAME_TOP + (104+10) ,
					 Graphics.TOP | Graphics.HCENTER);	
				}
			} else if (state == 5) { // failure...
	
				if (playercount==1) {
					g.drawString("\u6e38\u620f\u7ed3\u675f",															
						GAME_LEFT  + (GAME_WD >> 1),		
						 GAME_TOP +(	104 - FontSize - 2), 
						Graphics.TOP | Graphics.HCENTER);
					g.drawString("\u603b\u5206: " + thisScore[0], 
					GAME_LEFT  + (GAME_WD >> 1),				
					 GAME_TOP + (104 +2) ,
					Graphics.TOP | Graphics.HCENTER);
				}			
				else {					
					g.drawString("\u6e38\u620f\u7ed3\u675f",														
						GAME_LEFT  + (GAME_WD >> 1),		
						 GAME_TOP +(104 - 26), 
						Graphics.TOP | Graphics.HCENTER);					
					g.drawString("\u73a9\u5bb61\u80dc\u5229 "					
					+ thisScore[0] + "\u6b21",					
					(GAME_LEFT) + (GAME_WD >> 1),				
					GAME_TOP + (104-8) ,
					Graphics.TOP | Graphics.HCENTER);
					g.drawString("\u73a9\u5bb62\u80dc\u5229 "
					+ thisScore[1] + "\u6b21",
					 GAME_LEFT  + (GAME_WD >> 1),							
					 GAME_TOP + (104+10) ,
					 Graphics.TOP | Graphics.HCENTER);	
				}
			} else if ((state == 61) || (state == 64) || (state == 101)) {

				g.drawString("\u6b63\u5728\u8fde\u63a5",
					 GAME_LEFT  + (GAME_WD >> 1),
					 GAME_TOP + 104 - FontSize - 2,
					  Graphics.TOP | Graphics.HCENTER);
				g.drawString(				
						"\u8bf7\u7a0d\u7b49...",									
						( GAME_LEFT)
								+ (GAME_WD >> 1),							
						(  GAME_TOP)
						+ (104 + 2),
						Graphics.TOP | Graphics.HCENTER);
			} else {
				if (state == 62) {
					g.drawString(				
						"\u8fde\u63a5\u5931\u8d25",									
						( GAME_LEFT)
								+ (GAME_WD >> 1),							
						(  GAME_TOP)
						+ (104 - FontSize - 2),
						Graphics.TOP | Graphics.HCENTER);
					g.drawString(								
						"\u8bf7\u7a0d\u540e\u518d\u8bd5",									
						( GAME_LEFT)
								+ (GAME_WD >> 1),							
						( GAME_TOP )
						+ (104 + 2),
						Graphics.TOP | Graphics.HCENTER);
				} else {
					if (Gaming) {
						if (playercount == 1) {
						g.drawString(					
							"\u7b2c " + (level + 1) + " \u5173",									
							 GAME_LEFT  + (GAME_WD >> 1),							
							(  GAME_TOP  + ( ( GAME_HI - FontSize) >> 1)),
							Graphics.TOP | Graphics.HCENTER);
						}
						else {
							// Rounds beyond the match length are numbered as extra rounds:
							// runcount 3 in a best of 3 shows extra round 1.
							if (runcount<gamecount) {
								g.drawString("\u7b2c "+ (runcount + 1) + " \u5c40",
									GAME_LEFT  + (GAME_WD >> 1),
									GAME_TOP + ((GAME_HI - FontSize) >> 1),
									Graphics.TOP | Graphics.HCENTER);
							}
							else
								
								g.drawString("\u52a0 "+ (runcount -gamecount + 1) + " \u5c40",												
									 GAME_LEFT  + (GAME_WD >> 1),							
									(  GAME_TOP  + ( ( GAME_HI - FontSize) >> 1)),
									Graphics.TOP | Graphics.HCENTER);
						}
					
					} else {

						g.drawString(				
							"\u8bf7\u7a0d\u7b49...",									
							( GAME_LEFT)
									+ (GAME_WD >> 1),							
							( GAME_TOP )
							+ ((GAME_HI - FontSize) >> 1),
							Graphics.TOP | Graphics.HCENTER);
					}
				}
			}
			g.setColor(0x0);
			break;
		case 8:
		case 9:
		case 60:
			g.setColor(GAME_BACK_COLOR);
			g.fillRoundRect(GAME_LEFT, GAME_TOP, GAME_WD - 1, GAME_HI - 1,
				5, 5);
			g.setColor(0xFF8B00);
			g.drawRoundRect(GAME_LEFT + 1, GAME_TOP + 1, GAME_WD - 3,
				GAME_HI - 3, 8, 8);
			g.setColor(0x0);
			g.drawRoundRect(GAME_LEFT, GAME_TOP, GAME_WD - 1, GAME_HI - 1,
				9, 9);
			g.drawRoundRect(GAME_LEFT + 2, GAME_TOP + 2, GAME_WD - 5,
				GAME_HI - 5, 7, 7);
			tx = GAME_LEFT  + (GAME_WD >> 1);
			ty = GAME_TOP + 8;
			g.setColor(SYS_TITLEFNT_COLOR);
			if (state == 8) {
				g.drawString(
					"\u6e38\u620f\u8bf4\u660e",											
							tx, ty, Graphics.TOP | Graphics.HCENTER);
				tmpint2 = InfoLines.size();
			} else if (state == 9) {
				g.drawString("\u6392\u884c\u699c",
						tx, ty, Graphics.TOP | Graphics.HCENTER);
				tmpint2 = 10;
				g.setFont(FONT_SYS);
			} else if (state == 60) {
				g.drawString(
					"\u7f51\u7edc\u6392\u884c\u699c",								
							 tx, ty,
							 Graphics.TOP | Graphics.HCENTER);
				tmpint2 = InfoLines.size();
				g.setFont(FONT_SYS);
			}

			// Visible rows. idx is reused as the length of the scroll track in pixels.
			tmpint = (GAME_HI - FontSize - 17) / (FontSize + 1); // visible lines
			idx = GAME_HI - FontSize - 19;
			g.setColor(SCROLL_LINE_COLOR);
			g.setStrokeStyle(Graphics.DOTTED);
			g.drawLine(GAME_LEFT + GAME_WD - 9,
					GAME_TOP + FontSize + 10,
					GAME_LEFT + GAME_WD - 9,
					(GAME_TOP + GAME_HI - 9));
			g.setStrokeStyle(Graphics.SOLID);
			// Scroll thumb with offset infoTop * track / total and length visible * track / total.
			// With a 14-pixel font the track is 175, and 30 lines, 11 visible, top 19 give offset
			// 110 and length 64.
			if (tmpint2 > tmpint) {
				sy = infoTop * idx / tmpint2;
				ty = tmpint * idx / tmpint2;
				g.setColor(0xDD8830);
				
				g.fillRect(GAME_LEFT + GAME_WD
							- 9, GAME_TOP + FontSize + 10 + sy,
							1, ty);

								
				g.setColor(0x333333);
				g.drawRect(GAME_LEFT + GAME_WD - 10,
								GAME_TOP + FontSize + 10
								+ sy, 2, ty-1);
			}

			// The last page may be shorter than the screen.
			if ((tmpint2 - infoTop) < tmpint) {
				tmpint = tmpint2 - infoTop;
			}
			g.setColor(0x0);
			for (idx = 0; idx < tmpint; idx++) {

				if (state == 60) {
					if (Score.elementAt(infoTop + idx).toString().length() == 0) {
						g.setColor(LIST_HINT_COLOR);
					}
				} else if (state == 9) {
					// The new top-ten entry is drawn in the hint colour.
					if ((infoTop + idx) == thisTurn) {
						g.setColor(LIST_HINT_COLOR);
					}
				}
				ty = GAME_TOP + (FontSize + 10) + idx * (FontSize + 1);
				if (state == 9) { // Top 10
					g.drawString("" + (infoTop + idx + 1) + "."
						+ TopName[infoTop + idx],
						GAME_LEFT + 7,
						ty,
							Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawString(
						InfoLines.elementAt(infoTop + idx).toString(),
						GAME_LEFT  + 7,
						ty,
						Graphics.TOP | Graphics.LEFT);
				}
				if (state == 60) {
					g.setColor(0);
					g.drawString(
							Score.elementAt(infoTop + idx).toString(),
							GAME_LEFT
							+ GAME_WD - 12,
							ty,
							Graphics.TOP | Graphics.RIGHT);
				} else if (state == 9 && TopScore[infoTop + idx] != 0) {
					g.drawString(
							Integer.toString(TopScore[infoTop + idx]),
							GAME_LEFT
							+ GAME_WD - 12,
							ty,
							Graphics.TOP | Graphics.RIGHT);
				}
				g.setColor(0x0);
			}

			break;
		case 17: // MATCH RESULT
		{
			tx = (getWidth() + BACK_WD - 1) / BACK_WD;
			ty = (getHeight() + BACK_HI - 1) / BACK_HI;
			for (idx = 0; idx < tx; idx++) {
				for (row = 0; row < ty; row++) {
					g.drawImage(imgBack, idx * BACK_WD, row * BACK_HI,
							Graphics.LEFT | Graphics.TOP);
				}
			}
			g.drawImage(imgMenuBack, GAME_LEFT + 20,							
					GAME_TOP + 34, Graphics.LEFT | Graphics.TOP);

			String strP;
			
			
			// Portrait poses: the winner's side shows pose 2 and the loser's side pose 1.
			if (winner == 0) { 
				idx = 2;
				row = 1;
				strP = "\u73a9\u5bb61 \u80dc\u51fa";
			} else if (winner == 1) { 
				idx = 1;
				row = 2;
				strP = "\u73a9\u5bb62 \u80dc\u51fa";
			}
			else {
				if (thisScore[0]>0) {
					idx = 0;
					row = 0;
					strP = "\u63e1\u624b\u8a00\u548c";
				}
				else {
					idx = 1;
					row = 1;
					strP = "\u5168\u90e8\u5931\u8d25";
				}
			}
											
			

			g.drawImage(imgBoy[idx], GAME_LEFT  + 26,
					GAME_TOP + 60, Graphics.LEFT | Graphics.TOP);

			g.drawImage(imgGirl[row], GAME_LEFT + 150,
					GAME_TOP + 60, Graphics.TOP | Graphics.RIGHT);

			g.setColor(0xEEFFDD);
			g.drawString(strP, GAME_LEFT + (GAME_WD >> 1),							
					GAME_TOP + 120, Graphics.TOP | Graphics.HCENTER);
			break;
		}
		case 18: // Level Clear
		{
			g.drawImage(imgMenuBack, GAME_LEFT + 20, 
					GAME_TOP + 34, Graphics.LEFT | Graphics.TOP);
			g.drawImage(imgWin,
					(GAME_LEFT) + (GAME_WD >> 1),
					(GAME_TOP) + 52,
					Graphics.TOP | Graphics.HCENTER);
			if ((playercount == 1) || (winner == 0))
				g.drawImage(imgBoy[2], GAME_LEFT + 24,
					GAME_TOP + 120, Graphics.LEFT | Graphics.TOP);
			else
				g.drawImage(imgGirl[2], GAME_LEFT + 24,
					GAME_TOP + 120, Graphics.LEFT | Graphics.TOP);
					// Three lines of trophy text per page, starting at infoTop.
					tmpint = 3;
					if ((InfoLines.size() - infoTop) < tmpint) {
							tmpint = InfoLines.size() - infoTop;
					}

					g.setColor(0xFFEEDD);
					for (idx = 0, ty = GAME_TOP + 120; idx < tmpint; idx++, ty += FontSize) {
						g.drawString(InfoLines.elementAt(infoTop + idx)
							.toString(), GAME_LEFT + 70, ty,
							Graphics.TOP | Graphics.LEFT);
					}
					g.setColor(0x0);
					g.drawImage(imgArrow, GAME_LEFT + GAME_WD - 32,
						GAME_TOP + GAME_HI - 48, Graphics.LEFT
						| Graphics.TOP);
			break;
		}


		case 20: // MAIN MENU
		case 21: // GAME MENU
		case 22: // Game Menu
		case 23: // Game Setup
		case 24: // HELP MENU
		case 25: // SHUANGREN MENU
			if (stop)
				break;
			tx = (getWidth() + BACK_WD - 1) / BACK_WD;
			ty = (getHeight() + BACK_HI - 1) / BACK_HI;
			for (idx = 0; idx < tx; idx++) {
				for (row = 0; row < ty; row++) {
					g.drawImage(imgBack, idx * BACK_WD, row * BACK_HI,
							Graphics.LEFT | Graphics.TOP);
				}
			}
			g.drawImage(imgMenuBack, GAME_LEFT  + 20,
					GAME_TOP + 34, Graphics.LEFT | Graphics.TOP);

			

			tx = GAME_LEFT  + (GAME_WD >> 1) + 4;
			ty = GAME_TOP + MenuTop + 3;
			for (idx = 0; idx < maxmenu; idx++) {
				if (menusel == idx) {
					g.drawImage(imgSelBar, tx - 4, ty - 1,
							Graphics.HCENTER | Graphics.TOP);
					g.setColor(0x0);
				} else {
					g.setColor(0xEEEEEE);
				}
				String strP = null;
				// The main menu uses one image per entry; the other menus draw text.
				if (state == 20) {
					g.drawImage(imgMainMenu[idx], tx, ty + 2,
						Graphics.HCENTER | Graphics.TOP);
					} else {
						if (state == 21) {
							strP = InStr[idx];
						} else if (state == 22) {
							strP = GameStr[idx];
						} else if (state == 23) {
							if (idx == 1) {
								strP = (SetupStr[idx] + (Snd ? "\u5f00\u542f"
								: "\u5173\u95ed"));
							} 
							else if (idx == 2) {
								strP = (SetupStr[idx] + (Vib ? "\u5f00\u542f"
									: "\u5173\u95ed"));
							}	
							else if (idx == 3) {								
								strP = (SetupStr[idx] + (Lit ? "\u5e38\u4eae"
									: "\u81ea\u52a8"));
							} else {
								strP = SetupStr[idx];
							}
							} 
						else if (state == 24) {
							strP = InfoStr[idx];
						}
						else if (state == 25) {
							strP = SRGameStr[idx];
						}
						// Selected text gets four offset dark copies as an outline, then a light
						// copy on top.
						if (menusel == idx) {
							g.drawString("" + strP, tx - 1, ty + 2,
									Graphics.HCENTER | Graphics.TOP);
							g.drawString("" + strP, tx + 1, ty + 2,
									Graphics.HCENTER | Graphics.TOP);
							g.drawString("" + strP, tx - 1, ty + 1,
									Graphics.HCENTER | Graphics.TOP);
							g.drawString("" + strP, tx + 1, ty + 3,
									Graphics.HCENTER | Graphics.TOP);
							g.setColor(0xDDFF55);
						}
						g.drawString("" + strP, tx, ty + 2,
							Graphics.HCENTER | Graphics.TOP);
						
					}
					g.setColor(0x0);
					ty += FontSize + 5;
			}
			break;
		case 40: // RUNNING
			if (stop)
				break;
			DrawGame(g);
			break;

		case 51:
			g.setColor(SYS_BACK_COLOR);
			g.fillRect(0, 0,
				getWidth(), getHeight());
			g.setColor(GAME_BACK_COLOR);
			g.fillRoundRect(GAME_LEFT, GAME_TOP, GAME_WD - 1, GAME_HI - 1,
				5, 5);
			g.setColor(0xFF8B00);
			g.drawRoundRect(GAME_LEFT + 1, GAME_TOP + 1, GAME_WD - 3,
				GAME_HI - 3, 8, 8);
			g.setColor(0x0);
			g.drawRoundRect(GAME_LEFT, GAME_TOP, GAME_WD - 1, GAME_HI - 1,
				9, 9);
			g.drawRoundRect(GAME_LEFT + 2, GAME_TOP + 2, GAME_WD - 5,
				GAME_HI - 5, 7, 7);
			if (InfoLines.size() - infoTop < tmpint) {
				tmpint = InfoLines.size() - infoTop;
			}
			g.setColor(0x0);
			for (idx = 0, ty = GAME_TOP + 5; idx < InfoLines.size(); idx++, ty += FontSize + 1) {
				g.drawString(InfoLines.elementAt(infoTop + idx)
					.toString(), GAME_LEFT + 4, ty,
					Graphics.TOP | Graphics.LEFT);
			}

			break;

		default:
			break;
		}
		g.setFont(DefaultFont);
		g.setColor(0x0);
		g.setStrokeStyle(Graphics.SOLID);
		WaitPaint = false;
	}

	/**
	 * Draws the running game incrementally: only the parts whose flags are set are drawn, then the
	 * flags are cleared. needDrawAll forces a full frame.
	 */
	private static void DrawGame(Graphics g) {
		if (needDrawAll > 0) { // Painting new room...
			g.drawImage(imgGameBack, GAME_LEFT, GAME_TOP,
					Graphics.LEFT | Graphics.TOP);

			if (needDrawAll == 1) {
				needDrawMap[0] = 1;
				needDrawMap[1] = 1;
			} else {
				// After a menu, the buffers are only copied again (mode 5), unless a buffer update
				// (modes 1 to 4) is already pending.
				if ((needDrawMap[0] <= 0) || (needDrawMap[0] > 5))
					needDrawMap[0] = 5;
				if ((needDrawMap[1] <= 0) || (needDrawMap[1] > 5))
					needDrawMap[1] = 5;
			}

			needDrawInfoBar = true;
			needDrawBall[0] = 1;
			needDrawBall[1] = 1;
			needDrawFault[0] = true;
			needDrawFault[1] = true;
			if (userstate[0] == 0)
				needDrawAim[0] = true;
			if (userstate[1] == 0)
				needDrawAim[1] = true;
		}

		// The info bar image covers the preview balls, so they are redrawn along with it.
		if (needDrawInfoBar) {
			g.drawImage(imgInfoBar, GAME_LEFT, GAME_TOP + 145,
			Graphics.LEFT | Graphics.TOP);

			if (playercount == 1) {
				g.drawImage(imgBoy[headno[0]], GAME_LEFT + 146 - 83,
				GAME_TOP + 146 + 13, Graphics.LEFT | Graphics.TOP);

			
			
			g.setFont(FONT_SMALL);
			
			g.drawString("" + thisScore[0], GAME_LEFT + 146 - 33,
								                    GAME_TOP + 146 + 28, Graphics.TOP | Graphics.LEFT);
		
			g.setColor(0xFFCC44);
			g.drawString("" + (level + 1), GAME_LEFT + 8 + 31,
								                    GAME_TOP + 146 + 28, 
							                    
					Graphics.TOP | Graphics.HCENTER);		
			g.setColor(0x0);
			g.setFont(DefaultFont);	
			
		
			}
			else {
				g.drawImage(imgBoy[headno[0]], GAME_LEFT + 1 ,
					GAME_TOP + 146 + 13, Graphics.LEFT | Graphics.TOP);

				g.drawImage(imgGirl[headno[1]],
					GAME_LEFT + GAME_WD - 46  ,
					GAME_TOP + 146 + 13, Graphics.LEFT | Graphics.TOP);

				g.setFont(FONT_SMALL);
				g.setColor(0xFFCC44);
				g.drawString("" + thisScore[0], 
					GAME_LEFT + 63,							
					GAME_TOP + 146 + 28,
					Graphics.TOP | Graphics.HCENTER);		
				g.drawString("" + thisScore[1], 
					GAME_LEFT + 114,
					GAME_TOP + 146 + 29,
					Graphics.TOP | Graphics.HCENTER);
					g.setColor(0x0);			
				g.setFont(DefaultFont);
			}

			needDrawNext[0] = true;
			needDrawNext[1] = true;

		}

		for (int p = 0; p < playercount; p++) {
			// draw field
			if ((needDrawMap[p] > 0)) {
				sx = GAME_LEFT + LEFT_SPACE[p];
							
				// Modes below 5 update the buffer first. Modes 6 and 7 restrict the copy with a
				// clip, so only the old aim area or old ball square is restored.
				if (needDrawMap[p] < 5) {
					DrawField(mg[p], p);
				} else {
					if (needDrawMap[p] == 6) {
						// The clip spans from the launcher to the old outer aim dot, plus 3 pixels
						// for the dot size; for an aim to the left it starts at the dot. For
						// example, oax -20 and oay 30 give a clip 23 wide and 33 high.
						if (oax[p] > 0) {
							tmpint = oax[p] + 3;
							tx = sx + basex - 1;
						} else {
							tmpint = 3 - oax[p];
							tx = sx
								+ ((GAREA_WD >> 1) + oax[p] - 1);
						}

						ty = oay[p] + 3;
						
						
						
						sy = GAME_TOP + TOP_SPACE + basey
							- oay[p] - 1;

						g.setClip(tx, sy, tmpint, ty);

					} else if (needDrawMap[p] == 7) {
						g.setClip(sx + oldx[p] - BALL_HALF_SIZE,
								GAME_TOP + TOP_SPACE + oldy[p] - BALL_HALF_SIZE,
								BALL_FULL_SIZE, BALL_FULL_SIZE);

					}
				}
				g.drawImage(buffimg[p], sx, GAME_TOP + TOP_SPACE,
						Graphics.LEFT | Graphics.TOP);

				// Restore the full clip for the drawing that follows.
				g.setClip(GAME_LEFT, GAME_TOP, GAME_WD, GAME_HI);
			}

			// draw aim info
			if (needDrawAim[p] == true) {
				DrawAim(g, p);
			}

			if (needDrawBall[p] > 0) {
				tx = GAME_LEFT + LEFT_SPACE[p];
				DrawBall(g, tx + curX[p], GAME_TOP + TOP_SPACE + curY[p],
					curball[p]);
			}

			// draw nextball info

			if (needDrawNext[p] == true) {
				// The preview ball sits in the info bar at a position that depends on the mode and
				// the player.
				if (playercount == 1) {
					tx = (GAME_LEFT) + 12 + 5;
					ty = (GAME_TOP) + 173 + 5;
				} else if (p == 0) {
					tx = (GAME_LEFT) + 81 + 5;
					ty = (GAME_TOP) + 185 + 5;
				} else {
					tx = (GAME_LEFT) + 86 + 5;
					ty = (GAME_TOP) + 161 + 5;
				}
				DrawBall(g, tx, ty, nextball[p]);
			}

			// draw fault info
			if ((playercount > 1) && (needDrawFault[p] == true) && fault[p]) {
				// Failure badge on a failed player's field in two-player, placed 19 pixels into
				// that field.
				tx = (GAME_LEFT) + LEFT_SPACE[0] + 19
					+ (LEFT_SPACE[1] - LEFT_SPACE[0]) * p;
				ty = (GAME_TOP) + 40;

				g.setColor(0xFF8B00);
				g.drawRoundRect(tx - 1, ty - 1, 44, 27, 7, 7);
				g.setColor(0x0);
				g.drawRoundRect(tx - 2, ty - 2, 46, 29, 8, 8);
				g.drawRoundRect(tx, ty, 42, 25, 8, 8);
				g.setColor(GAME_BACK_COLOR);
				g.fillRoundRect(tx + 1, ty + 1, 41, 24, 5, 5);
				g.setColor(0);
				g.drawString("\u5931\u8d25", tx + 22, ty + 5, Graphics.TOP	
				  | Graphics.HCENTER);
			}
			needDrawMap[p] = 0;
			needDrawBall[p] = 0;
			needDrawAim[p] = false;
			needDrawNext[p] = false;
			needDrawFault[p] = false;
		}

		needDrawInfoBar = false;
		needDrawAll = 0;

	}


	/**
	 * Records a key press for the worker. While a result screen waits, the press only clears
	 * wait_key.
	 */
	public synchronized void keyPressed(int key) {
		if (wait_key) {
			wait_key = false;
			return;
		}

		// During play each player who has not failed has their bindings checked, so both players
		// share the keypad.
		if (state == 40) {
			for (int p = 0; p < playercount; p++) {
				if (fault[p])
					continue;
				// Fire and menu are single events that GameRun takes from curkey. Direction keys
				// instead set the held and one-shot cursors and reset the aim acceleration.
				if (key == KEY_MENU || key == GameKey_Fire[p]
					) {

					curkey[p] = (byte)key;
					} else if (key == GameKey_Left[p]) {
						moveCursor[p] = oneCursor[p] = -1;
						loopcount[p] = 0;
					} else if (key == GameKey_Right[p]) {
						moveCursor[p] = oneCursor[p] = 1;
						loopcount[p] = 0;
					}
			}
		} else {
			if (state == 51) {
				curkey[0] = (byte)key;
			} else {
				// Outside play, the soft keys, OK and 5 go to curkey[0]. In menu and list states
				// the arrows and keypad 2, 4, 6 and 8 set a direction of plus or minus 2
				// vertically or 1 horizontally, of which the consumers use only the sign.
				if ((key == KEY_MENU) || (key == KEY_MENU_OK)
						|| (key == KEY_CANCEL) ||
						(key == KEY_MENU_OK_1)) {
					curkey[0] = key;
				} else if ((state >= 7 && state < 40) || state >= 60) {
					switch (getGameAction(key)) {
					case UP:
						moveCursor[0] = oneCursor[0] = -2;

						break;
					case DOWN:
						moveCursor[0] = oneCursor[0] = 2;

						break;
					case LEFT:
						moveCursor[0] = oneCursor[0] = -1;

						break;
					case RIGHT:
						moveCursor[0] = oneCursor[0] = 1;

						break;
					default:
						switch (key) {
						case KEY_UP:
							moveCursor[0] = oneCursor[0] = -2;
							break;
						case KEY_DOWN:
							moveCursor[0] = oneCursor[0] = 2;
							break;
						case KEY_LEFT:
							moveCursor[0] = oneCursor[0] = -1;
							break;
						case KEY_RIGHT:
							moveCursor[0] = oneCursor[0] = 1;
							break;
						default:
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Stops the repeat of a released direction for the player bound to it. Outside play, any
	 * release stops both players' repeat.
	 */
	public void keyReleased(int key) {
		if (state == 40) {
			for (int p = 0; p < playercount; p++) {
				if (key == GameKey_Left[p]) {
					moveCursor[p] = 0;
					loopcount[p] = 0;
				} else if (key == GameKey_Right[p]) {
					moveCursor[p] = 0;
					loopcount[p] = 0;
				}
			}
		} else {
			moveCursor[0] = 0;
			moveCursor[1] = 0;
		}
	}


	/**
	 * Loads the title and the five main-menu images after a garbage collection.
	 */
	public static void LoadMenuData() {
		System.gc();
		try {

			imgTitle = LoadImage("/title.png");

			imgMainMenu = new Image[5];
			for (idx = 0; idx < imgMainMenu.length; idx++) {
				imgMainMenu[idx] = LoadImage("/menu" + idx
					+ ".png");
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Drops the menu images and the text lists while a game runs, so that memory is available for
	 * the game images.
	 */
	private static void ReleaseMenuData() {
		imgTitle = null;
		imgMainMenu = null;
		InfoLines = null;
		Score = null;

	}

	/**
	 * Loads the one- or two-player artwork, so playercount must be set first, and creates one
	 * off-screen field buffer per player.
	 */
	private static void LoadGameData() {
		System.gc();
		try {
			if (playercount == 1) {
				imgGameBack = LoadImage("/drback.png");
				imgInfoBar = LoadImage("/drinfo.png");
			} else {
				imgGameBack = LoadImage("/srback.png");
				imgInfoBar = LoadImage("/srinfo.png");
			}
			imgAim = LoadImage("/aim.png");
			ballimg = new Image[8];
			for (idx = 0; idx < ballimg.length; idx++) {
				ballimg[idx] = LoadImage("/ball" + idx
				+ ".png");
			}
			imgBoy = new Image[3];
			for (idx = 0; idx < imgBoy.length; idx++)
				imgBoy[idx] = LoadImage("/boy" + idx
					+ ".png");
			imgGirl = new Image[3];
			for (idx = 0; idx < imgGirl.length; idx++)
				imgGirl[idx] = LoadImage("/girl" + idx
					+ ".png");
			// Both arrays have two slots, but only the slots of active players are filled.
			buffimg = new Image[2];
			mg = new Graphics[2];
			for (idx = 0; idx < playercount; idx++) {
				buffimg[idx] = Image.createImage(GAREA_WD, GAREA_HI);
				mg[idx] = buffimg[idx].getGraphics();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Drops all game images and field buffers; LoadGameData must run before the next game is
	 * drawn.
	 */
	public static void ReleaseGameData() {
		imgBoy = null;
		imgGirl = null;
		imgGameBack = null;
		imgInfoBar = null;
		imgAim = null;
		ballimg = null;
		buffimg = null;
		mg = null;
	}

	private void loadRes() {
		try {
			LoadMenuData();
			DrawProgress(75);
			imgMenuBack = LoadImage("/menuback.png");
			imgBack2 = LoadImage("/sback2.png");
			DrawProgress(90);
			imgSelBar = LoadImage("/selbar1.png");
			imgArrow = LoadImage("/arrow.png");
		} catch (Exception ex) {
			System.out.println("imgerror");
		}
	}

	private static void clrScreen(Graphics g, int color) {
		g.setColor(color);
		g.setClip(GAME_LEFT, GAME_TOP, GAME_WD, GAME_HI);
		g.fillRect(GAME_LEFT, GAME_TOP, GAME_WD, GAME_HI);
		g.setColor(0);
	}

	/**
	 * Writes settings as 11 bytes to record 1 of the store para: byte 0 holds flags (bit 0 sound,
	 * bit 1 vibrate, bit 2 light), bytes 1 to 6 the key bindings in SetName order, and byte 9 the
	 * highest level reached.
	 */
	private static void savePara() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("para", true);
			byte[] para = new byte[11];
			para[0] = 0;
			para[0] |= (Snd ? 1 : 0);
			para[0] |= (Vib ? 1 : 0) << 1;
			para[0] |= (Lit ? 1 : 0) << 2;

			para[1] = GameKey_Left[0];
			para[2] = GameKey_Right[0];
			para[3] = GameKey_Fire[0];
			para[4] = GameKey_Left[1];
			para[5] = GameKey_Right[1];
			para[6] = GameKey_Fire[1];

			para[9] = (byte)levellist;
			try {
				// setRecord throws InvalidRecordIDException while record 1 does not exist yet, so
				// the record is added instead.
				rs.setRecord(1, para, 0, 11);
			} catch (InvalidRecordIDException iri) {
				try {
					rs.addRecord(para, 0, 11);
				} catch (Exception ex) {
				}
			} catch (Exception ex) {
			}

			rs.closeRecordStore();
		} catch (Exception ex) {

			System.out.println("database error");
		}
	}

	/**
	 * Reads the same layout back. A missing record or store error leaves all the defaults in
	 * place.
	 */
	private static void readPara() {
		byte[] para = new byte[11];
		try {
			RecordStore rs = RecordStore.openRecordStore("para", true);

			rs.getRecord(1, para, 0);
			Snd = (para[0] & 0x1) > 0;
			Vib = (para[0] & 0x2) > 0;
			Lit = (para[0] & 0x4) > 0;

			// A zero byte keeps the default binding for that slot.
			if (para[1] != 0) {
				GameKey_Left[0] = para[1];
			}
			if (para[2] != 0) {
				GameKey_Right[0] = para[2];
			}
			if (para[3] != 0) {
				GameKey_Fire[0] = para[3];
			}
			if (para[4] != 0) {
				GameKey_Left[1] = para[4];
			}
			if (para[5] != 0) {
				GameKey_Right[1] = para[5];
			}
			if (para[6] != 0) {
				GameKey_Fire[1] = para[6];
			}
			levellist = para[9];

			rs.closeRecordStore();
		} catch (Exception ex) {
			System.out.println("database error");
		}
		setLight();
	}

	/**
	 * Sets up the stage for each player from the level layout: timers reset, aim straight up at 90
	 * degrees (dots at x 0 and 36, 28, 21 and 14 up), ceiling back at the top, colours randomly
	 * remapped, and the first two balls drawn.
	 */
	public void newGame() {
		System.gc();
		downcount = DownSpeed;
		castTime = 0;
		gameTime = 0;
		winner = 0;

		System.gc();
		if (level == -1) {
			state = 14;
			return;
		}

		// Record the highest one-player level reached for level select, and save it at once.
		if (playercount == 1 && levellist < level) {
			levellist = level;
		}
		// Settings are written on every stage start, which stores levellist.
		savePara();

		byte[][] grid = pLevel.getGrid(level);
		byte[] balldef = new byte[8];
		for (idx = 0; idx < 8; idx++) {
			balldef[idx] = (byte)(idx + 1);
		}

		for (int p = 0; p < playercount; p++) {
			for (idx = 0; idx < 4; idx++) {
				ax[p][idx] = 0;
				ay[p][idx] = AimLength * (5 - idx) / 5;
			}
			oax[p] = 0;
			oay[p] = ay[p][0];
			clrcount[p] = 0;
			curX[p] = basex;
			curY[p] = basey;
			oldx[p] = basex;
			oldy[p] = basey;
			headno[p] = 0;
			headloop[p] = 0;
			NeedDown[p] = 0;
			cursline[p] = 0;
			fault[p] = false;
			AimAngle[p] = 90;

			tempsin[p] = SinCos.sin(90);
			tempcos[p] = SinCos.cos(90);

			ballcount[p] = 0;
			// shuffle the colour mapping
			for (idx = 0; idx < 8; idx++) {
				// Each position swaps with a random, different position, so level colours 1 to 8
				// are remapped independently for each player. In two-player both fields share the
				// layout but not the colours.
				row = idx;
				while (idx == row) {
					row = (Math.abs(rand.nextInt()) % 8);
				}
				tmpint = balldef[idx];
				balldef[idx] = balldef[row];
				balldef[row] = (byte)tmpint;
			}

			// Level layouts fill rows 0 to 10, and rows 11 and 12 start empty. The distinct
			// colours are collected on the way.
			for (row = 0; row < 11; row++) {
				for (idx = 0; idx < X_COUNT; idx++) {
					if (grid[row][idx] > 0) {
						Grid[p][row][idx] = balldef[grid[row][idx] - 1];
						scan = 0;
						while ((scan < ballcount[p])
								&& (Grid[p][row][idx] != ball[p][scan])) {
							scan++;
						}
						if (scan >= ballcount[p]) {
							ball[p][ballcount[p]++] = Grid[p][row][idx];
						}
					} else {
						Grid[p][row][idx] = 0;
					}
				}
			}

			for (row = 11; row < Y_COUNT; row++) {
				for (idx = 0; idx < X_COUNT; idx++) {
					Grid[p][row][idx] = 0;
				}
			}

			// The layout needs at least one ball, since the colour count is used as a modulo.
			curball[p] = ball[p][Math.abs(rand.nextInt()) % ballcount[p]];
			nextball[p] = ball[p][Math.abs(rand.nextInt()) % ballcount[p]];
		}

		needDrawAll = 1;
	}

	/**
	 * Wraps text at 157 pixels in the default font.
	 */
	private static void BuildInfo(String str) {
		BuildInfo(str, 157, DefaultFont);
	}

	private static void BuildInfo(String str, int maxWidth) {
		BuildInfo(str, maxWidth, DefaultFont);
	}

	/**
	 * Splits str into InfoLines. Each call to LineChar gives the length of the next line, and a
	 * line ending in a newline drops that character. When the rest fits it is added whole, so a
	 * text ending in a newline ends with an empty line.
	 */
	private static void BuildInfo(String str, int maxWidth, Font font) {
		InfoLines = null;
		InfoLines = new Vector();

		while (true) {
			tmpint = LineChar(str, font, maxWidth, false);
			if (tmpint == 0) {
				InfoLines.addElement(str);
				break;
			} else {
				String sttr;
				// The newline that ended the line is counted in tmpint but not kept in the stored
				// line.
				if (str.charAt(tmpint - 1) == '\n') { // enter..
					sttr = str.substring(0, tmpint - 1);
				} else {
					sttr = str.substring(0, tmpint);
				}
				InfoLines.addElement(sttr);
			}
			str = str.substring(tmpint, str.length());
		}
	}

	/**
	 * Returns how many characters of str to take for the next line at maxW pixels, counting a
	 * newline that ends the line, or 0 if the whole string fits. For example, ab, newline, cd
	 * gives 3; a leading newline gives 1. A first character wider than maxW still gives 1, so
	 * BuildInfo advances on every line. With wordFirst, the break moves back to the last character
	 * below 0 or at least 128.
	 */
	private static int LineChar(String str, Font F, int maxW, boolean wordFirst) {
		int lastFit = 0;
		int width = 0;
		for (idx = 0; idx < str.length(); idx++) {
			if (str.charAt(idx) == '\n') {
				if (idx == 0) { // just enter
					return lastFit + 1;
				} else { // enter..
					return lastFit + 2;
				}
			}
			width += F.charWidth(str.charAt(idx));
			if (width > maxW) {
				if (wordFirst) {
					for (int j = lastFit; j >= 0; j--) {
						if ((str.charAt(j) < '0') || (str.charAt(j) >= 128)) {
							lastFit = j;
							break;
						}
					}
				}
				return lastFit + 1;
			} else {
				lastFit = idx;
			}
		}
		return 0;
	}

	/**
	 * Used during initialisation on the worker thread: it stores the percentage and waits for the
	 * repaint to finish, like the end of a loop pass.
	 */
	private void DrawProgress(int num) {
		percent = num;
		WaitPaint = true;
		repaint();
		serviceRepaints();
		while (WaitPaint) {
		}
	}


	/**
	 * Handles commands from the screens shown in place of the canvas: OK on the name box, a
	 * selection in the key list or the level list, and back from the key list.
	 */
	public void commandAction(Command aCommand, Displayable aDisplayable) {
		if (aCommand == CmdOK) {
			// An empty name is refused and the box stays up.
			if (TopText.getString().compareTo("") != 0) {
				TopName[thisTurn] = TopText.getString();
				state = 6;
				PPTang.disp.setCurrent(this);
			}
		} else if (aCommand == List.SELECT_COMMAND) {
			// State 50 means the key list is showing; otherwise the selection came from the level
			// list and starts a game at that level.
			if (state == 50) {
				System.gc();
				BuildInfo("\u8bf7\u8bbe\u7f6e"						
						+ "\u201c"
						+ SetName[KeyList.getSelectedIndex()]					
						+ "\u201d" + "\u7684\u6309\u952e");

				infoTop = 0;
				state = 51;
			} else {
				Gaming = true;
				ReleaseMenuData();
				LoadGameData();
				thisScore[0] = 0;
				thisScore[1] = 0;
				pass[0] = 0;
				pass[1] = 0;
				PPLLevel.reset(JumpList.getSelectedIndex());
				level = PPLLevel.getNextLevel();
				SoundPlay(0);
				state = 6;
			}
			PPTang.disp.setCurrent(this);
		} else if (aCommand == CmdCancel) {
			state = 23;
			PPTang.disp.setCurrent(this);
		}

	}

	private void CompareTime(long aScore) {
		long scc = aScore / 1000;
		idx = 0;
		while (idx < 10 && TopScore[idx] > 0 && scc >= TopScore[idx]) {
			idx++;
		}
		if (idx >= 10) {
			state = 103;
			return;
		}
		thisTurn = idx;
		for (idx = 8; idx >= thisTurn; idx--) {
			TopName[idx + 1] = TopName[idx];
			TopScore[idx + 1] = TopScore[idx];
		}
		TopScore[thisTurn] = (int)scc;
		state = 11;
		TopText = new TextBox("\u8f93\u5165Top10\u540d\u5b57",
			"", 10, TextField.ANY);
		TopText.addCommand(CmdOK);
		PPTang.disp.setCurrent(TopText);
		TopText.setCommandListener(this);
	}

	/**
	 * Shows the level list up to the highest level reached, clamped to the level count, appending
	 * any missing entries. State 13 idles while the list is up.
	 */
	private void ChooseLevel() {
		state = 13;
		if (levellist >= PPLLevel.getLevelCount()) {
			levellist = PPLLevel.getLevelCount() - 1;
		}
		if (levellist >= JumpList.size()) {

			for (idx = JumpList.size(); idx <= levellist; idx++) {
				 JumpList.append("\u7b2c " + (idx + 1) + " \u5173", null);
			}

		}
		if (level == -1) {
			level = levellist;
		}
		JumpList.setSelectedIndex(level, true);
		JumpList.setCommandListener(this);
		PPTang.disp.setCurrent(JumpList);
	}

	/**
	 * Places a one-player score in the table. A score of 0 just returns to the menu. A new entry
	 * shifts the later slots down, dropping the last, and opens a name box of up to 10 characters.
	 * A score that does not place is handed to UpScore instead.
	 */
	private void CompareScore(long gscore) {

		if (gscore == 0) {
			ReleaseGameData();
			LoadMenuData();
			state = 103;
			return;
		}
		idx = 0;
		// The slot is the first that is empty or holds a lower score, so ties rank below older
		// entries. For example, with the table 500, 300, empty, a new 300 goes into slot 2.
		while (idx < 10 && TopScore[idx] > 0 && gscore <= TopScore[idx]) {
			idx++;
		}

		if (idx >= 10) {
			ReleaseGameData();
			LoadMenuData();
			
			if (gscore > 0) {
				
				UpScore(gscore);
				thisScore[0] = 0;
				thisScore[1] = 0;
			} else {
				state = 103;
			}
			return;
		}
		thisTurn = idx;
		for (idx = 8; idx >= thisTurn; idx--) {
			TopName[idx + 1] = TopName[idx];
			TopScore[idx + 1] = TopScore[idx];
		}
		TopScore[thisTurn] = (int)gscore;
		state = 11;
		TopText = new TextBox("\u8f93\u5165Top10\u540d\u5b57",
			"", 10, TextField.ANY);
		TopText.addCommand(CmdOK);
		PPTang.disp.setCurrent(TopText);
		TopText.setCommandListener(this);
		return;
	}

	/**
	 * Passes the score to a new NetScore through GoInput.
	 */
	private void UpScore(long gscore) {
		NetScore ns = new NetScore();
		ns.GoInput(gscore);
	}

	private void DownResource() {
		NetScore ns = new NetScore();
		ns.GoDownRes();
	}

	/**
	 * Record n + 1 of the store top10 holds slot n: the score as two big-endian bytes, then the
	 * name as little-endian UTF-16. A record of one byte or less is an empty slot.
	 */
	private static void LoadTopData() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("top10", true);
			byte[] gscore = new byte[22];
			for (idx = 0; idx < 10; idx++) {
				try {
					gscore = rs.getRecord(idx + 1);
					if (gscore.length <= 1) {
						TopScore[idx] = 0;
						TopName[idx] = "\u65e0";
					} else {
						// Java bytes are signed, hence the + 256 for negative values: bytes 0x01
						// and 0xF4 give 1 * 256 + 244 = 500.
						TopScore[idx] = gscore[0];
						if (TopScore[idx] < 0)
							TopScore[idx] += 256;
						TopScore[idx] <<= 8;
						tmpint = gscore[1];
						if (tmpint < 0)
							tmpint += 256;
						TopScore[idx] += tmpint;
						TopName[idx] = Byte2Unicode(gscore, 2, gscore.length - 1);
					}
				} catch (InvalidRecordIDException iri) {
					// Missing records are created as 1-byte empty records, so that SaveTopData can
					// later set ids 1 to 10.
					gscore[0] = 0;
					rs.addRecord(gscore, 0, 1);
					TopScore[idx] = 0;
					TopName[idx] = "\u65e0";
				}
			}

			rs.closeRecordStore();
		} catch (Exception ex) {

			System.out.println("database error");
		}
	}

	/**
	 * Writes each slot back. The score is cut to 16 bits, the name to 10 characters, and the rest
	 * of the 22 bytes is zero so that Byte2Unicode finds the end.
	 */
	public static void SaveTopData() {
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("top10", true);
			byte[] gscore = new byte[22];
			// Local counters: the host may paint, which moves the static idx and row, while
			// the loop thread that showNotify starts saves here.
			for (int idx = 0; idx < 10; idx++) {
				// An empty slot is stored as one zero byte, which LoadTopData reads back as empty.
				if (TopScore[idx] > 0) {
					gscore[0] = (byte)(TopScore[idx] >> 8);
					gscore[1] = (byte)(TopScore[idx] & 0xff);


					int len = TopName[idx].length();						
					len = len > 10 ? 10 : len;
																
					int onChar, row;
					// name stored as little-endian UTF-16
					for (row = 0, onChar = 2; row < len; row++) {						
						char ch = TopName[idx].charAt(row);
						gscore[onChar++] = (byte)(ch & 0xff);
						gscore[onChar++] = (byte)(ch >> 8);
					}
					for (row = onChar; row < gscore.length; row++) {
						gscore[row] = 0;
					}

					rs.setRecord(idx + 1, gscore, 0, gscore.length);
				} else {
					gscore[0] = 0;
					rs.setRecord(idx + 1, gscore, 0, 1);
				}
			}

			rs.closeRecordStore();
		} catch (Exception ex) {

			System.out.println("database error");
		}
	}

	/**
	 * Rebuilds characters from byte pairs, low byte first, from start up to index len, stopping at
	 * a pair of zeros. With a 22-byte record and len 21, the pairs start at 2, 4 and so on up to
	 * 20, so row + 1 stays inside the array.
	 */
	private static String Byte2Unicode(byte[] buf, int start, int len) {
		StringBuffer ss = new StringBuffer();
		for (row = start; row <= len; row += 2) {
			if ((buf[row] == 0) && (buf[row + 1] == 0)) {
				break;
			}
			ss
				.append((char)((buf[row] & 0xff) + ((buf[row + 1] & 0xff) << 8)));
		}
		return new String(ss);
	}

	/**
	 * Label for a key code, shown in the key setup list. Digits, star and hash are shown as
	 * themselves, and unknown codes get a generic label.
	 */
	private static String GetUserKeyName(int key) {
		String sttr = "";
		
		switch (key) {
		case KEY_MENU:
			sttr = "\u5de6\u8f6f\u952e";
			break;
		case KEY_MENU_OK:
			sttr = "\u786e\u5b9a\u952e";
			break;
		case KEY_CANCEL:
			sttr = "\u53f3\u8f6f\u952e";
			break;
		case DEVICE_UP:
			sttr = "\u4e0a\u952e";
			break;
		case DEVICE_DOWN:
			sttr = "\u4e0b\u952e";
			break;
		case DEVICE_LEFT:
			sttr = "\u5de6\u952e";
			break;
		case DEVICE_RIGHT:
			sttr = "\u53f3\u952e";
			break;
		case DEVICE_CLEAR:
			sttr = "\u6e05\u9664\u952e";
			break;
		case DEVICE_PHONEBOOK:
			sttr = "\u53f7\u7801\u672c";
			break;
		case DEVICE_DIAL:
			sttr = "\u901a\u8bdd\u952e";
			break;
		case '*':
			sttr = "*";
			break;
		case '#':
			sttr = "#";
			break;
		case '0':
			sttr = "0";
			break;
		case '1':
			sttr= "1";
			break;
		case '2':
			sttr = "2";
			break;
		case '3':
			sttr = "3";
			break;
		case '4':
			sttr = "4";
			break;
		case '5':
			sttr = "5";
			break;
		case '6':
			sttr = "6";
			break;
		case '7':
			sttr = "7";
			break;
		case '8':
			sttr = "8";
			break;
		case '9':
			sttr = "9";
			break;

		default:
			sttr = "\u672a\u77e5\u952e";
			break;
		}
		return sttr;
	}

	/**
	 * Player one gets the arrows and the centre key; player two gets keypad 4, 6 and 5.
	 */
	private static void defaultKey() {
		GameKey_Left[0] = DEVICE_LEFT;
		GameKey_Right[0] = DEVICE_RIGHT;
		GameKey_Fire[0] = KEY_MENU_OK;
		GameKey_Left[1] = KEY_LEFT;
		GameKey_Right[1] = KEY_RIGHT;
		GameKey_Fire[1] = KEY_MENU_OK_1;
	}
}
