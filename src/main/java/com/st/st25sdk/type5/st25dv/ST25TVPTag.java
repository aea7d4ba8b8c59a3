package com.st.st25sdk.type5.st25dv;

import com.st.st25sdk.MultiAreaInterface;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.RegisterInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5PasswordInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * ST25TVPTag describes ST25TVP tag features.
 */
public class ST25TVPTag extends ST25DVTag implements STType5PasswordInterface, MultiAreaInterface, RegisterInterface {

    /**
     * Behaviour the tag keeps after killTag.
     */
    public enum KillMode {
        /**
         * The tag replies with an error.
         */
        KILL_ERROR,
        /**
         * The tag does not reply any more.
         */
        KILL_MUTE,
    }

    /**
     * Valid password numbers are 0 to 3 inclusive; 0 is the configuration password.
     */
    public static final int ST25TVP_CONFIGURATION_PASSWORD_ID = 0;
    public static final int ST25TVP_PASSWORD_1 = 1;
    public static final int ST25TVP_PASSWORD_2 = 2;
    public static final int ST25TVP_PASSWORD_3 = 3;

    /**
     * Static registers keyed by their address; TreeMap keeps them in ascending address order.
     */
    private TreeMap<Integer, STRegister> mST25TVPRegisterMap;

    /**
     * Dynamic registers keyed by address; only address 2 is filled.
     */
    private TreeMap<Integer, STRegister> mST25TVDynRegisterMap;

    /**
     * Get a new instance of an ST25TVPTag
     *
     * @param reader the RFReaderInterface to use to communicate with Tag
     * @param uid    the UID of the Tag
     * @throws STException if the tag instance cannot be created
     */
    public ST25TVPTag(RFReaderInterface reader, byte[] uid) throws STException {
        // set the RF reader
        super(reader, uid, false);

        // set the name
        mName = "ST25TV-P";

        // initialize the register
        mST25TVPRegisterMap = new TreeMap<Integer, STRegister>();
        // Both register maps are built before the area list is first computed.
        initTvPStaticRegisters(mIso15693CustomCommand);

        mST25TVDynRegisterMap = new TreeMap<Integer, STRegister>();
        initTvDynamicRegisters(mIso15693CustomCommand);

        initAreaList();
    }

    /**
     * Initialise ST25TV system config Register
     */
    private void initTvPStaticRegisters(Iso15693CustomCommand command) {
        // gpo register
        mRegisterGpO = ST25DVRegisterGpo.newInstance(command);

        // IT time register
        mRegisterItTime = ST25DVRegisterITTime.newInstance(command);

        // eh mode register
        mRegisterEhMode = ST25DVRegisterEh.newInstance(command);

        // rf mngt register
        mRegisterRfMgt = ST25DVRegisterRfMgt.newInstance(command);

        // end area 1 register
        mRegisterEndArea1 = ST25DVRegisterEndAi.newInstance(command, 1);
        // Each of the three end-area listeners rebuilds the whole area list, so a change to any
        // boundary updates every area.
        mRegisterEndArea1.addRegisterListener(new STRegister.RegisterListener() {
            @Override
            public void registerChange() throws STException {
                // invalidate the cache of the register to get a new value
                mRegisterEndArea1.invalidateCache();

                // update the area list
                initAreaList();
            }
        });

        // end area 2 register
        mRegisterEndArea2 = ST25DVRegisterEndAi.newInstance(command, 2);
        mRegisterEndArea2.addRegisterListener(new STRegister.RegisterListener() {
            @Override
            public void registerChange() throws STException {
                // invalidate the cache of the register to get a new value
                mRegisterEndArea2.invalidateCache();

                // update the area list
                initAreaList();
            }
        });

        // end area 3 register
        mRegisterEndArea3 = ST25DVRegisterEndAi.newInstance(command, 3);
        mRegisterEndArea3.addRegisterListener(new STRegister.RegisterListener() {
            @Override
            public void registerChange() throws STException {
                // invalidate the cache of the register to get a new value
                mRegisterEndArea3.invalidateCache();

                // update the area list
                initAreaList();
            }
        });

        // rf ss area 1 register
        mRegisterRFA1SS = ST25DVRegisterRfAiSS.newInstance(command, 1);

        // rf ss area 2 register
        mRegisterRFA2SS = ST25DVRegisterRfAiSS.newInstance(command, 2);

        // rf ss area 3 register
        mRegisterRFA3SS = ST25DVRegisterRfAiSS.newInstance(command, 3);

        // rf ss area 4 register
        mRegisterRFA4SS = ST25DVRegisterRfAiSS.newInstance(command, 4);

        // lock cfg register
        mRegisterLockCfg = ST25DVRegisterLockCfg.newInstance(command);

        // put the register in the system config register map
        mST25TVPRegisterMap.put(0, mRegisterGpO);
        // Addresses 11 to 14 are left out, so getRegister returns null for them.
        mST25TVPRegisterMap.put(1, mRegisterItTime);
        mST25TVPRegisterMap.put(2, mRegisterEhMode);
        mST25TVPRegisterMap.put(3, mRegisterRfMgt);
        mST25TVPRegisterMap.put(4, mRegisterRFA1SS);
        mST25TVPRegisterMap.put(5, mRegisterEndArea1);
        mST25TVPRegisterMap.put(6, mRegisterRFA2SS);
        mST25TVPRegisterMap.put(7, mRegisterEndArea2);
        mST25TVPRegisterMap.put(8, mRegisterRFA3SS);
        mST25TVPRegisterMap.put(9, mRegisterEndArea3);
        mST25TVPRegisterMap.put(10, mRegisterRFA4SS);
        mST25TVPRegisterMap.put(15, mRegisterLockCfg);

        // construct the cache for the register
        for (Map.Entry<Integer, STRegister> entry : mST25TVPRegisterMap.entrySet()) {
            // Static registers enter mCache in ascending address order, before the dynamic
            // register.
            mCache.add(entry.getValue());
        }
    }

