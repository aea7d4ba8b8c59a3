package com.st.st25sdk.type5.st25dv;

import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * Configuration lock register, at address 0x0F.
 */
public class ST25DVRegisterLockCfg extends STRegister {

    private ST25DVRegisterLockCfg(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, 0x0F, false);
    }

    /**
     * @param iso15693CustomCommand the commands of the tag that holds the register
     * @return the register
     */
    public static ST25DVRegisterLockCfg newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25DVRegisterLockCfg(iso15693CustomCommand);
    }
}
