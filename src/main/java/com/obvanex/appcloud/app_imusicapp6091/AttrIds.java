/*
 * Holds the attribute ids for the four image states in a fixed order, so positional lookups by
 * index 0 to 3 depend on it.
 */
package com.obvanex.appcloud.app_imusicapp6091;

public final class AttrIds {
    public static final class Styleable {
        public static final int[] ids = new int[] {
               R.attr.placeholderImg, 
               R.attr.loadingImg,
               R.attr.errorImg, 
               R.attr.failImg 
        };
    }
}
