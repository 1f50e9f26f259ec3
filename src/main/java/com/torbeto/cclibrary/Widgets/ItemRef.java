/*
 * Wraps one long item id in a public, mutable field.
 */
package com.torbeto.cclibrary.Widgets;

public class ItemRef
{
    public long itemId;

    public ItemRef(long theItemId)
    {
        itemId = theItemId;
    }
}
