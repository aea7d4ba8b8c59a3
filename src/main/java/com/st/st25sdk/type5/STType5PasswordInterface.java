package com.st.st25sdk.type5;

import com.st.st25sdk.STException;

/**
 * A Type 5 tag with numbered passwords.
 */
public interface STType5PasswordInterface {

    /**
     * @param passwordNumber the password number
     * @return the length of the password in bits
     * @throws STException if the password number is not valid
     */
    int getPasswordLength(int passwordNumber) throws STException;
}
