/*
 * Marker exception for a blocked user, with no message or fields.
 */
package com.obvafen.client.remoting;

public class UserIsBlockedException extends RuntimeException {

}
