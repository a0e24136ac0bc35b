/*
 * Access flags with codes 0 to 2, and NotSet as 999, outside that range, for setTagAccessFlag and
 * getTagAccessFlag.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

public enum EnTagAccessFlag
{
     FlagA  (0),
     FlagB  (1),
     FlagAandB  (2),
     NotSet(999)
    ;

    private final int value;
    EnTagAccessFlag(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return this.value;
    }
};
