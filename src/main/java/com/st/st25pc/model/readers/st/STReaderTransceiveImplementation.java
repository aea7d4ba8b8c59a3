package com.st.st25pc.model.readers.st;

import com.st.st25pc.model.readers.ReaderInterface;
import com.st.st25sdk.Crc;
import com.st.st25sdk.Helper;
import com.st.st25sdk.NFCTag;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso14443aCommand;
import com.st.st25sdk.command.Iso14443bCommand;
import com.st.st25sdk.command.PicopassCommand;
import com.st.st25sdk.command.Type1Command;
import com.st.st25sdk.command.Type3Command;
import com.st.st25sdk.iso14443a.Iso14443aTag;
import com.st.st25sdk.iso14443b.Iso14443bTag;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Adapts the ST reader to RFReaderInterface. It also tracks the ISO14443-4 block number, the tag
 * type found for each UID by inventory, and the log kept in recording modes.
 */
public class STReaderTransceiveImplementation implements RFReaderInterface {
    protected STReader mReaderHandle = null;
    protected Iso14443aTag mIso14443aTag;

    protected Iso14443bCommand mIso14443bCmd;

    protected Iso14443bTag mIso14443bTag;

    protected Type1Command mType1Cmd;

    protected Type3Command mType3Cmd;

    protected PicopassCommand mPicopassCmd;

    protected TransceiveMode transceiveMode = RFReaderInterface.TransceiveMode.NORMAL;

    /**
     * Transceive logs output
     */
    protected List<byte[]> mTransceivedData;
    /**
     * Current block number used by the ISO14443-A/B reader
     */
    private byte mReaderBlockNumber = 0;
    /**
     * Tag type of each detected UID
     */
    private HashMap<String, NFCTag.NfcTagTypes> uidTagTypeMap = new HashMap<>();
    private static byte[] iso15693AnticollisionCmd = {0x02, (byte) 0xa0, 0x01, 0x26};
    private static byte[] iso14443AAnticollisionCmd = {0x02, (byte) 0xd0};
    private static final byte ISO15693_UID_SIZE = 8;
    private static final byte ISO14443A_SBLOCK_MASK = (byte) 0xC0;            // S(PCB)
    private static final byte ISO14443A_CHAINING_MASK = 0x10;                 // Bit 5
    private static final byte ISO14443A_BITNUMBER_MASK = 0x01;                // Bit 1 (Block Number)
    /**
     * The block number bit is ORed into this base before sending.
     */
    private static final byte ISO14443A_RBLOCK_PCB_ACK = (byte) 0xA2;         // Default R(ACK) in 14443A
    private static final byte ISO14443A_SBLOCK_PCB_WTX = (byte) 0xF2;         // S(WTX) PCB
    /**
     * These are values of the status byte that leads every reader answer.
     */
    private static final byte RFREADER_STATUS_OK = 0x00;
    private static final byte RFREADER_STATUS_NORESPONSE_RECEIVED = 0x03;

    public STReaderTransceiveImplementation(STReader reader) {
        mReaderHandle = reader;
        mTransceivedData = new ArrayList<>();
    }

    /**
     * Sends data to the current RF reader and then decodes the status byte from the response. Only the data bytes are
     * returned if the command response is successful, otherwise an exception is thrown.
     *
     * @param frameType      : pass enum 14443a frame mode to get 14443a response handling otherwise null.
     * @param commandType    : type of command being sent
     * @param data           the array of bytes to transmit to the reader interface
     * @return the array of received bytes from the NFC tag
     * @throws STException in case of reader communication error or response error
     **/

