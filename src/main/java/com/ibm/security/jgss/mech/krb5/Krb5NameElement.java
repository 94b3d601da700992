package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * This class is the Krb5 implementation of GSSNameSpi. That is,
 * it is a Krb5 specific class that represents the GSS-API 'internal'
 * name.
 */
class Krb5NameElement implements GSSNameSpi
{
    private PrincipalName principal = null;
    private Debug debug = new Debug();
    private Oid nameType = null;

    static private Oid krb5NameTypeOid;

    static private Charset charset;

    /**
     * These are the names types that are supported by this
     * GSSNameSpi.
     */
    static private final Oid supportedNameTypes[];

    static private String[] messages = { 
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))),
    decodeStringKeyA(toCharsMask114(decodeStringKeyB(
        toCharsMask24("")))) };

    static {
	charset = Charset.forName(decodeStringKeyA(toCharsMask114(
	    decodeStringKeyB(toCharsMask24("")))));
	try {
	    krb5NameTypeOid = 
		new Oid(messages[33]);
	} catch (Exception e) {
	    Debug debug = new Debug();
	    debug.out(5, decodeStringKeyA(toCharsMask114(
		decodeStringKeyB(toCharsMask24("")))) + e);
	}
	supportedNameTypes = new Oid[] {GSSName.NT_HOSTBASED_SERVICE,
					GSSName.NT_USER_NAME,
					GSSName.NT_MACHINE_UID_NAME,
					GSSName.NT_STRING_UID_NAME,
					GSSName.NT_EXPORT_NAME,
					GSSName.NT_ANONYMOUS,
					GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743,
					krb5NameTypeOid};
    }
    
    public Provider getProvider() {
	return Krb5MechFactory.getProvider();
    }
    
    /**
     * Compares this name with another name.
     * @param name the name to compare with
     * @return true if they are the same name; false if not or cannot be determined
     */
    public boolean equals(GSSNameSpi name) throws GSSException {
	if ((name == null) || !(name instanceof Krb5NameElement) ||
	    isAnonymousName() || name.isAnonymousName()) {
	    return false;
	}

	Krb5NameElement that = (Krb5NameElement) name;

	if ((principal == null) || (that.principal == null)) {
	    // don't assume they equal if no principal names
	    return false;
	}
	
	return principal.equals(that.principal);
    }
    
    /**
     * Exports this name to the transportable representation.
     * @return the flattened name
     */
    public byte [] export() throws GSSException {
	
	if (principal == null) {
	    return new byte[0];
	}
	
	try {
	    String name = principal.toString();

	    byte[] princBytes = name.getBytes(charset);
	    int princLen = princBytes.length;
	
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    
	    bos.write((princLen >>> 24) & 0xFF);
	    bos.write((princLen >>> 16) & 0xFF);
	    bos.write((princLen >>>  8) & 0xFF);
	    bos.write((princLen >>>  0) & 0xFF);
	    bos.write(princBytes, 0, princLen);
	    
	    return bos.toByteArray();
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.BAD_NAME, 0, messages[1],
					    new String[] {e.toString()});
	    return null;
	}
    }
    
    /**
     * Returns the Oid of the Kerberos mechanism.
     * @return krb5Mechanism oid
     */
    public Oid getMechanism() {
	return Krb5MechFactory.getMechanismOid();
    }
    
    /**
     * prints the name (for debugging)
     * @return the name as a string
     */
    public String toString() {
	if (principal != null) {
	    return principal.toString();
	} else {
	    return null;
	}
    }
    
    /**
     * Determines if this name is an anonymous name.
     * @return true if it is anonymous
     */
    public boolean isAnonymousName() {
	if (nameType != null && nameType.equals(GSSName.NT_ANONYMOUS)) {
	    return true;
	} else {
	    return false;
	}
    }
    
    /**
     * Get the list of supported nametypes.
     * @return the array of supported name types.
     */
    static Oid[] getSupportedNameTypes() {
	return supportedNameTypes;
    }
    
    /**
     * Creates a Kerberos Principal from an exported name
     * blob.
     * @param bytes the exported name blob
     */
    private PrincipalName parseExportedName(byte[] bytes)
	throws GSSException {
	
	int idx = 0;
	
	// decode type_id_length
	if (bytes.length < idx+4) {
	    I18NException.throwGSSException(GSSException.BAD_NAME, 0,
					    messages[15],
					    new Integer[] {new Integer(bytes.length)});
	}
	
	int princLen = ((bytes[idx] & 0xFF)<<24) + ((bytes[idx+1] & 0xFF)<<16) +
	    ((bytes[idx+2] & 0xFF)<<8) + ((bytes[idx+3] & 0xFF)<<0) ;
	idx += 4;
	
	if ((princLen < 0) || (bytes.length - idx < princLen)) {
	    I18NException.throwGSSException(GSSException.BAD_NAME, 0,
					    messages[15],
					    new Integer[] {new Integer(bytes.length)});
	}
	
	byte[] princBytes = new byte[princLen];
	System.arraycopy(bytes, idx, princBytes, 0, princLen);
	
	
	// Now parse the principal name and instantiate
	// the PrincipalName.
	
	String nameStr = null;
	try {
	    nameStr = new String(princBytes, messages[12]);
	} catch (Exception e) {
	    nameStr = new String(princBytes);
	}
	
	debug.out(5, messages[16] + nameStr);
	
	try {
	    PrincipalName p = new PrincipalName(nameStr);
	    return p;
	} catch (KrbException ke) {
	    I18NException.throwGSSException(GSSException.BAD_NAME, ke.returnCode(),
					    messages[14], new String[] {ke.toString()});
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.BAD_NAME, 0, messages[13],
					    new String[] {e.toString()});
	}
	return null;
    }
    
    /**
     * Utility method that constructs the PrincipalName from a
     * string.
     */
    private void initFromString(String inputName, Oid nameType)
	throws GSSException {	
	
	if (inputName == null) {
	    I18NException.throwGSSException(GSSException.BAD_NAME, 0, messages[10]);
	}
	
	if (nameType == null) {
	    nameType = GSSName.NT_USER_NAME;
	} else {
	    if (!nameType.containedIn(getSupportedNameTypes())) {
		I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, messages[31],
						new String[] {nameType.toString()});
	    }
	}
	
	this.nameType = nameType;
	initPrincipal(inputName, nameType);
    }
    
    /**
     * Constructs a GSSpecific name from
     * String form using the supplied method.
     * @param name The String name representation to be imported
     * @param type the name type for this particular name
     * @throws GSSException If an error related to the format or
     * type of the name occurs.
     */
    Krb5NameElement(String name, Oid type) throws GSSException {
	initFromString(name, type);
    }
    
    /**
     * Constructs a GSSpecific name from Exported Name format
     * or from a simple byte[] of printable name.
     * @param nameBytes The byte array name representation to be imported
     * @param type the name type for this particular name
     * @throws GSSException If an error related to the format or
     * type of the name occurs.
     */
    Krb5NameElement(byte[] nameBytes, Oid type) throws GSSException {
	
	if (nameBytes == null) {
	    I18NException.throwGSSException(GSSException.BAD_NAME, 0, messages[10]);
	}
	
	if ((type != null) && type.equals(GSSName.NT_EXPORT_NAME)) {
	    // Parse the name as an exported name token
	    principal = parseExportedName(nameBytes);
	    return;
	}
	
	String inputName = null;
	try {
	    inputName = new String(nameBytes, messages[12]);
	} catch (UnsupportedEncodingException uee) {
	    inputName = new String(nameBytes);
	}
	
	initFromString(inputName, type);
    }
    
    /*
     * Constructs a name from a Kerberos principal name.
     * @param name KerberosPrincipalName to be imported.
     * @throws GSSException If the name is null.
     */
    Krb5NameElement(PrincipalName name) throws GSSException {
        if (name == null) {
	    I18NException.throwGSSException(GSSException.BAD_NAME, 0, messages[10]);
        }
	principal = name;
    }
    
    /**
     * Create a PrincipalName based on a name string.
     * @param inputName the name to construct the name from.
     */
    private void initPrincipal(String inputName, Oid nameType) throws GSSException {
	int nt = PrincipalName.KRB_NT_UNKNOWN;
	
	if (nameType.equals(GSSName.NT_HOSTBASED_SERVICE) ||
	    nameType.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {
	    /**
	     * Need to get the Realm - ask the realm lookup action,
	     * else look in the Config file for the host, then for its
	     * domain. Otherwise recourse to using the domain name.
	     */
	    debug.out(5, messages[18] + inputName);
	    String name = inputName;
	    name = canonicalizeServiceName(name);
	    debug.out(5, messages[30] + name);
	    
	    // the canonical name must contain a host part
	    int index = name.indexOf('@');
	    if (index == -1) {
		String tmpMsg = messages[29];
		I18NException.throwGSSException(GSSException.BAD_NAME, 0,
	    				messages[27],
	    				new String[] {tmpMsg, name});
	    }

	    // convert service@host to service/host format
	    name = name.replace('@', '/');
	    String hostname = name.substring(index+1);
	    debug.out(5, messages[26] + hostname);

	    Config conf = null;
	    try {
		conf = Config.getInstance();
	    } catch (KrbException ke) {
		I18NException.throwGSSException(GSSException.FAILURE, 0, messages[25],
						new String[] {ke.toString()});
	    }
	    
	    String krb5RealmName = (String)AccessController.doPrivileged(new ServiceRealmAction(this));
	    
	    if (krb5RealmName == null) {
		krb5RealmName = conf.getDefault(hostname, messages[24]);
	    }
	    
	    // There is still no realm
	    if (krb5RealmName == null) {
		
		// try the domain part of the host name
		String dnsName = null;
		debug.out(5, messages[23]);
		
		int i = hostname.indexOf('.');
		if (i != -1) {
		    dnsName = hostname.substring(i);
		}
		
		if (dnsName != null) {
		    debug.out(5, messages[22] + dnsName);
		    
		    dnsName = conf.getDefault(dnsName, messages[24]);
		    
		    if (dnsName == null) {
			debug.out(5, messages[21]);
			dnsName = hostname;
			dnsName = dnsName.substring(i+1).toUpperCase();
		    }
		} else {
		    debug.out(5, messages[20]);
		    dnsName = conf.getDefault(messages[3], messages[2]);
		}
		
		krb5RealmName = dnsName;		
	    }
	    
	    if (krb5RealmName == null) {
		I18NException.throwGSSException(GSSException.BAD_NAME, 0,
						messages[19],
						new String[] {name});
	    }
	    debug.out(5, messages[17]+ krb5RealmName);

	    name = name + "" + krb5RealmName;
	    inputName = name;
	}
	
	if (nameType.equals(GSSName.NT_USER_NAME)) {
	    
	    Config conf = null;
	    try {
		conf = Config.getInstance();
	    } catch (Exception e) {
		I18NException.throwGSSException(GSSException.FAILURE, 0, messages[25],
						new String[] {e.toString()});
	    }
	    // See if the realm is specified
	    if (inputName.indexOf('@') == -1) {
		inputName += "" + conf.getDefault(messages[3],
						  messages[2]);
	    }    	  
	} 
	
	nt = nameTypeCode(nameType);
	
	try {
	    principal = new PrincipalName(inputName, nt);
	} catch (KrbException ke) {
	    I18NException.throwGSSException(GSSException.BAD_NAME, ke.returnCode(),
					    messages[14], new String[] {ke.toString()});
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.BAD_NAME, 0, messages[13],
					    new String[] {e.toString()});
	}
	debug.out(5, messages[28] + principal.toString());
    }
    
    /**
     * Returns the string nametype for this type of name.
     * @return the oid for the string nametype
     */
    public Oid getStringNameType()  {
        if (principal == null) {
    	    return null;
	}
	try {
	    int type = principal.getNameType();
	    debug.out(5, messages[0] + type);
	    return oidForNameType(type);
	} catch (Exception e) {
	}
	return null;
    }
    
    /**
     * Gets the Oid for a Kerberos nametype
     * @param type nametype integer value
     * @return the Oid nametype oid
     */
    private static Oid oidForNameType(int type) throws GSSException {
	Oid nameType = null;
	
	switch(type) {
	case PrincipalName.KRB_NT_UNKNOWN:
	case PrincipalName.KRB_NT_PRINCIPAL:
	    nameType = GSSName.NT_USER_NAME;
	    break;
	case PrincipalName.KRB_NT_SRV_HST:
	    nameType = GSSName.NT_HOSTBASED_SERVICE;
	    break;
	case PrincipalName.KRB_NT_SRV_INST:
	default:
	    I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, messages[32],
					    new Integer[] {new Integer(type)});
	}
	return nameType;
    }

    private static int nameTypeCode(Oid nameType) throws GSSException {
	
	int nt = PrincipalName.KRB_NT_UNKNOWN;
	
	if (nameType.equals(GSSName.NT_USER_NAME) ||
	    nameType.equals(krb5NameTypeOid)) {
	    nt = PrincipalName.KRB_NT_PRINCIPAL;
	} else if (nameType.equals(GSSName.NT_HOSTBASED_SERVICE) ||
	    nameType.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {
	    nt = PrincipalName.KRB_NT_SRV_HST;
	}
	return nt;
    }
    
    /**
     * Utility method to aid in resolving service names
     * using DNS.
     */
    private String canonicalizeServiceName(String name)
	throws GSSException {

	String service = null;
	String host = null;
	
	try {
	    InetAddress ia = null;
	    Character dividor = new Character('@');
	    String serviceDividor = dividor.toString();
	    int index = name.indexOf('@');
	    
	    if (index == -1) {
		// no host name in service
		host = InetAddress.getLocalHost().getHostName();
		service = name;
	    } else {
		// first sanity check
		if (name.startsWith(serviceDividor) || name.endsWith(serviceDividor)) {
		    I18NException.throwGSSException(GSSException.BAD_NAME, 0,
						    messages[8],
						    new String[] {name, serviceDividor});
		}
		
		// check for an escaped dividor
		if (name.charAt(index-1) == '\\') {
		    I18NException.throwGSSException(GSSException.BAD_NAME, 0,
						    messages[5],
						    new String[] {name, serviceDividor});
		}
		
		// check that it's the last dividor
		if (name.indexOf('@', index+1) != -1) {
		    I18NException.throwGSSException(GSSException.BAD_NAME, 0,
						     messages[9],
						     new String[] {name, serviceDividor});
		}
		host = name.substring(index+1);
		service = name.substring(0, index);
	    } 
	    try {
		ia = InetAddress.getByName(host);
		String canonicalHost = InetAddress.getByName(ia.getHostAddress()).getHostName();
		debug.out(5, messages[6] + canonicalHost);
		host = canonicalHost;
	    } catch (Exception e) {
		debug.out(5, messages[4]);
	    }
	    // to lowercase
	    host = host.toLowerCase();
	    return (service + serviceDividor + host);
	} catch (GSSException ge) {
	    throw ge;
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[7],
					    new String[] {e.toString()});
	}
	return null;
    }
    
    /**
     * Get the realm name for this principal
     * @return the realm name for this principal
     */
    String getRealm() {

	String krb5RealmName = null;

	if (principal != null) {
	    krb5RealmName = principal.getRealmString();
	}
	
	if (krb5RealmName == null) {
	    // recourse to using default realm
	    krb5RealmName = getDefaultRealm();
	}
	
	return krb5RealmName;
    }
    
    /**
     * get the PrincipalName
     */
    PrincipalName getPrincipal() {
	return principal;
    }
    
    /**
     * Create a Service Principal String based on a
     * host based service name.
     *
     * @param servName host based service name, or null for the
     * default service
     * @return fully qualified servicePrincipal
     */
    static String toPrincipalString(String servName) throws GSSException {
	return parseServicePrincipal(servName).toString();
    }
    
    static PrincipalName parseServicePrincipal(String servName) throws GSSException {
	String serviceName = servName;
	
	if (serviceName == null) {
	    serviceName = messages[11];	    
	}
	return new Krb5NameElement(serviceName,GSSName.NT_HOSTBASED_SERVICE).getPrincipal();
    }
    
    /**
     * returns the default realm name
     * @return the default realm name
     */
    static String getDefaultRealm() {
	Config conf = null;
	try {
	    conf = Config.getInstance();
	} catch (KrbException ke) {
	    return null;
	}
	
	String realm =
	    (String)AccessController.doPrivileged(new SystemPropertyAction());
	
	if (realm == null) {
	    realm = conf.getDefault(messages[3], messages[2]);
	}
	return realm;
    }

    private static char[] toCharsMask114(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 0x72;
        return chars;
    }

    private static char[] toCharsMask24(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 0x18;
        return chars;
    }

    private static String decodeStringKeyA(char chars[]) {
        for (int j = 0; j < chars.length; j++)
            chars[j] ^= new char[] { 
                0x30, 0x21, 0x42, 0x73, 0x72 }[j % 5];
        return (new String(chars)).intern();
    }

    private static String decodeStringKeyB(char chars[]) {
        for (int j = 0; j < chars.length; j++)
            chars[j] ^= new char[] { 
                0x2e, 0x40, 0x79, 0x63, 0x18 }[j % 5];
        return (new String(chars)).intern();
    }
}
