package com.st.st25sdk.command;

import com.st.st25sdk.Helper;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ISO14443-B commands.
 */
public class Iso14443bCommand {

    /**
     * How the reader frames an ISO14443-B command.
     */
    public enum iso14443bFrameMode {
        ISO14443B_STANDARD_FRAME
    }

    /**
     * REQB for any application family, with one slot.
     */
    private static final byte[] ISO14443B_REQB = {0x05, 0x00, 0x00};

    private final RFReaderInterface mReaderInterface;

    /**
     * @param reader the RFReaderInterface to use to communicate with the tags
     */
    public Iso14443bCommand(RFReaderInterface reader) {
        mReaderInterface = reader;
    }

    /**
     * Sends a REQB and reads the PUPI from the ATQB (0x50, PUPI, application data, protocol info).
     *
     * @return the PUPI of the tag that answered, as a hex string; empty when none answered
     * @throws STException in case of reader failure
     */
    public List<String> anticollision_iso14443b() throws STException {
        List<String> pupiList = new ArrayList<String>();
        byte[] atqb;

        try {
            atqb = mReaderInterface.transceive(iso14443bFrameMode.ISO14443B_STANDARD_FRAME, "REQB", ISO14443B_REQB);
        } catch (STException e) {
            if (e.getError() == STException.STExceptionCode.RFREADER_NO_RESPONSE) {
                return pupiList;
            }
            throw e;
        }

        pupiList.add(Helper.convertByteArrayToHexString(Arrays.copyOfRange(atqb, 1, 5)));
        return pupiList;
    }
}
