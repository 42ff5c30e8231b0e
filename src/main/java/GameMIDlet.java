/*
 * Serves as the MIDlet entry point and as a static toolkit for the rest of the game. Lifecycle
 * calls go to GameCanvas, while this class holds localized strings, settings and high scores in
 * record stores, score upload over HTTP, image loading from a resource pack, bitmap-font text and
 * fixed-point math. The constructor computes glyph offsets and then loads settings, which parses
 * the string resource, selects a language and builds the menu commands. Only after that does it
 * open the high-score store, whose default records use the loaded player name. Images are first
 * queued by name and decoded later in one pass by loadImages. Many methods share static scratch
 * fields, so their calls must not interleave.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements RecordComparator so that the high-score enumeration opened in openEnumeration is kept
 * sorted by this class's compare method.
 */
public class GameMIDlet extends MIDlet implements RecordComparator {
	/**
	 * Set only when the high-score store is found empty and filled with defaults.
	 */
	static boolean firstRun = false;
	/**
	 * The single instance; getAppProperty and resource lookups go through it, which is why the
	 * constructor sets it before loading settings.
	 */
	static GameMIDlet instance;
	static String playerName;
	
	/**
	 * The 29 strings of the current language, read from keys "t<language index>.<i>"; entry 28
	 * serves as the default player name.
	 */
	static final String [] texts = new String [29];
	/**
	 * Language names read once from keys l0, l1, ... up to the first missing key.
	 */
	static String [] languages;
	static byte languageIndex;
	
	/**
	 * Filled by buildCommands, one Command per triple of commandTable.
	 */
	static final Command [] menuCommands = new Command [5];
	/**
	 * Triples of text index, Command type and priority.
	 */
	static final byte [] commandTable = {
		16, Command.ITEM, 2,
		6, Command.ITEM, 2,
		10, Command.BACK, 1,
		24, Command.ITEM, 2,
		5, Command.EXIT, 1
	};
	
	static boolean postScores;
	static RecordStore highScoreStore;
	static RecordEnumeration recordEnum;
	static int score;
	static String userName;
	static boolean pendingUpload;	
	/**
	 * A slot holds a decoded image; the matching imageNames entry holds a file name waiting for
	 * loadImages and is cleared when that image is decoded.
	 */
	static final Image [] images = new Image [18];
	static final String [] imageNames = new String [images.length];
	/**
	 * Open only while loadImages runs; readPakString and readPakInt read from it.
	 */
	static DataInputStream resourceStream;
	/**
	 * Maps an animation key to a Vector of int lists, filled by cacheAnimation.
	 */
	static Hashtable animationCache = null;
	/**
	 * Parsed lazily from /p.txt by getString and dropped by selectLanguage to free memory, so a
	 * later lookup parses the file again.
	 */
	static Hashtable stringTable;
	
	static final Random random = new Random(System.currentTimeMillis());

	// glyph widths of the font image, indexed by mapChar()
	static final byte [] charWidths = {
		4, 5, 10, 6, 9, 8,   3, 5, 5,   7,
		9, 4, 4,  4, 6, 7,   6, 6, 6,   7,
		6, 7, 6,  7, 7, 4,   4, 8, 8,   8,
  
		5, 12, 7, 7, 5, 7,   6, 6, 7,   7,
		4, 5,  7, 5, 8, 7,   7, 7, 7,   7,
		6, 6,  7, 7, 9, 7,   8, 6, 7,   7,
  
		7, 7,  7, 7, 8, 5, 6, 6, 6,   6,
		4, 4,  5, 5, 8, 7,   7, 7, 7,   7,
		7, 8,  7, 7, 7, 7,   7, 8
	};
	/**
	 * Prefix sums of charWidths, filled by the constructor: widths 4, 5, 10 give offsets 0, 4, 9,
	 * 19, each glyph's x position if the font image were one single row.
	 */
	static final int [] charOffsets = new int [charWidths.length];
	
	/**
	 * The last four image slots are reserved: font at 17, digits at 16, background at 15 and logo
	 * at 14.
	 */
	static final byte fontImageIndex = (byte)(images.length - 1);
	static final byte digitImageIndex = (byte)(images.length - 2);
	static final byte bgImageIndex = (byte)(images.length - 3);
	static final byte logoImageIndex = (byte)(images.length - 4);
	
	/**
	 * These scratch fields are shared. drawText, measureText, wrapText, drawNumber, fetchUrl,
	 * insertScore and createSprite overwrite index, cursor or count, so a caller looping
	 * around them needs its own counter.
	 */
	static int glyphOffset;
	static int glyphRow;
	/**
	 * Total glyph width of each 14-pixel row of the font image, set once by computeLineWidths;
	 * drawText needs it before it can draw.
	 */
	static int [] lineWidths;
	static char currentChar;
	static int digit;
	static int divisor;
	static int index;
	static int cursor;
	static int count;
	static int lineWidth;
	static int charIndex;
	
