/*
 * A list of LocalBook whose array conversion yields a LocalBook[] and whose removeRange is public.
 */
package com.torbeto.cclibrary.LocalData.book;

import java.util.ArrayList;

public class BookList extends ArrayList<LocalBook> {
    public BookList() {
        super();
    }
    
    public BookList(int size) {
        super(size);
    }
    
    /**
     * Overridden so even the untyped toArray returns an array whose runtime type is LocalBook[],
     * so the result can be cast.
     */
    public Object[] toArray() {
        return toBookArray();
    }
    
    public LocalBook[] toBookArray() {
        return toArray(new LocalBook[this.size()]);
    }
    
    /**
     * Widens removeRange from protected to public, so outside code can remove indices start
     * inclusive to end exclusive.
     */
    @Override
    public void removeRange(int start, int end) {
        super.removeRange(start, end);
    }
}
