/*
 * Parses IMAP response text with one cursor, pos, that moves over an immutable input string; the
 * read methods advance pos past what they consume, and any read past the end yields char 0, which
 * callers treat as end of input. parseMessage handles a FETCH response: it jumps to the UID,
 * INTERNALDATE, FLAGS, ENVELOPE and BODYSTRUCTURE keywords through the tokenizer, scans separately
 * for the BODY[HEADER item, and fills an Email. Parts and recipients are queued in one Batch that
 * is executed at the end. Nested lists are handled by cutting out a parenthesised substring with
 * readList and parsing it with a fresh ImapParser.
 */
package com.belraria.mail.imap;

import com.belraria.mail.Email;
import com.belraria.mail.EmailFolder;
import com.belraria.mail.EmailRecipient;
import com.belraria.mail.MessageParseException;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pim.Part;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;

public class ImapParser {
    private static final ServiceLogger logger = ImapConfig.logger;

    private final String input;
    private Rfc3501Tokenizer tokenizer = null;
    private int pos = 0;
    private int size = 0;
    /**
     * True for sent, outbox and drafts folders; createRecipients and parseEnvelope then take the
     * display name from the recipient list instead of the sender.
     */
    protected boolean sent = false;
    /**
     * Maps each X-Priority value from 1 to 5 to itself; a value outside that range finds no entry
     * and leaves the message priority unchanged.
     */
    private static HashMap<Integer, Integer> priorityMap = new HashMap<Integer, Integer>();
    private static final String[] months;
    private static final Pattern datePattern;
    static char[] BODY_HEADER;

    static {
        priorityMap.put(1, 1);
        priorityMap.put(2, 2);
        priorityMap.put(3, 3);
        priorityMap.put(4, 4);
        priorityMap.put(5, 5);
        // The array index is the zero-based month that GregorianCalendar.set expects, so "Sep"
        // gives 8.
        months = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

        // "28-Sep-2011 17:00:05 +0200"
        datePattern = Pattern.compile("(\\d*)-(\\w*)-(\\d*) (\\d*):(\\d*):(\\d*) (\\S*)(.*)");
        // The closing ']' is not part of the prefix, because parseHeader checks it as a separate
        // token after the match.
        BODY_HEADER = "BODY[HEADER".toCharArray();
    }

    public ImapParser(String in) {
        this.input = in;
        size = input.length();
    }

    public ImapParser(String in, ImapFolder f) {
        this.input = in;
        size = input.length();
        // Only these three uses count as sent; any other use leaves sent false.
        sent = (f.getUse() == EmailFolder.Use.SENT) || (f.getUse() == EmailFolder.Use.OUTBOX)
                || (f.getUse() == EmailFolder.Use.DRAFTS);
    }

    ImapParser(String in, int idx) {
        this(in);
        pos = idx;
    }

    public void startAtPosition(int pos) {
        this.pos = pos;
    }

    /**
     * Resets the tokenizer and scans from the start of the input each time, so keywords can be
     * looked up in any order. On success pos takes the tokenizer's position; if the keyword is
     * missing or the tokenizer fails, pos is left unchanged and false is returned.
     */
    boolean startAtKeyword(char[] keybytes) {
        if (tokenizer == null)
            tokenizer = new Rfc3501Tokenizer(input);
        tokenizer.reset();
        try {
            if (tokenizer.startAt(keybytes) == false) {
                return false;
            }
        } catch (Rfc3501TokenizerException e) {
            return false;
        }
        pos = tokenizer.cp;
        return true;
    }

    public boolean more() {
        return (pos < size);
    }

    void unreadChar() {
        if (pos > 0)
            pos--;
    }

    /**
     * Past the end it still increments pos before returning 0, so a later unreadChar steps back to
     * the index just past the last character read.
     */
    char readChar() {
        if (pos >= size) {
            pos++;
            return 0;
        }
        return input.charAt(pos++);
    }

    public char peekChar() {
        // Past the end, 0 is returned, as readChar does.
        return pos < size ? input.charAt(pos) : 0;
    }

