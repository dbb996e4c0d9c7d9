package com.elrorio.inet.telnet;

import java.io.IOException;
import java.io.InputStream;

public class Telnet$TelnetReader implements Runnable {
   final Telnet telnet;
   private static final String[] charsetNames;


   private Telnet$ByteDecoder decoder = null;
   InputStream stream = null;

   public Telnet$TelnetReader(Telnet telnet, InputStream stream) {
      this.telnet = telnet;
      this.decoder = null;
      this.stream = null;
      this.stream = stream;
      String characterSet;
      if((characterSet = telnet.getCharacterSet()) == null) {
         this.decoder = new Telnet$DefaultDecoder(telnet);
         return;
      }

      characterSet = characterSet.trim().toLowerCase();
      if(characterSet.equals(charsetNames[1]) || characterSet.equals(charsetNames[0])) {
         this.decoder = new Telnet$UTF8Decoder(telnet);
         return;
      }

      if(characterSet.equals(charsetNames[2])) {
         this.decoder = new Telnet$EUCKoreanDecoder(telnet);
         return;
      }

      this.decoder = new Telnet$DefaultDecoder(telnet);
   }

   public void run() {
      byte[] buffer = new byte[1];

      try {
         int count;
         while((count = this.stream.read(buffer)) != -1 && count != 0) {
            telnet.fireDataReceived(this.decoder.getDecodedString(buffer, this.stream));
         }
      } catch (IOException e) {
         telnet.disconnect();
         return;
      } catch (Throwable e) {
         telnet.disconnect();
         throw e;
      }

      telnet.disconnect();
   }

   static {
      String[] names = new String[3];
      char[] chars = "".toCharArray();

      for(int index = 0; index < chars.length; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 105;
            break;
         case 1:
            key = 13;
            break;
         case 2:
            key = 7;
            break;
         case 3:
            key = 10;
            break;
         default:
            key = 6;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      names[0] = (new String(chars)).intern();
      char[] secondChars = "".toCharArray();

      for(int index = 0; index < secondChars.length; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 105;
            break;
         case 1:
            key = 13;
            break;
         case 2:
            key = 7;
            break;
         case 3:
            key = 10;
            break;
         default:
            key = 6;
         }

         secondChars[index] = (char)(secondChars[index] ^ key);
      }

      names[1] = (new String(secondChars)).intern();
      char[] thirdChars = "".toCharArray();

      for(int index = 0; index < thirdChars.length; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 105;
            break;
         case 1:
            key = 13;
            break;
         case 2:
            key = 7;
            break;
         case 3:
            key = 10;
            break;
         default:
            key = 6;
         }

         thirdChars[index] = (char)(thirdChars[index] ^ key);
      }

      names[2] = (new String(thirdChars)).intern();
      charsetNames = names;
   }
}
