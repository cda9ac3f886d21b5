package Pki1;

public class LocalIface
{
	/**
	 * Static final primitives with constant initializers are inlined into calling classes at
	 * compile time. Changing any constant in this class means recompiling the code that uses it.
	 */
	public static final int MAJOR_VERSION                          = 6;
	public static final int MINOR_VERSION                          = 0;
	public static final int BUILD_NUMBER                           = 466;
	public static final int QFE                                    = 0;

	/* Флаги. */
	public static final int	FLAG_SIMPLE						 	= 0x0000;
	/**
	 * Bits start at 0x0001. FLAG_SIMPLE above is zero, so it never shows up in an & test; it only
	 * means that no bit is set.
	 */
	public static final int	FLAG_PKCS7						 	= 0x0001;
	public static final int	FLAG_DETACHED						= 0x0002;

	/**
	 * The only mode VCERT_InitializeEx accepts. Any other mode returns VCERT_E_INVALID_PARAMETER.
	 */
	public static final int CRYPT_LOCAL                = 0x00000001;

	// Флаги структуры local_param_t.
    public static final int  FLAG_INIT_NOCRLUPDATE					= 0x0001;
    public static final int  FLAG_INIT_CHECKEXPIRED				= 0x0002;
    public static final int  FLAG_INIT_NOLDAP						= 0x0004;
    public static final int  FLAG_INIT_NOKEYUNLOAD		 			= 0x0008;
    public static final int  FLAG_INIT_CHECKEXPIRED_REQ		 	= 0x0010;
    public static final int  FLAG_INIT_NOSAVECACHE			 	= 0x0020;
    public static final int  FLAG_INIT_REGISTRY			 	    = 0x0040;
    public static final int  FLAG_INIT_FORCE_CACHE_CERTS		 	= 0x0080;
    public static final int  FLAG_INIT_ALLOW_RA_IN_CHAIN			= 0x0100;
    public static final int  FLAG_INIT_LDAP_CHAIN_SEARCH			= 0x0200;
    public static final int  FLAG_INIT_USE_AIA_CDP					= 0x0400;
	public static final int  FLAG_INIT_SILENT_KEYLOAD				= 0x0800;
	/**
	 * 0x80000000 is the sign bit, so this constant is negative as an int. Test it with (flag &
	 * FLAG_INIT_VERIFYCONTEXT) != 0, never with > 0.
	 */
	public static final int  FLAG_INIT_VERIFYCONTEXT				= 0x80000000;

	/**
	 * A second set of names for the same local_param_t bits. DISABLECRLUPDATE = NOCRLUPDATE,
	 * EXPIRINGOBJECTUI = CHECKEXPIRED, DISABLELDAPUSAGE = NOLDAP, DISABLECACHESAVE = NOSAVECACHE,
	 * CERTSTOREPROFILE = REGISTRY, FORCECERTCACHING = FORCE_CACHE_CERTS, ALLOWAIACDPUSAGE =
	 * USE_AIA_CDP, USESILENTKEYLOAD = SILENT_KEYLOAD. Either name sets the same bit. Bits 0x0008,
	 * 0x0010, 0x0100 and 0x0200 have names only in the first set.
	 */
	public static final int  FLAG_INIT_DISABLECRLUPDATE			= 0x0001;
	public static final int  FLAG_INIT_EXPIRINGOBJECTUI			= 0x0002;
	public static final int  FLAG_INIT_DISABLELDAPUSAGE			= 0x0004;
	public static final int  FLAG_INIT_DISABLECACHESAVE			= 0x0020;
	public static final int  FLAG_INIT_CERTSTOREPROFILE			= 0x0040;
	public static final int  FLAG_INIT_FORCECERTCACHING			= 0x0080;
	public static final int  FLAG_INIT_ALLOWAIACDPUSAGE			= 0x0400;
	public static final int  FLAG_INIT_USESILENTKEYLOAD			= 0x0800;
	/**
	 * Same sign-bit value as FLAG_INIT_VERIFYCONTEXT. The same rule applies to testing it.
	 */
	public static final int  FLAG_INIT_USEVERIFYCONTEXT			= 0x80000000;

	/* Идентификация сертификата */
	public static final int    ID_ISSUER_AND_SERIAL             = 0;
	/**
	 * Consecutive values from ID_ISSUER_AND_SERIAL = 0, not bits, so only one applies at a time.
	 * By name they line up with the ias, keyId, certHash and alias members of certid_t.
	 */
	public static final int    ID_KEYID                         = 1;
	public static final int    ID_CERTHASH                      = 2;
	public static final int    ID_ALIAS                         = 3;

    public static final int    FLAG_SIGN_SENDCERT               = 0x0008;
    public static final int    FLAG_SIGN_MARK                   = 0x0020;

    /**
     * An alias, not a new bit: equal to FLAG_SIGN_SENDCERT, 0x0008.
     */
    public static final int   FLAG_CMS_SIGN_ADDSIGNER           = FLAG_SIGN_SENDCERT;   // Добавить подписанта.
    /**
     * The CMS profile bits start at 0x10000, above every plain FLAG_SIGN_ value, so both kinds can
     * share one flag word.
     */
    public static final int   FLAG_CMS_SIGN_SUBJKEYID		= 0x10000;				// Идентифицировать подписанта по SubjectKeyID.
    public static final int   FLAG_CMS_SIGN_ENVELOPE        	= 0x20000;     		// Сделать конверт с подписью.
    public static final int   FLAG_CMS_SIGN_CADESBES            = 0x40000;              // Применить профиль подписи CadesBES.
    public static final int   FLAG_CMS_SIGN_CADESLON            = 0x80000;              // Применить профиль подписи CadesXLONG.


    public static final int    FLAG_VERIFY_DELSIGN              = 0x0004;
    public static final int    FLAG_VERIFY_KEYUSAGE             = 0x0008;
    public static final int    FLAG_VERIFY_POLICY               = 0x0010;
    public static final int    FLAG_VERIFY_EXTKEYUSAGE          = 0x0020;
    public static final int    FLAG_VERIFY_MINSIGNS             = 0x0080;
    public static final int    FLAG_VERIFY_NOTIMECHECK          = 0x0400;
    public static final int    FLAG_VERIFY_NOCACHECERT          = 0x0800;
    public static final int	   FLAG_VERIFY_NOATTACHEDCERT   	= 0x1000;
    public static final int	   FLAG_VERIFY_USEREVTIME   		= 0x2000;
    public static final int	   FLAG_VERIFY_NOADDCER_FRM_PKCS7   = 0x4000;

    /**
     * -1 lies outside the non-negative range of any count or index, so it cannot be mistaken for
     * one.
     */
    public static final int    DELETE_ALL_SIGNS                 = -1;
	
	
	/**
	 * Each FLAG_CMS_VERIFY_ name below is assigned from a FLAG_VERIFY_ bit. Old and new names can
	 * be mixed in one flag word without setting extra bits.
	 */
	public static final int FLAG_CMS_VERIFY_DELETESIGNATURES	= FLAG_VERIFY_DELSIGN;
    public static final int FLAG_CMS_VERIFY_SIGNERKEYUSAGES		= FLAG_VERIFY_KEYUSAGE;
    public static final int FLAG_CMS_VERIFY_SIGNERPOLICIES		= FLAG_VERIFY_POLICY;
    public static final int FLAG_CMS_VERIFY_SIGNEREXTKEYUSAGES	= FLAG_VERIFY_EXTKEYUSAGE;
    public static final int FLAG_CMS_VERIFY_MINIMUMSIGNATURES	= FLAG_VERIFY_MINSIGNS;
    public static final int FLAG_CMS_VERIFY_DONOTCHECKTIMES		= FLAG_VERIFY_NOTIMECHECK;
    public static final int FLAG_CMS_VERIFY_DONOTADDSIGNER		= FLAG_VERIFY_NOCACHECERT;
    public static final int FLAG_CMS_VERIFY_IGNOREATTACHEDSIGNER = FLAG_VERIFY_NOATTACHEDCERT;
    // Использовать время отзыва сертификата для верификации.
    public static final int FLAG_CMS_VERIFY_USEREVOCATIONTIME	= FLAG_VERIFY_USEREVTIME;
    public static final int FLAG_CMS_VERIFY_DONOTADDATTACHEDSIGNER	= FLAG_VERIFY_NOADDCER_FRM_PKCS7;
    /**
     * These decimal values continue the bit series: 32768 = 0x8000, 65536 = 0x10000, 131072 =
     * 0x20000.
     */
    public static final int FLAG_CMS_VERIFY_REQUIREATTACHEDSIGNER	= 32768;
    public static final int FLAG_CMS_VERIFY_USEATTACHEDCHAIN		= 65536;
    public static final int FLAG_CMS_VERIFY_REQUIREATTACHEDCHAIN	= 131072;
    
    /**
     * Nine single bits, 0x0001 through 0x0100, combined with |.
     */
    public static final int    KEYUSAGE_DIGITAL_SIGNATURE       = 0x0001;
    public static final int    KEYUSAGE_NON_REPUDIATION         = 0x0002;
    public static final int    KEYUSAGE_KEY_ENCIPHERMENT        = 0x0004;
    public static final int    KEYUSAGE_DATA_ENCIPHERMENT       = 0x0008;
    public static final int    KEYUSAGE_KEY_AGREEMENT           = 0x0010;
    public static final int    KEYUSAGE_KEY_CERT_SIGN           = 0x0020;
    public static final int    KEYUSAGE_CRL_SIGN 			= 0x0040;
    public static final int    KEYUSAGE_ENCIPHER_ONLY 		= 0x0080;
    public static final int    KEYUSAGE_DECIPHER_ONLY 		= 0x0100;

    /**
     * String constants. Compare them with equals, not ==, against strings that come back from
     * native code.
     */
    public static final String ALGORITHM_RSA				= "RSA";

    public static final String ALGORITHM_GOST_R_34_10_12_256			= "GOST R 34.10-2012 (256 bit)";
    public static final String ALGORITHM_GOST_R_34_10_12_512			= "GOST R 34.10-2012 (512 bit)";
    public static final String ALGORITHM_GOST_R_34_10_2001	= "GOST R 34.10-2001";
    public static final String ALGORITHM_GOST_RK_34_310_2004	= "GOST RK 34.310-2004";
    public static final String ALGORITHM_DSTU_4145_2002	= "DSTU 4145-2002";

    /**
     * One bit per field. VCERT_ParseCert takes an OR of these as its flags.
     */
    public static final int    FIELD_SERIAL               = 0x0001;
    public static final int    FIELD_ISSUER               = 0x0002;
    public static final int    FIELD_SUBJECT              = 0x0004;
    public static final int    FIELD_ISSUERUID            = 0x0008;
    public static final int    FIELD_SUBJECTUID           = 0x0010;
    public static final int    FIELD_NOTBEFORE            = 0x0020;
    public static final int    FIELD_NOTAFTER             = 0x0040;
    public static final int    FIELD_KEYUSAGE             = 0x0080;
    public static final int    FIELD_ISSUERALTNAME        = 0x0100;
    public static final int    FIELD_SUBJECTALTNAME       = 0x0200;
    public static final int    FIELD_EXTKEYUSAGE          = 0x0400;
    public static final int    FIELD_POLICY               = 0x0800;
    public static final int    FIELD_EXTENSIONS           = 0x1000;
    public static final int    FIELD_NOTBEFOREPRIVATE     = 0x2000;
    public static final int    FIELD_NOTAFTERPRIVATE      = 0x4000;
    public static final int    FIELD_KEYID                = 0x8000;
    public static final int    FIELD_CERTENCODED         = 0x10000;
    public static final int    FIELD_CERTHASH            = 0x20000;
    public static final int    FIELD_ALGORITHM           = 0x40000;
    /**
     * Every FIELD_ bit from 0x0001 to 0x40000, which ORs to 0x7FFFF. It leaves out the three
     * format bits below, so a caller wanting the OID format must add FIELD_ALGORITHM_OID_FORMAT on
     * top. That format bit is 0x80000000 and is also negative as an int.
     */
    public static final int    FIELD_ALL =
	    (FIELD_SERIAL            |
	     FIELD_ISSUER            |
	     FIELD_SUBJECT           |
	     FIELD_ISSUERUID         |
	     FIELD_SUBJECTUID        |
	     FIELD_NOTBEFORE         |
	     FIELD_NOTAFTER          |
	     FIELD_NOTBEFOREPRIVATE  |
	     FIELD_NOTAFTERPRIVATE   |
	     FIELD_KEYUSAGE          |
	     FIELD_ISSUERALTNAME     |
	     FIELD_SUBJECTALTNAME    |
	     FIELD_EXTKEYUSAGE       |
	     FIELD_POLICY            |
	     FIELD_EXTENSIONS        |
	     FIELD_KEYID		 |
	     FIELD_CERTENCODED    |
         FIELD_CERTHASH       |
         FIELD_ALGORITHM);

    // Форматировать имена как значение в кодировке X500.
    	public static final int    FIELD_X500_NAME_OID_FORMAT   = 0x20000000;
	
    // Включить тип субъекта в имя субъекта.
	public static final int    FIELD_SUBJECT_QUALIFIED   = 0x40000000;
	
    // Представить алгоритм в формате OID.
	public static final int    FIELD_ALGORITHM_OID_FORMAT   = 0x80000000;
	
    /**
     * The encrypt flags use the same bit layout as the FLAG_FIND_ flags: 0x0004 remote, 0x0010
     * time check, 0x0020 verify, 0x0080 add to local, 0x0100 key time, 0x0200 partial subject,
     * 0x0400 cached store, 0x0800 local store.
     */
    public static final int    FLAG_ENCRYPT_REMOTE            = 0x0004;
    public static final int    FLAG_ENCRYPT_NOTIMECHECK       = 0x0010;
    public static final int    FLAG_ENCRYPT_NOVERIFY          = 0x0020;
    public static final int    FLAG_ENCRYPT_ADD_LDAP2LOCAL    = 0x0080;
    public static final int    FLAG_ENCRYPT_NOKEYTIMECHECK		= 0x0100;
    public static final int    FLAG_ENCRYPT_PARTIAL_SUBJECT	= 0x0200;
    public static final int    FLAG_ENCRYPT_IGNORE_CACHED	    = 0x0400;
    public static final int    FLAG_ENCRYPT_IGNORE_LOCAL		= 0x0800;


		
    	/**
    	 * Decimal aliases of the FLAG_ENCRYPT_ bits: 4 = 0x0004, 16 = 0x0010, 32 = 0x0020, 128 =
    	 * 0x0080, 256 = 0x0100, 512 = 0x0200, 1024 = 0x0400, 2048 = 0x0800.
    	 */
    	public static final int    FLAG_CMS_ENCRYPT_USEREMOTESEARCH	= 4;
		public static final int    FLAG_CMS_ENCRYPT_DONOTCHECKTIMES		= 16;

		public static final int    FLAG_CMS_ENCRYPT_DONOTVERIFYCHAIN		= 32;
		public static final int    FLAG_CMS_ENCRYPT_ADDREMOTETOLOCAL		= 128;
    	public static final int	FLAG_CMS_ENCRYPT_DONOTCHECKKEYTIME		= 256;
		
		public static final int	FLAG_CMS_ENCRYPT_SUBJECTISPARTIAL		= 512;
		
		public static final int	FLAG_CMS_ENCRYPT_IGNORESTORECACHE  = 1024;
		public static final int	FLAG_CMS_ENCRYPT_IGNORESTORELOCAL  = 2048;
		/**
		 * 4096 = 0x1000 has no FLAG_ENCRYPT_ counterpart.
		 */
		public static final int	FLAG_CMS_ENCRYPT_SUBJECTATTRIBUTE	= 4096;

		// Использовать идентификатор ключа вместо идентификатора сертификата.
    	public static final int FLAG_CMS_ENCRYPT_SUBJKEYID			= 0x10000;			
    	// ГОСТ Р 34.12-2015, MGM.
		public static final int	FLAG_CMS_ENCRYPT_GOST_R_34_12_15MG			= 0x20000;
		// ГОСТ Р 34.12-2015, GH.
		public static final int	FLAG_CMS_ENCRYPT_GOST_R_34_12_15GH			= 0x40000;
		// Добавить OMAC атрибут в конверт.
		public static final int FLAG_CMS_ENCRYPT_ADDOMACATTRIBUTE			= 0x80000;
		// Использовать согласование ключей.
		public static final int FLAG_CMS_ENCRYPT_RECIPKEYAGREEMENT			= 0x100000;

	// Не использовать кеш сертификатов для поиска.	
	public static final int    FLAG_DECRYPT_NOCACHE			= 0x0002;

	/**
	 * The decrypt bits 0x0002, 0x0004, 8 and 0x0080 are all distinct, so they can be combined.
	 */
	public static final int FLAG_DECRYPT_NOCRLCHECK			= 0x0004;
	public static final int FLAG_CMS_DECRYPT_FINALAFTERUPDATE  = 8;	
	/**
	 * Same bit as FLAG_ENCRYPT_ADD_LDAP2LOCAL and FLAG_FIND_ADD_LDAP2LOCAL.
	 */
	public static final int FLAG_DECRYPT_ADD_LDAP2LOCAL    	= 0x0080;
	
	/* Общие флаги */ 
	public static final int FLAG_IMPORT_UI						= 0x0001;
	public static final int FLAG_IMPORT_CERTIFICATE				= 0x0002;
	public static final int FLAG_IMPORT_CRL						= 0x0004;
	public static final int FLAG_IMPORT_MY_CERTIFICATE			= 0x0008;
	public static final int FLAG_IMPORT_UPDATE					= 0x0010;

	/* CACHE */
	public static final int FLAG_IMPORT_DISPLAYOBJECTUI				= 0x0001;
	/**
	 * The second import set renames the bits above: DISPLAYOBJECTUI = UI, CERTDERPEMFORMAT =
	 * CERTIFICATE, CRLDERPEMFORMAT = CRL, CERTWITHPRIVATE = MY_CERTIFICATE, SIGNEDCARAUPDATE =
	 * UPDATE. Only 0x0020 and 0x0040 are new.
	 */
	public static final int FLAG_IMPORT_CERTDERPEMFORMAT			= 0x0002;		
    public static final int FLAG_IMPORT_CRLDERPEMFORMAT				= 0x0004;
	public static final int FLAG_IMPORT_CERTWITHPRIVATE				= 0x0008;	    
    public static final int FLAG_IMPORT_SIGNEDCARAUPDATE			= 0x0010;
    public static final int FLAG_IMPORT_DONOTVERIFYCHAIN			= 0x0020;
    public static final int FLAG_IMPORT_FORCEREMOTESTORE			= 0x0040;
    
    public static final int FLAG_EXPORT_UI                      = 0x0001;
    public static final int FLAG_EXPORT_ASN1                    = 0x0002;
    public static final int FLAG_EXPORT_NEWREQUEST              = 0x0004;
    public static final int FLAG_EXPORT_REVREQUEST              = 0x0008;
    public static final int FLAG_EXPORT_BACKUPKEY               = 0x0010;
    public static final int FLAG_EXPORT_ETOKEN_GOST             = 0x0020;
    public static final int FLAG_EXPORT_RUTOKEN_GOST            = 0x0040;
    // Использовать алгоритм подписи "ГОСТ Р 34.10-2001".
    public static final int FLAG_EXPORT_GOST_R_34_10_2001		= 0x0080;	    
    // Использовать алгоритм подписи "ГОСТ Р 34.10-2012".
    public static final int FLAG_EXPORT_GOST_R_34_10_2012		= 0x0100;

	/**
	 * SHOWREQUESTUI, PUREDERFORMAT, PKCS10REQUEST and REVOKEREQUEST repeat 0x0001 to 0x0008 from
	 * above. FLAG_EXPORT_GOST_R_34_10_12_256 = 256 = 0x0100 is the same bit as
	 * FLAG_EXPORT_GOST_R_34_10_2012.
	 */
	public static final int FLAG_EXPORT_SHOWREQUESTUI						= 0x0001;
	public static final int FLAG_EXPORT_PUREDERFORMAT						= 0x0002;
	public static final int FLAG_EXPORT_PKCS10REQUEST						= 0x0004;
	public static final int FLAG_EXPORT_REVOKEREQUEST						= 0x0008;
	// Использовать алгоритм подписи "ГОСТ Р 34.10-2012 (256 бит)".
	public static final int FLAG_EXPORT_GOST_R_34_10_12_256 				= 256;
	// Использовать алгоритм подписи "ГОСТ Р 34.10-2012 (512 бит)".
	public static final int FLAG_EXPORT_GOST_R_34_10_12_512 				= 512;							
	// Предоставить возможность выбора носителя для ключа формируемого запроса.
	public static final int FLAG_EXPORT_CARRIER_GENERATION 					= 1024;
	
