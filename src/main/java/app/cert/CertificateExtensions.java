/*
 * Wraps each extension of an X509Extension object in an Extension subclass chosen by OID, mostly
 * to render it as readable text. The static block at the end fills a registry from OIDs, including
 * parent arcs, to classes. Extension.create walks from the full OID up to the nearest registered
 * arc, instantiates that class reflectively and calls populate. Some subclasses decode the parsed
 * value eagerly in populate; others decode lazily in iterator, getExtensions or toString. Display
 * text comes from Messages, keyed by OID or by keys such as "KeyUsage.<n>", and falls back to the
 * raw OID or key when no message exists.
 */
package app.cert;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Extension;
import java.text.MessageFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.asn1.x509.qualified.RFC3739QCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.SemanticsInformation;

public class CertificateExtensions
{
	/**
	 * Base type for every wrapped extension, and the class used when no registered class matches
	 * an OID. Without an override it prints as an ASN.1 dump; subclasses override populate to
	 * decode early, or toString to render the value.
	 */
	public static class Extension
	{
		protected String oid;
		private boolean critical;
		/**
		 * Holds the primitive handed to create, which both callers here obtain from
		 * CertificateUtil.parseAsn1. Subclasses convert it with getInstance or a cast, so a value
		 * of an unexpected ASN.1 type fails at that point.
		 */
		protected ASN1Primitive value;

		// Instantiates the class registered for the OID, falling back to the closest registered parent OID
		static Extension create(String oid, boolean critical, ASN1Primitive value)
		{
			Extension result = null;
			String currentOid = oid;

			for (;;)
			{
				Class<? extends Extension> extensionClass = (Class<? extends Extension>)oidClassMap.get(currentOid);

				if (extensionClass != null)
				{
					try
					{
						result = extensionClass.newInstance();
					}
					catch (Exception _e)
					{
						// A failed instantiation only leaves result null, so the loop goes on to
						// the parent arc instead of aborting.
						_e.printStackTrace(System.out);
					}
				}
				int idx = currentOid.lastIndexOf('.');

				// The loop ends on the first successful instance, or when no further dot is left
				// to cut.
				if ((result != null) || (idx <= 0)) break;
				currentOid = currentOid.substring(0, idx);
			}

			// No class is registered on any prefix, so the plain base type shows the value as an
			// ASN.1 dump.
			if (result == null)
			{
				result = new Extension();
			}
			// populate gets the full original OID, not the matched prefix. A class registered on a
			// parent arc, such as NetscapeCertType, can therefore tell its child OIDs apart.
			result.populate(oid, critical, value);
			return result;
		}

		void populate(String oid, boolean critical, ASN1Primitive value)
		{
			this.oid = oid;
			this.critical = critical;
			this.value = value;
		}

		/**
		 * The message key is the OID itself, and a missing message falls back to showing the
		 * dotted OID.
		 */
		public final String getDisplayName()
		{
			String s = Messages.forClass(CertificateExtensions.class).getString(this.oid);

			return ((s != null) ? s : this.oid);
		}

		public final String getOid()
		{
			return this.oid;
		}

		public final boolean isCritical()
		{
			return this.critical;
		}

		public String toString()
		{
			return ASN1Dump.dumpAsString(this.value);
		}
	}

	/**
	 * Holds the extensions in the order the constructor adds them: every critical extension before
	 * any noncritical one.
	 */
	public List extensions = new ArrayList();
	/**
	 * Keyed by the wrapper class, so extensions sharing a class overwrite each other and only the
	 * last one added stays. Both GeneralNamesValue OIDs share one key this way, as do all plain
	 * Extension instances.
	 */
	private Map extensionsByType = new HashMap();
	private static final Log LOG = Log.forCallingClass();

	/**
	 * Declared above the static block because static initializers run in textual order, and
	 * registerOid needs this map to exist when the block runs.
	 */
	private static Map oidClassMap = new HashMap();

	/**
	 * Decodes every extension of the object at construction time. Any undecodable extension,
	 * critical or not, makes this constructor throw through addExtensions.
	 */
	public CertificateExtensions(X509Extension cert)
	{
		addExtensions(cert, cert.getCriticalExtensionOIDs(), true);
		addExtensions(cert, cert.getNonCriticalExtensionOIDs(), false);
	}