    /**
     * No bound check is made; pos may pass size, after which readChar and peekChar return 0.
     */
    void skipChar() {
        pos++;
    }

    void skipChar(int n) {
        pos += n;
    }

    void skipWhite() {
        // The bound check runs before the charAt check, so skipping stops at the end of input.
        while (pos < size && Character.isWhitespace(input.charAt(pos)))
            pos++;
    }

    /*
     * an atom is a run of letters and digits, plus the given extra char;
     * a quoted string is read as a string
     */
    String readAtom(int ch) throws MessageParseException {
        // The character that ends the loop is consumed, which is why the result stops at pos - 1.
        // From index 0 of "LIST (x)" the result is "LIST" and pos is left just after the space.
        // Passing -1 adds no extra character, because a char never equals -1.
        skipWhite();
        int start = pos;
        char c = readChar();
        if (c == 0)
            throw new MessageParseException("end of stream");
        if (c == '"') {
            unreadChar();
            return readString();
        }
        for (;;) {
            if (Character.isLetterOrDigit(c) == false && c != ch)
                break;
            c = readChar();
        }

        if (pos == start) {
            throw new MessageParseException("expected atom");
        }
        // When the first character is not an atom character, for example '(', the result is empty
        // and that character is still consumed.
        return input.substring(start, pos - 1);
    }

    /**
     * Accepts three forms: a quoted string with backslash escapes; a literal {n} followed by CRLF
     * and n characters; or the atom NIL, which yields null. Any other atom throws.
     */
    public String readString() throws MessageParseException {
        skipWhite();
        if (readChar() != '"') {
            unreadChar();
            if (peekChar() == '{') {
                int len;
                readChar();
                len = readInteger();
                if (len <= 0) {
                    throw new MessageParseException("illegal literal");
                }
                // readInteger has already consumed the closing '}', so CR LF must come next; for
                // "{5}\r\nhello" len is 5 and the result is "hello".
                if (pos >= size || input.charAt(pos++) != '\r') {
                    throw new MessageParseException("illegal literal");
                }
                if (pos >= size || input.charAt(pos++) != '\n') {
                    throw new MessageParseException("illegal literal");
                }
                // Rejects a literal whose stated length runs past the end of the input.
                if (len > size - pos) {
                    throw new MessageParseException("illegal literal");
                }
                pos += len;
                return input.substring(pos - len, pos);
            }
            String atom = readAtom(-1);
            if (atom.equalsIgnoreCase("NIL"))
                return null;
            throw new MessageParseException("expected string");
        }
        StringBuffer buffer = new StringBuffer();
        boolean quot = false;
        for (;;) {
            char c = readChar();
            // The character after a backslash is appended as it is, so the quoted text a\"b yields
            // a"b.
            if (quot) {
                quot = false;
            } else if (c == '\\') {
                quot = true;
                continue;
            } else if (c == 0) {
                throw new MessageParseException("expected string");
            } else if (c == '"')
                break;
            buffer.append(c);
        }
        return buffer.toString();
    }

    /**
     * Unquoted names may contain the wildcards and other specials that isListChar allows, such as
     * "INBOX/Sent" or "%"; quoted and literal names go through readString.
     */
    String readFoldername() throws MessageParseException {
        skipWhite();
        int start = pos;
        char c = readChar();
        if (c == 0)
            throw new MessageParseException("end of stream");
        if (c == '"' || c == '{') {
            unreadChar();
            return readString();
        }
        for (;;) {
            if (isListChar(c) == false)
                break;
            c = readChar();
        }

        if (pos == start) {
            throw new MessageParseException("expected foldername");
        }
        return input.substring(start, pos - 1);
    }

    /**
     * Excludes control characters, space, characters above 127, and the specials ( ) { " and
     * backslash.
     */
    private boolean isListChar(char c) {
        if (c <= ' ' || c > 127)
            return false;
        switch (c) {
            case '(':
            case ')':
            case '{':
            case '"':
            case '\\':
                return false;
        }
        /* all special chars including %,* */
        return true;
    }

