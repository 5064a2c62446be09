package com.raltetix.xweb.hibernateentities.groups;

import com.raltetix.xweb.modules.hibernateentities.Function;

import java.util.Iterator;

public class UserGroup extends StaticGroup {
   private static final long serialVersionUID = -5356309823630617556L;

	/**
     * Ritorna una copia di questo gruppo con descrizione, funzioni associate, tipo e identificativo.
     * @return [Group] copia di questo gruppo
     */
    public Object clone()
    {
    	UserGroup clone = new UserGroup();
        clone.setDescription(getDescription());
        Function function;
        for(Iterator iterator = getFunctions().iterator(); iterator.hasNext(); clone.getFunctions().add(function))
        {
            function = (Function)iterator.next();
        }

        clone.setType(getType());
        clone.setId(getId());
        return clone;
    }

}
