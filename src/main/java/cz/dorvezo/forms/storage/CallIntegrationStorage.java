/*
 * A PreferencesStorage fixed to the softphone GUI context, which is fetched once when the storage
 * is built.
 */
package cz.dorvezo.forms.storage;

import cz.dorvezo.softphone.content.SoftphoneGuiContext;

/**
 * The storage of the call integration form: the keys of the softphone GUI context, where
 * callIntegrationMode lives. It needs the started application.
 */
public class CallIntegrationStorage extends PreferencesStorage {

	public CallIntegrationStorage() {
		super(SoftphoneGuiContext.instance());
	}
}
