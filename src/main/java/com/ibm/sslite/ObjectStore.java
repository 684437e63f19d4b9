package com.ibm.sslite;

import java.math.BigInteger;

/**
 * Store of SignerBase nodes, plus named slots that each hold two byte arrays.
 */
public class ObjectStore
{
	Object[] slots;
	int slotLength;

	SignerBase[] nodes = new SignerBase[8];
	int nodeCount;

		//  Cached result of encodeTable(); addNode, removeNode and
		// setNodeFlags clear it.

	byte[] encoded;

	String storePassword;			//  returned by getName()

	/**
	 * Returns a new array of cap slots if there is none, and a larger
	 * copy if amt has reached the length of the array.
	 */
	static final Object[] growArray (Object[] a, int amt, int cap)
	{
		if (a == null)
			return new Object [cap];

		// The new length is amt+cap, e.g. amt 12, cap 12 gives 24.
		if (amt >= a.length)
			System.arraycopy (a, 0, a = new Object [amt+cap],  0, amt);

		return a;
	}

	final SignerBase addNode (SignerBase n)
	{
		if (nodeCount >= nodes.length)
		{
			// Grows to 32 entries beyond the count.
			SignerBase[] a = new SignerBase[nodeCount+32];
			System.arraycopy(nodes, 0, a, 0, nodeCount);
			nodes = a;
		}

		// Kind 5 nodes are stored but neither linked nor clear the encoded cache.
		nodes [nodeCount++] = n;
		if (n.kind != 5)
		{
			linkNode (n);
			encoded = null;
		}

		return n;
	}

	final void linkNode (SignerBase n)
	{
			//  Checks the new node against every stored node
			// that is not of kind 5, in both directions.

		if (n.kind == 5)
			return;

		// The loop includes n itself, since it is already stored. The reverse check is skipped
		// when k had no next and n verifies it.
		for (int i=nodeCount; --i >= 0; )
		{
			SignerBase k = nodes[i];
			if (k.kind == 5)
				continue;

			if (k.next == null
			&&  n.verifies(k, false))
				continue;

			if (n.next == null)
				k.verifies (n, false);
		}
	}

	final SignerBase checkOwned (SignerBase n)
		throws KeyStoreError
	{
		if (n != null && n.store == this)
			return n;

		throw new KeyStoreError (1);
	}

	//  Node flag bits; FLAG_ALL selects every node.

	public static final int FLAG_1 = 0x01;
	public static final int FLAG_2 = 0x02;
	public static final int FLAG_4 = 0x04;
	public static final int FLAG_8 = 0x08;
	public static final int FLAG_16 = 0x10;
	public static final int FLAG_ALL = 0xFFFFFFFF;

	public static byte[]  randomBytes (int len)
	{
		byte[] b = new byte [len];
		ByteUtil.randomBytes(b,0,b.length);
		return b;
	}

	public static boolean verbose;

	protected String getName (String label, boolean create)
		{ return storePassword; }

	int indexOfSlot (String k)
	{
		for (int i=slotLength; (i -= 4) >= 0; )
			if (k.equals(slots[i]))
				return i;

		return -1;
	}

	public String[ ]  keys ()
	{
		String[ ]  keys = new String[slotLength/4];
		// Fills from the end, so keys come out in insertion order.
		for (int i=slotLength, j=keys.length; (i -= 4) >= 0; )
			keys[--j] = (String)slots[i];

		return keys;
	}

	public byte[] getFirstBytes (String key)
	{
		int i;
		if ((i = indexOfSlot(key)) < 0)
			return null;

		return (byte[])slots[i+1];
	}

	public byte[] getSecondBytes (String key)
	{
		int i;
		if ((i = indexOfSlot(key)) < 0)
			return null;

		return (byte[])slots[i+2];
	}

	public void putSlot (String key, byte[] b1, byte[] b2)
	{
		int i;
		// Each key takes 4 slots: key, b1, b2, one unused. A new key goes at the end, growing by 3
		// entries; an existing key is overwritten in place.
		if ((i = indexOfSlot(key)) < 0)
			slots = growArray(slots, i = (slotLength+=4)-4, 3*4);

		slots[i] = key;
		slots[i+1] = b1;
		slots[i+2] = b2;
	}

