/*
 * Guards a browser-based Google sign-in round trip. An authorization URL must carry one google
 * provider and one S256 PKCE challenge; its redirect target is replaced with the fixed callback,
 * and the start time is stored in private preferences. consumeCallback then accepts a return only
 * within ten minutes of that time, with exactly one valid code or error and no other parameter
 * names, and clears the stored time. prepareBrowserAuthorization must therefore run first, and
 * cancel drops the pending state.
 */
package com.lanvario.plubuy;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

final class OAuthReturnFlow {
    static final String CALLBACK_URL = "https://marketplace.example/auth/android/callback";
    /**
     * 10 × 60 × 1,000 = 600,000 ms, so ten minutes; the product fits in an int.
     */
    private static final long MAX_AGE_MS = 10 * 60 * 1_000;
    private static final String SUPABASE_HOST = "project-ref.supabase.example";
    private final SharedPreferences pending;

    OAuthReturnFlow(Context context) {
        pending = context.getSharedPreferences("plubuy_pending_oauth", Context.MODE_PRIVATE);
    }

    static boolean isMarketplaceUrl(Uri uri) { return hasHttpsOrigin(uri, "marketplace.example"); }

    static boolean isCallback(Uri uri) {
        return isMarketplaceUrl(uri) && "/auth/android/callback".equals(uri.getEncodedPath());
    }

    static boolean hasBearerParameters(Uri uri) {
        if (uri == null || !uri.isHierarchical()) return false;
        // A fragment such as "#access_token=x&y=1" is reparsed as a query under a placeholder
        // base, so tokens returned in the fragment are detected as well.
        Set<String> names = new HashSet<>(uri.getQueryParameterNames());
        String fragment = uri.getEncodedFragment();
        if (fragment != null) {
            names.addAll(Uri.parse("https://marketplace.example/").buildUpon()
                    .encodedQuery(fragment).build().getQueryParameterNames());
        }
        return names.contains("access_token") || names.contains("refresh_token")
                || names.contains("id_token");
    }

    static boolean isGoogleAuthorization(Uri uri) {
        return hasHttpsOrigin(uri, SUPABASE_HOST) && "/auth/v1/authorize".equals(uri.getEncodedPath())
                && uri.getQueryParameters("provider").size() == 1
                && "google".equals(uri.getQueryParameter("provider"));
    }

    Uri prepareBrowserAuthorization(Uri uri) {
        if (!isGoogleAuthorization(uri) || uri.getFragment() != null
                || uri.getQueryParameters("code_challenge").size() != 1
                || uri.getQueryParameters("code_challenge_method").size() != 1) return null;
        String challenge = uri.getQueryParameter("code_challenge");
        // Forty-three base64url characters is the unpadded encoding of a 32-byte SHA-256 digest.
        if (challenge == null || !challenge.matches("[A-Za-z0-9_-]{43}")
                || !"s256".equalsIgnoreCase(uri.getQueryParameter("code_challenge_method"))) return null;
        Uri.Builder rewritten = uri.buildUpon().clearQuery();
        // Every caller-supplied redirect_to, including duplicates, is dropped, so CALLBACK_URL is
        // the only one.
        for (String name : uri.getQueryParameterNames()) {
            if ("redirect_to".equals(name)) continue;
            for (String value : uri.getQueryParameters(name)) rewritten.appendQueryParameter(name, value);
        }
        rewritten.appendQueryParameter("redirect_to", CALLBACK_URL);
        // commit writes synchronously, so no rewritten URL is returned unless the start time was
        // actually recorded.
        return pending.edit().putLong("started_at", System.currentTimeMillis()).commit() ? rewritten.build() : null;
    }

    Uri consumeCallback(Uri uri) {
        if (!isCallback(uri) || uri.getFragment() != null) return null;
        // A missing start time defaults to 0, which makes the age huge and rejects the callback; a
        // negative age, such as after the clock moves back, is also rejected.
        long age = System.currentTimeMillis() - pending.getLong("started_at", 0);
        if (age < 0 || age > MAX_AGE_MS) { cancel(); return null; }
        // Exactly one of a valid "code" or a valid "error" must be present, and nothing unexpected.
        boolean code = uri.getQueryParameters("code").size() == 1 && validValue(uri.getQueryParameter("code"));
        boolean error = uri.getQueryParameters("error").size() == 1 && validValue(uri.getQueryParameter("error"));
        // Equal flags reject both the case with neither and the case with both. For example,
        // "code=abc&error=" has a valid code but a non-empty error list, so it fails.
        if (code == error || (code && !uri.getQueryParameters("error").isEmpty())
                || (error && !uri.getQueryParameters("code").isEmpty())) return null;
        if (uri.getQueryParameterNames().stream().anyMatch(name -> !name.equals("code") && !name.equals("error")
                && !name.equals("error_code") && !name.equals("error_description"))) return null;
        // Clearing before returning makes each started flow usable for one callback only.
        if (!pending.edit().clear().commit()) return null;
        Uri.Builder callback = Uri.parse(CALLBACK_URL).buildUpon();
        // error_code and error_description are tolerated above but not copied.
        callback.appendQueryParameter(code ? "code" : "error", uri.getQueryParameter(code ? "code" : "error"));
        return callback.build();
    }

    void cancel() { pending.edit().clear().apply(); }

    private static boolean validValue(String value) {
        // Spaces, control characters and DEL are rejected.
        return value != null && !value.isEmpty() && value.length() <= 2_048
                && value.chars().noneMatch(c -> c < 0x21 || c == 0x7f);
    }

    private static boolean hasHttpsOrigin(Uri uri, String host) {
        // A port of -1 means none was given.
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && host.equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
    }
}