	/**
	 * Builds a wrapper for one OID on demand and returns null when the object has no such
	 * extension.
	 */
	public static Extension getExtension(X509Extension obj, String oid)
	{
		byte[] data = obj.getExtensionValue(oid);

		if (data == null)
		{
			return null;
		}
		// An OID missing from the critical set is treated as noncritical, so a null result here
		// means the extension is only logged when decoding fails.
		boolean critical = obj.getCriticalExtensionOIDs().contains(oid);

		try
		{
			return Extension.create(oid, critical, CertificateUtil.parseAsn1(data));
		}
		catch (Exception e)
		{
			// parseAsn1 may throw an IOException without declaring it
			if (!(e instanceof IOException))
			{
				throw (RuntimeException)e;
			}
			// A critical extension that cannot be decoded is fatal, while a noncritical one is
			// logged and reported as absent with null.
			if (critical)
			{
				throw new RuntimeException(MessageFormat.format("Unable to decode critical extension {0}", new Object[] { oid }), e);
			}

			LOG.severeWith(e, "Unable to decode noncritical extension {0}", new Object[] { oid });
			return null;
		}
	}

	/**
	 * A null OID set adds nothing. Unlike getExtension, any IOException here is wrapped and
	 * rethrown whatever the criticality.
	 */
	private void addExtensions(X509Extension cert, Set oids, boolean critical)
	{
		if (oids != null)
		{
			for (Iterator i = oids.iterator(); i.hasNext();)
			{
				String oid = (String)i.next();
				byte[] data = cert.getExtensionValue(oid);
				Extension e;
				try
				{
					e = Extension.create(oid, critical, CertificateUtil.parseAsn1(data));
				}
				catch (IOException ex)
				{
					throw new RuntimeException(MessageFormat.format("Unable to decode extension {0}", new Object[] { oid }), ex);
				}
				this.extensions.add(e);
				this.extensionsByType.put(e.getClass(), e);
			}
		}
	}

	private static String joinOid(String baseOid, String... childTokens)
	{
		StringBuilder result = new StringBuilder(baseOid);

		for (int i = 1; i < 1 + childTokens.length; ++i)
		{
			result.append(".").append(childTokens[(i - 1)]);
		}
		return result.toString();
	}

	/**
	 * Returns its argument so an OID can be registered and assigned to a constant in one
	 * expression. Registering the same OID again replaces the earlier class.
	 */
	private static String registerOid(String oid, Class<? extends Extension> oidClass)
	{
		oidClassMap.put(oid, oidClass);
		return oid;
	}

	/**
	 * Takes the calendar date in UTC. A time that cannot be parsed is logged as a warning and
	 * gives null.
	 */
	private static LocalDate toLocalDate(ASN1GeneralizedTime dt)
	{
		try
		{
			return dt.getDate().toInstant().atOffset(ZoneOffset.UTC).toLocalDate();
		}
		catch (ParseException e)
		{
			LOG.warningOf(e);
			return null;
		}
	}

	public static final class AuthorityInfoAccess extends CertificateExtensions.Extension implements NamedIterable, KeyUsageSet.KeyUsageExtension
	{
		private List<CertificateExtensions.AuthorityInfoAccess.AccessDescriptionEntry> entries;

		/**
		 * The access descriptions are decoded on the first call, cached in entries and reused by
		 * later iterations.
		 */
		public final Iterator iterator()
		{
			if (this.entries == null)
			{
				AuthorityInformationAccess instance = AuthorityInformationAccess.getInstance(this.value);

				AccessDescription[] descriptions = instance.getAccessDescriptions();
				List list = new ArrayList(descriptions.length);
				for (AccessDescription description : descriptions)
				{
					list.add(new AccessDescriptionEntry(description));
				}

				this.entries = list;
			}
			return this.entries.iterator();
		}

		public static final class AccessDescriptionEntry implements NamedIterable.Named
		{
			private AccessDescription description;

			public AccessDescriptionEntry(AccessDescription description)
			{
				this.description = description;
			}

			/**
			 * Shows the access method through its localized message, or as its dotted OID when no
			 * message exists.
			 */
			public final String getName()
			{
				String id = this.description.getAccessMethod().getId();
				Messages messages = Messages.forClass(CertificateExtensions.class);
				String result = messages.getString(id);

				return ((result != null) ? result : id);
			}

			/**
			 * Prints the method OID, a colon, a line break and then the access location.
			 */
			public final String toString()
			{
				return this.description.getAccessMethod().getId() + ":" + StringUtils.LINE_SEPARATOR + this.description.getAccessLocation();
			}
		}
	}

	public static final class AuthorityKeyIdentifierExtension extends CertificateExtensions.Extension implements KeyPurposes
	{
		private KeyUsageSet.KeyUsageExtension keyIdentifier;
		private GeneralNames authorityCertIssuer;
		private BigInteger authorityCertSerialNumber;

