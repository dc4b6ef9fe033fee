package net.zalvovan.crash.impl;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

class CrashFileUtils {

	private static synchronized Map<String, Object> parseProperties(Reader in) throws IOException {
		int mode = 0, unicode = 0, count = 0;
		char nextChar, buf[] = new char[40];
		int offset = 0, keyLength = -1, intVal;
		boolean firstChar = true;
		Map<String, Object> properties = new HashMap<String, Object>();

		BufferedReader br = new BufferedReader(in, 8192);

		while (true) {
			intVal = br.read();
			if (intVal == -1) {
				break;
			}
			nextChar = (char) intVal;

			if (offset == buf.length) {
				char[] newBuf = new char[buf.length * 2];
				System.arraycopy(buf, 0, newBuf, 0, offset);
				buf = newBuf;
			}
			if (mode == 2) { // UNICODE
				int digit = Character.digit(nextChar, 16);
				if (digit >= 0) {
					unicode = (unicode << 4) + digit;
					if (++count < 4) {
						continue;
					}
				} else if (count <= 4) {
					throw new IllegalArgumentException("luni.09");
				}
				mode = 0;
				buf[offset++] = (char) unicode;
				if (nextChar != '\n' && nextChar != '\u0085') {
					continue;
				}
			}
			if (mode != 1) {
				switch (nextChar) {
				case '!':
				case '#':
					if (firstChar) {
						while (true) {
							intVal = br.read();
							if (intVal == -1) {
								break;
							}
							nextChar = (char) intVal;
							if (nextChar == '\r' || nextChar == '\n' || nextChar == '\u0085') {
								break;
							}
						}
						continue;
					}
					break;
				case '\n':
					if (mode == 3) {
						mode = 5;
						break;
					}
				case '\u0085':
				case '\r':
					firstChar = true;
					if (offset > 0 || (offset == 0 && keyLength == 0)) {
						if (keyLength == -1) {
							keyLength = offset;
						}
						String temp = new String(buf, 0, offset);
						properties.put(temp.substring(0, keyLength), temp.substring(keyLength));
					}
					keyLength = -1;
					offset = 0;
					mode = 0;
					continue;
				case '\\':
					if (mode == 4) { //SLASH_SPACE
						keyLength = offset;
					}
					mode = 1; //SLASH
					continue;
				case ':':
				case '=':
					if (keyLength == -1) { // if parsing the key
						keyLength = offset;
						mode = 0; // NONE;
						continue;
					}
					break;
				}
				if (Character.isWhitespace(nextChar)) {
					if (mode == 3) { //CONTINUE
						mode = 5; //IGNORE;
					}
					if (offset == 0 || offset == keyLength || mode == 5) {
						continue;
					}
					if (keyLength == -1) { // if parsing the key
						mode = 4;
						continue;
					}
				}
				if (mode == 5 || mode == 3) { // IGNORE | CONTINUE
					mode = 0;
				}
			}
			if (mode == 1) { // SLASH
				switch (nextChar) {
				case '\n':
				case '\u0085':
					mode = 5; //IGNORE;
					continue;
				case '\r':
					mode = 3; //CONTINUE
					continue;
				case 'b':
					nextChar = '\b';
					break;
				case 'f':
					nextChar = '\f';
					break;
				case 'n':
					nextChar = '\n';
					break;
				case 'r':
					nextChar = '\r';
					break;
				default:
					if (nextChar != 't') {
						if (nextChar == 'u') {
							mode = 2; //UNICODE
							unicode = count = 0;
							continue;
						}
					} else {
						nextChar = '\t';
					}
					break;
				}
				mode = 0;
			}
			if (mode == 4) { // SLASH_SPACE
				keyLength = offset;
				mode = 0;
			}
			buf[offset++] = nextChar;
			firstChar = false;
		}
		if (mode == 2 && count <= 4) { //UNICODE
			throw new IllegalArgumentException("luni.08");
		}
		if (keyLength == -1 && offset > 0) {
			keyLength = offset;
		}
		if (keyLength >= 0) {
			String temp = new String(buf, 0, offset);
			String key = temp.substring(0, keyLength);
			String value = temp.substring(keyLength);
			if (mode == 1) { //SLASH
				value += "\u0000";
			}
			properties.put(key, value);
		}
		return properties;
	}

