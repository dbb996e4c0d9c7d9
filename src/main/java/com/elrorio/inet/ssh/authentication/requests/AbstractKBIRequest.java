/*
 * Runs a multi-round exchange in which the server may ask questions several times before deciding.
 * execute sends the initial request from getInitialRequestMessage, then keeps reading replies,
 * banners skipped: each info request goes to the subclass's processServerRequest and the returned
 * message is sent back. Any other reply ends the loop through assertSuccess. onStart adds the
 * info-request type to the base registrations so such replies can be recognised.
 */
package com.elrorio.inet.ssh.authentication.requests;

import com.elrorio.inet.ssh.authentication.AuthenticationException;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthInfoRequest;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthRequest;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class AbstractKBIRequest
    extends AbstractAuthenticationRequest
{

    public static final String NAME = "";
    protected static final String CHARSET_NAME = "";
    private static final String errorPrefix = "";

    protected AbstractKBIRequest()
    {
    }

    protected AbstractKBIRequest(AbstractKBIRequest prototype)
    {
        super(prototype);
    }

    protected void onStart()
    {
        super.onStart();
        session.registerMessage(SshMsgUserauthInfoRequest.TYPE, SshMsgUserauthInfoRequest.class);
    }

    protected void execute() throws Exception
    {
        Message initMsg = getInitialRequestMessage();
        session.sendMessage(initMsg);
        while (true)
        {
            Message resMsg = receiveResponse();
            // An info request means the server wants more answers, so the subclass builds the
            // reply and the loop waits again.
            if (resMsg instanceof SshMsgUserauthInfoRequest)
            {
                Message reqMsg = processServerRequest((SshMsgUserauthInfoRequest)resMsg);
                session.sendMessage(reqMsg);
                if (!RequestFlags.shouldContinue())
                {
                    break;
                }
                continue;
            }
            // Any other reply is final: success returns, and a failure or unexpected message
            // throws out of execute.
            assertSuccess(resMsg);
            break;
        }
    }

    protected abstract Message processServerRequest(SshMsgUserauthInfoRequest request) throws IOException;

    /**
     * The payload is two empty strings after the method name; subclasses may override this to send
     * other values.
     */
    protected Message getInitialRequestMessage() throws IOException
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        SshString.writeValue(new byte[0], os);
        SshString.writeValue(new byte[0], os);
        return new SshMsgUserauthRequest(user.getName(), serviceName, NAME, os.toByteArray());
    }

    /**
     * Lets a subclass insist on an info request; any other message, including a failure, becomes
     * an AuthenticationException with errorPrefix before the message text.
     */
    protected void assertIsInfoRequest(Message message) throws AuthenticationException
    {
        if (message instanceof SshMsgUserauthInfoRequest)
        {
            return;
        } else
        {
            throw new AuthenticationException(errorPrefix + message);
        }
    }

}
