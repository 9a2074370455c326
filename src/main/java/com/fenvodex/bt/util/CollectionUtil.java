/*
 * Treats a null collection the same as an empty one.
 */
package com.fenvodex.bt.util;

import java.util.Collection;

/**
 * Utility methods for collections.
 */
public class CollectionUtil {

    public static boolean isEmpty(Collection<?> collection) {
        return null == collection || collection.isEmpty();
    }

}
