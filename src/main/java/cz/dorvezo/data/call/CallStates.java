/*
 * Plain holder of public boolean flags, one for each call control or action, all false on
 * construction and read or set directly by other code.
 */
package cz.dorvezo.data.call;

public class CallStates
{
	public boolean answer;
	public boolean answer_video;
	public boolean reject;
	public boolean ignore;

	public boolean hangup;

	public boolean hold;
	public boolean retry;

	public boolean keypad;
	public boolean mute;
	public boolean conference;

	public boolean main;
	public boolean record;
	public boolean close;
	public boolean transfer;
	public boolean attTransfer;
	public boolean forward;

	public boolean speaker;
	public boolean volume;

	public boolean video;
	public boolean switchButton;
	public boolean keypadButton;
	public boolean commands;
}
