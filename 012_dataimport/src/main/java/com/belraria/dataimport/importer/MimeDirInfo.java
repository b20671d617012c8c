/*
 * Parses one unfolded content line of a MIME directory file into an upper-cased name, parameters
 * that each hold zero or more values, and a list of value fields. The constructor feeds each
 * character to a table-driven state machine. The current State picks the first StateTransition
 * whose CharacterCategory accepts the character, runs its Action on this object and moves to the
 * next state. Accessors then expose the parts, and static helpers turn date, date-time and
 * duration strings into numbers.
 */
package com.belraria.dataimport.importer;

import com.belraria.pim.LocalDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class parses individual lines of MIME directory files (e.g. vCard,
 * vCalendar). The structure of a line is a <string> name optionally followed by
 * several <params> followed by a list of <values> separated by semicolons. Each
 * param consists of a <string> name and zero or more <string>s separated by
 * commas. The string segments are often escaped and may contain quoted
 * substrings.
 * 
 */
public class MimeDirInfo {

	/**
	 * Both patterns use matches() with a trailing .*, so extra text after the digits is accepted
	 * and ignored; a date-time string also matches dateRegex, so callers test this pattern first.
	 */
	static final Pattern dateTimeRegex = Pattern
			.compile("^(\\d\\d\\d\\d)(\\d\\d)(\\d\\d)T(\\d\\d)(\\d\\d)(\\d\\d).*");
	static final Pattern dateRegex = Pattern
			.compile("^(\\d\\d\\d\\d)(\\d\\d)(\\d\\d).*");

	/**
	 * Character classes tested by the transitions; the composite classes are built from the
	 * simpler ones.
	 */
	private enum CharacterCategory {

		AlphaDigitHyphen {
			@Override
			public boolean is(char c) {
				return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
						|| (c >= '0' && c <= '9') || c == '-';
			}
		},
		Semicolon {
			@Override
			public boolean is(char c) {
				return c == ';';
			}
		},
		Colon {
			@Override
			public boolean is(char c) {
				return c == ':';
			}
		},
		Comma {
			@Override
			public boolean is(char c) {
				return c == ',';
			}
		},
		Newline {
			@Override
			public boolean is(char c) {
				return c == '\n';
			}
		},
		Equals {
			@Override
			public boolean is(char c) {
				return c == '=';
			}
		},
		Backslash {
			@Override
			public boolean is(char c) {
				return c == '\\';
			}
		},
		Whitespace {
			@Override
			public boolean is(char c) {
				return c == ' ' || c == '\t';
			}
		},
		VisibleChar {
			@Override
			public boolean is(char c) {
				return c >= '!' && c <= '~';
			}
		},
		NonAscii {
			@Override
			public boolean is(char c) {
				return c >= 0x80;
			}
		},
		/**
		 * Allowed in an unquoted parameter value: space, tab, non-ASCII and every printable ASCII
		 * character except '"', ',', ':' and ';', so those four act as delimiters there.
		 */
		SafeChar {
			@Override
			public boolean is(char c) {
				return Whitespace.is(c) || c == '!' || (c >= '#' && c <= '+')
						|| (c >= '-' && c <= '9') || (c >= '<' && c <= '~')
						|| NonAscii.is(c);
			}
		},
		ValueChar {
			@Override
			public boolean is(char c) {
				return Whitespace.is(c) || VisibleChar.is(c) || NonAscii.is(c);
			}
		},
		/**
		 * Allowed inside quotes: everything SafeChar allows plus ',', ':' and ';'; a control
		 * character other than tab falls through to Any and marks the line invalid.
		 */
		QuoteSafeChar {
			@Override
			public boolean is(char c) {
				return Whitespace.is(c) || c == '!' || (c >= '#' && c <= '~')
						|| NonAscii.is(c);
			}
		},
		LetterN {
			@Override
			public boolean is(char c) {
				return c == 'n' || c == 'N';
			}
		},
		Quote {
			@Override
			public boolean is(char c) {
				return c == '"';
			}
		},
		Period {
			@Override
			public boolean is(char c) {
				return c == '.';
			}
		},
		/**
		 * Catch-all; it must stay the last row of each state, because rows are tried in list
		 * order.
		 */
		Any {
			@Override
			public boolean is(char c) {
				return true;
			}
		};

		public abstract boolean is(char c);
	}

	/**
	 * Each constant forwards to one private mutator of the line being built; only the append
	 * actions use the character.
	 */
	private enum Action {

