/*
 * Answers every request with the key string from UIInsulator as plain text, ending in a newline;
 * no page framework is involved.
 */
package com.dalralin.backup.server.web.servlet;

import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.util.misc.UIInsulator;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

/**
 * This servlet writes the server's public key as plain text.  It
 * is a pure HttpServlet and does not utilize ZK.
 */
public class ServerAllowServlet extends HttpServlet {

    static final long serialVersionUID = 1L;

    static final String SERVER_ALLOW_HEADER = "[serverallowip]\n";
    static final String PUBLIC_KEY_HEADER = "[publickey]\n";

    /**
     * Overriding the generic service method skips HttpServlet's per-method dispatch, so GET, POST
     * and any other method all get this same reply.
     */
    @Override
    public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        resp.setContentType("text/plain");

        ServerFacade.getServerProperties().getServerAllowIP();
        PrintWriter writer = resp.getWriter();

        try {
            writer.write(UIInsulator.getInstance().getPublicKeyString());
            writer.write("\n");
        }
        catch(UIInsulator.UIInsulatorException e) {
            // If the key cannot be read, the trace goes to standard error and the text/plain
            // response is sent with an empty body.
            e.printStackTrace();
        }
    }

}
