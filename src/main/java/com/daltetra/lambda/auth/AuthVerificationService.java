/*
 * Decides whether an HTTP call may use a service by reading an API key from its Basic
 * Authorization header and matching it against the service's configured keys. checkAuth turns the
 * outcome into the 401 or 403 exception, while getApiKeyForInternalCalls returns the matching key
 * object itself. Both read the header through getGivenKey, and each stored key goes through the
 * encryption service before the plain string comparison.
 */
package com.daltetra.lambda.auth;

import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** API keys travel as the HTTP Basic user name; stored keys may be encrypted. */
@Service
public class AuthVerificationService {
    @Autowired private PasswordEncryptionService passwordEncryptionService;

    /** Public services let every call in; others want a key: 401 without one, 403 with a wrong one. */
    public void checkAuth(String serviceId, LambdaServiceConfig config, HttpServletRequest req) throws NotAuthenticatedException, UnauthorizedException {
        if (config.publicAccess) return;
        // A missing, non-Basic or undecodable header counts as no key and gives the 401 case, and
        // so does an empty user part.
        if (getGivenKey(req) == null) throw new NotAuthenticatedException("An API key is required for service " + serviceId);
        if (getApiKeyForInternalCalls(serviceId, config, req) == null) throw new UnauthorizedException("Invalid API key for service " + serviceId);
    }

    /** The service's key that the call gives, or null. */
    public QueryAPIKey getApiKeyForInternalCalls(String serviceId, LambdaServiceConfig config, HttpServletRequest req) {
        String given = getGivenKey(req);
        if (given == null) return null;
        for (QueryAPIKey k : config.apiKeys) {
            // Keys are tried in list order, so when two entries hold the same key string the first
            // one wins.
            if (given.equals(passwordEncryptionService.decryptIfEncrypted(k.key))) return k;
        }
        return null;
    }

    private static String getGivenKey(HttpServletRequest req) {
        String header = req.getHeader("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Only the part before the first colon is the key: a decoded "abc:anything" gives "abc",
        // and "abc" with no colon also gives "abc".
        String user = decoded.contains(":") ? decoded.substring(0, decoded.indexOf(':')) : decoded;
        return user.isEmpty() ? null : user;
    }
}
