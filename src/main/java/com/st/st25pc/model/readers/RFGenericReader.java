package com.st.st25pc.model.readers;

import com.st.st25sdk.RFReaderInterface;

/**
 * State that every reader keeps: its transceive interface and its current RF mode.
 */
public abstract class RFGenericReader implements ReaderInterface 
{

	protected RFReaderInterface mTransceiveInterface;

	/**
	 * The field is off until a mode is set.
	 */
	protected RFReaderMode currentReaderMode = RFReaderMode.READER_MODE_FIELD_OFF;
}
