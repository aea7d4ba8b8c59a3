package com.st.st25sdk;

import java.util.List;

/**
 * Interface through which tags and commands send their frames to an RF reader.
 */
public interface RFReaderInterface {

    /**
     * How transceive logs, records or sends the frames.
     */
    enum TransceiveMode {
        NORMAL,
        SILENT,
        EVAL,
        RECORD,
        EVAL_RECORD,
        ISO14443A_TRANSPARENT,
        ISO14443B_TRANSPARENT
    }

    /**
     * Tag families that an inventory looks for.
     */
    enum InventoryMode {
        NFC_TYPE_4A,
        NFC_TYPE_4B,
        NFC_ISO14443SR,
        NFC_TYPE_5,
        NFC_TYPE1,
        NFC_TYPE3,
        NFC_PICOPASS
    }

    /**
     * Sends a frame to the tag and returns its answer.
     *
     * @param frameType   frame mode of the command, or null
     * @param commandType name of the command being sent
     * @param data        the bytes of the command
     * @return the bytes the tag answered
     * @throws STException in case of reader communication error or response error
     */
    byte[] transceive(Object frameType, String commandType, byte[] data) throws STException;

    /**
     * Gives the type of a tag that an inventory found.
     *
     * @param uid the UID as the inventory returned it
     * @return the tag type
     * @throws STException if no inventory found that UID
     */
    NFCTag.NfcTagTypes decodeTagType(byte[] uid) throws STException;

    /**
     * @param uid the UID of a tag
     * @return the technologies of that tag
     */
    String[] getTechList(byte[] uid);

    /**
     * @param responseDataBytesNumber number of bytes expected in the tag answers
     */
    void setTagResponseLengthInBytes(int responseDataBytesNumber);

    /**
     * @return the largest frame the reader sends, in bytes
     */
    int getMaxTransmitLengthInBytes();

    /**
     * @return the largest frame the reader receives, in bytes
     */
    int getMaxReceiveLengthInBytes();

    /**
     * Lists the UIDs of the tags of one family that are in the field.
     *
     * @param mode the tag family
     * @return the UIDs found
     * @throws STException if the mode is not supported
     */
    List<byte[]> inventory(InventoryMode mode) throws STException;

    /**
     * @param mode how the next frames are logged, recorded or sent
     */
    void setTransceiveMode(TransceiveMode mode);

    /**
     * @return how frames are logged, recorded or sent
     */
    TransceiveMode getTransceiveMode();

    /**
     * @return the frames recorded so far
     */
    List<byte[]> getTransceivedData();

    /**
     * @return the last frame recorded
     */
    byte[] getLastTransceivedData();

    /**
     * Selects an ISO14443-A tag.
     *
     * @param uid the UID of the tag
     * @return the SAK of the tag
     * @throws STException in case of communication error
     */
    byte iso14443aSelectTag(byte[] uid) throws STException;

    /**
     * Deselects an ISO14443-A tag.
     *
     * @param uid the UID of the tag
     * @return the reader's answer
     * @throws STException in case of communication error
     */
    byte iso14443aDeSelectTag(byte[] uid) throws STException;

    /**
     * Selects an ISO14443-B tag.
     *
     * @param pupi the PUPI of the tag
     * @return the reader's answer
     * @throws STException in case of communication error
     */
    byte iso14443bSelectTag(byte[] pupi) throws STException;

    /**
     * Deselects an ISO14443-B tag.
     *
     * @param pupi the PUPI of the tag
     * @return the reader's answer
     * @throws STException in case of communication error
     */
    byte iso14443bDeSelectTag(byte[] pupi) throws STException;
}
