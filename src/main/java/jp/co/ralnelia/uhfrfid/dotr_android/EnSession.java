/*
 * Sessions 0 to 3 carry their own number as value, while NotSet uses 999, outside that range.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

public enum EnSession
{
     Session0   (0),
     Session1   (1),
     Session2   (2),
     Session3   (3),
     NotSet( 999)
    ;

    private final int value;
    EnSession(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return this.value;
    }
}
