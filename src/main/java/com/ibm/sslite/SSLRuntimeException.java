package com.ibm.sslite;

/**
 * Unchecked exception of the SSL toolkit, carrying a reason code.
 */
public class SSLRuntimeException extends RuntimeException
{
    /**
     * The exception reason, one of <code>WRONG_USAGE, WRONG_FORMAT,
     * WRONG_SIGNATURE, CERT_NAME, CERT_UNSUPPORTED, CERT_INVALID,
     * CERT_EXPIRED, CERT_SIGNATURE, CERT_ERROR, NO_CIPHER_SUITE,
     * NO_COMPRESSION_METHOD, NO_CERTIFICATE, UNSUPPORTED, OBSOLETE,
     * CERT_REVOKED, INCOMPLETE</code>.
     */
    public int reason;

    /**
     * RuntimeException reason codes.
     */
    public final static int 
	WRONG_USAGE = 1,
	WRONG_FORMAT = 2,
	WRONG_SIGNATURE = 3,
	CERT_NAME = 10,
	CERT_UNSUPPORTED = 11,
	CERT_INVALID = 12,
	CERT_EXPIRED = 13,
	CERT_SIGNATURE = 14,
	CERT_ERROR = 15,
	NO_CIPHER_SUITE = 20,
	NO_COMPRESSION_METHOD = 21,
	NO_CERTIFICATE = 22,
	UNSUPPORTED = 23,
	OBSOLETE = 24,
	CERT_REVOKED = 25,
	INCOMPLETE = 26;

    public SSLRuntimeException() {}

    public SSLRuntimeException(int reason)
    {
	this.reason = reason;
    }

    /**
     * Overrides Exception.getMessage().
     */
    public String getMessage()
    {
	return new StringBuffer("reason=").append(reason).toString();
    }
}
