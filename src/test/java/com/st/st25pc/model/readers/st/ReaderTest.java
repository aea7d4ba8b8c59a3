/*
 * Tests the reader itself rather than one tag technology. It covers connection and version info,
 * the mode changes made by setMode and resetRF, and how ISO15693 exchanges are logged. It also
 * covers the error codes that come from the reader and from the tag. Further tests cover the
 * transceive modes that evaluate, record or silence frames, and how each RF mode frames a request
 * by adding a PCB in front or a CRC behind, depending on the mode and the command name.
 */
package com.st.st25pc.model.readers.st;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.st25pc.model.readers.ReaderInterface.RFReaderMode;
import com.st.st25sdk.RFReaderInterface.InventoryMode;
import com.st.st25sdk.RFReaderInterface.TransceiveMode;
import com.st.st25sdk.STException;
import com.st.st25sdk.STException.STExceptionCode;
import com.st.st25sdk.command.Iso15693CustomCommand;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ReaderTest extends ReaderTestBase {

    @Test
    void readerConnectsDescribesItselfAndDisconnects() throws Exception {
        assertTrue(reader.isConnected());
        // readInfo is just the firmware version with its label, and this reader reports 256 bytes
        // as both transmit and receive limit.
        assertEquals("Firmware version: " + reader.getFirmwareVersion(), reader.readInfo());
        assertFalse(reader.getName().isEmpty());
        assertFalse(reader.checkVersion().isEmpty());
        assertEquals(256, transceiver.getMaxTransmitLengthInBytes());
        assertEquals(256, transceiver.getMaxReceiveLengthInBytes());

        reader.disconnect();
        assertFalse(reader.isConnected());

        // java.library.path may list several directories
        String libraryPath = System.getProperty("java.library.path");
        // A directory that doesn't exist is put first in the library path, and a new STReader must
        // still return a transceive interface. The finally block restores the property so later
        // tests see the original path.
        System.setProperty("java.library.path", "/nonexistent" + File.pathSeparator + libraryPath);
        try {
            assertNotNull(new STReader().getTransceiveInterface());
        } finally {
            System.setProperty("java.library.path", libraryPath);
        }
    }

    @Test
    void setModeSendsOnlyChangesAndResetRfKeepsTheModeButDropsTheSelectedTag() throws Throwable {
        assertEquals(RFReaderMode.READER_MODE_FIELD_OFF, reader.getMode());
        // The first switch prints a line containing "Switching to". Setting the same mode again
        // prints nothing and returns 1.
        assertTrue(output(() -> reader.setMode(RFReaderMode.READER_MODE_ISO14443_A_MODE)).contains("Switching to"));
        assertEquals("", output(() -> assertEquals(1, reader.setMode(RFReaderMode.READER_MODE_ISO14443_A_MODE))));

        transceiver.iso14443aSelectTag(bytes(A_UID_4));
        assertArrayEquals(bytes("9000"), transceiver.transceive(null, "SELECT FILE", bytes("00A4000C02E104")));
        // resetRF keeps ISO14443-A mode but drops the selected tag, so the SELECT FILE that just
        // answered 90 00 now gets no response.
        reader.resetRF();
        assertEquals(RFReaderMode.READER_MODE_ISO14443_A_MODE, reader.getMode());
        assertEquals(STExceptionCode.RFREADER_NO_RESPONSE, error(() -> transceiver.transceive(null, "SELECT FILE", bytes("00A4000C02E104"))));

        // B' has a protocol code of its own: the SR tag, which answers the SR/B code, stays silent
        reader.setMode(RFReaderMode.READER_MODE_ISO14443_B_PRIME_MODE);
        // antiCollision reports the silence as an empty array, not as an exception.
        assertEquals(0, reader.antiCollision(bytes("02D0")).length);
    }

    @Test
    void iso15693ExchangeIsLoggedAndFastTypesSwitchToTheFastMode() throws Throwable {
        transceiver.inventory(InventoryMode.NFC_TYPE_5);
        byte[] request = addressed("2B", V_UID_1, "");
        // The answer must start with flags 00, meaning no error. The log shows the request after
        // "getSystemInfo >>" and the answer, starting 0000, after "getSystemInfo <<".
        String log = output(() -> assertEquals("00", hex(transceiver.transceive(null, "getSystemInfo", request)).substring(0, 2)));
        assertTrue(log.contains("getSystemInfo >> " + hex(request)));
        assertTrue(log.contains("getSystemInfo << 0000"));

        // The mode follows the command name: fastGetSystemInfo switches to the fast ISO15693 mode,
        // and getSystemInfo switches back.
        transceiver.transceive(null, "fastGetSystemInfo", request);
        assertEquals(RFReaderMode.READER_MODE_ISO15693_FAST_MODE, reader.getMode());
        transceiver.transceive(null, "getSystemInfo", request);
        assertEquals(RFReaderMode.READER_MODE_ISO15693_MODE, reader.getMode());

        for (String secret : new String[]{"kill", "write kill", "presentPwd", "writePwd"}) {
            // For each of these command names, sent captures a single empty entry, so their
            // parameters don't appear in the captured frames.
            assertEquals(Arrays.asList(""), sent(() -> transceiver.transceive(null, secret, addressed("B102", V_UID_1, "0011223344"))));
        }
    }

    @Test
    void readerAndTagErrorsAreReported() throws Exception {
        transceiver.inventory(InventoryMode.NFC_TYPE_5);
        // No answer to an addressed request surfaces as RFREADER_NO_RESPONSE. A readConfig of 0x20
        // that the tag answers with an error surfaces as CMD_FAILED.
        assertEquals(STExceptionCode.RFREADER_NO_RESPONSE, error(() -> transceiver.transceive(null, "getSystemInfo", addressed("2B", "E0022300FFFFFFFF", ""))));
        assertEquals(STExceptionCode.CMD_FAILED, error(() -> new Iso15693CustomCommand(transceiver, bytes(V_UID_1)).readConfig((byte) 0x20)));
    }

    @Test
    void logModesEvaluateRecordOrSilenceTheFrames() throws Throwable {
        transceiver.inventory(InventoryMode.NFC_TYPE_5);
        byte[] read = addressed("A002", V_UID_1, "00");
        byte[] write = addressed("A102", V_UID_1, "005A");

        transceiver.setTransceiveMode(TransceiveMode.EVAL);
        // EVAL doesn't send anything: it throws, with the frame it would have sent as the error
        // data. EVAL_RECORD doesn't send either; it returns one zero byte and keeps the frame as
        // the last transceived data.
        assertArrayEquals(write, assertThrows(STException.class, () -> transceiver.transceive(null, "writeConfig", write)).getErrorData());
        transceiver.setTransceiveMode(TransceiveMode.EVAL_RECORD);
        assertArrayEquals(new byte[1], transceiver.transceive(null, "writeConfig", write));
        assertArrayEquals(write, transceiver.getLastTransceivedData());

        transceiver.setTransceiveMode(TransceiveMode.RECORD);
        // The recorded list is empty here, even though EVAL_RECORD set the last transceived frame.
        assertTrue(transceiver.getTransceivedData().isEmpty());
        // neither evaluated write reached the tag
        assertArrayEquals(bytes("0000"), transceiver.transceive(null, "readConfig", read));
        assertArrayEquals(read, transceiver.getLastTransceivedData());

        transceiver.setTransceiveMode(TransceiveMode.SILENT);
        // SILENT still sends the write but prints nothing. The readConfig under NORMAL then finds
        // 5A, and the recorded list holds a single frame.
        assertEquals("", output(() -> transceiver.transceive(null, "writeConfig", write)));
        transceiver.setTransceiveMode(TransceiveMode.NORMAL);
        assertArrayEquals(bytes("005A"), transceiver.transceive(null, "readConfig", read));
        assertEquals(1, transceiver.getTransceivedData().size());
    }

    @Test
    void requestsGetAPcbOrACrcByModeAndCommandType() throws Throwable {
        // Each row holds a mode, a command name, a request and the frame EVAL reports for it. In A
        // and B modes an APDU gets a 02 PCB in front, while DESELECT, REQB, HLTB and ATTRIB go out
        // as given. SR mode adds nothing. In picopass mode, picopass_read gains a CRC and
        // picopass_identify does not.
        Object[][] cases = {
            {RFReaderMode.READER_MODE_ISO14443_A_MODE, "APDU", "00A4", "0200A4"},
            {RFReaderMode.READER_MODE_ISO14443_A_MODE, "DESELECT", "C2", "C2"},
            {RFReaderMode.READER_MODE_ISO14443_B_MODE, "APDU", "00A4", "0200A4"},
            {RFReaderMode.READER_MODE_ISO14443_B_MODE, "REQB", "050000", "050000"},
            {RFReaderMode.READER_MODE_ISO14443_B_MODE, "HLTB", "500A0B0C0D", "500A0B0C0D"},
            {RFReaderMode.READER_MODE_ISO14443_B_MODE, "ATTRIB", "1D0A0B0C0D00080100", "1D0A0B0C0D00080100"},
            {RFReaderMode.READER_MODE_ISO14443_SR_MODE, "APDU", "00A4", "00A4"},
            {RFReaderMode.READER_MODE_PICOPASS_ONE_SC_MODE, "picopass_identify", "0C", "0C"},
            {RFReaderMode.READER_MODE_PICOPASS_ONE_SC_MODE, "picopass_read", "0C00", "0C007333"},
        };
        transceiver.setTransceiveMode(TransceiveMode.EVAL);
        for (Object[] request : cases) {
            reader.setMode((RFReaderMode) request[0]);
            assertEquals(request[3], hex(assertThrows(STException.class, () -> transceiver.transceive(null, (String) request[1], bytes((String) request[2]))).getErrorData()));
        }

        // RECORD logs an ISO14443-A request without its PCB; EVAL_RECORD answers 90 00 in that mode
        reader.setMode(RFReaderMode.READER_MODE_ISO14443_A_MODE);
        transceiver.setTransceiveMode(TransceiveMode.EVAL_RECORD);
        assertArrayEquals(bytes("9000"), transceiver.transceive(null, "APDU", bytes("00A4")));
        assertArrayEquals(bytes("00A4"), transceiver.getLastTransceivedData());

        transceiver.setTransceiveMode(TransceiveMode.ISO14443A_TRANSPARENT);
        // In ISO14443A_TRANSPARENT mode the APDU goes out without a PCB. The exchange is expected
        // to throw, so it runs inside error and only the sent frame is compared.
        assertEquals(Arrays.asList("00A4"), sent(() -> error(() -> transceiver.transceive(null, "APDU", bytes("00A4")))));
    }
}
