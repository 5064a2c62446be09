package com.raltetix.xweb.hibernateentities.groups;

import com.raltetix.xweb.modules.hibernateentities.Function;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * Gruppo di utenti.
 */
public abstract class Group  implements Cloneable, Serializable
{
    private static final long serialVersionUID = 549840541L;
    /**
     * Riferimento al logger.
     */
    private final static Logger logger_ = Logger.getLogger(Group.class.getName());
    /**
     * Identificativo univoco del gruppo.
     */
    private String id_;
    /**
     * Descrizione in chiaro del gruppo.
     */
    private String description_;
    /**
     * Tipo del gruppo.
     */
    private GroupType type_;
    /**
     * Le funzioni associate al gruppo.
     */
    private Set functions_ = new HashSet();
    /**
     * Identificativo del gruppo "EVERYONE"
     */
    public static final String EVERYONE_GROUP = "EVERYONE";
    /**
     * Identificativo dell'utenza "ANONYMOUS"
     */
    public static final String ANONYMOUS_USERS_GROUP = "ANONYMOUS";
    /**
     * Identificativo del gruppo degli utenti loggati "LOGGED_USERS"
     */
    public static final String LOGGED_USERS = "LOGGED_USERS";
    /**
     * Ritorna la descrizione in chiaro di questo gruppo.
     * @return la descrizione in chiaro di questo gruppo
     * @see #setDescription(String)
     */
    public String getDescription()
    {
        return description_;
    }

    /**
     * Imposta la descrizione in chiaro di questo gruppo.
     * @param description la descrizione in chiaro di questo gruppo
     * @see #getDescription()
     */
    public void setDescription(String description)
    {
        description_ = description;
    }

    /**
     * Ritorna l'identificativo univoco di questo gruppo.
     * @return l'identificativo univoco di questo gruppo
     * @see #setId(String)
     */
    public String getId()
    {
        return id_;
    }

    /**
     * Imposta l'identificativo univoco di questo gruppo.
     * @param id l'identificativo univoco di questo gruppo
     * @see #getId()
     */
    public void setId(String id)
    {
        id_ = id;
    }

    /**
     * Ritorna il tipo di questo gruppo.
     * @return il tipo di questo gruppo
     * @see #setType(GroupType)
     */
    public GroupType getType()
    {
        return type_;
    }

    /**
     * Imposta il tipo di questo gruppo.
     * @param type il tipo di questo gruppo
     * @see #getType()
     */
    protected void setType(GroupType type)
    {
        type_ = type;
    }
    /**
     * Ritorna una copia di questo gruppo con descrizione e tipo; le funzioni associate non vengono copiate.
     * @return [Group] copia di questo gruppo
     */
    public Object clone()
    {
        Group clonedGroup = null;
        if(this instanceof UserGroup)
            clonedGroup = new UserGroup();
        else
        if(this instanceof SystemGroup)
            clonedGroup = new SystemGroup();
        else
        if(this instanceof DynamicGroup)
        {
            clonedGroup = new DynamicGroup();
            try
            {
                ((DynamicGroup)clonedGroup).setRule(((DynamicGroup)this).getRule());
            }
            catch(Exception e)
            {
                logger_.error("Il gruppo " + getId() + " ha una regola nulla o errata", e);
            }
        }
        clonedGroup.setDescription(getDescription());
        clonedGroup.setType(getType());
        return clonedGroup;
    }

    public boolean equals(Object obj)
    {
        // A group also equals a String holding its id, so group.equals("EVERYONE") is true. The
        // reverse, "EVERYONE".equals(group), is false.
        if(obj instanceof Group)
        {
            Group other = (Group)obj;
            return getId().equals(other.getId());
        }
        if(obj instanceof String)
        {
            String groupId = (String)obj;
            return getId().equals(groupId);
        } else
        {
            return false;
        }
    }
    /**
     * Ritorna le funzioni associate a questo gruppo.
     * @return [Set] le funzioni associate a questo gruppo
     * @see #setFunctions(Set)
     */
    public Set getFunctions()
    {
        return functions_;
    }

    /**
     * Imposta le funzioni associate a questo gruppo.
     * @param functions [Set] le funzioni da associare a questo gruppo
     * @see #getFunctions()
     */
    public void setFunctions(Set functions)
    {
        functions_ = functions;
    }
    /**
     * Ritorna i moduli del gruppo.
     * @return [Set] i moduli del gruppo
     */
    public Set getModules()
    {
        // The TreeSet sorts and merges duplicate modules. Each module must be comparable with the
        // others, or add throws ClassCastException.
        Set result = new TreeSet();
        for(Iterator functions = getFunctions().iterator(); functions.hasNext();)
        {
            Function function = (Function)functions.next();
            result.add(function.getModule());
        }

        return result;
    }
    /**
     * Associa questo gruppo alle sue funzioni, le aggiorna nella sessione e ne ritorna l'insieme.
     * @param session sessione hibernate
     * @return [Set] le funzioni associate a questo gruppo
     */
    public Set cloneFunctions(Session session)
    {
        Set clonedFunctions = new HashSet();
        for(Iterator i = getFunctions().iterator(); i.hasNext();)
        {
            Function function = (Function)i.next();
            function.addGroup(this);
            clonedFunctions.add(function);
            session.update(function);
        }

        return clonedFunctions;
    }

    public int hashCode()
    {
        return getId().hashCode();
    }
}