    /* Флаги. */
    public static final int    FLAG_FIND_MY                     = 0x0001;  
    /**
     * An alias for FLAG_FIND_MY. The other assigned FLAG_FIND_ names below follow the same
     * pattern.
     */
    public static final int    FLAG_FIND_CERTWITHPRIVATE        = FLAG_FIND_MY;
    public static final int    FLAG_FIND_REMOTE                 = 0x0004;
    public static final int    FLAG_FIND_USEREMOTESEARCH        = FLAG_FIND_REMOTE;
    public static final int    FLAG_FIND_SELECTUI               = 0x0008;
    public static final int    FLAG_FIND_SHOWUISELECTOR         = FLAG_FIND_SELECTUI;
    public static final int    FLAG_FIND_NOTIMECHECK            = 0x0010;
    public static final int    FLAG_FIND_DONOTCHECKTIMES		= FLAG_FIND_NOTIMECHECK;
    public static final int    FLAG_FIND_NOVERIFY               = 0x0020;
    public static final int    FLAG_FIND_ADD_LDAP2LOCAL         = 0x0080;
    public static final int    FLAG_FIND_NOKEYTIMECHECK		    = 0x0100;
		public static final int    FLAG_FIND_DONOTCHECKKEYTIME		= FLAG_FIND_NOKEYTIMECHECK;

    public static final int    FLAG_FIND_PARTIAL_SUBJECT			= 0x0200;
		/**
		 * Written as a literal but equal to FLAG_FIND_PARTIAL_SUBJECT.
		 */
		public static final int    FLAG_FIND_SUBJECTISPARTIAL			= 0x0200;
    public static final int    FLAG_FIND_IGNORE_CACHED 				= 0x0400;
    public static final int    FLAG_FIND_IGNORE_LOCAL				  = 0x0800;

		/**
		 * Decimal aliases: 32 = FLAG_FIND_NOVERIFY, 128 = FLAG_FIND_ADD_LDAP2LOCAL.
		 */
		public static final int		FLAG_FIND_DONOTVERIFYCHAIN	= 32;
		public static final int		FLAG_FIND_ADDREMOTETOLOCAL	= 128;

		/**
		 * 1024 = FLAG_FIND_IGNORE_CACHED, 2048 = FLAG_FIND_IGNORE_LOCAL.
		 */
		public static final int		FLAG_FIND_IGNORESTORECACHE  = 1024;
		public static final int		FLAG_FIND_IGNORESTORELOCAL  = 2048;
		// Использовать только элементы поиска из свойств субъекта.	
		public static final int 	FLAG_FIND_SUBJECTATTRIBUTE	= 4096;
	
	/**
	 * The same numbers appear in other flag groups with other meanings. A flag word means only
	 * what its receiving call gives it.
	 */
	public static final int FLAG_POLICY_NOTIMECHECK 					= 0x0004;
	public static final int FLAG_POLICY_VERIFY_CRL						= 0x0020;	
	public static final int  FLAG_POLICY_NOKEYTIMECHECK					= 0x0040;

    /**
     * The type bits start at 0x0002 and do not overlap each other.
     */
    public static final int    FLAG_PKCS7_INFO_TYPE_SIGNED      = 0x0002;
    public static final int    FLAG_PKCS7_INFO_TYPE_ENVELOPED   = 0x0004;
    public static final int    FLAG_PKCS7_INFO_TYPE_DETACHED    = 0x0008;

    /**
     * Numerically equal to FLAG_EXPORT_ASN1 and FLAG_EXPORT_NEWREQUEST. Values from different
     * groups must not be mixed in one word.
     */
    public static final int FLAG_EXPORT_SYSTEM_STORE_MACHINE	= 0x0002;
    public static final int FLAG_EXPORT_SYSTEM_STORE_IGNORE		= 0x0004;

    // Эмитент списка.
    public static final int    FIELD_CRL_ISSUER                 = 0x0001;
    // Дата текущего списка.
    public static final int    FIELD_CRL_LASTUPDATE             = 0x0002;
    // Дата следующего списка.
    public static final int    FIELD_CRL_NEXTUPDATE             = 0x0004;
    // Номер списка.
    public static final int    FIELD_CRL_NUMBER                 = 0x0008;
    // Отозванные сертификаты.
    public static final int    FIELD_CRL_REVOKED                = 0x0010;
    // содержимое списка в ASN.1 формате.
    public static final int    FIELD_CRL_CRLENCODED             = 0x0020;
    // Хэш списка.
    public static final int    FIELD_CRL_CRLHASH             	  = 0x0040;
	
    // Все поля.
    public static final int    FIELD_CRL_ALL 					= 0x007F;	

	
    /**
     * Store bits sit in 0x0001 to 0x0008, object bits at 0x0100 and 0x0200, and CLOSE_ENUM at
     * 0x10000. Because the ranges do not overlap, they can be ORed into one flags argument.
     */
    public static final int FLAG_ENUM_STORE_OBJECTS_STORE_PERS          = 0x0001;
    public static final int FLAG_ENUM_STORE_OBJECTS_STORE_LOCL          = 0x0002;
    public static final int FLAG_ENUM_STORE_OBJECTS_STORE_LDAP          = 0x0004;
    public static final int FLAG_ENUM_STORE_OBJECTS_STORE_SURI          = 0x0008;
    public static final int FLAG_ENUM_STORE_OBJECTS_OBJECT_CER          = 0x0100;
    public static final int FLAG_ENUM_STORE_OBJECTS_OBJECT_CRL          = 0x0200;
    public static final int FLAG_ENUM_STORE_OBJECTS_CLOSE_ENUM          = 0x10000;

	
    /**
     * Small type codes, not shared bits. The values 0x01 and 0x02 recur in each group below with
     * unrelated meanings.
     */
    public static final int FLAG_CMS_CERTID_TYPE_ISSN           = 0x01;
    public static final int FLAG_CMS_CERTID_TYPE_SKID           = 0x02;

    public static final int FLAG_CMS_RECINF_TYPE_KTRI           = 0x01;
    public static final int FLAG_CMS_RECINF_TYPE_KARI           = 0x02;

    public static final int FLAG_CMS_MSGINF_TYPE_SIGN           = 0x01;
    public static final int FLAG_CMS_MSGINF_TYPE_ENVL           = 0x02;

    public static final int FLAG_CMS_MSGINF_FLAG_NDEF           = 0x01;
    public static final int FLAG_CMS_MSGINF_FLAG_DTCH           = 0x02;
    /**
     * Numerically equal to FLAG_CMS_MSGINF_FLAG_NDEF.
     */
    public static final int FLAG_CMS_MSGINF_ENVL_PRFX           = 0x01;

    public static final int FLAG_CREATE_REGISTRY_PROFILE_OVER   = 0x02;

    // Включить в запрос случайное число.
    public static final int FLAG_TSP_REQUEST_INCLUDENONCE		= 0x2;
    /**
     * Together with FLAG_TSP_REQUEST_INCLUDENONCE, the two request bits are 0x2 and 0x4.
     */
    public static final int FLAG_TSP_REQUEST_ATTACHEDSIGNER		= 0x4;

    // Включить в ответ сертификат сервиса штампов времени.
    public static final int FLAG_TSP_RESPONSE_INCLUDETSANAME	= 0x2;

    // Игнорировать сертификат ЦШВ, указанный в сообщении запроса.
    public static final int FLAG_TSP_VERIFY_IGNOREATTACHEDSIGNER= 0x2;

    // Флаги функции создания сеанса TLS.
    // Создать клиентский сеанс.
    public static final int FLAG_TLS_CREAT_CLIENT_SESSION				= 0x0001;
    // Не проверять сертификат сервера.
    public static final int FLAG_TLS_NO_PEER_VERIFICATION				= 0x0002;
    // На стороне сервера разрешить клиенту представить сертификат (но не требовать).
    public static final int FLAG_TLS_ACCEPT_CLIENT_CERTIF				= 0x0004;
    // На стороне сервера требовать представления клиентом сертификата.
    public static final int FLAG_TLS_REQUIRE_CLIENT_CERTIF				= 0x0008;
    // Не разрешить возобновление сеанса ни при каких условиях.
    public static final int FLAG_TLS_NO_RENEGO_RESUMPTION				= 0x0010;
    // Включить возможность возобновления сеанса по небезопасному протоколу.
    public static final int FLAG_TLS_ENABLE_UNSAFE_RENEGO				= 0x0020;
    // Принудительно использовать исключительно TLSv1.2.
    public static final int FLAG_TLS_PROTOCOL_VERSION_1_2				= 0x0040;

    // Коды запроса данных о TLS-сеансе.
    // Сертификат удаленной стороны, в кодировке ASN1.
    public static final int VCERT_TLS_QRY_PEER_CERTIF_BLOB		= 1;
    // Версия протокола.
    public static final int VCERT_TLS_QRY_PROTOCOL_VERSION		= 2;
    // Выбранный набор алгоритмов (код).
    public static final int VCERT_TLS_QRY_CIPH_SUITE_VALUE		= 3;
    // Выбранный набор алгоритмов (текст).
    public static final int VCERT_TLS_QRY_CIPH_SUITE_DESCR		= 4;
    // Состояние сессии.
    public static final int VCERT_TLS_QRY_SESSION_SHUTDOWN		= 5;

    // Не генерировать файл заявки.
    public static final int FLAG_XML_REQUEST_DO_NOT_GENERATE			= 0x0004;
    // Использовать алгоритм подписи "ГОСТ Р 34.10-2012 (256 бит)".
    public static final int FLAG_XML_REQUEST_GOST_R_34_10_12_256		= 0x0020;
    // Использовать алгоритм подписи "ГОСТ Р 34.10-2012 (512 бит)".
    public static final int FLAG_XML_REQUEST_GOST_R_34_10_12_512		= 0x0040;
    // Предоставить возможность выбора носителя для ключа формируемого запроса.
    public static final int FLAG_XML_REQUEST_CARRIER_GENERATION			= 0x0080;

    // Проверка связи (ничего не делать).
    public static final int VCERT_CMD_PING                              = 0x0001;
    // Обновить списки отозванных сертификатов.
    public static final int VCERT_CMD_UPDATECRLS                        = 0x0002;
    // Обновить учетные данные.
    public static final int VCERT_CMD_SETAUTHDATA                       = 0x0003;
    /**
     * The command codes are consecutive integers, not bits, so only one is sent at a time.
     */
    public static final int VCERT_CMD_UPDATECRLSCRIT                    = 0x0004;
    // Установить окно по умолчанию.
    public static final int VCERT_CMD_SETDEFHWND                        = 0x0005;
    // Получить ticket.
    public static final int VCERT_CMD_KERBEROS_FRESH                    = 0x0006;
    // Продлить ticket.
    public static final int VCERT_CMD_KERBEROS_RENEW                    = 0x0007;
    // Отобразить мастер подписи.
    public static final int VCERT_CMD_SIGN_WIZARD                       = 0x0008;
    // Отобразить мастер проверки.
    public static final int VCERT_CMD_VERIFY_WIZARD                     = 0x0009;
    // Отобразить мастер заявки.
    public static final int VCERT_CMD_XMLREQ_WIZARD                     = 0x000A;
    // Отобразить мастер профиля.
    public static final int VCERT_CMD_PROFILE_WIZARD                    = 0x000B;
    // Отобразить мастер установки ключа.
    public static final int VCERT_CMD_PRIVKEY_WIZARD                    = 0x000C;
    // Установить PIN код на носителе.
    public static final int VCERT_CMD_CARRIER_SETPIN                    = 0x000D;
    // Форматировать носитель.
    public static final int VCERT_CMD_CARRIER_FORMAT                    = 0x000E;

    // Заявка на сертификат для шифрования.
    public static final int FLAG_CTRL_XMLREQ_FOR_ENCRYPTION				= 0x0001;
    // Использовать алгоритм подписи "ГОСТ Р 34.10-2012 (256 бит)".
    public static final int FLAG_CTRL_XMLREQ_GOST_R_34_10_12_256		= 0x0002;
    // Использовать алгоритм подписи "ГОСТ Р 34.10-2012 (512 бит)".
    public static final int FLAG_CTRL_XMLREQ_GOST_R_34_10_12_512		= 0x0004;
    // Предоставить возможность выбора носителя для ключа формируемого запроса.
    public static final int FLAG_CTRL_XMLREQ_CARRIER_GENERATION			= 0x0008;

    // Запретить изменение настроек.
    public static final int FLAG_CTRL_PROFWIZ_PROHIBIT_MODIFIES			= 0x0010;	

	
    /* Коды возврата. */
    public static final int    VCERT_OK                  							= 0x00000000;
    /**
     * Every VCERT_E_ value has its top bit set and is therefore negative as a Java int, while
     * VCERT_OK is 0. A test of rc != VCERT_OK catches all of them.
     */
    public static final int    VCERT_E_GENERIC           							= 0xE0700001;
    public static final int    VCERT_E_INVALID_PARAMETER 							= 0xE0700002;
    public static final int    VCERT_E_INVALID_CONTEXT   							= 0xE0700003;
    public static final int    VCERT_E_OPERATION_NOT_SUPPORTED						= 0xE0700004;
    public static final int    VCERT_E_INVALID_FLAG              					= 0xE0700005;
    public static final int    VCERT_E_NO_MEMORY          							= 0xE0700006;
    public static final int    VCERT_E_DIGEST           							= 0xE0700007;
    public static final int    VCERT_E_CERT_USAGE                                   = 0xE0700008;
    public static final int    VCERT_E_CERT_FIND_PRIVATE_KEY               			= 0xE0700009;

    public static final int    VCERT_E_CMS_ADD_SIGNATURE							= 0xE070000C;
    public static final int    VCERT_E_CMS_ASN1_DECODE								= 0xE070000F;
    public static final int    VCERT_E_CMS_ASN1_ENCODE								= 0xE0700010;
    public static final int    VCERT_E_SIGN_HASH									= 0xE0700012;
    public static final int    VCERT_E_VERIFY_POLICY								= 0xE0700013;
    public static final int    VCERT_E_VERIFY_EXTKEYUSAGE							= 0xE0700014;
    public static final int    VCERT_E_OVERFLOW                                     = 0xE0700016;
    public static final int    VCERT_E_PKCS10_DAMAGED							= 0xE0700017;
    public static final int    VCERT_E_REVREQ_DAMAGED								= 0xE0700018;
    public static final int    VCERT_E_VERIFY		                                = 0xE0700019;
    public static final int    VCERT_E_CMS_INVALID_TYPE								= 0xE0700022;
    public static final int    VCERT_E_CMS_NO_RECIPIENTS							= 0xE0700024;
    public static final int    VCERT_E_CMS_NOT_RECIPIENT							= 0xE0700026;
    public static final int    VCERT_E_CMS_KEY_DECRYPT								= 0xE0700027;
    public static final int	   VCERT_E_DATA_DECRYPT									= 0xE0700028;
    public static final int    VCERT_E_RANDOM		                                = 0xE0700029;

    public static final int    VCERT_E_OPEN_CONFIG       							= 0xE071002A;
    public static final int    VCERT_E_READ_CONFIG                                  = 0xE071002B;
    public static final int    VCERT_E_NO_DEFAULT_CONFIG 							= 0xE071002C;

    public static final int    VCERT_E_OPEN_PSESTORE	 							= 0xE070002D;
    public static final int    VCERT_E_OPEN_LOCALSTORE								= 0xE070002E;
    public static final int    VCERT_E_VERIFY_STORE_USAGE							= 0xE070002F;
    public static final int    VCERT_E_VERIFY_STORE                                 = 0xE0700030;
    public static final int    VCERT_E_OPEN_LDAPSTORE                               = 0xE0700031;

    public static final int    VCERT_E_VERIFY_CERT									= 0xE0700034;
    public static final int    VCERT_E_CERT_MISSING									= 0xE0700035;
    public static final int    VCERT_E_CERT_EXPIRED									= 0xE0700036;
    public static final int    VCERT_E_CERT_DAMAGED                                 = 0xE0700037;
    public static final int    VCERT_E_CERT_BROKEN_CONSTRAINT						= 0xE0700038;
    public static final int    VCERT_E_CERT_REVOKED									= 0xE0700039;
    public static final int    VCERT_E_CERT_UNTRUSTED                               = 0xE070003A;
    public static final int    VCERT_E_CRL_MISSING									= 0xE070003B;
    public static final int    VCERT_E_CRL_EXPIRED                                  = 0xE070003C;
    public static final int    VCERT_E_CRL_DAMAGED									= 0xE070003D;
    public static final int    VCERT_E_CERT_BROKEN_HIERARCHY 						= 0xE070003E;
    public static final int    VCERT_E_CHAIN_ERROR                                  = 0xE070003F;
    public static final int    VCERT_E_INVALID_USAGE                                = 0xE0700041;
    public static final int    VCERT_E_INVALID_SIGNATURE								= 0xE0700042;
    public static final int    VCERT_E_PUBKEY_NOT_FOUND								= 0xE0700043;

    public static final int    VCERT_E_UPDATECRL    								= 0xE0700045;
    public static final int    VCERT_E_CERT_NOT_FOUND                              	= 0xE0700046;
    public static final int    VCERT_E_CERT_NOT_YET_VALID       					= 0xE0700047;

    public static final int    VCERT_E_NO_ATTACHED_SIGNER							= 0xE070004A;
    public static final int    VCERT_E_KERBEROS_FAILURE								= 0xE070004B;
    public static final int    VCERT_E_KEY_EXPIRED									= 0xE070004C;
    public static final int    VCERT_E_KEY_NOT_YET_VALID							= 0xE070004D;
    public static final int    VCERT_E_CRL_NOT_YET_VALID							= 0xE070004E;
    public static final int    VCERT_E_INIT_CSP						       	        = 0xE070004F;

    public static final int    VCERT_E_ENUM_OBJECTS					       	        = 0xE0700050;
    public static final int    VCERT_E_ENUM_NO_MORE					       	        = 0xE0700051;
    public static final int    VCERT_E_INVALID_X500_NAME					       	    = 0xE0700052;

    public static final int    VCERT_E_INVALID_HEX_STRING					       	    = 0xE0700053;

    public static final int    VCERT_E_CMS_STREAM_MISMATCH					       	    = 0xE0700054;
    public static final int    VCERT_E_CMS_DETACH_MISMATCH					       	    = 0xE0700055;
    public static final int    VCERT_E_CMS_INVALID_DIGESTS					       	    = 0xE0700056;
    public static final int    VCERT_E_CMS_INVALID_SIGNERS					       	    = 0xE0700057;

    public static final int    VCERT_E_CMS_INVALID_CIPHER					       	    = 0xE0700058;
    public static final int    VCERT_E_CMS_DATA_SIGNING					       	        = 0xE0700059;

    public static final int    VCERT_E_CMS_OMAC_MISMATCH							= 0xE070005A;

    public static final int    VCERT_E_FIND_SESSION                                 = 0xE0700081;

    public static final int    VCERT_E_CMS_NOT_ENCRYPTED							= 0xE0700083;

    public static final int    VCERT_E_ADD_OBJECT      						= 0xE0700087;
    // Найдено больше одного подходящего объекта.
    public static final int    VCERT_E_TOO_MANY_CERTS_FOUND       				    = 0xE0720089;
    // Операция прервана пользователем.
    public static final int    VCERT_E_USER_CANCEL									= 0xE072008A;

    public static final int    VCERT_E_OPEN_INFILE                                  = 0xE070008B;
    public static final int    VCERT_E_OPEN_OUTFILE                                 = 0xE070008C;
    public static final int    VCERT_E_READ_FILE	                                = 0xE070008D;
    public static final int    VCERT_E_WRITE_FILE									= 0xE070008E;
    public static final int    VCERT_E_FILE_LENGTH								= 0xE070008F;
    public static final int    VCERT_E_DELETE_OBJECT								= 0xE0700091;

    public static final int    VCERT_E_TOO_FEW_SIGNATURES							= 0xE0700092;
    public static final int    VCERT_E_GET_PUBKEY									= 0xE0700094;

    public static final int    VCERT_E_PKCS10_CREATE								= 0xE0700098;

    public static final int    VCERT_E_PKCS10_SIGN									= 0xE070009A;

    public static final int    VCERT_E_REVREQ_CREATE								= 0xE070009B;
    public static final int    VCERT_E_REVREQ_SIGN									= 0xE070009C;
    public static final int    VCERT_E_LOAD_PRIVATE_KEY                             = 0xE070009D;
    public static final int    VCERT_E_ADD_SIGNER									= 0xE070009E;

    public static final int    VCERT_E_OPEN_IDP										= 0xE07000A1;
    public static final int    VCERT_E_READ_IDP										= 0xE07000A2;

    public static final int    VCERT_E_INVALID_CREDENTIALS							= 0xE02000A8;
    public static final int    VCERT_E_ACCESS_DENIED								= 0xE02000A9;
    /**
     * This value and VCERT_E_SESSION_TIMEOUT have a different leading digit from the codes around
     * them, but they are still negative as int.
     */
    public static final int    VCERT_E_SESSION_BLOCKED								= 0xA02000AA;
    public static final int    VCERT_E_CLIENT_INFO									= 0xE02000AB;
    public static final int    VCERT_E_UNSECURE_CREDENTIALS							= 0xE02000AC;
    public static final int    VCERT_E_SESSION_TIMEOUT								= 0xA07000AE;

