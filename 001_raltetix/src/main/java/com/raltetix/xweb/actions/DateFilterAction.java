/*
 * Turns a reference date from the request into a time window aligned to a configured unit, from
 * year down to second, and forwards to a configured page with the window's bounds and related
 * values as URL parameters. init reads the XML element once: the unit, the target page, up to
 * three date patterns, and for each outgoing value a parameter name and an on/off flag. perform
 * reads those fields on every request. It shifts the start and the end of the window by two
 * integer offsets in whole units, truncates each edge to the start of its unit, and pulls the end
 * back one millisecond so the window is inclusive. Only values whose flag is on are appended to
 * the URL.
 */
package com.raltetix.xweb.actions;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class DateFilterAction extends Action {
	private static final Logger logger_ = Logger.getLogger(DateFilterAction.class.getName());

	/**
	 * Distinct powers of two naming the window unit; perform only compares them for equality in
	 * its switch, and init maps the time_unit strings onto them.
	 */
	public static final int YEAR = 1;
	public static final int MONTH = 2;
	public static final int WEEK = 4;
	public static final int DAY = 8;
	public static final int HOUR = 16;
	public static final int MINUTE = 32;
	public static final int SECOND = 64;
	
	/**
	 * Parameter names set by init from the *_param_name settings, each with a default; PARAM_DATE
	 * and the two offset names are also what perform reads from the incoming request.
	 */
	private String 
	PARAM_DATE, 
	PARAM_DATE_FROM, PARAM_DATE_FROM_OFFSET, PARAM_NEXT_DATE_FROM,
	PARAM_DATE_TO, PARAM_DATE_TO_OFFSET, PARAM_LAST_DATE_TO,
	PARAM_DATE_NUM,PARAM_DATE_MONTH,PARAM_DATE_YEAR;
	
	/**
	 * One flag per name above, true only when its *_param_on setting is exactly "true"; only
	 * flagged values are appended to the forward URL.
	 */
	private boolean
	PARAM_DATE_ON,
	PARAM_DATE_FROM_ON, PARAM_DATE_FROM_OFFSET_ON, PARAM_NEXT_DATE_FROM_ON,
	PARAM_DATE_TO_ON, PARAM_DATE_TO_OFFSET_ON, PARAM_LAST_DATE_TO_ON,
	PARAM_DATE_NUM_ON,PARAM_DATE_MONTH_ON,PARAM_DATE_YEAR_ON;
	
	public static final int DEFAULT_OFFSET = 0;
	public static final int DEFAULT_TIME_UNIT = DAY;
	
	/**
	 * One of the unit constants, selecting the switch branch in perform; init falls back to DAY
	 * when the setting is missing, empty or unrecognised.
	 */
	private int timeUnit;
	private String redirectPage;
	private String errorPage;
	
	/**
	 * Patterns for the reference date, the window start and the window end; the latter two share
	 * the dateFormatter instance when they have no pattern of their own. Each parse or format
	 * works on a clone, so the shared field's internal state is never changed.
	 */
	private SimpleDateFormat dateFormatter;
	private SimpleDateFormat dateFromFormatter;
	private SimpleDateFormat dateToFormatter;
	
	public void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		int dateFromOffset, dateToOffset;
		
		try {
			// Integer.parseInt throws NumberFormatException both for a missing parameter (null)
			// and for non-numeric text, so either case yields offset 0.
			dateFromOffset = Integer.parseInt(request.getParameter(PARAM_DATE_FROM_OFFSET));
		} catch (NumberFormatException nfe) {
			logger_.warn("Invalid Offset FROM, using default.");
			dateFromOffset = DEFAULT_OFFSET;
		}

		try {
			dateToOffset = Integer.parseInt(request.getParameter(PARAM_DATE_TO_OFFSET));
		} catch (NumberFormatException nfe) {
			logger_.warn("Invalid Offset TO, using default.");
			dateToOffset = DEFAULT_OFFSET;
		}

		// Holds the server's current time, and keeps it when the date parameter is missing or does
		// not parse with date_format.
		GregorianCalendar calendarDate = new GregorianCalendar();
		if (request.getParameter(PARAM_DATE) == null) {
			// Take the default values from the server...
			logger_.warn("Date not specified, using default.");
		} else {
			try {
				calendarDate.setTime(((SimpleDateFormat) dateFormatter.clone()).parse(request.getParameter(PARAM_DATE)));
			} catch (ParseException pe) {
				logger_.error("Invalid Date format, using default date.", pe);
			}
		}
		
		// Both edges start as copies of the reference instant so they can be shifted and truncated
		// independently; non-lenient mode makes an out-of-range field fail on recomputation
		// instead of rolling over.
		GregorianCalendar calendarDateFrom = new GregorianCalendar();
		calendarDateFrom.setLenient(false);
		calendarDateFrom.setTimeInMillis(calendarDate.getTimeInMillis());

		GregorianCalendar calendarDateTo = new GregorianCalendar();
		calendarDateTo.setLenient(false);
		calendarDateTo.setTimeInMillis(calendarDate.getTimeInMillis());

		// Each branch shifts first and then zeroes the fields below the unit; the end is shifted
		// by offset + 1 units, truncated, then moved back 1 ms to the last millisecond of its
		// unit. Example for DAY with the reference on the 15th at 10:30, from offset -1 and to
		// offset 0: the start becomes the 14th at 00:00:00.000. The end moves to the 16th at
		// 10:30, is truncated to the 16th at 00:00, and becomes the 15th at 23:59:59.999.
		switch (this.timeUnit) {
		case SECOND:
			calendarDateFrom.add(Calendar.SECOND, dateFromOffset);
			calendarDateFrom.set(Calendar.MILLISECOND, 0);

			calendarDateTo.add(Calendar.SECOND, dateToOffset + 1);
			calendarDateTo.set(Calendar.MILLISECOND, 0);
			calendarDateTo.add(Calendar.MILLISECOND, -1);
			break;

		case MINUTE:
			calendarDateFrom.add(Calendar.MINUTE, dateFromOffset);
			calendarDateFrom.set(Calendar.SECOND, 0);
			calendarDateFrom.set(Calendar.MILLISECOND, 0);

			calendarDateTo.add(Calendar.MINUTE, dateToOffset + 1);
			calendarDateTo.set(Calendar.SECOND, 0);
			calendarDateTo.set(Calendar.MILLISECOND, 0);
			calendarDateTo.add(Calendar.MILLISECOND, -1);
			break;

		case HOUR:
			calendarDateFrom.add(Calendar.HOUR_OF_DAY, dateFromOffset);
			calendarDateFrom.set(Calendar.MINUTE, 0);
			calendarDateFrom.set(Calendar.SECOND, 0);
			calendarDateFrom.set(Calendar.MILLISECOND, 0);

			calendarDateTo.add(Calendar.HOUR_OF_DAY, dateToOffset + 1);
			calendarDateTo.set(Calendar.MINUTE, 0);
			calendarDateTo.set(Calendar.SECOND, 0);
			calendarDateTo.set(Calendar.MILLISECOND, 0);
			calendarDateTo.add(Calendar.MILLISECOND, -1);
			break;

		case DAY:
			calendarDateFrom.add(Calendar.DATE, dateFromOffset);
			calendarDateFrom.set(Calendar.HOUR_OF_DAY, 0);
			calendarDateFrom.set(Calendar.MINUTE, 0);
			calendarDateFrom.set(Calendar.SECOND, 0);
			calendarDateFrom.set(Calendar.MILLISECOND, 0);

			calendarDateTo.add(Calendar.DATE, dateToOffset + 1);
			calendarDateTo.set(Calendar.HOUR_OF_DAY, 0);
			calendarDateTo.set(Calendar.MINUTE, 0);
			calendarDateTo.set(Calendar.SECOND, 0);
			calendarDateTo.set(Calendar.MILLISECOND, 0);
			calendarDateTo.add(Calendar.MILLISECOND, -1);
			break;

		// Shifts by whole weeks, then moves back to the calendar's first day of the week before
		// the time is zeroed, so each edge starts on a week boundary.
		case WEEK:
			calendarDateFrom.add(Calendar.WEEK_OF_MONTH, dateFromOffset);
			calendarDateFrom.set(Calendar.DAY_OF_WEEK, calendarDateFrom.getFirstDayOfWeek());
			calendarDateFrom.set(Calendar.HOUR_OF_DAY, 0);
			calendarDateFrom.set(Calendar.MINUTE, 0);
			calendarDateFrom.set(Calendar.SECOND, 0);
			calendarDateFrom.set(Calendar.MILLISECOND, 0);

			calendarDateTo.add(Calendar.WEEK_OF_MONTH, dateToOffset + 1);
			calendarDateTo.set(Calendar.DAY_OF_WEEK, calendarDateFrom.getFirstDayOfWeek());
			calendarDateTo.set(Calendar.HOUR_OF_DAY, 0);
			calendarDateTo.set(Calendar.MINUTE, 0);
			calendarDateTo.set(Calendar.SECOND, 0);
			calendarDateTo.set(Calendar.MILLISECOND, 0);
			calendarDateTo.add(Calendar.MILLISECOND, -1);
			break;

		case MONTH:
			// The shift comes before setting the day to 1, so a shift from the 31st into a shorter
			// month clamps first and still lands on the 1st.
			calendarDateFrom.add(Calendar.MONTH, dateFromOffset);
			calendarDateFrom.set(Calendar.DATE, 1);
			calendarDateFrom.set(Calendar.HOUR_OF_DAY, 0);
			calendarDateFrom.set(Calendar.MINUTE, 0);
			calendarDateFrom.set(Calendar.SECOND, 0);
			calendarDateFrom.set(Calendar.MILLISECOND, 0);

			calendarDateTo.add(Calendar.MONTH, dateToOffset + 1);
			calendarDateTo.set(Calendar.DATE, 1);
			calendarDateTo.set(Calendar.HOUR_OF_DAY, 0);
			calendarDateTo.set(Calendar.MINUTE, 0);
			calendarDateTo.set(Calendar.SECOND, 0);
			calendarDateTo.set(Calendar.MILLISECOND, 0);
			calendarDateTo.add(Calendar.MILLISECOND, -1);
			break;

		case YEAR:
			calendarDateFrom.add(Calendar.YEAR, dateFromOffset);
			calendarDateFrom.set(Calendar.MONTH, Calendar.JANUARY);
			calendarDateFrom.set(Calendar.DATE, 1);
			calendarDateFrom.set(Calendar.HOUR_OF_DAY, 0);
			calendarDateFrom.set(Calendar.MINUTE, 0);
			calendarDateFrom.set(Calendar.SECOND, 0);
			calendarDateFrom.set(Calendar.MILLISECOND, 0);

			calendarDateTo.add(Calendar.YEAR, dateToOffset + 1);
			calendarDateTo.set(Calendar.MONTH, Calendar.JANUARY);
			calendarDateTo.set(Calendar.DATE, 1);
			calendarDateTo.set(Calendar.HOUR_OF_DAY, 0);
			calendarDateTo.set(Calendar.MINUTE, 0);
			calendarDateTo.set(Calendar.SECOND, 0);
			calendarDateTo.set(Calendar.MILLISECOND, 0);
			calendarDateTo.add(Calendar.MILLISECOND, -1);
			break;

		}
		
		// lastDateTo is the instant 1 ms before the window start and nextDateFrom the instant 1 ms
		// after its end; in the DAY example these are the 13th at 23:59:59.999 and the 16th at
		// 00:00.
		Date date = new Date(calendarDate.getTimeInMillis());
		Date lastDateTo = new Date(calendarDateFrom.getTimeInMillis() - 1);
		Date dateFrom = new Date(calendarDateFrom.getTimeInMillis());
		Date dateTo = new Date(calendarDateTo.getTimeInMillis());
		Date nextDateFrom = new Date(calendarDateTo.getTimeInMillis() + 1);

		
		UrlHelper urlhelper = new UrlHelper(this.redirectPage);

		// Add parameters to the url string...
		if(PARAM_DATE_ON) urlhelper.appendParam(PARAM_DATE,((SimpleDateFormat) dateFormatter.clone()).format(date));
		if(PARAM_DATE_FROM_ON) urlhelper.appendParam(PARAM_DATE_FROM,((SimpleDateFormat) dateFromFormatter.clone()).format(dateFrom));
		if(PARAM_DATE_FROM_OFFSET_ON) urlhelper.appendParam(PARAM_DATE_FROM_OFFSET,dateFromOffset);
		if(PARAM_DATE_TO_ON) urlhelper.appendParam(PARAM_DATE_TO,((SimpleDateFormat) dateToFormatter.clone()).format(dateTo));
		if(PARAM_DATE_TO_OFFSET_ON) urlhelper.appendParam(PARAM_DATE_TO_OFFSET,dateToOffset);
		// lastDateTo is an end bound and nextDateFrom a start bound, so each is formatted with the
		// pattern for its kind.
		if(PARAM_LAST_DATE_TO_ON) urlhelper.appendParam(PARAM_LAST_DATE_TO, ((SimpleDateFormat) dateToFormatter.clone()).format(lastDateTo));
		if(PARAM_NEXT_DATE_FROM_ON) urlhelper.appendParam(PARAM_NEXT_DATE_FROM, ((SimpleDateFormat) dateFromFormatter.clone()).format(nextDateFrom));
		if(PARAM_DATE_NUM_ON) urlhelper.appendParam(PARAM_DATE_NUM,calendarDate.get(Calendar.DATE));
		// Calendar.MONTH counts from zero, so January is sent as 1.
		if(PARAM_DATE_MONTH_ON) urlhelper.appendParam(PARAM_DATE_MONTH, 1 + calendarDate.get(Calendar.MONTH));
		if(PARAM_DATE_YEAR_ON) urlhelper.appendParam(PARAM_DATE_YEAR,calendarDate.get(Calendar.YEAR));

		super.forward(urlhelper.getUrl(), request, response);
	}
	
	/**
	 * Must run before perform, which depends on every field set here. An exception ends init at
	 * that point and is only logged, so the fields after it keep their defaults: null names, false
	 * flags and timeUnit 0.
	 */
	public void init(Element e) {
		try {
			super.setActionName(XMLConfigurator.getParam(e,"name"));

			this.redirectPage = XMLConfigurator.getParam(e, "page");

			this.errorPage = XMLConfigurator.getParam(e,"errpage");

			String timeUnit = XMLConfigurator.getParam(e,"time_unit");
			
			if (timeUnit == null || timeUnit.equals("")) {
				logger_.warn("TIME UNIT not specified, using default.");
				this.timeUnit = DEFAULT_TIME_UNIT;				
			} else {
				if (timeUnit.equals("YEAR")) {
					this.timeUnit = YEAR;
				} else if (timeUnit.equals("MONTH")) {
					this.timeUnit = MONTH;
				} else if (timeUnit.equals("WEEK")) {
					this.timeUnit = WEEK;
				} else if (timeUnit.equals("DAY")) {
					this.timeUnit = DAY;
				} else if (timeUnit.equals("HOUR")) {
					this.timeUnit = HOUR;
				} else if (timeUnit.equals("MINUTE")) {
					this.timeUnit = MINUTE;
				} else if (timeUnit.equals("SECOND")) {
					this.timeUnit = SECOND;
				} else {
					logger_.warn("Invalid TIME UNIT, using default.");
					this.timeUnit = DAY;
				}
			}
			
			String format = XMLConfigurator.getParam(e,"date_format");

			// date_format has no default; without a pattern the SimpleDateFormat constructor
			// throws, and the catch below ends init.
			dateFormatter = new SimpleDateFormat(format);
			
			format = XMLConfigurator.getParam(e,"date_from_format");
			if (format == null || format.equals("")) {
				// Without its own pattern the start bound is formatted like the reference date,
				// and both fields then point at the same instance.
				dateFromFormatter = dateFormatter;
			} else {
				dateFromFormatter = new SimpleDateFormat(format);
			}
			
			format = XMLConfigurator.getParam(e,"date_to_format");
			if (format == null || format.equals("")) {
				dateToFormatter = dateFormatter;
			} else {
				dateToFormatter = new SimpleDateFormat(format);
			}
			
			String parameter;
			parameter = XMLConfigurator.getParam(e,"date_param_on");
			// Only the exact lowercase "true" switches a value on; any other text or a missing
			// setting leaves it off. The same test repeats for each flag below.
			if (parameter != null && parameter.equals("true")) {
				PARAM_DATE_ON = true;
			} else {
				PARAM_DATE_ON = false;
			}
			// The three-argument getParam supplies the default name when the setting is absent.
			PARAM_DATE = XMLConfigurator.getParam(e,"date_param_name","date");

			parameter = XMLConfigurator.getParam(e,"date_from_param_on");
			if (parameter != null && parameter.equals("true")) {
				PARAM_DATE_FROM_ON = true;
			} else {
				PARAM_DATE_FROM_ON = false;
			}
			PARAM_DATE_FROM = XMLConfigurator.getParam(e,"date_from_param_name","date_from");
			
			parameter = XMLConfigurator.getParam(e,"date_from_offset_param_on");
			if (parameter != null && parameter.equals("true")) {
				PARAM_DATE_FROM_OFFSET_ON = true;
			} else {
				PARAM_DATE_FROM_OFFSET_ON = false;
			}
			PARAM_DATE_FROM_OFFSET = XMLConfigurator.getParam(e,"date_from_offset_param_name","date_from_offset");

			parameter = XMLConfigurator.getParam(e,"next_date_from_param_on");
			if (parameter != null && parameter.equals("true")) {
				PARAM_NEXT_DATE_FROM_ON = true;
			} else {
				PARAM_NEXT_DATE_FROM_ON = false;
			}
			PARAM_NEXT_DATE_FROM = XMLConfigurator.getParam(e,"next_date_from_param_name","next_date_from");
			
			parameter = XMLConfigurator.getParam(e,"date_to_param_on");
			if (parameter != null && parameter.equals("true")) {
				PARAM_DATE_TO_ON = true;
			} else {
				PARAM_DATE_TO_ON = false;
			}
			PARAM_DATE_TO = XMLConfigurator.getParam(e,"date_to_param_name","date_to");

			parameter = XMLConfigurator.getParam(e,"date_to_offset_param_on");
			if (parameter != null && parameter.equals("true")) {
				PARAM_DATE_TO_OFFSET_ON = true;
			} else {
				PARAM_DATE_TO_OFFSET_ON = false;
			}
			PARAM_DATE_TO_OFFSET = XMLConfigurator.getParam(e,"date_to_offset_param_name","date_to_offset");

			parameter = XMLConfigurator.getParam(e,"last_date_to_param_on");
			if (parameter != null && parameter.equals("true")) {
				PARAM_LAST_DATE_TO_ON = true;
			} else {
				PARAM_LAST_DATE_TO_ON = false;
			}
			PARAM_LAST_DATE_TO = XMLConfigurator.getParam(e,"last_date_to_param_name","last_date_to");
			
			parameter = XMLConfigurator.getParam(e,"date_num_param_on");
			if (parameter != null && parameter.equals("true")) {
				PARAM_DATE_NUM_ON = true;
			} else {
				PARAM_DATE_NUM_ON = false;
			}

			PARAM_DATE_NUM = XMLConfigurator.getParam(e,"date_num_param_name","date_num");

			parameter = XMLConfigurator.getParam(e,"date_month_param_on");
			if (parameter != null && parameter.equals("true")) {
				PARAM_DATE_MONTH_ON = true;
			} else {
				PARAM_DATE_MONTH_ON = false;
			}
			PARAM_DATE_MONTH = XMLConfigurator.getParam(e,"date_month_param_name","date_month");

			parameter = XMLConfigurator.getParam(e,"date_year_param_on");
			if (parameter != null && parameter.equals("true")) {
				PARAM_DATE_YEAR_ON = true;
			} else {
				PARAM_DATE_YEAR_ON = false;
			}
			PARAM_DATE_YEAR = XMLConfigurator.getParam(e,"date_year_param_name","date_year");

		} catch (Exception ex) {
			logger_.fatal("Error creating the action table.", ex);
		}
	}

}
