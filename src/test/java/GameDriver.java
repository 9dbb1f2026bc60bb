import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in MicroEmulator's headless device, with the JAD's
 * attributes, and drives it with key codes as the device sends them.
 */
public final class GameDriver {
	public static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static Game game;

	public static synchronized Game start() {
		if (game == null) {
			Thread device = new Thread(() -> Headless.main(new String[] { "--rms", "memory",
					"--appclassloader", "system", "--propertiesjad", System.getProperty("jad.file"), "Game" }));
			device.setDaemon(true);
			device.start();
			waitFor("the MIDlet", () -> MIDletBridge.getMIDletAccess() != null
					&& MIDletBridge.getMIDletAccess().getDisplayAccess() != null);
			game = (Game) MIDletBridge.getMIDletAccess().midlet;
		}
		return game;
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, condition, 30000);
	}

	public static void waitFor(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (state " + LibGame.currentState + ")");
			}
			sleep(10);
		}
	}

	/** Waits until the loop has entered the state and input is taken again. */
	public static void waitState(int state) {
		waitFor("state " + state, () -> LibGame.currentState == state && !LibGame.switching);
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static void down(int key) {
		display().keyPressed(key);
		sleep(50);
	}

	public static void up(int key) {
		display().keyReleased(key);
		sleep(50);
	}

	/** Presses and releases the key, and returns once the game has handled both. */
	public static void press(int key) {
		down(key);
		up(key);
		boolean[] handled = { false };
		javax.microedition.lcdui.Display.getDisplay(start()).callSerially(() -> handled[0] = true);
		waitFor("the key to be handled", () -> handled[0]);
	}

	public static void hold(int key, long millis) {
		display().keyPressed(key);
		sleep(millis);
		up(key);
	}

	/** Presses each key once the menu on screen takes input. */
	public static void menu(int... keys) {
		for (int key : keys) {
			waitMenu();
			press(key);
		}
	}

	/** Waits until a menu has fully drawn (read between two paints) and takes input. */
	public static void waitMenu() {
		waitFor("a menu", () -> {
			synchronized (LibGame.canvas) {
				return Game.menuReady && !LibGame.switching;
			}
		});
	}

	/** From wherever the test left it, back to the main menu with nothing paused. */
	public static void toMainMenu() {
		start();
		waitFor("the game to start", () -> LibGame.currentState > -1 && !LibGame.switching);
		if (LibGame.currentState == 7) {
			menu(LEFT_SOFT);
		} else {
			// as the pause menu's Quit does
			Game.gamePaused = false;
			Stage.speedLevel = 0;
			LibGame.setState(25);
		}
		waitState(25);
	}

	/** Main menu START, the mode's item, the briefing, then the turtle: play begins. */
	public static void play(int mode, int turtle) {
		toMainMenu();
		menu('5');
		waitState(1);
		menu(mode == 10 ? '2' : '8', '5');
		waitState(42);
		menu('5');
		waitState(12);
		for (int i = 0; i < turtle; i++) {
			menu('6');
		}
		menu('5');
		waitState(mode);
	}

	/** Reads a hiscore table straight from its record store: five score and name pairs. */
	public static Object[][] savedTable(int id) throws Exception {
		RecordStore store = RecordStore.openRecordStore("over" + MIDletBridge.getAppProperty("MIDlet-Name") + id, false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1)));
		Object[][] rows = new Object[5][];
		for (int i = 0; i < 5; i++) {
			int score = in.readInt();
			rows[i] = new Object[] { score, in.readUTF() };
		}
		store.closeRecordStore();
		return rows;
	}

	/** A private field of the owner, for tests that reach a case quickly. */
	public static Field field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}

	public static Object get(Object owner, String name) {
		try {
			return field(owner, name).get(owner);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	public static void set(Object owner, String name, Object value) {
		try {
			field(owner, name).set(owner, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
