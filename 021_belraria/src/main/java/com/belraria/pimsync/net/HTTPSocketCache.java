/*
 * Pools up to four idle keep-alive sockets in one static list guarded by the class lock. GetSocket
 * takes out the first live socket that matches the port, the encryption and the host (ignoring
 * case), and drops dead matches on the way. ReturnSocket adds a socket at the end and closes the
 * oldest one when the pool is full.
 */
package com.belraria.pimsync.net;

import java.util.ArrayList;
import java.util.List;

/**
 * Keep-alive sockets of HTTPClient, handed out again for the same host, port and protocol.
 */
public class HTTPSocketCache {
    private static final int MAX_SOCKETS = 4;
    private static final List<HTTPSocket> sockets = new ArrayList<HTTPSocket>();

    public static synchronized HTTPSocket GetSocket(String host, int port, boolean ssl) {
        for (int i = 0; i < sockets.size(); i++) {
            HTTPSocket s = sockets.get(i);
            if (s.port == port && s.encrypted == ssl && s.host.equalsIgnoreCase(host)) {
                sockets.remove(i);
                if (s.dead) {
                    // Steps back after the removal, so the element that shifted into slot i is
                    // checked too.
                    i--;
                    continue;
                }
                return s;
            }
        }
        return null;
    }

    public static synchronized void ReturnSocket(HTTPSocket socket) {
        if (socket == null || socket.dead) {
            return;
        }
        if (sockets.size() >= MAX_SOCKETS) {
            sockets.remove(0).Close();
        }
        sockets.add(socket);
    }
}