    @Override
    public byte[] transceive(Object frameType, String commandType, byte[] data) throws STException {
        byte[] dataArray = null;
        byte[] requestData = null;

        // ISO14443-A frame modes go straight to transceive14443a. They skip request preparation,
        // EVAL and record handling.
        if (frameType instanceof Iso14443aCommand.iso14443aFrameMode) {
            Iso14443aCommand.iso14443aFrameMode iso14443aFrameMode = (Iso14443aCommand.iso14443aFrameMode) frameType;

            //Reset the block number for the new selected application for rest of the communication
            mReaderBlockNumber = 0;

            return transceive14443a(iso14443aFrameMode, commandType, data);
        }
        //Reset the block number for the new selected application for rest of the communication
        if (frameType instanceof Iso14443bCommand.iso14443bFrameMode) {
            // ISO14443-B frame modes only reset the block number. They then take the normal path
            // below.
            mReaderBlockNumber = 0;
        }

        // Type 1 frames also skip EVAL and record handling.
        if (frameType instanceof Type1Command.type1FrameMode) {
            Type1Command.type1FrameMode aType1FrameMode = (Type1Command.type1FrameMode) frameType;
            return transceiveType1(aType1FrameMode, commandType, data);
        }

        //Transform the data packet if required..or just keep it
        requestData = prepareTransparentRequest(data, commandType);

        // In EVAL mode nothing reaches the reader. The finished request, PCB and CRC included, is
        // handed back inside the exception.
        if (transceiveMode == RFReaderInterface.TransceiveMode.EVAL) {
            dataArray = Arrays.copyOf(requestData, requestData.length);

            throw new STException(STException.STExceptionCode.TRANSCEIVE_EVAL_MODE, dataArray);
        }

        if (transceiveMode == RFReaderInterface.TransceiveMode.RECORD || transceiveMode == RFReaderInterface.TransceiveMode.EVAL_RECORD) {
            // For ISO14443A, do not add the PCB byte when recording
            if (mReaderHandle.getCurrentReaderMode() == ReaderInterface.RFReaderMode.READER_MODE_ISO14443_A_MODE) {
                // The first byte is dropped on the assumption that it is the PCB added by
                // prepareTransparentRequest. That way the log holds the command as the caller
                // built it.
                mTransceivedData.add(Arrays.copyOfRange(requestData, 1, requestData.length));
            } else {
                mTransceivedData.add(requestData);
            }
        }

        if (transceiveMode != RFReaderInterface.TransceiveMode.SILENT) {
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            // Don't print any command content for sensitive command
            if (hideCommandContent(commandType)) {
                System.out.println(timestamp + " " + commandType + " >> ");
            } else {
                System.out.println(timestamp + " " + commandType + " >> " + Helper.convertByteArrayToHexString(requestData));
            }
        }

        // EVAL_RECORD records but never sends. The caller gets a made-up success answer instead.
        // That is the two bytes 90 00 in ISO14443-A mode, or a single zero byte otherwise.
        if (transceiveMode != RFReaderInterface.TransceiveMode.EVAL_RECORD) {
            //Send the record to the reader
            byte[] response = mReaderHandle.sendReceive(requestData);

            if (transceiveMode != RFReaderInterface.TransceiveMode.SILENT) {
                Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                System.out.println(timestamp + " " + commandType + " << " + Helper.convertByteArrayToHexString(response));
            }

            //Parse the response record by removing the status and all others things
            dataArray = parseTransparentResponse(commandType, response);

            return dataArray;
        } else {
            if (mReaderHandle.getCurrentReaderMode() == ReaderInterface.RFReaderMode.READER_MODE_ISO14443_A_MODE) {
                byte[] fakeResponse = new byte[2];

                fakeResponse[0] = (byte) 0x90;
                return fakeResponse;

            } else {
                // Outside ISO14443-A mode the fake answer is a single zero byte.
                return new byte[1];
            }
        }
    }

    /**
     * Whether to hide or show the command information in the log
     * The command that contain sensitive information will be hide in the log
     *
     * @param commandType
     * @return true if the command information shall be hide in log
     */
    private boolean hideCommandContent(String commandType) {
        // Only the outgoing bytes are hidden. The response is still printed in full. The match
        // ignores case but is otherwise exact, so the trailing space in "Verify " is part of the
        // name.
        boolean hideCommandContent = false;
        if (mReaderHandle.getCurrentReaderMode() == ReaderInterface.RFReaderMode.READER_MODE_ISO15693_MODE) {
            if (commandType.equalsIgnoreCase("kill") || commandType.equalsIgnoreCase("write kill") || commandType.equalsIgnoreCase("presentPwd") || commandType.equalsIgnoreCase("writePwd")) {
                hideCommandContent = true;
            }
        }
        if (mReaderHandle.getCurrentReaderMode() == ReaderInterface.RFReaderMode.READER_MODE_ISO14443_A_MODE) {
            if (commandType.equalsIgnoreCase("Verify ")) {
                hideCommandContent = true;
            }
        }
        return hideCommandContent;
    }

    /**
     * Sends an ISO14443-A frame to the reader and returns the tag response
     * @param frameType      : pass enum 14443a frame mode to get 14443a response handling otherwise null.
     * @param commandType    : type of command being sent
     * @param data           the array of bytes to transmit to the reader interface
     * @return the array of received bytes from the NFC tag
     * @throws STException in case of reader communication error or response error
     */

    byte[] transceive14443a(Iso14443aCommand.iso14443aFrameMode frameType, String commandType, byte[] data) throws STException {

        byte[] dataArray = null;
        byte[] requestData = null;
        byte frameMode = 0;

        // The 7-bit short frame carries one extra trailing byte after the data, so a 1-byte
        // command is sent as 2 bytes.
        if (frameType == Iso14443aCommand.iso14443aFrameMode.ISO14443A_7BIT_SHORT_FRAME) {
            requestData = new byte[data.length + 1];
            System.arraycopy(data, 0, requestData, 0, data.length);
            requestData[data.length] = 0x07;
        } else {
            requestData = new byte[data.length];
            System.arraycopy(data, 0, requestData, 0, data.length);
        }

        if (transceiveMode != RFReaderInterface.TransceiveMode.SILENT) {
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            System.out.println(timestamp + " " + commandType + " >> " + Helper.convertByteArrayToHexString(requestData));
        }

        // This is the frame code passed to sendReceive14443a. Standard Type 4A and 7-bit frames
        // share 1, no-CRC frames use 2, and all others use 0.
        if (frameType == Iso14443aCommand.iso14443aFrameMode.ISO14443A_TYPE4A_STANDARD_FRAME) {
            frameMode = 1;
        } else if (frameType == Iso14443aCommand.iso14443aFrameMode.ISO14443A_7BIT_SHORT_FRAME) {
            frameMode = 1;
        } else if (frameType == Iso14443aCommand.iso14443aFrameMode.ISO14443A_NOCRC_FRAME) {
            frameMode = 2;
        } else {
            frameMode = 0;
        }

        byte[] response = mReaderHandle.sendReceive14443a(frameMode, requestData);

        if (transceiveMode != RFReaderInterface.TransceiveMode.SILENT) {
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            System.out.println(timestamp + " " + commandType + " << " + Helper.convertByteArrayToHexString(response));
        }

        // Only standard Type 4A frames get PCB and block-number handling. Other frame modes just
        // have the reader status stripped.
        if (frameType == Iso14443aCommand.iso14443aFrameMode.ISO14443A_TYPE4A_STANDARD_FRAME) {
            dataArray = parseTransparentResponse(commandType, response);
        } else {
            dataArray = parseReaderResponse(response);
        }

        return dataArray;
    }

