/*
 * Pairs a numeric status from a file operation with a free-text detail.
 */
package com.torbeto.cclibrary.LocalData.book;

public class FileOpResult {
    private int code;
    private String detail;

    public FileOpResult(int code, String detail) {
        this.code = code;
        this.detail = detail;
    }

    /**
     * Maps codes 0 to 7 to fixed English messages. For example, 3 yields the destination-folder
     * message and any other code, such as 42 or -1, yields "Unknown".
     */
    public String describe() {
        switch (code) {
            case 0: return "No problem";
            case 1: return "File with same name already exists in new folder";
            case 2: return "Cannot find file to move";
            case 3: return "Cannot create files in destination folder";
            case 4: return "Cannot copy file";
            case 5: return "Cannot open source file";
            case 6: return "Cannot write destination file";
            case 7: return "Cannot delete current file";
            default: return "Unknown";
        }
    }

    public String getDetail() {
        return detail;
    }
}
