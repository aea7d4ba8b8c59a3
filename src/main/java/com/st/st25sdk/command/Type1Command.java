package com.st.st25sdk.command;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

import java.util.Arrays;

/**
 * NFC Forum Type 1 commands.
 */
public class Type1Command {

    /**
     * How the reader frames a Type 1 command.
     */
    public enum type1FrameMode {
        TYPE1_STANDARD_FRAME,
        TYPE1_NOCRC_FRAME
    }

    /**
     * RID: command 0x78, then six zero bytes.
     */
    private static final byte[] TYPE1_RID = {0x78, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    private final RFReaderInterface mReaderInterface;

    /**
     * @param reader the RFReaderInterface to use to communicate with the tag
     */
    public Type1Command(RFReaderInterface reader) {
        mReaderInterface = reader;
    }

    /**
     * Sends RID; the tag answers HR0, HR1 and UID0 to UID3.
     *
     * @return UID0 to UID3
     * @throws STException if no tag answers
     */
    public byte[] selectType1Tag() throws STException {
        byte[] response = mReaderInterface.transceive(type1FrameMode.TYPE1_STANDARD_FRAME, "RID", TYPE1_RID);
        return Arrays.copyOfRange(response, 2, 6);
    }
}
