/*
 * Tests an ST25TVPTag built on the first UID that a type 5 inventory returns. The tests cover its
 * register lists and cache refresh, the area sizes it derives from the end-area registers, its
 * kill modes, its password lengths, and the NOT_SUPPORTED errors from the methods that ST25DVTag
 * declares abstract. Each test gets a newly connected reader from the base class and a new tag
 * from the BeforeEach method.
 */
package com.st.st25pc.model.readers.st;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.st.st25sdk.RFReaderInterface.InventoryMode;
import com.st.st25sdk.STException;
import com.st.st25sdk.STException.STExceptionCode;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.st25dv.ST25DVTag;
import com.st.st25sdk.type5.st25dv.ST25TVPTag;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ST25TVPTagTest extends ReaderTestBase {

    private byte[] uid;
    private ST25TVPTag tag;

    @BeforeEach
    void buildTagOnAnInventoriedUid() throws Exception {
        // At least one type 5 tag must answer the inventory, or get(0) throws before any test
        // runs.
        uid = transceiver.inventory(InventoryMode.NFC_TYPE_5).get(0);
        tag = new ST25TVPTag(transceiver, uid);
    }

    private int readConfig(int address) throws STException {
        // This reads through a new custom command rather than the tag's register cache, so it
        // shows what the tag itself holds. The 0xFF mask keeps a byte such as 0x80 as 128 rather
        // than -128.
        return new Iso15693CustomCommand(transceiver, uid).readConfig((byte) address) & 0xFF;
    }

    @Test
    void registersAreListedInAddressOrderAndRefreshedFromTheTag() throws Exception {
        assertEquals("ST25TV-P", tag.getName());
        // Addresses 0 to 10 and then 15 are listed, and 11 to 14 are left out, which is why
        // getRegister returns null for 11 and 14.
        assertEquals(Arrays.asList(tag.getRegister(0), tag.getRegister(1), tag.getRegister(2), tag.getRegister(3), tag.getRegister(4), tag.getRegister(5),
                tag.getRegister(6), tag.getRegister(7), tag.getRegister(8), tag.getRegister(9), tag.getRegister(10), tag.getRegister(15)), tag.getRegisterList());
        assertNull(tag.getRegister(11));
        assertNull(tag.getRegister(14));
        assertEquals(Arrays.asList(tag.getDynamicRegister(2)), tag.getDynamicRegisterList());
        assertEquals(0x0F, tag.getRegister(9).getRegisterValue());

        // a value written behind the cache shows after a refresh
        assertEquals(0, tag.getRegister(0).getRegisterValue());
        new Iso15693CustomCommand(transceiver, uid).writeConfig((byte) 0x00, (byte) 0x5A);
        // The register still gives its cached 0 until refreshRegistersStatus reads the tag again.
        assertEquals(0, tag.getRegister(0).getRegisterValue());
        tag.refreshRegistersStatus();
        assertEquals(0x5A, tag.getRegister(0).getRegisterValue());

        STRegister dynamic = tag.getDynamicRegister(2);
        dynamic.setRegisterValue(0x01);
        dynamic.invalidateCache();
        // The locally set value survives invalidateCache, while configuration byte 2 on the tag
        // still reads 0.
        assertEquals(0x01, dynamic.getRegisterValue());
        assertEquals(0, readConfig(0x02));
        assertEquals(STExceptionCode.NOT_SUPPORTED, error(() -> tag.refreshDynamicRegistersStatus()));
    }

    @Test
    void areaListFollowsTheEndAreaRegisters() throws Exception {
        int[][] areaSizes = {{512}, {128, 384}, {128, 128, 256}, {128, 128, 128, 128}};
        // ENDA1, ENDA2 and ENDA3 (addresses 5, 7 and 9) are set to 3, 7 and 11 in turn
        for (int areas = 1; areas <= 4; areas++) {
            if (areas > 1) {
                // The expected sizes fit area ends of (ENDA + 1) × 32 bytes. For example, ENDA1 =
                // 3 ends area 1 at 128 bytes, and ENDA2 = 7 ends area 2 at 256 bytes, leaving 128
                // bytes for that area.
                tag.getRegister(2 * areas + 1).setRegisterValue(4 * areas - 5);
            }
            int[] sizes = new int[tag.getNumberOfAreas()];
            for (int area = 1; area <= sizes.length; area++) {
                sizes[area - 1] = tag.getAreaSizeInBytes(area);
            }
            assertArrayEquals(areaSizes[areas - 1], sizes);
        }
        // A new tag on the same UID also sees four areas, so the end-area writes reached the tag
        // and not just the cache.
        assertEquals(4, new ST25TVPTag(transceiver, uid).getNumberOfAreas());
        // Area numbers run from 1 to 4.
        assertEquals(STExceptionCode.BAD_PARAMETER, error(() -> tag.getAreaSizeInBytes(0)));
        assertEquals(STExceptionCode.BAD_PARAMETER, error(() -> tag.getAreaSizeInBytes(5)));
    }

    @Test
    void killSetsTheRfManagementBits() throws Exception {
        tag.killTag(ST25TVPTag.KillMode.KILL_ERROR);
        assertEquals(0x01, readConfig(0x03));
        // KILL_ERROR sets bit 0 of configuration byte 3, and KILL_MUTE then adds bit 1, giving
        // 0x03.
        tag.killTag(ST25TVPTag.KillMode.KILL_MUTE);
        assertEquals(0x03, readConfig(0x03));
    }

    @Test
    void passwordLengthsAre64BitsForValidNumbersOnly() throws Exception {
        for (int number = 0; number <= 3; number++) {
            assertEquals(64, tag.getPasswordLength(number));
            // Password numbers 0 to 3 correspond to areas 1 to 4.
            assertEquals(64, tag.getAreaPasswordLength(number + 1));
        }
        assertEquals(STExceptionCode.BAD_PARAMETER, error(() -> tag.getPasswordLength(4)));
        assertEquals(STExceptionCode.BAD_PARAMETER, error(() -> tag.getPasswordLength(-1)));
        assertEquals(STExceptionCode.BAD_PARAMETER, error(() -> tag.getAreaPasswordLength(0)));
        assertEquals(STExceptionCode.BAD_PARAMETER, error(() -> tag.getAreaPasswordLength(5)));
    }

    @Test
    void vccAndMailboxAreNotSupported() throws Exception {
        for (Method method : ST25DVTag.class.getDeclaredMethods()) {
            if (Modifier.isAbstract(method.getModifiers())) {
                Object[] arguments = new Object[method.getParameterCount()];
                for (int i = 0; i < arguments.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    // Each parameter gets a placeholder: false, 0, a zero byte, or a one-byte
                    // array for any other type.
                    arguments[i] = type == boolean.class ? false : type == int.class ? 0 : type == byte.class ? (byte) 0 : new byte[1];
                }
                // Method.invoke wraps what the method throws in InvocationTargetException, so the
                // STException is taken from its cause. The method name serves as the failure
                // message.
                InvocationTargetException thrown = assertThrows(InvocationTargetException.class, () -> method.invoke(tag, arguments), method.getName());
                assertEquals(STExceptionCode.NOT_SUPPORTED, ((STException) thrown.getCause()).getError(), method.getName());
            }
        }
    }
}