    /**
     * Sends a type 1 frame to the reader and returns the tag response
     * @param commandType  : type of command being sent
     * @param data           the array of bytes to transmit to the reader interface
     * @return the array of received bytes from the NFC tag
     * @throws STException in case of reader communication error or response error
     */

    byte[] transceiveType1(Type1Command.type1FrameMode frameType, String commandType, byte[] data) throws STException {
        byte[] dataArray = null;
        byte[] requestData = null;
        byte frameMode = 0;

        requestData = new byte[data.length];
        System.arraycopy(data, 0, requestData, 0 , data.length);

        // Both directions are printed whatever the transceive mode, SILENT included.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        System.out.println(timestamp + " " + commandType + " >> " + Helper.convertByteArrayToHexString(requestData));

        if (frameType == Type1Command.type1FrameMode.TYPE1_NOCRC_FRAME) {
            frameMode = 0x02;
        } else {
            frameMode = 0;
        }

        byte[] response = mReaderHandle.sendReceiveType1(frameMode, requestData);

        timestamp = new Timestamp(System.currentTimeMillis());
        System.out.println(timestamp + " " + commandType + " << " + Helper.convertByteArrayToHexString(response));

        // In Type 1 reader mode the PCB branch of parseTransparentResponse is not entered. Both
        // paths therefore return the response minus its status byte.
        if (frameType == Type1Command.type1FrameMode.TYPE1_STANDARD_FRAME) {
            dataArray = parseTransparentResponse(commandType, response);
        } else {
            dataArray = parseReaderResponse(response);
        }

        return dataArray;
    }

    /**
     * Prepares the request data when in transparent mode
     *
     * @param data
     * @return bytes array that has been modify by adding block number and calculated CRC
     */
    byte[] prepareTransparentRequest(byte[] data, String type) {
        // Buffer with room for a leading PCB byte
        byte[] request = new byte[data.length + 1];

        if (mReaderHandle.getCurrentReaderMode() == ReaderInterface.RFReaderMode.READER_MODE_ISO18092_TYPE3_MODE) {

            if (type.equalsIgnoreCase("picopass_read") || type.equalsIgnoreCase("picopass_read4") || type.equalsIgnoreCase("picopass_pagesel") || type.equalsIgnoreCase("picopass_update")) {

                // Compute the CRC to add to the command
                byte[] dataForCrcCalculation = new byte[data.length - 1];
                System.arraycopy(data, 1, dataForCrcCalculation, 0, data.length - 1);
                // The CRC covers every byte but the first. The request has room for exactly two
                // CRC bytes after the data. For example, a 4-byte command gets a CRC over bytes 1
                // to 3 and is sent as 6 bytes. Data must hold at least one byte.
                byte[] dataCrc = Helper.convertHexStringToByteArray(Helper.convertIntToHexFormatString(Crc.computeCrcPicopass(dataForCrcCalculation)));

                // Add the CRC to the command
                request = new byte[data.length + 2];
                System.arraycopy(data, 0, request, 0, data.length);
                System.arraycopy(dataCrc, 0, request, data.length, dataCrc.length);

            } else {
                request = Arrays.copyOf(data, data.length);
            }
        }
        // Picopass data raw
        else if (mReaderHandle.getCurrentReaderMode() == ReaderInterface.RFReaderMode.READER_MODE_PICOPASS_ONE_SC_MODE || mReaderHandle.getCurrentReaderMode() == ReaderInterface.RFReaderMode.READER_MODE_PICOPASS_TWO_SC_MODE) {

            if (type.equalsIgnoreCase("picopass_read") || type.equalsIgnoreCase("picopass_read4") || type.equalsIgnoreCase("picopass_pagesel") || type.equalsIgnoreCase("picopass_update")) {

                // Compute the CRC to add to the command
                byte[] dataForCrcCalculation = new byte[data.length - 1];
                System.arraycopy(data, 1, dataForCrcCalculation, 0, data.length - 1);
                byte[] dataCrc = Helper.convertHexStringToByteArray(Helper.convertIntToHexFormatString(Crc.computeCrcPicopass(dataForCrcCalculation)));

                // Add the CRC to the command
                request = new byte[data.length + 2];
                System.arraycopy(data, 0, request, 0, data.length);
                System.arraycopy(dataCrc, 0, request, data.length, dataCrc.length);

            } else {
                request = Arrays.copyOf(data, data.length);
            }
        } else if (mReaderHandle.getCurrentReaderMode() == ReaderInterface.RFReaderMode.READER_MODE_ISO14443_SR_MODE) {
            request = Arrays.copyOf(data, data.length);
        }
        // ISO14443B data raw
        else if (mReaderHandle.getCurrentReaderMode() == ReaderInterface.RFReaderMode.READER_MODE_ISO14443_B_MODE) {
            // Handle command without any PCB byte
            if (transceiveMode == TransceiveMode.ISO14443B_TRANSPARENT) {
                request = Arrays.copyOf(data, data.length);
                // Handle command with an ISO14443-B ISO PCB
            } else {
                // The match is on substrings of the upper-cased command name, so any name
                // containing one of these words is sent without a PCB. The response side excludes
                // the same words except DESELECT.
                if (type.toUpperCase().contains("REQB") || type.toUpperCase().contains("WUPB") || type.toUpperCase().contains("HLTB") || type.toUpperCase().contains("SLOTMARKER") || type.toUpperCase().contains("ATTRIB") || type.toUpperCase().contains("DESELECT")) {
                    request = Arrays.copyOf(data, data.length);
                } else {
                    System.arraycopy(data, 0, request, 1, data.length);
                    // An ISO14443-4 I-block PCB is 0x02 ORed with the current block number. Block
                    // 0 gives 0x02 and block 1 gives 0x03. The data shifts right by one, so 3 data
                    // bytes become a 4-byte request.
                    request[0] = (byte) (0x02 | mReaderBlockNumber);
                }
            }

        } else if (mReaderHandle.getCurrentReaderMode() == ReaderInterface.RFReaderMode.READER_MODE_ISO14443_A_MODE) {
            // Handle command without any PCB byte
            if (transceiveMode == TransceiveMode.ISO14443A_TRANSPARENT) {
                request = Arrays.copyOf(data, data.length);
                // Handle command with an ISO14443-A ISO PCB
            } else {
                // ISO 14443_4: dont'transform the data for DeSelect command
                if (type.toUpperCase().contains("DESELECT")) {
                    request = Arrays.copyOf(data, data.length);
                    //Don't add the PCB to the command
                } else {
                    System.arraycopy(data, 0, request, 1, data.length);
                    request[0] = (byte) (0x02 | mReaderBlockNumber);
                }
            }
        } else if (mReaderHandle.getCurrentReaderMode() == ReaderInterface.RFReaderMode.READER_MODE_TYPE1_MODE) {
            // Handle command without any PCB byte
            if (transceiveMode == TransceiveMode.ISO14443A_TRANSPARENT) {
                request = Arrays.copyOf(data, data.length);
                // Handle command with an ISO14443-A ISO PCB
            } else {
                // ISO 14443_4: dont'transform the data for DeSelect command
                if (type.toUpperCase().contains("DESELECT")) {
                    request = Arrays.copyOf(data, data.length);
                    //Don't add the PCB to the command
                } else {
                    System.arraycopy(data, 0, request, 1, data.length);
                    request[0] = (byte) (0x02 | mReaderBlockNumber);
                }
            }
        } else {
            // This is case-sensitive. The reader mode is switched here as a side effect, before
            // the frame is sent, and only when it differs from the one wanted.
            if (type.startsWith("fast")) {
                if (mReaderHandle.getCurrentReaderMode() != ReaderInterface.RFReaderMode.READER_MODE_ISO15693_FAST_MODE) {
                    mReaderHandle.setMode(ReaderInterface.RFReaderMode.READER_MODE_ISO15693_FAST_MODE);
                }
            } else {
                if (mReaderHandle.getCurrentReaderMode() != ReaderInterface.RFReaderMode.READER_MODE_ISO15693_MODE) {
                    mReaderHandle.setMode(ReaderInterface.RFReaderMode.READER_MODE_ISO15693_MODE);
                }
            }
            request = Arrays.copyOf(data, data.length);
        }

        return request;
    }