		AppendToName {
			@Override
			void act(char c, MimeDirInfo line) {
				line.appendToName(c);
			}
		},
		NewParam {
			@Override
			void act(char c, MimeDirInfo line) {
				line.newParam();
			}
		},
		AppendToParamName {
			@Override
			void act(char c, MimeDirInfo line) {
				line.appendToParamName(c);
			}
		},
		NewParamValue {
			@Override
			void act(char c, MimeDirInfo line) {
				line.newParamValue();
			}
		},
		AppendToParamValue {
			@Override
			void act(char c, MimeDirInfo line) {
				line.appendToParamValue(c);
			}
		},
		NewValueField {
			@Override
			void act(char c, MimeDirInfo line) {
				line.newValueField();
			}
		},
		NewValueSubfield {
			@Override
			void act(char c, MimeDirInfo line) {
				line.newValueSubfield();
			}
		},
		AppendToValue {
			@Override
			void act(char c, MimeDirInfo line) {
				line.appendToValue(c);
			}
		},
		AppendNewlineToValue {
			@Override
			void act(char c, MimeDirInfo line) {
				line.appendNewlineToValue();
			}
		},
		/**
		 * The constructor loop breaks as soon as this flag is set, so the remaining characters are
		 * not parsed.
		 */
		SetInvalid {
			@Override
			void act(char c, MimeDirInfo line) {
				line.setInvalid();
			}
		},
		Nothing {
			@Override
			void act(char c, MimeDirInfo line) {
			}
		};

		abstract void act(char c, MimeDirInfo line);
	}

	/**
	 * One table row: if the character is in characterCategory, apply action and move to nextState.
	 */
	private static class StateTransition {
		private CharacterCategory characterCategory;
		private Action action;
		private State nextState;

		StateTransition(CharacterCategory characterCategory, Action action,
				State nextState) {
			this.characterCategory = characterCategory;
			this.action = action;
			this.nextState = nextState;
		}

		/**
		 * Try to apply this state transition.
		 * 
		 * @param c
		 *            - the character to apply the transition to.
		 * @param line
		 *            - the parsed line to update.
		 * @return true if the character matched the characterCategory for this
		 *         transition and false if not.
		 */
		public boolean tryTransition(char c, MimeDirInfo line) {
			if (characterCategory.is(c)) {
				action.act(c, line);
				line.state = nextState;
				return true;
			}
			return false;
		}
	}

	private enum State {
		START, IN_NAME, IN_PARAM_NAME, START_PARAM_VALUE, IN_PARAM_VALUE, IN_QUOTED_PARAM_VALUE, END_PARAM_VALUE, IN_VALUE, GOT_BACKSLASH;

		List<StateTransition> transitions = new ArrayList<StateTransition>();

