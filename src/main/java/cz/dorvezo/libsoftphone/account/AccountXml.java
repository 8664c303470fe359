/*
 * Wraps one account element and answers each setting with the text of the child element of that
 * name; getXml hands out that same element.
 */
package cz.dorvezo.libsoftphone.account;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Xml;

/**
 * One account of the provisioning XML, the {@code <account>} element. Values are the texts of
 * its child elements; "1" means on.
 */
public class AccountXml {
	@NonNull
	private final Xml mXml;

	public AccountXml(@NonNull Xml xml) {
		mXml = xml;
	}

	@Nullable
	public String getString(@NonNull String key) {
		return mXml.getChildValue(key);
	}

	@NonNull
	public Xml getXml() {
		return mXml;
	}
}
