/*
 * Drives an RF reader through a native library loaded at construction, and exposes connection,
 * mode selection and raw transceive calls as native methods. The constructor loads a HID library
 * and then the reader library for the running OS, and creates the transceive implementation handed
 * out by getTransceiveInterface only once both loads succeed. setMode turns an RFReaderMode into a
 * four-byte configuration for the native selectReaderMode. currentReaderMode remembers the last
 * requested mode, so repeating a request sends nothing, and resetRF relies on that state to cycle
 * the field.
 */
package com.st.st25pc.model.readers.st;

import com.st.st25pc.model.readers.RFGenericReader;
import com.st.st25pc.model.readers.ReaderInterface;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

import java.io.File;

import org.apache.commons.lang3.SystemUtils;

public class STReader extends RFGenericReader 
{

	/**
	 * Values for the first byte of the configuration array built in setMode, which selects the
	 * protocol.
	 */
	public static final byte MODE_FIELD_OFF = 0x00;
	public static final byte MODE_ISO15693 = 0x01;
	public static final byte MODE_ISO14443A = 0x02;
	public static final byte MODE_ISO14443SR = 0x03;
	/**
	 * This has the same value as MODE_ISO14443SR, so the ISO14443 B and SR cases in setMode send
	 * the same first byte.
	 */
	public static final byte MODE_ISO14443B = 0x03;
	public static final byte MODE_TYPE1 = 0x04;
	public static final byte MODE_PICOPASS_ONE_SC = 0x05;
	public static final byte MODE_PICOPASS_TWO_SC = 0x06;
	public static final byte MODE_ISO18092_TYPE3 = 0x07;
	public static final byte MODE_ISO14443B_PRIME = 0x08;

	/**
	 * Speed codes for ISO14443 and the ISO15693 codes below fill the second byte of the
	 * configuration; for ISO14443 modes setMode sends MODE_NOT_APPLICABLE here instead.
	 */
	public static final byte MODE_ISO14443_SPEED_106 = 0x00;
	public static final byte MODE_ISO14443_SPEED_212 = 0x01;
	public static final byte MODE_ISO14443_SPEED_424 = 0x02;
	public static final byte MODE_ISO14443_SPEED_848 = 0x03;
	public static final byte MODE_ISO14443_SPEED_1695 = 0x04;
	public static final byte MODE_ISO14443_SPEED_3390 = 0x05;
	public static final byte MODE_ISO14443_SPEED_6780 = 0x06;

	public static final byte MODE_ISO15693_SPEED_26 = 0x00;
	public static final byte MODE_ISO15693_SPEED_52 = 0x01;

	public static final byte MODE_ISO15693_1_4 = 0x00;
	public static final byte MODE_ISO15693_1_256 = 0x01;

	/**
	 * The fourth configuration byte chooses whether the reader or the application handles the CRC;
	 * setMode uses MODE_APPLICATION_CRC for field off, both Picopass modes and ISO18092 type 3.
	 */
	public static final byte MODE_APPLICATION_CRC = 0x00;
	public static final byte MODE_READER_CRC = 0x01;

	public static final byte MODE_NOT_APPLICABLE = 0x00;

	/**
	 * The SR and B codes below have the same values (0x04 and 0x05).
	 */
	public static final byte ANTICOL_15693_SW = 0x00;
	public static final byte ANTICOL_15693_FW = 0x01;

	public static final byte ANTICOL_14443A_SW = 0x02;
	public static final byte ANTICOL_14443A_FW = 0x03;

	public static final byte ANTICOL_14443SR_SW = 0x04;
	public static final byte ANTICOL_14443SR_FW = 0x05;

	public static final byte ANTICOL_14443B_SW = 0x04;
	public static final byte ANTICOL_14443B_FW = 0x05;


	/**
	 * STReader
	 */
	public STReader()
	{
		// load the native libraries
		try
		{
			// System.load needs an absolute path, so on Linux and macOS each file is looked up in
			// the directories that this property lists; Windows uses loadLibrary, which resolves
			// bare names itself.
			String libraryPath=System.getProperty( "java.library.path" );
				
			if (SystemUtils.IS_OS_LINUX)
			{
				System.load( libraryFile( libraryPath, "libhidapi-libusb.so" ) );
				System.load( libraryFile( libraryPath, "streader.so" ) );

			}
			else if (SystemUtils.IS_OS_WINDOWS)
			{
				System.loadLibrary( "hidapi" );
				System.loadLibrary( "streader" );

			}
				else if (SystemUtils.IS_OS_MAC)
			{
				System.load( libraryFile( libraryPath, "libhidapi.dylib" ) );
				System.load( libraryFile( libraryPath, "streader.dylib" ) );

			}
			
		} catch (Exception e)
		{
			// When a load fails, the constructor returns before assigning mTransceiveInterface.
			e.printStackTrace();

			return;
		}

		mTransceiveInterface = new STReaderTransceiveImplementation( this );
		
	}

