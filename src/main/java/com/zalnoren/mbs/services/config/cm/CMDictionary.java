package com.zalnoren.mbs.services.config.cm;

import com.zalnoren.util.io.ExternalizableDictionary;

/**
 * Used to store the data associated with an ConfigurationAdmin object.
 *
 */

public class CMDictionary extends ExternalizableDictionary
{

    public CMDictionary(final int initialCapacity, final float loadFactor)
    {
        // Capacity and load factor go straight to ExternalizableDictionary; this class adds no
        // state of its own.
        super(initialCapacity, loadFactor);
    }

    public CMDictionary(final int initialCapacity)
    {
        super(initialCapacity);
    }

    /**
     * Uses the superclass default capacity.
     */
    public CMDictionary()
    {
        super();
    }
}
