package com.belraria.mail.imap;

/**
 * This subclass of Rfc3501Tokenizer prints token information as each token is
 * parsed.
 */
class Rfc3501DebugTokenizer extends Rfc3501Tokenizer {

    Rfc3501DebugTokenizer(String input) {
        super(input);
    }

    @Override
    char next() throws Rfc3501TokenizerException {
        // Prints only after the base tokenizer has produced the token, so value() shows the new
        // token.
        char type = super.next();
        System.out.println("Tokenizer got: [" + value() + "]");
        return type;
    }
}
