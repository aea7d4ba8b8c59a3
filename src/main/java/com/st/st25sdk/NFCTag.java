package com.st.st25sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * What every NFC tag has: its name and its registers.
 */
public abstract class NFCTag {

    /**
     * Tag types that an inventory finds.
     */
    public enum NfcTagTypes {
        NFC_TAG_TYPE_1,
        NFC_TAG_TYPE_3,
        NFC_TAG_ISO18092,
        NFC_TAG_TYPE_4A,
        NFC_TAG_TYPE_4B,
        NFC_TAG_ISO14443SR,
        NFC_TAG_TYPE_V,
        NFC_TAG_PICOPASS
    }

    protected String mName;

    /**
     * Every register of the tag whose value is cached.
     */
    protected List<STRegister> mCache = new ArrayList<STRegister>();

    /**
     * @return the name of the tag
     */
    public String getName() {
        return mName;
    }
}
