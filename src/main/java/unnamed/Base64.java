/*
 * Encodes bytes as standard base64 text with '=' padding, and decodes such text back into bytes.
 * encode remembers the last input length and its output length, so it can size the buffer exactly
 * when the same length comes again. decode turns each four-character group into up to three bytes.
 * It skips whitespace between groups and stops at the first padding character. encode returns null
 * on any exception; decode throws RuntimeException on an unknown character.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64 {
    private static final char[] ALPHABET =
       "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    private static int lastInputLength = -1;
    private static int lastOutputLength = -1;


    public static String encode(byte[] data) {
        String result = null;
        try {
            // Without a remembered size, capacity is 1.5 times the input; for example, 30 bytes
            // reserve 45 characters, while the real output is 40 (four characters per three
            // bytes).
            int capacity =
               (lastInputLength == data.length) ?
                  lastOutputLength :
                  (data.length * 3) / 2;
            StringBuffer s = new StringBuffer(capacity);
            encodeBlock(data, 0, data.length, s);
            result = s.toString();
            // Records the pair whenever the input length differs from the one stored, so a
            // repeated length reuses the exact size.
            if (lastInputLength == -1 || lastInputLength != data.length) {
                lastInputLength = data.length;
                lastOutputLength = s.length();
            }
        }
        catch (Exception e) {
        }
        return result;
   }

    public static byte[] decode(String s) {
        ByteArrayOutputStream buf = null;
        try {
            buf = new ByteArrayOutputStream();
            decodeInto(s, buf);
            return buf.toByteArray();
        }
        catch (IOException e) {
            // Rethrows IOException from decodeInto as an unchecked exception with no message.
            throw new RuntimeException();
        }
        finally {
            try {
                if (buf != null)
                {
                    buf.close();
                }
            }
            catch (Exception e) {
            }
        }
     }


     private static StringBuffer encodeBlock(byte[] raw, int offset, int length, StringBuffer buf) {
        int by, b1, b2, b3, b4;
        int end = length - 3;
        int i = offset;

        for (i = offset; i <= end; i += 3) {
            by = (((raw[i] & 0xff) << 16) | ((raw[i + 1] & 0xff) << 8) | (raw[i + 2] & 0xff));

            // Splits the 24-bit group into four 6-bit indices; for example, 0x4D 0x61 0x6E gives
            // 19, 22, 5, 46, which is "TWFu".
            b1 = (by >> 18) & 0x3f;
            b2 = (by >> 12) & 0x3f;
            b3 = (by >>  6) & 0x3f;
            b4 = by & 0x3f;

            buf.append(ALPHABET[b1]);
            buf.append(ALPHABET[b2]);
            buf.append(ALPHABET[b3]);
            buf.append(ALPHABET[b4]);
        }

        // finish off the rest
        if (i == offset + length - 2) {
            by = (((raw[i] & 0xff) << 16) | ((raw[i + 1] & 0xff) << 8));
            // Two bytes remain: they give three characters and one '='.
            b1 = (by >> 18) & 0x3f;
            b2 = (by >> 12) & 0x3f;
            b3 = (by >> 6 ) & 0x3f;
            buf.append(ALPHABET[b1]);
            buf.append(ALPHABET[b2]);
            buf.append(ALPHABET[b3]);
            buf.append("=");

        } else if (i == offset + length - 1) {
            by = ((raw[i] & 0xff) << 16);
            // One byte remains: for example, 0x4D gives indices 19 and 16, which is "TQ==".
            b1 = (by >> 18) & 0x3f;
            b2 = (by >> 12) & 0x3f;
            buf.append(ALPHABET[b1]);
            buf.append(ALPHABET[b2]);
            buf.append("==");
        }

        return buf;
    }


    private static void decodeInto(String base64, OutputStream buf) throws IOException {
        int si = 0;
        int len = base64.length();

        while (true) {
            // skip whitespace
            while ((si < len) && base64.charAt(si)<=' ') {
                si++;
            }

            // The end of the input is checked only between groups, after whitespace has been
            // skipped.
            if (si == len) {
                return;
            }

            // Each group must hold four characters with no whitespace inside it; otherwise charAt
            // throws.
            int i0 = decodeChar(base64.charAt(si + 0));
            int i1 = decodeChar(base64.charAt(si + 1));
            int i2 = decodeChar(base64.charAt(si + 2));
            int i3 = decodeChar(base64.charAt(si + 3));

            // decode the block
            int o0 = (i0 << 18) + (i1 << 12) + (i2 << 6) + i3;
            // The first byte is always written; '=' decodes to 0, so a padded group still combines
            // to a valid value.
            buf.write((o0 >> 16) & 0xff);

            // "xx==" yields one byte and "xxx=" yields two; whatever follows the padding is
            // ignored.
            if (base64.charAt(si + 2) == '=') return;
            buf.write((o0 >> 8) & 0xff);

            if (base64.charAt(si + 3) == '=') return;
            buf.write(o0 & 0xff);

            si += 4;
        }
    }

    private static int decodeChar(char c) {
        int code;

        // Maps A–Z to 0–25, a–z to 26–51 and 0–9 to 52–61.
        if (c >= 'A' && c <= 'Z') {
            code = c - 'A';
        } else if (c >= 'a' && c <= 'z') {
            code = c - 'a' + 26;
        } else if (c >= '0' && c <= '9') {
            code = c - '0' + 26 + 26;
        } else {
            switch(c) {
            case '+':
                code = 62;
                break;
            case '/':
                code = 63;
                break;
            // Padding adds zero bits.
            case '=':
                code = 0;
                break;
            default:
                // AvatarDownload.addData catches this exception and logs it.
                throw new RuntimeException("unexpected code: " + c);
            }
        }

        return code;
    }

}
