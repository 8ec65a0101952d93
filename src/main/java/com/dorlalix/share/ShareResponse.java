/*
 * Mint result: error is null on success; on failure, the other fields are null or 0.
 */
package com.dorlalix.share;

public record ShareResponse(
        String code,
        String viewerUrl,
        long expiresAtEpochMillis,
        String error) {
}
