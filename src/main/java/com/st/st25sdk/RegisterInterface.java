package com.st.st25sdk;

import java.util.List;

/**
 * A tag whose static and dynamic registers can be listed and refreshed.
 */
public interface RegisterInterface {

    /**
     * @return the static registers, in address order
     */
    List<STRegister> getRegisterList();

    /**
     * @return the dynamic registers, in address order
     */
    List<STRegister> getDynamicRegisterList();

    /**
     * Reads every static register from the tag again.
     *
     * @throws STException if a register cannot be read
     */
    void refreshRegistersStatus() throws STException;

    /**
     * Reads every dynamic register from the tag again.
     *
     * @throws STException if a register cannot be read
     */
    void refreshDynamicRegistersStatus() throws STException;

    /**
     * @param address register address
     * @return the static register at that address, or null
     */
    STRegister getRegister(int address);

    /**
     * @param address register address
     * @return the dynamic register at that address, or null
     */
    STRegister getDynamicRegister(int address);
}