	public void removeSlot (String key)
	{
		int i;
		if ((i = indexOfSlot(key)) < 0)
			return;

		// Shifts later entries down by 4, keeping their order.
		System.arraycopy(slots, i+4, slots, i, (slotLength-=4)-i);
	}

	public SignerBase[ ]  filterByFlags (int flags)
		throws KeyStoreError
	{
		SignerBase[ ]  list = null;
		int j = 0;
		for (int i=0; i != nodeCount; ++i)
		{
			// FLAG_ALL takes every node, including those with flags 0; otherwise any shared bit
			// counts. Two passes size the array exactly.
			if (flags != FLAG_ALL
			&& ((nodes[i].flags & flags) == 0))
				continue;

			++j;
		}

		list = new SignerBase [j];
		for (int i=0, k=0; i != nodeCount; ++i)
		{
			if (flags != FLAG_ALL  &&
			   (nodes[i].flags & flags) == 0)
				continue;

			list[k++] = nodes[i];
		}

		return list;
	}

	/**
	 * Returns the stored node that matches anode, adding anode
	 * to the store if there is none.
	 */
	public SignerBase findChild (SignerBase anode, String label)
		throws KeyStoreError
	{
		return resolveChild (anode, label, false);
	}

	/**  Like findChild, but returns null instead of adding a new node.  */
	public SignerBase findChildSafe (SignerBase anode, String label)
	{
		return resolveChild (anode, label, true);
	}

	synchronized SignerBase resolveChild (SignerBase anode, String label, boolean safe)
		throws KeyStoreError
	{
		if (anode == null || anode.store == this)
			throw new KeyStoreError (1);

		for (int i=this.nodeCount; --i >= 0; )
			if (anode.matches(nodes[i]))
			{
				if (!safe)
					return nodes[i];

				// In safe mode a match counts only if the stored node is of kind 2; otherwise
				// null.
				return (nodes[i].kind == 2) ? nodes[i] : null;
			}

		if (anode.kind == 0 && !(this instanceof SerializedKeyStore))  {

				//  A node of kind 0 takes the place of a stored node of
				// kind 5 with the same tag and an equal parameter.

			int p = (anode.mode != 0) ? 0 : 3;
			for (int i=nodeCount; --i >= 0; )
			{
				SignerBase old = nodes[i];
				if (old.kind != 5
				||  old.mode != anode.mode
				||  !anode.publicKey[p].equals(old.publicKey[p]))
					continue;

				SignerBase n = new SignerBase (anode.encoded, null,
						(label == null) ? old.label : label);
				// The new node takes the old one's position, context and label (unless label is
				// given); the old node is detached by clearing its owner.
				nodes[i] = n;
				n.store = this;
				n.context = old.context;
				n.kind = 2;
				n.flags = 4;
				linkNode (n);
				old.store = null;
				return n;
			}
		}

		if (safe)
			return null;

		// Other nodes are copied rather than stored: kinds 5 and 2 keep their detail (flags 8 and
		// 4), the rest get flags 0. A PrivateKeySigner is stored as it is.
		if (!(anode instanceof PrivateKeySigner))  {

			byte[] buf = anode.getEncoded();
			int k = anode.kind;
			if (k == 5
			||  k == 2)  {

				anode = new SignerBase (buf, anode.getEncodedKey(), label);
				anode.flags = (k == 5) ? 8 : 4;
				anode.store = this;
				return addNode (anode);
			}

			anode = new SignerBase (buf, label);
			anode.flags = 0;
		}

		anode.store = this;
		return addNode (anode);
	}

	public synchronized SignerBase findMatching (Criteria c, boolean strict)
		throws KeyStoreError
	{
		if (c.node != null
		&&  c.node.store != this)  {

			throw new KeyStoreError (1);
		}

		for (int i=nodeCount; --i >= 0; )  {
			// 0 means a match, 24 aborts the search, any other result moves on. With no match,
			// error 22 is thrown.
			int e = nodes[i].checkFlags(c, strict, false);
			if (e == 0)
				return nodes[i];

			if (e == 24)
				throw new KeyStoreError (e);
		}

		throw new KeyStoreError (22);
	}

