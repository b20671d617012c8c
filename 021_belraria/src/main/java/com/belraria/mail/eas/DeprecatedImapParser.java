package com.belraria.mail.eas;

import com.belraria.mail.MailLogger;
import com.belraria.mail.MessageParseException;

/**
 * Stand-in parser for IMAP-style strings, atoms and integers.
 * Deprecated. do not reuse
 */
public class DeprecatedImapParser {
 
    /** Completely parsed string */
    private String input;
    /** Current position in input */
    private int pos = 0;
    /** sizeof input */
    private int size = 0;

    protected static final MailLogger logger = MailLogger.getLogger();
    
    /**
     * Constructor of ImapParser
     * 
     * @param in
     *            String which will be parsed
     */
    DeprecatedImapParser(String in)
    {
        this.input = in;
        this.size = input.length();
    }
    
    /** Start to parse at the given position */
    void startAtPosition(int pos)
    {
        this.pos = pos;
    }
    
    /** retrieve the position of the parser */
    int getPosition()
    {
        return this.pos;
    }
    
    /** True if the parser isn't at the end of the string */
    boolean more()
    {
        return (pos < size);
    }

    /** Sets back the current parse position by 1 */
    private void unreadChar()
    {
        if (pos > 0) {
            pos--;
        }
    }
    
    /** Read a character returns '\0' on EOF */
    private char readChar()
    {
        // Still advances pos past the end, so a following unreadChar leaves pos at size and not
        // one below it.
        if (pos >= size) {
            pos++;
            // If it is a stream we don't know any better.
            return '\0';
        } else {
            return input.charAt(pos++);
        }
    }

    /** Return the character at the current position without consuming it */
    private char peekChar()
    {
        // Does no bounds check; calling this at the end of input throws.
        return input.charAt(pos);
    }
    
    /** Skip num characters */
    private void skipChar(int num)
    {
        // if pos == size then all chars are skipped
        // if pos > size the input ended prematurely
        pos += num;
    }
    
    /** Ignore white spaces */
    private void skipWhite()
    {
        while (pos < size && Character.isWhitespace(input.charAt(pos)))
            pos++;
    }
    
    /**
     * Read an whitespace terminated atom from the input. EOF while reading is
     * unexpected. Atoms are allowed to contain any character isalpha or
     * isdigit.
     * 
     * If it starts with an " then it is read as a string instead
     * 
     * @return next atom
     */
    private String readAtom(int extra) throws MessageParseException
    {
        skipWhite();
        int start = pos;

        // A '\0' that appears inside the input cannot be told apart from EOF.
        char c = readChar();

        if (c == '\0') {
            throw new MessageParseException("end of stream");
        }

        if (c == '\"') {
            unreadChar();
            return readString();
        }

        // Reading stops on the first character that is not allowed, and that character is
        // consumed; the substring below leaves it out with pos-1.
        while (Character.isLetterOrDigit(c) || c == extra) {
            c = readChar();
        }

        // Only true when pos went backwards, because readChar always advances pos.
        if (pos == start) {
            throw new MessageParseException("expected atom");
        }
        return input.substring(start, pos-1);
    }
    
    /**
     * Read an ImapString (either quoted, literal or atom).
     * 
     * @return next string
     */
    String readString() throws MessageParseException
    {
    boolean quot = false;
    
        skipWhite();
        if (readChar() != '\"') {
            unreadChar();
            // A literal has the form {n} followed by CRLF and then n characters. For example
            // {3}\r\nabc gives "abc".
            if (peekChar() == '{') {
                readChar();
                // readInteger also consumes the character just after the digits, normally the
                // closing '}'.
                int len = readInteger();
                if (len <= 0) {
                    throw new MessageParseException("illegal literal");
                }
                // Assumes the CRLF is there without checking it.
                skipChar(2); // "\r\n"
                
                // Throws StringIndexOutOfBounds when fewer than len characters remain.
                String ret = input.substring(pos, pos + len);
                
                pos += len;
                return ret;
            } else {
                // An atom passed here can only be NIL, which stands for a null string; any other
                // atom is an error.
                String atom = readAtom(-1); 
                if (atom.equalsIgnoreCase("NIL")) {
                    return null;
                } else {
                    throw new MessageParseException("expected string");
                }
            }
        } else {
        	int start = pos;
        	
           while (true) {
                char c = readChar();
                
                // A backslash marks the next character as escaped, so an escaped quote does not
                // end the string.
                if (c == '\\' && !quot) {
                    quot = true;
                    continue;
                }
                
                if (quot == true) {
                    quot = false;
                    continue;
                }
                
                if (c == '\0') {
                    throw new MessageParseException("expected string");
                } else if (c == '\"') {
                    // The result keeps the escape backslashes; nothing is unescaped.
                    return input.substring(start, pos-1);
                }
                
            }
        }
    }

    /**
     * Read an Integer
     * @return next Integer
     */
    private int readInteger() throws MessageParseException
    {
        skipWhite();
        
        char c;
        // -1 is used as a sentinel for "no digits yet". Values above Integer.MAX_VALUE overflow
        // without any error.
        int sum = -1;
        
        // The first character that is not a digit gets consumed as well.
        while (Character.isDigit(c = readChar())) {
            if (sum < 0) {
                sum = 0;
            }
            sum = sum * 10 + (c - '0');
        }
        
        if (sum < 0) {
            throw new MessageParseException("expected positive integer");
        }
        
        return sum;
    }

}
