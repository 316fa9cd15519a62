/*
 * Holds localized UI strings in one shared byte array indexed by key. A language is loaded from a
 * bundled .dat resource or from supplied bytes; readLanguageStream parses the header and records
 * where each string starts, and getString decodes a key's bytes as UTF-8, falling back to built-in
 * text or the English resource when the key is out of range. Helpers substitute numbered {n}
 * arguments and split strings.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class StringTable {
	
	private static byte[] data = null;
	private static int[] stringOffsets = null;
	private static int dataLength = 0;
	/**
	 * Stays -1 until loadFromBytes parses successfully; isLoaded reads it.
	 */
	private static short loadState = -1;
	private static String[] languageNames = null;
	public static boolean initialized = false;

	static boolean platformChecked=false;
	static boolean isSonyEricssonW580=false;
	public synchronized static void loadFromBytes(byte[] languageFileBytes) {
		ByteArrayInputStream byteArrayIn = null;
		GzInputStream gzl = null;

		try {
			byteArrayIn = new ByteArrayInputStream(languageFileBytes);
			// The raw bytes are read through GzInputStream before parsing.
			gzl = new GzInputStream(byteArrayIn,languageFileBytes.length);

			if (readLanguageStream(gzl)) {
				if (loadState == -1 ) {
					loadState = 0;
				}
			}
		} catch (Exception e) {
			ErrorHandler.logThrowable(e,"LanguageManager.loadGzLanguageFile()");

		} finally {
			try {
				if (gzl != null) {
					gzl.close();
				}
			} catch (Exception e) {
			}
			try {
				if (byteArrayIn != null) {
					byteArrayIn.close();
				}
			} catch (Exception e) {
			}
			gzl = null;
			byteArrayIn = null;
		}
	}
	
	public synchronized static void loadLanguage(String languageCode) {
				
		InputStream is = null;
        try {
            is = "a".getClass().getResourceAsStream("/"+languageCode+".dat");
            readLanguageStream(is);
        } 
		catch (Exception e) {			
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
			is = null;
		}
	}
	
	private static boolean readLanguageStream(InputStream is)  {
		boolean result = true;
		try {
			byte[] dataSizeHeaderBuffer = new byte[4];
			is.read(dataSizeHeaderBuffer,0,dataSizeHeaderBuffer.length);
			// Header: a 4-byte big-endian data length, e.g. 00 00 01 00 gives 256, then a 2-byte
			// string count.
			dataLength = (dataSizeHeaderBuffer[0] & 0xFF) << 24 | (dataSizeHeaderBuffer[1] & 0xFF) << 16| (dataSizeHeaderBuffer[2] & 0xFF) << 8| dataSizeHeaderBuffer[3] & 0xFF;

			byte[] stringCountBuffer = new byte[2];
			is.read(stringCountBuffer);

			int stringCount = (stringCountBuffer[0] & 0xFF) << 8| stringCountBuffer[1] & 0xFF;

			data = new byte[dataLength];
			int count = 0;
			// Reads one byte per call until dataLength bytes are stored.
			do {
				is.read(data, count, 1);
				count++;
			}
			while (count < dataLength);
			stringOffsets = new int[stringCount];
			int offset = 0;
			for (int i = 0; i < stringCount; i++) {
				int len = data[offset++]  & 0xFF;		
				// a length byte of 255 means the length follows as two bytes
				if (len == 255) {
					// Example: bytes FF 01 2C give a length of 300.
					len = (data[offset++] & 0xFF) << 8| data[offset++] & 0xFF;
				}
				// Offsets point past the length prefix at the first text byte.
				stringOffsets[i] = offset;
				offset += len;
			}
		}
		catch (Exception e) {
			result = false;
			ErrorHandler.logThrowable(e, "LanguageManager.loadLanguageStrings()");
		} 
		
		return result;
	}
	
	
	/**
	 * Probes each known code's lowercase resource once and caches the found codes for later calls.
	 */
	public static String[] getAvailableLanguages() {
		String[] allLanguages;
		if (languageNames != null) {
			allLanguages = languageNames;
		} else {
			Vector tmp = new Vector();
			InputStream is = null;
			for (int i = 0; i < Resources.languageCodes.length; i++) {
				is = "a".getClass().getResourceAsStream(
						"/"+Resources.languageCodes[i].toLowerCase()+".dat");
				try {
					if (is != null) {
						tmp.addElement(Resources.languageCodes[i]);
						is.close();
					}
				} catch (IOException e) {
				}
				is = null;
			}
			languageNames = new String[tmp.size()];
			for (int i = 0; i < tmp.size(); i++) {
				languageNames[i] = (String) tmp.elementAt(i);
			}
			allLanguages = languageNames;
			tmp = null;
		}
		return allLanguages;
	}	
	
	public static String getString(short aKey) {
		String str = "";
		// Out-of-range keys get fixed text for a few keys; others trigger an English load and, if
		// still out of range, "No Text".
		if (stringOffsets == null || aKey >= stringOffsets.length) {
			// built-in fallbacks for keys missing from the loaded table
			if(aKey==317){
				return "Check for update";
			}
			 
			else if(aKey==0){
				return "Chatwell";
			}
			
			else if(aKey==369) {
				return "Great, your version of Chatwell is up-to-date!";
			}
			else if(aKey==22){
				return "Exit";
			}
			else if(aKey == 68){
				return "Yes";
			}
			else if(aKey == 544){
			    return "INFO";
			}
			else if(aKey == 265){
		            return "Checking if an update is available...";
		        }
			else if(aKey==285){
				return "Loading...";
			}
			// After the English load, keys within range fall through to normal decoding below.
			str = "";
			loadLanguage("en");
						
		 	if (stringOffsets == null || aKey >= stringOffsets.length) {
				return "No Text";
			} 
		}
	
			int offset = stringOffsets[aKey];
			int len;
			// The last string runs to the end of data; others end one byte before the next offset,
			// skipping the next one-byte length prefix.
			if (aKey + 1 >= stringOffsets.length) {
				len = dataLength - stringOffsets[aKey];
			} else {
				len = stringOffsets[aKey + 1] - offset - 1;
			}
			
			try {
				if (!platformChecked) {
					isSonyEricssonW580 = (System.getProperty("microedition.platform") != null && System.getProperty("microedition.platform").toLowerCase().indexOf("sonyericssonw580") >= 0);
				}
				// On one device platform each character is decoded separately, taking two bytes
				// when the lead byte is negative.
				if(isSonyEricssonW580){
					StringBuffer buf = new StringBuffer();
					for (int i = offset; i < (offset+len); i++) {
						buf.append(new String(data, i, ((data[i]<0)?2:1), "UTF-8"));
						if(data[i]<0 ){
							i++;
						}
					}
					str = buf.toString();
					buf = null;
				} else {
					str = new String(data, offset, len, "UTF-8");
				}				
			} catch (Exception e) {
			}
					
		return str;
	}
	
	public static String getStringWithArg(short aKey, String aArg) {
		String str = getString(aKey);

		if (str != null) {
			str = replace(str, "{0}", aArg);
		} else {
			str = "";
		}
		
		return str;
	}
	
	public static String getStringWithArgs(short aKey, String[] aArgs) {
		String str = null;

		// Key 0 or null arguments give an empty string; otherwise each {i} is replaced by
		// aArgs[i].
		if (aKey > 0 && aArgs != null) {
			str = getString(aKey);
			
			for (int i = 0; i < aArgs.length; i++) {
				str = replace(str, new StringBuffer().append("{").append(i)
						.append("}").toString(), aArgs[i]);
			}
		}
		
		if (str == null) {
			str = "";
		}
		
		return str;
	}
	
	public static String replace(String sourceStr, String toReplace, String word) {
		StringBuffer sb;
		String before;
		String after;
		int endIndex;

		sb = null;
		int lContent = word.length();
		int startIndex = 0;

		while ((startIndex = sourceStr.indexOf(toReplace, startIndex)) != -1) {
			sb = new StringBuffer(toReplace.length() + lContent);
			before = sourceStr.substring(0, startIndex);
			if (!before.equals("")) {
				sb.append(before);
			}
			sb.append(word);
			endIndex = startIndex + toReplace.length(); // Überspringe
			after = sourceStr.substring(endIndex);
			if (!after.equals("")) {
				sb.append(after);
			}
			sourceStr = sb.toString();
			sb = null;
			// Resumes after the inserted word so it is not scanned again; replace("{0} and {0}",
			// "{0}", "x") gives "x and x".
			startIndex += lContent;
		}
		
		return sourceStr;
	}
	
	public static boolean isLoaded() {
		return loadState != -1;
	}
	
	/**
	 * Keeps empty pieces: split("a,,b", ',') gives a, empty, b; with no delimiter the result holds
	 * source itself.
	 */
	public static String[] split(String source, char delimiter) {
		char[] charSource = source.toCharArray();
		Vector splits = null;
		int spos = 0;
		for (int i = 0; i < charSource.length; i++) {
			if (charSource[i] == delimiter) {
				if (splits == null) {
					splits = new Vector();
				}
				splits.addElement(new String(charSource, spos, i - spos));
				spos = i + 1;
			}
		}
		if (splits == null) {
			return new String[] { source };
		}
		splits.addElement(new String(charSource, spos, charSource.length
				- spos));
		String[] res = new String[splits.size()];
		splits.copyInto(res);
		return res;
	}
}