    /**
     * Parses a response record ie checks the status and strips out the status byte coming from the RF reader.
     *
     * @param readerResponse the response record that contains the status byte
     * @return an array of bytes containing the data coming from the ISO command response without any status byte
     * @throws STException in case of error byte or no response coming from the reader
     */
    protected byte[] parseReaderResponse(byte[] readerResponse) throws STException {

        byte[] tagResponse = Arrays.copyOfRange(readerResponse, 1, readerResponse.length);

        // Byte 0 of every reader answer is the reader status. A "no response" status raises
        // RFREADER_NO_RESPONSE with no data. Any other non-zero status carries the remaining bytes
        // in the exception. An empty answer fails in copyOfRange above with a runtime exception,
        // not an STException.
        if (readerResponse[0] == RFREADER_STATUS_OK) {
            return tagResponse;
        } else {
            // Build the error message according to the RF error coming from the reader
            System.out.println("Reader error: " + readerResponse[0]);
            if (readerResponse[0] == RFREADER_STATUS_NORESPONSE_RECEIVED) {
                throw new STException(STException.STExceptionCode.RFREADER_NO_RESPONSE);
            } else {
                throw new STException(STException.STExceptionCode.RFREADER_FAILURE, tagResponse);
            }
        }
    }

    /**
     * Parses a response record ie checks the status and strips out the status byte coming from the RF reader.
     * This function also takes care of the ISO14443-A/B ISO PCB.
     *
     * @param commandType    the Iso command type sent to the reader
     * @param readerResponse the response record that contains the status byte
     * @return an array of bytes containing the data coming from the ISO command response without any status byte
     * @throws STException in case of error byte or no response coming from the reader
     */
    protected byte[] parseTransparentResponse(String commandType, byte[] readerResponse) throws STException {
        // The reader status byte is stripped before anything else. In the PCB branch, byte 0 of
        // the remainder is the PCB, so that branch needs at least one byte after the status.
        byte[] tagResponse = Arrays.copyOfRange(readerResponse, 1, readerResponse.length);

        // Prepare to clone the tag payload if we have chaining

        byte[] payload = Arrays.copyOf(tagResponse, tagResponse.length);

        // Verify the status byte and throw an exception in case of error
        parseReaderResponse(readerResponse);

        // Handle the ISO14443-B ISO PCB
        if (mReaderHandle.getCurrentReaderMode() == ReaderInterface.RFReaderMode.READER_MODE_ISO14443_B_MODE && (transceiveMode != TransceiveMode.ISO14443B_TRANSPARENT && !(commandType.toUpperCase().contains("REQB") || commandType.toUpperCase().contains("WUPB") || commandType.toUpperCase().contains("HLTB") || commandType.toUpperCase().contains("SLOTMARKER") || commandType.toUpperCase().contains("ATTRIB")))
                ||
                // Handle the ISO14443-A ISO PCB without the ISO14443 commands
                // that don't manage ISO PCB (REQA, WUPA, ALL, SELST, SELECT, HLTA
                mReaderHandle.getCurrentReaderMode() == ReaderInterface.RFReaderMode.READER_MODE_ISO14443_A_MODE && transceiveMode != TransceiveMode.ISO14443A_TRANSPARENT) {

            //Check for WTX PCB value received from the tag if so then
            //Respond back with WTX time

            if ((tagResponse[0] & ISO14443A_SBLOCK_MASK) == ISO14443A_SBLOCK_MASK) {

                // The S-block test just above and this WTX test both work on sign-extended ints. A
                // PCB such as 0xF2 becomes 0xFFFFFFF2, and the byte constants are widened the same
                // way, so the comparisons still hold. Clearing bits 0, 2 and 3 (~0x0D) lets
                // variants such as 0xFA still count as WTX. Any S-block that is not WTX skips this
                // branch, and the payload keeps its PCB byte.
                if ((tagResponse[0] & ~0x0D) == ISO14443A_SBLOCK_PCB_WTX) {

                    byte wtxField = tagResponse[1];
                    // The reply to the WTX request echoes the tag's WTX byte unchanged. The answer
                    // that follows has its reader status checked, then its first byte dropped as
                    // the PCB. Only this one WTX exchange is handled; chaining is not checked on
                    // the answer.
                    byte[] data = {ISO14443A_SBLOCK_PCB_WTX, wtxField};

                    if (transceiveMode != TransceiveMode.SILENT) {
                        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                        System.out.println(timestamp + " " + commandType + " >> " + Helper.convertByteArrayToHexString(data));
                    }

                    //Send the WTX command to the tag
                    payload = mReaderHandle.sendReceive(data);

                    // Verify the status byte and throw an exception in case of error
                    payload = parseReaderResponse(payload);

                    if (transceiveMode != TransceiveMode.SILENT) {
                        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                        System.out.println(timestamp + " " + commandType + " << " + Helper.convertByteArrayToHexString(payload));
                    }

                    //Remove the wtx byte
                    payload = Arrays.copyOfRange(payload, 1, payload.length);
                }
            } else {
                // The block number lives only in bit 0. It is toggled only when the tag's I-block
                // carries the same number as ours. For example, we send PCB 0x02, the tag answers
                // 0x02 or 0x12, and the next I-block goes out as 0x03.
                byte tagBlockNumber = (byte) (tagResponse[0] & ISO14443A_BITNUMBER_MASK);
                if (tagBlockNumber == mReaderBlockNumber) {
                    // Toggle block number to be ready for the tag response in case of only reply with R(ACK)
                    mReaderBlockNumber = (byte) (mReaderBlockNumber ^ ISO14443A_BITNUMBER_MASK);
                }

                // Check if we have a chaining on received data (case where data length exceed the frame size)
                if ((tagResponse[0] & ISO14443A_CHAINING_MASK) == ISO14443A_CHAINING_MASK) {

                    // Prepare the current response buffer
                    byte chainedResponse[] = new byte[258];
                    // Chained frames are put together in a fixed 258-byte buffer. The total
                    // payload across all frames must fit, or INVALID_DATA is thrown. The first
                    // frame's PCB is not copied.
                    int responseLength = tagResponse.length - 1;

                    // Ack the response by sending the first R block byte
                    byte ack = (byte) (ISO14443A_RBLOCK_PCB_ACK | mReaderBlockNumber);

                    if (responseLength > chainedResponse.length) {
                        throw new STException(STException.STExceptionCode.INVALID_DATA);
                    }

                    System.arraycopy(tagResponse, 1, chainedResponse, 0, responseLength);

                    // Prepare the while loop to handle chaining local structure
                    do {
                        if (transceiveMode != TransceiveMode.SILENT) {
                            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                            System.out.println(timestamp + " " + commandType + " >> " + Helper.convertByteArrayToHexString(new byte[]{ack}));
                        }

                        // Ack the response
                        tagResponse = mReaderHandle.sendReceive(new byte[]{ack});

                        // Verify the status byte and throw an exception in case of error
                        tagResponse = parseReaderResponse(tagResponse);

                        if (transceiveMode != TransceiveMode.SILENT) {
                            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                            System.out.println(timestamp + " " + commandType + " << " + Helper.convertByteArrayToHexString(tagResponse));
                        }

                        // Append the tag response to the local structure (remove the PCB block byte)
                        if (tagResponse.length < 1 || tagResponse.length - 1 > chainedResponse.length - responseLength) {
                            // Each chained answer must hold at least its PCB byte, because the
                            // next ack is built from byte 0. The bytes after it must also fit in
                            // the space left in the buffer.
                            throw new STException(STException.STExceptionCode.INVALID_DATA);
                        }
                        System.arraycopy(tagResponse, 1, chainedResponse, responseLength, tagResponse.length - 1);
                        // Each ack carries the inverse of the block bit just received, ORed into
                        // 0xA2. For example, answer PCB 0x13 gives ack 0xA2, and answer PCB 0x12
                        // gives ack 0xA3. The loop stops at the first answer without the chaining
                        // bit. Each chained I-block toggles mReaderBlockNumber as the first one did.
                        responseLength += (tagResponse.length - 1);
                        if ((tagResponse[0] & ISO14443A_BITNUMBER_MASK) == mReaderBlockNumber) {
                            mReaderBlockNumber = (byte) (mReaderBlockNumber ^ ISO14443A_BITNUMBER_MASK);
                        }

                        // Prepare next ack to send
                        ack = (byte) (((tagResponse[0] & ISO14443A_BITNUMBER_MASK) ^ ISO14443A_BITNUMBER_MASK) | ISO14443A_RBLOCK_PCB_ACK);
                    } while ((tagResponse[0] & ISO14443A_CHAINING_MASK) == ISO14443A_CHAINING_MASK);

                    // Update the payload
                    payload = Arrays.copyOfRange(chainedResponse, 0, responseLength);
                } else {
                    // Remove the PCB block byte if no chaining
                    payload = Arrays.copyOfRange(tagResponse, 1, tagResponse.length);
                }
            }
        }

        return payload;
    }

