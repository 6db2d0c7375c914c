/*
 * Supplies the 75 level layouts and a cursor over them. Levels 0-24, 25-49 and 50-74 come from
 * three resource files. Each level is 11 rows of 4 bytes stored one after another. getGrid unpacks
 * each byte into two nibbles, giving an 11x8 grid of values 0 to 15.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PPLLevel {
	
	private static int curlevel,levelcount;

	public PPLLevel(){
		System.gc();
		curlevel=0;
		levelcount=75;
	}
	
	public static int getLevelCount(){
		return levelcount;
	}
	
	public static void reset(int level){
		// Clamps the level, so reset(80) gives 74.
		if(level>=levelcount) level=levelcount-1;
		curlevel=level;
	}
	
	public static int getNextLevel(){
		// Returns the current level and then advances. After 74 has been returned, the cursor is
		// at 75 and calls return -1.
		if(curlevel>=levelcount) return -1;
		else return (curlevel)++;
	}

	public byte[][] getGrid(int level) {
		byte[][] _grid;
		InputStream _is = null;

		_grid = new byte[11][8];

		// Level 30, for example, reads level1.bin at index 5.
		if (level < 25) {
			_is = getClass().getResourceAsStream("/level0.bin");
		} else if (level < 50) {
			_is = getClass().getResourceAsStream("/level1.bin");
			level -= 25;
		} else {
			_is = getClass().getResourceAsStream("/level2.bin");
			level -= 50;
		}

		DataInputStream _in = new DataInputStream(_is);
		// Reads levels 0 to level in turn, each overwriting the last, so only the requested level
		// remains.
		for (int j = 0; j <= level; j++) {
			for (int i = 0; i < 11; i++) {
				try {
					_in.readFully(_grid[i], 0, 4);
				} catch (IOException e) {
					System.out.println("level error");
				}
			}
		}

		for (int i = 0; i < 11; i++) {
			// Unpacks from column 7 down, so that bytes 0 to 3 are read before they are
			// overwritten; for example, 0x3A becomes 3 and 10.
			_grid[i][7] = (byte) Math.abs(_grid[i][3] & 0x0f);
			_grid[i][6] = (byte) Math.abs((_grid[i][3] >> 4));
			_grid[i][5] = (byte) Math.abs(_grid[i][2] & 0x0f);
			_grid[i][4] = (byte) Math.abs((_grid[i][2] >> 4));
			_grid[i][3] = (byte) Math.abs(_grid[i][1] & 0x0f);
			_grid[i][2] = (byte) Math.abs((_grid[i][1] >> 4));
			_grid[i][1] = (byte) Math.abs(_grid[i][0] & 0x0f);
			_grid[i][0] = (byte) Math.abs(_grid[i][0] >> 4);

		}

		try {
			_is.close();
		} catch (IOException e) {
			System.out.println("close error");
		}
		
		_is=null;
		return _grid;
	}

}
