package com.st.st25sdk.iso14443a;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso14443aCommand;

/**
 * ISO14443-A tag: selection by cascade level, RATS and deselection.
 */
public class Iso14443aTag {

    private static final byte[] ISO14443A_SELECT_CODES = {(byte) 0x93, (byte) 0x95, (byte) 0x97};
    /**
     * NVB of a SELECT that carries the 4 bytes of a cascade level and their BCC.
     */
    private static final byte ISO14443A_SELECT_NVB = 0x70;
    private static final byte ISO14443A_CASCADE_TAG = (byte) 0x88;
    private static final byte ISO14443A_CMD_RATS = (byte) 0xE0;
    private static final byte ISO14443_SBLOCK_DESELECT = (byte) 0xC2;

    private final RFReaderInterface mReaderInterface;

    /**
     * @param reader the RFReaderInterface to use to communicate with the tag
     * @param uid    the UID of the tag
     */
    public Iso14443aTag(RFReaderInterface reader, byte[] uid) {
        mReaderInterface = reader;
    }

    /**
     * Selects the tag, one cascade level for a 4-byte UID, two for 7 bytes, three for 10 bytes.
     * Every level but the last carries the cascade tag and 3 bytes of the UID.
     *
     * @param uid the UID of the tag
     * @return the SAK answer of the last cascade level
     * @throws STException if the tag does not answer
     */
    public byte[] iso14443aSelectTag(byte[] uid) throws STException {
        int cascadeLevels = (uid.length == 4) ? 1 : (uid.length == 7) ? 2 : 3;
        int uidIndex = 0;
        byte[] sakAnswer = null;

        for (int level = 0; level < cascadeLevels; level++) {
            byte[] frame = new byte[7];
            int frameIndex = 2;
            frame[0] = ISO14443A_SELECT_CODES[level];
            frame[1] = ISO14443A_SELECT_NVB;
            if (level < cascadeLevels - 1) {
                frame[frameIndex++] = ISO14443A_CASCADE_TAG;
            }
            int uidBytes = 6 - frameIndex;
            System.arraycopy(uid, uidIndex, frame, frameIndex, uidBytes);
            uidIndex += uidBytes;
            // BCC: exclusive or of the 4 bytes of the level
            frame[6] = (byte) (frame[2] ^ frame[3] ^ frame[4] ^ frame[5]);

            sakAnswer = mReaderInterface.transceive(Iso14443aCommand.iso14443aFrameMode.ISO14443A_STANDARD_FRAME, "SELECT", frame);
        }
        return sakAnswer;
    }

    /**
     * Sends RATS.
     *
     * @param param the RATS parameter byte (FSDI and CID)
     * @return the ATS
     * @throws STException if the tag does not answer
     */
    public byte[] rats(byte param) throws STException {
        return mReaderInterface.transceive(Iso14443aCommand.iso14443aFrameMode.ISO14443A_STANDARD_FRAME, "RATS", new byte[]{ISO14443A_CMD_RATS, param});
    }

    /**
     * Sends S(DESELECT).
     *
     * @return the tag answer
     * @throws STException if no tag answers
     */
    public byte[] iso14443aDeselectTag() throws STException {
        return mReaderInterface.transceive(Iso14443aCommand.iso14443aFrameMode.ISO14443A_TYPE4A_STANDARD_FRAME, "DESELECT", new byte[]{ISO14443_SBLOCK_DESELECT});
    }
}
