package com.raltetix.xweb.users.exceptions;

import com.raltetix.xweb.auth.AuthenticationException;

/**
 * E' l'eccezione emessa nel caso che un utente tenti una autenticazione su un sistema in cui sia già autenticato
 */
public class UserAlreadyLoggedInException extends AuthenticationException  {

	private static final long serialVersionUID = 5021317466172131756L;



	public UserAlreadyLoggedInException() {
		super();
	}



	public UserAlreadyLoggedInException(String message, Throwable cause) {
		super(message, cause);
	}



	public UserAlreadyLoggedInException(String message) {
		super(message);
	}



	public UserAlreadyLoggedInException(Throwable cause) {
		super(cause);
	}

}
