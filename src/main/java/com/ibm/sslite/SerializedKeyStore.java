package com.ibm.sslite;

public class SerializedKeyStore extends ObjectStore {

private static final byte[] magicHeader=ByteUtil.decodeBytes(decode(""));
public void putSlot(String name, byte[] encoding, byte[] password) {
	throw new KeyStoreError(KeyStoreError.ERROR_CODE_1);
}
public SignerBase findChild(SignerBase signer,String label) {
	SignerBase result;

	if (signer.kind != 0)
		throw new KeyStoreError(KeyStoreError.ERROR_CODE_1);
	result=super.findChild(signer,label);
	result.flags=1;
	return result;
}
public synchronized void load(byte[] buffer) throws KeyStoreError {
	Object[] objects;
	int i,n;

	// parse the supplied data into certificates and (optionally) criteria
	objects=ObjectCodec.decode(buffer);
	if (objects == null)
		throw new KeyStoreError(KeyStoreError.ERROR_CODE_2);
	n=objects.length;
	for (i=0;i < n;i++)
		if (objects[i] instanceof SignerBase)
			// enable and lookup the corresponding certificate
			setNodeFlags(findChild((SignerBase)objects[i],null),1);
	for (i=0;i < n;i++)
		if (objects[i] instanceof Criteria)
			// attempt to find/add a matching criteria
			try {
				findMatching((Criteria)objects[i], true);
			} catch (KeyStoreError ke) {
				// ignored
			}
}
public synchronized byte[] toBytes() throws KeyStoreError {
	int j,length,next=0,node=-1,sublen,i=0,criteria=0;
	byte[] tmp,buffer,grown;
	Criteria[] cs=null;

	buffer=new byte[3072*nodeCount];
	// header, node encodings, a marker, then each node's enabled criteria
	for (tmp=magicHeader;;) {
		sublen=(tmp != null)?tmp.length:0;
		if (((next+sublen) >= buffer.length) || (node >= nodeCount)) {
			// grow while writing; trim once every node is done
			if (node < nodeCount)
				length=buffer.length+10240;
			else
				length=next+sublen+10;
			System.arraycopy(buffer,0,grown=new byte[length],0,next);
			buffer=grown;
		}
		if (sublen > 0)
			System.arraycopy(tmp,0,buffer,next,tmp.length);
		next+=sublen;
		if (i < nodeCount) {
			tmp=nodes[i++].getEncoded();
			continue;
		}
		if (node < 0) {
			for (j=4; --j >= 0;)
				buffer[next++]=(byte)(41344 >>> (j*8));
			node=0;
		}
		if (node >= nodeCount) {
			buffer[buffer.length-8]=49;
			return buffer;
		}
		if ((cs == null) || (criteria >= cs.length)) {
			tmp=null;
			criteria=0;
			cs=nodes[node++].getCriteria();
		}
		if (cs == null)
			continue;
		// a disabled criterion is skipped
		if (criteria < cs.length)
			tmp=cs[criteria].enabled?cs[criteria].encode():null;
		criteria++;
	}
}
private static String decode(String s) {
	char[] chars=s.toCharArray();
	int i=0;

	// XOR each character with a repeating five-value key
	for (; i < chars.length; ++i) {
		switch (i % 5) {
			case 0: chars[i]^=30; break;
			case 1: chars[i]^=126; break;
			case 2: chars[i]^=26; break;
			case 3: chars[i]^=126; break;
			default: chars[i]^=2;
		}
	}
	return new String(chars);
}
}
