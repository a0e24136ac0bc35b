/*
 * Mutable holder of a memory bank, word offset, word count and password, taken by
 * DOTR_Util.readTag and writeTag.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

public class TagAccessParameter
{
    private EnMemoryBank bank;
    private int wordOffset;
    private int wordCount;
    private long password;

    public TagAccessParameter()
    {
        // The defaults are the EPC bank, with offset, count and password all zero.
        bank = EnMemoryBank.EPC;
        wordOffset	= 0;
        wordCount	= 0;
        password	= 0;
    }

    public EnMemoryBank getMemoryBank()
    {
        return bank;
    }

    public long	getPassword()
    {
        return password;
    }

    public int getWordCount()
    {
        return wordCount;
    }

    public int getWordOffset()
    {
        return wordOffset;
    }

    /**
     * Setters store values without checks, so a null bank or a negative number is kept and
     * returned by the getters.
     */
    public void setMemoryBank(EnMemoryBank bank)
    {
        this.bank = bank;
    }

    public void setPassword(long password)
    {
        this.password = password;
    }

    public void setWordCount(int wordCount)
    {
        this.wordCount = wordCount;
    }

    public void setWordOffset(int wordOffset)
    {
        this.wordOffset = wordOffset;
    }
}
