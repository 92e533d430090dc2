/*
 * Holds one chunk of bytes; length is the count of valid bytes.
 */
package app.smb.stream;

public class Buffer {
    public byte[] data;
    public int length;
    public Buffer(int size) {
        data=new byte[size];
        length=0;
    }
}
