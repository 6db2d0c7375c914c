/*
 * Redefines player 1's left key through the key setup list and turns sound off. Then checks both
 * are written to the para record, restored by readPara over changed values, and used in a new
 * game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {

	@Test
	public void keySetupAndSoundAreKeptAndPlay() throws Exception {
		Phone.start();
		Phone.choose(3);
		Phone.choose(0);
		List keys = (List) Phone.current();
		Phone.select(keys, 0);
		Phone.waitState(51);
		byte[] left = Phone.get("GameKey_Left");
		// In state 51 a soft key is not taken as the new key, but '1' is, and the list entry then
		// shows it.
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(51, PPKernel.state);
		assertEquals(Phone.LEFT, left[0]);
		Phone.key('1');
		Phone.waitState(50);
		assertEquals("\u73a9\u5bb61\u5de6: 1", keys.getString(0));
		assertEquals('1', left[0]);
		Phone.answer(keys, Phone.get("CmdCancel"));
		Phone.waitState(23);

		Phone.choose(1);
		assertFalse((Boolean) Phone.get("Snd"));
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitState(20);
		RecordStore para = RecordStore.openRecordStore("para", false);
		byte[] record = para.getRecord(1);
		para.closeRecordStore();
		// Bit 0 of byte 0 is clear with sound off, and byte 1 holds player 1's left key.
		assertEquals(0, record[0] & 1);
		assertEquals('1', record[1]);

		left[0] = Phone.LEFT;
		Phone.set("Snd", true);
		Phone.call("readPara");
		assertEquals('1', left[0]);
		assertFalse((Boolean) Phone.get("Snd"));

		Phone.newGame();
		int[] aim = Phone.get("AimAngle");
		Phone.key(Phone.LEFT);
		// LEFT no longer turns the aim, while '1' turns it by 2.
		assertEquals(90, aim[0]);
		Phone.key('1');
		assertEquals(92, aim[0]);
	}
}
