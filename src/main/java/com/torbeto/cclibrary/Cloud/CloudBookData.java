/*
 * Gives BookList a cloud-package name and adds no members.
 */
package com.torbeto.cclibrary.Cloud;

import com.torbeto.cclibrary.LocalData.book.BookList;

public class CloudBookData extends BookList {
}
