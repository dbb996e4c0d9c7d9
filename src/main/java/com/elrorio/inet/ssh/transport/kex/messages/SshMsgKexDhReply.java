/*
 * Models the SSH key exchange reply with message type 31, which holds the server host key blob,
 * the server's Diffie-Hellman value f and the signature blob. readFrom and writeTo handle the
 * three fields in the same order: host key string, f as an mpint, then signature string. readFrom
 * covers only the body that follows what super.writeTo emits.
 */
package com.elrorio.inet.ssh.transport.kex.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshMpint;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class SshMsgKexDhReply
  extends Message
{
  public static final int TYPE = 31;

  /**
   * Fields are read one after another, so an exception from any field read leaves no message
   * built.
   */
  public static SshMsgKexDhReply readFrom( InputStream in )
    throws IOException
  {
    Checks.requireNonNull( in );
    byte[] serverHostKey = SshString.readValue( in );
    BigInteger f = SshMpint.readBigIntegerFrom( in );
    byte[] signature = SshString.readValue( in );
    return new SshMsgKexDhReply( serverHostKey, f, signature );
  }

  /**
   * The arrays are stored as passed in, and the getters return these same arrays, so a caller's
   * changes show in this message and in what writeTo emits.
   */
  private final byte[] serverHostKey;
  private final BigInteger dhResponse;
  private final byte[] signature;

  public SshMsgKexDhReply( byte[] serverHostKey,
                           BigInteger dhResponse,
                           byte[] signature )
  {
    super( TYPE );
    int count = counter;
    Checks.requireNonNull( serverHostKey );
    Checks.requireNonNull( dhResponse );
    Checks.requireNonNull( signature );
    this.serverHostKey = serverHostKey;
    this.dhResponse = dhResponse;
    this.signature = signature;
    if( count != 0 ) {
      Checks.state++;
    }
  }

  public byte[] getServerHostKey()
  {
    return serverHostKey;
  }

  public BigInteger getF()
  {
    return dhResponse;
  }

  public byte[] getSignature()
  {
    return signature;
  }

  @Override
  public void writeTo( OutputStream out )
    throws IOException
  {
    super.writeTo( out );
    SshString.writeValue( serverHostKey, out );
    SshMpint.writeBigIntegerTo( dhResponse, out );
    SshString.writeValue( signature, out );
  }

  @Override
  public String toString()
  {
    int count = counter;
    // Joins the second decoded string, then the first, then f in decimal.
    String result = new StringBuffer().append(strings[1]).append(strings[0]).append(this.dhResponse).toString();
    if( Checks.state != 0 ) {
      count++;
      counter = count;
    }
    return result;
  }

  private static final String[] strings;
  public static int counter;

  static
  {
    // Both labels are decoded once at class load, before any toString call can read them.
    String[] decoded = new String[2];
    decoded[0] = decode( "" );
    decoded[1] = decode( "" );
    strings = decoded;
  }

  // Decodes an XOR-obscured string literal.
  private static String decode( String encoded )
  {
    char[] chars = encoded.toCharArray();
    for( int n = 0; n < chars.length; n++ ) {
      int key;
      switch( n % 5 ) {
        case 0:
          key = 25;
          break;
        case 1:
          key = 35;
          break;
        case 2:
          key = 47;
          break;
        case 3:
          key = 22;
          break;
        default:
          key = 114;
          break;
      }
      chars[n] = (char) ( chars[n] ^ key );
    }
    return new String( chars ).intern();
  }
}
