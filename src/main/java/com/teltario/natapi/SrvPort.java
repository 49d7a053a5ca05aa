/*
 * Holds one local and one remote port as strings, both null until set.
 */
package com.teltario.natapi;

/**
 * One tunnelled service port pair, local port to remote port, read by the native library.
 */
public class SrvPort {
	public String lport;
	public String rport;

	public SrvPort() {
	}
}
