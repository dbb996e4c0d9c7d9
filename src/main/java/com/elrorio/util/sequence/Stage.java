/*
 * Step over data of type T that reports completion, takes a data message, and can copy itself.
 */
package com.elrorio.util.sequence;

import com.elrorio.util.Action;

public interface Stage<T> extends Action {
	boolean isComplete();
	<S extends Stage<T>> S with(T dataMessage) throws OperationException;
	<S extends Stage<T>> S copy();
}
