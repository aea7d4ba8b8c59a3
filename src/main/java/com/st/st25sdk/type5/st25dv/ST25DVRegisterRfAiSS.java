package com.st.st25sdk.type5.st25dv;

import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Iso15693CustomCommand;

/**
 * RF access and security register of area 1 to 4, at address 0x02 + 2 * area.
 */
public class ST25DVRegisterRfAiSS extends STRegister {

    private ST25DVRegisterRfAiSS(Iso15693CustomCommand iso15693CustomCommand, int area) {
        super(iso15693CustomCommand, 0x02 + 2 * area, false);
    }

    /**
     * @param iso15693CustomCommand the commands of the tag that holds the register
     * @param area                  area number
     * @return the register
     */
    public static ST25DVRegisterRfAiSS newInstance(Iso15693CustomCommand iso15693CustomCommand, int area) {
        return new ST25DVRegisterRfAiSS(iso15693CustomCommand, area);
    }
}
