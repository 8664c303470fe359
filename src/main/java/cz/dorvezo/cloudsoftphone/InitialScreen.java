/*
 * Keeps the element tree of the first screen description, given when constructed.
 */
package cz.dorvezo.cloudsoftphone;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Xml;

/**
 * The first screen description, read from the asset "initialScreen.xml".
 */
public class InitialScreen
{
	private final Xml mXml;

	public InitialScreen(@NonNull Xml xml)
	{
		mXml = xml;
	}
}