		static {
			// Tables are filled in this static block because enum constructor arguments cannot
			// refer to constants declared later, and several rows point forward. Every state ends
			// with Any, so each character matches at least one row and the first match wins.
			START.init(
					CharacterCategory.AlphaDigitHyphen, Action.AppendToName, IN_NAME,
					CharacterCategory.Period, Action.AppendToName, IN_NAME,
					CharacterCategory.Any, Action.SetInvalid, START
			);

			// Name characters are letters, digits, '-' and '.', upper-cased on append; a space or
			// other character marks the line invalid.
			IN_NAME.init(
					CharacterCategory.AlphaDigitHyphen, Action.AppendToName, IN_NAME,
					CharacterCategory.Period, Action.AppendToName, IN_NAME,
					CharacterCategory.Semicolon, Action.NewParam, IN_PARAM_NAME,
					CharacterCategory.Colon, Action.Nothing, IN_VALUE,
					CharacterCategory.Any, Action.SetInvalid, IN_NAME
			);

			// A parameter with no '=' keeps zero values, which getTypes reads as a bare type such
			// as ';PREF'.
			IN_PARAM_NAME.init(
					CharacterCategory.AlphaDigitHyphen, Action.AppendToParamName, IN_PARAM_NAME,
					CharacterCategory.Equals, Action.NewParamValue, START_PARAM_VALUE,
					CharacterCategory.Semicolon, Action.NewParam, IN_PARAM_NAME,
					CharacterCategory.Colon, Action.Nothing, IN_VALUE,
					CharacterCategory.Any, Action.SetInvalid, IN_PARAM_NAME
			);

			// '=' or ',' has already created an empty value, so an immediate ',' leaves it empty:
			// 'X=,a' gives the values "" and "a".
			START_PARAM_VALUE.init(
					CharacterCategory.Quote, Action.Nothing, IN_QUOTED_PARAM_VALUE,
					CharacterCategory.SafeChar, Action.AppendToParamValue, IN_PARAM_VALUE,
					CharacterCategory.Semicolon, Action.NewParam, IN_PARAM_NAME,
					CharacterCategory.Colon, Action.Nothing, IN_VALUE,
					CharacterCategory.Comma, Action.NewParamValue, START_PARAM_VALUE,
					CharacterCategory.Any, Action.SetInvalid, START_PARAM_VALUE
			);

			IN_PARAM_VALUE.init(
					CharacterCategory.SafeChar, Action.AppendToParamValue, IN_PARAM_VALUE,
					CharacterCategory.Colon, Action.Nothing, IN_VALUE,
					CharacterCategory.Semicolon, Action.NewParam, IN_PARAM_NAME,
					CharacterCategory.Comma, Action.NewParamValue, START_PARAM_VALUE,
					CharacterCategory.Any, Action.SetInvalid, IN_PARAM_VALUE
			);

			// The quotes are dropped and any separators they enclose are kept, so CN="A, B" gives
			// the single value 'A, B'.
			IN_QUOTED_PARAM_VALUE.init(
					CharacterCategory.Quote, Action.Nothing, END_PARAM_VALUE,
					CharacterCategory.QuoteSafeChar, Action.AppendToParamValue, IN_QUOTED_PARAM_VALUE,
					CharacterCategory.Any, Action.SetInvalid, IN_QUOTED_PARAM_VALUE
			);

			// After a closing quote only ':', ';' or ',' may follow; anything else marks the line
			// invalid.
			END_PARAM_VALUE.init(
					CharacterCategory.Colon, Action.Nothing, IN_VALUE,
					CharacterCategory.Semicolon, Action.NewParam, IN_PARAM_NAME,
					CharacterCategory.Comma, Action.NewParamValue, START_PARAM_VALUE,
					CharacterCategory.Any, Action.SetInvalid, END_PARAM_VALUE
			);

			// ';' starts a new field, while ',' stays as a literal comma in the current field;
			// escapes are resolved, so 'a\;b;c' gives the fields 'a;b' and 'c'.
			IN_VALUE.init(
					CharacterCategory.Backslash, Action.Nothing, GOT_BACKSLASH,
					CharacterCategory.Semicolon, Action.NewValueField, IN_VALUE,
					CharacterCategory.Comma, Action.NewValueSubfield, IN_VALUE,
					CharacterCategory.Any, Action.AppendToValue, IN_VALUE
			);

			// '\n' or '\N' becomes a newline; any other escaped character, including ';', ',' and
			// a backslash, is kept without its backslash.
			GOT_BACKSLASH.init(
					CharacterCategory.LetterN, Action.AppendNewlineToValue, IN_VALUE,
					CharacterCategory.Any, Action.AppendToValue, IN_VALUE
			);
		}

		/**
		 * Reads the arguments as (category, action, next state) triples; a count that is not a
		 * multiple of three, or a misordered triple, throws during class initialisation.
		 */
		private void init(Object... transitionElements) {
			for (int i = 0, n = transitionElements.length; i < n; i += 3) {
				transitions.add(new StateTransition(
						(CharacterCategory) transitionElements[i],
						(Action) transitionElements[i + 1],
						(State) transitionElements[i + 2]));
			}
		}

		/**
		 * Only the first matching row runs, so the order in the table decides which one applies.
		 */
		public void doTransition(char c, MimeDirInfo parsedVCardLine) {
			for (StateTransition transition : transitions) {
				if (transition.tryTransition(c, parsedVCardLine))
					break;
			}
		}
	}

	/**
	 * One parameter: its name as written, not upper-cased, and its values in order.
	 */
	private static class Param {

		private StringBuffer paramName;
		private List<StringBuffer> paramValues;

		Param() {
			paramName = new StringBuffer();
			paramValues = new ArrayList<StringBuffer>();
		}

		@SuppressWarnings("boxing")
		String getParamName() {
			return paramName.toString();
		}

		void appendToParamName(char c) {
			paramName.append(c);
		}

		void newParamValue() {
			paramValues.add(new StringBuffer());
		}

		void appendToParamValue(char c) {
			// The state machine reaches this only after '=' or ',' has created a value, so the
			// list is never empty here.
			paramValues.get(paramValues.size() - 1).append(c);
		}

		@SuppressWarnings({ "unused", "boxing" })
		int getNumParamValues() {
			return paramValues.size();
		}

		@SuppressWarnings("boxing")
		String getParamValue(int index) {
			return paramValues.get(index).toString();
		}
	}

