/*
 * Represents a visitor who has not logged in: never authenticated and a member of exactly the
 * EVERYONE and ANONYMOUS groups.
 */
package com.raltetix.xweb.users;

import java.util.HashSet;
import java.util.Set;

public class AnonimousUser implements User {

    private static final long serialVersionUID = 458641L;
    /**
     * One static set shared by every instance and returned directly by getAssociatedGroups.
     */
    private static Set groups_ = new HashSet(2);
    
    static {
        groups_.add("EVERYONE");
        groups_.add("ANONYMOUS");
    }
    
    public AnonimousUser() {
    }

    public boolean isAuthenticated() {
        return false;
    }
    
    public Set getAssociatedGroups() {
        return groups_;
    }

    public boolean isInGroup(String group) {
        return groups_.contains(group);
    }
}
