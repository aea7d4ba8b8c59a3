package com.st.st25sdk.command;

/**
 * ISO14443-A commands.
 */
public class Iso14443aCommand {

    /**
     * How the reader frames an ISO14443-A command.
     */
    public enum iso14443aFrameMode {
        ISO14443A_STANDARD_FRAME,
        ISO14443A_TYPE4A_STANDARD_FRAME,
        ISO14443A_7BIT_SHORT_FRAME,
        ISO14443A_NOCRC_FRAME
    }
}