    /**
     * Discovery the tag type for the given UID
     *
     * @param uid the UID whose type must be found
     * @throws STException if the UID has not been detected by an inventory
     */
    @Override
    public NFCTag.NfcTagTypes decodeTagType(byte[] uid) throws STException {
        String uidString = Helper.convertByteArrayToHexString(uid);

        // The key is the hex string of the UID exactly as an inventory stored it, so the caller
        // must pass the same byte order. A UID not seen by an inventory gives INVALID_DATA.
        NFCTag.NfcTagTypes tagType = uidTagTypeMap.get(uidString);

        if (tagType == null) {
            throw new STException(STException.STExceptionCode.INVALID_DATA);
        }

        // Looking up a type also switches the reader into the matching mode. Type 3 and ISO18092
        // share one mode. A type with no case here leaves the mode unchanged.
        switch (tagType) {
            case NFC_TAG_TYPE_1:
                mReaderHandle.setMode(ReaderInterface.RFReaderMode.READER_MODE_TYPE1_MODE);
                break;
            case NFC_TAG_TYPE_3:
                mReaderHandle.setMode(ReaderInterface.RFReaderMode.READER_MODE_ISO18092_TYPE3_MODE);
                break;
            case NFC_TAG_ISO18092:
                mReaderHandle.setMode(ReaderInterface.RFReaderMode.READER_MODE_ISO18092_TYPE3_MODE);
                break;
            case NFC_TAG_TYPE_4A:
                mReaderHandle.setMode(ReaderInterface.RFReaderMode.READER_MODE_ISO14443_A_MODE);
                break;
            case NFC_TAG_TYPE_4B:
                mReaderHandle.setMode(ReaderInterface.RFReaderMode.READER_MODE_ISO14443_B_MODE);
                break;
            case NFC_TAG_ISO14443SR:
                mReaderHandle.setMode(ReaderInterface.RFReaderMode.READER_MODE_ISO14443_SR_MODE);
                break;
            case NFC_TAG_TYPE_V:
                mReaderHandle.setMode(ReaderInterface.RFReaderMode.READER_MODE_ISO15693_MODE);
                break;
            case NFC_TAG_PICOPASS:
                mReaderHandle.setMode(ReaderInterface.RFReaderMode.READER_MODE_PICOPASS_ONE_SC_MODE);
                break;
            default:
                break;
        }

        return tagType;
    }