		/**
		 * All three AuthorityKeyIdentifier fields are optional in the encoding; of maps a missing
		 * key identifier to null, and toString tests each field for null.
		 */
		void populate(String oid, boolean critical, ASN1Primitive value)
		{
			super.populate(oid, critical, value);
			AuthorityKeyIdentifier o = AuthorityKeyIdentifier.getInstance(value);
			this.keyIdentifier = CertificateExtensions.KeyIdentifierHolder.of(o.getKeyIdentifier());
			this.authorityCertIssuer = o.getAuthorityCertIssuer();
			this.authorityCertSerialNumber = o.getAuthorityCertSerialNumber();
		}

		public final String toString()
		{
			StringBuilder result = new StringBuilder();

			// Each part after the key identifier is prefixed with a line separator, so without a
			// key identifier the text begins with one.
			if (this.keyIdentifier != null)
			{
				result.append(this.keyIdentifier.toString());
			}
			if (this.authorityCertIssuer != null)
			{
				result.append(StringUtils.LINE_SEPARATOR).append(this.authorityCertIssuer);
			}
			if (this.authorityCertSerialNumber != null)
			{
				result.append(StringUtils.LINE_SEPARATOR).append(this.authorityCertSerialNumber);
			}
			return result.toString();
		}
	}

	static final class CertificatePolicies extends CertificateExtensions.Extension implements ExtensionCollection
	{
		private List policies;

		/**
		 * Decoded on the first call and cached. The value must be an ASN1Sequence of
		 * PolicyInformation, and the cast throws otherwise.
		 */
		public final Collection getExtensions()
		{
			if (this.policies == null)
			{
				List list = new ArrayList();

				Enumeration policyInfos = ((ASN1Sequence)this.value).getObjects();

				while (policyInfos.hasMoreElements())
				{
					PolicyInformation policyInfo = PolicyInformation.getInstance(policyInfos.nextElement());

					PolicyInformationEntry entry = new PolicyInformationEntry();
					entry.policyOid = policyInfo.getPolicyIdentifier().getId();

					ASN1Sequence policyQualifiers = policyInfo.getPolicyQualifiers();

					if (policyQualifiers != null)
					{
						Enumeration e = policyQualifiers.getObjects();

						while (e.hasMoreElements())
						{
							PolicyQualifierInfo qualifier = PolicyQualifierInfo.getInstance(e.nextElement());
							ASN1ObjectIdentifier oid = qualifier.getPolicyQualifierId();

							// Only CPS and user notice qualifiers are read; any other qualifier
							// type is skipped. If a policy has several CPS qualifiers, the last
							// valid one wins.
							if (oid.equals(PolicyQualifierId.id_qt_cps))
							{
								try
								{
									entry.cpsUri = new URI(DERIA5String.getInstance(qualifier.getQualifier()).getString());
								}
								catch (URISyntaxException uriException)
								{
									// A malformed CPS string is logged and leaves cpsUri null, so
									// one bad qualifier does not stop the whole policy list.
									CertificateExtensions.LOG.warningOf(uriException);
								}
							}
							else if (oid.equals(PolicyQualifierId.id_qt_unotice))
							{
								ASN1Sequence noticeSequence = ASN1Sequence.getInstance(qualifier.getQualifier());

								// An empty notice sequence is skipped, and a notice without
								// explicit text leaves unoticeText null.
								if (noticeSequence.size() != 0)
								{
									UserNotice notice = UserNotice.getInstance(noticeSequence);

									if (notice.getExplicitText() != null)
									{
										entry.unoticeText = notice.getExplicitText().getString();
									}
								}
							}
						}
					}
					// Every policy gets an entry, even one with no qualifiers; such an entry
					// carries only its OID.
					list.add(entry);
				}
				this.policies = list;
			}
			return this.policies;
		}

		public static final class PolicyInformationEntry implements ExtensionCollection.PolicyInfo, NamedIterable.Named
		{
			URI cpsUri;
			String policyOid;
			String unoticeText;

			public final String getId()
			{
				return this.policyOid;
			}

			public final URI getUri()
			{
				return this.cpsUri;
			}

			public final String getLanguage()
			{
				return this.unoticeText;
			}

			public final String getName()
			{
				return this.policyOid;
			}

			/**
			 * Joins the CPS URI and the notice text with a line break. With neither present it
			 * returns an empty string.
			 */
			public final String toString()
			{
				StringBuilder info = new StringBuilder();

				if (this.cpsUri != null)
				{
					info.append(this.cpsUri);
				}
				if (this.unoticeText != null)
				{
					if (info.length() > 0)
					{
						info.append(StringUtils.LINE_SEPARATOR);
					}
					info.append(this.unoticeText);
				}
				return info.toString();
			}
		}
	}

