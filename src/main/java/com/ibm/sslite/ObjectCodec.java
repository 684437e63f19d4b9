package com.ibm.sslite;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Encodes and decodes the objects of a SerializedKeyStore, and distinguished
 * names between their string and DER forms.
 */
final class ObjectCodec
{
	/** The short names of the attribute types 2.5.4.n, indexed by n. */
	static final String[] NAMES = { null, null, null, "CN", null, "SERIALNUMBER", "C", "L", "ST",
		"STREET", "O", "OU", "T", null, null, null, null, "POSTALCODE" };

	/**
	 * The certificates and criteria held by a serialized store, or null:
	 * certificates, the marker 00 00 A1 80, then the criteria's names.
	 */
	static Object[] decode (byte[] buffer)
	{
		ArrayList<Object> list = new ArrayList<Object> ();
		int[] end = new int[1];
		try
		{
			int p = 0;
			for (; buffer[p] == 0x30; p = end[0])
			{
				ByteUtil.decodeLength (buffer, p, end);
				list.add (new SignerBase (Arrays.copyOfRange (buffer, p, end[0]), null));
			}

			if (ByteUtil.getInt (buffer, p, 4) != 0xA180)
				return null;

			for (p += 4; p < buffer.length  &&  buffer[p] == 0x30; p = end[0])
			{
				ByteUtil.decodeLength (buffer, p, end);
				list.add (new Criteria (Arrays.copyOfRange (buffer, p, end[0])));
			}
		}
		catch (RuntimeException e)
		{
			return null;
		}

		return list.toArray ();
	}

	/**
	 * The string form of the DER name at offset: its relative names, last
	 * first, joined by ',', their attributes by '+', each as type=value.
	 */
	static String decode (byte[] der, int offset)
	{
		int[] end = new int[1], set = new int[1], ava = new int[1], e = new int[1];
		String s = "";
		for (int p = ByteUtil.decodeLength (der, offset, end); p < end[0]; p = set[0])
		{
			String rdn = "";
			for (int q = ByteUtil.decodeLength (der, p, set); q < set[0]; q = ava[0])
			{
				int a = ByteUtil.decodeLength (der, q, ava);
				String type = typeName (der, a);
				SignerBase.readTag (der, a, e);
				String value = SignerBase.readString (0, null, der, e[0], e);
				StringBuilder b = new StringBuilder (rdn.isEmpty () ? "" : rdn + "+").append (type).append ('=');
				for (char c : value.toCharArray ())
					b.append (",+\"\\<>;=".indexOf (c) >= 0 ? "\\" : "").append (c);
				rdn = b.toString ();
			}
			s = s.isEmpty () ? rdn : rdn + "," + s;
		}
		return s;
	}

	/** The short name or the dotted form of the OID at off. */
	static String typeName (byte[] der, int off)
	{
		int[] e = new int[1];
		int c = ByteUtil.decodeLength (der, off, e);
		if (e[0] - c == 3  &&  der[c] == 0x55  &&  der[c + 1] == 4
		&&  der[c + 2] >= 0  &&  der[c + 2] < NAMES.length  &&  NAMES[der[c + 2]] != null)
			return NAMES[der[c + 2]];

		String s = (der[c] & 0xFF) / 40 + "." + (der[c] & 0xFF) % 40;
		long v = 0;
		while (++c < e[0])
		{
			v = v << 7 | (der[c] & 0x7F);
			if (der[c] >= 0)
			{
				s += "." + v;
				v = 0;
			}
		}
		return s;
	}

	/** The DER form of a name given as a string. */
	static byte[] encode (String name)
	{
		ArrayList<byte[]> rdns = new ArrayList<byte[]> (), avas = new ArrayList<byte[]> ();
		StringBuilder b = new StringBuilder ();
		String type = null;
		for (int i = 0; i <= name.length (); i++)
		{
			char c = (i < name.length ()) ? name.charAt (i) : ',';
			if (c == '\\'  &&  i + 1 < name.length ())
				b.append (name.charAt (++i));
			else if (c == '='  &&  type == null)
			{
				type = b.toString ().trim ();
				b.setLength (0);
			}
			else if (c == ','  ||  c == '+'  ||  c == ';')
			{
				if (type == null)
				{
					if (i < name.length ()  ||  b.toString ().trim ().length () != 0)
						throw new IllegalArgumentException (name);
					break;
				}
				avas.add (SignerBase.der (0x30, typeOid (type), value (b.toString ().trim ())));
				type = null;
				b.setLength (0);
				if (c != '+')
				{
					rdns.add (0, SignerBase.der (0x31, avas.toArray (new byte[0][])));
					avas.clear ();
				}
			}
			else
				b.append (c);
		}
		return SignerBase.der (0x30, rdns.toArray (new byte[0][]));
	}

	/** The DER OID of a short name or a dotted OID. */
	static byte[] typeOid (String type)
	{
		for (int n = 0; n < NAMES.length; n++)
			if (type.equalsIgnoreCase (NAMES[n]))
				return SignerBase.der (6, new byte[] { 0x55, 4, (byte) n });

		String[] arc = type.split ("\\.");
		ByteArrayOutputStream out = new ByteArrayOutputStream ();
		out.write (Integer.parseInt (arc[0]) * 40 + Integer.parseInt (arc[1]));
		for (int i = 2; i < arc.length; i++)
		{
			long v = Long.parseLong (arc[i]);
			for (int shift = 56; shift > 0; shift -= 7)
				if ((v >>> shift) != 0)
					out.write ((int) (v >>> shift) & 0x7F | 0x80);
			out.write ((int) v & 0x7F);
		}
		return SignerBase.der (6, out.toByteArray ());
	}

	/** A PrintableString if the value allows one, else a UTF8String. */
	static byte[] value (String v)
	{
		boolean printable = true;
		for (char c : v.toCharArray ())
			printable &= (c < 128  &&  Character.isLetterOrDigit (c))  ||  " '()+,-./:=?".indexOf (c) >= 0;

		return SignerBase.der (printable ? 0x13 : 0x0C, v.getBytes (StandardCharsets.UTF_8));
	}
}
