/*
 * Accepts a Kerberos AP-REQ token on the service side, decrypts its ticket and authenticator,
 * validates them, and publishes the resulting keys into a caller-supplied map. init must run
 * first: it stores the token, given in one of three encodings, plus optional login settings.
 * invoke then optionally logs in through JAAS to obtain a Subject, decodes the token, and unwraps
 * a GSS-API header if one is present. It locates service credentials from the Subject or a
 * credential cache, then checks client identity, time window, replay and ticket flags. Instance
 * fields carry state from invoke into putResults, while a static replay cache is shared by every
 * instance.
 */
package com.ibm.security.krb5;

import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Instances keep per-token state in mutable fields, so one instance handles one token at a time
 * and each invoke overwrites the results of the previous call.
 */
public class KerberosTokenConsumer {
	/**
	 * Optional file path handed to Credentials.getServiceCreds when no credentials come from the
	 * Subject.
	 */
	private String credentialCachePath;
	private String serverName;
	private String realm;
	private String charsetName;
	/**
	 * Either supplied through init or filled by a JAAS login in invoke; when it is present,
	 * service credentials are looked up in it before any cache.
	 */
	private Subject subject;
	/**
	 * When false, invoke skips the Subject lookup entirely and goes straight to
	 * Credentials.getServiceCreds.
	 */
	private boolean useSubjectCreds;
	private byte[] subKeyBytes;
	private byte[] keyBytes;
	/**
	 * Bytes that follow the fixed 24-byte part of the authenticator checksum, or null when the
	 * checksum carries none.
	 */
	private byte[] checksumExtra;
	/**
	 * Starts as the key from the decrypted ticket and is replaced by the credentials' session key
	 * when the AP option at SESSION_KEY_FLAG_INDEX is set; this key decrypts the authenticator.
	 */
	private EncryptionKey sessionKey;
	private EncryptionKey subKey;

	private Authenticator authenticator = null;
	private Credentials credentials = null;
	/**
	 * Key chosen from the service credentials by the ticket's encryption type; putResults turns it
	 * into a KerberosKey.
	 */
	private EncryptionKey serviceKey;

	private Debug debug = new Debug();
	private String base64Token;
	private String userPrefix;
	private String userSuffix;
	private String password;
	private String loginConfigName;
	/**
	 * rawToken holds base64 text as bytes, derToken holds already decoded bytes, and init keeps
	 * derToken only when rawToken is absent.
	 */
	private byte[] rawToken;
	private byte[] derToken;
	/**
	 * Reads settings from args using keys from the strings table. The token lookup is ordered:
	 * derToken is read only when no rawToken was given, and base64Token only when derToken is
	 * null, so with a rawToken present base64Token may also be stored but invoke never reaches it.
	 * If all three are missing, a RuntimeException is thrown before the login settings are read.
	 */
	public void init(Map args) throws Exception {
  	   	credentialCachePath =  (String)args.get(strings[41]);
	   	subject = (Subject)args.get(strings[40]);
	   	charsetName = (String)args.get(strings[39]);
	   	rawToken = (byte[])args.get(strings[38]);
	   	derToken = null;
	   	if (rawToken == null)
	   		derToken =  (byte[])args.get(strings[37]);
	   	base64Token = null;
	   	if (derToken == null)
	   		base64Token =  (String)args.get(strings[36]);
		if ((rawToken == null && derToken == null && base64Token == null)) {
		  throw new RuntimeException(strings[35]);
		}
	   	userPrefix =  (String)args.get(strings[45]);
	   	password =  (String)args.get(strings[44]);
	   	userSuffix =  (String)args.get(strings[43]);
	   	loginConfigName =  (String)args.get(strings[42]);
	 }

