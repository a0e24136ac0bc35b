/*
 * Radio channels as reader codes; getValue returns the number in each constant's name, with ALL as
 * -1 and None as 0, for setRadioChannel and getRadioChannel.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

public enum EnChannel
{
     ALL    (-1),
     None   (0) ,
     Ch05 (5),	Ch11 (11),
     Ch17 (17),	Ch23 (23),
     Ch24 (24),	Ch25 (25),
     Ch26 (26),	Ch27 (27),
     Ch28 (28),	Ch29 (29),
     Ch30 (30),	Ch31 (31),
     Ch32 (32),	Ch33 (33),
     Ch34 (34),	Ch35 (35),
     Ch36 (36),	Ch37 (37),
     Ch38 (38)
    ;

    private final int value;
    EnChannel(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return this.value;
    }
}
