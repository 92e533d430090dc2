/*
 * Receives a chunk of bytes; length zero or less marks the end.
 */
package app.smb.stream;

public interface DataSink {
    void onData(byte[] data, int length);
}
