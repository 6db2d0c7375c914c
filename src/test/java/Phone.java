import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's Headless mode in this JVM, as the phone does,
 * presses its keys, answers its screens' commands and reads the game's fields.
 */
class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Starts the MIDlet and waits for the main menu; the first key after start-up is used up. */
	static void start() {
		Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "PPTang"}));
		host.setDaemon(true);
		host.start();
		waitState(20);
		key('0');
	}

	static void key(int code) {
		PPTang.pKernel.keyPressed(code);
		PPTang.pKernel.keyReleased(code);
		sleep(300);
	}

	/** Moves down to menu entry index and chooses it. */
	static void choose(int index) {
		for (int i = 0; i < index; i++) {
			key(DOWN);
		}
		key(SELECT);
	}

	/** A key on a screen that waits for one (stage end, game over, match result). */
	static void keyWhenWaiting(int state) {
		waitState(state);
		waitFor(() -> (Boolean) get("wait_key"));
		key(SELECT);
	}

	/** Starts a one-player game at level 1 from the main menu. */
	static void newGame() {
		choose(0);
		choose(0);
		waitPlay();
	}

	/** Waits until a game or round has started to run, after its banner. */
	static void waitPlay() {
		waitFor(() -> PPKernel.state == 40 && (Long) get("gameTime") > 0);
	}

	/** Clears player p's field but for the given cells {row, column, colour}, and loads the shooter. */
	static void field(int p, int ball, int[]... cells) {
		byte[][] grid = ((byte[][][]) get("Grid"))[p];
		for (byte[] row : grid) {
			java.util.Arrays.fill(row, (byte) 0);
		}
		for (int[] c : cells) {
			grid[c[0]][c[1]] = (byte) c[2];
		}
		((byte[]) get("curball"))[p] = (byte) ball;
	}

	/** Fires player 0's ball with the fire key and waits until it has landed and been judged. */
	static void fire() {
		byte[] userstate = get("userstate");
		key(SELECT);
		waitFor(() -> userstate[0] == 0 || PPKernel.state != 40);
	}

	/** Makes another screen current, so the game loop ends and the rules can be called alone. */
	static void stopLoop() {
		PPTang.disp.setCurrent(new Form("test"));
		waitFor(() -> (Boolean) get("act_stop"));
	}

	static Displayable current() {
		return PPTang.disp.getCurrent();
	}

	/** Chooses entry index of an implicit List, as its select key does. */
	static void select(List list, int index) {
		list.setSelectedIndex(index, true);
		answer(list, List.SELECT_COMMAND);
	}

	/** The command of the given type that the screen offers. */
	static Command command(Displayable d, int type) {
		for (Object c : (java.util.Vector<?>) invoke(Displayable.class, d, "getCommands")) {
			if (((Command) c).getCommandType() == type) {
				return (Command) c;
			}
		}
		throw new AssertionError("no command of type " + type);
	}

	/** Hands the command to the screen's listener, as the phone does when it is chosen. */
	static void answer(Displayable d, Command c) {
		((CommandListener) invoke(Displayable.class, d, "getCommandListener")).commandAction(c, d);
		sleep(300);
	}

	static void waitState(int state) {
		waitFor(() -> PPKernel.state == state);
	}

	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out in state " + PPKernel.state + " on " + current());
			}
			sleep(20);
		}
	}

	/** A static field of PPKernel, private ones included. */
	@SuppressWarnings("unchecked")
	static <T> T get(String name) {
		try {
			Field f = PPKernel.class.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(String name, Object value) {
		try {
			Field f = PPKernel.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a PPKernel method (on the running kernel if it is not static). */
	static Object call(String name, Object... args) {
		return invoke(PPKernel.class, PPTang.pKernel, name, args);
	}

	/** Calls the method of that name and number of arguments declared by type. */
	static Object invoke(Class<?> type, Object target, String name, Object... args) {
		for (Method m : type.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				try {
					m.setAccessible(true);
					return m.invoke(target, args);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