	/**
	 * Runs the whole acceptance sequence and writes results into context; the null check comes
	 * first so nothing is computed for a missing map. Every failure inside the main try, including
	 * GSSExceptions from the header, mechanism or authenticator checks, reaches the caller wrapped
	 * in a RuntimeException.
	 */
	public void invoke(Map<String, Object> context) throws Exception {
		if (context == null) {
	   		throw new RuntimeException(strings[2]);
	   	}  

		
	   	// A login name exists only when both prefix and suffix are set, and it is their
	   	// concatenation.
	   	String userName = null;
	   	if (userPrefix != null && userSuffix != null) {
	   		userName = userPrefix + "" + userSuffix;
	   	}
		
		// A JAAS login is attempted only when no Subject was given and a configuration name, user
		// name and password are all present; a supplied Subject takes precedence and no login
		// happens.
		if (subject == null && 
			loginConfigName != null &&
			userName != null &&
			password != null)
		{
			//User has requested we use supplied name
			//and password to create a Subject
		    debug.out(5, strings[13] + userName);
		    try {
			    KerberosTokenConsumerCallbackHandler callbackHandler = new KerberosTokenConsumerCallbackHandler(this, userName, password.toCharArray());
		    	LoginContext loginContext = new LoginContext(loginConfigName, callbackHandler );
		    	loginContext.login();
		    	subject = loginContext.getSubject();
		    	// After a successful login, credentials are searched in the new Subject before any
		    	// cache.
		    	setUseSubjectCreds(true);
		    }
		    catch (Exception e) {
		    	//If the LoginContext fails, we will just revert to the default loading
		    	//of service credentials
		    	debug.out(5, strings[19] + userName);
		    	// A failed login is logged and swallowed, leaving useSubjectCreds false so the
		    	// lookup below falls back to Credentials.getServiceCreds.
		    	setUseSubjectCreds(false);
		    }
		} else if (subject != null) {
			debug.out(5, strings[25]);
	    	setUseSubjectCreds(true);
	    }

		                                                                                 
		try  {
			byte []data = null;
	   		if (rawToken != null) {
	   			debug.out(5, strings[5]);
	            //token was BASE64 encoded.
	            String tokenStr = charsetName != null ? new String(rawToken,charsetName) : new String(rawToken,strings[10]);
				BASE64Decoder decoder = new BASE64Decoder();
				data = decoder.decodeBuffer(tokenStr);
	   		} else if (derToken != null) {
	   			debug.out(5, strings[16]);
   			    data = derToken;
	   		} else if (base64Token != null) {
	   			debug.out(5, strings[22]);
	   		   	BASE64Decoder decoder = new BASE64Decoder();
	    	   	data = decoder.decodeBuffer(base64Token);
	   		}
			debug.out(5, strings[1] + new HexDumpEncoder().encodeBuffer(data));
	   		APReq apReq = null;
	   		// Reset on every call so that a wrapped token from an earlier call does not leak into
	   		// putResults.
	   		gssWrapped = false;
		   	// The first byte selects the format: 0x6E is the DER tag of a bare Kerberos AP-REQ,
		   	// and 0x60 is the tag of a GSS-API initial context token wrapping one. Any other value
		   	// is rejected, and an empty array fails here with an index exception that the outer
		   	// catch wraps.
		   	if (data[0] == 0x6E) {
		   		debug.out(5, strings[7]);
		   		apReq = new APReq(data);
		   	} else if (data[0] == 0x60) {		  		 
		        debug.out(5, strings[12]);
		        gssWrapped = true;
		        ByteArrayInputStream is = new ByteArrayInputStream(data);
		   	    // TokenHeader consumes the outer tag, length and mechanism OID from the stream,
		   	    // leaving the stream positioned at the mechanism token.
		   	    TokenHeader header = new TokenHeader(is);
		   	    Oid oid = header.getMechanism();
		   	    debug.out(5, strings[18] + oid.toString());

		       	if (!oid.equals(MECH_TYPE_KRB5)) {
			   			I18NException.throwGSSException(GSSException.BAD_MECH,0,strings[24],
			   				new String [] { oid.toString(), MECH_TYPE_KRB5.toString() });
		   	    }

		        int mechTokenLen = header.getMechTokenLen();
		        // The mechanism token must hold at least the two-byte prefix, which also keeps the
		        // copies below within range.
		        if (mechTokenLen < expectedMechPrefix.length) {
		   			throw new RuntimeException(strings[4]);
		        }
		        // readFully refuses a length larger than what the stream still holds, so a header
		        // that claims more data than is present fails as a defective token.
		        byte[] mechTokenBuff = readFully(is, mechTokenLen);
		        byte[] mechToken = new byte[mechTokenLen];
		        System.arraycopy(mechTokenBuff, 0, mechToken, 0, mechTokenLen);
		        byte[] mechWrapperIntro = new byte[2];
		        // The first two bytes are the token identifier and must equal expectedMechPrefix;
		        // the remainder is the DER AP-REQ. For a 300-byte mechanism token, mechWrapper
		        // receives bytes 2 to 299, which is 298 bytes.
		        System.arraycopy(mechToken, 0, mechWrapperIntro, 0, 2);
		        byte[] mechWrapper = new byte[mechToken.length - 2];
		        System.arraycopy(mechToken, 2, mechWrapper, 0, mechWrapper.length);
		        if (!Arrays.equals(mechWrapperIntro, expectedMechPrefix)) {
		   			throw new RuntimeException(strings[4]);
		  	  	}

		        apReq = new APReq(mechWrapper);
		   	}
		   	else {
		   		throw new RuntimeException(strings[9]);
		   	} 

	   		Ticket serviceTicket = apReq.getTicket();
	   		APOptions apOptions = apReq.getOptions();
			EncryptedData encryptedServicePart = serviceTicket.getEncryptedPart();

		    // realm and serverName are stored in fields because checkAuthenticator uses them in
		    // the replay cache key and buildServiceKey uses them for the principal, so these
		    // assignments must come before both.
		    realm = serviceTicket.getRealm().toString();
	   		debug.out(5, strings[15] + realm);
	   		serverName = serviceTicket.getServer().getNameString();
	   		debug.out(5, strings[21] + serverName);
	   		String serverNameAndRealm = serverName + "" + realm;
	   		credentials = null;
	   		// Errors while reading the Subject are printed and ignored so that the cache lookup
	   		// below still gets a chance.
	   		try {
		   		if (isUseSubjectCreds()) {
		   			credentials = loadServiceCreds(serverNameAndRealm);
		   			if (credentials != null) {
		   				debug.out(5,strings[0] + serverNameAndRealm);
		   			}
		   		}
	   		} catch (Exception e) {
	   			e.printStackTrace();
	   			debug.out(5,strings[6]);
	   			credentials = null;
	   		}
	   		
	   		// Reached when the Subject lookup was skipped, found nothing or failed; the configured
	   		// cache path is used if there is one, and null is passed otherwise.
	   		if( credentials == null ) {
	   			if (credentialCachePath != null ) { 
	   		   		debug.out(5, strings[11]);
	   		   		credentials = Credentials.getServiceCreds(serverNameAndRealm, new File(credentialCachePath));
	   			} else {  
			   		debug.out(5,strings[17]);
			   		credentials = Credentials.getServiceCreds(serverNameAndRealm,null);
	   			}
	   		}
	   		
		    // The key is matched to the ticket's encryption type, so the credentials must hold a
		    // key of that type.
		    serviceKey = credentials.getServiceKey(encryptedServicePart.getEType());
	        boolean gssFlag=true; 
	        byte[] decryptedBytes = null;
		   	// The three listed branches do the same thing: DES, AES128 and AES256 tickets are
		   	// decrypted with usage 2 and then passed through reset with gssFlag true. Other types
		   	// get the plain decrypt result without reset, and a KrbException at usage 2 triggers a
		   	// single retry with RETRY_USAGE; if the retry also fails, that exception propagates.
		   	if (encryptedServicePart.isDesEncType()) {
		   		decryptedBytes = encryptedServicePart.reset(encryptedServicePart.decrypt(serviceKey, TICKET_KEY_USAGE), gssFlag);
			} else if (encryptedServicePart.isAES128EncType()) {
			   	decryptedBytes = encryptedServicePart.reset(encryptedServicePart.decrypt(serviceKey, TICKET_KEY_USAGE), gssFlag);
			} else if (encryptedServicePart.isAES256EncType()) {
			   	decryptedBytes = encryptedServicePart.reset(encryptedServicePart.decrypt(serviceKey, TICKET_KEY_USAGE), gssFlag);
			} else {

				try {
					decryptedBytes = encryptedServicePart.decrypt(serviceKey, TICKET_KEY_USAGE);
                } catch (KrbException e) {
			   		decryptedBytes = encryptedServicePart.decrypt(serviceKey, RETRY_USAGE);
				}
			}
		
		   	EncTicketPart encServicePart = new EncTicketPart (decryptedBytes);
	        sessionKey = encServicePart.getEncryptionKey();
		   	// When the AP-REQ option at index 1 is set, the ticket's own key is replaced by the
		   	// session key held in the service credentials.
		   	if (apOptions.get(SESSION_KEY_FLAG_INDEX)) {
		   		sessionKey = credentials.getSessionKey();
		   	}
		    debug.out(5, strings[23]);
		 

		   	EncryptedData encryptedAuthenticator = apReq.getEncryptedAuthenticator();
	  		byte [] authenticatorBytes;
	        subKey = null;
	        checksumExtra = null;
		   	// Every branch decrypts with key usage 11; the session key's encryption type, not the
		   	// ticket's, decides whether reset is applied.
		   	if (EncryptedData.isDesEncType(sessionKey.getEType())) {
		   		authenticatorBytes = encryptedAuthenticator.reset(encryptedAuthenticator.decrypt(sessionKey, AUTH_USAGE_1), gssFlag);
	  			
			} else if (EncryptedData.isAES128EncType(sessionKey.getEType())) {
				authenticatorBytes = encryptedAuthenticator.reset(encryptedAuthenticator.decrypt(sessionKey, AUTH_USAGE_2), gssFlag);
			} else if (EncryptedData.isAES256EncType(sessionKey.getEType())) {
				authenticatorBytes = encryptedAuthenticator.reset(encryptedAuthenticator.decrypt(sessionKey, AUTH_USAGE_3), gssFlag);
			} else {
				authenticatorBytes = encryptedAuthenticator.decrypt(sessionKey, AUTH_USAGE_4);
			}
		   	authenticator = new Authenticator(authenticatorBytes);
		   	// The subkey may be null, and it is published only when present.
		   	subKey = authenticator.getSubKey();
	        // Validation runs after the subkey is read but before checksum parsing, so a rejected
	        // authenticator produces no results in context.
	        checkAuthenticator(authenticator, encServicePart);
	       
	
		   	        
	        // Only a present checksum is parsed. The layout read is a 4-byte little-endian length
	        // that must equal CB_SIZE (16), then 16 bytes of channel bindings, then 4 more bytes,
	        // which makes 24 bytes. Optional data then begins with 2 skipped bytes followed by a
	        // 2-byte little-endian length.
	        if( authenticator.getChecksum() != null ) {


	   
	            try
	            {
	          
	            	
      	
	            	int offset = 0; 
	            	
	            	//If we have a checksum, parse its channel bindings
	            	//and any extra data that follows
	            	byte[] checksumBytes  = authenticator.getChecksum().getBytes();
	            	// Checking the length first keeps the fixed-offset copies below within bounds.
	            	if( checksumBytes == null || checksumBytes.length < CKSUM_SIZE_MIN )
	            	{
	            		throw new RuntimeException(strings[14]);
	            	}
	            	
	            	
	            	// Take the ByteArray and convert it 
	            	// to an integer of the correct type;
	            	// this should only be little-endian
	            	int cbSize = readInt32LE( checksumBytes );
	                
	            	if( cbSize != CB_SIZE )
	            	{
	            		throw new RuntimeException(strings[3] + cbSize + strings[8]+CB_SIZE);
	            	}

	                // Across the length, bindings and four-byte field, offset moves 0 to 4 to 20
	                // to 24.
	                offset += 4;
	                
	                byte[] chanBindings = new byte[cbSize];
	                System.arraycopy(checksumBytes,offset,chanBindings,0,chanBindings.length);
	            
	                offset += chanBindings.length;
	                
	                byte[] checksumTypeBytes = new byte[4];
	                System.arraycopy(checksumBytes,offset,checksumTypeBytes,0,checksumTypeBytes.length);

	                offset += 4;
	                

	                  
	                // Exactly 24 bytes means no extra data. Lengths of 25 to 27 fall through to
	                // the final else and are rejected, because the extra header does not fit.
	                if( checksumBytes.length == CKSUM_SIZE_MIN )
	                {
	        	         //No extra data follows
	                }
	                //Lets assume its big enough and contains a extra length
	                //in slot 2.
	                else if( checksumBytes.length >= CKSUM_SIZE_MIN + 4 )
	                {	
	               
	                   // Skips the bytes at offsets 24 and 25, so the extra size is read from
	                   // offsets 26 and 27.
	                   offset += 2;
	                   
	                   byte[] checksumExtraSizeBytes = new byte[2];
	                   System.arraycopy(checksumBytes,offset,checksumExtraSizeBytes,0,checksumExtraSizeBytes.length);
	           	   
	                   //extra size is LE.
	                   int cksumExtraSize = readIntLE(checksumExtraSizeBytes,2);
	                
	                   // Offset becomes 28. The declared size must equal the bytes remaining: a
	                   // 40-byte checksum must declare 12, and checksumExtra then receives bytes
	                   // 28 to 39.
	                   offset += 2;
	                 
	                   //Do a sanity check, just incase.
	                   if( cksumExtraSize != checksumBytes.length - CKSUM_SIZE_MIN - 4 )
	                   {
	            		   throw new RuntimeException(strings[20]);
	                   }
	                   
	                   checksumExtra = new byte[cksumExtraSize];
	                   System.arraycopy(checksumBytes,offset,checksumExtra,0,checksumExtra.length);
	                }
	                else {
	            	   throw new RuntimeException(strings[14]);   
	                }

	            }
	            catch(Exception e)
	            {
	            	throw e;
	            }
		   	}

		   	
			// Keys are reduced to byte arrays here because putResults publishes raw bytes for the
			// session key and subkey.
			keyBytes = sessionKey.getBytes();
			subKeyBytes = null;
			if (subKey != null) {
				subKeyBytes = subKey.getBytes();
		  	    debug.out(5, strings[26]);
			} 
	
	
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Runs only after the try completes, so a failure above throws before any entry reaches
		// context.
		putResults(context);
	 }
	
	/**
	 * Writes each result under a key from the strings table. Most values also get a second entry
	 * holding the value's class name; checksumExtra is written without one. The GSS-wrapped
	 * indicator is always written, as Integer 1 or 0, while the other entries appear only when
	 * their value is non-null.
	 */
	private void putResults(Map<String, Object> context) {
		if (isGssWrapped()) {
			Integer gssWrapped = new Integer(1);
			context.put(strings[61], gssWrapped);
			context.put(strings[59], gssWrapped.getClass().getName()); 
		} else {
			Integer gssWrapped = new Integer(0);
			context.put(strings[61], gssWrapped);
			context.put(strings[59], gssWrapped.getClass().getName()); 
		}
		if (keyBytes != null) {
			context.put(strings[58], keyBytes);
			context.put(strings[57], keyBytes.getClass().getName()); 
		}
		if (subKeyBytes != null) {
			context.put(strings[56], subKeyBytes);
			context.put(strings[55], subKeyBytes.getClass().getName()); 
		}
		if (checksumExtra != null) {
			context.put(strings[54], checksumExtra);
		}
		// buildServiceKey yields null on any failure, and then no service key entry is written.
		KerberosKey serviceKey = buildServiceKey();
		if (serviceKey != null) {
			context.put(strings[53], serviceKey);
			context.put(strings[52], serviceKey.getClass().getName()); 
		}
		if (sessionKey != null) {
			Integer sessionKeyType = new Integer(sessionKeyType());
			context.put(strings[66], sessionKeyType);
			context.put(strings[65], sessionKeyType.getClass().getName()); 
		}
		if (subKey != null) {
			Integer subKeyType = new Integer(subKeyType());
			context.put(strings[64], subKeyType);
			context.put(strings[63], subKeyType.getClass().getName()); 
		}
		if (subject != null) {
			context.put(strings[62], subject);
			context.put(strings[60], subject.getClass().getName());
		}
	}

	/**
	 * invoke changes this only when it attempts a login or finds a Subject; otherwise the value
	 * set by a caller or left by an earlier call remains.
	 */
	public void setUseSubjectCreds(boolean useSubjectCreds) {
		this.useSubjectCreds = useSubjectCreds;
	}
	
	private boolean isUseSubjectCreds() {
		return useSubjectCreds;
	}
	/**
	 * Set per token in invoke and read by putResults.
	 */
	private boolean gssWrapped= false;
	
	private boolean isGssWrapped() {
		return gssWrapped;
	}
	
	private static final String tokenLabel = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
	/**
	 * Token identifier that must precede the AP-REQ inside a GSS-wrapped token.
	 */
	private static final byte[] expectedMechPrefix = new byte[] { 0x01, 0x00}; 
	/**
	 * Key usage for decrypting the ticket's encrypted part.
	 */
	private static final int TICKET_KEY_USAGE = 2;
    /**
     * Bit of the AP options that decides which session key decrypts the authenticator.
     */
    private static final int SESSION_KEY_FLAG_INDEX = 1;
    private static final int ZERO_VALUE = 0;
  
    //Checksum values
    public final static int CB_SIZE = 16; 	
    public final static int CKSUMTYPE_KRB = 0x8003; 
    /**
     * The 4-byte length, 16-byte bindings and 4-byte field together form the smallest checksum
     * accepted.
     */
    public final static int CKSUM_SIZE_MIN = 24;
    //usages
    private static final int GSS_USAGE_A = 2; 
    private static final int GSS_USAGE_B = 2; 
    private static final int GSS_USAGE_C = 2; 
    private static final int GSS_USAGE_D = 2; 
	/**
	 * All four usages equal 11, so every authenticator branch decrypts with the same key usage.
	 */
	private static final int AUTH_USAGE_1 = 11;
	private static final int AUTH_USAGE_2 = 11;
	private static final int AUTH_USAGE_3 = 11;
	private static final int AUTH_USAGE_4 = 11;
	
	
	
	/**
	 * Used only as the second attempt for ticket encryption types other than DES and AES.
	 */
	private static final int RETRY_USAGE= 8;
	/**
	 * Static, so it is shared by all instances and threads, and it is accessed only inside a block
	 * synchronized on the map itself. Keys are lists of server, realm, client, time and
	 * microseconds; values are authenticator times used for expiry.
	 */
	private static final Map<List<Object>, KerberosTime> replayCache = new HashMap<List<Object>, KerberosTime>();
	/**
	 * Filled by the static block below. The mechanism OID block further down reads entry 67, so it
	 * must stay after this block, because static initializers run in source order.
	 */
	private static String[] strings = new String[68];

	/**
	 * Each entry comes from the same chain of four character transforms applied to a literal.
	 */
	static 
	{
		strings[0] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[1] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[2] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[3] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[4] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[5] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[6] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[7] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[8] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[9] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[10] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[11] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[12] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[13] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[14] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[15] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[16] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[17] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[18] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[19] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[20] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[21] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[22] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[23] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[24] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[25] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[26] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[27] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[28] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[29] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[30] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[31] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[32] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[33] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[34] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[35] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[36] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[37] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[38] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[39] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[40] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[41] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[42] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[43] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[44] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[45] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[46] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[47] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[48] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[49] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[50] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[51] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[52] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[53] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[54] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[55] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[56] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[57] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[58] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[59] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[60] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[61] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[62] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[63] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[64] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[65] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[66] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
		strings[67] = fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d(""))));
	}
	
	/**
	 * Returns 0 when there is no session key, though putResults calls it only when one exists.
	 */
	private int sessionKeyType() {
		if (sessionKey != null) {
			return sessionKey.getEType(); 
		}
		return 0;
	}
	private int subKeyType() {
		if (subKey != null) {
			return subKey.getEType();
		}
		return 0;
	}

	/**
	 * Throws a GSSException unless every check passes. The authenticator's client must match the
	 * ticket's client once missing realms are filled in, and its time must be within clock skew of
	 * now. The same authenticator must not have been seen within the skew window. The ticket's
	 * start time, or its auth time, must not be later than now beyond the skew, and now must not
	 * be past its end time beyond the skew. The INVALID flag must be clear. This depends on invoke
	 * having already set serverName and realm.
	 */
	private void checkAuthenticator(Authenticator authenticator, EncTicketPart encTicket) throws GSSException { 
		KerberosTime ctime = authenticator.getTime();
		PrincipalName cname = authenticator.getClient();
		PrincipalName client = encTicket.getClient();

		try {
			// Microseconds are merged into ctime before any comparison, so the skew check and the
			// replay key see the full timestamp.
			ctime.setMicroSeconds(authenticator.getMicroSeconds());
			// Realms are copied in only when absent, so the principal equality below compares
			// complete names.
			if (cname.getRealm() == null) {
				cname.setRealm(authenticator.getRealm());
			}
			if (client.getRealm() == null) {
				client.setRealm(encTicket.getClientRealm());
			}
		} catch (KrbException e) {
			I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), strings[33], new String[] { e.toString() });
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[29], new String[] { e.toString() });
		}
		if (!cname.equals(client)) {
	        String partialClient = null;
	        if (client != null) {
	            partialClient = client.toString();
	        }
	        if (partialClient != null) {
	            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 36, strings[34], new String[] {cname.toString(),partialClient });
	        } else {
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 36, strings[30], new String[] { cname.toString() });
	        }
		}
		boolean isValidInitiator = ctime.inClockSkew();
		if (!isValidInitiator) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 37, strings[27], new Date[] { ctime.toDate() });
	    }
		// an authenticator seen within the clock skew is a replay (RFC 4120, 3.2.3)
		synchronized (replayCache) {
			// Expired entries are removed before insertion, so the map holds only authenticators
			// still inside the skew window. A non-null put result means an equal key was already
			// present, so the same client, server, time and microseconds arrived again.
			replayCache.values().removeIf(seen -> !seen.inClockSkew());
			if (replayCache.put(Arrays.asList(serverName, realm, cname.toString(), ctime.toDate(), new Integer(authenticator.getMicroSeconds())), ctime) != null) {
				throw new GSSException(GSSException.DUPLICATE_TOKEN, 34, null);
			}
		}
		KerberosTime etime = encTicket.getStartTime();
		// A ticket without a start time is judged by its auth time.
		if (etime == null) {
			etime = encTicket.getAuthTime();
		}
		KerberosTime now = new KerberosTime(true);
		if (etime.greaterThanWRTClockSkew(now)) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 33, strings[31] , new Date[] { etime.toDate(), now.toDate() });
		 }
		// A ticket is still accepted slightly after its end time, up to the clock skew.
		if (now.greaterThanWRTClockSkew(encTicket.getEndTime())) { 
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 32, strings[28], new Date[] { now.toDate(), encTicket.getEndTime().toDate() });
		}
	
		TicketFlags tflags = encTicket.getTicketFlags();
		if ((tflags != null) && tflags.get(7)) { // INVALID
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 33, strings[32]);
		}
	}

	/**
	 * Reads exactly len bytes from is with a single read call. A negative length, a length larger
	 * than available(), an I/O error or a short read each end in a DEFECTIVE_TOKEN GSSException.
	 * The check relies on available() reporting the remaining count, as ByteArrayInputStream does.
	 */
	private byte[] readFully(InputStream is, int len) throws GSSException {
		int available = 0;
		try {
			available = is.available();
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[46], new String [] { e.toString() });
		}
		if (len < 0 || len > available) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[47], new Integer [] { new Integer(len), new Integer(available) });
		}
		byte[] result = new byte[len];
		int numBytes = 0;
		try {
			numBytes = is.read(result, 0, len);
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[46], new String [] { e.toString() });
		}
		if (numBytes != len) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[47], new Integer [] { new Integer(len), new Integer(numBytes) });
		}
		return result;
	}
	/**
	 * Fetches the service keys and then a ticket for the principal through two privileged actions,
	 * rethrowing the wrapped exception of either as a GSSException. With a ticket, Credentials are
	 * built from it and the keys are attached. Without a ticket, Credentials are built from the
	 * keys alone, named after the first key's principal. If neither path yields credentials, a
	 * NO_CRED GSSException names the principal.
	 */
	private Credentials loadServiceCreds(String servicePrincipal) throws GSSException
	{
		Credentials credentials = null;
		String principal = servicePrincipal;
		KerberosTicket ticket =  null;
		EncryptionKey serviceKeys[] = null;
		KerberosKey kserviceKeys[] = null;
		
			try {
				kserviceKeys = (KerberosKey[]) AccessController.doPrivileged(new GetServiceKeysAction(this,principal));
			} catch (PrivilegedActionException e) {
				throw (GSSException)e.getException();
			}

			try {
				ticket = (KerberosTicket)AccessController.doPrivileged(new GetServiceTicketAction(this,principal));
				} catch (PrivilegedActionException e)
			{
				throw (GSSException)e.getException();
			}
		
		
		if (ticket != null) {
			
			if(kserviceKeys != null) {
		    	
			    // KerberosKey objects are converted one for one into EncryptionKey, keeping type
			    // and version number, so that getServiceKey can later select a key by type.
			    serviceKeys = new EncryptionKey[kserviceKeys.length];
				for (int i = 0; i < kserviceKeys.length; i++ ) {	
					serviceKeys[i] = new EncryptionKey(kserviceKeys[i].getEncoded(),kserviceKeys[i].getKeyType(), new Integer(kserviceKeys[i].getVersionNumber()));
				}
			}	
			
			try {
		    	credentials = new Credentials(ticket.getEncoded(),
		    									ticket.getClient().getName(), 
		    									ticket.getServer().getName(), 
		    									ticket.getSessionKey().getEncoded(), 
		    									ticket.getSessionKeyType(), 
		    									ticket.getFlags(), 
		    									ticket.getAuthTime(), 
		    									ticket.getStartTime(), 
		    									ticket.getEndTime(), 
		    									ticket.getRenewTill(),
		    									ticket.getClientAddresses()); 
		    	
			} catch (KrbException e) {
	    		I18NException.throwGSSException(GSSException.NO_CRED, 0, strings[48], new String[] { e.toString() });
	        } catch (Exception e) {
	    		I18NException.throwGSSException(GSSException.NO_CRED, 0, strings[50], new String[] { e.toString() });
	        }
	        // Keys are attached only after ticket-based Credentials were built, and a failure at
	        // this step is reported as FAILURE rather than NO_CRED.
	        if (credentials != null) {
	        	if(serviceKeys != null) {
		        	try {
		        		credentials.setServiceKeys(serviceKeys);
		        	} catch (Exception e) {
		    			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[49], new String[] { e.toString() });
		    		}
		        }
	        }
		    	
		} else {
			if (kserviceKeys != null) {		    	
		    	EncryptionKey keySet[] = new EncryptionKey[kserviceKeys.length];
				for (int i = 0; i < kserviceKeys.length; i++ ) {	
					keySet[i] = new EncryptionKey(kserviceKeys[i].getEncoded(),kserviceKeys[i].getKeyType(), new Integer(kserviceKeys[i].getVersionNumber()));	
				} 
				try {
			       	credentials = new Credentials(kserviceKeys[0].getPrincipal().getName(),keySet);					    	
			     } catch (KrbException e) {
			    		I18NException.throwGSSException(GSSException.NO_CRED, 0, strings[48], new String[] { e.toString() });
		        }				
			}
		}
		if(credentials == null) {
			I18NException.throwGSSException(GSSException.NO_CRED, 0,  strings[51], new String[] { servicePrincipal });
		}		
		return credentials;
	
	}
    /** 
     * Reads the first four bytes as a little-endian integer.
     */
    static int readInt32LE(byte val[])
    {
    	// For {0x10, 0x00, 0x00, 0x00} the loop runs i = 3, 2, 1, 0 and shifts in byte 3 first,
    	// giving 16; the array must hold at least four bytes.
    	int  ccount = ZERO_VALUE; 
	    int i = 4;
	   
	    //Byte 0 LSB, byte 3 MSB
	    while( --i >= 0 )
	    	ccount = (ccount << 8) | (val[i] & 0x00FF );
	    return ccount;
	    
	}
       
    //Another one for little endian
    static int readIntLE(byte[] val, int size)
    {
        int  ccount = ZERO_VALUE; 
        // Size is clamped to the range 0 to 4, so a size of 0 or less returns 0 and larger sizes
        // read only four bytes. For {0x0C, 0x00} with size 2 the result is 12.
        int i = size > 4 ? 4 : size < 0 ? ZERO_VALUE : size;
         	   
        //Byte 0 LSB, byte 3 MSB
	    while(--i >= 0)
	    	ccount = (ccount << 8) | (val[i] & 0x00FF );
	    return ccount;	       
    }
    /**
     * Builds a KerberosKey for the service principal from serviceKey, using version 0 when the key
     * has no version number. Any exception is printed and turned into null, so putResults does not
     * fail.
     */
    private KerberosKey buildServiceKey() {
    	KerberosKey serverKey = null;
		try {
			if (serviceKey != null) {
			  	Integer version = serviceKey.getKeyVersionNumber();
			    serverKey = new KerberosKey(new KerberosPrincipal(serverName + "" + realm), serviceKey.getBytes(), serviceKey.getEType(), (version != null)?version.intValue():ZERO_VALUE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} 
		return serverKey;
	}
    /**
     * Set by the static block below; it stays null if Oid construction fails, and that error is
     * only logged.
     */
    public static Oid MECH_TYPE_KRB5;    
    static
	{
        try 
        {
        	MECH_TYPE_KRB5 = new Oid(strings[67]);
        }
        catch(Exception e) {
            new Debug().out(5,fromCharsXorKey1(toCharsXor1f(fromCharsXorKey2(toCharsXor4d("")))) + e);
        }
	}
    /**
     * Static accessors that let other classes in the package read or change the private subject,
     * useSubjectCreds and debug fields of a given instance; setSubject returns the Subject it
     * stores.
     */
    static Subject getSubject(KerberosTokenConsumer token) {
    	return token.subject;
    }
    static boolean getUseSubjectCreds(KerberosTokenConsumer token) {
    	return token.useSubjectCreds;
    }
    static Subject setSubject(KerberosTokenConsumer token, Subject subject) {
    	token.subject = subject;
    	return subject;
    }
    static Debug getDebug(KerberosTokenConsumer token) {
    	return token.debug;
    }
	/**
	 * Arrays of any length other than one are returned unchanged. For a one-character array, that
	 * character is XORed with 0x1f in place and the same array is returned.
	 */
	private static char[] toCharsXor1f(String asString)
	{
		char flow[] = asString.toCharArray();

	    do
	    {
	    	int p = flow.length;
	        char ach[] = flow;
	        byte byte0 = 2;
	        if(p != 1)
	            return flow;

	        flow = ach;
	    } while(flow.length == 0);

	    char ach1[] = flow;
	    char ac2[] = ach1;
	    char ac3[] = ac2;
	    char ac4[] = ac3;
	    char ac5[] = ac4;
	    int i = 0;
	    ac5[i] = (char)(ac4[i] ^ 0x1f);
	    return ac3;
	}
	
	/**
	 * XORs each character of the array in place with an entry of a five-entry key chosen by index
	 * modulo five, then returns the interned String. The first loop pass does nothing when the
	 * length is not one, and each later pass handles one character; a one-character array is
	 * handled in the first pass, and an empty array skips the XOR step entirely.
	 */
	private static String fromCharsXorKey1(char chars[])
	{
	    int i = chars.length;
	    int j = 0;			
	    int k = i;
	    char array[] = chars;
	    boolean flag = false;
	    if(i == 1)
	        flag = false;
	    else
	        flag = true;
	    do
	    {
	        if(!flag)
	        {
	            char ac[] = array;
	            int i1 = j;
	            for(;;)
	            {
	                int k1 = ac[i1];
	                int ai[] = new int[5];
	                ai[0] = 118;
	                ai[1] = 23;
	                ai[2] = 105;
	                ai[3] = 68;
	                ai[4] = 31;
	                int j1 = ai[j % 5];
	                ac[i1] = (char)(k1 ^ j1);
	                j++;
	                if(k == 0)
	                    break;
	                flag = true;
	                break;
	            }
	        }
	        int l1 = k;
	        if(l1 <= j)
	            return (new String(array)).intern();
	        flag = false;
	    } while(true);
	}
	/**
	 * Works like toCharsXor1f but XORs a single character with 0x4d.
	 */
	private static char[] toCharsXor4d(String asString)
	{
		char flow[] = asString.toCharArray();

	    do
	    {
	    	int p = flow.length;
	        char ach[] = flow;
	        byte byte0 = 2;
	        if(p != 1)
	            return flow;

	        flow = ach;
	    } while(flow.length == 0);

	    char ach1[] = flow;
	    char ac2[] = ach1;
	    char ac3[] = ac2;
	    char ac4[] = ac3;
	    char ac5[] = ac4;
	    int i = 0;
	    ac5[i] = (char)(ac4[i] ^ 0x4d);
	    return ac3;
	}
	
	/**
	 * Works like fromCharsXorKey1 but uses a different five-entry key.
	 */
	private static String fromCharsXorKey2(char chars[])
	{
	    int i = chars.length;
	    int j = 0;			
	    int k = i;
	    char array[] = chars;
	    boolean flag = false;
	    if(i == 1)
	        flag = false;
	    else
	        flag = true;
	    do
	    {
	        if(!flag)
	        {
	            char ac[] = array;
	            int i1 = j;
	            for(;;)
	            {
	                int k1 = ac[i1];
	                int ai[] = new int[5];
	                ai[0] = 39;
	                ai[1] = 95;
	                ai[2] = 60;
	                ai[3] = 81;
	                ai[4] = 77;
	                int j1 = ai[j % 5];
	                ac[i1] = (char)(k1 ^ j1);
	                j++;
	                if(k == 0)
	                    break;
	                flag = true;
	                break;
	            }
	        }
	        int l1 = k;
	        if(l1 <= j)
	            return (new String(array)).intern();
	        flag = false;
	    } while(true);
	}
}
