package com.dalvetor.app

/** A sign-in failure that reaches the page under bridgeCode. */
class DalvetorAuthException(val bridgeCode: String) : Exception(bridgeCode)
