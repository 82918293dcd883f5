/*
 * Passes HTTP requests from the page to MyETCommandHandler's singleton. serve() extracts the
 * command text, hands it over together with this server's port, and returns the result as
 * JavaScript. setEnableHTTPS has to be called before start(), because makeSecure only sets the
 * socket factory that start() then binds with.
 */
package com.briterex.myet8.http;

import android.content.Context;
import android.util.Log;

import com.briterex.myet8.MyETCommandHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

import fi.iki.elonen.NanoHTTPD;

/**
 * The local command server the lesson page talks to, on 127.0.0.1 and a free port (handed to the
 * page as HPort). Each request carries one FlashGame command in its "cmd" parameter (GET or POST)
 * or as its POST body; the answer is the handler's ({"value":"..."}) result, prefixed with the
 * name in the "callback" parameter when one is given (JSONP).
 */
public class MyETHttpServer extends NanoHTTPD {
    private Context m_appContext;

    public MyETHttpServer() {
        // Port 0 lets the system pick a free port; GetPortNum reports it once start() has bound
        // the socket.
        super("127.0.0.1", 0);
    }

    public void setAppContext(Context context) {
        m_appContext = context;
    }

    public void setEnableHTTPS(boolean enable, SSLServerSocketFactory factory) {
        if (enable) {
            makeSecure(factory, null);
        }
    }

    public int GetPortNum() {
        return getListeningPort();
    }

    @Override
    public void start() {
        try {
            // The listener runs as a daemon thread. A failure to bind is only logged, not thrown.
            super.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            Log.e("MyETHttpServer", "cannot start: " + e);
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> body = new HashMap<String, String>();
        if (Method.POST.equals(session.getMethod())) {
            try {
                // The body is parsed before any parameter is read, so form-encoded POST fields
                // become parameters and cmd works with either method; any other body ends up under
                // postData. If parsing fails, the error is logged and the command falls back to an
                // empty string.
                session.parseBody(body);
            } catch (IOException | ResponseException e) {
                Log.e("MyETHttpServer", "bad request body: " + e);
            }
        }
        String cmd = param(session, "cmd");
        if (cmd == null) {
            cmd = body.containsKey("postData") ? body.get("postData") : "";
        }
        // The listening port is passed along so that replies such as IS_ALIVE can echo it back.
        String result = MyETCommandHandler.getInstance().HandleCommand(cmd, getListeningPort()).strCmdResult;
        String callback = param(session, "callback");
        if (callback != null) {
            // The handler's result is already wrapped as ({...}), so a callback of 'cb' yields
            // cb({...}), a JSONP call.
            result = callback + result;
        }
        Response response = newFixedLengthResponse(Response.Status.OK, "application/javascript; charset=utf-8", result);
        response.addHeader("Access-Control-Allow-Origin", "*");
        return response;
    }

    private static String param(IHTTPSession session, String name) {
        List<String> values = session.getParameters().get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
