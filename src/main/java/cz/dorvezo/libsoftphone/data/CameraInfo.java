/*
 * The positions a camera can face during a video call.
 */
package cz.dorvezo.libsoftphone.data;

/**
 * Camera facts for video calls.
 */
public class CameraInfo {
	public enum Position {
		Front, Back
	}
}
