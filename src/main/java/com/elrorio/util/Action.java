/*
 * Callback with no arguments or result, run through execute.
 */
package com.elrorio.util;

public interface Action
{
    void execute();
}
