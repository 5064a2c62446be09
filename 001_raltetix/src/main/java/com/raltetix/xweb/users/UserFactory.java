/*
 * Per-domain source of users: returns a LoggedUser by id and checks a password, throwing
 * AuthenticationException on failure.
 */
package com.raltetix.xweb.users;

import com.raltetix.xweb.auth.AuthenticationException;
import com.raltetix.xweb.initialization.Initializable;

public interface UserFactory extends Initializable
{
    public LoggedUser getUser(String userId) throws Exception;

    public void authenticate(String userId, String password) throws AuthenticationException;
}
