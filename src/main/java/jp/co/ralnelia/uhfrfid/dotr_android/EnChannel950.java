/*
 * Channel codes for setRadioChannel950; each value is the named channel minus 6, e.g. Ch11 is 5,
 * with ALL as -1 and None as 0.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

public enum EnChannel950
{
    ALL    (-1)
    , None   (0)
    ,Ch08 (2)
    ,Ch09 (3)
    ,Ch10 (4)
    ,Ch11 (5)
    ,Ch12 (6)
    ,Ch13 (7)
    ,Ch14 (8)
    ;

    private final int value;
    EnChannel950(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return this.value;
    }
}