    /**
     * sum starts at -1 so that "no digits" can be told apart from "0". The first non-digit is
     * consumed: "42)" returns 42 and leaves pos after ')'.
     */
    int readInteger() throws MessageParseException {
        skipWhite();
        int sum = -1;
        char c;

        for (;;) {
            c = readChar();
            if (Character.isDigit(c) == false)
                break;
            if (sum < 0)
                sum = 0;
            else
                sum *= 10;
            sum += c - '0';
        }
        if (sum < 0) {
            throw new MessageParseException("expected positive integer");
        }
        return sum;
    }

    /**
     * With full set, the list must start with '(', and NIL or "0" yields null. level starts at 0
     * once the opening paren is consumed, so the matching ')' drives it to -1 and ends the scan.
     * Escaped characters, quoted strings and literals are skipped, so any parens inside them are
     * not counted. "(a (b) c) x" returns "(a (b) c)". With full false, no paren is required and
     * the scan stops at the first unmatched ')'.
     */
    String readList(boolean full) throws MessageParseException {
        if (pos >= size)
            return null;
        skipWhite();
        int start = pos;
        char c;
        boolean quot = false;
        boolean instr = false;
        int level = 0;

        if (full && readChar() != '(') {
            unreadChar();
            String atom = readAtom(-1);
            if (atom.equalsIgnoreCase("NIL") || atom.equals("0")) {
                return null;
            }
            throw new MessageParseException("expected list");
        }
        for (;;) {
            c = readChar();
            /* quote */
            if (quot == true) {
                quot = false;
                continue;
            }
            if (c == '\\') {
                quot = true;
                continue;
            }
            /* in string */
            if (c == '"') {
                instr = !instr;
            } else if (instr == true) {
                if (c == 0) {
                    logger.warning("string not terminated");
                    throw new MessageParseException("string not terminated");
                }
                continue;
            }
            if (c == '{') {
                unreadChar();
                readString();
            } else if (c == '(') {
                level++;
            } else if (c == ')') {
                level--;
            } else if (c == 0) {
                logger.warning("list not terminated");
                throw new MessageParseException("list not terminated");
            }

            if (level < 0)
                break;
        }
        if (pos == size)
            pos--;
        return input.substring(start, pos);
    }

    /**
     * Skips past the next space, then reads a quoted string, or a literal {n} whose body begins
     * after the next LF; when no space is found before the end, the result is "".
     */
    String readValueString() throws MessageParseException {
        char c;
        for (;;) {
            c = readChar();
            if (c == 0)
                return "";
            if (c == ' ')
                break;
        }
        skipWhite();
        c = readChar();
        if (c == '"') {
            unreadChar();
            return readString();
        }
        if (c == '{') {
            // literal length
            int len = readInteger();
            if (len < 0) {
                throw new MessageParseException("expected a length");
            }
            if (len == 0)
                return "";

            for (;;) {
                c = readChar();
                if (c == 0) {
                    throw new MessageParseException("incomplete string value");
                }
                if (c == '\n')
                    break;
            }
            if (pos + len > size) {
                throw new MessageParseException("illegal string value");
            }
            String ret = input.substring(pos, pos + len);
            pos += len;
            return ret;
        }
        throw new MessageParseException("expected string value");
    }

