package com.st.st25sdk.type5.st25dv;

import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * Energy harvesting control register, dynamic, at address 0x02.
 */
public class ST25DVDynRegisterEh extends STRegister {

    private ST25DVDynRegisterEh(Iso15693CustomCommand iso15693CustomCommand) {
        super(iso15693CustomCommand, 0x02, true);
    }

    /**
     * @param iso15693CustomCommand the commands of the tag that holds the register
     * @return the register
     */
    public static ST25DVDynRegisterEh newInstance(Iso15693CustomCommand iso15693CustomCommand) {
        return new ST25DVDynRegisterEh(iso15693CustomCommand);
    }
}
