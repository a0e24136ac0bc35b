/*
 * Tag memory banks whose codes 0 to 3 match declaration order; TagAccessParameter defaults to EPC.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

public enum EnMemoryBank
{
     RESERVED   (0),
     EPC    (1),
     TID    (2),
     USER   (3)
    ;

    private final int value;
    EnMemoryBank(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return this.value;
    }
}
