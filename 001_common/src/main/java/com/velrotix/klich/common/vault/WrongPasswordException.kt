package com.velrotix.klich.common.vault

/** Thrown by [DeterministicVault.unlock] when the password does not give the stored check value. */
class WrongPasswordException : Exception("Wrong password")
