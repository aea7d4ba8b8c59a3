package com.st.st25sdk.type5.st25dv;

import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * GPO configuration register, at address 0x00.
 */
public class ST25DVRegisterGpo extends STRegister {

    private ST25DVRegisterGpo(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, 0x00, false);
    }

    /**
     * @param iso15693CustomCommand the commands of the tag that holds the register
     * @return the register
     */
    public static ST25DVRegisterGpo newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25DVRegisterGpo(iso15693CustomCommand);
    }
}
