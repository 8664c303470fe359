/*
 * Extends the shared GUI settings with a provisioning code and an EULA URL, and decides whether an
 * EULA is shown at all. URLs can carry placeholders that are filled from the device language and
 * the provisioning code. The release check compares a SHA-256 digest of a secret with a fixed
 * hexadecimal digest, in constant time.
 */
package cz.dorvezo.cloudsoftphone.content;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.wizard.EulaFragmentBase;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * The GUI settings of the cloud softphone.
 */
public class CloudphoneContext extends SoftphoneGuiContext
{
	/** Meta-data of the application that holds the release secret of a release build. */
	private static final String META_RELEASE_SECRET = "cz.dorvezo.cloudsoftphone.RELEASE_SECRET";

	/** SHA-256 of the release secret; the secret itself is not part of the sources. */
	private static final String RELEASE_SECRET_SHA256 = "c1ebd6ede61a4cfa3983b53fbe1aa727cb5a8fd65ed4da92862a88c48f367cbb";

	/** The provisioning code; one ending in "*" marks a test provisioning. */
	public final Key<String> provCode = new Key<>("provCode", "");

	/** Where the EULA is loaded from; see {@link #replaceUrlParams(String)}. */
	public final Key<String> eulaUrl = new Key<>("eulaUrl", "");

	public CloudphoneContext(@Nullable Xml provisioning)
	{
		super(provisioning);
	}

	@NonNull
	public static CloudphoneContext instance()
	{
		// The cast holds only when a CloudphoneContext was installed as the preferences; otherwise
		// it throws ClassCastException.
		return (CloudphoneContext) Instance.preferences;
	}

	/**
	 * The EULA comes from {@link #eulaUrl}; without one there is nothing to agree to.
	 */
	@Override
	@Nullable
	public EulaFragmentBase createEulaFragment()
	{
		// An empty URL means there is no EULA fragment, and callers get null.
		return TextUtils.isEmpty(eulaUrl.get()) ? null : new CloudEulaFragment();
	}

	/**
	 * Substitutes the parameters of a URL: %lang% with the language of the device and %provCode%
	 * with the provisioning code.
	 */
	@NonNull
	public String replaceUrlParams(@NonNull String url)
	{
		// Every occurrence of each placeholder is replaced, and the values are URI-encoded so they
		// stay valid inside the URL; for example, a language or code "a b" becomes "a%20b".
		return url.replace("%lang%", Uri.encode(Locale.getDefault().getLanguage()))
				.replace("%provCode%", Uri.encode(provCode.get()));
	}

	/**
	 * @return the release secret a release build carries in its manifest meta-data, or null.
	 */
	@Nullable
	public static String getReleaseSecret()
	{
		return Application.instance().getMetaData().getString(META_RELEASE_SECRET);
	}

	/**
	 * @return true if the secret is the release secret; false means a test build.
	 */
	public static boolean releaseSecretMatches(@Nullable String secret)
	{
		// Null and empty secrets are rejected before hashing.
		if (TextUtils.isEmpty(secret))
			return false;
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format(Locale.ROOT, "%02x", b));
			// MessageDigest.isEqual compares in a time that does not depend on where the texts
			// first differ.
			return MessageDigest.isEqual(hex.toString().getBytes(StandardCharsets.US_ASCII),
					RELEASE_SECRET_SHA256.getBytes(StandardCharsets.US_ASCII));
		}
		catch (NoSuchAlgorithmException e)
		{
			// Without SHA-256 no secret can match, so the build counts as a test build.
			return false;
		}
	}
}
