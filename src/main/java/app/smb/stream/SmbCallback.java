/*
 * Receives streamed file bytes; a length of zero or less ends the stream.
 */
package app.smb.stream;

public interface SmbCallback {
    public void onData(byte[] data, int length);
}
