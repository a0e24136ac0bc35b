/*
 * Mask modes taken by the inventory, read, write and lock calls; no constant uses value 1.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

public enum EnMaskFlag
{
     None    (0)
    ,UnSelectMask    (2)
    ,SelectMask    (3)
    ;

    private final int value;
    EnMaskFlag(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return this.value;
    }
};
