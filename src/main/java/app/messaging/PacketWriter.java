package app.messaging;

public class PacketWriter
{

    private int type;
    private byte[] buffer;
    private int count;

    public PacketWriter(int type1)
    {
        buffer = new byte[1024];
        type = type1;
        count = 0;
    }

    // big-endian 16-bit value at the given offset
    public static int readShort(byte data[], int offset)
    {
        // Masking with 0xff stops sign extension; bytes 0x01, 0x2C give 300.
        return ((data[offset] & 0xff) << 8)
                | (data[offset + 1] & 0xff);
    }

    // copies as many bytes as the length stored in bytes 2-3
    public static byte[] toByteArray(byte data[])
    {
        if (data == null || data.length < 4)
        {
            throw new IllegalArgumentException("Packet header incomplete");
        }
        int length = readShort(data, 2);
        if (length > data.length)
        {
            throw new IllegalArgumentException("Packet length exceeds available data");
        }
        // The copy starts at offset 0, so the header is part of the result.
        byte packet[] = new byte[length];
        for (int i = 0; i < length; i++)
        {
            packet[i] = data[i];
        }

        return packet;
    }

    // header: type in bytes 0-1, total length (4 so far) in bytes 2-3
    public void writeNumberMessage(int number)
    {
        buffer[0] = (byte)(255 & (type >> 8));
        buffer[1] = (byte)(255 & type);
        buffer[2] = 0;
        // The length starts at 4 so the first field lands right after the header.
        buffer[3] = 4;
        // Example: 42 becomes "42", written as tag bytes 0x10 0x55, length 2, total 10.
        String text = (new Integer(number)).toString();
        writeMessage(4181, text, text.length());
    }

    // appends tag, length and the text as single bytes, then updates the total length
    public void writeMessage(int tag, String text, int length)
    {
        // Appends at the stored total length, so the header must already be written.
        int pos = readShort(buffer, 2);
        buffer[pos++] = (byte)(255 & (tag >> 8));
        buffer[pos++] = (byte)(255 & tag);
        buffer[pos++] = (byte)(255 & (length >> 8));
        buffer[pos++] = (byte)(255 & length);
        for (int i = 0; i < text.length(); i++)
        {
            // Only the low eight bits of each char are kept, one byte per char.
            buffer[pos + i] = (byte)(255 & text.charAt(i));
        }

        pos += text.length();
        buffer[2] = (byte)(255 & (pos >> 8));
        buffer[3] = (byte)(255 & pos);
        count++;
    }

    public byte[] getBuffer()
    {
        return buffer;
    }
}
