package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * Buzzer Volume Enumeration.
 *
 * @see DOTR_Util#setBuzzerVolume(EnBuzzerVolume, boolean)
 * @see DOTR_Util#getBuzzerVolume()
 */

public enum EnBuzzerVolume
{
    /**
     * No Sound
     */
    Mute (0)
    /**
     * Low
     */
    ,Low  (1)
    /**
     * High
     */
    ,High (2)
    /**
     * Unknown volume.
     */
    ,Unknown(-1)
    ;

    /**
     * Unknown is -1, outside the 0..2 range used by real volumes.
     */
    private final int value;
    EnBuzzerVolume(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return this.value;
    }
};