	/**
	 * Path of a native library file in the first directory of the library path that holds it.
	 */
	private static String libraryFile( String libraryPath, String fileName )
	{
		// The directories are tried in order, and the first one that holds a regular file with
		// that name wins.
		for (String directory : libraryPath.split( File.pathSeparator ))
		{
			if (new File( directory, fileName ).isFile())
			{
				return directory + "/" + fileName;
			}
		}
		// If no listed directory holds the file, the whole property value is used as the
		// directory.
		return libraryPath + "/" + fileName;
	}

	

	@Override
	public void resetRF()
	{
		// The saved mode must be read before switching off, because setMode overwrites the current
		// mode.
		RFReaderMode current_mode= getCurrentReaderMode();
		setMode( ReaderInterface.RFReaderMode.READER_MODE_FIELD_OFF);
		try
		{
			// The field stays off for 15 ms; an interrupt only shortens the pause and is ignored.
			Thread.sleep(15);
		} catch (InterruptedException e)
		{
		}
		// Because the current mode is now FIELD_OFF, this call sends a real switch. For example, a
		// saved ISO14443 A mode is sent again as {0x02, 0x00, 0x00, 0x01}.
		setMode( current_mode );
	}
	
	@Override
	public void initialize() 
	{

	}
	
	@Override
	public String readInfo() throws STException
	{
		// The native firmware string is returned with a fixed label in front.
		return "Firmware version: "+getFirmwareVersion();
	}

	@Override
	public RFReaderInterface getTransceiveInterface() 
	{
		return mTransceiveInterface;
	}
	
