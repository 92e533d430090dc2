package app.smb.stream;

public class StreamConfig {
    /**
     * Bytes per pooled buffer; also sets the SMB receive buffer size.
     */
    public static int bufferSize=1024*64;
    public static int bufferCount=128;
}
