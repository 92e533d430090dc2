/*
 * Keeps a process-wide map from host name to jcifs NTLM authenticator, behind static methods that
 * delegate to one instance. init must run first; until then instance is null, and each static call
 * logs the resulting exception and returns false, null or nothing.
 */
package com.valrevio.dimension.network;

import java.util.HashMap;
import java.util.Map;

import com.valrevio.dimension.log.Logger;

import jcifs.smb.NtlmPasswordAuthenticator;

public class SmbCredentialStore {
  private static SmbCredentialStore instance = null;
  private static String logTag = "AV/SmbFileManager";
  private Map<String, NtlmPasswordAuthenticator> authenticators;

  public static void init() {
    // Repeated calls keep the first instance and the authenticators it holds.
    if (instance == null) instance = new SmbCredentialStore();
  }

  public SmbCredentialStore() {
    this.authenticators = new HashMap<String, NtlmPasswordAuthenticator>();
  }

  private void putAuthenticator(String hostname, NtlmPasswordAuthenticator auth) {
    try {
      // A host stored again has its old authenticator replaced.
      if (this.authenticators.containsKey(hostname)) this.authenticators.remove(hostname);
      this.authenticators.put(hostname, auth);
    } catch (Exception ex) {
      Logger.logException(logTag, ex);
    }
  }

  public static void storeAuthenticator(String hostname, NtlmPasswordAuthenticator auth) {
    try {
      instance.putAuthenticator(hostname, auth);
    } catch (Exception ex) {
      Logger.logException(logTag, ex);
    }
  }

  /**
   * Checks only for the key, so a host stored with a null authenticator still counts as having
   * credentials.
   */
  public static boolean hasCredentials(String hostname) {
    try {
      return instance.containsAuthenticator(hostname);
    } catch (Exception ex) {
      Logger.logException(logTag, ex);
    }
    return false;
  }

  private boolean containsAuthenticator(String hostname) {
    try {
      if (this.authenticators.containsKey(hostname)) return true;
    } catch (Exception ex) {
      Logger.logException(logTag, ex);
    }
    return false;
  }

  /**
   * Returns null both for an unknown host and for one stored with a null authenticator.
   */
  private NtlmPasswordAuthenticator lookupAuthenticator(String hostname) {
    try {
      if (this.authenticators.containsKey(hostname))
        return this.authenticators.get(hostname);
    } catch (Exception ex) {
      Logger.logException(logTag, ex);
    }
    return null;
  }

  public static NtlmPasswordAuthenticator getAuthenticator(String hostname) {
    try {
      return instance.lookupAuthenticator(hostname);
    } catch (Exception ex) {
      Logger.logException(logTag, ex);
    }
    return null;
  }
}
