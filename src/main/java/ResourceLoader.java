/*
 * Loads resource bytes, images and short arrays by name, and saves or loads single-record RMS
 * stores. init reads /flen.txt as an index of lines holding a name, a space and a byte length,
 * then loadIndex reads the header of each .cat file named there into a table of name hashes and
 * entry lengths. A resource is opened from the JAR first; if that gives no stream, openPacked
 * opens the matching .cat file and skips to the entry. init must run before the other calls, since
 * the index and tables it fills back every lookup.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class ResourceLoader {
    /**
     * Names of the .cat files in index order; offsetTables holds each one's table at the same
     * position.
     */
    private static String[] fileNames;
    /**
     * For each .cat file, pairs of name hash and entry length at even and odd slots.
     */
    private static int[][] offsetTables;
    private static MIDlet midlet;
    /**
     * Full text of /flen.txt.
     */
    private static String index = "";
    /**
     * Shared 6-byte buffer for header, table and short reads; calls that use it must not overlap.
     */
    private static byte[] scratch;

    /**
     * Reads /flen.txt a byte at a time, each byte taken as one char, then builds the packed
     * tables; if the read fails, index is not assigned from it and loadIndex still runs.
     */
    public static void init(MIDlet midlet) {
        ResourceLoader.midlet = midlet;
        scratch = new byte[6];
        try {
            InputStream inputStream = ResourceLoader.midlet.getClass().getResourceAsStream("/flen.txt");
            int length = 0;
            int capacity = 256;
            StringBuffer buffer = new StringBuffer(256);
            int read;
            while ((read = inputStream.read()) >= 0) {
                if (length > capacity) {
                    capacity += 64;
                    buffer.ensureCapacity(capacity);
                }
                buffer.append((char)read);
                length++;
            }
            index = buffer.toString();
            inputStream.close();
        } catch (Exception e) { }
        loadIndex();
    }

    /**
     * Scans index line by line for a line whose text before the first space matches name ignoring
     * case, and returns the number after the space. With no match the length comes from the .cat
     * tables, or -1 when the name's hash is in none of them.
     */
    public static int findLength(String name) {
        int start = 0;

        do {
            int end;
            if ((end = index.indexOf(' ', start)) > 0 && 
                name.regionMatches(true, 0, index, start, end - start)) {
                int startPos = end + 1;
                // The character before each newline is left out, so index lines must end with a
                // two-character break such as \r\n; a last line with no break runs to the end.
                int endPos = index.indexOf('\n', startPos) - 1;
                if (endPos < 0) endPos = index.length();
                return Integer.parseInt(index.substring(startPos, endPos));
            }
        } while ((start = index.indexOf('\n', start) + 1) > 0);
        
        int hash;
        // hash >> 16 picks the table and the low 16 bits the even hash slot, so the length sits in
        // the slot after it.
        return (hash = hashName(name)) >= 0 ? offsetTables[hash >> 16][(hash & 0xffff) + 1] : -1;
    }

    /**
     * Tries Image.createImage from the JAR first; if that throws, the bytes are read by length
     * through openResource, so packed entries can be decoded too. Returns null when both fail.
     */
    public static Image loadImage(String name) {
        Image image = null;
        try {
            image = Image.createImage(name);
            System.gc();
        } catch (Exception e) {
            int length;
            byte[] data;
            if ((length = findLength(name)) > 0) {
                if ((data = readBytes(name, length)) != null) {
                    image = Image.createImage(data, 0, length);
                    System.gc();
                }
            }
        }
        return image;
    }

    /**
     * If the stream ends early, the rest of the array stays zero.
     */
    public static byte[] readBytes(String name, int length) {
        byte[] result = null;
        InputStream stream;
        if ((stream = openResource(name)) != null) {
            result = new byte[length];
            readFully(stream, result, 0, length);
            closeStream(stream);
        }
        return result;
    }

    /**
     * Returns null when the name has no positive length.
     */
    public static byte[] readFile(String name) {
        byte[] result = null;
        int length;
        if ((length = findLength(name)) > 0) {
            result = readBytes(name, length);
        }
        return result;
    }

    /**
     * Reads length / 2 little-endian 16-bit values, so bytes 0x34, 0x12 give 0x1234 and an odd
     * last byte is ignored.
     */
    public static short[] readShorts(String name) {
        short[] result = null;
        InputStream stream;
        int length;
        if ((length = findLength(name)) > 0 && (stream = openResource(name)) != null) {
            result = new short[length >> 1];
            for (int i = 0; i < length >> 1; i++) {
                readFully(stream, scratch, 0, 2);
                result[i] = (short)(scratch[0] & 0xff | (scratch[1] & 0xff) << 8);
            }
            closeStream(stream);
        }
        return result;
    }

    /**
     * Opens an existing store without creating it and returns its first enumerated record, or null
     * if the store or record is missing; the store is closed either way.
     */
    public static byte[] readRecord(String name) {
        RecordStore store = null;
        byte[] result = null;
        try {
            RecordEnumeration enumeration;
            int recordId = (enumeration = (store = RecordStore.openRecordStore(name, false))
                    .enumerateRecords(null, null, false)).nextRecordId();
            result = store.getRecord(recordId);
        } catch (Exception e) { }
        
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) { }
        }
        return result;
    }
    
    /**
     * Deletes any store of this name first, so it ends up holding only the new record. Returns
     * false when adding or closing fails.
     */
    public static boolean writeRecord(String name, byte[] data, int length) {
        RecordStore store = null;
        boolean success = true;
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) { }
        
        try {
            (store = RecordStore.openRecordStore(name, true)).addRecord(data, 0, length);
        } catch (Exception e) {
            success = false;
        }
        
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                success = false;
            }
        }
        return success;
    }

    private static void readFully(InputStream stream, byte[] buffer, int offset, int length) {
        try {
            // Reads one byte at a time. An exception or the end of the stream stops the read and
            // leaves the rest of buffer unchanged.
            while (length > 0) {
                int ch;
                if ((ch = stream.read()) != -1) {
                    buffer[offset] = (byte)ch;
                    offset++;
                    length--;
                } else {
                    break;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * The JAR copy wins; the packed archives are searched only when no stream is found.
     */
    private static InputStream openResource(String name) {
        InputStream stream = null;
        
        try {
            stream = midlet.getClass().getResourceAsStream(name);
        } catch (Exception e) {}
        
        if (stream == null) {
            stream = openPacked(name);
        }
        return stream;
    }

    private static void closeStream(InputStream stream) {
        try {
            stream.close();
        } catch (Exception e) {}
    }

    /**
     * Makes two passes over index: the first counts lines whose name ends with .cat and sizes both
     * arrays, the second fills them. An archive starts with two marker bytes, 68 and 33, and a
     * little-endian entry count, followed per entry by a 4-byte little-endian hash and a 2-byte
     * length.
     */
    private static void loadIndex() {
        String ext = ".cat";
        for (int i = 0; i < 2; i++) {
            int count = 0;
            int start = 0;
            int end;
            do {
                if ((end = index.indexOf(' ', start)) > 0 && 
                    ext.regionMatches(true, 0, index, end - 4, 4)) {
                    
                    if (i == 1) {
                        fileNames[count] = index.substring(start, end);
                        
                        try {
                            InputStream stream;
                            readFully(stream = midlet.getClass()
                                    .getResourceAsStream(fileNames[count]), scratch, 0, 4);
                            // Two ints per entry, so 3 entries give an array of 6.
                            if (scratch[0] == 68 && scratch[1] == 33) {
                                offsetTables[count] = new int[(scratch[2] & 0xff | 
                                        (scratch[3] & 0xff) << 8) << 1];
                                for (int j = 0; j < offsetTables[count].length >> 1; j++) {
                                    readFully(stream, scratch, 0, 6);
                                    offsetTables[count][j << 1] = scratch[0] & 0xff | 
                                            (scratch[1] & 0xff) << 8 | 
                                            (scratch[2] & 0xff) << 16 | 
                                            (scratch[3] & 0xff) << 24;
                                    offsetTables[count][(j << 1) + 1] = scratch[4] & 0xff | 
                                            (scratch[5] & 0xff) << 8;
                                }
                            }
                            stream.close();
                        } catch (Exception e) { }
                    }
                    count++;
                }
            } while ((start = index.indexOf('\n', start) + 1) > 0);
            
            if (i == 0) {
                fileNames = new String[count];
                offsetTables = new int[count][];
            }
        }
    }

    /**
     * Opens the archive holding the entry and skips the 4-byte header, the 6 table bytes per entry
     * and the lengths of all earlier entries; for the entry in slot 4 of a 10-entry archive the
     * skip is 4 + 60 plus the first two lengths.
     */
    private static InputStream openPacked(String name) {
        InputStream stream = null;
        int hash;
        
        if ((hash = hashName(name)) >= 0) {
            int fileIndex = hash & 0xffff;
            int resourceIndex = hash >> 16;
            
            try {
                stream = midlet.getClass().getResourceAsStream(fileNames[resourceIndex]);
                int offset = 4 + offsetTables[resourceIndex].length * 3;
                for (int i = 0; i < fileIndex; i += 2) {
                    offset += offsetTables[resourceIndex][i + 1];
                }
                
                // Skip ahead to the entry's data inside the packed file
                try {
                    while (offset > 0) {
                        stream.read();
                        offset--;
                    }
                } catch (Exception e) { }
            } catch (Exception e) { }
        }
        return stream;
    }

    /**
     * Starts from 5381 and, for each character after the first, multiplies by 33 and adds it, with
     * int overflow wrapping; a leading slash is thus left out. Returns the table number shifted
     * left 16 bits ORed with the even slot of the first match, or -1.
     */
    private static int hashName(String name) {
        int hash = 5381;

        for (int i = 1; i < name.length(); i++) {
            hash = hash * 33 + name.charAt(i);
        }

        for (int i = 0; i < offsetTables.length; i++) {
            for (int j = 0; j < offsetTables[i].length; j += 2) {
                if (offsetTables[i][j] == hash) {
                    return i << 16 | j;
                }
            }
        }
        return -1;
    }

}
