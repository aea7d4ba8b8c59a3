package com.st.st25sdk.command;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

import java.util.Arrays;

/**
 * NFC Forum Type 3 commands. Every frame starts with its own length.
 */
public class Type3Command {

    /**
     * Polling for any system code, no request code, one time slot.
     */
    private static final byte[] TYPE3_POLLING = {0x06, 0x00, (byte) 0xFF, (byte) 0xFF, 0x00, 0x00};
    private static final byte TYPE3_CMD_READ_WITHOUT_ENCRYPTION = 0x06;
    private static final int TYPE3_IDM_LENGTH = 8;
    private static final int TYPE3_BLOCK_LENGTH = 16;

    private final RFReaderInterface mReaderInterface;

    /**
     * @param reader the RFReaderInterface to use to communicate with the tag
     */
    public Type3Command(RFReaderInterface reader) {
        mReaderInterface = reader;
    }

    /**
     * Sends a polling; the tag answers LEN, 0x01, IDm and PMm.
     *
     * @return the IDm of the tag
     * @throws STException if no tag answers
     */
    public byte[] checkType3TagPresence() throws STException {
        byte[] response = mReaderInterface.transceive(null, "polling", TYPE3_POLLING);
        return Arrays.copyOfRange(response, 2, 2 + TYPE3_IDM_LENGTH);
    }

    /**
     * Reads one block of service 0x000B with Read Without Encryption.
     *
     * @param idm   the IDm of the tag
     * @param block the block number
     * @return the 16 bytes of the block
     * @throws STException CMD_FAILED if the tag answers with a non-zero status
     */
    public byte[] readBlock(byte[] idm, int block) throws STException {
        byte[] frame = new byte[16];

        frame[0] = (byte) frame.length;
        frame[1] = TYPE3_CMD_READ_WITHOUT_ENCRYPTION;
        System.arraycopy(idm, 0, frame, 2, TYPE3_IDM_LENGTH);
        // one service, 0x000B least significant byte first, one block element
        frame[10] = 0x01;
        frame[11] = 0x0B;
        frame[12] = 0x00;
        frame[13] = 0x01;
        frame[14] = (byte) 0x80;
        frame[15] = (byte) block;

        // answer: LEN, 0x07, IDm, status flag 1, status flag 2, number of blocks, block data
        byte[] response = mReaderInterface.transceive(null, "readWithoutEncryption", frame);
        if (response[10] != 0x00) {
            throw new STException(STException.STExceptionCode.CMD_FAILED, response);
        }
        return Arrays.copyOfRange(response, 13, 13 + TYPE3_BLOCK_LENGTH);
    }
}
