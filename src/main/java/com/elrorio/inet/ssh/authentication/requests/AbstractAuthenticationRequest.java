/*
 * Base for SSH user-authentication requests that run as tasks: it holds the user, service name and
 * transport session, and gives subclasses the shared steps of one exchange. onStart resets the
 * outcome and registers the failure, success and banner message types on the session. A subclass's
 * execute then sends its request, reads replies through receiveResponse and judges the last one
 * with assertSuccess. onError stores a throwable, and onDone sets successful from whether one was
 * stored.
 */
package com.elrorio.inet.ssh.authentication.requests;

import com.elrorio.inet.ssh.authentication.AuthenticationException;
import com.elrorio.inet.ssh.authentication.AuthenticationRequest;
import com.elrorio.inet.ssh.authentication.RequestFailureException;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthBanner;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthFailure;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthSuccess;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.transport.TransportClient;
import com.elrorio.inet.ssh.util.User;
import com.elrorio.util.Checks;
import com.elrorio.util.task.BaseTask;

import java.io.IOException;

public abstract class AbstractAuthenticationRequest
    extends BaseTask
    implements AuthenticationRequest
{

    protected User user;
    protected String serviceName;
    protected TransportClient session;
    protected boolean successful;
    protected String banner;
    protected Throwable error;

    protected AbstractAuthenticationRequest()
    {
    }

    /**
     * Copies only the configuration, so a copy starts with successful false and banner and error
     * null until it runs.
     */
    protected AbstractAuthenticationRequest(AbstractAuthenticationRequest prototype)
    {
        user = prototype.user;
        serviceName = prototype.serviceName;
        session = prototype.session;
    }

    public User getUser()
    {
        return user;
    }

    public void setUser(User user)
    {
        this.user = user;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public void setServiceName(String serviceName)
    {
        // Only the service name and session are rejected when null here; a null user is caught
        // later by isValid.
        Checks.requireNonNull(serviceName);
        this.serviceName = serviceName;
    }
	
    public TransportClient getTransportSession() {
		return session;
	}

	public void setTransportSession(TransportClient session)
    {
        Checks.requireNonNull(session);
        this.session = session;
    }

    public boolean isSuccessful()
    {
        return successful;
    }

    public boolean isValid()
    {
        return user != null
            && serviceName != null
            && session != null;
    }

    public String getBanner()
    {
        return banner;
    }

    public Throwable getError()
    {
        return error;
    }

    /**
     * Subclasses implement this through their copy constructors, which give a new object with the
     * same user, service and session.
     */
    public abstract Object clone();

    /**
     * Fails through Checks.checkState when any of user, service name or session is missing.
     */
    protected void assertIsValid()
    {
        Checks.checkState(isValid(), "");
    }

    protected void onStart()
    {
        super.onStart();
        successful = false;
        // Starts as an empty string rather than null so the += in receiveResponse does not begin
        // the text with "null".
        banner = "";
        // These types are registered on the session before execute runs, because receiveResponse
        // and assertSuccess tell replies apart with instanceof on these classes.
        session.registerMessage(SshMsgUserauthFailure.TYPE, SshMsgUserauthFailure.class);
        session.registerMessage(SshMsgUserauthSuccess.TYPE, SshMsgUserauthSuccess.class);
        session.registerMessage(SshMsgUserauthBanner.TYPE, SshMsgUserauthBanner.class);
        // Cleared so a rerun of the same object reports success unless onError records a new
        // failure.
        error = null;
        if (Checks.counter != 0)
        {
            retryCount++;
        }
    }

    protected void onDone()
    {
        super.onDone();
        // True only if onError stored nothing before this runs.
        successful = error == null;
    }

    protected void onError(Throwable throwable)
    {
        error = throwable;
    }

    // Collects banner text and skips banners and null messages until a real response arrives.
    protected Message receiveResponse() throws IOException
    {
        Message resMsg;
        do
        {
            Message message = session.receiveMessage();
            if (message instanceof SshMsgUserauthBanner)
            {
                SshMsgUserauthBanner banner = (SshMsgUserauthBanner) message;
                // Banner texts are joined with no separator, so "Hello" followed by "World" leaves
                // banner as "HelloWorld".
                this.banner += banner.getMessage();
            }
            resMsg = message;
        }
        while (resMsg == null || resMsg instanceof SshMsgUserauthBanner);
        return resMsg;
    }

    /**
     * Returns normally only for a success message; a failure message becomes a
     * RequestFailureException carrying it, and any other message an AuthenticationException.
     */
    protected void assertSuccess(Message message) throws AuthenticationException
    {
        if (message instanceof SshMsgUserauthSuccess)
        {
            return;
        }

        if (message instanceof SshMsgUserauthFailure)
        {
            throw new RequestFailureException((SshMsgUserauthFailure)message);
        }

        // String concatenation uses the message's toString, so the exception text shows whatever
        // arrived unexpectedly.
        throw new AuthenticationException("" + message);
    }

	public static int retryCount = 0;

}
