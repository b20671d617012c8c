/*
 * Initialises SIM phone books: a first argument naming a Simbook type initialises just that book,
 * while a null or empty argument array initialises all of them.
 */
package com.belraria.telephony;

import java.util.logging.Level;

public class FunctionSimbookReady extends AbstractFunction {

	public FunctionSimbookReady() {
	}

	public FunctionSimbookReady(TelephonyServer root) {
		super(root);
	}

	@Override
	public int execute(String cmdName, String[] args) {
        TelephonyServer.getLog().logMessage(Level.FINEST,"FunctionSimbookReady::execute");
        // If args has a valid token representing a Simbook type, initialize that book.
        if (args != null && args.length > 0) {
            try {
                // An unknown type name makes valueOf throw, which returns an error before any book
                // is initialised.
                Simbook.Type t = Simbook.Type.valueOf(args[0]);
                root.initSimbook(t);
            }catch(IllegalArgumentException iea) {
                TelephonyServer.getLog().
                    logMessage(Level.SEVERE,"FunctionSimbookReady::execute invalid simbook type");
                return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
            }            
        // With no arguments initialize all simbooks
        }else {
            root.initSimbooks();
        }
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}

}
