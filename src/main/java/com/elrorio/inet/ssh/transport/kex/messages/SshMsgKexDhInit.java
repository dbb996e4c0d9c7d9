/*
 * Models the SSH key exchange message that carries the client's Diffie-Hellman public value e,
 * with message type 30. readFrom reads only the mpint body, so the caller must already have
 * consumed whatever super.writeTo puts before it. writeTo emits that superclass part first and
 * then e, which keeps the two methods in step.
 */
package com.elrorio.inet.ssh.transport.kex.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshMpint;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class SshMsgKexDhInit
  extends Message
{
  public static final int TYPE = 30;

  /**
   * Builds the message from the stream's next mpint and does no range check on e.
   */
  public static SshMsgKexDhInit readFrom( InputStream in )
    throws IOException
  {
    Checks.requireNonNull( in );
    BigInteger e = SshMpint.readBigIntegerFrom( in );
    return new SshMsgKexDhInit( e );
  }

  private final BigInteger publicValue;

  public SshMsgKexDhInit( BigInteger publicValue )
  {
    super( TYPE );
    Checks.requireNonNull( publicValue );
    this.publicValue = publicValue;
  }

  public BigInteger getE()
  {
    return publicValue;
  }

  @Override
  public void writeTo( OutputStream out )
    throws IOException
  {
    super.writeTo( out );
    SshMpint.writeBigIntegerTo( publicValue, out );
  }

  @Override
  public String toString()
  {
    // Prints the decoded label followed by e in decimal.
    return label + publicValue;
  }

  private static final String label;

  static
  {
    label = decode( "" );
  }

  // Decodes an XOR-obscured string literal.
  private static String decode( String encoded )
  {
    // Each char is XORed with a key picked by its index mod 5, so the sixth char reuses the first
    // key. intern then returns the canonical String instance.
    char[] chars = encoded.toCharArray();
    for( int n = 0; n < chars.length; n++ ) {
      int key;
      switch( n % 5 ) {
        case 0:
          key = 38;
          break;
        case 1:
          key = 13;
          break;
        case 2:
          key = 111;
          break;
        case 3:
          key = 39;
          break;
        default:
          key = 30;
          break;
      }
      chars[n] = (char) ( chars[n] ^ key );
    }
    return new String( chars ).intern();
  }
}
