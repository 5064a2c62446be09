/*
 * Builds fixed-width boxed lines for terminal output: headers and footers framed by dashes, and
 * info lines padded with dots up to a status message. With autoFlush the pieces are printed at
 * once; otherwise they collect in text until flush. printInfo opens a line beginning with "| ",
 * and printOk completes it.
 */
package com.raltetix.utils;

/**
 *  Utility class to ease and format printing info to terminal
 */
public class InfoPrinter
{
    boolean autoFlush;
    
    int cols;
    
    private StringBuffer currentInfo;
    
    private StringBuffer text;
    
    public InfoPrinter(int cols)
    {
        this.cols = cols;
        text = new StringBuffer();
    }
    
    public InfoPrinter(int cols, boolean autoFlush)
    {
        this(cols);
        this.autoFlush = autoFlush;
    }
    
    public void printHeader(String headerText)
    {
        StringBuffer buf = new StringBuffer();
        buf.append('+');
        // The left run of dashes is (cols - length - 3) / 2, and the right run pads the line to
        // cols characters: at 80 columns, "Starting GIGI" (13 chars) gets 32 dashes on the left
        // and 31 on the right.
        for (int i = 0;i<(cols-headerText.length()-3)/2;i++)
            buf.append('-');
        buf.append(' ');
        buf.append(headerText);
        buf.append(' ');
        for (int i = buf.length();i<cols-1;i++)
            buf.append('-');
        buf.append('+');
        buf.append('\n');
        
        if (autoFlush)
            System.out.print(buf.toString());
        else
            text.append(buf);
    }
    
    public void printFooter(String info)
    {
        StringBuffer buf = new StringBuffer();
        buf.append('+');
        for (int i = 0;i<(cols-info.length()-3)/2;i++)
            buf.append('-');
        if (!info.equals(""))
        {
            buf.append(' ');
            buf.append(info);
            buf.append(' ');
        }
        for (int i = buf.length();i<cols-1;i++)
            buf.append('-');
        buf.append('+');
        buf.append("\n\n");
        
        if (autoFlush)
            System.out.print(buf.toString());
        else
            text.append(buf);
    }
    
    public void printInfo(String info)
    {
        // A line opened by an earlier printInfo without a printOk moves into text unfinished, even
        // with autoFlush.
        if (currentInfo!=null)
        {
            text.append(currentInfo);
        }
        currentInfo = new StringBuffer("| ");
        currentInfo.append(info);
    }
    
    public void printOk(String message)
    {
        if (currentInfo == null)
            currentInfo = new StringBuffer();
        
        message += " |";
        
        // Dots fill the line out to cols: at 80 columns, "| GIGI GIGI " (12 chars) plus "OK |" (4
        // chars) gets 64 dots.
        for (int i = currentInfo.length();i<cols-message.length();i++)
            currentInfo.append('.');
        currentInfo.append(message);
        
        currentInfo.append('\n');
        
        if (autoFlush)
        {
            System.out.print(currentInfo);
        }
        else
            text.append(currentInfo);
        
        currentInfo = new StringBuffer();
    }
    
    public void printError(String error)
    {
        System.err.println("> ERROR:\n\t"+error);
    }
    
    public void printFatal(String error)
    {
        System.err.println("> FATAL ERROR:\n\t"+error);
    }
    
    public void flush()
    {
        if (currentInfo!=null)
        {
            text.append(currentInfo);
            currentInfo = null;
        }
        // text is not cleared, so a second flush prints everything again.
        System.out.print(text.toString());
    }
    
    public static void main(String[] args)
    {
        int cols = 80;
        
        InfoPrinter p = new InfoPrinter(cols);
        p.printHeader("Starting GIGI");
        p.printInfo("GIGI GIGI ");
        p.printOk("OK");
        p.printFooter("GIGI successfully started");
        p.flush();
    }
}
