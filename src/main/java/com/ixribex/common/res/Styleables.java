package com.ixribex.common.res;

/**
 * Attributes that EditBox reads by index; obtainStyledAttributes needs them in ascending order.
 */
public class Styleables {

    public static final int[] editboxstyle = {
            android.R.attr.hint, android.R.attr.lines, android.R.attr.password};
}
