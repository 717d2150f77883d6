/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only the members that the
 * app calls. The device's Facebook account comes from the system properties facebook.id,
 * facebook.name and facebook.email; with no facebook.id, opening a session fails.
 */
package com.facebook;

/** The reply of a Graph request; the stand-in's carries nothing beyond the user handed beside it. */
public class Response {
}
