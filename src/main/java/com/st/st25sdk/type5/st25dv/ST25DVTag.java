package com.st.st25sdk.type5.st25dv;

import com.st.st25sdk.NFCTag;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * ST25DV family tag: its configuration registers and its memory areas. Each tag of the family
 * says which features it has.
 */
public abstract class ST25DVTag extends NFCTag {

    /**
     * An end-area register value N ends its area at byte 32 * N + 31.
     */
    private static final int END_AREA_GRANULARITY = 32;

    protected Iso15693CustomCommand mIso15693CustomCommand;

    protected ST25DVRegisterGpo mRegisterGpO;
    protected ST25DVRegisterITTime mRegisterItTime;
    protected ST25DVRegisterEh mRegisterEhMode;
    protected ST25DVRegisterRfMgt mRegisterRfMgt;
    protected ST25DVRegisterEndAi mRegisterEndArea1;
    protected ST25DVRegisterEndAi mRegisterEndArea2;
    protected ST25DVRegisterEndAi mRegisterEndArea3;
    protected ST25DVRegisterRfAiSS mRegisterRFA1SS;
    protected ST25DVRegisterRfAiSS mRegisterRFA2SS;
    protected ST25DVRegisterRfAiSS mRegisterRFA3SS;
    protected ST25DVRegisterRfAiSS mRegisterRFA4SS;
    protected ST25DVRegisterLockCfg mRegisterLockCfg;
    protected ST25DVDynRegisterEh mDynamicRegisterEhCtrl;

    /**
     * Size in bytes of each area, area 1 first.
     */
    private final List<Integer> mAreaSizeList = new ArrayList<Integer>();

    /**
     * @param reader     the RFReaderInterface to use to communicate with the tag
     * @param uid        the UID of the tag, most significant byte first
     * @param hasMailbox whether the tag has a mailbox
     */
    public ST25DVTag(RFReaderInterface reader, byte[] uid, boolean hasMailbox) {
        mIso15693CustomCommand = new Iso15693CustomCommand(reader, uid);
    }

    /**
     * Builds the area list from the memory size that Get System Info gives and from the end-area
     * registers. Area 1 ends at ENDA1; area 2 exists when ENDA2 is above ENDA1, area 3 when ENDA3
     * is above ENDA2, and a last area when ENDA3 ends below the end of the memory. Each area
     * starts where the one before ends.
     *
     * @throws STException if the tag cannot be read
     */
    protected void initAreaList() throws STException {
        byte[] systemInfo = mIso15693CustomCommand.getSystemInfo();
        // flags, info flags, UID, then DSFID and AFI when their info flag is set, then the memory size
        int infoFlags = systemInfo[1];
        int index = 10 + (infoFlags & 0x01) + ((infoFlags >> 1) & 0x01);
        int numberOfBlocks = (systemInfo[index] & 0xFF) + 1;
        int blockSizeInBytes = (systemInfo[index + 1] & 0x1F) + 1;
        int lastByteAddress = numberOfBlocks * blockSizeInBytes - 1;

        // last byte address of each end-area register
        int endArea1 = END_AREA_GRANULARITY * mRegisterEndArea1.getRegisterValue() + END_AREA_GRANULARITY - 1;
        int endArea2 = END_AREA_GRANULARITY * mRegisterEndArea2.getRegisterValue() + END_AREA_GRANULARITY - 1;
        int endArea3 = END_AREA_GRANULARITY * mRegisterEndArea3.getRegisterValue() + END_AREA_GRANULARITY - 1;

        List<Integer> areaEndList = new ArrayList<Integer>();
        areaEndList.add(endArea1);
        if (endArea2 > endArea1) {
            areaEndList.add(endArea2);
        }
        if (endArea3 > endArea2) {
            areaEndList.add(endArea3);
        }
        if (endArea3 < lastByteAddress) {
            areaEndList.add(lastByteAddress);
        }

        mAreaSizeList.clear();
        int areaStart = 0;
        for (int areaEnd : areaEndList) {
            mAreaSizeList.add(areaEnd + 1 - areaStart);
            areaStart = areaEnd + 1;
        }
    }

    /**
     * @return the number of memory areas
     */
    public int getNumberOfAreas() {
        return mAreaSizeList.size();
    }

    /**
     * @param area area number, from 1 to the number of areas
     * @return the size of the area in bytes
     * @throws STException BAD_PARAMETER if there is no such area
     */
    public int getAreaSizeInBytes(int area) throws STException {
        if (area < 1 || area > mAreaSizeList.size()) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
        return mAreaSizeList.get(area - 1);
    }

    /**
     * @return whether the tag is powered by its VCC pin
     * @throws STException if the tag doesn't support this feature
     */
    public abstract boolean isVccOn() throws STException;

    /**
     * Refreshes the cached mailbox status.
     *
     * @throws STException if the tag doesn't support this feature
     */
    public abstract void refreshMailboxStatus() throws STException;

    /**
     * Refreshes the cached mailbox status.
     *
     * @param useFastCommand use the fast commands
     * @throws STException if the tag doesn't support this feature
     */
    public abstract void refreshMailboxStatus(boolean useFastCommand) throws STException;

    /**
     * @throws STException if the tag doesn't support this feature
     */
    public abstract void enableMailbox() throws STException;

    /**
     * @throws STException if the tag doesn't support this feature
     */
    public abstract void disableMailbox() throws STException;

