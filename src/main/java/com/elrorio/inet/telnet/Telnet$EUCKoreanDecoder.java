package com.elrorio.inet.telnet;

import java.io.InputStream;

public class Telnet$EUCKoreanDecoder extends Telnet$ByteDecoder {
   final Telnet telnet;
   private static final String charsetName;


   public Telnet$EUCKoreanDecoder(Telnet telnet) {
      super(telnet);
      this.telnet = telnet;
   }

   @Override
   public String getDecodedString(byte[] data, InputStream stream) {
      String result;
      try {
         byte[] fullBytes = null;
         int lead = data[0] & 255;
         // a lead byte in 0xA1..0xFE is followed by one more byte
         if(lead >= 161 && lead <= 254) {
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
               key = 73;
               break;
            case 1:
               key = 39;
               break;
            case 2:
               key = 121;
               break;
            case 3:
               key = 69;
               break;
            default:
               key = 39;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      charsetName = (new String(chars)).intern();
   }
}