    /**
     * Initialise ST25TV dynamic Register
     */
    private void initTvDynamicRegisters(Iso15693CustomCommand command) {
        // eh ctrl register
        mDynamicRegisterEhCtrl = ST25DVDynRegisterEh.newInstance(command);

        // put the register in the dynamic system config register map
        mST25TVDynRegisterMap.put(2, mDynamicRegisterEhCtrl);

        // construct the cache for the register
        for (Map.Entry<Integer, STRegister> entry : mST25TVDynRegisterMap.entrySet()) {
            mCache.add(entry.getValue());
        }
    }

    /**
     * Check if password number is valid
     *
     * @param passwordNumber the password number
     * @return true if the password number is valid otherwise false is returned
     */
    private boolean isPasswordNumberValid(int passwordNumber) {
        // Accepts 0 to 3; for example, 4 or -1 is rejected.
        return (passwordNumber >= ST25TVP_CONFIGURATION_PASSWORD_ID && passwordNumber <= ST25TVP_PASSWORD_3);
    }

    /**
     * Get the password length
     *
     * @param passwordNumber the password number
     * @return the length of the password in bits
     * @throws STException if the password number is not valid
     */
    @Override
    public int getPasswordLength(int passwordNumber) throws STException {
        // Every valid password number has the same length, 64 bits.

        // check the password is supported
        if (!isPasswordNumberValid(passwordNumber)) {
            // Thrown for any number outside 0 to 3, before a length is given.
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        // compute the password length
        return 64;
    }

    /**
     * @hide Get the VDD status
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public boolean isVccOn() throws STException {
        // Always throws for this tag; the same is true of every mailbox method below.
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    //-----------------------------------------------------------------------------------------
    // Mailbox implementation
    //-----------------------------------------------------------------------------------------

    /**
     * @hide Refresh cached mailbox status stored by the SDK
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public void refreshMailboxStatus() throws STException {

        // The mailbox methods below never reach the tag; each one throws NOT_SUPPORTED.
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * @hide Refresh cached mailbox status stored by the SDK
     * @param useFastCommand use fast get system info command
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public void refreshMailboxStatus(boolean useFastCommand) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * @hide Enable the Mailbox
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public void enableMailbox() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * @hide Disable the Mailbox
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public void disableMailbox() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * @hide Reset the Mailbox
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public void resetMailbox() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * @hide Check if Host has at least one message in the mailbox
     * @param refresh if true, cached registers values will be updated
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public boolean hasHostPutMsg(boolean refresh) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * @hide Check if RF has at least one message in the mailbox
     * @param refresh if true, cached registers values will be updated
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public boolean hasRFPutMsg(boolean refresh) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * @hide Check if Host has missed at least one message
     * @param refresh if true, cached registers values will be updated
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public boolean hasHostMissMsg(boolean refresh) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * @hide Check if RF has missed at least one message
     * @param refresh if true, cached registers values will be updated
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public boolean hasRFMissMsg(boolean refresh) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * @hide Check if Mailbox is enabled
     * @param refresh if true, cached registers values will be updated
     * @param useFastCommand use fast get system info command
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public boolean isMailboxEnabled(boolean refresh, boolean useFastCommand) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * @hide Check if Host has at least one message in the mailbox
     * @param refresh if true, cached registers values will be updated
     * @param useFastCommand use fast get system info command
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public boolean hasHostPutMsg(boolean refresh, boolean useFastCommand) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * @hide Check if RF has at least one message in the mailbox
     * @param refresh if true, cached registers values will be updated
     * @param useFastCommand use fast get system info command
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public boolean hasRFPutMsg(boolean refresh, boolean useFastCommand) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * @hide Check if Host has missed at least one message
     * @param refresh if true, cached registers values will be updated
     * @param useFastCommand use fast get system info command
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public boolean hasHostMissMsg(boolean refresh, boolean useFastCommand) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * @hide Check if RF has missed at least one message
     * @param refresh if true, cached registers values will be updated
     * @param useFastCommand use fast get system info command
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public boolean hasRFMissMsg(boolean refresh, boolean useFastCommand) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * @hide Write the buffer into the Mailbox
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public byte writeMailboxMessage(byte[] buffer) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * @hide Write a buffer at a specific position in the Mailbox
     * @param writeOffset position to write
     * @param buffer to write
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public byte writeMailboxMessage(int writeOffset, byte[] buffer) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * @hide Write a buffer with a specific UID and protection in the Mailbox
     * @param writeOffset position to write
     * @param buffer to write
     * @param flag protection information
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public byte writeMailboxMessage(int writeOffset, byte[] buffer, byte flag) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * @hide Read the Mailbox from a specific position
     * @param readOffset position to read
     * @param readLength number of byte to read
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public byte[] readMailboxMessage(int readOffset, int readLength) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * @hide Read the Mailbox from a specific position and check data integrity
     * @param readOffset position to read
     * @param readLength number of byte to read
     * @param flag protection information
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public byte[] readMailboxMessage(int readOffset, int readLength, byte flag) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * @hide Read the Mailbox message length
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public int readMailboxMessageLength() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * @hide Write the buffer into the Mailbox with fast power mode
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public byte fastWriteMailboxMessage(byte[] buffer) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * Get the password length for one specified area
     *
     * @param area area number
     * @return the length of the area password in bits
     * @throws STException if the area number is not valid
     */
    @Override
    public int getAreaPasswordLength(int area) throws STException {
        // Areas are numbered 1 to 4; each area password is 64 bits.

        // check the area is supported
        if (area < 1 || area > 4) {
            // Area 0 and any area above 4 are rejected.
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        // compute the password length
        return 64;
    }

    /**
     * @hide Write the buffer at a specific position in the Mailbox with fast power mode
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public byte fastWriteMailboxMessage(int writeOffset, byte[] buffer) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * @hide Write the buffer at a specific position in the Mailbox and secure the data with fast power mode
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public byte fastWriteMailboxMessage(int writeOffset, byte[] buffer, byte flag) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * @hide Read the mailbox at a specific position with fast power mode
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public byte[] fastReadMailboxMessage(int readOffset, int readLength) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * @hide Read the mailbox at a specific position and check data security with fast power mode
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public byte[] fastReadMailboxMessage(int readOffset, int readLength, byte flag) throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * @hide Read the length of mailbox message with fast power mode
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public int fastReadMailboxMessageLength() throws STException {
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * get the system register list
     *
     * @return the system register list
     */
    @Override
    public List<STRegister> getRegisterList() {
        // Returns a copy in address order; changing the list leaves the map unchanged, but the
        // registers in it are the same objects.
        return new ArrayList<STRegister>(mST25TVPRegisterMap.values());
    }

    /**
     * get the dynamic register list
     *
     * @return the dynamic register list
     */
    @Override
    public List<STRegister> getDynamicRegisterList() {
        // Returns a copy that holds only the register at address 2.
        return new ArrayList<STRegister>(mST25TVDynRegisterMap.values());
    }

    /**
     * refresh all the static registers value
     *
     * @throws STException if there an error when refreshing the register value
     */
    @Override
    public void refreshRegistersStatus() throws STException {
        // loop for all registers
        for (Map.Entry<Integer, STRegister> entry : mST25TVPRegisterMap.entrySet()) {
            // The cache is invalidated first so getRegisterValue reads from the tag instead of
            // returning the cached value.
            entry.getValue().invalidateCache();
            // The first failing read throws and stops the loop; registers at lower addresses are
            // already refreshed.
            entry.getValue().getRegisterValue();
        }
    }

    /**
     * Refresh all the dynamic register value
     *
     * @throws STException if the the NFC tag doesn't support this feature
     */
    @Override
    public void refreshDynamicRegistersStatus() throws STException {
        // Throws even though a dynamic register exists; it can still be read through
        // getDynamicRegister.
        throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    /**
     * get a specified static register by address
     *
     * @param address register address in the memory
     * @return a static register
     */
    @Override
    public STRegister getRegister(int address) {
        // Returns null for any address not in the map.
        return mST25TVPRegisterMap.get(address);
    }

    /**
     * get a specified dynamic register by address
     *
     * @param address register address in the memory
     * @return a dynamic register
     */
    @Override
    public STRegister getDynamicRegister(int address) {
        // Returns null for every address except 2.
        return mST25TVDynRegisterMap.get(address);
    }

    /**
     * Kills the tag.
     *
     * @param mode the kill mode.
     * @throws STException if an error occurs
     */
    public void killTag(KillMode mode) throws STException {
        // A null mode throws NullPointerException when the switch runs.
        switch (mode) {
            case KILL_ERROR:
                // KILL_ERROR writes RF_DISABLE to the RF management register.
                mRegisterRfMgt.setRFMngt(ST25DVRegisterRfMgt.ST25DVRegisterRFMngtControl.RF_DISABLE, true);
                break;
            case KILL_MUTE:
                // KILL_MUTE writes RF_SLEEP to the RF management register.
                mRegisterRfMgt.setRFMngt(ST25DVRegisterRfMgt.ST25DVRegisterRFMngtControl.RF_SLEEP, true);
                break;
        }
    }
}