	public synchronized void removeNode (SignerBase n)
		throws KeyStoreError
	{
		if (n == null || n.store != this)
			throw new KeyStoreError (1);

			//   Drops the node from the table and
			// clears every link that points to it.

		for (int i=nodeCount; --i >= 0;)
		{
			SignerBase k = nodes[i];
			if (k == n) {
				k.store = null;
				k.next = null;
				System.arraycopy(nodes, i+1,
						nodes, i, --nodeCount- i);
				encoded = null;
			}
			else if (k.next == n)
				k.next = null;
		}
	}

	public int getNodeFlags (SignerBase n)
		throws KeyStoreError
	{
		if (n == null  ||  n.store != this)
			throw new KeyStoreError (1);

		return n.flags;
	}

	public void setNodeFlags (SignerBase n, int flags)
		throws KeyStoreError
	{
		if (n == null  ||  n.store != this)
			throw new KeyStoreError (1);

		n.flags = flags;
		encoded = null;
	}

	public void setNodeName (SignerBase n, String name)
		throws KeyStoreError
	{
		if (n == null  ||  n.store != this)
			throw new KeyStoreError (1);

		n.label = name;
	}

	public byte[] lookupBytes (int b)
	{
		return null;
	}

	public synchronized SignerBase generateKey (int keyType, int bitLen, byte[] keyBytes, String label)
	{
		BigInteger[] spec = null;
		BigInteger[] list = null;

		if (keyType == 1)  {  //RSA case

			// bitLen must be a positive multiple of 8, e.g. 2048 passes 256 bytes.
			if (bitLen > 0 && (bitLen%8) == 0)  {

					//  no exponent, the single byte 3, or the 3 bytes of 65537
				boolean valid = keyBytes == null
					|| (keyBytes.length==1 && keyBytes[0] == 03)
					|| (keyBytes.length==3 && ByteUtil.getInt(keyBytes,0,3) == 65537);

				if (valid)  {
					spec = ByteUtil.generateRsaKey(bitLen/8, true,
							keyBytes == null || keyBytes.length == 3);

					list = new BigInteger [2];
					list[0] = spec[0];
					list[1] = spec[2];
				}
			}

		} else if (0 == keyType
			&& 512 <= bitLen && bitLen <=1024
			&& (bitLen % 64) == 0)  {	// DSA case

			BigInteger[] dsaParams = null;
			if (keyBytes != null)  {
				try {
					SignerBase p = new SignerBase (keyBytes, null);
					if (p.mode == 0)
						dsaParams = p.publicKey;
				}
				catch (Throwable e) {
					try {
						dsaParams = ByteUtil.decodeParams(keyBytes, 0, null);
					}
					catch (Throwable e2) {
					}
				}

				// Supplied parameters must parse, as a SignerBase of tag 0 or by decodeParams, and
				// match bitLen.
				if (dsaParams == null  ||  dsaParams[0].bitLength() != bitLen)
					throw new KeyStoreError (1);
			}

			spec = ByteUtil.generateDsaKey(bitLen/8,dsaParams);

			list = new BigInteger [3+1];
			list[0] = spec[0];
			list[1] = spec[1];
			list[2] = spec[2];
			list[3] = spec[4];
		}

		// Any other algorithm or a rejected size or exponent gives error 1.
		if (spec == null)
			throw new KeyStoreError (1);

		SignerBase n = new SignerBase (list, spec, label);
		n.store = this;
		n.flags = 8;
		return addNode (n);
	}

	public synchronized boolean containsNode (SignerBase n, boolean selfSigned)
	{
		for (int i=0; i < nodeCount; ++i)
		{
			SignerBase ni = nodes[i];
			if ((ni.flags & 2) != 0
			&&  n.matches (ni))
				return true;

			if ((ni.flags & 1) != 0)
				try {
					// An exception from verifies counts as no match.
					if (ni.verifies(n, false)) return true;
				}
				catch (Exception e) { }
		}

		return false;
	}

