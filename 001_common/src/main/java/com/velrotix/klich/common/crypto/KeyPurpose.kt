package com.velrotix.klich.common.crypto

/** Key purposes, each with its curve name and info label. */
enum class KeyPurpose(val curveName: String, val info: String) {
    /** Currency keys, on secp256k1. */
    CURRENCY("secp256k1", "vault/currency/v1"),
    /**
     * Non-currency purposes share secp256r1; only their info labels separate them.
     */
    INCOMING("secp256r1", "vault/incoming/v1"),
    OUTGOING("secp256r1", "vault/outgoing/v1"),
    SIGNING("secp256r1", "vault/signing/v1"),
    ENCRYPTION("secp256r1", "vault/encryption/v1"),
    AUTHENTICATION("secp256r1", "vault/auth/v1");
}
