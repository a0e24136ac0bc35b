/*
 * Appends raw bytes to a log file on external storage, opening it lazily on the first appendLog. A
 * failed open leaves opened false, so the next appendLog tries again, and finalize closes the
 * stream when the logger is collected.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import java.io.File;
import java.io.FileOutputStream;

class RfidLogger
{

    private boolean opened;
    private FileOutputStream logStream;

    public RfidLogger()
    {
    }

    public void open()
    {
        // ファイルに出力
        try
        {
            // A FileOutputStream opened without append mode truncates the file, so each open
            // starts the log empty.
            logStream = new FileOutputStream(new File("/sdcard/rfid.log"));
            opened = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            opened = false;
        }
    }

    @Override
    public void finalize()
    {
        try
        {
            if (logStream != null)
                logStream.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void appendLog(byte[] text)
    {
        if (opened == false)
            open();
        try
        {
            if (logStream != null)
                logStream.write(text);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
