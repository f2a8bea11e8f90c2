package unnamed;

/**
 *A padder that adds PKCS7/PKCS5 padding to a block.
 */
public class PKCS7Padding {

    /**
     * Add the pad bytes to the passed in block, starting at the out offset.
     * <p>
     * Every byte from pOffset to the end of the block is set to the number
     * of pad bytes, which is also returned.
     */
    public int addPadding(byte[] pData, int pOffset) {
        byte code = (byte)(pData.length - pOffset);
        for (int i = pOffset; i < pData.length; i++) {
            pData[i] = code;
        }
        return code;
    }

    /**
     * Return the number of pad bytes found in the passed in block.
     * @throws PaddingException if the padding has been corrupted.
     */
    public int removePadding(byte[] pData) throws PaddingException {
        int count = pData[pData.length - 1] & 0xff;
        if (count > pData.length || count == 0) {
            throw new PaddingException("pad block corrupted");
        }
        // Keep on reading, to ensure that a corrupt padding is detected
        for (int i = 1; i <= count; i++) {
            if (pData[pData.length - i] != count) {
                throw new PaddingException("pad block corrupted");
            }
        }
        return count;
    }

}
