/*
 * Connects the reader, prints its name and info, then runs one inventory for each tag family and
 * prints each UID with its decoded type. It keeps the type V UIDs and handles them only after
 * every inventory has finished. For each of those tags it prints its static registers and the size
 * of each memory area, then disconnects.
 */
import com.st.st25pc.model.readers.st.STReader;
import com.st.st25sdk.Helper;
import com.st.st25sdk.NFCTag;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.type5.st25dv.ST25TVPTag;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tags in the reader's field with their types, then the registers and memory areas of
 * each ISO15693 (V) tag.
 */
public class ReaderExample {

    public static void main(String[] args) throws Exception {
        STReader reader = new STReader();
        reader.connect();
        System.out.println(reader.getName());
        System.out.println(reader.readInfo());

        RFReaderInterface transceiver = reader.getTransceiveInterface();
        List<byte[]> typeVUids = new ArrayList<byte[]>();
        for (RFReaderInterface.InventoryMode mode : RFReaderInterface.InventoryMode.values()) {
            for (byte[] uid : transceiver.inventory(mode)) {
                NFCTag.NfcTagTypes type = transceiver.decodeTagType(uid);
                System.out.println("Tag " + Helper.convertByteArrayToHexString(uid) + ": " + type);
                if (type == NFCTag.NfcTagTypes.NFC_TAG_TYPE_V) {
                    typeVUids.add(uid);
                }
            }
        }

        for (byte[] uid : typeVUids) {
            // decodeTagType also switches the reader to the tag's RF mode
            transceiver.decodeTagType(uid);
            ST25TVPTag tag = new ST25TVPTag(transceiver, uid);
            tag.refreshRegistersStatus();

            System.out.println(tag.getName() + " " + Helper.convertByteArrayToHexString(uid));
            // Addresses 0 to 15 are probed; getRegister returns null where the tag has no static
            // register, so those addresses print nothing.
            for (int address = 0; address < 16; address++) {
                STRegister register = tag.getRegister(address);
                if (register != null) {
                    // getRegisterValue sends Read Configuration only when its cache is not valid;
                    // the value is 0 to 255, so 5 prints as 0x05.
                    System.out.println(String.format("  register 0x%02X: 0x%02X", address, register.getRegisterValue()));
                }
            }
            // Areas are numbered from 1 up to and including getNumberOfAreas, the range in which
            // getAreaSizeInBytes does not throw BAD_PARAMETER.
            for (int area = 1; area <= tag.getNumberOfAreas(); area++) {
                System.out.println("  area " + area + ": " + tag.getAreaSizeInBytes(area) + " bytes");
            }
        }

        // Reached only when nothing above throws, because main passes every exception on.
        reader.disconnect();
    }
}
