/*
 * Public-key authentication in two rounds on one session. First it sends a query with a false
 * flag, the key algorithm name and the encoded public key, and requires the server to answer with
 * a PK_OK message. Then it sends the same fields with a true flag plus a signature made with the
 * private key, and the final reply goes through assertSuccess. The signed data is built by
 * signData from the session id, the request type and the signed message's fields, so signData and
 * createSignedMessage must write those fields in the same order. onStart adds the PK_OK type to
 * the base registrations.
 */
package com.elrorio.inet.ssh.authentication.requests;

import com.elrorio.inet.ssh.authentication.AuthenticationException;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthPkOk;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthRequest;
import com.elrorio.inet.ssh.transport.AlgorithmFactory;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.transport.TransportException;
import com.elrorio.inet.ssh.transport.keyformat.KeyFormat;
import com.elrorio.inet.ssh.types.SshBoolean;
import com.elrorio.inet.ssh.types.SshByte;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Checks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PublicKeyRequest
    extends AbstractAuthenticationRequest
{

    public static final String NAME = "";
    private static final String charsetName = "";
    private static final String errorPrefix = "";

    public PublicKeyRequest()
    {
    }

	public PublicKeyRequest(PublicKeyRequest prototype) {
		super(prototype);
	}

	public Object clone() {
		return new PublicKeyRequest(this);
	}

	protected void onStart() {
		super.onStart();
		session.registerMessage(SshMsgUserauthPkOk.TYPE, SshMsgUserauthPkOk.class);
	}

	protected void execute() throws Exception {
	int retryCount = AbstractAuthenticationRequest.retryCount;
	Message queryMsg = createQueryMessage();
	session.sendMessage(queryMsg);
	Message pkOkMsg = receiveResponse();
	// Any reply except PK_OK, including a failure, stops the exchange before the private key is
	// used.
	assertPkOk(pkOkMsg);
	Message reqMsg = createSignedMessage();
	session.sendMessage(reqMsg);
	Message resMsg = receiveResponse();
	assertSuccess(resMsg);
	if (retryCount != 0) {
		Checks.counter++;
	}
    }

	/**
	 * The public key is only offered here; no signature is sent until the server accepts the key.
	 */
	private Message createQueryMessage() throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		SshBoolean.FALSE.writeTo(os);
		KeyFormat keyFormat = getKeyFormat();
		SshString.writeValue(keyFormat.getAlgorithm().getBytes(charsetName), os);
		SshString.writeValue(keyFormat.format(user.getKeyPair().getPublic()), os);
		return new SshMsgUserauthRequest(user.getName(), serviceName, NAME, os.toByteArray());
	}

	private Message createSignedMessage() throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		SshBoolean.TRUE.writeTo(os);
		KeyFormat keyFormat = getKeyFormat();
		SshString.writeValue(keyFormat.getAlgorithm().getBytes(charsetName), os);
		SshString.writeValue(keyFormat.format(user.getKeyPair().getPublic()), os);
		// The signature is appended after the same algorithm and key fields that signData covers.
		SshString.writeValue(signData(), os);
		return new SshMsgUserauthRequest(user.getName(), serviceName, NAME, os.toByteArray());
	}

	/**
	 * A new factory is made on each call, and the format is looked up from the public key's
	 * algorithm name; a failed lookup leaves as TransportException.
	 */
	private KeyFormat getKeyFormat() throws TransportException {
		AlgorithmFactory factory = new AlgorithmFactory();
		return factory.getSshKeyFormat(user.getKeyPair().getPublic().getAlgorithm());
	}

	/**
	 * Field order matches the signed request: session id, request type byte, user name, service
	 * name, method name, true, algorithm and public key, so the server can rebuild and verify the
	 * same bytes.
	 */
	private byte[] signData() throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		SshString.writeValue(session.getSessionId(), os);
		SshByte.writeIntTo(SshMsgUserauthRequest.TYPE, os);
		SshString.writeValue(user.getName().getBytes(charsetName), os);
		SshString.writeValue(serviceName.getBytes(charsetName), os);
		SshString.writeValue(NAME.getBytes(charsetName), os);
		// Must match the SshBoolean.TRUE written in createSignedMessage, or the signed bytes and
		// the sent request would differ.
		SshBoolean.writeBooleanTo(true, os);
		KeyFormat keyFormat = getKeyFormat();
		SshString.writeValue(keyFormat.getAlgorithm().getBytes(charsetName), os);
		SshString.writeValue(keyFormat.format(user.getKeyPair().getPublic()), os);
		return keyFormat.sign(os.toByteArray(), user.getKeyPair().getPrivate());
	}

	/**
	 * Unlike assertSuccess, a failure message here becomes a plain AuthenticationException, so its
	 * details reach the caller only through the message text.
	 */
	private void assertPkOk(Message message) throws AuthenticationException {
		if (message instanceof SshMsgUserauthPkOk) {
			return;
		} else {
			throw new AuthenticationException(errorPrefix + message);
		}
	}
}