	static void writeReport(Context context, byte[] report, String folder, String fileName) throws IOException {
		CrashLogger.logDebug("Writting crash report file " + fileName + ".");
		String subpath = "/nmscrash/" + folder + "/" + fileName;
		File file = new File(context.getFilesDir(), subpath);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(report);
		}
	}

	static void writeFile(byte[] report, File file) throws IOException {
		CrashLogger.logDebug("Writting file " + file + ".");
		if (file == null)
			return;
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(report);
		}
	}

	static boolean deleteReport(Context context, String folder, String fileName) {
		String subpath = "/nmscrash/" + folder + "/" + fileName;
		File file = new File(context.getFilesDir(), subpath);
		boolean deleted = false;
		try {
			deleted = file.delete();
			if (!deleted)
				CrashLogger.logWarn("Could not delete error report : " + fileName);
		} catch (SecurityException e) {
		}

		return deleted;
	}

	/**
	 * '#', '=', '\n' 을 발견하기 전에 U+0015 를 먼저 만날 경우 true 를 반환한다.
	 */
	private static boolean isEbcdic(BufferedInputStream inputStream) throws IOException {
		for (int i; (i = inputStream.read()) != -1;) {
			byte temp = (byte) i;
			if (temp == -1 || temp == '#' || temp == '=' || temp == '\n')
				break;
			else if (temp == 0x15)
				return true;
		}

		return false;
	}

	static byte[] readFile(File file) {
		if (file.exists() == false)
			return new byte[0];
		if (file.canRead() == false)
			return new byte[0];

		byte[] buffer = new byte[(int) file.length()];
		try {
			FileInputStream in = new FileInputStream(file);
			in.read(buffer);
			in.close();
		} catch (Exception e) {
			return new byte[0];
		}
		return buffer;
	}

	static String[] listReportFiles(Context context, String folder) {
		File dir = new File(context.getFilesDir(), "/nmscrash" + folder);
		if (!dir.exists()) {
			CrashLogger.logWarn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
			return new String[0];
		}
		CrashLogger.logDebug("Looking for files in " + dir.getAbsolutePath());
		String[] results = dir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".stacktrace");
			}
		});

		if (results == null)
			return new String[0];
		else
			return results;
	}

	static boolean deleteFile(File file) {
		if (file != null && file.exists() && file.canRead()) {
			return file.delete();
		}
		return false;
	}

	static byte[] readReport(Context context, String folder, String fileName) {
		StringBuilder path = new StringBuilder();
		path.append(context.getFilesDir()).append("/nmscrash/").append(folder).append("/").append(fileName);
		return CrashFileUtils.readFile(new File(path.toString()));
	}

	static Map<String, Object> loadReportProperties(Context context, String folder, String fileName) {

		StringBuilder path = new StringBuilder();
		path.append(context.getFilesDir()).append("/nmscrash").append(folder).append("/").append(fileName);

		File file = new File(path.toString());
		try (FileInputStream fis = new FileInputStream(file)) {
			final BufferedInputStream bis = new BufferedInputStream(fis, 8192);
			bis.mark(Integer.MAX_VALUE);
			boolean isEbcdic = CrashFileUtils.isEbcdic(bis);
			bis.reset();

			if (isEbcdic) {
				return CrashFileUtils.parseProperties(new InputStreamReader(bis));
			} else {
				return CrashFileUtils.parseProperties(new InputStreamReader(bis, "UTF-8"));
			}
		} catch (IOException e) {
			return null;
		}
	}	
}
