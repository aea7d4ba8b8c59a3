package com.st.st25sdk.type5.st25dv;

import com.st.st25sdk.STException;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * RF management register, at address 0x03.
 */
public class ST25DVRegisterRfMgt extends STRegister {

    /**
     * Bits of the register: RF_DISABLE is bit 0, RF_SLEEP is bit 1.
     */
    public enum ST25DVRegisterRFMngtControl {
        RF_DISABLE,
        RF_SLEEP
    }

    private ST25DVRegisterRfMgt(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, 0x03, false);
    }

    /**
     * @param iso15693CustomCommand the commands of the tag that holds the register
     * @return the register
     */
    public static ST25DVRegisterRfMgt newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25DVRegisterRfMgt(iso15693CustomCommand);
    }

    /**
     * Sets or clears one bit of the register and writes it to the tag.
     *
     * @param control the bit
     * @param value   true to set it, false to clear it
     * @throws STException if the register cannot be read or written
     */
    public void setRFMngt(ST25DVRegisterRFMngtControl control, boolean value) throws STException {
        int mask = (control == ST25DVRegisterRFMngtControl.RF_DISABLE) ? 0x01 : 0x02;
        int registerValue = getRegisterValue();
        setRegisterValue(value ? (registerValue | mask) : (registerValue & ~mask));
    }
}
