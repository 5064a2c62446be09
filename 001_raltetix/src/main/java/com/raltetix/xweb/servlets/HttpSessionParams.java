package com.raltetix.xweb.servlets;

/**
 * Contiene gli oggetti da "piazzare" nella sessione
 */
public class HttpSessionParams{

	/**
	 * Costante per la sessione e contiene il bean
	 * dell'utente attualmente loggato
	 */
	public static final String LOGGED_USER="LOGGED_USER";
	/**
	 * Costante per la sessione e contiene
	 * la struttura dati contenente le informazioni
	 * dell'utente
	 */
	public static final String USER_DETAIL="USER_DETAIL";
	/**
	 * Costante per la sessione e contiene
	 * il banner
	 */
	public static final String BANNER="BANNER";
	/**
	 * Costante per la sessione e contiene
	 * le informazioni dell'ultimo accesso dell'utente
	 */
	public static final String TRACKING_INFO="TRACKING_INFO";
	/**
	 * Costante per la sessione e contiene il valore IDUtente
	 */
	public static final String USER_ID="USER_ID";

	/**
	 * Costante per la sessione e contiene il risultato dell'impaginazione
	 * del menu
	 */
	public static final String MENU_TABLE="USER_MENU_TABLE";
}
