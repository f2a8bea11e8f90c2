package unnamed;

public final class ByteArrayWrapper implements DataSource {

    /**
     * The encapsulated data array
     */
    private byte[] data;

    /**
     * Creates a DataSource object for a given byte array.
     * 
     * @param pData a byte array
     */
    public ByteArrayWrapper(byte[] pData) {
        this(pData, 0, pData.length);
    }

    /**
     * Creates a DataSource object holding a copy of the first pLength bytes
     * of the given byte array.
     * 
     * @param pData a byte array
     * @param pStart not used; copying always starts at index 0.
     * @param pLength the number of bytes to copy.
     */
    private ByteArrayWrapper(byte[] pData, int pStart, int pLength) {
        data = new byte[pLength];
        System.arraycopy(pData, 0, data, 0, pLength);
    }

    public final byte[] getData() {
        return data;
    }

}
