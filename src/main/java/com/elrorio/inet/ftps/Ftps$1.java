package com.elrorio.inet.ftps;

/**
 * Access tag for the package constructors of the connection strategies. It has no members;
 * {@link Ftps} passes <code>null</code> of this type.
 */
class Ftps$1 {
}