	/**
	 * Returns the nodes with flag 4 and the given tag.  If array is given,
	 * it holds entries of a 2-byte length and bytes, and a node is taken
	 * only if an entry equals the data of that node or of one in its chain.
	 */
	public synchronized SignerBase[] findByTag (byte[ ]  array, int off, int lim, int keyType, boolean strict)
	{
		Object[ ]  list = null;
		int count=0;	// length of result

		next:
		for (int i=0; i < this.nodeCount; ++i)
		{
			SignerBase ni = nodes[i];
			if ((ni.flags & 4) == 0)
				continue;

			if (ni.mode != keyType)
				continue;

			if (array != null)
			{
				if (lim == 0)
					continue;

				int pos = 0;
				search:
				for (;;)
				{
					// Each entry is a 2-byte big-endian length and its bytes; lim counts from off.
					// A zero or overlong length ends the list, which must then end exactly at lim
					// or error 2 is thrown.
					int ml = ((array[off+pos] & 0xFF) << 8)
						   |  (array[off+pos+1] & 0xFF);
					pos += 2;
					if (lim - pos < ml || ml <= 0)  {
						if (pos != lim)
							throw new KeyStoreError (2);

						continue next;
					}

					for (SignerBase t = ni; t != null; )
					{
						if (ml == t.issuerLength)
						{
							byte[] d = t.encoded;
							int o1 = t.issuerOffset;
							int o2 = off + pos;
							int j = ml;
							while (--j >= 0 && d[o1++] == array[o2++])
								;

							if (j < 0)
								break search;
						}

						// A node whose next is itself ends the chain, as does null.
						if (t.next == t)
							break;

						t = t.next;
					}

					// A node with no matching entry is skipped. The list also ends when 5 or fewer
					// bytes follow an entry.
					if ((pos += ml) + 5 >= lim)  {
						if (pos != lim)
							throw new KeyStoreError (2);

						continue next;
					}
				}
			}

			list = growArray (list, count, 4);
			list[count++] = ni;
		}

		// Returns null rather than an empty array when nothing is taken.
		if (list == null)
			return null;

		SignerBase[ ]  result = new SignerBase [count];
		System.arraycopy (list, 0, result, 0, count);
		return result;
	}

	public synchronized SignerBase findFirstByKind (int keyType, boolean init, boolean dflt)
	{
		for (int i=0; i != nodeCount; ++i)
		{
			SignerBase n = nodes[i];
			if ((n.flags & 4) == 0)
				continue;

			if (n.mode != keyType)
				continue;

			return n;
		}

		return null;
	}

	/**
	 * Concatenates the distinct subject ranges of nodes with flag 1 and the
	 * distinct issuer ranges of nodes with flag 2, each after a 2-byte
	 * length.  The result is cached.
	 */
	public synchronized byte[] encodeTable ()
	{
		if (encoded == null)
		{
			byte[ ]  table = null;
			int amt = 0;
			// Each node is visited twice, first for flag 1 (subject range), then for flag 2 (issuer
			// range); i advances only after the flag-2 pass.
			for (int i=0, flag = 0x01; i < nodeCount; )
			{
				SignerBase n = nodes[i];
				if ((n.flags & flag) != 0)
				{
					int off = (flag == 1)
								? n.subjectOffset
								: n.issuerOffset;

					int len = (flag == 1)
								? n.subjectLength
								: n.issuerLength;

					int j;

					// Walks the existing entries; on a byte-equal one it stops early, so j == amt
					// only when no duplicate exists.
					for (j=0; j < amt; )
					{
						int l2=(table[j]&0xFF)<<8 | (table[j+1]&0xFF);
						if (l2 == len)  {
							int o1 = j+2;
							int o2 = off;
							int c;
							for (c=len; --c >= 0; )
								if (table[o1++] != n.encoded[o2++])
									break;

							if (c < 0)   /**  duplicate, really.  */
								break;
						}

						j += 2 + l2;
					}

					if (j == amt)   {
						if (table == null || table.length-amt < 2 + len) {
							byte[ ] b = new byte [amt+len+256];
							if (table != null)
								System.arraycopy(table, 0, b, 0, amt);

							table = b;
						}

						table[amt] = (byte)(len>>>8);
						table[amt+1] = (byte)(len&0xFF);
						amt += 2;
						System.arraycopy(n.encoded, off,
							   table, amt, len);
						amt += len;
					}
				}

				flag = (flag == 1) ? 2 : 1;
				if (flag == 1)
					++i;
			}

			// Trims to the used length, e.g. entries of 3 and 5 bytes give 2+3+2+5 = 12 bytes.
			// With no entries the result is null.
			if (table != null)
			System.arraycopy(table, 0, table = new byte [amt], 0, amt);
			this.encoded = table;
		}

		return encoded;
	}
}