	public GameMIDlet () 
	{		
		// A second construction leaves the shared state untouched.
		if (instance != null)
			return;
		
		int offset = 0;
		instance = this;
		
		for (int i = 0; i < charWidths.length; i++) {
			charOffsets[i] = offset;
			offset += charWidths[i];
		}
		
		// loadSettings runs first because openHighScores writes its default records with
		// playerName.
		loadSettings();
		openHighScores();
		GameCanvas.initLayout();
	}
	
	
	//##### MIDlet
	
	protected void startApp() throws MIDletStateChangeException 
	{
		GameCanvas.start();
	}


	protected void pauseApp()
	{
		GameCanvas.pause();
	}


	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		// Stops the canvas before settings are written, then tells the platform the MIDlet has
		// ended.
		GameCanvas.stop();
		saveSettings();		
		
		notifyDestroyed();	
	}
	
	
	/**
	 * Picks the first language whose stored name starts with the given prefix, loads its texts and
	 * rebuilds the commands; a null or unmatched prefix selects language 0. With languages "en"
	 * and "de", "de" selects index 1.
	 */
	static void selectLanguage (String language) 
	{
		byte index;

		if (languages == null) {
			int n = 0;
			String s = null;
			while ((s = getString("l" + n)) != null) ++n;
			
			languages = new String [n];
			for (int i = 0; i < n; ++i) {
				languages[i] = getString("l" + i);
			}
		}

		languageIndex = 0;

		for (index = 0; index < languages.length; ++index) {
			if (language != null && languages[index].startsWith(language)) {
				languageIndex = index;
				break;
			}
		} 

		for (int i = 0; i < texts.length; ++i) {
			texts[i] = getString("t" + languageIndex + "." + i);
		}
				
		stringTable.clear();
		stringTable = null;

		buildCommands();
		System.gc();
	}
	
	
	static void buildCommands () 
	{
		GameCanvas.instance.removeAllCommands();
		
		// Each triple yields one command; the first builds texts[16] as an ITEM command of
		// priority 2.
		for (byte i = 0; i < commandTable.length; i += 3)
			menuCommands[i / 3] = new Command(texts[commandTable[i]], commandTable[i + 1], commandTable[i + 2]);
	}	
	
	
	//##### High scores
	
	static void openHighScores() 
	{
		try {
			// Opens the store, creating it when absent; a fresh store has no records and receives
			// five defaults.
			highScoreStore = RecordStore.openRecordStore("yeti1dc_high", true);
		
			if (highScoreStore.getNumRecords() <= 0) { // initialize
				firstRun = true;

				for (int i = 0; i < 5; ++i) {
					// Default scores are 64700, 129400, 194100, 258800 and 323500, each added as a
					// new record (id -1) with no upload pending.
					saveRecord(-1, playerName, 323500 * (i + 1) / 5, false);
				}
			}
		} catch (Exception e) {
			log("Exception in initRecordStore()...");
			log(e.getMessage());
		}
	}
	
	
	static void openEnumeration ()
	{
		try {
			// A null filter, this instance as comparator and keepUpdated true make records come
			// highest score first, with the order following later changes to the store.
			recordEnum = highScoreStore.enumerateRecords(null, instance, true);
		} catch (Exception e) {
			log("Exception in enumerateRecords()...");
			log(e.getMessage());
		}
	}
	
	
	/**
	 * Returns the id of the next record in the open enumeration and copies its fields into score,
	 * userName and pendingUpload; openEnumeration must run first.
	 */
	static int readNextRecord ()
	{
		try {
			if (recordEnum.hasNextElement()) {
				int recordId = recordEnum.nextRecordId();				
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(highScoreStore.getRecord(recordId)));
				
				// Field order matches saveRecord: score, name, pending flag.
				score = in.readInt();
				userName = in.readUTF();
				pendingUpload = in.readBoolean();
				
				return recordId;
			}
		} catch (Exception e) {
			log("Exception in readNext()...");
			log(e.getMessage());
		}

		// Reaching the end, or a read error, destroys the enumeration and returns -1.
		try { recordEnum.destroy(); } catch (Exception e) {}
		recordEnum = null;
		return -1;
	}
	
	
	/**
	 * Orders records by the int they start with, higher first: a record of 500 against one of 300
	 * returns -1. A record that cannot be read compares as 0.
	 */
	public int compare (byte [] r1, byte [] r2) 
	{
		DataInputStream in1 = new DataInputStream(new ByteArrayInputStream(r1));
		DataInputStream in2 = new DataInputStream(new ByteArrayInputStream(r2));
		int i1 = 0, i2 = 0;
		
		try {
			i1 = in1.readInt();
			i2 = in2.readInt();
		} catch (Exception e) {
			log("Exception in compare()...");
			log(e.getMessage());
		}
		
		return i1 > i2 ? -1 : i1 < i2 ? 1 : 0;
	}	
	
	
	/**
	 * Stores score, name and the pending-upload flag as one record; recordId -1 appends a new
	 * record, and any other id overwrites that record.
	 */
	static void saveRecord (int recordId, String userName, int score, boolean pendingUpload) 
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dOut = new DataOutputStream(out);

			dOut.writeInt(score);
			dOut.writeUTF(userName);
			dOut.writeBoolean(pendingUpload);

			byte [] bytes = out.toByteArray();

			if (recordId != -1)
				highScoreStore.setRecord(recordId, bytes, 0, bytes.length);
			else
				highScoreStore.addRecord(bytes, 0, bytes.length);
		} catch (Exception e) {
			log("Exception in setRecord()...");
			log(e.getMessage());
		}		
	}
	
	
	/**
	 * Walks the records from highest score down, counting in index those that beat newScore
	 * strictly, so a tie ranks the new score ahead. Returns the rank, or 0 when the score does not
	 * qualify. With the five defaults and 100000, four records beat it, so the rank is 5.
	 */
	static int insertScore (int newScore) 
	{
		int recordId = -1;
		int oldId = -1;
		int oldScore = 0;

		openEnumeration();
		index = 1;
		
		while ((oldId = readNextRecord()) != -1) {
			recordId = oldId;
			oldScore = score;

			if (newScore < oldScore)
				++index;
		}
		
		// recordId and oldScore come from the last, lowest record, which a qualifying score
		// overwrites; the upload flag is set only for rank 1.
		if (newScore >= oldScore) {
			saveRecord(recordId, playerName, newScore, index == 1);
			return index;
		} 

		return 0;
	}
	
	
	/**
	 * Sends a GET with a close-connection header and returns the text between <RET> and </RET> in
	 * the body. The result is null on a response code other than 200 or on a connection error. A
	 * body of "<RET>OK</RET>" gives index 5, cursor 7 and "OK".
	 */
	static String fetchUrl (String url) 
	{
		log("GETTING URL: " + url);

		HttpConnection connection = null;
		InputStream in = null;
		StringBuffer buffer = new StringBuffer();
		String result = null;

		try {
			connection = (HttpConnection) Connector.open(url);

			connection.setRequestProperty("Connection", "close");

			if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
				in = connection.openInputStream();
				int ch;
				
				// Each byte becomes one char, so multibyte UTF-8 in the body is not decoded into
				// single characters.
				while ((ch = in.read()) != -1)
					buffer.append((char) ch);

				result = buffer.toString();
				index = result.indexOf("<RET>") + "<RET>".length();
				cursor = result.indexOf("</RET>");
				result = result.substring(index, cursor);
			}
		} catch (Exception e) {
			log("Exception in getURL()...");
			log(e.getMessage());
		} finally {
			// Closing happens in finally, so the stream and connection are released even when
			// reading fails.
			try { if (in != null) { in.close(); in = null; } } catch (Exception e) {}
			try { if (connection != null) { connection.close(); connection = null; } } catch (Exception e) {}
		}

		System.gc();
	
		return result;
	}
	
	
	// percent-encodes a value for use in a query string
	static String urlEncode (String s)
	{
		if (s == null)
			return null;

		StringBuffer out = new StringBuffer();
		byte [] bytes;

		try {
			bytes = s.getBytes("UTF-8");
		} catch (Exception e) {
			bytes = s.getBytes();
		}

		for (int i = 0; i < bytes.length; ++i) {
			int b = bytes[i] & 0xff;

			if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || b == '-' || b == '_' || b == '.') {
				out.append((char) b);
			} else {
				out.append('%');
				// The high and low nibble of the byte; b is masked to 0..255 first, so b >> 4
				// stays within 0..15.
				out.append("0123456789ABCDEF".charAt(b >> 4));
				out.append("0123456789ABCDEF".charAt(b & 0xf));
			}
		}

		return out.toString();
	}
	
	
	/**
	 * Sends each record still marked pending to the highscore script under the EWGAMEURL property
	 * and clears its flag once the reply is "OK". Returns false at the first failed upload,
	 * leaving that record and later ones pending. Returns true when posting is off or every
	 * pending record went through.
	 */
	static boolean uploadScores () 
	{
		if (!postScores)
			return true;

		int recordId = -1;
		StringBuffer buffer = new StringBuffer();
		
		openEnumeration();
		
		while ((recordId = readNextRecord()) != -1) {
			if (!pendingUpload)
				continue;

			// fetch script and post scores to it
			buffer.setLength(0);
			buffer.append(instance.getAppProperty("EWGAMEURL"));
			buffer.append("/highscore.php?");
			buffer.append("ewgameid=");
			buffer.append(instance.getAppProperty("EWGAMEID"));
			buffer.append("&ewuserid=");
			buffer.append(urlEncode(userName));
			buffer.append("&ewscore=");
			// Sends the score divided by 100, the same scaling drawNumber applies: 12345 is sent
			// as 123.
			buffer.append(score / 100);
			buffer.append("&ewdeviceid=");
			// microedition.platform is the standard MIDP property that names the device.
			buffer.append(System.getProperty("microedition.platform"));

			log(buffer.toString());
			
			if (!"OK".equals(fetchUrl(buffer.toString())))
				return false;
	
			saveRecord(recordId, userName, score, false);
		}
		
		return true;
	}


	/**
	 * Settings are one record holding the language name and the player name. A new store first
	 * receives a record built from the EWLANGUAGE property and text 28, which is then read back,
	 * so a first run selects the language twice. Any exception falls back to language 0 and the
	 * default name.
	 */
	static void loadSettings () 
	{
		// load whether we should send scores online or not
		postScores = instance.getAppProperty("EWPOSTSCORE") != null && instance.getAppProperty("EWPOSTSCORE").startsWith("1");
		
		// load language and player settings
		try {
			RecordStore store = RecordStore.openRecordStore("yeti1dc_settings", true);
			
			if (store.getNumRecords() <= 0) {
				selectLanguage(instance.getAppProperty("EWLANGUAGE"));
				playerName = texts[28];
			
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DataOutputStream dOut = new DataOutputStream(out);   
				
				dOut.writeUTF(languages[languageIndex]);
				dOut.writeUTF(playerName);

				byte [] bytes = out.toByteArray(); 
				store.addRecord(bytes, 0, bytes.length);
			}
	
			// The first record added to a new store gets id 1, which both this read and
			// saveSettings rely on.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			
			selectLanguage(in.readUTF());
			playerName = in.readUTF();
	
			store.closeRecordStore();
		} catch (Exception e) {
			log("Exception in loadSettings()...");
			log(e.getMessage());

			// initialize with defaults
			selectLanguage(null);
			playerName = texts[28];
		}
	}
	
	
	static void saveSettings () 
	{
		try {
			// Opened without create, so this succeeds only once loadSettings has created the
			// store.
			RecordStore store = RecordStore.openRecordStore("yeti1dc_settings", false);
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dOut = new DataOutputStream(out);   
			
			dOut.writeUTF(languages[languageIndex]);
			dOut.writeUTF(playerName);

			byte [] bytes = out.toByteArray(); 
			store.setRecord(1, bytes, 0, bytes.length);
			store.closeRecordStore();
		} catch (Exception e) {
			log("Exception in saveSettings()...");
			log(e.getMessage());
		}
	}	
	
	
	// reads l bytes, or a zero-terminated string when l is -1,
	// and returns the number of bytes read minus one
	static int readPakString (byte [] buf, int l) 
		throws IOException
	{
		// At least one byte is always read, and in -1 mode reading also stops once buf is full.
		// For "abc.png" plus its zero, eight bytes are read and 7 is returned, the name length.
		int i = 0;
			
		do {
			buf[i++] = (byte)resourceStream.read();
		} while (i < l || l == -1 && buf[i - 1] != 0 && i < buf.length);
		
		return --i;
	}


	/**
	 * Assembles four stream bytes in big-endian order, the last three landing in bits 16-23, 8-15
	 * and 0-7; bytes 00 00 12 34 give 4660.
	 */
	static int readPakInt () 
		throws IOException
	{
		return ((byte)resourceStream.read() & ~0xffffff) | (((byte)resourceStream.read() & 0xff) << 16) |
			(((byte)resourceStream.read() & 0xff) << 8) | ((byte)resourceStream.read() & 0xff);
	}
	
	
	/**
	 * Queues a file name for the slot unless it already holds an image; a later call for the same
	 * empty slot replaces the queued name.
	 */
	static void enqueueImage (int index, String image) 
	{
		if (images[index] != null)
			return;

		imageNames[index] = image;
		log("GameMIDlet.enqueueImage(): " + index + ": " + image);
	}
	
	
	static void queueFontImage () {
		enqueueImage(fontImageIndex, "abc.png");
	}


	static void queueDigitImages () {
		enqueueImage(digitImageIndex, "123.png"); 
	}
	
	
	// reads the queued images from /res.pak: an "EWPAK" header, the entry count,
	// name and length of each entry, then the image data in the same order
	static void loadImages ()
	{
		try {
			resourceStream = new DataInputStream(instance.getClass().getResourceAsStream("/res.pak"));
			
			// Each image's data must fit the 8192-byte buf.
			byte [] buf = new byte [4*1024*2], nameBuffer = new byte [16];
			int [] lengths = new int [images.length];
			int [] slots = new int [images.length];
			
			resourceStream.read(buf, 0, "EWPAK".length());

			if (!"EWPAK".equals(new String(buf, 0, "EWPAK".length())))
				return;

			// The entry count is a single byte, and lengths and slots hold 18 entries, so the pack
			// may list at most 18 images.
			int numImages = resourceStream.read();
				
			for (int i = 0; i < numImages; ++i) {
				// Names must be at most 15 bytes so that nameBuffer holds them with their terminator.
				int l = readPakString(nameBuffer, -1);
				lengths[i] = readPakInt();
				slots[i] = -1;	
				String path = new String(nameBuffer, 0, l);

				// Each entry goes to the first slot queued with its name; names queued but absent
				// from the pack stay queued.
				for (int k = 0; k < imageNames.length; ++k) {
					if (imageNames[k] != null && imageNames[k].equals(path)) {
						log("GameMIDlet.loadImages(): loading image: " + path);
						slots[i] = k;
						imageNames[k] = null;
						break;
					}
				}
			}
			
			// Data follows the header in entry order, so each entry is either decoded or skipped
			// by its length to keep the stream aligned.
			for (int i = 0; i < numImages; ++i) {
				if (slots[i] != -1) {
					readPakString(buf, lengths[i]);
					images[slots[i]] = Image.createImage(buf, 0, lengths[i]);
					// Row widths depend on the font image's size, so they are computed as soon as
					// it is decoded.
					if (slots[i] == fontImageIndex)
						computeLineWidths();
				} else {
					resourceStream.skip(lengths[i]);
				}
			}

			buf = nameBuffer = null;
			lengths = slots = null;
			resourceStream.close();
			resourceStream = null;
			System.gc();
			
			log("GameMIDlet.loadImages(): Done.");
		} catch (Exception e) {
			log("Exception in GameMIDlet.loadImages()...");
			log(e.getMessage());
		}
	}


	/**
	 * Collects the int lists under key.0, key.1, ... up to the first missing key and stores them
	 * under key, replacing any earlier entry; nothing is stored when key.0 is missing.
	 */
	static void cacheAnimation (String key)
	{
		int i = 0;
		Vector v = null;
		String s = null;

		if (animationCache == null) {
			animationCache = new Hashtable();
		}

		v = new Vector();
		
		while ((s = getString(key + "." + (i++))) != null) {
			v.addElement(parseIntList(s));
		}
	
		if (v.size() > 0) {
			animationCache.put(key, v);
		}		
	}
	
	
	/**
	 * Builds a Sprite from the spec under "s.<name>" and queues its frame images, which only
	 * arrive at the next loadImages. Returns null when the spec or the first image path is missing
	 * or parsing fails.
	 */
	static Sprite createSprite (String name) 
	{
		log("GameMIDlet.createSprite(): s." + name);
		
		try {
			String s = getString("s." + name);

			if (s != null) {
				int i = 0;
				
				Vector v = parseIntList(s);
				// The spec list holds: image index, anchor, full screen flag (1 is true), anchorX,
				// anchorY, camera slot, frame count, then one scale per frame from element 7. Missing
				// values default to TOP | LEFT, true, 0, 0, 0, 1 and 1.
				int imageIndex = ((Integer)v.elementAt(i++)).intValue();
				
				String path = getString("i" + imageIndex);
				
				if (path != null) {
					enqueueImage(imageIndex, path + ".png");
					
					int anchor = Graphics.TOP | Graphics.LEFT;
					boolean fullScreen = true;
					int anchorX = 0;
					int anchorY = 0, slot = 0;
					int frameCount = 1;
					
					if (v.size() > i)
						anchor = ((Integer)v.elementAt(i++)).intValue();

					if (v.size() > i)
						fullScreen = ((Integer)v.elementAt(i++)).intValue() == 1;
					
					if (v.size() > i)
						anchorX = ((Integer)v.elementAt(i++)).intValue();
					
					if (v.size() > i)
						anchorY = ((Integer)v.elementAt(i++)).intValue();
					
					if (v.size() > i)
						slot = ((Integer)v.elementAt(i++)).intValue();
					
					if (v.size() > i)
						frameCount = ((Integer)v.elementAt(i++)).intValue();
					
					// Scale i comes from element i + 7: with spec "3,0,1,0,0,0,2,4", frame 0 gets
					// scale 4 and frame 1 the default 1.
					int [] scales = new int [frameCount];
					
					for (index = 0; index < frameCount; ++index) {
						if (v.size() > index + 7) {
							scales[index] = ((Integer)v.elementAt(index + 7)).intValue();
						} else {
							scales[index] = 1;
						}
					}
					
					// Frames use consecutive image indices whose names start with the base path.
					// The first mismatch cuts frameCount, while scales keeps its first length.
					for (index = imageIndex + 1; index < imageIndex + frameCount; ++index) {
						String imageName = getString("i" + index);
						
						if (imageName == null || !imageName.startsWith(path)) {
							log("GameMIDlet.createSprite(): WARNING: invalid image index " + index + " for " + path);
							// With imageIndex 5 and frameCount 3, a missing key i7 gives
							// frameCount 2, keeping frames 5 and 6.
							frameCount = index - imageIndex;
							break;
						}
						
						enqueueImage(index, imageName + ".png");
					}

					Sprite sprite = new Sprite(imageIndex, anchor, fullScreen, anchorX, anchorY, slot, frameCount, scales);					

					log("GameMIDlet.createSprite(): Done.");
					return sprite;
				}
			} 

			log("GameMIDlet.createSprite(): ERROR: Failed to load s." + name);
		} catch (Exception e) {
			log("Exception in GameMIDlet.createSprite(" + name + ")...");
			log(e.getMessage());
		}
		
		return null;
	}


	/**
	 * Pairs the sprite for specId with the int under "d.<specId>" and passes that key along as
	 * well. A missing or non-numeric value, or any exception while constructing, yields null.
	 */
	static Animator createAnimatedItem (String specId) 
	{
		Animator animator = null;

		try {
			animator = new Animator(
				createSprite(specId), 
				Integer.parseInt(getString("d." + specId)),
				"d." + specId 
			);
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return animator;
	}
	
	
	/**
	 * Parses key=value lines: the key is trimmed and lowercased, the value trimmed (which also
	 * drops a trailing '\r'), and text from '#' to the line end ignored. Every '=' is dropped, and
	 * only lines ending in '\n' with a non-empty key and value are stored. Lookups use the key as
	 * given, so callers pass lowercase keys: "T0.5 = Play" maps "t0.5" to "Play".
	 */
	static String getString (String key)
	{
		if (stringTable == null) {
			stringTable = new Hashtable();

			try {
				// An InputStreamReader without a charset uses the platform default encoding.
				InputStreamReader in = new InputStreamReader(instance.getClass().getResourceAsStream("/p.txt"));
				int c;
				int mode = 0;
				StringBuffer val = new StringBuffer(), keyBuffer = new StringBuffer();
				
				while ((c = in.read()) != -1) {
					char ch = (char)c;
					
					// The mode resets before the character is handled, so the '\n' itself starts
					// the next key and is removed by trim.
					if (ch == '\n') {
						mode = 0;
						
						if (keyBuffer.length() > 0 && val.length() > 0)
							stringTable.put(keyBuffer.toString().trim().toLowerCase(), val.toString().trim());
						
						keyBuffer.setLength(0);
						val.setLength(0);
					}
					
					if (mode == 2)
						continue;
					
					if (ch == '#') {
						mode = 2;
						continue;
					}
					
					if (ch == '=') {
						mode = 1;
						continue;
					}
					
					if (mode == 0) {
						keyBuffer.append(ch);
					}
					
					if (mode == 1) {
						val.append(ch);
					}
				}
	
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
	
			System.gc();
		}

		return (String) stringTable.get(key);
	}
	
	
	/**
	 * Splits on commas and turns each piece into an Integer, using 0 for a piece that does not
	 * parse: "3, 4" gives 3 and 0, since " 4" keeps its space.
	 */
	static Vector parseIntList (String s)
	{
		Vector vector = split(s, ',');

		int size = vector.size();

		try {
			for (int i = 0; i < size; ++i) {
				Integer iInt = null;
				
				try {
					iInt = new Integer(Integer.parseInt(vector.elementAt(i).toString()));
				} catch (Exception e) {
					iInt = new Integer(0);
				}
				
				vector.setElementAt(iInt, i);
			}
		} catch (Exception e) {}

		return vector;
	}	
	
	
	/**
	 * Splits on delim and keeps empty pieces between adjacent delimiters: "1,,2" gives "1", "" and
	 * "2". An empty string gives an empty Vector.
	 */
	static Vector split (String s, char delim) 
	{
		String output = "";
		int index = 0;
		int end = s.length() - 1;
		char iChar;
		Vector outVector = new Vector();

		for (index = 0; index <= end; ++index) {
			iChar = s.charAt(index);

			if (index == end)
				output += iChar;

			if (iChar != delim && index != end) {
				output += iChar;
			} else {
				outVector.addElement(output);
				output = "";
			}
		}

		return outVector;
	}
	
	
	/**
	 * Fixed-point values carry three decimal places at scale 1000: intToFixed(3) is 3000, and
	 * makeFixed(3, 250) is 3250, meaning 3.25.
	 */
	static int intToFixed (int value) 
	{
		if (value > Integer.MAX_VALUE / 1000)
			throw new RuntimeException("Integer too large.");
		
		return (value * 1000);
	}
	
	
	static int makeFixed (int integerValue, int decimalValue) 
	{
		if (integerValue > Integer.MAX_VALUE / 1000)
			throw new RuntimeException("Integer too large.");
		
		if (decimalValue > 999)
			throw new RuntimeException("Fraction too large.");
		
		return (integerValue * 1000 + decimalValue);
	}


	static int fixedToInt (int value) {
		return (value / 1000);
	}


	/**
	 * The raw product must fit in an int, so two operands near 46340 (46.34) already reach the
	 * limit; fixedMul(1500, 2000) gives 3000, i.e. 1.5 × 2 = 3.
	 */
	static int fixedMul (int value1, int value2) {
		return (value1 * value2) / 1000;
	}


	/**
	 * value1 * 1000 must fit in an int, keeping value1 below about 2147483 (2147.483);
	 * fixedDiv(3000, 2000) gives 1500. A value2 of 0 throws ArithmeticException.
	 */
	static int fixedDiv (int value1, int value2) {
		return (value1 * 1000) / value2;
	}


	/**
	 * Masking the sign bit keeps the dividend non-negative, so the result lies in 0..max-1; a max
	 * of 0 throws ArithmeticException.
	 */
	static int randomInt (int max) {
		return ((random.nextInt() & 0x7fffffff) % max);
	}
	
	
	/**
	 * Fills rows y to y2-1 with colors interpolated channel by channel from rgb1, stopping one
	 * step short of rgb2, and y2 <= y draws nothing. With h = 100, row 50 of red 0xb3 to 0x35 gets
	 * 179 + (53 - 179) * 50 / 100 = 116.
	 */
	static void fillGradient (Graphics g, int x, int y, int w, int y2, int rgb1, int rgb2) 
	{
		final int sr1 = (rgb1 >> 16) & 0xff;
		final int sg1 = (rgb1 >> 8) & 0xff;
		final int sb1 = rgb1 & 0xff;
		final int sr2 = (rgb2 >> 16) & 0xff;
		final int sg2 = (rgb2 >> 8) & 0xff;
		final int sb2 = rgb2 & 0xff;		
		final int h = y2 - y;
		
		for (int i = 0; i < h; ++i) {
			 g.setColor(
			 	sr1 + (sr2 - sr1) * i / h, 
			 	sg1 + (sg2 - sg1) * i / h, 
			 	sb1 + (sb2 - sb1) * i / h
			 );
				
			 g.fillRect(x, y + i, w, 1);
		 }		
	}
	/**
	 * Without a title, text 27 becomes the title and text 25 the description, prefixed with '$' so
	 * wrapText emits an empty first line and the text starts 14 pixels lower.
	 */
	static void drawTitleScreen (Graphics g, String title, String desc) 
	{
		if (title == null) {
			title = texts[27];
			desc = '$' + texts[25];
		}
			
		fillGradient(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight * 40 / 100, 0xb3d5ee, 0x358ab7);
		// The middle band uses the color left set by the first gradient, that of its last row. The
		// bottom gradient starts at 69 percent and overlaps the band by one percent.
		g.fillRect(0, GameCanvas.screenHeight * 40 / 100, GameCanvas.screenWidth, GameCanvas.screenHeight * 30 / 100);
		fillGradient(g, 0, GameCanvas.screenHeight * 69 / 100, GameCanvas.screenWidth, GameCanvas.screenHeight, 0x358ab7, 0xb3d5ee);	
	
		// The shift binds looser than the minus, so this is (width - text width) / 2, which
		// centers the title.
		int x = GameCanvas.screenWidth - measureText(title) >> 1;
		int y = GameCanvas.screenHeight - 14;
		
		g.setColor(0x2b3a4d);
		g.fillRect(0, y, GameCanvas.screenWidth, 14);
		drawText(g, title, x, y);
		
		if (desc == null)
			return;

		y = GameCanvas.screenHeight >> 2;
	
		Vector strings = wrapText(desc);
		
		for (int i = 0; i < strings.size(); ++i) {
			String text = strings.elementAt(i).toString();
			drawText(g, text, GameCanvas.screenWidth - measureText(text) >> 1, y + 14 * i);
		}
	}


	/**
	 * Draws number / 100 from the digit strip image, each digit 3 pixels wide at 4-pixel steps in
	 * the strip, centered on x; below 100 nothing is drawn. A zero last digit is not drawn and x
	 * moves 3 right; otherwise the last digit follows a 1-pixel slice from column 40 of the strip.
	 * The clip stays on the last digit.
	 */
	static void drawNumber (Graphics g, int number, int x, int y)
	{
		divisor = 1;
		count = 0;

		// Counts the digits: 123 ends with count 3 and divisor 1000, which the next loop divides
		// back down to pick 1, 2 and 3, drawn from x - 7.
		for (number /= 100; (number / divisor) > 0; ++count) {
			divisor *= 10;
		}

		x -= count << 1;
		if (number % 10 == 0)
			x += 3;
		else 
			x--;
		
		for (index = 0; index < count; ++index) {
			divisor /= 10;
			digit = (number / divisor) % 10;

			if (index < count - 1) {
				g.setClip(x + (index << 2), y, 3, 5);					
				g.drawImage(images[digitImageIndex], x + (index << 2) - (digit << 2), y, Graphics.TOP | Graphics.LEFT);
			} else if (digit != 0) {
				g.setClip(x + (index << 2), y, 1, 5);
				g.drawImage(images[digitImageIndex], x + (index << 2) - 40, y, Graphics.TOP | Graphics.LEFT);				
				g.setClip(x + (index << 2) + 2, y, 3, 5);
				g.drawImage(images[digitImageIndex], x + (index << 2) + 2 - (digit << 2), y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	

	/**
	 * Breaks s into lines narrower than screenWidth - 8 using the font widths, breaking at spaces
	 * where it can; '$' forces a break and is dropped. word holds the current word, buffer the
	 * finished words of the line, and cursor the line width up to the last space.
	 */
	static Vector wrapText (String s) 
	{
		Vector strings = new Vector();
		StringBuffer buffer = new StringBuffer();
		StringBuffer word = new StringBuffer();
		
		cursor = 0;
		lineWidth = 0;
		
		try {			
			for (index = 0; index < s.length(); ++index) {
				currentChar = s.charAt(index);
			
				mapChar();
				word.append(currentChar);
				
				if (charIndex >= 0) {
					lineWidth += charWidths[charIndex];
				} else {
					lineWidth += 5;
				}
										
				// On overflow the finished words become a line and their width is taken off, so
				// lineWidth keeps only the current word's; a single word wider than the line is
				// emitted on its own.
				if (lineWidth >= GameCanvas.screenWidth - 8) {
					if (buffer.length() > 0) {
						strings.addElement(buffer.toString().trim());
						buffer.setLength(0);
					} else {
						strings.addElement(word.toString().trim());
						word.setLength(0);
					}
					lineWidth -= cursor;
				}
				
				if (currentChar == ' ') {
					buffer.append(word);
					word.setLength(0);
					cursor = lineWidth;
				} else if (currentChar == '$') {
					buffer.append(word);
					// word already ends with '$', so the substring drops that last character.
					strings.addElement(buffer.toString().substring(0, buffer.length() - 1));
					buffer.setLength(0);
					word.setLength(0);
					cursor = 0;
					lineWidth = 0;
				}
			}
			
			if ((buffer.length() + word.length()) > 0) {
				buffer.append(word);
				strings.addElement(buffer.toString().trim());
			}
		} catch (Exception e) {
			e.printStackTrace();	
		}
		
		return strings;
	}
	
	
	/**
	 * Sets charIndex from currentChar: codes 33 to 90 give 0 to 57, codes 192 to 221 give 58 to
	 * 87, and a space gives -1. Any other character gets 30, the glyph of '?'. For 'A', 65 - 33 =
	 * 32, of width 7.
	 */
	static void mapChar ()
	{
		charIndex = 30;
		
		if (currentChar >= 33 && currentChar <= 90) {
			charIndex = currentChar - 33;
		} else if (currentChar >= 192 && currentChar <= 221) {
			charIndex = (currentChar - 192) + 58;
		} else if (currentChar == ' ') {
			charIndex = -1;
		}
	}	
	/**
	 * Sums widths exactly as drawText advances, 5 pixels per space, and also leaves the total in
	 * lineWidth.
	 */
	static int measureText (String s) 
	{
		lineWidth = 0;

		for (index = 0, count = s.length(); index < count; ++index) {
			currentChar = s.charAt(index);
			mapChar();
			
			if (charIndex >= 0) {
				lineWidth += charWidths[charIndex];
			} else {
				lineWidth += 5;
			}
		}
		
		return lineWidth;
	}
	
	
	/**
	 * Lays the glyphs out left to right in rows as wide as the font image, starting a new row when
	 * the next glyph would not fit, and records each row's width. The image height divided by 14
	 * must provide enough rows.
	 */
	static void computeLineWidths ()
	{
		if (lineWidths != null)
			return;
		
		int w = images[fontImageIndex].getWidth();
		lineWidths = new int [images[fontImageIndex].getHeight() / 14];
		
		for (int cursor = 0, i = 0; i < charWidths.length; ++i) {
			if (lineWidths[cursor] + charWidths[i] <= w) {
				lineWidths[cursor] += charWidths[i];
			} else {
				++cursor;
				lineWidths[cursor] += charWidths[i];
			}
		}
	}
	
	
	/**
	 * Draws each glyph by clipping to its box and offsetting the whole font image. A glyph whose
	 * offset passes earlier rows' widths lies in a later row: with row 0 of width 200, offset 210
	 * lands in row 1 at x 10, so the image is drawn 10 left and 14 up. Exceptions are caught, and
	 * the clip stays on the last glyph.
	 */
	static void drawText (Graphics g, String text, int x, int y) 
	{
		try {
			int offset = 0;

			for (index = 0, count = text.length(); index < count; ++index) {
				currentChar = text.charAt(index);
				mapChar();
	
				if (charIndex >= 0) {
					glyphOffset = charOffsets[charIndex];
					glyphRow = 0;
					cursor = 0;
					
					// find the row of the font image that holds this glyph
					while (glyphOffset >= lineWidths[cursor]) {
						glyphOffset -= lineWidths[cursor++];
						++glyphRow;
					}
					glyphRow *= 14;			

					g.setClip(x + offset, y, charWidths[charIndex], 14);					
					g.drawImage(images[fontImageIndex], x + offset - glyphOffset, y - glyphRow, Graphics.TOP | Graphics.LEFT);
					offset += charWidths[charIndex];
					
				} else {
					offset += 5;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	// logging is disabled
	static void log (String s) {}
	

	/**
	 * Plays jingle.mid once at volume 25 of 100. Class.forName throws when the Mobile Media API is
	 * absent, and that, like any playback error, is caught so the game continues without sound.
	 */
	static void playMusic ()
	{
		try {
			Class.forName("javax.microedition.media.Player");
			Player midi = Manager.createPlayer(instance.getClass().getResourceAsStream("jingle.mid"), "audio/midi");
			midi.realize();

			VolumeControl vc = (VolumeControl) ((Controllable) midi).getControl("VolumeControl");

			if (vc != null)
				vc.setLevel(25);

			midi.prefetch();
			midi.setMediaTime(0);
			midi.setLoopCount(1);
			midi.start();
				
		} catch (Exception e) {			
			log("Exception in GameMIDlet.playMusic()...");
			log(e.getMessage());
		}
	}
	

}
