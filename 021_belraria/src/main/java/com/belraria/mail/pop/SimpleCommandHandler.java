package com.belraria.mail.pop;

//
// Simple POP commands that need no special response handling.
//
public class SimpleCommandHandler extends PopCommandHandler {
    /**
     * The command string is sent exactly as given.
     */
    SimpleCommandHandler(PopProtocolClient client, String cmd) {
        super(client);
        command = cmd;
    }
}
