/*
 * Checks the inventory of each tag technology. Each test runs an inventory in one mode and
 * compares the UIDs it lists. It then passes a listed UID back to decodeTagType and checks that it
 * maps to the matching tag type. Some tests go on to send one command to the tag they found.
 */
package com.st.st25pc.model.readers.st;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.st.st25pc.model.readers.ReaderInterface.RFReaderMode;
import com.st.st25sdk.Helper;
import com.st.st25sdk.NFCTag.NfcTagTypes;
import com.st.st25sdk.RFReaderInterface.InventoryMode;
import com.st.st25sdk.RFReaderInterface.TransceiveMode;
import com.st.st25sdk.STException.STExceptionCode;
import com.st.st25sdk.command.Type3Command;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class InventoryTest extends ReaderTestBase {

    @Test
    void type5InventoryGivesUidsThatDecodeAsTypeV() throws Exception {
        assertEquals(Arrays.asList(V_UID_1, V_UID_2), inventory(InventoryMode.NFC_TYPE_5));
        // Switching the field off first means the mode check below can only pass if decodeTagType
        // itself put the reader into ISO15693 mode.
        reader.setMode(RFReaderMode.READER_MODE_FIELD_OFF);

        assertEquals(NfcTagTypes.NFC_TAG_TYPE_V, transceiver.decodeTagType(bytes(V_UID_2)));
        assertEquals(RFReaderMode.READER_MODE_ISO15693_MODE, reader.getMode());
        // decodeTagType rejects this UID with INVALID_DATA instead of returning a tag type.
        assertEquals(STExceptionCode.INVALID_DATA, error(() -> transceiver.decodeTagType(bytes("E0022300FFFFFFFF"))));
    }

    @Test
    void iso14443SrInventory() throws Exception {
        assertEquals(Arrays.asList("D002000012345678"), inventory(InventoryMode.NFC_ISO14443SR));
        assertEquals(NfcTagTypes.NFC_TAG_ISO14443SR, transceiver.decodeTagType(bytes("D002000012345678")));
    }

    @Test
    void type1Inventory() throws Exception {
        assertEquals(Arrays.asList("11223344"), inventory(InventoryMode.NFC_TYPE1));
        assertEquals(NfcTagTypes.NFC_TAG_TYPE_1, transceiver.decodeTagType(bytes("11223344")));
    }

    @Test
    void type3InventoryReadsBlockZeroAndOtherBlocksFail() throws Exception {
        assertEquals(Arrays.asList("012E4CD1A2B3C4D5"), inventory(InventoryMode.NFC_TYPE3));
        assertEquals(NfcTagTypes.NFC_TAG_TYPE_3, transceiver.decodeTagType(bytes("012E4CD1A2B3C4D5")));
        // A read of block 16 on the found tag is answered as a failed command, so the code is
        // CMD_FAILED and not a missing answer.
        assertEquals(STExceptionCode.CMD_FAILED, error(() -> new Type3Command(transceiver).readBlock(bytes("012E4CD1A2B3C4D5"), 16)));

        // a polling that fails otherwise than with no answer finds no tag
        transceiver.setTransceiveMode(TransceiveMode.EVAL);
        // EVAL stays set until the test ends. The inventory then returns an empty list rather than
        // throwing.
        assertEquals(Arrays.asList(), inventory(InventoryMode.NFC_TYPE3));
    }

    @Test
    void picopassInventoryAndAReadThatTheTagAnswersOnlyWithTheRightCrc() throws Exception {
        // The picopass inventory lists the CSN with its bytes reversed. That reversed form is also
        // what decodeTagType recognises as a picopass tag.
        String reversedCsn = hex(Helper.reverseByteArray(bytes(PICOPASS_CSN)));
        assertEquals(Arrays.asList(reversedCsn), inventory(InventoryMode.NFC_PICOPASS));
        assertEquals(NfcTagTypes.NFC_TAG_PICOPASS, transceiver.decodeTagType(bytes(reversedCsn)));

        // block 0 holds the CSN; picopass_read adds the CRC
        assertArrayEquals(bytes(PICOPASS_CSN), transceiver.transceive(null, "picopass_read", bytes("0C00")));
        // The same read sent raw, with 0000 where picopass_read would put the CRC, gets no answer
        // from the tag, hence RFREADER_NO_RESPONSE.
        assertEquals(STExceptionCode.RFREADER_NO_RESPONSE, error(() -> transceiver.transceive(null, "picopass_raw", bytes("0C000000"))));
    }
}
