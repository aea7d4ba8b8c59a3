package com.st.st25sdk.command;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

/**
 * Picopass commands.
 */
public class PicopassCommand {

    private static final byte PICOPASS_CMD_ACTALL = 0x0A;
    private static final byte PICOPASS_CMD_IDENTIFY = 0x0C;
    private static final byte PICOPASS_CMD_SELECT = (byte) 0x81;

    private final RFReaderInterface mReaderInterface;

    /**
     * @param reader the RFReaderInterface to use to communicate with the tag
     */
    public PicopassCommand(RFReaderInterface reader) {
        mReaderInterface = reader;
    }

    /**
     * Sends ACTALL, IDENTIFY, then SELECT of the CSN that IDENTIFY gave.
     *
     * @return the CSN that the selected tag answered
     * @throws STException if no tag answers
     */
    public byte[] selectPicopassTag() throws STException {
        mReaderInterface.transceive(null, "picopass_actall", new byte[]{PICOPASS_CMD_ACTALL});
        byte[] csn = mReaderInterface.transceive(null, "picopass_identify", new byte[]{PICOPASS_CMD_IDENTIFY});

        byte[] select = new byte[1 + csn.length];
        select[0] = PICOPASS_CMD_SELECT;
        System.arraycopy(csn, 0, select, 1, csn.length);
        return mReaderInterface.transceive(null, "picopass_select", select);
    }
}
