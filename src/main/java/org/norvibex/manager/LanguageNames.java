/*
 * Pulls one keyed entry out of an indexed container file, checks and inflates it as zlib data, and
 * renames its cup and mission titles for one of four languages. The result is written as
 * database.xml under the destination directory. write calls database to get the raw entry bytes
 * and then validates a 12-byte compression header. It rewrites every numbered definition and fails
 * unless exactly four cups and twelve missions appear, each numbered in order. Any other language
 * code returns without writing anything.
 */
package org.norvibex.manager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

final class LanguageNames {
	private static final int DATABASE_KEY = 728063603;
	/**
	 * One MiB cap, applied both to the stored entry and to its declared inflated size.
	 */
	private static final int MAX_BYTES = 1 << 20;
	/**
	 * Group 1 runs up to the opening quote of the name, group 2 is the kind, group 3 the one- or
	 * two-digit number, and group 4 the closing. The back-references accept only a name equal to
	 * the id, so id="Cup3" must carry the name "Cup 3". The layout must be a CRLF followed by
	 * spaces.
	 */
	private static final Pattern NUMBERED_ENTRY = Pattern.compile(
			"(<(?:cup|mission)-definition id=\"(Cup|Mission)([0-9]{1,2})\" >\\r\\n +<name value=\")"
			+ "\\2 \\3(\" />)");
	private LanguageNames() {}
	static void write(File source, File destinationRoot, String language) throws IOException {
		String cup, mission;
		switch (language) {
		case "fr": cup = "Coupe"; mission = "Mission"; break;
		case "de": cup = "Pokal"; mission = "Mission"; break;
		case "es": cup = "Copa"; mission = "Misión"; break;
		case "it": cup = "Coppa"; mission = "Missione"; break;
		default: return;
		}
		byte[] resource = database(source);
		ByteBuffer header = ByteBuffer.wrap(resource).order(ByteOrder.LITTLE_ENDIAN);
		// The header is three little-endian ints, and the deflated payload starts at byte 12. The
		// packed size must cover exactly the rest of the entry.
		int magic = header.getInt(), declaredSize = header.getInt(), packedSize = header.getInt();
		if (magic != 0x505a4c50 || declaredSize < 1 || declaredSize > MAX_BYTES
				|| packedSize != resource.length - 12) throw new IOException("Database compression header");
		byte[] database = new byte[declaredSize];
		try (DataInputStream in = new DataInputStream(new InflaterInputStream(
				new ByteArrayInputStream(resource, 12, packedSize)))) {
			in.readFully(database);
			// readFully already fails on short output, and this extra read rejects output longer
			// than declared.
			if (in.read() != -1) throw new IOException("Database size");
		}
		String input = new String(database, StandardCharsets.UTF_8);
		Matcher matcher = NUMBERED_ENTRY.matcher(input);
		StringBuffer output = new StringBuffer(input.length() + 24);
		int cupIndex = 0, missionIndex = 0;
		while (matcher.find()) {
			boolean isCup = matcher.group(2).equals("Cup");
			int ordinal = Integer.parseInt(matcher.group(3));
			// Cups and missions are counted separately, so interleaving is allowed. Cup3 appearing
			// before Cup2 fails here.
			int expected = isCup ? ++cupIndex : ++missionIndex;
			if (ordinal != expected) throw new IOException("Database definition order");
			// quoteReplacement keeps '$' and '\' literal. With "fr", Cup2 becomes "Coupe 2".
			matcher.appendReplacement(output, Matcher.quoteReplacement(matcher.group(1)
					+ (isCup ? cup : mission) + " " + matcher.group(3) + matcher.group(4)));
		}
		if (cupIndex != 4 || missionIndex != 12) throw new IOException("Incomplete database definitions");
		Files.createDirectories(destinationRoot.toPath());
		Files.write(new File(destinationRoot, "database.xml").toPath(),
				matcher.appendTail(output).toString().getBytes(StandardCharsets.UTF_8));
	}
	/**
	 * The magic is read big-endian, and the other fields are little-endian, hence reverseBytes.
	 * The count must fit an index of 12-byte records (offset, key, size) starting at byte 12.
	 */
	private static byte[] database(File source) throws IOException {
		try (RandomAccessFile in = new RandomAccessFile(source, "r")) {
			if (in.readInt() != 0x46554653) throw new IOException("FUFS header");
			in.skipBytes(4);
			int count = Integer.reverseBytes(in.readInt());
			if (count < 1 || count > (in.length() - 12L) / 12) throw new IOException("FUFS index");
			for (int i = 0; i < count; i++) {
				int offset = Integer.reverseBytes(in.readInt());
				int key = Integer.reverseBytes(in.readInt());
				int size = Integer.reverseBytes(in.readInt());
				if (key != DATABASE_KEY) continue;
				// The offset must fall after the index, and the size must exceed the 12-byte
				// compression header. The long sum guards against int overflow at the end-of-file
				// check.
				if (offset < 12L + count * 12L || size < 13 || size > MAX_BYTES
						|| (long) offset + size > in.length()) throw new IOException("FUFS database entry");
				byte[] data = new byte[size];
				in.seek(offset);
				in.readFully(data);
				return data;
			}
			throw new IOException("Missing database resource");
		}
	}
}
