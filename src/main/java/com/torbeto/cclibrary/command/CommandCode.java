/*
 * Turns the integer command codes received from calibre into named commands. fromCode is the only
 * mapping between a number and a constant, and any number it does not list becomes ERROR.
 */
package com.torbeto.cclibrary.command;

public enum CommandCode {
    OK,
    SET_CALIBRE_DEVICE_INFO,
    SET_CALIBRE_DEVICE_NAME,
    GET_DEVICE_INFORMATION,
    TOTAL_SPACE,
    FREE_SPACE,
    GET_BOOK_COUNT,
    SEND_BOOKLISTS,
    SEND_BOOK,
    BOOK_DONE,
    NO_OP,
    GET_BOOK_METADATA,
    DELETE_BOOK,
    GET_BOOK_FILE_SEGMENT,
    SEND_BOOK_METADATA,
    GET_INITIALISATION_INFO,
    DISPLAY_MESSAGE,
    CALIBRE_BUSY,
    SET_LIBRARY_INFO,
    ERROR;

    /**
     * The declaration order is not the wire order: code 9 yields GET_INITIALISATION_INFO, whose
     * ordinal is 15, and BOOK_DONE (ordinal 9) comes from code 11, so ordinal() does not give the
     * command code.
     */
    static public CommandCode fromCode(int code) {
        switch (code) {
            case 0:
                return OK;
            case 1:
                return SET_CALIBRE_DEVICE_INFO;
            case 2:
                return SET_CALIBRE_DEVICE_NAME;
            case 3:
                return GET_DEVICE_INFORMATION;
            case 4:
                return TOTAL_SPACE;
            case 5:
                return FREE_SPACE;
            case 6:
                return GET_BOOK_COUNT;
            case 7:
                return SEND_BOOKLISTS;
            case 8:
                return SEND_BOOK;
            case 9:
                return GET_INITIALISATION_INFO;
            case 11:
                return BOOK_DONE;
            case 12:
                return NO_OP;
            case 13:
                return DELETE_BOOK;
            case 14:
                return GET_BOOK_FILE_SEGMENT;
            case 15:
                return GET_BOOK_METADATA;
            case 16:
                return SEND_BOOK_METADATA;
            case 17:
                return DISPLAY_MESSAGE;
            case 18:
                return CALIBRE_BUSY;
            case 19:
                return SET_LIBRARY_INFO;
            // Code 10, negative numbers and anything above 19 all land here, as ERROR has no code
            // of its own.
            default:
                return ERROR;
        }
    }
}
