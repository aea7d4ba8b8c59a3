package com.st.st25sdk.iso14443b;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso14443bCommand;

/**
 * ISO14443-B tag: selection by ATTRIB and deselection.
 */
public class Iso14443bTag {

    private static final byte ISO14443B_CMD_ATTRIB = 0x1D;
    private static final byte ISO14443_SBLOCK_DESELECT = (byte) 0xC2;

    private final RFReaderInterface mReaderInterface;

    /**
     * @param reader the RFReaderInterface to use to communicate with the tag
     * @param pupi   the PUPI of the tag
     */
    public Iso14443bTag(RFReaderInterface reader, byte[] pupi) {
        mReaderInterface = reader;
    }

    /**
     * Sends ATTRIB: 1D, PUPI, param 1 to 4 (00 08 01 00: default timings, frames up to 256
     * bytes, 106 kbit/s, ISO14443-4, CID 0).
     *
     * @param pupi the PUPI of the tag
     * @return the ATTRIB answer
     * @throws STException if the tag does not answer
     */
    public byte[] iso14443bSelectTag(byte[] pupi) throws STException {
        byte[] attrib = {ISO14443B_CMD_ATTRIB, pupi[0], pupi[1], pupi[2], pupi[3], 0x00, 0x08, 0x01, 0x00};
        return mReaderInterface.transceive(Iso14443bCommand.iso14443bFrameMode.ISO14443B_STANDARD_FRAME, "ATTRIB", attrib);
    }

    /**
     * Sends S(DESELECT).
     *
     * @return the tag answer
     * @throws STException if no tag answers
     */
    public byte[] iso14443bDeselectTag() throws STException {
        return mReaderInterface.transceive(Iso14443bCommand.iso14443bFrameMode.ISO14443B_STANDARD_FRAME, "DESELECT", new byte[]{ISO14443_SBLOCK_DESELECT});
    }
}