    @Override
    public String[] getTechList(byte[] uid) {
        return new String[0];
    }

    @Override
    public void setTagResponseLengthInBytes(int responseDataBytesNumber) {
    }

    @Override
    public int getMaxTransmitLengthInBytes() {
        return mReaderHandle.getMaxTransmitLengthInBytes();
    }

    @Override
    public int getMaxReceiveLengthInBytes() {
        return mReaderHandle.getMaxReceiveLengthInBytes();
    }

    @Override
    public List<byte[]> inventory(InventoryMode mode) throws STException {

        switch (mode) {
            case NFC_TYPE_4A:
                return inventoryType4(ReaderInterface.RFReaderMode.READER_MODE_ISO14443_A_MODE);
            case NFC_TYPE_4B:
                return inventoryIso14443B(ReaderInterface.RFReaderMode.READER_MODE_ISO14443_B_MODE);
            case NFC_ISO14443SR:
                return inventoryType4(ReaderInterface.RFReaderMode.READER_MODE_ISO14443_SR_MODE);
            case NFC_TYPE_5:
                return inventoryType5();
            case NFC_TYPE1:
                return inventoryType1(ReaderInterface.RFReaderMode.READER_MODE_TYPE1_MODE);
            case NFC_TYPE3:
                return inventoryIso18092Type3();
            case NFC_PICOPASS:
                return inventoryPicopass(ReaderInterface.RFReaderMode.READER_MODE_PICOPASS_ONE_SC_MODE);
            default:
                throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
    }

    /**
     * Get list of uid of tag that has been detected by the reader that user wants
     *
     * @param mode of the reader
     * @return list of uid
     */
    private List<byte[]> inventoryType4(ReaderInterface.RFReaderMode mode) {
        List<byte[]> detectedTagList = new ArrayList<>();
        mReaderHandle.setMode(mode);
        try {
            byte[][] received = mReaderHandle.antiCollision(iso14443AAnticollisionCmd);
            // Exceptions are caught below. A failure mid-loop therefore returns the UIDs gathered
            // so far, which may be none.
            if (received.length > 0) {
                for (byte[] uid : received) {
                    System.out.println(Helper.convertByteArrayToHexString(uid));
                    detectedTagList.add(uid);
                    String uidString = Helper.convertByteArrayToHexString(uid);
                    if ((mode == ReaderInterface.RFReaderMode.READER_MODE_ISO14443_A_MODE)) {
                        uidTagTypeMap.put(uidString, NFCTag.NfcTagTypes.NFC_TAG_TYPE_4A);
                    } else if ((mode == ReaderInterface.RFReaderMode.READER_MODE_ISO14443_B_MODE)) {
                        uidTagTypeMap.put(uidString, NFCTag.NfcTagTypes.NFC_TAG_TYPE_4B);
                    } else if ((mode == ReaderInterface.RFReaderMode.READER_MODE_ISO14443_SR_MODE)) {
                        uidTagTypeMap.put(uidString, NFCTag.NfcTagTypes.NFC_TAG_ISO14443SR);
                    }
                }
                return detectedTagList;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return detectedTagList;
    }

    /**
     * Get list of uid of tag that has been detected by the reader that user wants
     *
     * @param mode of the reader
     * @return list of uid
     */
    private List<byte[]> inventoryIso14443B(ReaderInterface.RFReaderMode mode) {
        List<String> detectedTagList = new ArrayList<>();
        List<byte[]> detectedUidTagList = new ArrayList<>();
        byte[] uidTag = null;
        mReaderHandle.setMode(mode);
        mIso14443bCmd = new Iso14443bCommand(mReaderHandle.getTransceiveInterface());
        // Anticollision errors are ignored, so a failure returns an empty list.
        try {
            // Run the anticollision to find the tags in the field
            detectedTagList = mIso14443bCmd.anticollision_iso14443b();
        } catch (STException e) {
        }

        // Convert the list of UID to Byte list
        for (int tag = 0; tag < detectedTagList.size(); tag++) {
            uidTag = Helper.convertHexStringToByteArray(detectedTagList.get(tag));
            detectedUidTagList.add(uidTag);
            uidTagTypeMap.put(Helper.convertByteArrayToHexString(uidTag), NFCTag.NfcTagTypes.NFC_TAG_TYPE_4B);
        }

        return detectedUidTagList;
    }

    /**
     * Get list of uid of tag that has been detected by the reader that user wants
     *
     * @return list of uid
     */
    private List<byte[]> inventoryType5() {
        List<byte[]> detectedTagList = new ArrayList<>();
        mReaderHandle.setMode(ReaderInterface.RFReaderMode.READER_MODE_ISO15693_MODE);
        try {
            byte[][] received = mReaderHandle.antiCollision(iso15693AnticollisionCmd);
            if (received.length > 0) {
                for (int i = 0; i < received.length; i++) {
                    byte uid[] = new byte[ISO15693_UID_SIZE];
                    // Only the first 8 bytes of each anticollision answer are kept, so every
                    // answer must be at least that long. The returned list and the map key both
                    // get a byte-reversed copy.
                    System.arraycopy(received[i], 0, uid, 0, ISO15693_UID_SIZE);
                    detectedTagList.add(Helper.reverseByteArray(uid));
                    String uidString = Helper.convertByteArrayToHexString(Helper.reverseByteArray(uid));
                    uidTagTypeMap.put(uidString, NFCTag.NfcTagTypes.NFC_TAG_TYPE_V);
                }

                return detectedTagList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return detectedTagList;
    }

    /**
     * Get list of uid of tag that has been detected by the reader that user wants
     *
     * @param mode of the reader
     * @return list of uid
     */
    private List<byte[]> inventoryType1(ReaderInterface.RFReaderMode mode) {
        byte[] lsbUID;
        List<byte[]> detectedUidTagList = new ArrayList<>();
        mReaderHandle.setMode(mode);
        mType1Cmd = new Type1Command(mReaderHandle.getTransceiveInterface());
        try {
            // A failed select yields an empty list, not an exception.
            lsbUID = mType1Cmd.selectType1Tag();
            detectedUidTagList.add(lsbUID);
            uidTagTypeMap.put(Helper.convertByteArrayToHexString(lsbUID), NFCTag.NfcTagTypes.NFC_TAG_TYPE_1);
        } catch (STException e) {
        }

        return detectedUidTagList;
    }

    /**
     * Get list of uid of tag that has been detected by the reader that user wants
     *
     * @return list of uid
     */
    private List<byte[]> inventoryIso18092Type3() {
        List<byte[]> detectedUidTagList = new ArrayList<>();
        byte[] uidTag = null;
        mReaderHandle.setMode(ReaderInterface.RFReaderMode.READER_MODE_ISO18092_TYPE3_MODE);
        mType3Cmd = new Type3Command(mReaderHandle.getTransceiveInterface());
        try {
            uidTag = mType3Cmd.checkType3TagPresence();
            // A tag that passes the presence check but then fails to read block 0 is not dropped.
            // It is classed as ISO18092 instead of Type 3, unless the failure was "no response".
            // A failed presence check finds no tag.
            mType3Cmd.readBlock(uidTag, 0);
            detectedUidTagList.add(uidTag);
            uidTagTypeMap.put(Helper.convertByteArrayToHexString(uidTag), NFCTag.NfcTagTypes.NFC_TAG_TYPE_3);
        } catch (STException e) {
            if (uidTag != null && !e.getError().equals(STException.STExceptionCode.RFREADER_NO_RESPONSE)) {
                detectedUidTagList.add(uidTag);
                uidTagTypeMap.put(Helper.convertByteArrayToHexString(uidTag), NFCTag.NfcTagTypes.NFC_TAG_ISO18092);
            }
        }
        return detectedUidTagList;
    }

    /**
     * Get list of uid of tag that has been detected by the reader that user wants
     *
     * @param mode of the reader
     * @return list of uid
     */
    private List<byte[]> inventoryPicopass(ReaderInterface.RFReaderMode mode) {
        byte[] uidTag;
        List<byte[]> detectedUidTagList = new ArrayList<>();

        mReaderHandle.setMode(mode);
        mPicopassCmd = new PicopassCommand(mReaderHandle.getTransceiveInterface());
        try {
            uidTag = mPicopassCmd.selectPicopassTag();
            // The UID is reversed both for the returned list and for the map key.
            detectedUidTagList.add(Helper.reverseByteArray(uidTag));
            String uidString = Helper.convertByteArrayToHexString(Helper.reverseByteArray(uidTag));
            uidTagTypeMap.put(uidString, NFCTag.NfcTagTypes.NFC_TAG_PICOPASS);
        } catch (STException e) {
        }
        return detectedUidTagList;
    }

    /**
     * Sets the current transceiving log mode.
     *
     * @param mode
     */
    @Override
    public void setTransceiveMode(TransceiveMode mode) {
        transceiveMode = mode;

        // clear the transceive data log for recording purpose
        if (mode == RFReaderInterface.TransceiveMode.RECORD || mode == RFReaderInterface.TransceiveMode.EVAL_RECORD) {
            // The log is cleared on every call with a recording mode, even when that mode is
            // already set.
            mTransceivedData.clear();
        }
    }

    /**
     * Gets the current transceive log mode.
     *
     * @return mode
     */
    @Override
    public TransceiveMode getTransceiveMode() {
        return transceiveMode;
    }

    /**
     * Gets the log of all data transmitted/received by the reader.
     *
     * @return mTransceivedData, a list of byte arrays of all transceived data logged
     */
    @Override
    public List<byte[]> getTransceivedData() {
        // This is the live list, not a copy. Later recording and clearing show up in it.
        return mTransceivedData;
    }

    /**
     * Gets the last data array transmitted/received by the reader.
     *
     * @return byte array of the last transceive log
     */
    @Override
    public byte[] getLastTransceivedData() {
        // An empty log gives a zero-length array, never null.
        if (!mTransceivedData.isEmpty()) {
            return mTransceivedData.get(mTransceivedData.size() - 1);
        }
        return new byte[0];
    }

    /**
     * Activate a NFC 14443A specific tag
     *
     * @param uid
     * @return return sak answer.
     * @throws STException
     */
    @Override
    public byte iso14443aSelectTag(byte[] uid) throws STException {
        byte[] sakAnswer;
        byte sak;
        //Reset the block number for the new selected application for rest of the communication
        mReaderBlockNumber = 0;

        // Creating the Iso14443aTag object
        mIso14443aTag = new Iso14443aTag(mReaderHandle.getTransceiveInterface(), uid);
        // Perform a deselect before the select
        try {
            // The deselect may fail when no tag is selected yet. That failure is ignored so the
            // select still runs.
            mIso14443aTag.iso14443aDeselectTag();
        } catch (STException e) {
        }

        //take the SAK of the tag
        sakAnswer = mIso14443aTag.iso14443aSelectTag(uid);
        sak = sakAnswer[0];

        // Perform a RATS if tag is 4A compliant
        if ((sak & 0x20) == 0x20) {
            // RATS is sent only when the SAK has bit 0x20 set.
            mIso14443aTag.rats((byte) 0x80);
        }

        return sak;
    }

    /**
     * Deselect the current NFC 14443A tag
     *
     * @param uid
     * @return byte
     * @throws STException
     */
    @Override
    public byte iso14443aDeSelectTag(byte[] uid) throws STException {
        return mReaderHandle.deselectTag14443A(uid);
    }

    /**
     * Activate a NFC 14443B specific tag
     *
     * @param pupi
     * @return byte
     * @throws STException
     */
    @Override
    public byte iso14443bSelectTag(byte[] pupi) throws STException {
        // Reset the reader block number to be ready to select a tag
        mReaderBlockNumber = 0;
        mIso14443bTag = new Iso14443bTag(mReaderHandle.getTransceiveInterface(), pupi);

        // Perform the deselect
        try {
            // The deselect answer and its failures are not used. The method returns 0x00 whenever
            // the select does not throw.
            mIso14443bTag.iso14443bDeselectTag();
        } catch (STException e) {
        }
        // Perform the select
        mIso14443bTag.iso14443bSelectTag(pupi);

        return 0x00;
    }

    /**
     * Deselect the current NFC 14443B tag
     *
     * @param pupi
     * @return byte
     * @throws STException
     */
    @Override
    public byte iso14443bDeSelectTag(byte[] pupi) throws STException {
        // This replaces any tag object kept by iso14443bSelectTag with a new one for this PUPI.
        mIso14443bTag = new Iso14443bTag(mReaderHandle.getTransceiveInterface(), pupi);
        mIso14443bTag.iso14443bDeselectTag();
        return 0x00;
    }
}
