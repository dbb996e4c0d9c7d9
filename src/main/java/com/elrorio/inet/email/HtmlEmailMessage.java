/*
 * Builds a multipart message with a plain-text body, an HTML body and embedded resources keyed by
 * content id. Setters and embed only record values; the first getMessage puts the text and HTML
 * parts into a container message, reads each embedded URL or File fully into a part added directly
 * to this message, then adds the container. buildPending makes that build run once, so changes
 * after a successful build don't reach the output. Header names and content types come from the
 * static strings table.
 */
package com.elrorio.inet.email;

import com.elrorio.inet.mime.Attachment;
import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.mime.MimeHeader;
import com.elrorio.inet.mime.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.activation.MimetypesFileTypeMap;

public class HtmlEmailMessage extends EmailMessage {
    
    /**
     * Content id to URL or File; embedding the same id again replaces the earlier resource.
     */
    private Hashtable embedded = new Hashtable();

	private String textBody = "";
	private String htmlBody = "";
	private boolean buildPending = true;
	private static final String[] strings;

	public HtmlEmailMessage() throws MimeException {}

	@Override
	public void addAttachment(Attachment attachment) throws MimeException {
		super.addAttachment(attachment, false);
	}

	public void setTextBody(String textBody) {
	  this.textBody = textBody;
	}

	public void setHtmlBody(String htmlBody) {
	  this.htmlBody = htmlBody;
	}

	public void setHtmlBody(File htmlFile) throws IOException {
		byte[] htmlBytes = readFile(htmlFile);
		// The bytes are decoded with the platform default charset.
		this.htmlBody = new String(htmlBytes);
	}

	public void setTextBody(File textFile) throws IOException {
		byte[] textBytes = readFile(textFile);
		this.textBody = new String(textBytes);
	}

	public void embed(URL url, String contentId) {
		embedded.put(contentId, url);
	}

	/**
	 * The file is only opened during the first getMessage, so it must still be readable then.
	 */
	public void embed(File file, String contentId) {
		embedded.put(contentId, file);
	}

	@Override
	public byte[] getMessage() throws MimeException {
		// Stays true if a build throws, so the next call builds again.
		if(buildPending) {
			MimeMessage message = new MimeMessage();
			message.setContentType(strings[6]);
			MimeMessage part = null;

			try {
				part = new MimeMessage();
				// A failure building the text or HTML part is printed and that part is skipped;
				// the build goes on.
				part.setContentType(strings[2]);
				part.addHeader(new MimeHeader(strings[5], strings[3]));
				part.setBody(textBody);
				message.addPart(part);
			} catch(Exception e) { System.out.println(e); }

			try {
				part = new MimeMessage();
				part.setContentType(strings[4]);
				part.addHeader(new MimeHeader(strings[5], strings[3]));
				part.setBody(htmlBody);
				message.addPart(part);
			} catch(Exception e) { System.out.println(e); }

			try {
				// Hashtable key order is unspecified, so embedded parts may be added in any order.
				for(Enumeration elements = embedded.keys(); elements.hasMoreElements();) {
					String key = (String)elements.nextElement();
					String contentType = "";
					InputStream in = null;
					int i = 0;
					ByteArrayOutputStream bos = new ByteArrayOutputStream();

					// A URL takes its content type from the connection; a File takes it from its
					// file name.
					if(embedded.get(key) instanceof URL) {
						URLConnection connection = ((URL)(embedded.get(key))).openConnection();
						contentType = connection.getContentType();
						in = connection.getInputStream();
					} else {
						File f = (File)(embedded.get(key));
						in = new FileInputStream(f);
						MimetypesFileTypeMap mtmap = new MimetypesFileTypeMap();
						contentType = mtmap.getContentType(f.getName());
					}

					// Copies byte by byte into memory, so each resource is held whole before
					// becoming a part body.
					while((i = in.read()) != -1) {
						bos.write(i);
					}
					in.close();

					part = new MimeMessage();
					// A null content type falls back to table entry 1.
					part.setContentType((contentType == null) ? strings[1] : contentType);
					// The content id becomes the value of the header named by entry 0.
					part.addHeader(strings[0], "" + key + "");
					part.addHeader(new MimeHeader(strings[5], strings[3]));
					part.setBody(bos.toByteArray());
					super.addPart(part);
				}
			} catch(Exception ex) {
				// Any embedded-resource failure, such as an unreadable file or URL, ends the build
				// as a MimeException carrying the cause.
				throw new MimeException(ex.toString(), ex);
			}

			// The container is added after the embedded parts, so it comes last among the parts
			// this build adds.
			super.addPart(message);
			buildPending = false;
		}
		// Every call, built now or earlier, returns the superclass encoding.
		return super.getMessage();
	}

	/**
	 * Reads the whole file into memory; finally closes the stream on failure too, and the null
	 * check covers a constructor that threw.
	 */
	private byte[] readFile(File file) throws IOException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int i = 0;

			while((i = fis.read()) != -1) {
				bos.write(i);
			}
			return bos.toByteArray();
		} finally {
			if (fis != null) {
				fis.close();
			}
		 }
	}
	
	// Decodes the string table
	static {
		// Each of the seven entries runs the same XOR loop over a literal with a five-character
		// repeating key before being interned.
		String[] s = new String[7];
		char chars[] = "".toCharArray();
		for (int i = 0, j = (chars = chars).length; j > i; i++) {
			chars[i] ^= "&@$T4".charAt(i % 5);
		}

		s[0] = (new String(chars)).intern();
		chars = "".toCharArray();
		for (int i = 0, j = (chars = chars).length; j > i; i++) {
			chars[i] ^= "&@$T4".charAt(i % 5);
		}

		s[1] = (new String(chars)).intern();
		chars = "".toCharArray();
		for (int i = 0, j = (chars = chars).length; j > i; i++) {
			chars[i] ^= "&@$T4".charAt(i % 5);
		}

		s[2] = (new String(chars)).intern();
		chars = "".toCharArray();
		for (int i = 0, j = (chars = chars).length; j > i; i++) {
			chars[i] ^= "&@$T4".charAt(i % 5);
		}

		s[3] = (new String(chars)).intern();
		chars = "".toCharArray();
		for (int i = 0, j = (chars = chars).length; j > i; i++) {
			chars[i] ^= "&@$T4".charAt(i % 5);
		}

		s[4] = (new String(chars)).intern();
		chars = "".toCharArray();
		for (int i = 0, j = (chars = chars).length; j > i; i++) {
			chars[i] ^= "&@$T4".charAt(i % 5);
		}

		s[5] = (new String(chars)).intern();
		chars = "".toCharArray();
		for (int i = 0, j = (chars = chars).length; j > i; i++) {
			chars[i] ^= "&@$T4".charAt(i % 5);
		}

		s[6] = (new String(chars)).intern();
		strings = s;
	}
}
