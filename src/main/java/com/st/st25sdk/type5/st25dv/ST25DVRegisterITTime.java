package com.st.st25sdk.type5.st25dv;

import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * Interrupt pulse duration register, at address 0x01.
 */
public class ST25DVRegisterITTime extends STRegister {

    private ST25DVRegisterITTime(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, 0x01, false);
    }

    /**
     * @param iso15693CustomCommand the commands of the tag that holds the register
     * @return the register
     */
    public static ST25DVRegisterITTime newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25DVRegisterITTime(iso15693CustomCommand);
    }
}
