/*
 * Builds a JSON object reply that always holds a status and an op code, and holds a message and a
 * data object only when each is non-null.
 */
package tr.melvilia.signart.applet;

import org.json.simple.JSONObject;

public final class ChromeResponse extends JSONObject
{

    public ChromeResponse(int status, int opCode, String message, JSONObject data)
    {
        put("status", status);
        put("opCode", opCode);
        if(message != null)
            put("message", message);
        if(data != null)
            put("data", data);
    }

    public ChromeResponse()
    {
        super();
    }

}