	@Override
	public byte setMode( RFReaderMode isoMode )
	{
		byte[] mode = new byte[ 4 ];
		
		// A request for the mode already recorded returns 1 without calling the reader.
		if( getCurrentReaderMode() != isoMode )
		{
					
			   
			switch( isoMode )
			{
			
			
			case READER_MODE_FIELD_OFF:
			{
				mode[ 0 ] = STReader.MODE_FIELD_OFF;
				mode[ 1 ] = STReader.MODE_NOT_APPLICABLE;
				mode[ 2 ] = STReader.MODE_NOT_APPLICABLE;
				mode[ 3 ] = STReader.MODE_APPLICATION_CRC;
			}
			break;
			
			case READER_MODE_ISO14443_A_MODE:
			{
				mode[ 0 ] = STReader.MODE_ISO14443A;
				mode[ 1 ] = STReader.MODE_NOT_APPLICABLE;
				mode[ 2 ] = STReader.MODE_NOT_APPLICABLE;
				mode[ 3 ] = STReader.MODE_READER_CRC;
			}
			break;
			
			case READER_MODE_ISO14443_B_MODE:
			{
				mode[ 0 ] = STReader.MODE_ISO14443B;
				mode[ 1 ] = STReader.MODE_NOT_APPLICABLE;
				mode[ 2 ] = STReader.MODE_NOT_APPLICABLE;
				mode[ 3 ] = STReader.MODE_READER_CRC;
			}
			break;
			case READER_MODE_ISO14443_SR_MODE:
			{
				mode[ 0 ] = STReader.MODE_ISO14443SR;
				mode[ 1 ] = STReader.MODE_NOT_APPLICABLE;
				mode[ 2 ] = STReader.MODE_NOT_APPLICABLE;
				mode[ 3 ] = STReader.MODE_READER_CRC;
			}
			break;
			case READER_MODE_ISO14443_B_PRIME_MODE:
			{
				mode[ 0 ] = STReader.MODE_ISO14443B_PRIME;
				mode[ 1 ] = STReader.MODE_NOT_APPLICABLE;
				mode[ 2 ] = STReader.MODE_NOT_APPLICABLE;
				mode[ 3 ] = STReader.MODE_READER_CRC;
			}
			break;
				
			// The fast ISO15693 mode differs from the default case only in its second byte,
			// SPEED_52 instead of SPEED_26.
			case READER_MODE_ISO15693_FAST_MODE:
			{
				mode[ 0 ] = STReader.MODE_ISO15693;
				mode[ 1 ] = STReader.MODE_ISO15693_SPEED_52;
				mode[ 2 ] = STReader.MODE_ISO15693_1_4;
				mode[ 3 ] = STReader.MODE_READER_CRC;
			}
			break;
				
			case READER_MODE_TYPE1_MODE:
			{
				mode[ 0 ] = STReader.MODE_TYPE1;
				mode[ 1 ] = STReader.MODE_NOT_APPLICABLE;
				mode[ 2 ] = STReader.MODE_NOT_APPLICABLE;
				mode[ 3 ] = STReader.MODE_READER_CRC;
			}
			break;
				
			case READER_MODE_PICOPASS_ONE_SC_MODE:
			{
				mode[ 0 ] = STReader.MODE_PICOPASS_ONE_SC;
				mode[ 1 ] = STReader.MODE_NOT_APPLICABLE;
				mode[ 2 ] = STReader.MODE_NOT_APPLICABLE;
				mode[ 3 ] = STReader.MODE_APPLICATION_CRC;
			}
			break;
				
			case READER_MODE_PICOPASS_TWO_SC_MODE:
			{
				mode[ 0 ] = STReader.MODE_PICOPASS_TWO_SC;
				mode[ 1 ] = STReader.MODE_NOT_APPLICABLE;
				mode[ 2 ] = STReader.MODE_NOT_APPLICABLE;
				mode[ 3 ] = STReader.MODE_APPLICATION_CRC;
			}
			break;
				
			case READER_MODE_ISO18092_TYPE3_MODE:
			{
				mode[ 0 ] = STReader.MODE_ISO18092_TYPE3;
				mode[ 1 ] = STReader.MODE_NOT_APPLICABLE;
				mode[ 2 ] = STReader.MODE_NOT_APPLICABLE;
				mode[ 3 ] = STReader.MODE_APPLICATION_CRC;
			}
			break;
	
			// Any mode without its own case, such as a plain ISO15693 mode, gets ISO15693 at
			// SPEED_26 with reader CRC.
			default:
			{
				mode[ 0 ] = STReader.MODE_ISO15693;
				mode[ 1 ] = STReader.MODE_ISO15693_SPEED_26;
				mode[ 2 ] = STReader.MODE_ISO15693_1_4;
				mode[ 3 ] = STReader.MODE_READER_CRC;
			}
			break;
			
			}
			
			// The mode is recorded before the native call, so getMode reports it whatever
			// selectReaderMode returns.
			setCurrentReaderMode( isoMode );
			
			System.out.println( "Switching to: " + isoMode.toString() );
			
			return selectReaderMode( mode );
			
		} else  return 1;
	}
	
	@Override
	public RFReaderMode getMode()
	{
		return getCurrentReaderMode();
	}
	
	protected RFReaderMode getCurrentReaderMode(){
		return currentReaderMode;
	}
	
	protected void setCurrentReaderMode( RFReaderMode mode ){
		currentReaderMode = mode;
	}
	
	/**
	 * The native methods are implemented by the reader library loaded in the constructor. If that
	 * load failed, calling any of them throws UnsatisfiedLinkError.
	 */
	@Override
	public native boolean connect();

	public native String checkVersion();
	public native String getFirmwareVersion(); 
	@Override
	public native String getName();
	@Override
	public native boolean isConnected();

	@Override
	public native void disconnect();

	native byte[] sendReceive( byte[] cmdAndData );
	native byte[] sendReceive14443a( byte cmd, byte[] data );
	native byte[] sendReceiveType1( byte cmd, byte[] data );
	
	/**
	 * Each entry of the returned array holds one result from the anticollision run.
	 */
	native byte[][] antiCollision( byte[] antiCollData );
	native void setAnticollisionAlgo( byte[] algo );
	
	/**
	 * The argument is the four-byte array built by setMode: protocol, speed, third mode byte and
	 * CRC owner.
	 */
	protected native byte selectReaderMode( byte[] mode );
	
	native byte[] sendRats();
	native byte[] sendPps();
	native byte[] sendReqA();
	native byte[] sendWupA();
	native byte[] sendHltA();
	
	native int getMaxTransmitLengthInBytes();
	native int getMaxReceiveLengthInBytes();
	
	native byte selectTag14443A( byte[] uid );
	native byte deselectTag14443A( byte[] uid );
}