    /**
     * parse RFC 3501 standard date string: 
     * "date-time = ["+"/"-" date-day-fixed-" "date-month" "date-year" "time" "zone DQUOTE] 
     * which is 
     * usually "28-Sep-2011 17:00:05 +0200"
     * 
     * @param date
     *            string to be parsed
     * @return milliseconds
     */
    private long parseDate2(String date) {
        // For "28-Sep-2011 17:00:05 +0200" this gives day 28, month 8 and year 2011; the zone
        // "0200" gives tzint 200 and an offset of (2*60+0)*60000 = 7,200,000 ms. For "-0130",
        // tzint is -130, so (-1*60 + -30)*60000 = -5,400,000 ms. A string that does not match, or
        // an unknown month, returns 0.
        Matcher m = datePattern.matcher(date.trim());
        if (!m.matches()) {
            logger.info("cannot parse internaldate: " + date);
            return 0L;
        }

        int day = Integer.parseInt(m.group(1));
        int month = monthNumber(m.group(2));
        if (month < 0) {
            return 0L;
        }
        int year = Integer.parseInt(m.group(3));

        int hour = Integer.parseInt(m.group(4));
        int minute = Integer.parseInt(m.group(5));
        int second = Integer.parseInt(m.group(6));

        GregorianCalendar c = new GregorianCalendar();
        c.set(year, month, day, hour, minute, second);
        try {
            String tz = m.group(7);
            if (tz.startsWith("+")) {
                tz = tz.substring(1);
            }
            int tzint = Integer.parseInt(tz);

            // create timezone from the hour and minute parts of the offset
            DateTimeZone dtz = DateTimeZone.forOffsetMillis(((tzint / 100) * 60 + tzint % 100) * 60000);
            // assign timezone to calendar object
            c.setTimeZone(dtz.toTimeZone());
        } catch (NumberFormatException e) {
            logger.info("cannot parse timezone in date: " + date);
        }

        return c.getTimeInMillis();
    }

    /**
     * Names must match exactly, including case; "sep" returns -1.
     */
    private int monthNumber(String monthString) {
        for (int month = 0; month < 12; ++month) {
            if (months[month].equals(monthString)) {
                return month;
            }
        }
        return -1;
    }

