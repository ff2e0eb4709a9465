/* Stand-in for the native library akgcore/akgcore64 of the host system's product
 * registration services. It holds no code: it only lets RegistrationUtils load a
 * library, and the calls go to the CoreJNI stand-in in stubs/. */