	public static final class CrlDistributionPoints extends CertificateExtensions.Extension implements KeyPurposes
	{
		private CRLDistPoint points;

		public final String toString()
		{
			return this.points.toString();
		}

		/**
		 * Parses the distribution points eagerly, so a malformed value throws during create rather
		 * than later in toString.
		 */
		void populate(String oid, boolean critical, ASN1Primitive value)
		{
			super.populate(oid, critical, value);
			this.points = CRLDistPoint.getInstance(value);
		}
	}

	static final class CrlNumberExtension extends CertificateExtensions.Extension implements KeyUsageSet.KeyUsageExtension {}

	static final class CrlReasonExtension extends CertificateExtensions.Extension implements ConfigurableExtension {}

	static final class DeltaCrlIndicator extends CertificateExtensions.Extension implements KeyUsageSet.KeyUsageExtension {}

	public static final class ExtendedKeyUsageExtension extends CertificateExtensions.Extension implements KeyPurposes
	{
		private Set purposes;

		/**
		 * Each usage OID becomes a KeyPurposes.KeyPurpose through of, and duplicates collapse in
		 * the set. The set is then wrapped so callers cannot change it.
		 */
		void populate(String oid, boolean critical, ASN1Primitive value)
		{
			super.populate(oid, critical, value);
			ExtendedKeyUsage o = ExtendedKeyUsage.getInstance(value);
			KeyPurposeId[] usages = o.getUsages();
			this.purposes = new HashSet(usages.length);
			for (KeyPurposeId usage : usages)
			{
				this.purposes.add(KeyPurposes.KeyPurpose.of(usage.getId()));
			}

			this.purposes = Collections.unmodifiableSet(this.purposes);
		}

		public static List formatPurposes(List purposes)
		{
			return formatPurposesWithOid(purposes, false);
		}

		/**
		 * Each OID string is looked up in Messages. With showOids, a message "Name" for "1.2.3"
		 * gives "Name (1.2.3)"; an OID without a message stays as is. A null list gives null.
		 */
		private static List formatPurposesWithOid(List purposes, boolean showOids)
		{
			if (purposes != null)
			{
				Messages messages = Messages.forClass(CertificateExtensions.class);

				List result = new ArrayList();

				for (Iterator i = purposes.iterator(); i.hasNext();)
				{
					String p = (String)i.next();
					String str = messages.getString(p);

					if (str != null)
					{
						str = (showOids) ? MessageFormat.format("{0} ({1})", new Object[] { str, p }) : str;
					}
					else
					{
						str = p;
					}
					result.add(str);
				}
				return result;
			}

			return null;
		}

		/**
		 * Decodes the value again instead of using purposes, because it needs the OID strings in
		 * encoded order to label each line.
		 */
		public final String toString()
		{
			List oids = new ArrayList();
			ExtendedKeyUsage o = ExtendedKeyUsage.getInstance(this.value);

			KeyPurposeId[] usages = o.getUsages();
			for (KeyPurposeId usage : usages)
			{
				oids.add(usage.getId());
			}
			return StringUtils.join(formatPurposesWithOid(oids, true), StringUtils.LINE_SEPARATOR);
		}
	}

	public static final class GeneralNamesValue extends CertificateExtensions.ExtensionValueBase
	{
		/**
		 * Prints one general name per line, with no trailing separator.
		 */
		public final String toString()
		{
			StringBuilder result = new StringBuilder();
			GeneralNames o = GeneralNames.getInstance(this.value);

			GeneralName[] names = o.getNames();

			for (int i = 0; i < names.length; i++)
			{
				GeneralName gn = names[i];
				if (i > 0)
				{
					result.append(StringUtils.LINE_SEPARATOR);
				}
				result.append(gn.toString());
			}
			return result.toString();
		}
	}

	public static final class KeyUsage extends CertificateExtensions.Extension implements KeyUsages
	{
		private Set usages;

		public static List formatKeyUsage(boolean[] usage)
		{
			return formatKeyUsageWithBits(usage, false);
		}

		private static List formatKeyUsageWithBits(boolean[] usage, boolean showBits)
		{
			if (usage != null)
			{
				Messages messages = Messages.forClass(CertificateExtensions.class);
				List result = new ArrayList();
				for (int i = 0; i < usage.length; i++)
				{
					if (usage[i])
					{
						// The display name comes from the message key "KeyUsage." plus the bit
						// index; with showBits, index 5 is shown as "<name> (5)".
						String key = "KeyUsage." + i;
						String displayName = messages.getString(key);

						if (showBits)
						{
							displayName = MessageFormat.format("{0} ({1})", new Object[] { displayName, Integer.valueOf(i) });
						}
						result.add(displayName);
					}
				}
				return result;
			}

			return null;
		}

