package com.elrorio.inet.telnet;

import java.io.InputStream;

public class Telnet$UTF8Decoder extends Telnet$ByteDecoder {
   final Telnet telnet;
   private static final String charsetName;


   public Telnet$UTF8Decoder(Telnet telnet) {
      super(telnet);
      this.telnet = telnet;
   }

   @Override
   public String getDecodedString(byte[] data, InputStream stream) {
      String result;
      try {
         byte[] fullBytes = null;
         // the lead byte tells how many continuation bytes follow
         if((data[0] & 240) == 240) {
            fullBytes = this.getBytes(3, stream);
         } else if((data[0] & 224) == 224) {
            fullBytes = this.getBytes(2, stream);
         } else if((data[0] & 192) == 192) {
            fullBytes = this.getBytes(1, stream);
         }

         if(fullBytes == null) {
            return new String(data, charsetName);
         }

         fullBytes[0] = data[0];
         result = new String(fullBytes, charsetName);
      } catch (Exception e) {
         result = new String(data);
      }

      return result;
   }

   static {
      char[] chars = "".toCharArray();

      for(int index = 0; index < chars.length; ++index) {
         int key;
         switch(index % 5) {
            case 0:
               key = 20;
               break;
            case 1:
               key = 127;
               break;
            case 2:
               key = 53;
               break;
            case 3:
               key = 59;
               break;
            default:
               key = 81;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      charsetName = (new String(chars)).intern();
   }
}