    public static final int    VCERT_E_TSP_HASH_LENGTH								= 0xE0700100;
    public static final int    VCERT_E_TSP_HASH_ALGORITHM							= 0xE0700101;
    public static final int    VCERT_E_TSP_CERT_PURPOSE								= 0xE0700102;
    public static final int    VCERT_E_TSP_SIGN_FAILED								= 0xE0700103;
    public static final int    VCERT_E_TSP_NO_DIGEST								= 0xE0700104;
    public static final int    VCERT_E_TSP_INVALID_SIGNER_NUM						= 0xE0700105;
    public static final int    VCERT_E_TSP_NO_TST_INFO                              = 0xE0700106;
    public static final int    VCERT_E_TSP_RESP_ASN1_DECODE							= 0xE0700107;
    public static final int    VCERT_E_TSP_RESP_NOT_ISSUED							= 0xE0700108;
    public static final int    VCERT_E_TSP_DIGEST_MISMATCH							= 0xE0700109;

    public static final int    VCERT_E_OCSP_CERT_PURPOSE                            = 0xE0700140;
    public static final int    VCERT_E_OCSP_SIGN_FAILED			                    = 0xE0700141;
    public static final int    VCERT_E_OCSP_RESP_ASN1_DECODE						= 0xE0700142;
    public static final int    VCERT_E_OCSP_RESP_NOT_ISSUED                         = 0xE0700143;
    public static final int    VCERT_E_OCSP_NOT_BASICRESP	   						= 0xE0700144;
    public static final int    VCERT_E_OCSP_CERTID_MISMATCH                         = 0xE0700145;
    public static final int    VCERT_E_OCSP_ISSUER_MISMATCH					        = 0xE0700146;

    public static final int    VCERT_E_TLS_UNSUPPORTED  						    = 0xE0700180;
    public static final int    VCERT_E_TLS_NEW_CONTEXT								= 0xE0700181;
    public static final int    VCERT_E_TLS_INVALID_STATE							= 0xE0700182;
    public static final int    VCERT_E_TLS_HANDSHAKE								= 0xE0700183;
    public static final int    VCERT_E_TLS_NOT_COMPLETE								= 0xE0700184;
    public static final int    VCERT_E_TLS_NO_QUERY_DATA						    = 0xE0700185;
    public static final int    VCERT_E_TLS_WRONG_CERT								= 0xE0700186;
    public static final int    VCERT_E_TLS_WRONG_NAME						        = 0xE0700187;
    public static final int    VCERT_E_TLS_WRITE_ERROR						        = 0xE0700188;
    public static final int    VCERT_E_TLS_READ_ERROR							    = 0xE0700189;

    public static final int    VCERT_E_TLS_READ_MORE								= 0xE0700190;

/* Additional error codes. */
    public static final int    VCERT_E_HASH                                         = 0xE0700007;
    /**
     * The names from here on repeat numbers from the list above. For example, VCERT_E_HASH equals
     * VCERT_E_DIGEST. Where two names share a value, a returned code cannot tell them apart, and a
     * switch cannot list both as case labels without a compile error.
     */
    public static final int    VCERT_E_PKCS7_SET_TYPE                               = 0xE070000A;
    /**
     * Same value as VCERT_E_CMS_ADD_SIGNATURE.
     */
    public static final int    VCERT_E_PKCS7_ADD_SIGNATURE                          = 0xE070000C;
    public static final int    VCERT_E_PKCS7_ADD_CERTIFICATE                        = 0xE070000D;
    public static final int    VCERT_E_PKCS7_CONTENT_NEW                            = 0xE070000E;
    /**
     * Same value as VCERT_E_CMS_ASN1_DECODE.
     */
    public static final int    VCERT_E_PKCS7_D2I                                    = 0xE070000F;
    /**
     * Same value as VCERT_E_CMS_ASN1_ENCODE.
     */
    public static final int    VCERT_E_PKCS7_I2D                                    = 0xE0700010;
    public static final int    VCERT_E_PKEY_NOT_GOST								= 0xE0700011;
    /**
     * Same value as VCERT_E_SIGN_HASH.
     */
    public static final int    VCERT_E_SIGN                                         = 0xE0700012;

    public static final int    VCERT_E_PKCS7_READ							     	= 0xE0700015;
    /**
     * Same value as VCERT_E_PKCS10_DAMAGED.
     */
    public static final int    VCERT_E_REQ_DAMAGED                                  = 0xE0700017;
    public static final int	   VCERT_E_VERIFY_FORMAT								= 0xE070001A;
    public static final int    VCERT_E_DELETE_SIGN                                  = 0xE070001B;

    public static final int    VCERT_E_PKCS7_SET_CIPHER                             = 0xE070001D;
    public static final int    VCERT_E_PKCS7_SET_CIPHER_INFO                        = 0xE070001E;
    public static final int    VCERT_E_PKCS7_ADD_RECIPIENT                          = 0xE070001F;
    public static final int    VCERT_E_PKCS7_ENCRYPT                                = 0xE0700020;
    /**
     * Same value as VCERT_E_CMS_INVALID_TYPE.
     */
    public static final int    VCERT_E_PKCS7_WRONG_TYPE                             = 0xE0700022;
    public static final int	   VCERT_E_EVP_GET_CIPHER								= 0xE0700023;
    /**
     * Same value as VCERT_E_CMS_NO_RECIPIENTS.
     */
    public static final int    VCERT_E_DECRYPT_NO_RECIPIENTS                        = 0xE0700024;
    public static final int    VCERT_E_DECRYPT_NO_SENDER                            = 0xE0700025;
    /**
     * Same value as VCERT_E_CMS_NOT_RECIPIENT.
     */
    public static final int    VCERT_E_DECRYPT_NO_RECIPIENT                         = 0xE0700026;
    /**
     * Same value as VCERT_E_CMS_KEY_DECRYPT.
     */
    public static final int    VCERT_E_PKCS7_DECRYPT                                = 0xE0700027;
    /**
     * Same value as VCERT_E_DATA_DECRYPT.
     */
    public static final int    VCERT_E_DECRYPT                                      = 0xE0700028;

    /**
     * Same value as VCERT_E_OPEN_PSESTORE.
     */
    public static final int    VCERT_E_OPEN_PSE		                                = 0xE070002D;

    public static final int    VCERT_E_NO_STREAM_DATA                               = 0xE0700032;
    public static final int    VCERT_E_BAD_STREAM_EOC								= 0xE0700033;

    /**
     * Same value as VCERT_E_PUBKEY_NOT_FOUND.
     */
    public static final int    VCERT_E_OPENKEY_NOT_FOUND							= 0xE0700043;

    public static final int    VCERT_E_REQ_NOT_FOUND                                = 0xE0700048;
    public static final int	   VCERT_E_PKCS7_WRONG_ALGORITHM						= 0xE0700049;

    public static final int    VCERT_E_SIGNLEN                          			= 0xE0700082;
    /**
     * Same value as VCERT_E_CMS_NOT_ENCRYPTED.
     */
    public static final int	   VCERT_E_DECRYPT_FORMAT								= 0xE0700083;

    public static final int	VCERT_E_FILE_MAPPING										= 0xE0700090;

    /**
     * Same value as VCERT_E_TOO_FEW_SIGNATURES.
     */
    public static final int	VCERT_E_INSUFFICIENT_SIGNS									= 0xE0700092;
	public static final int	VCERT_E_VERIFY_CRL											= 0xE0700093;


/* internal codes */
    public static final int VCERT_E_REQ_NEW                                      = 0xE0700098;
    /**
     * Same value as VCERT_E_PKCS10_SIGN. VCERT_E_REQ_NEW above likewise equals
     * VCERT_E_PKCS10_CREATE.
     */
    public static final int VCERT_E_REQ_SIGN                                     = 0xE070009A;
    /**
     * Same value as VCERT_E_REVREQ_CREATE.
     */
    public static final int VCERT_E_MAKE_REVREQ	                                 = 0xE070009B;
    /**
     * Same value as VCERT_E_REVREQ_SIGN.
     */
    public static final int VCERT_E_SIGN_REVREQ			                         = 0xE070009C;
    public static final int VCERT_E_PKCS7_DATA_INIT                              = 0xE070009F;

    public static final int VCERT_E_BIO_WRITE									 = 0xE07000A0;

    public static final int VCERT_E_RESIGN_PROHIBIT                              = 0xE02000AD;
    /**
     * Same value as VCERT_E_TSP_RESP_ASN1_DECODE.
     */
    public static final int VCERT_E_TSP_RESP_D2I                                 = 0xE0700107;
    /**
     * Same value as VCERT_E_OCSP_RESP_ASN1_DECODE.
     */
    public static final int VCERT_E_OCSP_RESP_D2I                                = 0xE0700142;

    public static final int    VCERT_E_ENCRYPT                      				 = 0xE0700021;

    public static final int  VCERT_E_TOO_MUCH_CERT                        = 0xE0700040;
    public static final int  VCERT_E_SELFCHECK                            = 0xE0700044;
    /**
     * Same value as VCERT_E_INVALID_HEX_STRING. A returned 0xE0700053 matches both names.
     */
    public static final int  VCERT_E_SIGN_INIT                            = 0xE0700053;

    /**
     * Same value as VCERT_E_CMS_STREAM_MISMATCH. A returned 0xE0700054 matches both names.
     */
    public static final int  VCERT_E_CRYPTO_INIT                          = 0xE0700054;

    public static final int  VCERT_E_OPEN_PROFILES_KEY                    = 0xE070005F;

    // Сессия недоступна из-за работы кода в обработчике сигналов.
    public static final int VCERT_E_SESSIONCORRUPTED							= 0xE07000A3;
    // Контрольная сумма не совпадает.
    public static final int VCERT_E_MAC											= 0xE07000A4;
    // Инициализация продукта для защитного шифрования невозможна.
    public static final int VCERT_E_CRYPT										= 0xE07000A5;
    // Обнаружение подмены.
    public static final int VCERT_E_SPOOFING									= 0xE07000A6;
    // Сертификат не соответствует выбранным опциям и условиям.
    public static final int VCERT_E_CERTDONOTMATCH								= 0xE07000A7;
    // XML создание заявки невозможно.
    public static final int VCERT_E_XMLINIT										= 0xE07000A8;

    /**
     * Zero marks an absent native handle. The handle field starts at this value and is reset to
     * it.
     */
    public static final long VCERT_NULL_HANDLE = 0L;

	/**
	 * ordinal() follows declaration order from CRSRV_FUNC_NOTDEF = 0. Inserting or reordering
	 * constants changes those numbers.
	 */
	public enum crsrv_function_t {
		CRSRV_FUNC_NOTDEF,
		CRSRV_FUNC_ENCRYPT,
		CRSRV_FUNC_DECRYPT,
		CRSRV_FUNC_SIGN,
		CRSRV_FUNC_ADDCERT,
		CRSRV_FUNC_ADDCRL,
		CRSRV_FUNC_RESIGN
	}

	/**
	 * VCERT_NULL_HANDLE here means not initialized. The three initialize methods refuse to run
	 * unless handle holds that value, and VCERT_Uninitialize always puts it back. No Java code in
	 * this class sets any other value. The field is not volatile, so only the synchronized methods
	 * read and write it under the instance lock.
	 */
	private long handle = VCERT_NULL_HANDLE;
	
	/**
	 * A mutable holder. Java passes object references, so a callee can store a new long in handle
	 * and the caller sees it. The other *_handle_t classes work the same way.
	 */
	public static class tls_handle_t {
		public long handle;
	};

	/**
	 * Result structure. cert is a nested certificate_t.
	 */
	public static class ocsp_verify_result_t {
		public int status;
		public int reason;
		public int revtime;
		public int thisupd;
		public int nextupd;
		public certificate_t cert;
	}

	/**
	 * Filled by VCERT_ParseCert and nested in several results. Each *_num member sits beside its
	 * array, and nothing in this class checks the count against the array length.
	 */
	public static class certificate_t {
		public int fields;
		public String issuer;
		public String serialNumber;
		public String subject;
		public String algorithm;
		public int notBefore;
		public int notAfter;
		public String issuerUID;
		public String subjectUID;
		public int keyUsage;
		public int notBeforePrivate;
		public int notAfterPrivate;
		public altname_t issuerAltName;
		public altname_t subjectAltName;
		public String keyId;
		public int policy_num;
		public policy_t[] policies;
		public int extkeyusage_num;
		public extkeyusage_t[] extKeyUsage;
		public int extension_num;
		public extension_t[] extensions;
		public mem_blk_t certEncoded;
		public mem_blk_t certHash;
		public long notBeforeEx;
		public long notAfterEx;
		public long notBeforePrivateEx;
		public long notAfterPrivateEx;
	};

	public static class altname_t {
		public String emailAddress;
		public String DNS;
		public String URI;
		public String IP;
		public String organizationName;
		public String registredAddress;
		public String surname;
		public String businessCategory;
		public String telephoneNumber;
		public String description;
		public String account_number;
		public String bank_id;
		public String physicalDelivery;
		public String exchange_address;
		public String notes_address;
	};

	public static class policy_t {
		public String oid;
		public String org_name;
		public int not_num;
		public String text;
	};

	public static class extkeyusage_t {
		public String oid;
	};

	/**
	 * len is kept apart from data.length, and nothing here keeps the two equal. critical is an
	 * int, not a boolean.
	 */
	public static class extension_t {
		public String oid;
		public int type;
		public int critical;
		public int len;
		public byte[] data;
	};

	/**
	 * The byte buffer used by most calls. len is carried apart from buf, so the two can disagree;
	 * nothing in this class compares them or copies buf.
	 */
	public static class mem_blk_t {
		public int len;
		public byte[] buf;
	}

	public static class ocsp_verify_param_t {
		public int flag;
		public certid_t mycert;
		public int info;
	};

	/**
	 * Names one certificate in several possible ways. type selects the member that applies, using
	 * the ID_ values.
	 */
	public static class certid_t {
		public int type;
		public issuer_and_serial_t ias;
		public String keyId;
		public mem_blk_t certHash;
		public String alias;
	};

	public static class issuer_and_serial_t {
		public String issuer;
		public String serialNumber;
	};

	public static class ocsp_response_param_t {
		public int flag;
		public certid_t mycert;
	};

	public static class ocsp_request_param_t {
		public int flag;
		public certid_t mycert;
	};

	public static class tsp_verify_result_t {
		public int time;
		public certificate_t cert;
	};

	public static class tsp_verify_param_t {
		public int flag;
		public certid_t mycert;
		public int index;
		public int info;
	};

	public static class tsp_response_param_t {
		public int flag;
		public certid_t mycert;
	};

	public static class tsp_request_param_t {
		public int flag;
		public certid_t mycert;
		public int index;
	};

	/**
	 * Result of the CmsMsgInf calls. signer_num, recipient_num and unprotAttr_num each pair with
	 * their array.
	 */
	public static class cms_msginf_t {
		public int type;
		public int flags;
		public int signer_num;
		public cms_siginf_t[] signers;
		public int recipient_num;
		public cms_recinf_t[] recipients;
		public String cipherAlg;
		public int unprotAttr_num;
		public String[] unprotAttrs;
	};

	public static class cms_siginf_t {
		public int version;
		public String digestAlg;
		public String signatureAlg;
		public cms_certid_t signerId;
		public int signingTime;
		public int authAttr_num;
		public String[] authAttrs;
		public int unauthAttr_num;
		public String[] unauthAttrs;
	};

	public static class cms_certid_t {
		public int type;
		public String issuer;
		public String serialNum;
		public String certHash;
		public String subjKeyId;
	};

	public static class cms_recinf_t {
		public int type;
		public int index;
		public int version;
		public cms_certid_t originatorId;
		public String publicKeyAlg;
		public String cipherAlg;
		public cms_certid_t recipientId;
	};

	public static class strcms_handle_t {
		public long handle;
	}

	public static class enuobj_handle_t {
		public long handle;
	}

	public static class basic_constraints_ex_t {
		public int ca;
		public int pathlen;
	};

	public static class altname_ex_t {
		public int othername_num;
		public othername_t[] othernames;
	};

	public static class othername_t {
		public String oid;
		public String name;
	};

	/**
	 * Result of VCERT_ParseCrl. revcert_num pairs with revcerts, and the FIELD_CRL_ bits select
	 * what is parsed.
	 */
	public static class crl_t {
		public int fields;
		public String issuer;
		public int lastUpdate;
		public int nextUpdate;
		public int number;
		public int revcert_num;
		public revcert_t[] revcerts;
		public mem_blk_t crlEncoded;
		public mem_blk_t crlHash;
	};

	public static class revcert_t {
		public String serialNumber;
		public int revtime;
		public int reason;
	};

	public static class strdecrypt_handle_t {
		public long handle;
	}

	public static class strencrypt_handle_t {
		public long handle;
	}

	public static class strverify_handle_t {
		public long handle;
	}

	public static class strsign_handle_t {
		public long handle;
	}

	public static class strhash_handle_t {
		public long handle;
	}

	public static class pkcs7_info_t {
		public int type;
		public int signer_num;
		public pkcs7_signer_t[] signers;
		public String dataCipher;
		public int recipient_num;
		public pkcs7_recipient_t[] recipients;
	};

	public static class pkcs7_signer_t {
		public String digest;
		public String encryption;
		public issuer_and_serial_t signer;
		public int authAttr_num;
		public String[] authAttrs;
		public int unauthAttr_num;
		public String[] unauthAttrs;
	};

	public static class pkcs7_recipient_t {
		public String publicKey;
		public issuer_and_serial_t recipient;
	};

	public static class verify_policy_param_t {
		public int flag;
		public certid_t mycert;
		public int check_time;
		public int keyusage;
		public int eku_num;
		public extkeyusage_t[] extkeyusages;
		public int policy_num;
		public policy_t[] policies;
	};

	public static class add_param_t {
		public int flag;
		public certid_t mycert;
	};

	public static class find_result_t {
		public int num;
		public certificate_t[] certs;
	};

	public static class find_param_t {
		public int flag;
		public certid_t mycert;
		public certificate_t certTemplate;
		public int info;
	};

	public static class export_param_t {
		public int flag;
		public certid_t mycert;
	};

	public static class import_param_t {
		public int flag;
		public certid_t mycert;
	};

	public static class encrypted_info_result_t {
		public int type;
		public int recipients_num;
		public certid_t[] recipients;
		public certid_t sender;
	};

	public static class signed_info_result_t {
		public int type;
		public int sign_num;
		public sign_info_t[] infos;
	};

	public static class sign_info_t {
		public int time;
		public certid_t certid;
	};

	public static class decrypt_result_t {
		public certificate_t sender;
	};

	public static class decrypt_param_t {
		public int flag;
		public certid_t mycert;
		public int info;
	};

	public static class encrypt_param_t {
		public int flag;
		public certid_t mycert;
		public int receiver_num;
		public certificate_t[] receivers;
	};

	public static class verify_result_t {
		public int sign_num;
		public sign_status_t[] signs;
	};

	public static class sign_status_t {
		public int status;
		public int time;
		public certificate_t cert;
		public int timeEx;
	};

	/**
	 * Each count member pairs with the array that follows it. Nothing in this class checks one
	 * against the other.
	 */
	public static class verify_param_t {
		public int flag;
		public certid_t mycert;
		public int keyUsage;
		public int policy_num;
		public policy_t[] policies;
		public int extkeyusage_num;
		public extkeyusage_t[] extKeyUsage;
		public int extension_num;
		public extension_t[] extensions;
		public int nSignToDelete;
		public int minsigns;
		public int info;
	};

	public static class sign_param_t {
		public int flag;
		public certid_t mycert;
	};

	/**
	 * The parameter VCERT_InitializeEx accepts with CRYPT_LOCAL. pincode is a String, which is
	 * immutable and stays in memory until collected, so it cannot be wiped after use.
	 */
	public static class local_param_t {
		public int flag;
		public String pse;
		public String localstore;
		public String ldap;
		public String pincode;
	};