		public final String toString()
		{
			// The array has one slot for each KeyUsageBit constant, so index 8 can hold
			// decipherOnly.
			boolean[] array = new boolean[KeyUsageBit.values().length];

			int bits = ((ASN1BitString)this.value).intValue();

			// bit 8 (decipherOnly) lies in the second byte, bits 0..7 in the first
			array[KeyUsageBit.DECIPHER_ONLY.bitIndex] = ((bits & 0x8000) != 0);
			// Tests 0x80 and shifts left each time, so the most significant bit of the first byte
			// maps to index 0. For example, bits 0x84 set indexes 0 and 5.
			for (int i = 0; i < 8; i++)
			{
				array[i] = ((bits & 0x80) != 0);
				bits <<= 1;
			}

			List usages = formatKeyUsageWithBits(array, true);

			return StringUtils.join(usages, StringUtils.LINE_SEPARATOR);
		}

		/**
		 * Uses the same bit walk as toString, but here values[i] requires the first eight
		 * KeyUsages.KeyUsage constants to be in bit order. The resulting set is wrapped read-only.
		 */
		void populate(String oid, boolean critical, ASN1Primitive value)
		{
			super.populate(oid, critical, value);
			this.usages = EnumSet.noneOf(KeyUsages.KeyUsage.class);
			int v = ((ASN1BitString)value).intValue();
			if ((v & 0x8000) != 0)
			{
				this.usages.add(KeyUsages.KeyUsage.DECIPHER_ONLY);
			}
			KeyUsages.KeyUsage[] values = KeyUsages.KeyUsage.values();
			for (int i = 0; i < 8; i++)
			{
				if ((v & 0x80) != 0)
				{
					this.usages.add(values[i]);
				}
				v <<= 1;
			}

			this.usages = Collections.unmodifiableSet(this.usages);
		}
	}

	public static class ExtensionValueBase extends CertificateExtensions.Extension implements TypedExtension {}

	/**
	 * Wraps raw key identifier bytes, with equality and hashing based on the content rather than
	 * on the array identity.
	 */
	static final class KeyIdentifierHolder implements KeyUsageSet.KeyUsageExtension
	{
		private final byte[] bytes;

		private KeyIdentifierHolder(byte[] bytes)
		{
			this.bytes = bytes;
		}

		/**
		 * Returns null for missing bytes, so holders always wrap a real array and callers test for
		 * null to detect absence.
		 */
		static KeyUsageSet.KeyUsageExtension of(byte[] bytes)
		{
			return (bytes != null) ? new KeyIdentifierHolder(bytes) : null;
		}

		public final boolean equals(Object o)
		{
			if (this == o) return true;
			if ((o == null) || (getClass() != o.getClass())) return false;
			KeyIdentifierHolder other = (KeyIdentifierHolder)o;
			return Arrays.equals(this.bytes, other.bytes);
		}

		public final int hashCode()
		{
			return Arrays.hashCode(this.bytes);
		}

		public final String toString()
		{
			return StringUtils.toSpacedHex(this.bytes);
		}
	}

	static final class MicrosoftExtension extends CertificateExtensions.Extension implements ExtensionSet {}

	static final class MsCertificateTemplate extends CertificateExtensions.Extension implements ExtensionSet {}

	static final class NetscapeCertType extends CertificateExtensions.Extension implements ProfileExtension
	{
		public final String toString()
		{
			// Only the cert type OID is decoded as a bit field. The class is registered on the
			// parent arc, so it also receives every other child OID.
			if (oid.equals(NETSCAPE_CERT_TYPE_OID))
			{
				StringBuilder result = new StringBuilder();
				Messages messages = Messages.forClass(CertificateExtensions.class);

				int bits = DERBitString.getInstance(this.value).intValue();
				// Bit i of intValue selects NETSCAPE_CERT_TYPE_NAMES[i]. For example, a first
				// content byte 0x80 matches 1 << 7 and gives sslClient. Each name is followed by a
				// line separator, including the last.
				for (int i = 0; i < CertificateExtensions.NETSCAPE_CERT_TYPE_NAMES.length; i++)
				{
					if ((bits & 1 << i) != 0)
					{
						String key = CertificateExtensions.NETSCAPE_CERT_TYPE_NAMES[i];
						String name = messages.getString(key);
						result.append(name != null ? name : key).append(StringUtils.LINE_SEPARATOR);
					}
				}
				return result.toString();
			}
			// These child OIDs are read as IA5 strings; any other Netscape child falls back to the
			// ASN.1 dump.
			if ((oid.equals(NETSCAPE_BASE_URL_OID)) || (oid.equals(NETSCAPE_REVOCATION_URL_OID)) || (oid.equals(NETSCAPE_CA_REVOCATION_URL_OID)) || (oid.equals(NETSCAPE_RENEWAL_URL_OID)) || (oid.equals(NETSCAPE_CA_POLICY_URL_OID)) || (oid.equals(NETSCAPE_SSL_SERVER_NAME_OID)) || (oid.equals(NETSCAPE_COMMENT_OID)))
			{
				return DERIA5String.getInstance(this.value).getString();
			}
			return super.toString();
		}
	}