	/**
	 * valueFields always holds at least one entry, because the constructor seeds it.
	 */
	protected StringBuffer name;
	protected List<StringBuffer> valueFields;
	protected List<Param> params;
	static final TimeZone utc = TimeZone.getTimeZone("UTC");

	public String getName() {
		return name.toString();
	}

	public String getValue() {
		return getValue(0);
	}

	@SuppressWarnings("boxing")
	public String getValue(int n) {
		// An out-of-range index gives an empty string; the parameter accessors below instead throw
		// on a bad index.
		if (n >= 0 && n < valueFields.size())
			return valueFields.get(n).toString();
		return "";
	}

	@SuppressWarnings({ "boxing", "unused" })
	public int getNumParams() {
		return params.size();
	}

	@SuppressWarnings("boxing")
	public String getParamName(int n) {
		return params.get(n).getParamName();
	}

	@SuppressWarnings({ "boxing", "unused" })
	public int getNumParamValues(int n) {
		return params.get(n).getNumParamValues();
	}

	@SuppressWarnings("boxing")
	public String getParamValue(int n, int i) {
		return params.get(n).getParamValue(i);
	}

	/**
	 * Case-insensitive, and returns the first match or -1, so callers must check the result before
	 * calling getParamValue.
	 */
	public int getParamIndex(String paramName) {
		for (int i = 0; i < getNumParams(); i++)
			if (getParamName(i).equalsIgnoreCase(paramName))
				return i;
		return -1;
	}

	/**
	 * Walks parameters and their values from last to first, upper-casing each; TYPE adds its
	 * values, and a parameter with no values adds its own name. ';TYPE=work,voice;PREF' gives
	 * PREF, VOICE, WORK.
	 */
	public List<String> getTypes() {
		ArrayList<String> result = new ArrayList<String>();
		for (int i = getNumParams(); --i >= 0;) {
			if (getParamName(i).equalsIgnoreCase("TYPE")) {
				for (int j = getNumParamValues(i); --j >= 0;) {
					result.add(getParamValue(i, j).toUpperCase());
				}
			} else if (getNumParamValues(i) == 0) {
				result.add(getParamName(i).toUpperCase());
			}
		}
		return result;
	}

	/**
	 * Concatenates the values of every TZID parameter, last first; with none it returns "", which
	 * ICalendarEvent treats as no zone given.
	 */
	public String getTimeZone() {
		StringBuilder result = new StringBuilder();
		for (int i = getNumParams(); --i >= 0;) {
			if (getParamName(i).equalsIgnoreCase("TZID")) {
				for (int j = getNumParamValues(i); --j >= 0;) {
					result.append(getParamValue(i, j));
				}
			}
		}
		return result.toString();
	}

	/**
	 * This method checks whether the input starts with a date in yyyyMMdd
	 * format and has no time part.
	 */
	public static boolean isDateOnly(String dateTimeString) {

		// The date-time test must come first, because dateRegex also matches strings that have a
		// time part.
		if (dateTimeRegex.matcher(dateTimeString).matches()) {
			return false;
		}

		Matcher matcher = dateRegex.matcher(dateTimeString);
		if (matcher.matches()) {
			return true;
		}

		return false;
	}

	/**
	 * This method parses date time from the input string using specified time
	 * zone and returns the UTC time. Date-only values are returned as the
	 * LocalDate long value; unparseable input gives 0.
	 */
	public static long parseDateTime(String dateTimeString,
			TimeZone dateTimeZone) {

		Pattern dateTimeRegex = Pattern
				.compile("^(\\d\\d\\d\\d)(\\d\\d)(\\d\\d)T(\\d\\d)(\\d\\d)(\\d\\d).*");

		Matcher matcher = dateTimeRegex.matcher(dateTimeString);
		if (matcher.matches()) {
			String year = matcher.group(1);
			String month = matcher.group(2);
			String dayOfMonth = matcher.group(3);
			String hour = matcher.group(4);
			String minute = matcher.group(5);
			String second = matcher.group(6);
			// Fields are read as wall-clock time in dateTimeZone; a trailing 'Z' is ignored by the
			// pattern and does not switch to UTC.
			Calendar result = Calendar.getInstance(dateTimeZone);
			// clear() drops the current time set at creation, so seconds are the smallest non-zero
			// unit.
			result.clear();
			// Calendar months are zero-based, hence the minus one; the default lenient calendar
			// rolls out-of-range fields forward, so hour 24 becomes midnight of the next day.
			result.set(Integer.parseInt(year), Integer.parseInt(month) - 1,
					Integer.parseInt(dayOfMonth), Integer.parseInt(hour),
					Integer.parseInt(minute), Integer.parseInt(second));
			return result.getTimeInMillis();
		} else {
			matcher = dateRegex.matcher(dateTimeString);
			if (matcher.matches()) {
				String year = matcher.group(1);
				String month = matcher.group(2);
				String dayOfMonth = matcher.group(3);
				// Here the month is passed one-based and no zone is applied; the result comes from
				// LocalDate, not from an instant.
				LocalDate localDate = new LocalDate(Integer.parseInt(year),
						Integer.parseInt(month), Integer.parseInt(dayOfMonth));
				return localDate.getLocalDateAsLong(localDate);
			}
		}

		// Unmatched input gives 0, which cannot be told apart from a parsed value of 0.
		return 0;
	}

