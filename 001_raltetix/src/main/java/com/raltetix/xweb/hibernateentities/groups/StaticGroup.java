package com.raltetix.xweb.hibernateentities.groups;

 /**
  * Base for groups whose members are listed in the USER_ID column of TB_USER_GROUP rather than
  * decided by a rule.
  */
 public abstract class StaticGroup extends Group {

	private static final long serialVersionUID = 1L;

	/**
	 * Nome della colonna della tabella TB_USER_GROUP dell'identificativo utente per un gruppo statico.
	 */
	public static final String USER_ID = "USER_ID";
	/**
	 * Nome della tabella contenente le associazioni tra gli utenti e i gruppi statici.
	 */
	public static final String USER_GROUP_TABLE_NAME = "TB_USER_GROUP";
	
 }