	static final class OcspNoCheckExtension extends CertificateExtensions.Extension implements KeyUsageSet.KeyUsageExtension {}

	public static final class PkixAccessRoot extends CertificateExtensions.Extension implements StatementExtension {}

	public static final class QcStatementsExtension extends CertificateExtensions.Extension implements QcStatements
	{
		static final class SemanticsInformationHolder
		{
			SemanticsInformationHolder(SemanticsInformation information)
			{}
		}

		void populate(String oid, boolean critical, ASN1Primitive value)
		{
			super.populate(oid, critical, value);
			ASN1Sequence statements = ASN1Sequence.getInstance(value);

			for (Iterator i = statements.iterator(); i.hasNext();)
			{
				ASN1Encodable element = (ASN1Encodable)i.next();
				// Each recognized branch decodes its statement info, so malformed content throws
				// into the catch below.
				try
				{
					QCStatement statement = QCStatement.getInstance(element);
					ASN1ObjectIdentifier statementId = statement.getStatementId();
					// compliance and SSCD statements carry no further information
					if ((statementId.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)) || (statementId.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD)))
					{
						continue;
					}
					if (statementId.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcType))
					{
						ASN1ObjectIdentifier certType = ASN1ObjectIdentifier.getInstance(ASN1Sequence.getInstance(statement.getStatementInfo()).getObjectAt(0));
						QcStatements.CertType.of(certType.getId());
						continue;
					}
					if (statementId.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_RetentionPeriod))
					{
						ASN1Integer retentionPeriod = ASN1Integer.getInstance(statement.getStatementInfo());

						int retentionYears = retentionPeriod.getValue().intValue();
						continue;
					}
					if (statementId.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcPds))
					{
						// Each PDS location is read as a two-element sequence of URI text and
						// language. URI.create throws on bad syntax, which the catch then logs.
						List locations = StreamSupport.stream(ASN1Sequence.getInstance(statement.getStatementInfo()).spliterator(), false).map(v -> {
							ASN1Sequence seq = ASN1Sequence.getInstance(v);
							URI uri = URI.create(seq.getObjectAt(0).toString());
							String language = seq.getObjectAt(1).toString();
							return new QcStatements.PdsLocation(uri, language);
						}).collect(Collectors.toList());

						locations = Collections.unmodifiableList(locations);
						continue;
					}
					if (statementId.equals(RFC3739QCObjectIdentifiers.id_qcs_pkixQCSyntax_v1))
					{
						SemanticsInformation info = SemanticsInformation.getInstance(statement.getStatementInfo());
						new SemanticsInformationHolder(info);
						continue;
					}
					if (statementId.equals(RFC3739QCObjectIdentifiers.id_qcs_pkixQCSyntax_v2))
					{
						SemanticsInformation info = SemanticsInformation.getInstance(statement.getStatementInfo());
						new SemanticsInformationHolder(info);
						continue;
					}
					if (statementId.equals(CertificateExtensions.QC_SEMANTICS_OID))
					{
						continue;
					}
				}
				catch (Exception e)
				{
					// A statement that fails to decode is logged and skipped, and the loop goes on
					// with the rest.
					LOG.severeWith(e, "Error decoding QCStatement");
				}

			}
		}

		/**
		 * Writes one line per statement: "name (oid)" when a message exists, otherwise the OID,
		 * followed by ": " and the statement info when present.
		 */
		public final String toString()
		{
			try
			{
				Messages messages = Messages.forClass(CertificateExtensions.class);

				StringBuilder sb = new StringBuilder();
				ASN1Sequence sequence = ASN1Sequence.getInstance(this.value);

				for (Iterator i = sequence.iterator(); i.hasNext();)
				{
					QCStatement element = QCStatement.getInstance(i.next());
					if (sb.length() != 0)
					{
						sb.append(StringUtils.LINE_SEPARATOR);
					}
					String id = element.getStatementId().getId();
					String name = messages.getString(id);
					if (name != null)
					{
						sb.append(MessageFormat.format("{0} ({1})", new Object[] { name, id }));
					}
					else
					{
						sb.append(id);
					}
					ASN1Encodable info = element.getStatementInfo();
					if (info != null)
					{
						sb.append(": ").append(info);
					}
				}
				return sb.toString();
			}
			catch (Exception e)
			{
				// Any decoding failure falls back to the generic ASN.1 dump instead of throwing.
				return super.toString();
			}
		}
	}

	public static enum KeyUsageBit
	{
		DIGITAL_SIGNATURE(0),  NON_REPUDIATION(1),  KEY_ENCIPHERMENT(2),  DATA_ENCIPHERMENT(3),  KEY_AGREEMENT(4),  KEY_CERT_SIGN(5),  CRL_SIGN(6),  ENCIPHER_ONLY(7),  DECIPHER_ONLY(8);

		/**
		 * Index into the usage array built by KeyUsage.toString; DECIPHER_ONLY uses 8, past the
		 * eight bits of the first byte.
		 */
		int bitIndex;

		private KeyUsageBit(int bitIndex)
		{
			this.bitIndex = bitIndex;
		}
	}

	public static final class SubjectDirectoryAttributes extends CertificateExtensions.Extension implements KeyPurposes
	{
		void populate(String oid, boolean critical, ASN1Primitive value)
		{
			super.populate(oid, critical, value);

			for (Iterator i = ASN1Sequence.getInstance(value).iterator(); i.hasNext();)
			{
				ASN1Encodable element = (ASN1Encodable) i.next();
				Attribute attribute = Attribute.getInstance(element);
				ASN1ObjectIdentifier id = attribute.getAttrType();
				// Only the first value of each attribute is read.
				ASN1Encodable aValue = attribute.getAttrValues().getObjectAt(0);

				// The date of birth goes through toLocalDate, so a time that cannot be parsed is
				// logged there rather than thrown.
				if (id.equals(BCStyle.DATE_OF_BIRTH))
				{
					ASN1GeneralizedTime d = ASN1GeneralizedTime.getInstance(aValue);

					CertificateExtensions.toLocalDate(d);
				}
				else if (id.equals(BCStyle.PLACE_OF_BIRTH) || id.equals(BCStyle.GENDER) || id.equals(BCStyle.COUNTRY_OF_CITIZENSHIP) || id.equals(BCStyle.COUNTRY_OF_RESIDENCE))
				{
					// recognized, but not evaluated
				}
			}
		}
	}

	public static final class SubjectKeyIdentifier extends CertificateExtensions.Extension implements KeyPurposes
	{
		private KeyUsageSet.KeyUsageExtension keyIdentifier;

		void populate(String oid, boolean critical, ASN1Primitive value)
		{
			super.populate(oid, critical, value);
			this.keyIdentifier = CertificateExtensions.KeyIdentifierHolder.of(ASN1OctetString.getInstance(value).getOctets());
		}

		public final String toString()
		{
			// String.valueOf gives "null" when the extension holds no key identifier.
			return String.valueOf(this.keyIdentifier);
		}
	}

	public static final String QC_STATEMENTS_OID;

	public static final String NETSCAPE_CERT_TYPE_OID;

	public static final String NETSCAPE_BASE_URL_OID;

	public static final String NETSCAPE_REVOCATION_URL_OID;

	public static final String NETSCAPE_CA_REVOCATION_URL_OID;

	public static final String NETSCAPE_CA_POLICY_URL_OID;

	public static final String NETSCAPE_RENEWAL_URL_OID;

	public static final String NETSCAPE_COMMENT_OID;

	public static final String NETSCAPE_SSL_SERVER_NAME_OID;
	private static final ASN1ObjectIdentifier QC_SEMANTICS_OID;
	private static String CERT_EXTENSION_OID;
	private static String NETSCAPE_OID;
	private static String PKIX_PRIVATE_EXTENSION_OID;
	private static String MICROSOFT_OID;
	private static String MICROSOFT_TEMPLATE_OID;
	private static String MICROSOFT_POLICY_OID;
	private static String[] NETSCAPE_CERT_TYPE_NAMES;

	/**
	 * Registering a parent arc such as "2.5.29" gives a fallback class to every unregistered child
	 * OID through create. Child registrations here refine it for specific OIDs.
	 */
	static
	{
		CERT_EXTENSION_OID = registerOid("2.5.29", ExtensionValueBase.class);

		registerOid(joinOid(CERT_EXTENSION_OID, "9"), SubjectDirectoryAttributes.class);

		registerOid(joinOid(CERT_EXTENSION_OID, "14"), SubjectKeyIdentifier.class);

		registerOid(joinOid(CERT_EXTENSION_OID, "15"), KeyUsage.class);

		registerOid(joinOid(CERT_EXTENSION_OID, "17"), GeneralNamesValue.class);

		registerOid(joinOid(CERT_EXTENSION_OID, "18"), GeneralNamesValue.class);

		registerOid(joinOid(CERT_EXTENSION_OID, "20"), CrlNumberExtension.class);

		registerOid(joinOid(CERT_EXTENSION_OID, "21"), CrlReasonExtension.class);

		registerOid(joinOid(CERT_EXTENSION_OID, "27"), DeltaCrlIndicator.class);

		registerOid(joinOid(CERT_EXTENSION_OID, "31"), CrlDistributionPoints.class);

		registerOid(joinOid(CERT_EXTENSION_OID, "32"), CertificatePolicies.class);

		registerOid(joinOid(CERT_EXTENSION_OID, "35"), AuthorityKeyIdentifierExtension.class);

		registerOid(joinOid(CERT_EXTENSION_OID, "37"), ExtendedKeyUsageExtension.class);

		// The Netscape arc itself is registered, so all of its children share NetscapeCertType.
		// The constants below name the children that its toString handles.
		NETSCAPE_OID = registerOid("2.16.840.1.113730.1", NetscapeCertType.class);

		NETSCAPE_CERT_TYPE_OID = joinOid(NETSCAPE_OID, "1");

		NETSCAPE_BASE_URL_OID = joinOid(NETSCAPE_OID, "2");

		NETSCAPE_REVOCATION_URL_OID = joinOid(NETSCAPE_OID, "3");

		NETSCAPE_CA_REVOCATION_URL_OID = joinOid(NETSCAPE_OID, "4");

		NETSCAPE_RENEWAL_URL_OID = joinOid(NETSCAPE_OID, "7");

		NETSCAPE_CA_POLICY_URL_OID = joinOid(NETSCAPE_OID, "8");

		NETSCAPE_SSL_SERVER_NAME_OID = joinOid(NETSCAPE_OID, "12");

		NETSCAPE_COMMENT_OID = joinOid(NETSCAPE_OID, "13");

		// The explicit String arrays are passed as the joinOid varargs and give the same result as
		// listing the tokens.
		PKIX_PRIVATE_EXTENSION_OID = registerOid(joinOid("1.3.6.1.5.5.7", new String[] { "1" }), PkixAccessRoot.class);

		registerOid(joinOid(PKIX_PRIVATE_EXTENSION_OID, new String[] { "1" }), AuthorityInfoAccess.class);

		joinOid(PKIX_PRIVATE_EXTENSION_OID, new String[] { "2" });

		QC_STATEMENTS_OID = registerOid(joinOid(PKIX_PRIVATE_EXTENSION_OID, new String[] { "3" }), QcStatementsExtension.class);

		registerOid("1.3.6.1.5.5.7.48.1.5", OcspNoCheckExtension.class);

		MICROSOFT_OID = registerOid("1.3.6.1.4.1.311", MicrosoftExtension.class);

		MICROSOFT_TEMPLATE_OID = joinOid(MICROSOFT_OID, "20");

		joinOid(MICROSOFT_TEMPLATE_OID, "2");

		MICROSOFT_POLICY_OID = joinOid(MICROSOFT_OID, "21");

		// Only this child of the Microsoft arc gets its own class; other Microsoft OIDs fall back
		// to MicrosoftExtension.
		registerOid(joinOid(MICROSOFT_POLICY_OID, new String[] { "1" }), MsCertificateTemplate.class);

		QC_SEMANTICS_OID = new ASN1ObjectIdentifier("0.4.0.19422.1.1");

		// The order matters: entry i is chosen by bit mask 1 << i in NetscapeCertType.toString,
		// and each entry also serves as a Messages key.
		NETSCAPE_CERT_TYPE_NAMES = new String[] { "NetscapeCertType.objectSigningCA", "NetscapeCertType.sMimeCA", "NetscapeCertType.sslCA", "NetscapeCertType.reserved", "NetscapeCertType.objectSigning", "NetscapeCertType.sMime", "NetscapeCertType.sslServer", "NetscapeCertType.sslClient" };
	}
}
