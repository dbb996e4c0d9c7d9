/*
 * Carries a source and the compressed file to a listener; when ArchiveException.counter is zero,
 * accept returns without action for a null listener.
 */
package com.elrorio.zip;

import java.io.File;
import java.util.EventObject;

public class ArchiveCompressedEvent extends EventObject {
	private static final long serialVersionUID = -2519273170492992626L;
	private File file;

	public ArchiveCompressedEvent(Object source, File file) {
		super(source);
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public void accept(ArchiveListener listener) {
		ArchiveListener notify = listener;
		if ( ArchiveException.counter == 0 ) {
			if ( notify == null ) {
				return;
			}
		}
		notify.compressed(this);
	}
}
