package com.st.st25sdk;

import com.st.st25sdk.command.Iso15693CustomCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * One configuration register of a tag, with its cached value. Static registers are read and
 * written with Read/Write Configuration, dynamic ones with Read/Write Dynamic Configuration.
 */
public class STRegister {

    /**
     * Told each time a value is written to the register.
     */
    public interface RegisterListener {
        /**
         * @throws STException if the change cannot be handled
         */
        void registerChange() throws STException;
    }

    private final Iso15693CustomCommand mIso15693CustomCommand;

    private final byte mAddress;

    private final boolean mIsDynamic;

    private int mRegisterValue;

    private boolean mIsCacheValid = false;

    private final List<RegisterListener> mRegisterListeners = new ArrayList<RegisterListener>();

    /**
     * @param iso15693CustomCommand the commands of the tag that holds the register
     * @param address               register address
     * @param isDynamic             true for a dynamic register
     */
    protected STRegister(Iso15693CustomCommand iso15693CustomCommand, int address, boolean isDynamic) {
        mIso15693CustomCommand = iso15693CustomCommand;
        mAddress = (byte) address;
        mIsDynamic = isDynamic;
    }

    /**
     * @return the register value, read from the tag when the cache is not valid
     * @throws STException if the register cannot be read
     */
    public int getRegisterValue() throws STException {
        if (!mIsCacheValid) {
            byte value = mIsDynamic ? mIso15693CustomCommand.readDynConfig(mAddress) : mIso15693CustomCommand.readConfig(mAddress);
            mRegisterValue = value & 0xFF;
            mIsCacheValid = true;
        }
        return mRegisterValue;
    }

    /**
     * Writes a value to the tag, caches it, then tells every listener.
     *
     * @param value the new value
     * @throws STException if the register cannot be written
     */
    public void setRegisterValue(int value) throws STException {
        if (mIsDynamic) {
            mIso15693CustomCommand.writeDynConfig(mAddress, (byte) value);
        } else {
            mIso15693CustomCommand.writeConfig(mAddress, (byte) value);
        }
        mRegisterValue = value & 0xFF;
        mIsCacheValid = true;

        for (RegisterListener listener : mRegisterListeners) {
            listener.registerChange();
        }
    }

    /**
     * The next getRegisterValue reads the tag.
     */
    public void invalidateCache() {
        mIsCacheValid = false;
    }

    /**
     * @param listener told each time a value is written
     */
    public void addRegisterListener(RegisterListener listener) {
        mRegisterListeners.add(listener);
    }
}
