/*
 * Exercises ISO-DEP exchanges with ISO14443-A and B tags: a tag is taken from the inventory,
 * selected, sent the APDUs below and deselected. One test captures the frames on the wire to
 * follow the block number the reader puts in the PCB byte, across a waiting-time extension and
 * chained replies. Another sends raw ISO14443-A frames with no ISO-DEP framing.
 */
package com.st.st25pc.model.readers.st;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.st.st25sdk.RFReaderInterface.InventoryMode;
import com.st.st25sdk.STException.STExceptionCode;
import com.st.st25sdk.command.Iso14443aCommand.iso14443aFrameMode;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class IsoDepTest extends ReaderTestBase {

    private static final String SELECT_FILE = "00A4000C02E104";
    /**
     * UPDATE_BINARY writes 55 66 at offset 0x10; READ_ALL and READ_TWO read them back in the tests
     * below.
     */
    private static final String UPDATE_BINARY = "00D60010025566";
    private static final String READ_ALL = "00B0000000";
    private static final String READ_TWO = "00B0001002";
    private static final String READ_HUNDRED = "00B0000064";

    @Test
    void iso14443aTagIsSelectedExchangesApdusAndIsDeselected() throws Exception {
        assertEquals(Arrays.asList(A_UID_4, A_UID_7), inventory(InventoryMode.NFC_TYPE_4A));
        assertEquals(0x20, transceiver.iso14443aSelectTag(bytes(A_UID_7)));

        assertArrayEquals(bytes("9000"), transceiver.transceive(null, "SELECT FILE", bytes(SELECT_FILE)));
        assertArrayEquals(bytes("9000"), transceiver.transceive(null, "UPDATE BINARY", bytes(UPDATE_BINARY)));
        byte[] file = transceiver.transceive(null, "READ BINARY", bytes(READ_ALL));
        // Le 00 asks for the whole file: 256 data bytes plus the 90 00 status word. The two
        // written bytes sit at offsets 16 and 17.
        assertEquals(258, file.length);
        assertEquals("55669000", hex(Arrays.copyOfRange(file, 16, 18)) + hex(Arrays.copyOfRange(file, 256, 258)));

        // The first deselect returns 0 and a second one on the same tag returns 1. After that,
        // APDUs get no response.
        assertEquals(0, transceiver.iso14443aDeSelectTag(bytes(A_UID_7)));
        assertEquals(1, transceiver.iso14443aDeSelectTag(bytes(A_UID_7)));
        assertEquals(STExceptionCode.RFREADER_NO_RESPONSE, error(() -> transceiver.transceive(null, "READ BINARY", bytes(READ_TWO))));
    }

    @Test
    void blockNumbersFollowTheTagAcrossWtxAndChaining() throws Throwable {
        transceiver.inventory(InventoryMode.NFC_TYPE_4A);
        transceiver.iso14443aSelectTag(bytes(A_UID_4));

        // I-blocks carry the block number in the low bit of the PCB (02, 03). F2 01 answers a
        // waiting-time extension request, and the A2/A3 R-blocks acknowledge chained parts of a
        // response. The number keeps alternating through all of them, so the last APDU goes out
        // with 02 again.
        assertEquals(Arrays.asList("02" + SELECT_FILE, "03" + UPDATE_BINARY, "F201", "03" + READ_ALL, "A2", "A3", "A2", "A3", "02" + READ_HUNDRED, "A3", "02" + READ_TWO), sent(() -> {
            transceiver.transceive(null, "SELECT FILE", bytes(SELECT_FILE));
            transceiver.transceive(null, "UPDATE BINARY", bytes(UPDATE_BINARY));
            transceiver.transceive(null, "READ BINARY", bytes(READ_ALL));
            // two chained blocks: the reader's block number goes round once more
            transceiver.transceive(null, "READ BINARY", bytes(READ_HUNDRED));
            assertArrayEquals(bytes("55669000"), transceiver.transceive(null, "READ BINARY", bytes(READ_TWO)));
        }));
    }

    @Test
    void rawIso14443aFramesGoOutAsGiven() throws Exception {
        transceiver.inventory(InventoryMode.NFC_TYPE_4A);
        // REQA in a 7-bit frame: ATQA of a single size UID
        assertArrayEquals(bytes("0400"), transceiver.transceive(iso14443aFrameMode.ISO14443A_7BIT_SHORT_FRAME, "REQA", bytes("26")));
        // anticollision of cascade level 1 without CRC: UID and BCC
        assertArrayEquals(bytes("0102030404"), transceiver.transceive(iso14443aFrameMode.ISO14443A_NOCRC_FRAME, "ANTICOLLISION", bytes("9320")));
    }

    @Test
    void iso14443bTagIsSelectedExchangesAnApduAndIsDeselected() throws Exception {
        assertEquals(Arrays.asList(B_PUPI), inventory(InventoryMode.NFC_TYPE_4B));
        // The B tag's select returns 0, where the A tag's returned 0x20. Nothing was written to
        // this tag, so READ_TWO gives 00 00 before 90 00.
        assertEquals(0, transceiver.iso14443bSelectTag(bytes(B_PUPI)));
        assertArrayEquals(bytes("00009000"), transceiver.transceive(null, "READ BINARY", bytes(READ_TWO)));

        assertEquals(0, transceiver.iso14443bDeSelectTag(bytes(B_PUPI)));
        // Once deselected, the B tag stops answering, as the A tag did.
        assertEquals(STExceptionCode.RFREADER_NO_RESPONSE, error(() -> transceiver.transceive(null, "READ BINARY", bytes(READ_TWO))));
    }
}