    /**
     * @throws STException if the tag doesn't support this feature
     */
    public abstract void resetMailbox() throws STException;

    /**
     * @param refresh read the registers again
     * @return whether the host put a message in the mailbox
     * @throws STException if the tag doesn't support this feature
     */
    public abstract boolean hasHostPutMsg(boolean refresh) throws STException;

    /**
     * @param refresh read the registers again
     * @return whether RF put a message in the mailbox
     * @throws STException if the tag doesn't support this feature
     */
    public abstract boolean hasRFPutMsg(boolean refresh) throws STException;

    /**
     * @param refresh read the registers again
     * @return whether the host missed a message
     * @throws STException if the tag doesn't support this feature
     */
    public abstract boolean hasHostMissMsg(boolean refresh) throws STException;

    /**
     * @param refresh read the registers again
     * @return whether RF missed a message
     * @throws STException if the tag doesn't support this feature
     */
    public abstract boolean hasRFMissMsg(boolean refresh) throws STException;

    /**
     * @param refresh        read the registers again
     * @param useFastCommand use the fast commands
     * @return whether the mailbox is enabled
     * @throws STException if the tag doesn't support this feature
     */
    public abstract boolean isMailboxEnabled(boolean refresh, boolean useFastCommand) throws STException;

    /**
     * @param refresh        read the registers again
     * @param useFastCommand use the fast commands
     * @return whether the host put a message in the mailbox
     * @throws STException if the tag doesn't support this feature
     */
    public abstract boolean hasHostPutMsg(boolean refresh, boolean useFastCommand) throws STException;

    /**
     * @param refresh        read the registers again
     * @param useFastCommand use the fast commands
     * @return whether RF put a message in the mailbox
     * @throws STException if the tag doesn't support this feature
     */
    public abstract boolean hasRFPutMsg(boolean refresh, boolean useFastCommand) throws STException;

    /**
     * @param refresh        read the registers again
     * @param useFastCommand use the fast commands
     * @return whether the host missed a message
     * @throws STException if the tag doesn't support this feature
     */
    public abstract boolean hasHostMissMsg(boolean refresh, boolean useFastCommand) throws STException;

    /**
     * @param refresh        read the registers again
     * @param useFastCommand use the fast commands
     * @return whether RF missed a message
     * @throws STException if the tag doesn't support this feature
     */
    public abstract boolean hasRFMissMsg(boolean refresh, boolean useFastCommand) throws STException;

    /**
     * @param buffer the message
     * @return the status of the write
     * @throws STException if the tag doesn't support this feature
     */
    public abstract byte writeMailboxMessage(byte[] buffer) throws STException;

    /**
     * @param writeOffset position to write
     * @param buffer      the message
     * @return the status of the write
     * @throws STException if the tag doesn't support this feature
     */
    public abstract byte writeMailboxMessage(int writeOffset, byte[] buffer) throws STException;

    /**
     * @param writeOffset position to write
     * @param buffer      the message
     * @param flag        protection information
     * @return the status of the write
     * @throws STException if the tag doesn't support this feature
     */
    public abstract byte writeMailboxMessage(int writeOffset, byte[] buffer, byte flag) throws STException;

    /**
     * @param readOffset position to read
     * @param readLength number of bytes to read
     * @return the bytes read
     * @throws STException if the tag doesn't support this feature
     */
    public abstract byte[] readMailboxMessage(int readOffset, int readLength) throws STException;

    /**
     * @param readOffset position to read
     * @param readLength number of bytes to read
     * @param flag       protection information
     * @return the bytes read
     * @throws STException if the tag doesn't support this feature
     */
    public abstract byte[] readMailboxMessage(int readOffset, int readLength, byte flag) throws STException;

    /**
     * @return the length of the mailbox message
     * @throws STException if the tag doesn't support this feature
     */
    public abstract int readMailboxMessageLength() throws STException;

    /**
     * @param buffer the message
     * @return the status of the write
     * @throws STException if the tag doesn't support this feature
     */
    public abstract byte fastWriteMailboxMessage(byte[] buffer) throws STException;

    /**
     * @param writeOffset position to write
     * @param buffer      the message
     * @return the status of the write
     * @throws STException if the tag doesn't support this feature
     */
    public abstract byte fastWriteMailboxMessage(int writeOffset, byte[] buffer) throws STException;

    /**
     * @param writeOffset position to write
     * @param buffer      the message
     * @param flag        protection information
     * @return the status of the write
     * @throws STException if the tag doesn't support this feature
     */
    public abstract byte fastWriteMailboxMessage(int writeOffset, byte[] buffer, byte flag) throws STException;

    /**
     * @param readOffset position to read
     * @param readLength number of bytes to read
     * @return the bytes read
     * @throws STException if the tag doesn't support this feature
     */
    public abstract byte[] fastReadMailboxMessage(int readOffset, int readLength) throws STException;

    /**
     * @param readOffset position to read
     * @param readLength number of bytes to read
     * @param flag       protection information
     * @return the bytes read
     * @throws STException if the tag doesn't support this feature
     */
    public abstract byte[] fastReadMailboxMessage(int readOffset, int readLength, byte flag) throws STException;

    /**
     * @return the length of the mailbox message
     * @throws STException if the tag doesn't support this feature
     */
    public abstract int fastReadMailboxMessageLength() throws STException;
}
