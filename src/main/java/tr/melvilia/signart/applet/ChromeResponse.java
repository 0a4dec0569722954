package tr.melvilia.signart.applet;

import a.b.a.c;

public final class ChromeResponse extends c
{

    /**
     * status and opCode are always stored. The message and data keys are left out entirely when
     * their arguments are null.
     */
    public ChromeResponse(int status, int opCode, String message, c data)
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
