package com.st.st25pc.model.readers.st;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.st.st25sdk.Helper;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.function.Executable;

/**
 * A connected reader on the stand-in's field, which pom.xml sets in STREADER_TAGS.
 */
abstract class ReaderTestBase {

    static final String V_UID_1 = "E002230011223344";
    static final String V_UID_2 = "E0022300AABBCCDD";
    static final String A_UID_4 = "01020304";
    static final String A_UID_7 = "04A1B2C3D4E5F6";
    static final String B_PUPI = "0A0B0C0D";
    static final String PICOPASS_CSN = "0102030405F7FF12";

    STReader reader;
    RFReaderInterface transceiver;

    @BeforeEach
    void connectReader() {
        reader = new STReader();
        reader.connect();
        transceiver = reader.getTransceiveInterface();
    }

    /** The UIDs that an inventory returns, in hex. */
    List<String> inventory(RFReaderInterface.InventoryMode mode) throws STException {
        List<String> uids = new ArrayList<>();
        for (byte[] uid : transceiver.inventory(mode)) {
            uids.add(hex(uid));
        }
        return uids;
    }

    static byte[] bytes(String hex) {
        return Helper.convertHexStringToByteArray(hex);
    }

    static String hex(byte[] data) {
        return Helper.convertByteArrayToHexString(data);
    }

    static STException.STExceptionCode error(Executable action) {
        return assertThrows(STException.class, action).getError();
    }

    /** Runs the action and returns what it printed. */
    static String output(Executable action) throws Throwable {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            action.execute();
        } finally {
            System.setOut(console);
        }
        return printed.toString();
    }

    /** Runs the action and returns the frames it logged as sent, in hex. */
    static List<String> sent(Executable action) throws Throwable {
        List<String> frames = new ArrayList<>();
        for (String line : output(action).split("\n")) {
            if (line.contains(" >> ")) {
                frames.add(line.substring(line.indexOf(" >> ") + 4).trim());
            }
        }
        return frames;
    }

    /** An ISO15693 frame addressed to a UID given most significant byte first. */
    static byte[] addressed(String command, String uid, String parameters) {
        return bytes("22" + command + hex(Helper.reverseByteArray(bytes(uid))) + parameters);
    }
}
