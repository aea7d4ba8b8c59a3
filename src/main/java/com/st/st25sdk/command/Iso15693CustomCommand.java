package com.st.st25sdk.command;

import com.st.st25sdk.Helper;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

/**
 * ISO15693 commands addressed to one tag: Get System Info and the configuration commands.
 */
public class Iso15693CustomCommand {

    /**
     * Addressed, high data rate.
     */
    private static final byte ISO15693_ADDRESSED_FLAGS = 0x22;
    private static final byte ST_MANUFACTURER_CODE = 0x02;
    private static final byte ISO15693_ERROR_FLAG = 0x01;

    private static final byte ISO15693_CMD_GET_SYSTEM_INFO = 0x2B;
    private static final byte ISO15693_CUSTOM_CMD_READ_CONFIG = (byte) 0xA0;
    private static final byte ISO15693_CUSTOM_CMD_WRITE_CONFIG = (byte) 0xA1;
    private static final byte ISO15693_CUSTOM_CMD_READ_DYN_CONFIG = (byte) 0xAD;
    private static final byte ISO15693_CUSTOM_CMD_WRITE_DYN_CONFIG = (byte) 0xAE;

    private final RFReaderInterface mReaderInterface;

    private final byte[] mUid;

    /**
     * @param reader the RFReaderInterface to use to communicate with the tag
     * @param uid    the UID of the tag, most significant byte first
     */
    public Iso15693CustomCommand(RFReaderInterface reader, byte[] uid) {
        mReaderInterface = reader;
        mUid = uid;
    }

    /**
     * @param configId register address
     * @return the value of the static register
     * @throws STException CMD_FAILED if the tag answers with an error
     */
    public byte readConfig(byte configId) throws STException {
        return transceive("readConfig", ISO15693_CUSTOM_CMD_READ_CONFIG, true, new byte[]{configId})[1];
    }

    /**
     * @param configId register address
     * @param value    new value of the static register
     * @throws STException CMD_FAILED if the tag answers with an error
     */
    public void writeConfig(byte configId, byte value) throws STException {
        transceive("writeConfig", ISO15693_CUSTOM_CMD_WRITE_CONFIG, true, new byte[]{configId, value});
    }

    /**
     * @param configId register address
     * @return the value of the dynamic register
     * @throws STException CMD_FAILED if the tag answers with an error
     */
    public byte readDynConfig(byte configId) throws STException {
        return transceive("readDynConfig", ISO15693_CUSTOM_CMD_READ_DYN_CONFIG, true, new byte[]{configId})[1];
    }

    /**
     * @param configId register address
     * @param value    new value of the dynamic register
     * @throws STException CMD_FAILED if the tag answers with an error
     */
    public void writeDynConfig(byte configId, byte value) throws STException {
        transceive("writeDynConfig", ISO15693_CUSTOM_CMD_WRITE_DYN_CONFIG, true, new byte[]{configId, value});
    }

    /**
     * @return the whole answer to Get System Info, flags byte first
     * @throws STException CMD_FAILED if the tag answers with an error
     */
    public byte[] getSystemInfo() throws STException {
        return transceive("getSystemInfo", ISO15693_CMD_GET_SYSTEM_INFO, false, new byte[0]);
    }

    /**
     * Sends an addressed frame: flags, command, IC manufacturer code (custom commands only), UID
     * least significant byte first, parameters.
     */
    private byte[] transceive(String commandType, byte command, boolean isCustomCommand, byte[] parameters) throws STException {
        byte[] lsbUid = Helper.reverseByteArray(mUid);
        int headerLength = isCustomCommand ? 3 : 2;
        byte[] frame = new byte[headerLength + lsbUid.length + parameters.length];

        frame[0] = ISO15693_ADDRESSED_FLAGS;
        frame[1] = command;
        if (isCustomCommand) {
            frame[2] = ST_MANUFACTURER_CODE;
        }
        System.arraycopy(lsbUid, 0, frame, headerLength, lsbUid.length);
        System.arraycopy(parameters, 0, frame, headerLength + lsbUid.length, parameters.length);

        byte[] response = mReaderInterface.transceive(null, commandType, frame);
        if ((response[0] & ISO15693_ERROR_FLAG) == ISO15693_ERROR_FLAG) {
            throw new STException(STException.STExceptionCode.CMD_FAILED, response);
        }
        return response;
    }
}