	/**
	 * The natives are static, so the instance travels as the explicit thiz argument. Any
	 * per-instance state has to be reached through that argument.
	 */
	static native
		int VCERTJNI_Initialize(final LocalIface thiz, final String library_name, final int flags);
	static native
		int VCERTJNI_InitializeEx(final LocalIface thiz, final int mode, final Object param);
	static native
		int VCERTJNI_InitMinimal(final LocalIface thiz);
	static native
		int VCERTJNI_Uninitialize(final LocalIface thiz);
	static native
		int VCERTJNI_HashMem(final LocalIface thiz, final mem_blk_t input, final mem_blk_t output);
	static native
		int VCERTJNI_HashFile(final LocalIface thiz, final String filename, final mem_blk_t output);
	static native
		int VCERTJNI_SignMem(final LocalIface thiz, final sign_param_t p, final mem_blk_t input, final mem_blk_t output, final mem_blk_t detached);
	static native
		int VCERTJNI_SignFile(final LocalIface thiz, final sign_param_t p, final String filein, final String fileout, final String fileetached);
	static native
		int VCERTJNI_VerifyMem(final LocalIface thiz, final verify_param_t vp, final mem_blk_t input, final mem_blk_t detached, final mem_blk_t output, final verify_result_t result);
	static native
		int VCERTJNI_VerifyFile(final LocalIface thiz, final verify_param_t p, final String filein, final String fileetached, final String fileout, final verify_result_t result);
	static native
		int VCERTJNI_EncryptMem(final LocalIface thiz, final encrypt_param_t ep, final mem_blk_t input, final mem_blk_t output);
	static native
		int VCERTJNI_EncryptFile(final LocalIface thiz, final encrypt_param_t ep, final String filein, final String fileout);
	static native
		int VCERTJNI_DecryptMem(final LocalIface thiz, final decrypt_param_t dp, final mem_blk_t input, final mem_blk_t output, final decrypt_result_t result);
	static native
		int VCERTJNI_DecryptFile(final LocalIface thiz, final decrypt_param_t dp, final String filein, final String fileout, final decrypt_result_t result);
	static native
		int VCERTJNI_SignedInfoMem(final LocalIface thiz, final mem_blk_t input, final signed_info_result_t result);
	static native
		int VCERTJNI_SignedInfoFile(final LocalIface thiz, final String file, final signed_info_result_t result);
	static native
		int VCERTJNI_EncryptedInfoMem(final LocalIface thiz, final mem_blk_t input, final encrypted_info_result_t result);
	static native
		int VCERTJNI_EncryptedInfoFile(final LocalIface thiz, final String file, final encrypted_info_result_t result);
	static native
		int VCERTJNI_AttachSignMem(final LocalIface thiz, final mem_blk_t input, final mem_blk_t detached, final mem_blk_t result);
	static native
		int VCERTJNI_AttachSignFile(final LocalIface thiz, final String file, final String filedt, final String fileres);
	static native
		int VCERTJNI_DetachSignMem(final LocalIface thiz, final mem_blk_t input, final mem_blk_t detached, final mem_blk_t result);
	static native
		int VCERTJNI_DetachSignFile(final LocalIface thiz, final String file, final String filedt, final String fileres);
	static native
		int VCERTJNI_VerifyAndSignMem(final LocalIface thiz, final verify_param_t vp, final sign_param_t sp, final mem_blk_t input, final mem_blk_t detached, final mem_blk_t output, final verify_result_t result);
	static native
		int VCERTJNI_VerifyAndSignFile(final LocalIface thiz, final verify_param_t vp, final sign_param_t sp, final String filein, final String fileetached, final String fileout, final verify_result_t result);
	static native
		int VCERTJNI_SignAndEncryptMem(final LocalIface thiz, final sign_param_t sp, final encrypt_param_t ep, final mem_blk_t input, final mem_blk_t output);
	static native
		int VCERTJNI_SignAndEncryptFile(final LocalIface thiz, final sign_param_t sp, final encrypt_param_t ep, final String filein, final String fileout);
	static native
		int VCERTJNI_DecryptAndVerifyMem(final LocalIface thiz, final decrypt_param_t dp, final verify_param_t vp, final mem_blk_t input, final mem_blk_t output, final decrypt_result_t dr, final verify_result_t vr);
	static native
		int VCERTJNI_DecryptAndVerifyFile(final LocalIface thiz, final decrypt_param_t dp, final verify_param_t vp, final String filein, final String fileout, final decrypt_result_t dr, final verify_result_t vr);
	static native
		int VCERTJNI_StrHashInitMem(final LocalIface thiz, final String algorithm, final strhash_handle_t handle);
	static native
		int VCERTJNI_StrHashUpdateMem(final LocalIface thiz, final strhash_handle_t handle, final mem_blk_t input);
	static native
		int VCERTJNI_StrHashFinalMem(final LocalIface thiz, final strhash_handle_t handle, final mem_blk_t output);
	static native
		int VCERTJNI_StrHashFile(final LocalIface thiz, final String algorithm, final String file, final mem_blk_t output);
	static native
		int VCERTJNI_StrSignInitMem(final LocalIface thiz, final sign_param_t param, final mem_blk_t detached, final strsign_handle_t handle);
	static native
		int VCERTJNI_StrSignUpdateMem(final LocalIface thiz, final sign_param_t param, final strsign_handle_t handle, final mem_blk_t input);
	static native
		int VCERTJNI_StrSignFinalMem(final LocalIface thiz, final sign_param_t param, final strsign_handle_t handle, final mem_blk_t output);
	static native
		int VCERTJNI_StrSignFile(final LocalIface thiz, final sign_param_t param, final String filein, final String filedt, final String fileout);
	static native
		int VCERTJNI_StrVerifyInitMem(final LocalIface thiz, final verify_param_t param, final mem_blk_t detached, final strverify_handle_t handle);
	static native
		int VCERTJNI_StrVerifyUpdateMem(final LocalIface thiz, final verify_param_t param, final strverify_handle_t handle, final mem_blk_t input);
	static native
		int VCERTJNI_StrVerifyFinalMem(final LocalIface thiz, final verify_param_t param, final strverify_handle_t handle, final mem_blk_t output, final verify_result_t result);
	static native
		int VCERTJNI_StrVerifyFile(final LocalIface thiz, final verify_param_t param, final String filein, final String fileetached, final String fileout, final verify_result_t result);
	static native
		int VCERTJNI_StrEncryptInitMem(final LocalIface thiz, final encrypt_param_t param, final strencrypt_handle_t handle);
	static native
		int VCERTJNI_StrEncryptUpdateMem(final LocalIface thiz, final encrypt_param_t param, final strencrypt_handle_t handle, final mem_blk_t input, final mem_blk_t out);
	static native
		int VCERTJNI_StrEncryptFinalMem(final LocalIface thiz, final encrypt_param_t param, final strencrypt_handle_t handle, final mem_blk_t out);
	static native
		int VCERTJNI_StrEncryptFile(final LocalIface thiz, final encrypt_param_t param, final String filein, final String fileout);
	static native
		int VCERTJNI_StrDecryptInitMem(final LocalIface thiz, final decrypt_param_t param, final mem_blk_t in, final int[] pout_len, final strdecrypt_handle_t handle);
	static native
		int VCERTJNI_StrDecryptUpdateMem(final LocalIface thiz, final decrypt_param_t param, final strdecrypt_handle_t handle, final mem_blk_t input, final int[] pout_len, final mem_blk_t out);
	static native
		int VCERTJNI_StrDecryptFinalMem(final LocalIface thiz, final decrypt_param_t param, final strdecrypt_handle_t handle, final decrypt_result_t result);
	static native
		int VCERTJNI_StrDecryptFile(final LocalIface thiz, final decrypt_param_t param, final String filein, final String fileout, final decrypt_result_t result);
	static native
		int VCERTJNI_StrEncryptedInfoMem(final LocalIface thiz, final mem_blk_t in, final encrypted_info_result_t result);
	static native
		int VCERTJNI_StrEncryptedInfoFile(final LocalIface thiz, final String filein, final encrypted_info_result_t result);
	static native
		int VCERTJNI_EncodeMem(final LocalIface thiz, final byte[] input, final byte[] output, final int len);
	static native
		int VCERTJNI_DecodeMem(final LocalIface thiz, final byte[] input, final byte[] output, final int len);
	static native
		int VCERTJNI_ImportMem(final LocalIface thiz, final import_param_t p, final mem_blk_t blk);
	static native
		int VCERTJNI_ImportFile(final LocalIface thiz, final import_param_t p, final String file);
	static native
		int VCERTJNI_ExportMem(final LocalIface thiz, final export_param_t p, final mem_blk_t blk);
	static native
		int VCERTJNI_ExportFile(final LocalIface thiz, final export_param_t p, final String file);
	static native
		int VCERTJNI_FindCert(final LocalIface thiz, final find_param_t p, final find_result_t result);
	static native
		int VCERTJNI_AddCertificate(final LocalIface thiz, final add_param_t p, final mem_blk_t blk);
	static native
		int VCERTJNI_AddCRL(final LocalIface thiz, final add_param_t p, final mem_blk_t blk);
	static native
		int VCERTJNI_SignHashMem(final LocalIface thiz, final certid_t certid, final mem_blk_t input, final mem_blk_t output);
	static native
		int VCERTJNI_VerifyHashMem(final LocalIface thiz, final certid_t certid, final mem_blk_t hash, final mem_blk_t sign, final mem_blk_t out);
	static native
		int VCERTJNI_ParseCert(final LocalIface thiz, final mem_blk_t input, final int flags, final certificate_t cert);
	static native
		int VCERTJNI_GenRandom(final LocalIface thiz, final int len, final mem_blk_t output);
	static native
		int VCERTJNI_ShowCertificate(final LocalIface thiz, final mem_blk_t hwnd);
	static native
		String VCERTJNI_GetErrorText(final LocalIface thiz, final int error);
	static native
		int VCERTJNI_UpdateCRLs(final LocalIface thiz);
	static native
		int VCERTJNI_VerifyCert(final LocalIface thiz, final verify_param_t vp, final mem_blk_t blk, final certificate_t cert);
	static native
		int VCERTJNI_VerifyCertificatePolicy(final LocalIface thiz, final verify_policy_param_t p, final mem_blk_t blk);
	static native
		int VCERTJNI_GetPkcs7InfoMem(final LocalIface thiz, final mem_blk_t input, final pkcs7_info_t result);
	static native
				int VCERTJNI_GetPkcs7InfoFile(final LocalIface thiz, final String file, final pkcs7_info_t result);
	static native
		int VCERTJNI_ExportToSystemStore(final LocalIface thiz, final int flags);
	static native
		int VCERTJNI_GetErrorLineEx(final LocalIface thiz, final mem_blk_t input, final mem_blk_t error_string, final int[] current_line, final mem_blk_t module);
	static native
		int VCERTJNI_EnumStoreObjects(final LocalIface thiz, final certid_t certid, final enuobj_handle_t handle, final mem_blk_t output, final int flags);
	static native
		int VCERTJNI_ShowCrl(final LocalIface thiz, final mem_blk_t hwnd);
	static native
		int VCERTJNI_ParseCrl(final LocalIface thiz, final mem_blk_t crlhash, final int flags, final crl_t crl);
	static native
		int VCERTJNI_EnumStoreObjectsEx(final LocalIface thiz, final certid_t certid, final String password, final String profile, final enuobj_handle_t handle, final mem_blk_t output, final int flags);
	static native
		int VCERTJNI_VerifyCrlPolicy(final LocalIface thiz, final verify_policy_param_t p, final mem_blk_t blk);
	static native
		int VCERTJNI_ParseAltnameEx(final LocalIface thiz, final mem_blk_t altname, final altname_ex_t ae);
	static native
		int VCERTJNI_ParseBasicConstraintsEx(final LocalIface thiz, final mem_blk_t basic_constraints, final basic_constraints_ex_t bce);
	static native
		int VCERTJNI_ParseKeyIdentifierEx(final LocalIface thiz, final mem_blk_t subject_public_key_info, final mem_blk_t key_identifier);
	static native
		int VCERTJNI_CmsBlkAttSignMem(final LocalIface thiz, final sign_param_t param, final mem_blk_t input, final mem_blk_t output);
	static native
		int VCERTJNI_CmsBlkAttSignFile(final LocalIface thiz, final sign_param_t param, final String fin, final String fout);
	static native
		int VCERTJNI_CmsStrAttSignInitMem(final LocalIface thiz, final sign_param_t param, final mem_blk_t input, final strcms_handle_t handle);
	static native
		int VCERTJNI_CmsStrAttSignUpdateMem(final LocalIface thiz, final sign_param_t param, final strcms_handle_t handle, final mem_blk_t input, final mem_blk_t output);
	static native
		int VCERTJNI_CmsStrAttSignFinalMem(final LocalIface thiz, final sign_param_t param, final strcms_handle_t handle, final mem_blk_t output);
	static native
		int VCERTJNI_CmsStrAttSignFile(final LocalIface thiz, final sign_param_t param, final String fin, final String fout);
	static native
		int VCERTJNI_CmsBlkDetSignMem(final LocalIface thiz, final sign_param_t param, final mem_blk_t input, final mem_blk_t output, final mem_blk_t detached);
	static native
		int VCERTJNI_CmsBlkDetSignFile(final LocalIface thiz, final sign_param_t param, final String fin, final String fout, final String fdt);
	static native
		int VCERTJNI_CmsStrDetSignInitMem(final LocalIface thiz, final sign_param_t param, final mem_blk_t detached, final strcms_handle_t handle);
	static native
		int VCERTJNI_CmsStrDetSignUpdateMem(final LocalIface thiz, final sign_param_t param, final strcms_handle_t handle, final mem_blk_t input);
	static native
		int VCERTJNI_CmsStrDetSignFinalMem(final LocalIface thiz, final sign_param_t param, final strcms_handle_t handle, final mem_blk_t output);
	static native
				int VCERTJNI_CmsStrDetSignFile(final LocalIface thiz, final sign_param_t param, final String fin, final String fout, final String fdt);
	static native
		int VCERTJNI_BlkHashMem(final LocalIface thiz, final String algorithm, final mem_blk_t input, final mem_blk_t output);
	static native
		int VCERTJNI_BlkHashFile(final LocalIface thiz, final String algorithm, final String fin, final mem_blk_t output);
	static native
		int VCERTJNI_CmsBlkAttVerifyMem(final LocalIface thiz, final verify_param_t param, final mem_blk_t signture, final mem_blk_t detached, final verify_result_t result);
	static native
		int VCERTJNI_CmsBlkAttVerifyFile(final LocalIface thiz, final verify_param_t param, final String fin, final String fout, final verify_result_t result);
	static native
		int VCERTJNI_CmsStrAttVerifyInitMem(final LocalIface thiz, final verify_param_t param, final mem_blk_t signture, final strcms_handle_t handle);
	static native
		int VCERTJNI_CmsStrAttVerifyUpdateMem(final LocalIface thiz, final verify_param_t verify_params, final strcms_handle_t handle, final mem_blk_t input, final mem_blk_t output);
	static native
		int VCERTJNI_CmsStrAttVerifyFinalMem(final LocalIface thiz, final verify_param_t verify_params, final strcms_handle_t handle, final mem_blk_t detached, final verify_result_t result);
	static native
		int VCERTJNI_CmsStrAttVerifyFile(final LocalIface thiz, final verify_param_t verify_param, final String signature, final String fin, final verify_result_t result);
	static native
		int VCERTJNI_CmsBlkDetVerifyMem(final LocalIface thiz, final verify_param_t param, final mem_blk_t input, final mem_blk_t detached, final mem_blk_t output, final verify_result_t result);
	static native
		int VCERTJNI_CmsBlkDetVerifyFile(final LocalIface thiz, final verify_param_t param, final String fin, final String fout, final String fdt, final verify_result_t result);
	static native
		int VCERTJNI_CmsStrDetVerifyInitMem(final LocalIface thiz, final verify_param_t param, final mem_blk_t signture, final strcms_handle_t handle);
	static native
		int VCERTJNI_CmsStrDetVerifyUpdateMem(final LocalIface thiz, final verify_param_t verify_params, final strcms_handle_t handle, final mem_blk_t input);
	static native
		int VCERTJNI_CmsStrDetVerifyFinalMem(final LocalIface thiz, final verify_param_t verify_params, final strcms_handle_t handle, final mem_blk_t detached, final verify_result_t result);
	static native
		int VCERTJNI_CmsStrDetVerifyFile(final LocalIface thiz, final verify_param_t verify_param, final String signature, final String fin, final String fdt, final verify_result_t result);
	static native
		int VCERTJNI_CmsBlkEncryptMem(final LocalIface thiz, final encrypt_param_t param, final mem_blk_t input, final mem_blk_t output);
	static native
		int VCERTJNI_CmsBlkEncryptFile(final LocalIface thiz, final encrypt_param_t param, final String fin, final String fout);
	static native
		int VCERTJNI_CmsStrEncryptInitMem(final LocalIface thiz, final encrypt_param_t param, final mem_blk_t input, final strcms_handle_t handle);
	static native
		int VCERTJNI_CmsStrEncryptUpdateMem(final LocalIface thiz, final encrypt_param_t param, final strcms_handle_t handle, final mem_blk_t input, final mem_blk_t output);
	static native
		int VCERTJNI_CmsStrEncryptFinalMem(final LocalIface thiz, final encrypt_param_t param, final strcms_handle_t handle, final mem_blk_t output);
	static native
		int VCERTJNI_CmsStrEncryptFile(final LocalIface thiz, final encrypt_param_t param, final String fin, final String fout);
	static native
		int VCERTJNI_CmsBlkDecryptMem(final LocalIface thiz, final decrypt_param_t param, final mem_blk_t msg, final mem_blk_t content, final decrypt_result_t result);
	static native
		int VCERTJNI_CmsBlkDecryptFile(final LocalIface thiz, final decrypt_param_t param, final String msg, final String fout, final decrypt_result_t result);
	static native
		int VCERTJNI_CmsStrDecryptInitMem(final LocalIface thiz, final decrypt_param_t param, final mem_blk_t input, final strcms_handle_t handle);
	static native
		int VCERTJNI_CmsStrDecryptUpdateMem(final LocalIface thiz, final decrypt_param_t decrypt_params, final strcms_handle_t handle, final mem_blk_t input, final mem_blk_t output);
	static native
		int VCERTJNI_CmsStrDecryptFinalMem(final LocalIface thiz, final decrypt_param_t decrypt_params, final strcms_handle_t handle, final mem_blk_t msg, final decrypt_result_t result);
	static native
		int VCERTJNI_CmsStrDecryptFile(final LocalIface thiz, final decrypt_param_t decrypt_param, final String msg, final String fout, final decrypt_result_t result);
	static native
		int VCERTJNI_CmsBlkSignAttachMem(final LocalIface thiz, final mem_blk_t in, final mem_blk_t dt, final mem_blk_t out, final int flags);
	static native
		int VCERTJNI_CmsBlkSignAttachFile(final LocalIface thiz, final String fin, final String fdt, final String fout, final int flags);
	static native
		int VCERTJNI_CmsBlkSignDetachMem(final LocalIface thiz, final mem_blk_t in, final mem_blk_t dt, final mem_blk_t out, final int flags);
	static native
		int VCERTJNI_CmsBlkSignDetachFile(final LocalIface thiz, final String fin, final String fdt, final String fout, final int flags);
	static native 
		int VCERTJNI_CmsStrSignDetachInitMem(final LocalIface thiz, final mem_blk_t in, final strcms_handle_t handle, final int flags);
	static native
		int VCERTJNI_CmsStrSignDetachUpdateMem(final LocalIface thiz, final strcms_handle_t handle, final mem_blk_t in, final mem_blk_t out);
	static native
		int VCERTJNI_CmsStrSignDetachFinalMem(final LocalIface thiz, final strcms_handle_t handle, final mem_blk_t dt, final mem_blk_t out);
	static native
		int VCERTJNI_CmsStrSignDetachFile(final LocalIface thiz, final String fin, final String fdt, final String fout, final int flags);
	static native
		int VCERTJNI_CmsBlkMsgInfMem(final LocalIface thiz, final mem_blk_t in, final cms_msginf_t msgInfo, final int flags);
	static native
		int VCERTJNI_CmsBlkMsgInfFile(final LocalIface thiz, final String fin, final cms_msginf_t msgInfo, final int flags);
	static native
		int VCERTJNI_CmsStrMsgInfInitMem(final LocalIface thiz, final mem_blk_t in, final strcms_handle_t handle, final int flags);
	static native
		int VCERTJNI_CmsStrMsgInfUpdateMem(final LocalIface thiz, final strcms_handle_t handle, final mem_blk_t in);
	static native
		int VCERTJNI_CmsStrMsgInfFinalMem(final LocalIface thiz, final strcms_handle_t handle, final cms_msginf_t msgInfo);
	static native
						int VCERTJNI_CmsStrMsgInfFile(final LocalIface thiz, final String fin, final cms_msginf_t msgInfo, final int flags);
	static native
		int VCERTJNI_IssueCertificateStore(final LocalIface thiz, final mem_blk_t input, final String libname, final String outpath);
	static native
		int VCERTJNI_CreateCertificateStore(final LocalIface thiz, final mem_blk_t[] certs, final int n_certs, final mem_blk_t[] crls, final int n_crls, final String libname, final String outpath, final int flags);
	static native
		int VCERTJNI_CreateRegistryProfile(final LocalIface thiz, final String profile, final String password, final int flags);
	static native
		int VCERTJNI_CreateRegistryProfileEx(final LocalIface thiz, final String profile, final String password, final String keystore_path, final String keystore_password, final int flags);
	static native
		int VCERTJNI_QueryRegistryProfile(final LocalIface thiz, final String[] pfl, final int size, final int flags);
	static native
		int VCERTJNI_QueryRegistryProfileEx(final LocalIface thiz, final mem_blk_t pfl_query, final mem_blk_t pfl_profile, final mem_blk_t pfl_password, final mem_blk_t pfl_store, final int flags);
	static native
		int VCERTJNI_TspBlkRequestFromCmsMem(final LocalIface thiz, final tsp_request_param_t param, final mem_blk_t in, final mem_blk_t req);
	static native
		int VCERTJNI_TspBlkRequestFromCmsFile(final LocalIface thiz, final tsp_request_param_t param, final String fin, final mem_blk_t req);
	static native
		int VCERTJNI_TspSignResponse(final LocalIface thiz, final tsp_response_param_t param, final mem_blk_t req, final mem_blk_t resp);
	static native
		int VCERTJNI_TspVerifyResponse(final LocalIface thiz, final tsp_verify_param_t param, final mem_blk_t resp, final tsp_verify_result_t result);
	static native
		int VCERTJNI_TspBlkUrlStampCmsMem(final LocalIface thiz, final tsp_request_param_t requ, final String url, final mem_blk_t in, final mem_blk_t out);
	static native
		int VCERTJNI_TspBlkUrlStampCmsFile(final LocalIface thiz, final tsp_request_param_t requ, final String url, final String fin, final String fout);
	static native
		int VCERTJNI_TspStrUrlStampCmsInitMem(final LocalIface thiz, final tsp_request_param_t requ, final String url, final mem_blk_t in, final strcms_handle_t handle);
	static native
		int VCERTJNI_TspStrUrlStampCmsUpdateMem(final LocalIface thiz, final tsp_request_param_t requ, final String url, final strcms_handle_t handle, final mem_blk_t in, final mem_blk_t out);
	static native
		int VCERTJNI_TspStrUrlStampCmsFinalMem(final LocalIface thiz, final tsp_request_param_t requ, final String url, final strcms_handle_t handle, final mem_blk_t out);
	static native
		int VCERTJNI_TspStrUrlStampCmsFile(final LocalIface thiz, final tsp_request_param_t requ, final String url, final String fin, final String fout);
	static native
		int VCERTJNI_TspBlkVerifyCmsMem(final LocalIface thiz, final tsp_verify_param_t param, final mem_blk_t vin, final tsp_verify_result_t result);
	static native
		int VCERTJNI_TspBlkVerifyCmsFile(final LocalIface thiz, final tsp_verify_param_t param, final String vfin, final tsp_verify_result_t result);
	static native
		int VCERTJNI_TspStrVerifyCmsInitMem(final LocalIface thiz, final tsp_verify_param_t param, final mem_blk_t vin, final strcms_handle_t handle);
	static native
		int VCERTJNI_TspStrVerifyCmsUpdateMem(final LocalIface thiz, final tsp_verify_param_t param, final strcms_handle_t handle, final mem_blk_t in);
	static native
		int VCERTJNI_TspStrVerifyCmsFinalMem(final LocalIface thiz, final tsp_verify_param_t param, final strcms_handle_t handle, final tsp_verify_result_t result);
	static native
		int VCERTJNI_TspStrVerifyCmsFile(final LocalIface thiz, final tsp_verify_param_t param, final String in, final tsp_verify_result_t result);
	static native
		int VCERTJNI_OcspCreateRequest(final LocalIface thiz, final ocsp_request_param_t param, final mem_blk_t in, final mem_blk_t oreq);
	static native
		int VCERTJNI_OcspSignResponse(final LocalIface thiz, final ocsp_response_param_t param, final mem_blk_t oreq, final mem_blk_t oresp);
	static native
		int VCERTJNI_OcspUrlObtainResponse(final LocalIface thiz, final ocsp_request_param_t param, final String url, final mem_blk_t oreq, final mem_blk_t oresp);
	static native
		int VCERTJNI_OcspVerifyResponse(final LocalIface thiz, final ocsp_verify_param_t param, final mem_blk_t oresp, final ocsp_verify_result_t result);
	static native
		int VCERTJNI_TlsSessionCreate(final LocalIface thiz, final String host, final tls_handle_t handle, final int tls_session_flags);
	static native
		int VCERTJNI_TlsSessionDestroy(final LocalIface thiz, final tls_handle_t handle);
	static native
		int VCERTJNI_TlsSessionHandshake(final LocalIface thiz, final tls_handle_t handle, final mem_blk_t in, final mem_blk_t out);
	static native
		int VCERTJNI_TlsSessionComplete(final LocalIface thiz, final tls_handle_t handle);
	static native
		int VCERTJNI_TlsSessionQuery(final LocalIface thiz, final tls_handle_t handle, final int query_code, final mem_blk_t msg);
	static native
		int VCERTJNI_TlsSessionWrite(final  LocalIface thiz, final tls_handle_t handle, final mem_blk_t in, final mem_blk_t out);
	static native
		int VCERTJNI_TlsSessionRead(final LocalIface thiz, final tls_handle_t handle, final mem_blk_t in, final mem_blk_t out);
	static native
		int VCERTJNI_ShowCertificateEx(final LocalIface thiz, final long hwnd, final mem_blk_t blk);
	static native
		int VCERTJNI_ShowCrlEx(final LocalIface thiz, final long hwnd, final mem_blk_t blk);
	static native
		int VCERTJNI_ShowRequestEx(final LocalIface thiz, final long hwnd, final mem_blk_t blk);
	static native
		int VCERTJNI_ShowRevocationEx(final LocalIface thiz, final long hwnd, final mem_blk_t blk);
	static native
		int VCERTJNI_CreateXmlRequest(final LocalIface thiz, final int flags, final certificate_t cert, final mem_blk_t out);
	static native
		int VCERTJNI_ControlEx(final LocalIface thiz, final long hwnd, final int ctrlcode, final mem_blk_t in, final mem_blk_t pin_max, final int do_encrypt_xmlrequest);
	static native
		int	VCERTJNI_TspRequestFromPkcs7(final LocalIface thiz, final tsp_request_param_t param, final mem_blk_t in, final mem_blk_t out);
	static native
		int	VCERTJNI_TspUrlStampPkcs7Mem(final LocalIface thiz, final tsp_request_param_t param, final String url, final mem_blk_t rin, final mem_blk_t resp);
	static native
		int VCERTJNI_TspUrlStampPkcs7File(final LocalIface thiz, final tsp_request_param_t param, final String url, final String fin, final String fout);
	static native
		int VCERTJNI_TspVerifyPkcs7Mem(final LocalIface thiz, final tsp_verify_param_t param, final mem_blk_t vin, final tsp_verify_result_t result);
	static native
		int VCERTJNI_TspVerifyPkcs7File(final LocalIface thiz, final tsp_verify_param_t param, final String vfin, final tsp_verify_result_t result);