    /**
     * Returns false when UID or INTERNALDATE is missing, when the date is NIL or empty, when
     * BODYSTRUCTURE is missing, or when a database operation fails. A parse error inside the date
     * is printed and leaves the timestamp unset. Flags and header are parsed before the body
     * structure because each lookup repositions pos through the tokenizer.
     */
    boolean parseMessage(Email msg, ImapFolder folder) throws MessageParseException {
        Batch b = new Batch();

        if (startAtKeyword(Rfc3501Tokenizer.KEYWORD_UID) == false)
            return false;
        msg.setUid(readInteger());

        if (startAtKeyword(Rfc3501Tokenizer.KEYWORD_INTERNALDATE) == false)
            return false;

        try {
            String date = readString();
            if ((null == date) || (0 == date.length())) {
                return false;
            }
            long t = parseDate2(date);
            msg.setTimeStamp(t);
        } catch (MessageParseException e1) {
            e1.printStackTrace();
        }
        parseFlags(msg);
        parseHeader(msg);
        ArrayList<Part> partList = parseBodystructure(msg);
        if (partList == null)
            return false;
        try {
            parseEnvelope(msg, b);

            for (Part p : partList) {
                String loc = p.getLocation();
                // TODO Revisit:
                // Now only store parts 1. and 2. (Text and HTML).
                // Eventually go deeper?
                if (loc.equals("1") || loc.equals("2") || loc.startsWith("1.") || loc.startsWith("2.")) {
                    String type = p.getMimeType();
                    if (type.equals("text/plain")) {
                        String displayName = p.getDisplayName();
                        if (null == displayName) {
                            msg.setTextLocation(loc);
                        }
                    } else if (type.equals("text/html")) {
                        if (msg.getHtmlLocation() == null) {
                            msg.setHtmlLocation(loc);
                        } else if (p.getDisplayName() == null) {
                            p.setDisplayName("att" + loc + ".html");
                        }
                    }
                }
                msg.getParts().push(b, p);
            }
            msg.fixupAttachments(partList);
            // The batch runs only after the envelope recipients and all parts have been queued; a
            // failure returns false.
            b.execute();
        } catch (ActiveRecordException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Each address is a list of name, route, mailbox and host, and the address is built as
     * mailbox@host, so NIL fields appear as "null". An entry whose mailbox and host are both NIL
     * ("null@null") is skipped. With no name and both fields empty, the name becomes "@" and the
     * entry is skipped too.
     */
    void createRecipients(String envList, Email msg, int role, Batch b) throws ActiveRecordException {
        if (envList == null)
            return;
        ImapParser p = new ImapParser(envList);
        if (p.readChar() != '(') {
            return;
        }
        try {
            for (;;) {
                p.skipWhite();
                if (p.peekChar() == ')')
                    break;
                String recip = p.readList(true);
                if (recip == null)
                    break;
                ImapParser r = new ImapParser(recip);
                if (r.readChar() != '(') {
                    break;
                }
                String name = r.readString();

                r.readString(); // ROUTE
                String addr = r.readString() + "@" + r.readString();
                if (name == null)
                    name = addr;
                else {
                    name = new Rfc2047Parser(name).decode();
                }
                if (name.equals("@") || addr.equals("null@null") )
                    continue;

                EmailRecipient rd = new EmailRecipient(role, name, addr);
                // Role 0 in normal folders and role 1 in sent folders set the display name; each
                // matching recipient overwrites it, so the last one wins.
                if (((role == 0) && (!sent)) || ((role == 1) && sent)) {
                    msg.setDisplayName(rd.getDisplayName());
                }
                msg.addAddress(rd, b);
            }
        } catch (MessageParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks for the BODY[HEADER item and expects ']', then a space, then a string token. The
     * header text is split into lines, and each line is uppercased and split on single spaces.
     * "X-Priority: 3 (Normal)" gives words[1] "3" and priority 3; "Importance: high" gives
     * priority 1. A non-numeric X-Priority value stops the scan with a warning.
     */
    void parseHeader(Email msg) throws MessageParseException {
        try {
            Rfc3501Tokenizer t = new Rfc3501Tokenizer(input);
            do {
                char tokenType = t.next();
                if (tokenType == 0) {
                    break;
                } else if (tokenType == 'I') {
                   if (t.match(BODY_HEADER)) {
                        if (t.next() != ']')
                            return;
                        if (t.next() != ' ')
                            return;
                        if (t.next() != 'S')
                            break;
                        String[] lines = t.value().split("\n");
                        for (String line : lines) {
                            line = line.trim().toUpperCase();
                            String[] words = line.split(" ");
                            if (words.length < 2) {
                                continue;
                            }
                            if (words[0].equals("X-PRIORITY:")) {
                                int priorityNumber = Integer.parseInt(words[1]);
                                Integer p = priorityMap.get(priorityNumber);
                                if (p != null) {
                                    msg.setPriority(p);
                                }
                            } else if (words[0].equals("IMPORTANCE:") && words[1].equals("HIGH")) {
                                msg.setPriority(1);
                            }
                        }
                        break;
                    }
                }
            } while (true);
        } catch (NumberFormatException ex) {
            logger.warning("NumberFormatException decoding X-Priority");
        } catch (Rfc3501TokenizerException ex) {
            logger.warning("parsePriority: got ", ex);
        }
    }

    void parseFlags(Email msg) throws MessageParseException {
        if (startAtKeyword(Rfc3501Tokenizer.KEYWORD_FLAGS) == false)
            return;
        skipWhite();
        String flagList = readList(true).toLowerCase();
        if (flagList == null)
            return;
        // Each flag is found by substring search in the lowercased list, so "(\\Seen \\Flagged)"
        // sets read and flagged and clears answered and deleted.
        msg.setRead(flagList.contains("\\seen"));
        msg.setAnswered(flagList.contains("\\answered"));
        msg.setFlagged(flagList.contains("\\flagged"));
        msg.setDeleted(flagList.contains("\\deleted"));
    }

    /**
     * Fields are read in envelope order: date, subject, from, sender, reply-to, to. In sent
     * folders from, sender and reply-to are skipped and the to list is stored as role 1; elsewhere
     * the from list is stored as role 0. A decoded subject of null becomes an empty summary.
     */
    void parseEnvelope(Email msg, Batch b) throws ActiveRecordException {
        if (startAtKeyword(Rfc3501Tokenizer.KEYWORD_ENVELOPE) == false)
            return;
        skipWhite();
        int savePos = pos;
        char c = peekChar();
        if (c != '(')
            return;
        String envelope;

        try {
            envelope = readList(true);
            msg.setEnvelope(envelope);
        } catch (MessageParseException e1) {
        }
        // Rewinding is needed because readList moved pos past the whole envelope; readChar then
        // steps over the opening '(' so that the fields can be read one by one.
        pos = savePos;
        readChar();

        try {
            /* date = */readString();
            String subj = readString();

            subj = new Rfc2047Parser(subj).decode();
            if (subj != null)
                msg.setSummary(subj);
            else
                msg.setSummary("");
            /* from = */
            if (sent == true) {
                readList(true); /* from in sent folder is junk */
                readList(true); /* sender */
                readList(true); /* reply to */
                createRecipients(readList(true), msg, 1, b);
            } else {
                createRecipients(readList(true), msg, 0, b);
            }
        } catch (MessageParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when there is no BODYSTRUCTURE, which parseMessage treats as failure; readChar
     * steps over the outer '('.
     */
    ArrayList<Part> parseBodystructure(Email msg) {
        ArrayList<Part> partList = new ArrayList<Part>();

        if (startAtKeyword(Rfc3501Tokenizer.KEYWORD_BODYSTRUCTURE) == false)
            return null;
        skipWhite();
        readChar();
        parsePart("", 1, 0, partList, msg);
        return partList;
    }

    /**
     * A part that starts with '"' is a single part, read as type, subtype, parameters, id,
     * description, encoding and size. A part that starts with '(' is a multipart, and each of its
     * child lists is cut out and parsed by a new ImapParser. Top-level children are numbered "1",
     * "2", and so on; deeper children carry the parent's number as a prefix, so the second child
     * of part 1 becomes "1.2".
     */
    private void parsePart(String partString, int count, int level, ArrayList<Part> partList, Email msg) {

        level++;

        try {
            Part part;
            String type;
            String subtype;
            try {
                skipWhite();

                char c = peekChar();
                if (c == '"') {
                    type = readString();
                    subtype = readString();
                    part = new Part(type, subtype);
                } else if (c == '(') {
                    String ps;
                    for (int cnt = 0;; cnt++) {
                        skipWhite();
                        c = peekChar();
                        if (c != '(') {
                            // A string, literal or NIL after the child lists is the multipart
                            // subtype; the rest of the multipart's data is skipped with
                            // readList(false), up to its closing paren.
                            if (c == '"' || c == '{' || c == 'N' || c == 'n') {
                                String mptype = readString();
                                /* for now drop mime multipart types */
                                if ("related".equalsIgnoreCase(mptype)) {
                                }
                                readList(false);
                                break;
                            }
                            // Any other character, or the end of input, ends the list of parts.
                            break;
                        }
                        ps = readList(true);
                        ImapParser pt = new ImapParser(ps);
                        pt.readChar();
                        // skip "("
                        if (level == 1) {
                            pt.parsePart(partString, cnt + 1, level, partList, msg);
                        } else {
                            pt.parsePart(partString + count + ".", cnt + 1, level, partList, msg);
                        }
                    }
                    return;
                } else {
                    return;
                }

                // Reads parameter pairs such as ("name" "x.pdf" "charset" "utf-8"). The readChar
                // after each value takes the separating space, or the ')' that ends the loop.
                String list = readList(true);
                if (list != null) {
                    ImapParser lp = new ImapParser(list);
                    lp.readChar();
                    // skip '('
                    for (;;) {
                        String param = lp.readString();
                        String value = lp.readString();
                        if (param.equalsIgnoreCase("name")) {
                            String filename = new Rfc2047Parser(value).decode();
                            part.setDisplayName(filename);
                        } else if (param.equalsIgnoreCase("charset")) {
                            part.setCharset(value);
                        }
                        char ch = lp.readChar();
                        if (ch == 0 || ch == ')')
                            break;
                    }
                }
                Object id = readAtom(-1);
                if (id instanceof String) {
                    String sid = (String) id;
                    if (sid.equalsIgnoreCase("nil") == false && sid.length() > 0) {
                        // Angle brackets around a content id are removed, so "<abc@x>" becomes
                        // "abc@x".
                        if (sid.charAt(0) == '<') {
                            sid = sid.substring(1, sid.length() - 1);
                        }
                        part.setContentId(sid);
                    }
                }
                /* description */
                readAtom(-1);

                part.setEncoding(readString());
                part.setSize(readInteger());
                part.setLocation(partString + count);
                if (part.getContentId() != null) {
                    // A part with a content id but no name gets "Unnamed_" followed by the current
                    // milliseconds; because it has a content id, it does not set hasAttachment
                    // below.
                    if (part.getDisplayName() == null) {
                        part.setDisplayName("Unnamed_" + System.currentTimeMillis());
                    }
                }

                partList.add(part);

                /*
                 * if this is an rfc822 message, there is an envelope and body
                 * structure
                 */

                if (type.equalsIgnoreCase("message")
                        && subtype.equalsIgnoreCase("rfc822")) {
                    String env = readList(true);
                    if (env != null) {
                        String msgbs = readList(true);
                        ImapParser pt = new ImapParser(msgbs);
                        pt.skipWhite();
                        pt.readChar();
                        pt.parsePart(partString, count, level, partList, msg);
                    }
                }

                /* MD5 */
                list = readList(false);

                /* body extension */
                int paren = -1;
                if (null != list) {
                    paren = list.indexOf('(');
                }

                if (paren >= 0) {
                    ImapParser pt = new ImapParser(list.substring(paren + 1));
                    String disp = pt.readString();
                    if (disp.equalsIgnoreCase("inline") && (part.getDisplayName() == null)) {
                        String data = pt.readList(true);
                        if (null != data) {
                            try {
                                handleInlineDisplayname(part, data);
                            } catch (Rfc3501TokenizerException e) {
                                logger.warning("parsing inline attributes", e);
                            }
                        }
                    } else if (disp.equalsIgnoreCase("attachment")) {
                        String data = pt.readList(true);
                        if (data != null) {
                            String val;
                            // substring(1) drops the '('. The pairs are then read until the key
                            // "filename", whose value becomes the display name.
                            ImapParser dt = new ImapParser(data.substring(1));
                            for (;;) {
                                String param = dt.readString();
                                if (param.equalsIgnoreCase("filename")) {
                                    val = dt.readString();
                                    break;
                                }
                                dt.readString();
                            }
                            String filename = new Rfc2047Parser(val).decode();
                            part.setDisplayName(filename);
                        }
                    }
                }
                // A part counts as an attachment only when it has a name and no content id.
                if (null != msg) {
                    if ((part.getDisplayName() != null) && (part.getContentId() == null)) {
                        System.err.println("Message has attachment: " + part.getDisplayName());
                        msg.setHasAttachment(true);
                    }
                }

            } catch (MessageParseException e) {
                e.printStackTrace();
            }
        } finally {
            level--;
        }
    }

    // Handle "CONTENT-DISPOSITION" "inline" (
    // "creation-date" NIL "modification-date" NIL "size" NIL)
    private void handleInlineDisplayname(Part part, String data) throws Rfc3501TokenizerException {
        Rfc3501Tokenizer dt = new Rfc3501Tokenizer(data);
        if (dt.next() != '(') {
            return;
        }
        String key;
        for (;;) {
            char t = dt.next();
            if (t != 'S') {
                return;
            }
            key = dt.value();
            if (dt.next() != ' ')
                return;
            if (dt.next() != 'S')
                return;
            String val = dt.value();
            if (key.equalsIgnoreCase("filename")) {
                String filename = new Rfc2047Parser(val).decode();
                part.setDisplayName(filename);
                break;
            }
        }
    }

}
