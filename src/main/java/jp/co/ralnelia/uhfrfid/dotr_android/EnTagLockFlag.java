/*
 * Lock actions whose values are distinct powers of two, so any set of them ORs to a unique mask,
 * e.g. EPCLock with TIDLock gives 5; NotSet is 0.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

public enum EnTagLockFlag
{
    EPCLock( 1),
    EPCUnlock( 2),
    TIDLock ( 4),
    TIDUnlock ( 8),
    USERLock (16),
    USERUnlock (32),
    AccessPwdLock(64),
    AccessPwdUnlock(128),
    KillPwdLock (256),
    KillPwdUnlock (512),
    NotSet(0)
    ;


    private final int value;
    EnTagLockFlag(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return this.value;
    }
};