	static {
	        // os.name is lower-cased so the substring tests below ignore case.
	        final String os = System.getProperty("os.name").toLowerCase();
	        // Any OS name containing win selects the Windows branch.
	        if (os.contains("win")) {
			// These messages go to standard output each time the class is initialized, before any
			// library is loaded.
			System.out.println("This is Windows");

			String lib = "spki1jni.dll";
			// System.load only accepts an absolute path, so the system directory is built from
			// WINDIR.
			String winDir = System.getenv("WINDIR");
			// Falls back to C:\Windows when WINDIR is unset. Example: WINDIR=D:\Win gives
			// D:\Win\system32\spki1jni.dll.
			String loadStr = ((winDir == null ? "C:\\Windows" : winDir) + "\\system32\\" + lib);
			// If the library is missing or fails to load, UnsatisfiedLinkError is thrown here.
			// That fails class initialization, and later uses of the class get
			// NoClassDefFoundError.
			System.load(loadStr);
	        } else if (os.contains("nix") || os.contains("nux") || os.contains("aix")) {
		        System.out.println("This is Unix or Linux");

				// Fixed absolute path. System.load does not search java.library.path, so the file
				// must exist at exactly this place.
				String lib = "/opt/Validata/VDCSP/lib/amd64/libspki1jni.so";
		        System.load(lib);
	        } else {
			// On any other OS nothing is loaded, yet class initialization still succeeds. The
			// first native call then throws UnsatisfiedLinkError.
			System.out.println("Данная операционная система не поддерживается.");
		}
	}

	/**
	 * Runs on the finalizer thread. VCERT_Uninitialize is synchronized, so this waits for any
	 * initialize call that still holds the instance lock.
	 */
	@Override
	protected void finalize() {
		// The JVM does not guarantee that finalize runs, or when. Callers should call
		// VCERT_Uninitialize themselves. If finalize runs after such a call, it only gets
		// VCERT_E_INVALID_CONTEXT back, because handle is already VCERT_NULL_HANDLE.
		VCERT_Uninitialize();
	}

	/*! \brief Инициализация библиотеки продукта.
	 * @param [in] library_name реквизиты подключения.
	 * @param [in] flags флаги инициализации.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_INVALID_CONTEXT - библиотека уже инициализирована; VCERT_E_`XXX` - произошла ошибка.
	 */
	public synchronized int VCERT_Initialize(final String library_name, final int flags) {
		// The handle test and the native call both run under the instance lock, so two threads
		// cannot pass the test together. If already initialized, this returns
		// VCERT_E_INVALID_CONTEXT without reaching native code.
		return (handle == VCERT_NULL_HANDLE ? VCERTJNI_Initialize(this, library_name, flags) : VCERT_E_INVALID_CONTEXT);
	}

	/*! \brief Инициализация библиотеки продукта.
	 * @param [in] mode режим подключения (поддерживается только CRYPT_LOCAL).
	 * @param [in] param локальные реквизиты подключения (local_param_t).
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_INVALID_PARAMETER - неверный режим или параметр; VCERT_E_`XXX` - произошла ошибка.
	 */
	public synchronized int VCERT_InitializeEx(final int mode, final Object param) {
		// Checked before mode and param, so a second initialize reports VCERT_E_INVALID_CONTEXT
		// even when its arguments are also bad.
		if (handle != VCERT_NULL_HANDLE) {
			return VCERT_E_INVALID_CONTEXT;
		}

		switch (mode) {
			case CRYPT_LOCAL:
				// instanceof is false for null, so a null param also returns
				// VCERT_E_INVALID_PARAMETER and never reaches native code.
				if (!(param instanceof local_param_t)) {
					return VCERT_E_INVALID_PARAMETER;
				}
			break;

			// Any mode other than CRYPT_LOCAL is refused here, before any native call.
			default:
				return VCERT_E_INVALID_PARAMETER;
		}

		// Reached only with mode CRYPT_LOCAL and a non-null local_param_t, under the instance
		// lock.
		return VCERTJNI_InitializeEx(this, mode, param);
	}

	/*! \brief Инициализация библиотеки продукта. 
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public synchronized int VCERT_InitMinimal() {
		// Same guard as VCERT_Initialize: no native call while handle is not VCERT_NULL_HANDLE.
		return (handle == VCERT_NULL_HANDLE ? VCERTJNI_InitMinimal(this) : VCERT_E_INVALID_CONTEXT);
	}

	/*! \brief Деинициализация библиотеки продукта.
	 * 
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public synchronized int VCERT_Uninitialize() {
		// The native return code is passed back unchanged. The Java state is reset no matter what
		// that code is.
		try {
			// The native call is skipped while handle is VCERT_NULL_HANDLE. That covers an
			// instance that was never initialized and a second call after a successful one.
			if (handle != VCERT_NULL_HANDLE) {
				return VCERTJNI_Uninitialize(this);
			} else {
				return VCERT_E_INVALID_CONTEXT;
			}

		} finally {
			// Cleared in finally, so the instance ends up uninitialized even when the native call
			// returns an error or throws. A repeated call then returns VCERT_E_INVALID_CONTEXT,
			// and VCERT_Initialize can run again.
			handle = VCERT_NULL_HANDLE;
		}
	}

	/*! \brief Вычисление хеша от данных.
	 * @param [in] blk_in входные данные.
	 * @param [out] blk_out результат хеширования.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_HashMem(final mem_blk_t blk_in, final mem_blk_t blk_out) {
	// This wrapper, like every unsynchronized wrapper below, checks neither handle nor its
	// arguments and returns the native code as is. It takes no lock, so it can run at the same
	// time as VCERT_Uninitialize on another thread.
	return VCERTJNI_HashMem(this, blk_in, blk_out);
	}

	/*! \brief Вычисление хэша данных файла.
	 * @param [in] filename имя файла.
	 * @param [out] out_hash результат хеширования.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_HashFile(final String filename, final mem_blk_t out_hash) {
	return VCERTJNI_HashFile(this, filename, out_hash);
	}

	/*! \brief Выполнить электронную подпись блока данных.
	 * @param [in] p параметры операции.
	 * @param [in] in входные данные.
	 * @param [out] out подписанные данные.
	 * @param [out] detached отсоединенная подпись.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_SignMem(final sign_param_t p, final mem_blk_t in, final mem_blk_t out, final mem_blk_t detached) {
	return VCERTJNI_SignMem(this, p, in, out, detached);
	}

	/*! \brief Выполнить подпись данных файла.
	 * @param [in] p параметры операции.
	 * @param [in] src_filename имя файла, подлежащего подписи.
	 * @param [in] sign_filename имя файла для хранения результата.
	 * @param [in] detached_filename имя файла для хранения отсоединенной подписи.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_SignFile(final sign_param_t p, final String src_filename, final String sign_filename, final String detached_filename) {
	// sign_filename fills the native fileout slot, and detached_filename fills fileetached. This
	// is the reverse of the pairing in VCERT_VerifyFile.
	return VCERTJNI_SignFile(this, p, src_filename, sign_filename, detached_filename);
	}

	/*! \brief Проверка электронной подписи блока данных.
	 * @param [in] p параметры операции.
	 * @param [in] in входные данные.
	 * @param [in] detached отсоединенная подпись.
	 * @param [out] out выходные данные.
	 * @param [out] result результат проверки.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_VerifyMem(final verify_param_t p, final mem_blk_t in, final mem_blk_t detached, final mem_blk_t out, final verify_result_t result) {
	return VCERTJNI_VerifyMem(this, p, in, detached, out, result);
	}

	/*! \brief Проверка электронной подписи данных файла.
	 * @param [in] p параметры операции.
	 * @param [in] src_filename имя исходного файла.
	 * @param [in] sign_filename имя файла с подписью.
	 * @param [in] detached_filename имя файла с отсоединенной подписью.
	 * @param [out] result результат проверки.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_VerifyFile(final verify_param_t p, final String src_filename, final String sign_filename, final String detached_filename, final verify_result_t result) {
	// Arguments go through in order: sign_filename fills the native fileetached slot, and
	// detached_filename fills fileout.
	return VCERTJNI_VerifyFile(this, p, src_filename, sign_filename, detached_filename, result);
	}


	/*! \brief Зашифровать блок данных.
	 * @param [in] ep параметры операции.
	 * @param [in] blk_in входные данные.
	 * @param [out] blk_out зашифрованные данные.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_EncryptMem(final encrypt_param_t ep, final mem_blk_t blk_in, final mem_blk_t blk_out) {
	return VCERTJNI_EncryptMem(this, ep, blk_in, blk_out);
	}

	/*! \brief Зашифровать данные файла.
	 * @param [in] ep параметры операции.
	 * @param [in] src_filename имя исходного файла.
	 * @param [in] encrypt_filename имя файла для хранения результата.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_EncryptFile(final encrypt_param_t ep, final String src_filename, final String encrypt_filename) {
	return VCERTJNI_EncryptFile(this, ep, src_filename, encrypt_filename);
	}

	/*! \brief Расшифровать данные.
	 * @param [in]     dp параметры операции.
	 * @param [in]     blk_in зашифрованные данные.
	 * @param [out]    blk_out расшифрованные данные.
	 * @param [out]    result результат операции.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_DecryptMem(final decrypt_param_t dp, final mem_blk_t blk_in, final mem_blk_t blk_out, final decrypt_result_t result) {
	return VCERTJNI_DecryptMem(this, dp, blk_in, blk_out, result);
	}

	/*! \brief Расшифровать данные файла.
	 * @param [in]     dp параметры операции.
	 * @param [in]     encrypt_filename имя зашифрованного файла.
	 * @param [in]     decrypt_filename имя файла для хранения результата расшифровки.
	 * @param [out]    result результат операции.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */	
	public int VCERT_DecryptFile(final decrypt_param_t dp, final String encrypt_filename, final String decrypt_filename, final decrypt_result_t result) {
	return VCERTJNI_DecryptFile(this, dp, encrypt_filename, decrypt_filename, result);
	}

