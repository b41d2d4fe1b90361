/*
 * Reads bundled resources as byte arrays, reversing a bit swap applied to every byte, and turns
 * them into images or UTF-8 strings. Each loader goes through readResource, which returns null for
 * an empty or unreadable resource. loadImage then returns null, and the string loaders catch the
 * resulting exception, print it and return null.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    
    /**
     * Shared instance; GameCanvas builds its own separate loader.
     */
    public static ResourceLoader instance = new ResourceLoader();

    public final Image loadImage(String path) throws IOException {
        byte[] data = null;
        try {
            data = this.readResource(path);
        } catch (Exception err) {
            return null;
        }

        if (data == null) {
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }

    public final String loadString(String path) {
        byte[] data = this.readResource(path);
        try {
            // Decodes from the fourth byte on, skipping the first three bytes of the resource.
            return new String(data, 3, data.length - 3, "UTF-8");
        } catch (Exception err) {
            System.out.println(new StringBuffer("ResourceLoader's load_Str() Exception! ").append(err).toString());
            return null;
        }
    }

    public final String loadTrimmedString(String path) {
        byte[] data = this.readResource(path);
        try {
            // Decodes every byte, then trim drops leading and trailing characters up to and
            // including space.
            return new String(data, "UTF-8").trim();
        } catch (Exception err) {
            System.out.println(new StringBuffer("ResourceLoader's load_Str() Exception! ").append(err).toString());
            return null;
        }
    }

    private byte[] readResource(String path) {
        byte[] result = null;
        try {
            InputStream raw = BattleCanvas.openResource(this.getClass(), path);
            DataInputStream stream = new DataInputStream(raw);
            int size = stream.available();
            
            // size unknown: count the bytes, then reopen the resource
            if (size == 0) {
                for (size = 0; stream.read() != -1; ++size) {
                    ;
                }
                stream.close();
                stream = new DataInputStream(BattleCanvas.openResource(this.getClass(), path));
            }

            // A resource of zero bytes yields null, as does any exception raised while opening or
            // reading it.
            if (size > 0) {
                result = new byte[size];
                stream.readFully(result);
                result = decodeBytes(result);
            }
            stream.close();
            return result;
        } catch (Exception err) {
            return null;
        }
    }

    // swaps bits 0-2 with bits 3-5 of every byte
    private static byte[] decodeBytes(byte[] data) {
        for (int i = 0; i < data.length; ++i) {
            // Example: 0x0A (bits 00 001 010) becomes 0x11 (00 010 001), while the top two bits
            // stay put; the swap is its own inverse, so applying it twice restores the byte.
            data[i] = (byte) ((short) (data[i] & 192) | (short) (data[i] >> 3 & 7) | (short) ((data[i] & 7) << 3));
        }
        return data;
    }
}