	static final Pattern commaRegex = Pattern.compile(",");

	/**
	 * The sign is required and only one unit is allowed, so 'PT15M' and 'P1DT2H' do not match.
	 */
	private static final Pattern durationRegex = Pattern
			.compile("([+-])PT?(\\d+)([WHMSD])");
	/**
	 * Minutes per unit; S is one sixtieth of a minute.
	 */
	private static HashMap<String, Float> durationUnitsToMinutes = new HashMap<String, Float>();
	static {
		durationUnitsToMinutes.put("W", new Float(60 * 24 * 7));
		durationUnitsToMinutes.put("H", new Float(60));
		durationUnitsToMinutes.put("M", new Float(1));
		durationUnitsToMinutes.put("S", new Float(60f / 3600f));
		durationUnitsToMinutes.put("D", new Float(60 * 24));
	}

	/**
	 * Returns signed minutes: '-PT15M' gives -15, '+P1D' gives 1440, and '+PT30S' gives 0.5,
	 * truncated to 0. Any string that does not match throws a plain Exception.
	 */
	public static long parseMinutes(String durationString) throws Exception {
		Matcher matcher = durationRegex.matcher(durationString);
		if (matcher.matches()) {
			String plusMinus = matcher.group(1);
			String quantityString = matcher.group(2);
			String unitString = matcher.group(3);
			long multiplier = 1;
			if (plusMinus.equals("-")) {
				multiplier = -1;
			}
			long quantity = Long.parseLong(quantityString);
			// The pattern admits only these five upper-case units, so the lookup always finds an
			// entry.
			float unit = durationUnitsToMinutes.get(unitString.toUpperCase());
			// The product is computed as a float and cast, truncating toward zero; large
			// quantities lose precision.
			return (long) (multiplier * quantity * unit);
		} else {
			throw new Exception();
		}
	}

	/**
	 * Rejoins the fields with ';', so an escaped '\;' returns as a plain ';'. Leading empty fields
	 * add no separator: the fields "" and "x" give "x".
	 */
	public String getWholeValue() {
		StringBuffer result = new StringBuffer();
		for (StringBuffer value : valueFields) {
			if (result.length() != 0) {
				result.append(';');
			}
			result.append(value);
		}
		return result.toString();
	}

	private State state;
	private boolean invalid;

	private void appendToName(char c) {
		name.append(Character.toUpperCase(c));
	}

	private void newParam() {
		params.add(new Param());
	}

	private void appendToParamName(char c) {
		lastParam().appendToParamName(c);
	}

	private void newParamValue() {
		lastParam().newParamValue();
	}

	private void appendToParamValue(char c) {
		lastParam().appendToParamValue(c);
	}

	private void newValueField() {
		valueFields.add(new StringBuffer());
	}

	private void newValueSubfield() {
		appendToValue(',');
	}

	private void appendToValue(char c) {
		lastValueField().append(c);
	}

	private void appendNewlineToValue() {
		lastValueField().append('\n');
	}

	private void setInvalid() {
		invalid = true;
	}

	private Param lastParam() {
		return params.get(params.size() - 1);
	}

	private StringBuffer lastValueField() {
		return valueFields.get(valueFields.size() - 1);
	}

	/**
	 * Only the text before the first '\n' is parsed, so the caller passes a line that is already
	 * unfolded.
	 */
	public MimeDirInfo(String line) {
		name = new StringBuffer();
		valueFields = new ArrayList<StringBuffer>();
		params = new ArrayList<Param>();

		state = State.START;
		invalid = false;

		// Seeds the first value field so that value characters have a field before any ';'
		// appears; input without ':' leaves it empty.
		newValueField();

		for (int i = 0, n = line.length(); i < n; i++) {
			char c = line.charAt(i);
			if (c == '\n')
				break;
			state.doTransition(c, this);
			// Parsing stops at the first invalid character, and the parts keep what was collected
			// before it.
			if (invalid) {
				break;
			}
		}
	}
}