	/*! \brief Получить информацию о подписи.
	 * @param [in]  pkcs7 подписанные данные.
	 * @param [out] result результат операции.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_SignedInfoMem(final mem_blk_t pkcs7, final signed_info_result_t result) {
	return VCERTJNI_SignedInfoMem(this, pkcs7, result);
	}

	/*! \brief Получить информацию о подписи.
	 * @param [in]  pkcs7_filename имя файла, в котором хранится подпись.
	 * @param [out] result результат операции.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_SignedInfoFile(final String pkcs7_filename, final signed_info_result_t result) {
	return VCERTJNI_SignedInfoFile(this, pkcs7_filename, result);
	}

	/*! \brief Получить информацию о шифровании.
	 * @param [in]  pkcs7 зашифрованные данные.
	 * @param [out] result результат операции.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_EncryptedInfoMem(final mem_blk_t pkcs7, final encrypted_info_result_t result) {
	return VCERTJNI_EncryptedInfoMem(this, pkcs7, result);
	}

	/*! \brief Получить информацию о шифровании.
	 * @param [in]  encrypt_filename имя зашифрованного файла.
	 * @param [out] result результат операции.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_EncryptedInfoFile(final String encrypt_filename, final encrypted_info_result_t result) {
	return VCERTJNI_EncryptedInfoFile(this, encrypt_filename, result);
	}

	/*! \brief Присоединение отсоединенной подписи к блоку данных.
	 * @param [in] src_msg исходные данные.
	 * @param [in] detach_msg отсоединенная подпись.
	 * @param [out] message результат операции.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_AttachSignMem(final mem_blk_t src_msg, final mem_blk_t detach_msg, final mem_blk_t message) {
	return VCERTJNI_AttachSignMem(this, src_msg, detach_msg, message);
	}

	/*! \brief Присоединение отсоединенной подписи к файлу.
	 * @param [in] filedata файл с данными.
	 * @param [in] filedetached файл с отсоединенной подписью.
	 * @param [in] fileout результирующий файл.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_AttachSignFile(final String filedata, final String filedetached, final String fileout) {
	// filedetached goes to the native filedt slot, and fileout goes to fileres.
	return VCERTJNI_AttachSignFile(this, filedata, filedetached, fileout);
	}

	/*! \brief Отсоединение подписи от блока данных.
	 * @param [in] src_msg подписанные данные.
	 * @param [out] detach_msg отсоединенная подпись.
	 * @param [out] message исходные данные.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_DetachSignMem(final mem_blk_t src_msg, final mem_blk_t detach_msg, final mem_blk_t message) {
	return VCERTJNI_DetachSignMem(this, src_msg, detach_msg, message);
	}

	/*! \brief Отсоединение подписи от данных файла.
	 * @param [in] src_filename имя подписанного файла.
	 * @param [in] sign_filename имя файла с отсоединенной подписью.
	 * @param [in] detached_filename имя файла для хранения результата.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_DetachSignFile(final String src_filename, final String sign_filename, final String detached_filename) {
	// sign_filename goes to the native filedt slot, and detached_filename goes to fileres.
	return VCERTJNI_DetachSignFile(this, src_filename, sign_filename, detached_filename);
	}


	/*! \brief Совмещенное выполнение операций проверки и подписи блока данных.
	 * @param [in] vp параметры проверки.
	 * @param [in] sp параметры подписи.
	 * @param [in] in входные данные.
	 * @param [in] detached отсоединенная подпись.
	 * @param [out] out выходные данные.
	 * @param [out] result результат проверки.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_VerifyAndSignMem(final verify_param_t vp, final sign_param_t sp, final mem_blk_t in, final mem_blk_t detached, final mem_blk_t out, final verify_result_t result) {
	return VCERTJNI_VerifyAndSignMem(this, vp, sp, in, detached, out, result);
	}


	/*! \brief Совмещенное выполнение операций проверки и подписи данных файла.
	 * @param [in] vp параметры проверки.
	 * @param [in] sp параметры подписи.
	 * @param [in] src_filename имя исходного файла.
	 * @param [in] signin_filename имя файла с подписью.
	 * @param [in] signout_filename имя файла для хранения результата.
	 * @param [out] result результат проверки.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_VerifyAndSignFile(final verify_param_t vp, final sign_param_t sp, final String src_filename, final String signin_filename, final String signout_filename, final verify_result_t result) {
	// signin_filename fills the native fileetached slot, and signout_filename fills fileout.
	return VCERTJNI_VerifyAndSignFile(this, vp, sp, src_filename, signin_filename, signout_filename, result);
	}

	/*! \brief Совмещенное выполнение операций подписи и шифрования данных.
	 * @param [in] sp параметры подписи.
	 * @param [in] ep параметры шифрования.
	 * @param [in] in входные данные.
	 * @param [out] out выходные данные.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_SignAndEncryptMem(final sign_param_t sp, final encrypt_param_t ep, final mem_blk_t in, final mem_blk_t out) {
	return VCERTJNI_SignAndEncryptMem(this, sp, ep, in, out);
	}

	/*! \brief Совмещенное выполнение операций подписи и шифрования данных файла.
	 * @param [in] sp параметры подписи.
	 * @param [in] ep параметры шифрования.
	 * @param [in] src_filename имя исходного файла.
	 * @param [in] encrypt_filename имя файла с результатом.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_SignAndEncryptFile(final sign_param_t sp, final encrypt_param_t ep, final String src_filename, final String encrypt_filename) {
		return VCERTJNI_SignAndEncryptFile(this, sp, ep, src_filename, encrypt_filename);
	}

	/*! \brief Совмещенное выполнение операций расшифрования и проверки данных.
	 * @param [in] dp параметры расшифрования.
	 * @param [in] vp параметры проверки.
	 * @param [in] in входные данные.
	 * @param [out] out выходные данные.
	 * @param [out] decres результат расшифрования.
	 * @param [out] result результат проверки.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_DecryptAndVerifyMem(final decrypt_param_t dp, final verify_param_t vp, final mem_blk_t in, final mem_blk_t out, final decrypt_result_t decres, final verify_result_t result) {
	return VCERTJNI_DecryptAndVerifyMem(this, dp, vp, in, out, decres, result);
	}

	/*! \brief Совмещенное выполнение операций расшифрования и проверки данных файла.
	 * @param [in] dp параметры расшифрования.
	 * @param [in] vp параметры проверки.
	 * @param [in] encrypt_filename имя зашифрованного файла.
	 * @param [in] verify_filename имя файла с результатом.
	 * @param [out] decres результат расшифрования.
	 * @param [out] result результат проверки.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_DecryptAndVerifyFile(final decrypt_param_t dp, final verify_param_t vp, final String encrypt_filename, final String verify_filename, final decrypt_result_t decres, final verify_result_t result) {
	return VCERTJNI_DecryptAndVerifyFile(this, dp, vp, encrypt_filename, verify_filename, decres, result);
	}

	/*! \brief Инициализация контекста хеширования.
	 * @param [in] algorithm идентификатор алгоритма хеширования.
	 * @param [out] handle хэндл контекста хеширования.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_StrHashInitMem(final String algorithm, final strhash_handle_t handle) {
	// Starts a hash stream. Pass the same holder to Update any number of times, then once to
	// Final.
	return VCERTJNI_StrHashInitMem(this, algorithm, handle);
	}

	/*! \brief Добавление данных в контекст хеширования.
	 * @param [in] handle хэндл контекста хеширования.
	 * @param [in] in данные.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_StrHashUpdateMem(final strhash_handle_t handle, final mem_blk_t in) {
	return VCERTJNI_StrHashUpdateMem(this, handle, in);
	}

	/*! \brief Окончание работы с контекстом хеширования.
	 * @param [in] handle хэндл контекста хеширования.
	 * @param [out] out результат хеширования.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_StrHashFinalMem(final strhash_handle_t handle, final mem_blk_t out) {
	return VCERTJNI_StrHashFinalMem(this, handle, out);
	}

	/*! \brief Вычисление хэша данных файла.
	 * @param [in] algorithm идентификатор алгоритма хеширования.
	 * @param [in] src_filename имя файла.
	 * @param [out] out_hash результат хеширования.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_StrHashFile(final String algorithm, final String src_filename, final mem_blk_t out_hash) {
	return VCERTJNI_StrHashFile(this, algorithm, src_filename, out_hash);
	}

	/*! \brief Инициализация контекста подписи.
	 * @param [in] sp параметры подписи.
	 * @param [in] detached отсоединенная подпись.
	 * @param [out] handle хэндл контекста подписи.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_StrSignInitMem(final sign_param_t sp, final mem_blk_t detached, final strsign_handle_t handle) {
	// Starts a sign stream. The holder goes to Update for each chunk, then to Final with the same
	// sign_param_t.
	return VCERTJNI_StrSignInitMem(this, sp, detached, handle);
	}

	/*! \brief Добавление данных в контекст подписи.
	 * @param [in] sp параметры подписи.
	 * @param [in] sigh хэндл контекста подписи.
	 * @param [in] in входные данные.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_StrSignUpdateMem(final sign_param_t sp, final strsign_handle_t sigh, final mem_blk_t in) {
	return VCERTJNI_StrSignUpdateMem(this, sp, sigh, in);
	}

	/*! \brief Окончание работы с контекстом подписи.
	 * @param [in] sp параметры подписи.
	 * @param [in] handle хэндл контекста подписи.
	 * @param [out] out выходные данные.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_StrSignFinalMem(final sign_param_t sp, final strsign_handle_t handle, final mem_blk_t out) {
	return VCERTJNI_StrSignFinalMem(this, sp, handle, out);
	}

	/*! \brief Потоковая подпись данных файла.
	 * @param [in] sp параметры подписи.
	 * @param [in] src_filename имя исходного файла.
	 * @param [in] sigin_filename имя файла с подписью.
	 * @param [in] sigout_filename имя файла с отсоединенной подписью.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_StrSignFile(final sign_param_t sp, final String src_filename, final String sigin_filename, final String sigout_filename) {
	// sigin_filename goes to the native filedt slot, and sigout_filename goes to fileout.
	return VCERTJNI_StrSignFile(this, sp, src_filename, sigin_filename, sigout_filename);
	}

	/*! \brief Инициализация контекста проверки.
	 * @param [in] vp параметры проверки.
	 * @param [in] in отсоединенная подпись.
	 * @param [out] handle хэндл контекста проверки.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_StrVerifyInitMem(final verify_param_t vp, final mem_blk_t in, final strverify_handle_t handle) {
	// Starts a verify stream, continued by Update and ended by Final on the same holder.
	return VCERTJNI_StrVerifyInitMem(this, vp, in, handle);
	}

	/*! \brief Добавление данных в контекст проверки.
	 * @param [in] vp параметры проверки.
	 * @param [in] handle хэндл контекста проверки.
	 * @param [in] in входные данные.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_StrVerifyUpdateMem(final verify_param_t vp, final strverify_handle_t handle, final mem_blk_t in) {
	return VCERTJNI_StrVerifyUpdateMem(this, vp, handle, in);
	}

	/*! \brief Окончание работы с контекстом проверки.
	 * @param [in] vp параметры проверки.
	 * @param [in] handle хэндл контекста проверки.
	 * @param [out] out выходные данные.
	 * @param [out] result результат проверки.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_StrVerifyFinalMem(final verify_param_t vp, final strverify_handle_t handle, final mem_blk_t out, final verify_result_t result) {
	return VCERTJNI_StrVerifyFinalMem(this, vp, handle, out, result);
	}

	/*! \brief Потоковая проверка электронной подписи данных файла.
	 * @param [in] vp параметры проверки.
	 * @param [in] src_filename имя исходного файла.
	 * @param [in] sigin_filename имя файла с подписью.
	 * @param [in] sigout_filename имя файла с отсоединенной подписью.
	 * @param [out] result результат операции.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_StrVerifyFile(final verify_param_t vp, final String src_filename, final String sigin_filename, final String sigout_filename, final verify_result_t result) {
	// sigin_filename goes to the native fileetached slot, and sigout_filename goes to fileout.
	return VCERTJNI_StrVerifyFile(this, vp, src_filename, sigin_filename, sigout_filename, result);
	}

	/*! \brief Инициализация контекста шифрования.
	* @param [in] eparam параметры шифрования.
	* @param [out] handle хэндл контекста шифрования.
	* \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	*/
	public int VCERT_StrEncryptInitMem(final encrypt_param_t eparam, final strencrypt_handle_t handle) {
	// Starts an encrypt stream. Update may produce output for each chunk, and Final writes the
	// rest.
	return VCERTJNI_StrEncryptInitMem(this, eparam, handle);
	}

	/*! \brief Зашифровать очередной блок данных. 
	* @param [in] eparam параметры шифрования.
	* @param [in] handle хэндл контекста шифрования.
	* @param [in] in входные данные.
	* @param [out] out зашифрованные данные.
	* \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	*/
	public int VCERT_StrEncryptUpdateMem(final encrypt_param_t eparam, final strencrypt_handle_t handle, final mem_blk_t in, final mem_blk_t out) {
	return VCERTJNI_StrEncryptUpdateMem(this, eparam, handle, in, out);
	}

	/*! \brief Окончание работы с контекстом шифрования. 
	* @param [in] eparam параметры шифрования.
	* @param [in] handle хэндл контекста шифрования.
	* @param [out] out выходные данные.
	* \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	*/
	public int VCERT_StrEncryptFinalMem(final encrypt_param_t eparam, final strencrypt_handle_t handle, final mem_blk_t out) {
	return VCERTJNI_StrEncryptFinalMem(this, eparam, handle, out);
	}

	/*! \brief Потоковое шифрование данных файла. 
	* @param [in] ep параметры шифрования.
	* @param [in] src_filename имя исходного файла.
	* @param [in] encrypt_filename имя файла с результатом шифрования.
	* \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	*/
	public int VCERT_StrEncryptFile(final encrypt_param_t ep, final String src_filename, final String encrypt_filename) {
	return VCERTJNI_StrEncryptFile(this, ep, src_filename, encrypt_filename);
	}

	/*! \brief Инициализация контекста расшифрования.
	* @param [in] dp параметры расшифрования.
	* @param [in] in входной блок данных.
	* @param [out] result длина выходного блока данных.
	* @param [out] handle хэндл контекста расшифрования.
	* \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	*/
	public int VCERT_StrDecryptInitMem(final decrypt_param_t dp, final mem_blk_t in, int[] result, final strdecrypt_handle_t handle) {
	// result is an int array because Java cannot pass an int by reference. The documented output
	// length comes back through it, so it must not be null.
	return VCERTJNI_StrDecryptInitMem(this, dp, in, result, handle);
	}

	/*! \brief Расшифровать очередной блок данных.
	* @param [in] dp параметры расшифрования.
	* @param [in] handle хэндл контекста расшифрования.
	* @param [in] in входной блок данных.
	* @param [out] result длина выходного блока данных.
	* @param [out] out выходной блок данных.
	* \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	*/
	public int VCERT_StrDecryptUpdateMem(final decrypt_param_t dp, final strdecrypt_handle_t handle, final mem_blk_t in, int[] result, final mem_blk_t out) {
	// Uses the same int array convention as VCERT_StrDecryptInitMem. Allocate the array once and
	// reuse it between updates.
	return VCERTJNI_StrDecryptUpdateMem(this, dp, handle, in, result, out);
	}

	/*! \brief Окончание работы с контекстом расшифрования. 
	* @param [in] dp параметры расшифрования.
	* @param [in] handle хэндл контекста расшифрования.
	* @param [out] result результат операции.
	* \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	*/
	public int VCERT_StrDecryptFinalMem(final decrypt_param_t dp, final strdecrypt_handle_t handle, final decrypt_result_t result) {
	return VCERTJNI_StrDecryptFinalMem(this, dp, handle, result);
	}

	/*! \brief Потоковое расшифрование данных файла.
	* @param [in] dp параметры расшифрования.
	* @param [in] encrypt_filename имя зашифрованного файла.
	* @param [in] decrypt_filename имя файла для хранения расшифрованной информации.
	* @param [out] dr результат операции.
	* \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	*/
	public int VCERT_StrDecryptFile(final decrypt_param_t dp, final String encrypt_filename, final String decrypt_filename, final decrypt_result_t dr) {
	return VCERTJNI_StrDecryptFile(this, dp, encrypt_filename, decrypt_filename, dr);
	}

	/*! \brief Получить информацию о шифровании.
	 * @param [in]  pkcs7 зашифрованные данные.
	 * @param [out] result результат операции.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_StrEncryptedInfoMem(final mem_blk_t pkcs7, final encrypted_info_result_t result) {
	return VCERTJNI_StrEncryptedInfoMem(this, pkcs7, result);
	}

	/*! \brief Получить информацию о шифровании.
	 * @param [in]	encrypt_filename имя зашифрованного файла.
	 * @param [out] result результат операции.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_StrEncryptedInfoFile(final String encrypt_filename, final encrypted_info_result_t result) {
	return VCERTJNI_StrEncryptedInfoFile(this, encrypt_filename, result);
	}

	/* Оценка длины base64 представления n байт. */
	public int VCERT_BASE64_LEN(final int n) {
	// Upper bound on padded base64 length, with no line breaks. The encoded length is 4 * ceil(n /
	// 3). This formula gives n = 3 -> 7 (4 needed), n = 4 -> 8 (8 needed, exact), n = 5 -> 9 (8
	// needed). For n = 3k + 1 the bound is exact and leaves no spare byte for a terminator. n * 4
	// overflows int for n above 536870911, and a negative n gives a meaningless size.
	return ((n * 4) / 3 + 3);
	}

	/*! \brief Функция base64 кодирования.
	 * @param [in] in данные, подлежащие кодированию.
	 * @param [out] out результат кодирования.
	 * @param [in] len размер кодируемых данных.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_EncodeMem(final byte[] in, final byte[] out, final int len) {
	// len is forwarded without any check against in.length or out.length.
	return VCERTJNI_EncodeMem(this, in, out, len);
	}

	/*! \brief Функция base64 декодирования.
	 * @param [in] in строка, подлежащая декодированию.
	 * @param [out] out результат декодирования.
	 * @param [in] len размер декодируемых данных.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_DecodeMem(final byte[] in, final byte[] out, final int len) {
	// Same as encoding: len is not checked against either array, so the caller sizes out.
	return VCERTJNI_DecodeMem(this, in, out, len);
	}

	/*! \brief Импорт сертификата или списка отозванных сертификатов.
	 * @param [in] p параметры операции.
	 * @param [in] in входные данные.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_ImportMem(final import_param_t p, final mem_blk_t in) {
	return VCERTJNI_ImportMem(this, p, in);
	}

	/*! \brief Импорт сертификата или списка отозванных сертификатов из файла.
	 * @param [in] p параметры операции.
	 * @param [in] filename имя файла.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_ImportFile(final import_param_t p, final String filename) {
	return VCERTJNI_ImportFile(this, p, filename);
	}

	/*! \brief Экспорт сертификата.
	 * @param [in] p параметры операции.
	 * @param [out] out_cert выходные данные.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 * @see certid_t
	 */
	public int VCERT_ExportMem(final export_param_t p, final mem_blk_t out_cert) {
	return VCERTJNI_ExportMem(this, p, out_cert);
	}

	/*! \brief Экспорт сертификата в файл.
	 * @param [in] p параметры операции.
	 * @param [in] filename имя файла.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 * @see certid_t
	 */
	public int VCERT_ExportFile(final export_param_t p, final String filename) {
	return VCERTJNI_ExportFile(this, p, filename);
	}

	/*! \brief Поиск сертификата.
	 * @param [in] p параметры поиска.
	 * @param [out] result результат операции.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_FindCert(final find_param_t p, final find_result_t result) {
	// result is filled by native code; num and certs belong together.
	return VCERTJNI_FindCert(this, p, result);
	}

	/*! \brief Добавить сертификат.
	 * @param [in] p параметры операции.
	 * @param [in] in сертификат.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_AddCertificate(final add_param_t p, final mem_blk_t in) {
	return VCERTJNI_AddCertificate(this, p, in);
	}

	/*! \brief Добавить список отзыва.
	 * @param [in] p параметры операции.
	 * @param [in] in список отзыва.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_AddCRL(final add_param_t p, final mem_blk_t in) {
	return VCERTJNI_AddCRL(this, p, in);
	}

	/*! \brief Выполнить подпись хеша.
	 * @param [in] certid идентификатор сертификата.
	 * @param [in] hash значение хеша.
	 * @param [out] sign подпись.
	 */
	public int VCERT_SignHashMem(final certid_t certid, final mem_blk_t hash, final mem_blk_t sign) {
	return VCERTJNI_SignHashMem(this, certid, hash, sign);
	}

	/*! \brief Проверка электронной подписи хеша.
	 * @param [in] certid идентификатор сертификата.
	 * @param [in] hash значение хеша.
	 * @param [in] blk_in подпись.
	 * @param [out] hash_out выходные данные.
	 */
	public int VCERT_VerifyHashMem(final certid_t certid, final mem_blk_t hash, final mem_blk_t blk_in, final mem_blk_t hash_out) {
	return VCERTJNI_VerifyHashMem(this, certid, hash, blk_in, hash_out);
	}

	/*! \brief Функция разбора сертификата.
	 * @param [in] certificate бинарные данные сертификата.
	 * @param [in] flags набор разбираемых полей FIELD_`XXX`.
	 * @param [out] cert результат разбора.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_ParseCert(final mem_blk_t certificate, final int flags, final certificate_t cert) {
	return VCERTJNI_ParseCert(this, certificate, flags, cert);
	}

	/*! \brief Генерация случайной последовательности.
	 * @param [in] len длина последовательности.
	 * @param [out] out результат.
	 */
	public int VCERT_GenRandom(final int len, final mem_blk_t out) {
	// len is forwarded as given. Nothing here relates it to the size of out.
	return VCERTJNI_GenRandom(this, len, out);
	}


	/*! \brief Отобразить диалог свойств сертификата.
	 * @param [in] hwnd сертификат.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_ShowCertificate(final mem_blk_t hwnd) {
		// The mem_blk_t named hwnd carries the data to show. The Ex variant takes a separate long
		// for the parent window.
		return VCERTJNI_ShowCertificate(this, hwnd);
	}

	/*! \brief Получить текст ошибки.
	 * @param [in] code код ошибки.
	 * \return текст ошибки.
	 */
	public String VCERT_GetErrorText(final int code) {
		return VCERTJNI_GetErrorText(this, code);
	}


	/*! \brief Обновить списки отзыва (CRL).
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_UpdateCRLs() {
	return VCERTJNI_UpdateCRLs(this);
	}

	/*! \brief Функция проверки сертификата.
	 * @param [in] vp параметры проверки.
	 * @param [in] mb сертификат.
	 * @param [out] cert результат разбора.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_VerifyCert(final verify_param_t vp, final mem_blk_t mb, final certificate_t cert) {
	return VCERTJNI_VerifyCert(this, vp, mb, cert);
	}

	/*! \brief Функция проверки сертификата по политике.
	 * @param [in] p параметры проверки.
	 * @param [in] in сертификат.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_VerifyCertificatePolicy(final verify_policy_param_t p, final mem_blk_t in) {
	return VCERTJNI_VerifyCertificatePolicy(this, p, in);
	}

	/*! \brief Получить информацию о pkcs7.
	 * @param [in] in pkcs7.
	 * @param [out] info результат операции.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_GetPkcs7InfoMem(final mem_blk_t in, final pkcs7_info_t info) {
	return VCERTJNI_GetPkcs7InfoMem(this, in, info);
	}

	/*! \brief Получить информацию о pkcs7.
	 * @param [in] filename имя файла.
	 * @param [out] info результат операции.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_GetPkcs7InfoFile(final String filename, final pkcs7_info_t info) {
	return VCERTJNI_GetPkcs7InfoFile(this, filename, info);
	}

	/*! \brief Функция экспорта содержимого хранилища в системное.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_ExportToSystemStore(final int flags) {
	return VCERTJNI_ExportToSystemStore(this, flags);
	}

	public int VCERT_GetErrorLineEx(final mem_blk_t in, final mem_blk_t error_string, final int[] current_line, final mem_blk_t module) {
	// current_line is an int array so a line number can come back to the caller.
	return VCERTJNI_GetErrorLineEx(this, in, error_string, current_line, module);
	}

	/*! \brief Перечислить объекты хранилища.
	 * @param [in] certid идентификатор сертификата.
	 * @param [in,out] handle хэндл сеанса перечисления.
	 * @param [out] out_cert объект данных.
	 * @param [in] type_of_object флаги FLAG_ENUM_STORE_OBJECTS_`XXX`.
	 */
	public int VCERT_EnumStoreObjects(final certid_t certid, final enuobj_handle_t handle, final mem_blk_t out_cert, final int type_of_object) {
	// handle is in and out: keep passing the same holder to continue the same enumeration.
	return VCERTJNI_EnumStoreObjects(this, certid, handle, out_cert, type_of_object);
	}

	/*! \brief Отобразить список отзыва.
	 * @param [in] out_crl список отзыва.
	 */
	public int VCERT_ShowCrl(final mem_blk_t out_crl) {
		return VCERTJNI_ShowCrl(this, out_crl);
	}

	/*! \brief Функция разбора списка отзыва.
	 * @param [in] in список отзыва.
	 * @param [in] flags набор разбираемых полей FIELD_CRL_`XXX`.
	 * @param [out] result результат разбора.
	 */
	public int VCERT_ParseCrl(final mem_blk_t in, final int flags, final crl_t result) {
	return VCERTJNI_ParseCrl(this, in, flags, result);
	}

