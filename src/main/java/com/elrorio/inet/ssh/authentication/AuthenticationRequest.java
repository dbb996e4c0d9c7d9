package com.elrorio.inet.ssh.authentication;

import com.elrorio.util.task.Task;

/**
 * A user authentication request, run as a task over a transport session.
 */
public interface AuthenticationRequest extends Task {
}
