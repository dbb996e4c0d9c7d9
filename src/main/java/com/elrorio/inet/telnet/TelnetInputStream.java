/*
 * Decodes a Telnet byte stream: tread drops a NUL that follows a carriage return, and read turns a
 * doubled 255 into one data byte while passing the byte after a single 255 to telnet.commandRead.
 * The array reads, readLine and readBlock all pull bytes through read, so commands are handled
 * wherever data is consumed. skip, mark, reset and available act on the raw buffered bytes.
 */
package com.elrorio.inet.telnet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TelnetInputStream extends InputStream {
   /**
    * Message of the IOException thrown by readLine and readBlock at end of stream. The static
    * block builds it by XORing each character of a literal with a key that cycles through five
    * values.
    */
   private static final String errorMessage;
   BufferedInputStream buffered = null;
   /**
    * Last byte returned by tread, kept across calls so a NUL is still dropped when its CR came in
    * an earlier call.
    */
   int previous = -1;
   Telnet telnet = null;

   static {
      char[] chars = "".toCharArray();

      for(int index = 0; index < chars.length; ++index) {
         int key;
         switch(index % 5) {
            case 0:
               key = 41;
               break;
            case 1:
               key = 91;
               break;
            case 2:
               key = 4;
               break;
            case 3:
               key = 98;
               break;
            default:
               key = 20;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      errorMessage = (new String(chars)).intern();
   }

   public TelnetInputStream(Telnet telnet, InputStream stream) {
      this.telnet = telnet;
      this.buffered = new BufferedInputStream(stream);
   }

   /**
    * Reading from this shared buffer bypasses command and NUL handling and moves the same position
    * this stream reads from.
    */
   public InputStream getStream() {
      return this.buffered;
   }

   @Override
   public int read() throws IOException {
      int value;
      // 255 (IAC) starts a command; a doubled 255 is a literal data byte
      if((value = this.tread()) == Telnet.IAC) {
         int next = buffered.read();
         if(next == Telnet.IAC) {
            return Telnet.IAC;
         }

         // The command byte comes straight from buffered, not through tread, so previous is not
         // updated; the recursive call then returns the next data byte.
         telnet.commandRead(next);
         return this.read();
      }

      return value;
   }

   public int tread() throws IOException {
      int value = buffered.read();

      // a NUL following a carriage return is dropped
      while(this.previous == 13) {
         if(value != 0) {
            break;
         }

         this.previous = value;
         value = buffered.read();
      }

      this.previous = value;
      return value;
   }

   @Override
   public int read(byte[] data) throws IOException {
      return this.read(data, 0, data.length);
   }

   @Override
   public int read(byte[] data, int offset, int length) throws IOException {
      int position = offset;

      while(position < offset + length) {
         int value;
         if((value = this.read()) == -1) {
            // A partial fill reports the bytes stored; -1 only when nothing was read.
            return position == offset ? -1 : position - offset;
         }

         data[position] = (byte)value;
         ++position;
      }

      return length;
   }

   @Override
   public boolean markSupported() {
      return buffered.markSupported();
   }

   @Override
   public synchronized long skip(long count) throws IOException {
      return buffered.skip(count);
   }

   @Override
   public synchronized void mark(int readLimit) {
      buffered.mark(readLimit);
   }

   @Override
   public int available() throws IOException {
      return buffered.available();
   }

   public void flush() throws IOException {
      // Reads rather than skips so commands in discarded data still reach telnet.
      while(this.available() > 0) {
         this.read();
      }
   }

   @Override
   public synchronized void reset() throws IOException {
      buffered.reset();
   }

   public String readLine(String[] terminators) throws IOException {
      StringBuffer buffer = new StringBuffer();
      // number of characters of each terminator seen so far
      int[] matched = new int[terminators.length];

      for(int index = 0; index < matched.length; ++index) {
         matched[index] = 0;
      }

      while(true) {
         for(int index = 0; index < matched.length; ++index) {
            // Checked before each read, so an empty terminator string returns an empty string at
            // once.
            if(matched[index] == terminators[index].length()) {
               return buffer.toString();
            }
         }

         int value = this.read();
         if(value == -1) {
            throw new IOException(errorMessage);
         }

         char ch = (char)value;

         for(int index = 0; index < matched.length; ++index) {
            if(ch == terminators[index].charAt(matched[index])) {
               ++matched[index];
            } else {
               // With terminator "ab" and input "aab", matched goes 1, 1, 2, so the match restarts
               // at 1 when the byte begins the terminator.
               matched[index] = ch == terminators[index].charAt(0) ? 1 : 0;
            }
         }

         // line breaks are left out of the returned text
         if(ch != 10 && ch != 13) {
            buffer.append(ch);
         }
      }
   }

   public String readBlock(String[] terminators) throws IOException {
      StringBuffer buffer = new StringBuffer();
      // number of characters of each terminator seen so far
      int[] matched = new int[terminators.length];

      for(int index = 0; index < matched.length; ++index) {
         matched[index] = 0;
      }

      while(true) {
         for(int index = 0; index < matched.length; ++index) {
            if(matched[index] == terminators[index].length()) {
               return buffer.toString();
            }
         }

         // stop once no more data is waiting
         if(this.available() < 1) {
            return buffer.toString();
         }

         int value = this.read();
         if(value == -1) {
            throw new IOException(errorMessage);
         }

         char ch = (char)value;

         for(int index = 0; index < matched.length; ++index) {
            if(ch == terminators[index].charAt(matched[index])) {
               ++matched[index];
            } else {
               matched[index] = ch == terminators[index].charAt(0) ? 1 : 0;
            }
         }

         // Unlike readLine, line breaks are kept, along with the terminator.
         buffer.append(ch);
      }
   }
}