	/*! \brief Перечислить объекты хранилища.
	 * @param [in] certid идентификатор сертификата.
	 * @param [in] password пароль.
	 * @param [in] profile имя профиля.
	 * @param [in,out] handle хэндл сеанса перечисления.
	 * @param [out] out_cert объект данных.
	 * @param [in] type_of_object флаги FLAG_ENUM_STORE_OBJECTS_`XXX`.
	 */
	public int VCERT_EnumStoreObjectsEx(final certid_t certid, final String password, final String profile, final enuobj_handle_t handle, final mem_blk_t out_cert, final int type_of_object) {
	// password and profile arrive as Strings, which stay in the heap until collected.
	return VCERTJNI_EnumStoreObjectsEx(this, certid, password, profile, handle, out_cert, type_of_object);
	}

	/*! \brief Функция проверки списка отзыва по политике.
	 * @param [in] p параметры проверки.
	 * @param [in] in список отзыва.
	 * \return код возврата: VCERT_OK - функция завершена успешно; VCERT_E_`XXX` - произошла ошибка.
	 */
	public int VCERT_VerifyCrlPolicy(final verify_policy_param_t p, final mem_blk_t in) {
	return VCERTJNI_VerifyCrlPolicy(this, p, in);
	}

	/*! \brief Разбор альтернативного имени (othername).
	 * @param [in] in объект данных.
	 * @param [out] out_alt_str результат разбора.
	*/
		public int VCERT_ParseAltnameEx(final mem_blk_t in, final altname_ex_t out_alt_str) {
			return VCERTJNI_ParseAltnameEx(this, in, out_alt_str);
	}

	/*! \brief Разбор расширения basic constraints.
	 * @param [in] in объект данных.
	 * @param [out] result результат разбора.
	 */
	public int VCERT_ParseBasicConstraintsEx(final mem_blk_t in, final basic_constraints_ex_t result) {
	return VCERTJNI_ParseBasicConstraintsEx(this, in, result);
	}

	/*! \brief Получение идентификатора ключа.
	 * @param [in] in информация об открытом ключе.
	 * @param [out] out идентификатор ключа.
	 */
	public int VCERT_ParseKeyIdentifierEx(final mem_blk_t in, final mem_blk_t out) {
	return VCERTJNI_ParseKeyIdentifierEx(this, in, out);
	}

	/*! \brief Присоединенная подпись блока данных.
	 * @param [in] param параметры подписи.
	 * @param [in] in данные для подписи.
	 * @param [out] out результат операции.
	 */
	public int VCERT_CmsBlkAttSignMem(final sign_param_t param, final mem_blk_t in, final mem_blk_t out) {
	return VCERTJNI_CmsBlkAttSignMem(this, param, in, out);
	}

	/*! \brief Присоединенная подпись файла.
	 * @param [in] param параметры подписи.
	 * @param [in] fin файл с данными для подписи.
	 * @param [out] fout файл с результатом операции.
	 */
	public int VCERT_CmsBlkAttSignFile(final sign_param_t param, final String fin, final String fout) {
	return VCERTJNI_CmsBlkAttSignFile(this, param, fin, fout);
	}

	/*! \brief Инициализация контекста присоединенной подписи.
	 * @param [in] param параметры подписи.
	 * @param [in] input входные данные.
	 * @param [out] handle хэндл контекста.
	 */
	public int VCERT_CmsStrAttSignInitMem(final sign_param_t param, final mem_blk_t input, final strcms_handle_t handle) {
	// Starts an attached-sign CMS stream. The same strcms_handle_t serves Update and Final.
	return VCERTJNI_CmsStrAttSignInitMem(this, param, input, handle);
	}

	/*! \brief Добавление данных в контекст присоединенной подписи.
	 * @param [in] param параметры подписи.
	 * @param [in] handle хэндл контекста.
	 * @param [in] input входные данные.
	 * @param [out] output выходные данные.
	 */
	public int VCERT_CmsStrAttSignUpdateMem(final sign_param_t param, final strcms_handle_t handle, final mem_blk_t input, final mem_blk_t output) {
	return VCERTJNI_CmsStrAttSignUpdateMem(this, param, handle, input, output);
	}

	/*! \brief Окончание работы с контекстом присоединенной подписи.
	 * @param [in] param параметры подписи.
	 * @param [in] handle хэндл контекста.
	 * @param [out] out последний блок выходных данных.
	 */
	public int VCERT_CmsStrAttSignFinalMem(final sign_param_t param, final strcms_handle_t handle, final mem_blk_t out) {
	return VCERTJNI_CmsStrAttSignFinalMem(this, param, handle, out);
	}

	/*! \brief Потоковая присоединенная подпись файла.
	 * @param [in] param параметры подписи.
	 * @param [in] filein файл с данными для подписи.
	 * @param [out] fileout файл с результатом операции.
	 */
	public int VCERT_CmsStrAttSignFile(final sign_param_t param, final String filein, final String fileout) {
	return VCERTJNI_CmsStrAttSignFile(this, param, filein, fileout);
	}

	/*! \brief Отсоединенная подпись блока данных.
	 * @param [in] param параметры подписи.
	 * @param [in] in входные данные.
	 * @param [out] out результат операции.
	 * @param [in] detached данные для подписи.
	 */
	public int VCERT_CmsBlkDetSignMem(final sign_param_t param, final mem_blk_t in, final mem_blk_t out, final mem_blk_t detached) {
	return VCERTJNI_CmsBlkDetSignMem(this, param, in, out, detached);
	}

	/*! \brief Отсоединенная подпись файла.
	 * @param [in] param параметры подписи.
	 * @param [in] fin входной файл.
	 * @param [out] fout файл для записи результата операции.
	 * @param [in] fdetached файл с данными для подписи.
	 */
	public int VCERT_CmsBlkDetSignFile(final sign_param_t param, final String fin, final String fout, final String fdetached) {
	return VCERTJNI_CmsBlkDetSignFile(this, param, fin, fout, fdetached);
	}

	/*! \brief Инициализация контекста отсоединенной подписи.
	 * @param [in] param параметры подписи.
	 * @param [in] detached входные данные.
	 * @param [out] handle хэндл контекста.
	 */
	public int VCERT_CmsStrDetSignInitMem(final sign_param_t param, final mem_blk_t detached, final strcms_handle_t handle) {
	// Starts a detached-sign CMS stream. Update takes the data, and Final returns the signature.
	return VCERTJNI_CmsStrDetSignInitMem(this, param, detached, handle);
	}

	/*! \brief Добавление данных в контекст отсоединенной подписи.
	 * @param [in] param параметры подписи.
	 * @param [in] handle хэндл контекста.
	 * @param [in] detached данные для подписи.
	 */
	public int VCERT_CmsStrDetSignUpdateMem(final sign_param_t param, final strcms_handle_t handle, final mem_blk_t detached) {
	return VCERTJNI_CmsStrDetSignUpdateMem(this, param, handle, detached);
	}


	/*! \brief Окончание работы с контекстом отсоединенной подписи.
	 * @param [in] param параметры подписи.
	 * @param [in] handle хэндл контекста.
	 * @param [out] out подпись.
	 */
	public int VCERT_CmsStrDetSignFinalMem(final sign_param_t param, final strcms_handle_t handle, final mem_blk_t out) {
	return VCERTJNI_CmsStrDetSignFinalMem(this, param, handle, out);
	}

	/*! \brief Потоковая отсоединенная подпись файла.
	 * @param [in] param параметры подписи.
	 * @param [in] fin входной файл.
	 * @param [out] fout файл для записи результата операции.
	 * @param [in] fdetached файл с данными для подписи.
	 */
	public int VCERT_CmsStrDetSignFile(final sign_param_t param, final String fin, final String fout, final String fdetached) {
	return VCERTJNI_CmsStrDetSignFile(this, param, fin, fout, fdetached);
	}


	/*! \brief Вычисление хеша от данных.
	 * @param [in] oid_string идентификатор алгоритма хеширования.
	 * @param [in] input данные для хеширования.
	 * @param [out] out результат хеширования.
	 */
	public int VCERT_BlkHashMem(final String oid_string, final mem_blk_t input, final mem_blk_t out) {
	return VCERTJNI_BlkHashMem(this, oid_string, input, out);
	}

	/*! \brief Вычисление хэша данных файла.
	 * @param [in] oid_string идентификатор алгоритма хеширования.
	 * @param [in] filein имя файла.
	 * @param [out] out результат хеширования.
	 */
	public int VCERT_BlkHashFile(final String oid_string, final String filein, final mem_blk_t out) {
	return VCERTJNI_BlkHashFile(this, oid_string, filein, out);
	}

	/*! \brief Проверка присоединенной подписи блока данных.
	 * @param [in] param параметры проверки.
	 * @param [in] signature подписанные данные.
	 * @param [out] detached извлеченные данные.
	 * @param [out] result результат проверки.
	 */
	public int VCERT_CmsBlkAttVerifyMem(final verify_param_t param, final mem_blk_t signature, final mem_blk_t detached, final verify_result_t result) {
	return VCERTJNI_CmsBlkAttVerifyMem(this, param, signature, detached, result);
	}

	/*! \brief Проверка присоединенной подписи файла.
	 * @param [in] param параметры проверки.
	 * @param [in] filein файл с подписанными данными.
	 * @param [out] fdetached файл для извлеченных данных.
	 * @param [out] result результат проверки.
	 */
	public int VCERT_CmsBlkAttVerifyFile(final verify_param_t param, final String filein, final String fdetached, final verify_result_t result) {
	// fdetached is passed in the native fout slot.
	return VCERTJNI_CmsBlkAttVerifyFile(this, param, filein, fdetached, result);
	}

	/*! \brief Инициализация контекста проверки присоединенной подписи.
	 * @param [in] param параметры проверки.
	 * @param [in] signature подписанные данные.
	 * @param [out] handle хэндл контекста.
	 */
	public int VCERT_CmsStrAttVerifyInitMem(final verify_param_t param, final mem_blk_t signature, final strcms_handle_t handle) {
	// Starts an attached-verify CMS stream on the same holder used by Update and Final.
	return VCERTJNI_CmsStrAttVerifyInitMem(this, param, signature, handle);
	}

	/*! \brief Добавление данных в контекст проверки присоединенной подписи.
	 * @param [in] param параметры проверки.
	 * @param [in] handle хэндл контекста.
	 * @param [in] input входные данные.
	 * @param [out] output выходные данные.
	 */
	public int VCERT_CmsStrAttVerifyUpdateMem(final verify_param_t param, final strcms_handle_t handle, final mem_blk_t input, final mem_blk_t output) {
	return VCERTJNI_CmsStrAttVerifyUpdateMem(this, param, handle, input, output);
	}

	/*! \brief Окончание работы с контекстом проверки присоединенной подписи.
	 * @param [in] param параметры проверки.
	 * @param [in] handle хэндл контекста.
	 * @param [out] output последний блок выходных данных.
	 * @param [out] result результат проверки.
	 */
	public int VCERT_CmsStrAttVerifyFinalMem(final verify_param_t param, final strcms_handle_t handle, final mem_blk_t output, final verify_result_t result) {
	// output is passed in the native detached slot.
	return VCERTJNI_CmsStrAttVerifyFinalMem(this, param, handle, output, result);
	}

	/*! \brief Потоковая проверка присоединенной подписи файла.
	 * @param [in] param параметры проверки.
	 * @param [in] signature файл с подписанными данными.
	 * @param [out] detached файл для извлеченных данных.
	 * @param [out] result результат проверки.
	 */
	public int VCERT_CmsStrAttVerifyFile(final verify_param_t param, final String signature, final String detached, final verify_result_t result) {
	// detached is passed in the native fin slot.
	return VCERTJNI_CmsStrAttVerifyFile(this, param, signature, detached, result);
	}

	/*! \brief Проверка отсоединенной подписи блока данных.
	 * @param [in] param параметры проверки.
	 * @param [in] signature подпись.
	 * @param [in] out данные.
	 * @param [in] detached отсоединенные данные.
	 * @param [out] result результат проверки.
	 */
	public int VCERT_CmsBlkDetVerifyMem(final verify_param_t param, final mem_blk_t signature, final mem_blk_t out, final mem_blk_t detached, final verify_result_t result) {
	// Only the positions matter: the Java out goes to the native detached slot, and the Java
	// detached goes to the native output slot.
	return VCERTJNI_CmsBlkDetVerifyMem(this, param, signature, out, detached, result);
	}

	/*! \brief Проверка отсоединенной подписи файла.
	 * @param [in] param параметры проверки.
	 * @param [in] fin файл с подписью.
	 * @param [in] fout второй файл операции.
	 * @param [in] fdetached файл с отсоединенными данными.
	 * @param [out] result результат проверки.
	 */
	public int VCERT_CmsBlkDetVerifyFile(final verify_param_t param, final String fin, final String fout, final String fdetached, final verify_result_t result) {
	// fout and fdetached keep their order and reach the native fout and fdt slots.
	return VCERTJNI_CmsBlkDetVerifyFile(this, param, fin, fout, fdetached, result);
	}

	/*! \brief Инициализация контекста проверки отсоединенной подписи.
	 * @param [in] param параметры проверки.
	 * @param [in] detached подпись.
	 * @param [out] handle хэндл контекста.
	 */
	public int VCERT_CmsStrDetVerifyInitMem(final verify_param_t param, final mem_blk_t detached, final strcms_handle_t handle) {
	// Starts a detached-verify CMS stream. The data follows through Update.
	return VCERTJNI_CmsStrDetVerifyInitMem(this, param, detached, handle);
	}

	/*! \brief Добавление данных в контекст проверки отсоединенной подписи.
	 * @param [in] param параметры проверки.
	 * @param [in] handle хэндл контекста.
	 * @param [in] input добавляемые данные.
	 */
	public int VCERT_CmsStrDetVerifyUpdateMem(final verify_param_t param, final strcms_handle_t handle, final mem_blk_t input) {
	return VCERTJNI_CmsStrDetVerifyUpdateMem(this, param, handle, input);
	}

	/*! \brief Окончание работы с контекстом проверки отсоединенной подписи.
	 * @param [in] param параметры проверки.
	 * @param [in] handle хэндл контекста.
	 * @param [in] out последний блок данных.
	 * @param [out] result результат проверки.
	 */
	public int VCERT_CmsStrDetVerifyFinalMem(final verify_param_t param, final strcms_handle_t handle, final mem_blk_t out, final verify_result_t result) {
	// out is passed in the native detached slot.
	return VCERTJNI_CmsStrDetVerifyFinalMem(this, param, handle, out, result);
	}

	/*! \brief Потоковая проверка отсоединенной подписи файла.
	 * @param [in] param параметры проверки.
	 * @param [in] filein файл с подписью.
	 * @param [in] fileout второй файл операции.
	 * @param [in] signature файл с отсоединенными данными.
	 * @param [out] result результат проверки.
	 */
	public int VCERT_CmsStrDetVerifyFile(final verify_param_t param, final String filein, final String fileout, final String signature, final verify_result_t result) {
	// filein fills the native signature slot, fileout fills fin, and signature fills fdt.
	return VCERTJNI_CmsStrDetVerifyFile(this, param, filein, fileout, signature, result);
	}


	/*! \brief Шифрование блока данных.
	 * @param [in] param параметры шифрования.
	 * @param [in] in данные для шифрования.
	 * @param [out] out зашифрованные данные.
	 */
	public int VCERT_CmsBlkEncryptMem(final encrypt_param_t param, final mem_blk_t in, final mem_blk_t out) {
	return VCERTJNI_CmsBlkEncryptMem(this, param, in, out);
	}

	/*! \brief Шифрование файла.
	 * @param [in] param параметры шифрования.
	 * @param [in] filein файл с данными для шифрования.
	 * @param [out] fileout файл с зашифрованными данными.
	 */
	public int VCERT_CmsBlkEncryptFile(final encrypt_param_t param, final String filein, final String fileout) {
	return VCERTJNI_CmsBlkEncryptFile(this, param, filein, fileout);
	}

	/*! \brief Инициализация контекста шифрования.
	 * @param [in] param параметры шифрования.
	 * @param [in] input входные данные.
	 * @param [out] handle хэндл контекста.
	 */
	public int VCERT_CmsStrEncryptInitMem(final encrypt_param_t param, final mem_blk_t input, final strcms_handle_t handle) {
	// Starts a CMS encrypt stream. Update and Final must get the same holder and parameters.
	return VCERTJNI_CmsStrEncryptInitMem(this, param, input, handle);
	}

	/*! \brief Шифрование очередного блока данных.
	 * @param [in] param параметры шифрования.
	 * @param [in] handle хэндл контекста.
	 * @param [in] input данные для шифрования.
	 * @param [out] output зашифрованные данные.
	 */
	public int VCERT_CmsStrEncryptUpdateMem(final encrypt_param_t param, final strcms_handle_t handle, final mem_blk_t input, final mem_blk_t output) {
	return VCERTJNI_CmsStrEncryptUpdateMem(this, param, handle, input, output);
	}


	/*! \brief Окончание работы с контекстом шифрования.
	 * @param [in] param параметры шифрования.
	 * @param [in] handle хэндл контекста.
	 * @param [out] out последний блок зашифрованных данных.
	 */
	public int VCERT_CmsStrEncryptFinalMem(final encrypt_param_t param, final strcms_handle_t handle, final mem_blk_t out) {
	return VCERTJNI_CmsStrEncryptFinalMem(this, param, handle, out);
	}

	/*! \brief Потоковое шифрование файла.
	 * @param [in] param параметры шифрования.
	 * @param [in] filein файл с данными для шифрования.
	 * @param [out] fileout файл с зашифрованными данными.
	 */
	public int VCERT_CmsStrEncryptFile(final encrypt_param_t param, final String filein, final String fileout) {
	return VCERTJNI_CmsStrEncryptFile(this, param, filein, fileout);
	}


	/*! \brief Расшифрование блока данных.
	 * @param [in] param параметры расшифрования.
	 * @param [in] in зашифрованные данные.
	 * @param [out] out расшифрованные данные.
	 * @param [out] result результат операции.
	 */
	public int VCERT_CmsBlkDecryptMem(final decrypt_param_t param, final mem_blk_t in, final mem_blk_t out, final decrypt_result_t result) {
	return VCERTJNI_CmsBlkDecryptMem(this, param, in, out, result);
	}

	/*! \brief Расшифрование файла.
	 * @param [in] param параметры расшифрования.
	 * @param [in] in зашифрованный файл.
	 * @param [out] out файл с расшифрованными данными.
	 * @param [out] result результат операции.
	 */
	public int VCERT_CmsBlkDecryptFile(final decrypt_param_t param, final String in, final String out, final decrypt_result_t result) {
	return VCERTJNI_CmsBlkDecryptFile(this, param, in, out, result);
	}


	/*! \brief Инициализация контекста расшифрования.
	 * @param [in] param параметры расшифрования.
	 * @param [in] in входные данные.
	 * @param [out] handle хэндл контекста.
	 */
	public int VCERT_CmsStrDecryptInitMem(final decrypt_param_t param, final mem_blk_t in, final strcms_handle_t handle) {
	// Starts a CMS decrypt stream. Final fills result once the stream is complete.
	return VCERTJNI_CmsStrDecryptInitMem(this, param, in, handle);
	}

	/*! \brief Расшифрование очередного блока данных.
	 * @param [in] param параметры расшифрования.
	 * @param [in] handle хэндл контекста.
	 * @param [in] in зашифрованные данные.
	 * @param [out] out расшифрованные данные.
	 */
	public int VCERT_CmsStrDecryptUpdateMem(final decrypt_param_t param, final strcms_handle_t handle, final mem_blk_t in, final mem_blk_t out) {
	return VCERTJNI_CmsStrDecryptUpdateMem(this, param, handle, in, out);
	}

	/*! \brief Окончание работы с контекстом расшифрования.
	 * @param [in] param параметры расшифрования.
	 * @param [in] handle хэндл контекста.
	 * @param [out] out последний блок расшифрованных данных.
	 * @param [out] result результат операции.
	 */
	public int VCERT_CmsStrDecryptFinalMem(final decrypt_param_t param, final strcms_handle_t handle, final mem_blk_t out, final decrypt_result_t result) {
	return VCERTJNI_CmsStrDecryptFinalMem(this, param, handle, out, result);
	}

	/*! \brief Потоковое расшифрование файла.
	 * @param [in] param параметры расшифрования.
	 * @param [in] filein зашифрованный файл.
	 * @param [out] fileout файл для записи результата операции.
	 * @param [out] result результат операции.
	 */
	public int VCERT_CmsStrDecryptFile(final decrypt_param_t param, final String filein, final String fileout, final decrypt_result_t result) {
	return VCERTJNI_CmsStrDecryptFile(this, param, filein, fileout, result);
	}


