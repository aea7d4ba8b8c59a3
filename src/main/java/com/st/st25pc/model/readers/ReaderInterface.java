package com.st.st25pc.model.readers;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

/**
 * A reader as the host program sees it: its connection, its RF mode and the interface that
 * carries its frames.
 */
public interface ReaderInterface 
{

	/**
	 * RF modes a reader can be switched to.
	 */
	public enum RFReaderMode
	{
		READER_MODE_FIELD_OFF,
		READER_MODE_ISO15693_MODE,
		READER_MODE_ISO15693_FAST_MODE,
		READER_MODE_ISO14443_A_MODE,
		READER_MODE_ISO14443_B_MODE,
		READER_MODE_ISO14443_SR_MODE,
		READER_MODE_ISO14443_B_PRIME_MODE,
		READER_MODE_TYPE1_MODE,
		READER_MODE_PICOPASS_ONE_SC_MODE,
		READER_MODE_PICOPASS_TWO_SC_MODE,
		READER_MODE_ISO18092_TYPE3_MODE
	}

	/**
	 * Opens the reader; returns true when it is connected.
	 */
	public boolean connect();

	/**
	 * Closes the reader.
	 */
	public void disconnect();

	/**
	 * Whether the reader is connected.
	 */
	public boolean isConnected();

	/**
	 * Name of the reader.
	 */
	public String getName();

	/**
	 * Prepares the reader after it is connected.
	 */
	public void initialize();

	/**
	 * Text that describes the reader.
	 */
	public String readInfo() throws STException;

	/**
	 * Switches the RF field off, then back to the current mode.
	 */
	public void resetRF();

	/**
	 * Interface through which frames go to the tags.
	 */
	public RFReaderInterface getTransceiveInterface();

	/**
	 * Switches the reader to an RF mode; returns the reader's answer.
	 */
	public byte setMode( RFReaderMode isoMode );

	/**
	 * The current RF mode.
	 */
	public RFReaderMode getMode();
}
