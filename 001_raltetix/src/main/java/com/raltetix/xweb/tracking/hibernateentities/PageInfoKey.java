/*
 * Composite identifier of a page hit, made of its owning session and a sequence number, with
 * value-based equals and hashCode over both parts.
 */
package com.raltetix.xweb.tracking.hibernateentities;

import java.io.Serializable;

public class PageInfoKey implements Serializable
{
    SessionInfo session;
        
    long sequenceNumber;

    public PageInfoKey()
    {
    }
    
    public PageInfoKey(SessionInfo sessionInfo, long sequenceNumber)
    {
        setSession(sessionInfo);
        setSequenceNumber(sequenceNumber);
    }
    
    public long getSequenceNumber()
    {
        return sequenceNumber;
    }
    
    public void setSequenceNumber(long sequenceNumber)
    {
        this.sequenceNumber = sequenceNumber;
    }

    public SessionInfo getSession()
    {
        return session;
    }

    public void setSession(SessionInfo session)
    {
        this.session = session;
    }

    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (!(other instanceof PageInfoKey))
        {
            return false;
        }
        PageInfoKey that = (PageInfoKey) other;
        // Two keys match when the numbers are equal and the sessions are both null or equal by
        // their own equals.
        return sequenceNumber == that.sequenceNumber
            && (session == null ? that.session == null : session.equals(that.session));
    }

    public int hashCode()
    {
        int result = (session == null) ? 0 : session.hashCode();
        // Folds the long into an int by XORing its high and low halves, e.g. sequence 2^32 gives
        // 1, then adds 31 times the session hash.
        return 31 * result + (int) (sequenceNumber ^ (sequenceNumber >>> 32));
    }
    
  

}
