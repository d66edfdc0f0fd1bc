/*
 * Splits a license string into fixed-position parts and checks them. The constructor cuts out a
 * magic word, an encoded properties block, a digest and a two-character version, and decodes the
 * block into LicenseProperties. isValid checks the digest, magic word, version, the type that goes
 * with the magic word, and the properties' own rules. It stops at the first failure with a trace.
 * toString prints every part for diagnostics.
 */
package acme;

import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Classe LicenseRecord
 * 
 */

public class LicenseRecord implements SimilarityCapable {

  
	// MEMBER VARIABLES
 
  private final String  magicWord;
  /**
   * Parsed from the decoded block; its toString is stored below and is also used to recompute the
   * digest in isValid.
   */
  private final LicenseProperties licenseProperties;
  private final String propertiesText;
  private final String  encryptedProperties;
  private final String  digest;
  private final String  licensingVersion;
  
  /**
   * Lecture des infos, constructeurs
   * 
   */// Constructors
  public LicenseRecord(String p_license) 
  {
  	// Layout is 8 characters of magic word, the properties block, 40 characters of digest and 2 of
  	// version; for a 100-character string that is 0-8, 8-58, 58-98 and 98-100. A string shorter
  	// than 50 characters makes these substring calls throw.
  	this.magicWord           	= p_license.substring(0, 8); 
    this.encryptedProperties 	= p_license.substring(8, p_license.length() - 40 - 2);
    // Decoding the encrypted properties string to retrieve the original properties
    byte[] decodedBytes 		= ByteConverter.toBytes(this.encryptedProperties);
    // Create an InputStream from the decoded bytes
    InputStream propertiesStream = new ByteArrayInputStream(decodedBytes);
    // creating the LicenseProperties object
    this.licenseProperties		= new LicenseProperties(propertiesStream);
    this.propertiesText			= this.licenseProperties.toString();
    this.digest              	= p_license.substring(p_license.length() - 40 - 2, p_license.length() - 2);
    this.licensingVersion    	= p_license.substring(p_license.length() - 2, p_license.length());
  }

  /**
   * checks the digest, magic word, licensing version, license type and properties
   * 
   */
  public boolean isValid() {
  	// The digest is recomputed from the parsed properties, not from the raw block, and compared
  	// with the stored 40 characters ignoring case.
  	if(!CConversionUtils.byteArrayToByteArrayString(ByteConverter.computeDigest(this.licenseProperties.toString())).equalsIgnoreCase(this.digest)) {
  		CTraceUtils.trace((short)1, AppContext.logLevel, true, "[properties    ]  " , "Invalid digest");
  		return false;
  	}
  	if(!this.magicWord.equalsIgnoreCase("ECA1CA1E") && !this.magicWord.equalsIgnoreCase("E6A5A1D0")) {
  		CTraceUtils.trace((short)1, AppContext.logLevel, true, "[properties    ]  " , "Invalid magic word: " + this.magicWord);
  		return false;
  	}
  
  	try {
  		 // The version must parse to at most 1: "01" passes, "02" parses to 2 and is rejected, and
  		 // a non-numeric value such as "0x" lands in the catch.
  		 int p_licensingversion = Integer.parseInt(this.licensingVersion);
  		 if(p_licensingversion > Integer.parseInt("01")) {
  			 CTraceUtils.trace((short)1, AppContext.logLevel, true, "[properties    ]  " , "Invalid license version: " + p_licensingversion);
  			 return false;
  		 }
  	} catch(NumberFormatException e) {
  		CTraceUtils.trace((short)1, AppContext.logLevel, true, "[properties    ]  " , "Invalid license version format: " + this.licensingVersion);
  		return false;
  	}
		
		// Each magic word fixes the license type: the first accepted word requires TRIAL and the
		// second REGISTERED, both compared ignoring case.
		if((this.magicWord.equalsIgnoreCase("ECA1CA1E") && !this.licenseProperties.getLicenseType().equalsIgnoreCase("TRIAL")) ||
				(this.magicWord.equalsIgnoreCase("E6A5A1D0") && !this.licenseProperties.getLicenseType().equalsIgnoreCase("REGISTERED"))) {
				CTraceUtils.trace((short)1, AppContext.logLevel, true, "[properties    ]  " , "License types not matching: " + this.magicWord + "/" + this.licenseProperties.getLicenseType());
      return false;
    }
        
    if (!this.licenseProperties.isValid()) {
      CTraceUtils.trace((short)1, AppContext.logLevel, true, "[properties    ]  " , "Invalid license properties");
      return false;
    }
  	     
  	return true;
  }

	/**
	 * @return the licenseProperties
	 */
	public LicenseProperties getLicenseProperties() {
		return licenseProperties;
	}


  /*
   * toString()
   * 
   */
  public String toString()
  {
    StringBuffer buff = new StringBuffer();
		buff.append("\n");
    buff.append("+------------------------+\n");
    buff.append("| License                |\n");
    buff.append("+------------------------+\n");
    buff.append(" - magicWord           = " + this.magicWord + " (" + this.magicWord.length() + ")\n");
    buff.append(" - properties          = " + this.propertiesText);
    buff.append(" - encryptedProperties = " + this.encryptedProperties + " (" + this.encryptedProperties.length() +  ")\n");
    buff.append(" - digest              = " + this.digest + " (" + this.digest.length() +  ")\n");
    buff.append(" - licensingVersion    = " + this.licensingVersion + " (" + this.licensingVersion.length() + ")\n");
    return buff.toString();
  }

}// end of class
