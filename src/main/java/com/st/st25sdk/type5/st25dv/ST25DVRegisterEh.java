package com.st.st25sdk.type5.st25dv;

import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * Energy harvesting mode register, at address 0x02.
 */
public class ST25DVRegisterEh extends STRegister {

    private ST25DVRegisterEh(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, 0x02, false);
    }

    /**
     * @param iso15693CustomCommand the commands of the tag that holds the register
     * @return the register
     */
    public static ST25DVRegisterEh newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25DVRegisterEh(iso15693CustomCommand);
    }
}