	/*! \brief Прикрепление подписи к данным.
	 * @param [in] input исходные данные.
	 * @param [in] detached отсоединенная подпись.
	 * @param [out] output присоединенная подпись.
	 * @param [in] flags флаги операции.
	 */
	public int VCERT_CmsBlkSignAttachMem(final mem_blk_t input, final mem_blk_t detached, final mem_blk_t output, final int flags) {
	return VCERTJNI_CmsBlkSignAttachMem(this, input, detached, output, flags);
	}

	/*! \brief Прикрепление подписи к данным файла.
	 * @param [in] filein файл с исходными данными.
	 * @param [in] fileetached файл с отсоединенной подписью.
	 * @param [out] fileout файл с присоединенной подписью.
	 * @param [in] flags флаги операции.
	 */
	public int VCERT_CmsBlkSignAttachFile(final String filein, final String fileetached, final String fileout, final int flags) {
	return VCERTJNI_CmsBlkSignAttachFile(this, filein, fileetached, fileout, flags);
	}

	/*! \brief Открепление подписи от сообщения.
	 * @param [in] message сообщение с присоединенной подписью.
	 * @param [out] detachedfull первый выходной блок.
	 * @param [out] detached второй выходной блок.
	 * @param [in] flags флаги операции.
	 */
	public int VCERT_CmsBlkSignDetachMem(final mem_blk_t message, final mem_blk_t detachedfull, final mem_blk_t detached, final int flags) {
	// detachedfull goes to the native dt slot, and detached goes to out.
	return VCERTJNI_CmsBlkSignDetachMem(this, message, detachedfull, detached, flags);
	}

	/*! \brief Открепление подписи от файла.
	 * @param [in] message файл с подписью.
	 * @param [out] detachedfull первый выходной файл.
	 * @param [out] detached второй выходной файл.
	 * @param [in] flags флаги операции.
	 */
	public int VCERT_CmsBlkSignDetachFile(final String message, final String detachedfull, final String detached, final int flags) {
	return VCERTJNI_CmsBlkSignDetachFile(this, message, detachedfull, detached, flags);
	}

	/*! \brief Инициализация контекста открепления подписи.
	 * @param [in] in исходные данные.
	 * @param [out] handle хэндл контекста.
	 * @param [in] flags флаги операции.
	 */
	public int VCERT_CmsStrSignDetachInitMem(final mem_blk_t in, final strcms_handle_t handle, final int flags) {
	// Starts a detach stream. flags is given only here; Update and Final take no flags.
	return VCERTJNI_CmsStrSignDetachInitMem(this, in, handle, flags);
	}

	/*! \brief Открепление подписи: обработка очередного блока данных.
	 * @param [in] handle хэндл контекста.
	 * @param [in] in исходные данные.
	 * @param [out] out результат операции.
	 */
	public int VCERT_CmsStrSignDetachUpdateMem(final strcms_handle_t handle, final mem_blk_t in, final mem_blk_t out) {
	return VCERTJNI_CmsStrSignDetachUpdateMem(this, handle, in, out);
	}

	/*! \brief Окончание работы с контекстом открепления подписи.
	 * @param [in] handle хэндл контекста.
	 * @param [out] in первый выходной блок.
	 * @param [out] out второй выходной блок.
	 */
	public int VCERT_CmsStrSignDetachFinalMem(final strcms_handle_t handle, final mem_blk_t in, final mem_blk_t out) {
	// in is passed in the native dt slot and out in out. The doc marks both as outputs.
	return VCERTJNI_CmsStrSignDetachFinalMem(this, handle, in, out);
	}

	/*! \brief Потоковое открепление подписи от файла.
	 * @param [in] filein файл с подписью.
	 * @param [out] fileout первый выходной файл.
	 * @param [out] fileout_detached второй выходной файл.
	 * @param [in] flags флаги операции.
	 */
	public int VCERT_CmsStrSignDetachFile(final String filein, final String fileout, final String fileout_detached, final int flags) {
	return VCERTJNI_CmsStrSignDetachFile(this, filein, fileout, fileout_detached, flags);
	}


	/*! \brief Получение информации о CMS сообщении.
	 * @param [in] msg сообщение.
	 * @param [out] msgInfo результат обработки.
	 * @param [in] flags флаги операции.
	 */
	public int VCERT_CmsBlkMsgInfMem(final mem_blk_t msg, final cms_msginf_t msgInfo, final int flags) {
	return VCERTJNI_CmsBlkMsgInfMem(this, msg, msgInfo, flags);
	}

	/*! \brief Получение информации о CMS сообщении из файла.
	 * @param [in] msg имя файла с сообщением.
	 * @param [out] msgInfo результат обработки.
	 * @param [in] flags флаги операции.
	 */
	public int VCERT_CmsBlkMsgInfFile(final String msg, final cms_msginf_t msgInfo, final int flags) {
	return VCERTJNI_CmsBlkMsgInfFile(this, msg, msgInfo, flags);
	}

	/*! \brief Инициализация контекста получения информации о CMS сообщении.
	 * @param [in] msg входные данные.
	 * @param [out] handle хэндл контекста.
	 * @param [in] flags флаги операции.
	 */
	public int VCERT_CmsStrMsgInfInitMem(final mem_blk_t msg, final strcms_handle_t handle, final int flags) {
	// Starts a message-info stream. flags is given only here; Final fills msgInfo.
	return VCERTJNI_CmsStrMsgInfInitMem(this, msg, handle, flags);
	}

	/*! \brief Добавление данных в контекст получения информации о CMS сообщении.
	 * @param [in] handle хэндл контекста.
	 * @param [in] msg блок с данными.
	 */
	public int VCERT_CmsStrMsgInfUpdateMem(final strcms_handle_t handle, final mem_blk_t msg) {
	return VCERTJNI_CmsStrMsgInfUpdateMem(this, handle, msg);
	}

	/*! \brief Окончание работы с контекстом получения информации о CMS сообщении.
	 * @param [in] handle хэндл контекста.
	 * @param [out] msgInfo результат обработки.
	 */
	public int VCERT_CmsStrMsgInfFinalMem(final strcms_handle_t handle, final cms_msginf_t msgInfo) {
	return VCERTJNI_CmsStrMsgInfFinalMem(this, handle, msgInfo);
	}

	/*! \brief Потоковое получение информации о CMS сообщении из файла.
	 * @param [in] filein имя файла с сообщением.
	 * @param [out] msgInfo результат операции.
	 * @param [in] flags флаги операции.
	 */
	public int VCERT_CmsStrMsgInfFile(final String filein, final cms_msginf_t msgInfo, final int flags) {
	return VCERTJNI_CmsStrMsgInfFile(this, filein, msgInfo, flags);
	}


	/*! \brief Создание хранилища сертификатов с одним сертификатом.
	 * @param [in] msg сертификат.
	 * @param [in] password строковый параметр хранилища.
	 * @param [in] path путь к хранилищу.
	 */
	public int VCERT_IssueCertificateStore(final mem_blk_t msg, final String password, final String path) {
	// password is passed in the native libname slot, and path in outpath.
	return VCERTJNI_IssueCertificateStore(this, msg, password, path);
	}

	/*! \brief Создание хранилища сертификатов.
	 * @param [in] msgs массив сертификатов.
	 * @param [in] msgs_num количество сертификатов в массиве.
	 * @param [in] crls массив списков отзыва.
	 * @param [in] crls_num количество списков отзыва в массиве.
	 * @param [in] password строковый параметр хранилища.
	 * @param [in] path путь к хранилищу.
	 * @param [in] flags флаги операции.
	 */
	public int VCERT_CreateCertificateStore(final mem_blk_t[] msgs, final int msgs_num, final mem_blk_t[] crls, final int crls_num, final String password, final String path, final int flags) {
	// msgs_num and crls_num become n_certs and n_crls without being compared to msgs.length or
	// crls.length. password goes to the native libname slot, and path goes to outpath.
	return VCERTJNI_CreateCertificateStore(this, msgs, msgs_num, crls, crls_num, password, path, flags);
	}


	/*! \brief Создание профиля в реестре.
	 * @param [in] store_name имя профиля.
	 * @param [in] pin_code пароль.
	 * @param [in] flags флаги операции.
	 */
	public int VCERT_CreateRegistryProfile(final String store_name, final String pin_code, final int flags) {
	return VCERTJNI_CreateRegistryProfile(this, store_name, pin_code, flags);
	}

	public int VCERT_CreateRegistryProfileEx(final String store_name, final String pin_code, final String keystore_path, final String keystore_password, final int flags) {
	return VCERTJNI_CreateRegistryProfileEx(this, store_name, pin_code, keystore_path, keystore_password, flags);
	}

	public int VCERT_QueryRegistryProfile(final String[] pfl, final int size, final int flags) {
	// size is forwarded as given, not taken from pfl.length.
	return VCERTJNI_QueryRegistryProfile(this, pfl, size, flags);
	}

	public int VCERT_QueryRegistryProfileEx(final mem_blk_t pfl_query, final mem_blk_t pfl_profile, final mem_blk_t pfl_password, final mem_blk_t pfl_store, final int flags) {
	return VCERTJNI_QueryRegistryProfileEx(this, pfl_query, pfl_profile, pfl_password, pfl_store, flags);
	}

	/*! \brief Формирование запроса на получение штампа времени (версия с использованием буфера памяти).
	 * @param [in] param параметры формирования запроса.
	 * @param [in] blk CMS сообщение, для подписи которого запрашивается штамп.
	 * @param [out] request запрос на получение штампа в ASN1 формате.
	 */	
	public int VCERT_TspBlkRequestFromCmsMem(final tsp_request_param_t param, final mem_blk_t blk, final mem_blk_t request) {
	return VCERTJNI_TspBlkRequestFromCmsMem(this, param, blk, request);
	}

	/*! \brief Формирование запроса на получение штампа времени (версия с использованием файла).
	 * @param [in] param параметры формирования запроса.
	 * @param [in] filename имя файла, содержащего CMS сообщение.
	 * @param [out] request запрос на получение штампа в ASN1 формате.
	 */	
	public int VCERT_TspBlkRequestFromCmsFile(final tsp_request_param_t param, final String filename, final mem_blk_t request) {
	return VCERTJNI_TspBlkRequestFromCmsFile(this, param, filename, request);
	}

	/*! \brief Формирование ответа со штампом времени.
	 * @param [in] param параметры формирования ответа.
	 * @param [in] request запрос на получение штампа в ASN1 формате.
	 * @param [out] response ответ в ASN1 формате.
	 */
	public int VCERT_TspSignResponse(final tsp_response_param_t param, final mem_blk_t request, final mem_blk_t response) {
	return VCERTJNI_TspSignResponse(this, param, request, response);
	}

	/*! \brief Проверка ответа со штампом времени.
	 * @param [in] param параметры проверки ответа.
	 * @param [in] response ответ в ASN1 формате.
	 * @param [out] result результат проверки.
	 */	
	public int VCERT_TspVerifyResponse(final tsp_verify_param_t param, final mem_blk_t response, final tsp_verify_result_t result) {
	return VCERTJNI_TspVerifyResponse(this, param, response, result);
	}

	/*! \brief Получение штампа времени от сервиса (версия с использованием буферов памяти).
	 * @param [in] param параметры формирования запроса.
	 * @param [in] url адрес сервиса.
	 * @param [in] blk CMS сообщение, для подписи которого запрашивается штамп.
	 * @param [out] response результат операции.
	 */	
	public int VCERT_TspBlkUrlStampCmsMem(final tsp_request_param_t param, final String url, final mem_blk_t blk, final mem_blk_t response) {
	return VCERTJNI_TspBlkUrlStampCmsMem(this, param,  url, blk,  response);
	}

	/*! \brief Получение штампа времени от сервиса (версия с использованием файлов).
	 * @param [in] param параметры формирования запроса.
	 * @param [in] url адрес сервиса.
	 * @param [in] filedata файл с CMS сообщением.
	 * @param [out] mainfile файл с результатом операции.
	 */	
	public int VCERT_TspBlkUrlStampCmsFile(final tsp_request_param_t param, final String url, final String filedata, final String mainfile) {
	return VCERTJNI_TspBlkUrlStampCmsFile(this, param,  url, filedata,  mainfile);
	}

	public int VCERT_TspStrUrlStampCmsInitMem(final tsp_request_param_t param, final String url, final  mem_blk_t msg, final strcms_handle_t ctx) {
	// url and param are passed again on every Update and Final call of this stream.
	return VCERTJNI_TspStrUrlStampCmsInitMem(this, param,  url, msg,  ctx);
	}

	public int VCERT_TspStrUrlStampCmsUpdateMem(final tsp_request_param_t param, final String url, final strcms_handle_t ctx, final mem_blk_t msg, final mem_blk_t result) {
	return VCERTJNI_TspStrUrlStampCmsUpdateMem(this, param,  url, ctx,  msg,  result);
	}

	public int VCERT_TspStrUrlStampCmsFinalMem(final tsp_request_param_t param, final String url, final strcms_handle_t ctx, final mem_blk_t result) {
	return VCERTJNI_TspStrUrlStampCmsFinalMem(this, param,  url, ctx,  result);
	}

	public int VCERT_TspStrUrlStampCmsFile(final tsp_request_param_t param, final String url, final String filedata, final String mainfile) {
	return VCERTJNI_TspStrUrlStampCmsFile(this, param,  url, filedata,  mainfile);
	}

	/*! \brief Проверка штампа времени в CMS сообщении (версия с использованием буфера памяти).
	 * @param [in] param параметры проверки.
	 * @param [in] blk CMS сообщение.
	 * @param [out] result результат проверки.
	 */	
	public int VCERT_TspBlkVerifyCmsMem(final tsp_verify_param_t param, final mem_blk_t blk, final tsp_verify_result_t result) {
	return VCERTJNI_TspBlkVerifyCmsMem(this, param, blk, result);
	}

	public int VCERT_TspBlkVerifyCmsFile(final tsp_verify_param_t param, final String filename, final tsp_verify_result_t result) {
	return VCERTJNI_TspBlkVerifyCmsFile(this, param, filename, result);
	}

	public int VCERT_TspStrVerifyCmsInitMem(final tsp_verify_param_t param, final mem_blk_t msg, final strcms_handle_t ctx) {
	// Starts a time-stamp verify stream, continued and finished on the same holder.
	return VCERTJNI_TspStrVerifyCmsInitMem(this, param, msg, ctx);
	}

	public int VCERT_TspStrVerifyCmsUpdateMem(final tsp_verify_param_t param, final strcms_handle_t ctx, final mem_blk_t msg) {
	return VCERTJNI_TspStrVerifyCmsUpdateMem(this, param, ctx, msg);
	}

	public int VCERT_TspStrVerifyCmsFinalMem(final tsp_verify_param_t param, final strcms_handle_t ctx, final tsp_verify_result_t result) {
	return VCERTJNI_TspStrVerifyCmsFinalMem(this, param, ctx, result);
	}

	public int VCERT_TspStrVerifyCmsFile(final tsp_verify_param_t param, final String filename, final tsp_verify_result_t result) {
	return VCERTJNI_TspStrVerifyCmsFile(this, param, filename, result);
	}

	/* ocsp */
	public int VCERT_OcspCreateRequest(final ocsp_request_param_t param, final mem_blk_t in, final mem_blk_t oreq) {
	return VCERTJNI_OcspCreateRequest(this, param, in, oreq);
	}

	public int VCERT_OcspSignResponse(final ocsp_response_param_t param, final mem_blk_t oreq, final mem_blk_t oresp) {
	return VCERTJNI_OcspSignResponse(this, param, oreq, oresp);
	}

	public int VCERT_OcspUrlObtainResponse(final ocsp_request_param_t param, final String url, final mem_blk_t oreq, final mem_blk_t oresp) {
	return VCERTJNI_OcspUrlObtainResponse(this, param,  url, oreq, oresp);
	}

	public int VCERT_OcspVerifyResponse(final ocsp_verify_param_t param, final mem_blk_t oresp, final ocsp_verify_result_t result) {
	return VCERTJNI_OcspVerifyResponse(this, param, oresp, result);
	}

	/* Сессии протокола TLS */
	public int VCERT_TlsSessionCreate(final String host, final tls_handle_t handle, final int flags) {
	// The holder filled here is the one the other TlsSession calls take, ending with
	// VCERT_TlsSessionDestroy.
	return VCERTJNI_TlsSessionCreate(this, host, handle, flags);
	}

	public int VCERT_TlsSessionDestroy(final tls_handle_t handle) {
	return VCERTJNI_TlsSessionDestroy(this, handle);
	}

	public int VCERT_TlsSessionHandshake(final tls_handle_t handle, final mem_blk_t in, final mem_blk_t out) {
	return VCERTJNI_TlsSessionHandshake(this, handle, in, out);
	}

	public int VCERT_TlsSessionComplete(final tls_handle_t handle) {
	return VCERTJNI_TlsSessionComplete(this, handle);
	}

	public int VCERT_TlsSessionQuery(final tls_handle_t handle, final int query_code, final mem_blk_t msg) {
	// query_code is one of the VCERT_TLS_QRY_ values, 1 to 5, not a bit mask.
	return VCERTJNI_TlsSessionQuery(this, handle, query_code, msg);
	}

	public int VCERT_TlsSessionWrite(final tls_handle_t handle, final mem_blk_t in, final mem_blk_t out) {
	return VCERTJNI_TlsSessionWrite(this, handle, in, out);
	}

	public int VCERT_TlsSessionRead(final tls_handle_t handle, final mem_blk_t in, final mem_blk_t out) {
	return VCERTJNI_TlsSessionRead(this, handle, in, out);
	}

	public int VCERT_ShowCertificateEx(final long parent, final mem_blk_t cert) {
	// parent is a raw window value held in a long and passed through unchanged, including 0.
	return VCERTJNI_ShowCertificateEx(this, parent, cert);
	}

	public int VCERT_ShowCrlEx(final long parent, final mem_blk_t crl) {
	return VCERTJNI_ShowCrlEx(this, parent, crl);
	}

	public int VCERT_ShowRequestEx(final long parent, final mem_blk_t request) {
	return VCERTJNI_ShowRequestEx(this, parent, request);
	}

	public int VCERT_ShowRevocationEx(final long parent, final mem_blk_t revocation) {
	return VCERTJNI_ShowRevocationEx(this, parent, revocation);
	}

	public int VCERT_CreateXmlRequest(final int flags, final certificate_t msg, final mem_blk_t thumbprint) {
	// thumbprint is passed in the native out slot.
	return VCERTJNI_CreateXmlRequest(this, flags, msg, thumbprint);
	}

	public int VCERT_ControlEx(final long hwnd, final int ctrlcode, final mem_blk_t in, final mem_blk_t pin_max, final int do_encrypt_xmlrequest) {
	// ctrlcode and do_encrypt_xmlrequest are forwarded unchecked. in and pin_max are passed as
	// given.
	return VCERTJNI_ControlEx(this, hwnd, ctrlcode, in, pin_max, do_encrypt_xmlrequest);
	}

	/* Функции работы с PKCS7. */

	/*! \brief Формирование запроса на получение штампа времени для PKCS7 сообщения.
	 * @param [in] param параметры формирования запроса.
	 * @param [in] blk PKCS7 сообщение, для подписи которого запрашивается штамп.
	 * @param [out] blk_out запрос на получение штампа в ASN1 формате.
	 */	
	public int VCERT_TspRequestFromPkcs7(final tsp_request_param_t param, final mem_blk_t blk, final mem_blk_t blk_out) {
	return VCERTJNI_TspRequestFromPkcs7(this, param, blk, blk_out);
	}

	/*! \brief Получение штампа времени от сервиса для PKCS7 сообщения (версия с использованием буферов памяти).
	 * @param [in] param параметры формирования запроса.
	 * @param [in] url адрес сервиса.
	 * @param [in] in PKCS7 сообщение.
	 * @param [out] out результат операции.
	 */	
	public int VCERT_TspUrlStampPkcs7Mem(final tsp_request_param_t param, final String url, final mem_blk_t in, final mem_blk_t out) {
	return VCERTJNI_TspUrlStampPkcs7Mem(this, param, url, in, out);
	}

	/*! \brief Получение штампа времени от сервиса для PKCS7 сообщения (версия с использованием файлов).
	 * @param [in] param параметры формирования запроса.
	 * @param [in] url адрес сервиса.
	 * @param [in] filedata файл с PKCS7 сообщением.
	 * @param [out] mainfile файл с результатом операции.
	 */	
	public int VCERT_TspUrlStampPkcs7File(final tsp_request_param_t param, final String url, final String filedata, final String mainfile) {
	return VCERTJNI_TspUrlStampPkcs7File(this, param, url, filedata, mainfile);
	}

	public int VCERT_TspVerifyPkcs7Mem(final tsp_verify_param_t param, final mem_blk_t in, final tsp_verify_result_t out) {
	return VCERTJNI_TspVerifyPkcs7Mem(this, param, in, out);
	}

	public int VCERT_TspVerifyPkcs7File(final tsp_verify_param_t param, final String in, final tsp_verify_result_t out) {
	return VCERTJNI_TspVerifyPkcs7File(this, param, in, out);
	}
}
