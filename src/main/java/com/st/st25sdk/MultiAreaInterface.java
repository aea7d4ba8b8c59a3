package com.st.st25sdk;

/**
 * A tag whose memory is split in areas, numbered from 1.
 */
public interface MultiAreaInterface {

    /**
     * @return the number of areas
     */
    int getNumberOfAreas();

    /**
     * @param area area number, from 1 to the number of areas
     * @return the size of the area in bytes
     * @throws STException BAD_PARAMETER if there is no such area
     */
    int getAreaSizeInBytes(int area) throws STException;

    /**
     * @param area area number
     * @return the length of the area password in bits
     * @throws STException if the area number is not valid
     */
    int getAreaPasswordLength(int area) throws STException;
}
