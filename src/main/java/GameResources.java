/*
 * Static store for the whole game: screen layout, input keys, state numbers, strings, commands,
 * sounds, sprite frames, an image cache and the save data, with the helpers that load and draw
 * them. init must run first; it reads the app properties, the save record, the text, the commands,
 * the frame table and the sounds. drawFrame and the frame size methods resolve a frame id through
 * frameInfo to a whole image or a clip of a sheet, fetching images through the cache. Screens
 * extend the class and override update, tick and render.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameResources
{

	public GameResources()
	{
	}
	public static GameCanvas canvas;
	public static int screenWidth;
	public static int lineHeight;
	public static int playHeight;
	public static int hudY;
	public static Image backBuffer;
	public static Graphics backBufferGraphics;
	public static Image background;
	public static boolean ready;
	public static int cursorX;
	public static int cursorY;
	public static int cursorOffsetX;
	public static int cursorOffsetY;
	/**
	 * Image zoom in percent; setBackground and drawBackground derive it, and it is saved at offset
	 * 0.
	 */
	public static int scale;
	public static Image barBuffer;
	public static Graphics barBufferGraphics;
	public static int currentKey;
	public static int pendingKey;
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static Random random = new Random();
	public static int currentState;
	public static int nextState;
	/**
	 * 474 bytes kept as one record; the code here uses offset 0 for scale, byte 4 to turn sound
	 * off when nonzero, 6 and 10 for the view position and 15 for userId, each int as 4 big-endian
	 * bytes.
	 */
	public static byte[] saveData;
	/**
	 * Counts frames since the last screen change and timestamps the image cache slots.
	 */
	public static int frameCount;
	public static Command startCommand;
	public static Command nextCommand;
	public static Command confirmCommand;
	public static Command cancelCommand;
	public static Command noCommand;
	public static Command backCommand;
	public static Command selectCommand;
	public static Command scoresCommand;
	public static Command menuBackCommand;
	public static Command aboutCommand;
	public static Command helpCommand;
	public static Command[] softKeys;
	public static String strings[] = new String[63];
	public static String smsInfo[];
	public static String serverUrl;
	public static String highscoreURL;
	/**
	 * Two signed values per frame id: the image or sheet id, then the index in the sheet, where -1
	 * means the whole image.
	 */
	public static int frameInfo[][];
	private static int frameDataClips[][][];
	private static Image cacheImages[];
	private static int cacheImgIds[];
	private static int cacheLastAccess[];
	public static byte img_bytes[];
	/**
	 * -1 when no sound is playing.
	 */
	private static int current_sound;
	public static Sound aSounds[];

	/**
	 * Reads two UTF strings: all texts joined, then one char per text holding its length. For
	 * example, lengths 3 and 5 give strings[0] = s[0..3) and strings[1] = s[3..8).
	 */
	private static void loadStrings()
		throws IOException
	{
		InputStream is = strings.getClass().getResourceAsStream("/ru.lng");
		DataInputStream dis = new DataInputStream(is);
		String s = null, s1 = null;
		try
		{
			s = dis.readUTF();
			s1 = dis.readUTF();
		}
		finally
		{
			dis.close();
		}
		int N = s1.length();
		// A wrong count throws before any entry is filled. init swallows the exception, so every
		// getString call then returns null.
		if(N != 63)
			throw new IOException("Wrong string count: " + N);
		int offs = 0;
		for(int i = 0; i < N; i++)
		{
			int len = s1.charAt(i);
			strings[i] = s.substring(offs, offs + len);
			offs += len;
		}
	}

	public static void init()
	{
		serverUrl = Application.instance.getAppProperty("Server-URL");
		if(serverUrl == null || serverUrl.length() == 0)
			serverUrl = "www.server.example";
		highscoreURL = Application.instance.getAppProperty("Leaderboard-URL");
		if(highscoreURL == null || highscoreURL.length() == 0)
			highscoreURL = "www.server.example";
		canvas = Application.gameCanvas;
		// Allocated before loadRecord copies into it; it stays all zero when no record exists.
		saveData = new byte[474];
		loadRecord();
		loadInfo();
		try
		{
			loadStrings();
		}
		catch(Exception e) { }
		// Commands need the strings first; if loadStrings failed, every label here is null.
		backCommand = new Command(getString(0), Command.BACK, 1);
		helpCommand = new Command(getString(1), Command.BACK, 1);
		aboutCommand = new Command(getString(7), Command.BACK, 1);
		scoresCommand = new Command(getString(10), Command.BACK, 1);
		menuBackCommand = new Command(getString(6), Command.BACK, 1);
		selectCommand = new Command(getString(9), Command.OK, 0);
		confirmCommand = new Command(getString(2), Command.OK, 0);
		cancelCommand = new Command(getString(3), Command.OK, 0);
		nextCommand = new Command(getString(5), Command.OK, 0);
		startCommand = new Command(getString(4), Command.OK, 0);
		noCommand = new Command(getString(8), Command.OK, 0);
		MenuCanvas.userId = getSint32(15);
		// Read signed, so the -1 index marker survives.
		frameInfo = loadDataFile("framesInfo.bin", 2, true);
		loadSounds();
	}

	private static void loadSounds()
	{
		// Sounds come from resources /0 to /4; one that fails stays null, and playing it later
		// only sets current_sound to -1.
		int sounds_cnt = 5;
		aSounds = new Sound[sounds_cnt];
		for(int i = 0; i < sounds_cnt; i++)
			try
			{
				aSounds[i] = new Sound(loadResource(Integer.toString(i)), 1);
			}
			catch(Exception exception) { }
	}

	public static void playSound(int n)
	{
		startSound(n);
	}

	private static void startSound(int n)
	{
		if(saveData[4] != 0)
			return;
		try
		{
			aSounds[n].play(1);
			current_sound = n;
		}
		catch(Exception ex)
		{
			current_sound = -1;
		}
	}

	public static void stopSound()
	{
		stopSoundIndex(current_sound);
	}

	/**
	 * Stops only when i is the playing index; with -1 the array access throws and is ignored.
	 */
	private static void stopSoundIndex(int i)
	{
		if(i == current_sound)
		{
			try
			{
				aSounds[i].stop();
			}
			catch(Exception exception) { }
			current_sound = -1;
		}
	}

	public void update()
	{
	}

	public void tick()
	{
	}

	public void render(Graphics g)
	{
	}

	public static void clearImageCache()
	{
		// Emptying the slots is enough: getCacheImage needs both the id and a non-null image for a
		// hit.
		if(cacheLastAccess != null)
			for(int i = 0; i < cacheLastAccess.length; i++)
				cacheLastAccess[i] = -1;
		if(cacheImages != null)
			for(int i = 0; i < cacheImages.length; i++)
				cacheImages[i] = null;
		System.gc();
		Thread.yield();
	}

	public static void setSoftKeys(Command left, Command right)
	{
		if(softKeys == null)
			softKeys = new Command[2];
		softKeys[0] = left;
		softKeys[1] = right;
		// Redraws the cached bar at once; without it GameCanvas draws the bar from softKeys each
		// frame.
		if(GameCanvas.barGraphics != null)
			Application.gameCanvas.renderSoftKeys(GameCanvas.barGraphics, 0);
	}

	public static int getSint32(int ofs)
	{
		try
		{
			// Big-endian read of 4 bytes at ofs; too few bytes throw and give 0.
			return (new DataInputStream(new ByteArrayInputStream(saveData, ofs, 4))).readInt();
		}
		catch(Exception e) { }
		return 0;
	}

	public static void save()
	{
		saveRecord();
	}

	public static void saveRecord()
	{
		RecordStore rs = null;
		try
		{
			// Keeps a single record: once one exists, the record with id getNextRecordID() - 1 is
			// overwritten.
			rs = RecordStore.openRecordStore("Kill_Boss", true);
			if(rs.getNumRecords() > 0)
				rs.setRecord(rs.getNextRecordID() - 1, saveData, 0, saveData.length);
			else
				rs.addRecord(saveData, 0, saveData.length);
		}
		catch(Exception ex) { }
		try
		{
			// rs is null when opening failed; the resulting exception is ignored.
			rs.closeRecordStore();
		}
		catch(Exception e) { }
	}

	private static void loadRecord()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("Kill_Boss", false);
			byte[] buf = rs.getRecord(rs.getNextRecordID() - 1);
			// A shorter record fills only the front of saveData; the rest keeps its zeros.
			System.arraycopy(buf, 0, saveData, 0, Math.min(saveData.length, buf.length));
			rs.closeRecordStore();
		}
		catch(Exception e) { }
	}

	private static void loadInfo()
	{
		try
		{
			byte buf[] = loadResource("pay.dat");
			// The first 3 bytes are skipped; any failure here ends the MIDlet.
			smsInfo = MenuCanvas.wrapText(decodeModifiedUtf8(buf, 3, buf.length - 3), 0xffffff);
			return;
		}
		catch(Exception e)
		{
			Application.instance.notifyDestroyed();
		}
	}

	/**
	 * Decodes 1- to 3-byte UTF-8 sequences. A lead byte is sign-extended, so the masks drop the
	 * high bits: bytes 0xD0 0x9F give (0xFFFFFFD0 << 6) & 0xfc0 = 0x400, plus 0x1F, which is
	 * 0x41F. ASCII bytes pass through unchanged.
	 */
	private static String decodeModifiedUtf8(byte src[], int offs, int len)
	{
		StringBuffer result = new StringBuffer();
		for(int soffs = 0; soffs < len; soffs++)
		{
			int c = src[offs + soffs];
			if((c & 0x80) != 0 && ++soffs < len)
			{
				byte next = src[offs + soffs];
				if((c & 0xe0) == 0xe0)
				{
					if(++soffs < len)
						c = ((c & 0xf) << 12) | ((next & 0x3f) << 6) | ((src[offs + soffs] & 0x3f) << 0);
				} else
				{
					c = ((c << 6) & 0xfc0) | (next & 0x3f);
				}
			}
			result.append((char)c);
		}
		return result.toString();
	}

	public static void writeSint32(int i, int ofs)
	{
		try
		{
			ByteArrayOutputStream a = new ByteArrayOutputStream();
			(new DataOutputStream(a)).writeInt(i);
			byte bytes[] = a.toByteArray();
			// Writes i big-endian into saveData[ofs..ofs+4); only memory changes until save is
			// called.
			System.arraycopy(bytes, 0, saveData, ofs, Math.min(bytes.length, 4));
		}
		catch(Exception e) { }
	}

	/**
	 * writeUTF adds a 2-byte length, so a 47-byte slot holds up to 45 encoded bytes. A longer
	 * string is cut off, and readStringAt then returns "".
	 */
	public static void writeStringAt(String s, int ofs)
	{
		try
		{
			ByteArrayOutputStream a = new ByteArrayOutputStream();
			(new DataOutputStream(a)).writeUTF(s);
			byte bytes[] = a.toByteArray();
			System.arraycopy(bytes, 0, saveData, ofs, Math.min(bytes.length, 47));
		}
		catch(Exception e) { }
	}

	public static String readStringAt(int ofs)
	{
		try
		{
			// Reads through the same 47-byte slot that writeStringAt fills; a failure gives an
			// empty string.
			return (new DataInputStream(new ByteArrayInputStream(saveData, ofs, 47))).readUTF();
		}
		catch(Exception e) { }
		return "";
	}

	public static String getString(int string_idx)
	{
		if(string_idx >= 0 && strings != null && string_idx < strings.length)
			return strings[string_idx];
		else
			return null;
	}

	public static byte[] loadResource(String fileName)
	{
		// Names are made absolute so they resolve from the jar root, not from the class's package.
		if(fileName.charAt(0) != '/')
			fileName = '/' + fileName;
		try
		{
			java.io.InputStream inputstream = Application.instance.getClass().getResourceAsStream(fileName);
			byte buffer[] = new byte[1024];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int result = 1;
			// Reads 1024-byte chunks until read returns 0 or -1; a missing resource throws and
			// gives null.
			while(result > 0)
			{
				if((result = inputstream.read(buffer)) > 0)
					out.write(buffer, 0, result);
			}
			inputstream.close();
			return out.toByteArray();
		}
		catch(Exception ex) { }
		return null;
	}

	public static int randomInt(int maxval)
	{
		// Values of 0 or less come back unchanged; otherwise the result is in 0..maxval-1.
		if(maxval <= 0)
			return maxval;
		else
			return Math.abs(random.nextInt()) % maxval;
	}

	/**
	 * Each set is loaded once from "<id>.bin" as 4 unsigned bytes per frame: x, y, width and
	 * height in the sheet. The array grows to set_id+1 and keeps the sets already loaded.
	 */
	private static void loadFrameSet(int set_id)
	{
		if(frameDataClips != null && frameDataClips.length > set_id && frameDataClips[set_id] != null)
			return;
		if(frameDataClips == null)
			frameDataClips = new int[set_id + 1][][];
		else
		if(frameDataClips.length <= set_id)
		{
			int oldClips[][][] = frameDataClips;
			frameDataClips = new int[set_id + 1][][];
			System.arraycopy(oldClips, 0, frameDataClips, 0, oldClips.length);
		}
		frameDataClips[set_id] = loadDataFile(Integer.toString(set_id) + ".bin", 4, false);
	}

	public static void drawFrame(Graphics g, int frame_id, int x, int y, int anchor)
	{
		// Whole-image frames are drawn with the anchor as given.
		if(frameInfo[frame_id][1] == -1)
		{
			g.drawImage(getCacheImage(frameInfo[frame_id][0]), x, y, anchor);
			return;
		}
		int set_id = frameInfo[frame_id][0];
		int frame_idx = frameInfo[frame_id][1];
		loadFrameSet(set_id);
		int nx = x;
		int ny = y;
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		// For example, a frame 16 wide with HCENTER at x=50 gives nx=42.
		if((anchor & Graphics.RIGHT) != 0)
			nx -= frameDataClips[set_id][frame_idx][2];
		else
		if((anchor & Graphics.HCENTER) != 0)
			nx -= frameDataClips[set_id][frame_idx][2] / 2;
		if((anchor & Graphics.BOTTOM) != 0)
			ny -= frameDataClips[set_id][frame_idx][3];
		else
		if((anchor & Graphics.VCENTER) != 0)
			ny -= frameDataClips[set_id][frame_idx][3] / 2;
		// clipRect intersects the current clip, so only the frame's rectangle of the sheet shows,
		// and the sheet is shifted so that rectangle's corner lands on nx, ny; restoring the clip
		// afterwards stops later drawing being cut to the frame.
		g.clipRect(nx, ny, frameDataClips[set_id][frame_idx][2], frameDataClips[set_id][frame_idx][3]);
		g.drawImage(getCacheImage(set_id), nx - frameDataClips[set_id][frame_idx][0], ny - frameDataClips[set_id][frame_idx][1], Graphics.LEFT | Graphics.TOP);
		g.setClip(cx, cy, cw, ch);
	}

	public static int getFrameHeight(int frame_id)
	{
		if(frameInfo[frame_id][1] == -1)
			return getCacheImage(frameInfo[frame_id][0]).getHeight();
		else
		{
			loadFrameSet(frameInfo[frame_id][0]);
			return frameDataClips[frameInfo[frame_id][0]][frameInfo[frame_id][1]][3];
		}
	}

	public static int getFrameWidth(int frame_id)
	{
		if(frameInfo[frame_id][1] == -1)
			return getCacheImage(frameInfo[frame_id][0]).getWidth();
		else
		{
			loadFrameSet(frameInfo[frame_id][0]);
			return frameDataClips[frameInfo[frame_id][0]][frameInfo[frame_id][1]][2];
		}
	}

	private static int[][] loadDataFile(String filename, int dimension, boolean sign)
	{
		byte pack[] = loadResource(filename);
		// Rows of dimension bytes; leftover bytes that don't fill a row are dropped. With sign
		// false, byte 0xF0 reads as 240 instead of -16.
		int data[][] = new int[pack.length / dimension][dimension];
		for(int i = 0; i < data.length; i++)
		{
			data[i] = new int[dimension];
			for(int j = 0; j < dimension; j++)
				if(sign || pack[i * dimension + j] >= 0)
					data[i][j] = pack[i * dimension + j];
				else
					data[i][j] = pack[i * dimension + j] + 256;

		}

		return data;
	}

	// Images are kept in a cache of 20 slots; slots are freed when memory runs low.
	private static Image getCacheImage(int img_id)
	{
		// Allocated on first use; slot ids, images and access times share one index.
		if(cacheImages == null)
		{
			cacheImages = new Image[20];
			cacheImgIds = new int[20];
			cacheLastAccess = new int[20];
		}
		int lruIdx = -1;
		for(int i = 0; i < 20; i++)
		{
			// A hit refreshes the slot's access time to frameCount.
			if(cacheImgIds[i] == img_id && cacheImages[i] != null)
			{
				cacheLastAccess[i] = frameCount;
				return cacheImages[i];
			}
			// lruIdx first takes the first empty slot, not the oldest one.
			if(lruIdx < 0 && cacheImages[i] == null)
				lruIdx = i;
		}

		if(lruIdx >= 0)
			try
			{
				cacheImages[lruIdx] = Image.createImage("/" + img_id + ".png");
			}
			catch(Throwable t) { }
		// This path runs when no slot was empty, free memory is below 20000 bytes or the load
		// failed: the slot with the smallest access time is emptied if needed, then other slots,
		// oldest first, are emptied until memory is over 20000 and the image has loaded, or no
		// other slot holds an image.
		if(lruIdx < 0 || Runtime.getRuntime().freeMemory() < 20000 || cacheImages[lruIdx] == null)
		{
			System.gc();
			Thread.yield();
			if(lruIdx < 0)
			{
				for(int i = 0; i < 20; i++)
					if(lruIdx < 0 || cacheLastAccess[lruIdx] > cacheLastAccess[i])
						lruIdx = i;

				cacheImages[lruIdx] = null;
				System.gc();
				Thread.yield();
			}
			if(cacheImages[lruIdx] == null)
				try
				{
					cacheImages[lruIdx] = Image.createImage("/" + img_id + ".png");
				}
				catch(Throwable t) { }
			int destIdx = 0;
			while(destIdx >= 0 && (Runtime.getRuntime().freeMemory() < 20000 || cacheImages[lruIdx] == null))
			{
				destIdx = -1;
				for(int i = 0; i < 20; i++)
					if(i != lruIdx && cacheImages[i] != null && (destIdx < 0 || cacheLastAccess[destIdx] > cacheLastAccess[i]))
						destIdx = i;

				if(destIdx >= 0)
					cacheImages[destIdx] = null;
				System.gc();
				Thread.yield();
				if(cacheImages[lruIdx] == null)
					try
					{
						cacheImages[lruIdx] = Image.createImage("/" + img_id + ".png");
					}
					catch(Throwable t) { }
			}
		}

		// The slot is claimed even when the load failed, so the return can be null.
		cacheImgIds[lruIdx] = img_id;
		cacheLastAccess[lruIdx] = frameCount;
		return cacheImages[lruIdx];
	}

	public static void drawOutlinedString(Graphics g, String str, int x, int y, int anchor, int fg_color, int border_color)
	{
		// The border is drawn at four 1-pixel offsets, then the text on top in fg_color.
		g.setColor(border_color);
		g.drawString(str, x - 1, y + 0, anchor);
		g.drawString(str, x, y - 1 + 0, anchor);
		g.drawString(str, x + 1, y + 0, anchor);
		g.drawString(str, x, y + 1 + 0, anchor);
		g.setColor(fg_color);
		g.drawString(str, x, y + 0, anchor);
	}

	/**
	 * Stores img_bytes as the single kbImage record, then the scale and the view position as
	 * cursor plus offset at offsets 6 and 10, and writes saveData; nextState becomes 5, or 24 when
	 * the image could not be stored.
	 */
	public static void saveGame()
	{
		int res = 5;
		if(img_bytes != null)
		{
			boolean exec = true;
			for(int i = 0; exec; i++)
			{
				exec = false;
				RecordStore rs = null;
				try
				{
					rs = RecordStore.openRecordStore("kbImage", true);
					if(rs.getNumRecords() > 0)
						rs.setRecord(rs.getNextRecordID() - 1, img_bytes, 0, img_bytes.length);
					else
						rs.addRecord(img_bytes, 0, img_bytes.length);
				}
				catch(Exception ex)
				{
					res = 24;
				}
				try
				{
					rs.closeRecordStore();
				}
				catch(Exception e) { }
			}

		}
		writeSint32(scale, 0);
		writeSint32(cursorX + cursorOffsetX, 6);
		writeSint32(cursorY + cursorOffsetY, 10);
		save();
		GameScreen.loaded = false;
		nextState = res;
	}

	public static void setBackground(byte b[])
	{
		// Frees the old image and collects garbage before decoding, so both don't need memory at
		// once.
		int res = 2;
		background = null;
		System.gc();
		Thread.yield();
		try
		{
			Thread.sleep(10L);
		}
		catch(Exception ie) { }
		try
		{
			background = Image.createImage(b, 0, b.length);
			img_bytes = b;
		}
		catch(Throwable t)
		{
			res = 23;
		}
		// A failed decode falls back to the saved or default background through drawBackground,
		// and nextState becomes 23.
		if(background == null)
		{
			drawBackground();
		} else
		{
			// Fits the image inside an area 12 pixels smaller than screenWidth by hudY, then
			// centers the view. For example, with hudY 274, width 240 and a 400x300 image, scale =
			// min(26200/300 = 87, 22800/400 = 57) = 57, and the view starts at ((228 - 240)/2,
			// (171 - 274)/2) = (-6, -51).
			scale = Math.min(((hudY - 12) * 100) / background.getHeight(), ((screenWidth - 12) * 100) / background.getWidth());
			MenuCanvas.clampView(((background.getWidth() * scale) / 100 - screenWidth) / 2, ((background.getHeight() * scale) / 100 - hudY) / 2);
			GameScreen.loaded = false;
			MenuCanvas.repaintRegion(0, 0, screenWidth, hudY);
		}
		nextState = res;
	}

	public static byte[] loadSavedBackground()
	{
		byte buf[] = null;
		try
		{
			RecordStore rs = RecordStore.openRecordStore("kbImage", false);
			buf = rs.getRecord(rs.getNextRecordID() - 1);
			rs.closeRecordStore();
		}
		catch(Throwable t) { }
		return buf;
	}

	public static void drawBackground()
	{
		// Reloads when new image bytes are pending or nothing is loaded: first the kbImage record,
		// then the image of frame 13.
		if(img_bytes != null || background == null)
		{
			background = null;
			try
			{
				byte b[] = null;
				if((b = loadSavedBackground()) != null)
					background = Image.createImage(b, 0, b.length);
			}
			catch(Throwable e)
			{
				background = null;
			}
			try
			{
				if(background == null)
					background = getCacheImage(frameInfo[13][0]);
			}
			catch(Exception ex) { }
		}
		img_bytes = null;
		// A saved scale above 0 restores the saved view; 0, as in fresh save data, refits and
		// centers as setBackground does.
		scale = getSint32(0);
		// Needs hudY and playHeight, which GameCanvas.render sets on the first paint.
		if(backBuffer == null)
		{
			backBuffer = Image.createImage(screenWidth, hudY);
			backBufferGraphics = backBuffer.getGraphics();
		}
		if(barBuffer == null)
		{
			barBuffer = Image.createImage(screenWidth, playHeight);
			if(barBuffer != null)
				barBufferGraphics = barBuffer.getGraphics();
		}
		if(scale > 0)
		{
			MenuCanvas.clampView(getSint32(6), getSint32(10));
		} else
		{
			scale = Math.min(((hudY - 12) * 100) / background.getHeight(), ((screenWidth - 12) * 100) / background.getWidth());
			MenuCanvas.clampView(((background.getWidth() * scale) / 100 - screenWidth) / 2, ((background.getHeight() * scale) / 100 - hudY) / 2);
		}
		MenuCanvas.repaintRegion(0, 0, screenWidth, hudY);
	}

	static
	{
		// lineHeight comes from the font before any layout uses it.
		lineHeight = smallFont.getHeight();
		current_sound = -1;
	}

}
