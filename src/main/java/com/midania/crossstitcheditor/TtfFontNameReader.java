package com.midania.crossstitcheditor;

import java.io.IOException;
import java.io.RandomAccessFile;

// Reads a font name from the 'name' table of a TTF file by accessing the table
// directly based on the TTF spec.
//
class TtfFontNameReader
{
    private RandomAccessFile file = null;

    /**
     * Big-endian unsigned 16-bit value from the buffer, e.g. bytes 0x01 0x02 give 258.
     */
    private int readUInt16(byte[] buffer, int index)
    {
        // Make sure no signed bits are left even if shifted
        return (((int)buffer[index] & 0xff) << 8) | ((int)buffer[index + 1] & 0xff);
    }

    /**
     * A single read must fill the buffer. A short read throws, and readFontFamilyName turns that
     * into null.
     */
    private void readFully(byte[] buffer) throws IOException
    {
        int result = file.read(buffer);
        if ( result != buffer.length )
        {
            throw new IOException();
        }
    }

    private int readUInt8() throws IOException
    {
        // At end of file read() returns -1, which this mask turns into 255, so reading past the
        // end gives 0xFF bytes rather than an exception.
        return file.read() & 0xff; // Make sure no negative bits left
    }

    /**
     * Big-endian, most significant byte first.
     */
    private int readInt32() throws IOException
    {
        return (readUInt8() << 24) |
               (readUInt8() << 16) |
               (readUInt8() << 8) |
               readUInt8();
    }

    private int readUInt16() throws IOException
    {
        return (readUInt8() << 8) | readUInt8();
    }

    // Return null if not found
    //
    public String readFontFamilyName(String path)
    {
        try
        {
            file = new RandomAccessFile(path, "r");

            // Read table directory structure. Skip over unneeded fields.
            int tag = readInt32();
            // Any other leading tag is not accepted as a font file.
            if ( tag != 0x74727565 && tag != 0x00010000 )
            {
                return null;
            }

            // The 12-byte offset table ends here. Each of the numTables directory entries that
            // follow is 16 bytes.
            int numTables = readUInt16();
            readUInt16(); // searchRange
            readUInt16(); // entrySelector
            readUInt16(); // rangeShift

            // Read the tables
            for ( int i = 0; i < numTables; ++i )
            {
                tag = readInt32(); // table tag
                readInt32(); // checksum
                int offset = readInt32();
                int size = readInt32();

                // Check if it's the 'name' table
                if ( tag == 0x6e616d65 )
                {
                    // found 'name' table, read it whole into memory
                    byte[] table = new byte[size];
                    file.seek(offset);
                    readFully(table);

                    // Parse the 'name' table structure
                    //
                    int count = readUInt16(table, 2);
                    // The name table header is format (0), count (2) and string storage offset
                    // (4), all relative to the table start.
                    int stringOffset = readUInt16(table, 4);

                    // Iterate over 'name' table records. Records start after the 6-byte header, 12 bytes each
                    for (int j = 0; j < count; ++j)
                    {
                        int plat_id = readUInt16(table, 6 + j * 12);
                        int nameId = readUInt16(table, 6 + j * 12 + 6);

                        // platform_id is followed by encoding_id and language_id (2 bytes each) before name_id

                        if ( nameId == 0x4 /* Full font name */ && plat_id == 0x1 /* Macintosh */ )
                        {
                            //found!
                            int nameLength = readUInt16(table, 6 + j * 12 + 8);
                            // A string starts at stringOffset + nameOffset within the table.
                            int nameOffset = readUInt16(table, 6 + j * 12 + 10);

                            // move to the string
                            if ( (stringOffset + nameOffset) >= 0 && (stringOffset + nameOffset + nameLength) <= size )
                            {
                                // Decoded with the platform default charset.
                                return new String(table, stringOffset + nameOffset, nameLength);
                            }
                        }
                    } // for j
                }// if tag == NAME
            }// for i
        }// try
        catch(IOException e) { /* TTF file seems to be corrupt */ }
        finally
        {
            try
            {
                if ( file != null )
                {
                    file.close();
                }
            }
            catch(IOException e) { }
        }

        // not found
        return null;
    }
}
