package com.raltetix.xweb.users;

import java.io.Serializable;
import java.util.Set;

/**
 * Interfaccia definente l'utente "base" di una sessione. L'utente "loggato" e' descritto da {@link LoggedUser}.
 */
public interface User extends Serializable
{
    /**
     * Ritorna <code>true</code> se l'utente in sessione e' autenticato, <code>false</code> altrimenti.
     *
     * @return <code>true</code> se l'utente e' autenticato, <code>false</code> altrimenti
     */
    public boolean isAuthenticated();

    public Set<String> getAssociatedGroups();

    public boolean isInGroup(String groupName);
}
