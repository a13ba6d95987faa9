/*
 * Serializes a TagCountPack into the byte body that DataPackSender frames.
 */
package valvadex.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

import valvadex.lang.pack.TagCountPack;

public class DataOutputX {
	/**
	 * Big-endian: time, pcode (long), oid, onode (int), category (UTF), tag count (int), then
	 * each tag as key (UTF), type byte (1 text, 2 long) and value.
	 */
	public static byte[] toBytes(TagCountPack p) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeLong(p.time);
			// Field offsets: time at 0, pcode at 8, oid at 16, onode at 20, and the category at
			// 24.
			out.writeLong(p.pcode);
			out.writeInt(p.oid);
			out.writeInt(p.onode);
			// A null category is written as "".
			out.writeUTF(p.category == null ? "" : p.category);
			out.writeInt(p.tags.size());
			for (Map.Entry<String, Object> tag : p.tags.entrySet()) {
				out.writeUTF(tag.getKey());
				if (tag.getValue() instanceof Long) {
					out.writeByte(2);
					out.writeLong((Long) tag.getValue());
				} else {
					out.writeByte(1);
					// Any value that is not a Long is written as text; a null value becomes
					// "null".
					out.writeUTF(String.valueOf(tag.getValue()));
				}
			}
		} catch (IOException e) {
			// writeUTF throws for strings that encode to more than 65535 bytes; that error
			// surfaces here unchecked.
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}
}
