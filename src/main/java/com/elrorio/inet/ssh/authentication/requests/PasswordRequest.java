/*
 * Password authentication in one round trip: the request carries a false flag and the user's
 * password encoded with charsetName, and one reply is read, banners skipped. A server request to
 * change the password is turned into a PasswordExpiredException with the server's prompt. Any
 * other reply goes to the base check, so success returns and a failure or unexpected message
 * throws.
 */
package com.elrorio.inet.ssh.authentication.requests;

import com.elrorio.inet.ssh.authentication.AuthenticationException;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthPasswdChangeReq;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthRequest;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshBoolean;
import com.elrorio.inet.ssh.types.SshString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PasswordRequest
    extends AbstractAuthenticationRequest
{

    public static final String NAME = "";
    private static final String charsetName = "";

    public PasswordRequest()
    {
    }

	public PasswordRequest(PasswordRequest prototype) {
		super(prototype);
	}

	public Object clone() {
		return new PasswordRequest(this);
	}

	protected void onStart() {
		super.onStart();
		session.registerMessage(SshMsgUserauthPasswdChangeReq.TYPE, SshMsgUserauthPasswdChangeReq.class);
	}

	protected void execute() throws Exception {
		Message reqMsg = createRequest();
		session.sendMessage(reqMsg);
		Message resMsg = receiveResponse();
		assertSuccess(resMsg);
	}

	/**
	 * The change request is checked first, since the base check would treat it as unexpected and
	 * throw a plain AuthenticationException without the prompt.
	 */
	protected void assertSuccess(Message message) throws AuthenticationException {
		if (!(message instanceof SshMsgUserauthPasswdChangeReq)) {
			super.assertSuccess(message);
			return;
		} else {
			String prompt = ((SshMsgUserauthPasswdChangeReq) message).getPrompt();
			throw new PasswordExpiredException(prompt);
		}
	}

	private Message createRequest() throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		SshBoolean.FALSE.writeTo(os);
		// getBytes throws UnsupportedEncodingException, an IOException, if charsetName is not a
		// supported charset, and a user without a password fails here with a NullPointerException.
		SshString.writeValue(user.getPassword().getBytes(charsetName), os);
		return new SshMsgUserauthRequest(user.getName(), serviceName, NAME, os.toByteArray());
	}
}
