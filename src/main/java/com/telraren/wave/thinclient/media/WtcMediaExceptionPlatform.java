/*
 * Checked exception declared by the speaker's open and write; it adds no members.
 */
package com.telraren.wave.thinclient.media;

@SuppressWarnings("JavadocReference")
public class WtcMediaExceptionPlatform extends Exception {
}
