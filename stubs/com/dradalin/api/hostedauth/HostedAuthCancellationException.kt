// Stand-in for the sign-in SDK: the user closed hosted sign-in.
package com.dradalin.api.hostedauth

class HostedAuthCancellationException : Exception("hosted sign-in cancelled")
