package com.raltetix.xweb.cachemgr;

/**
 * Utility class to parse cache object lifetime expressions.<br/>
 * Expressions can be expressed as follows:<br/>
 * <ul>
 * <li>H - hours</li>
 * <li>M - minutes</li>
 * <li>s - seconds</li>
 * <li>if unspecified, minutes are used as default</li>
 * </ul><br/>
 * 
 */
public class CacheLifetime {

	/**
	 * Stores an expression lifetime in milliseconds
	 */
	private long millis_;
	
	/**
	 * Creates an instance with the given millis lifetime
	 * @param millis millis lifetime
	 */
	public CacheLifetime(long millis) {
		millis_ = millis;
	}
	
	/**
	 * Creates an instance parsing the given expression
	 * @param expression
	 */
	public CacheLifetime(String expression) {
		millis_ = parseExpression(expression);
	}

	/**
	 * @return the millis_
	 */
	public long getMillis() {
		return millis_;
	}

	/**
	 * @param millis the millis_ to set
	 */
	public void setMillis(long millis) {
		millis_ = millis;
	}
	
	/**
	 * Parse the given expression (ex. 2H, 3M, 12s) and returns the corresponding value in millis
	 * @param expression
	 * @return the corresponding value in millis
	 */
	public static long parseExpression(String expression) {
		long millis;
		
		expression = expression.trim();
		// The last character picks the unit, and a trailing digit means the whole string is
		// minutes. Examples: "2H" gives 7200000 and "5" gives 300000.
		char interval = expression.charAt(expression.length()-1);
		if (Character.isDigit(interval)) {
			millis = Long.parseLong(expression.substring(0, expression.length()).trim());
			interval = 'M';
		} else {
			millis = Long.parseLong(expression.substring(0, expression.length()-1).trim());
		}
		
		// Any other unit letter leaves the number unscaled, so "3m" is read as 3 milliseconds. An
		// empty string fails at charAt.
		switch (interval) {
			case 'H':
				millis *= (1000L * 60 * 60);
				break;
			case 's':
				millis *= 1000L;
				break;
			case 'M':
				millis *= (1000L * 60);
				break;
		}
		
		return millis;
	}
}
