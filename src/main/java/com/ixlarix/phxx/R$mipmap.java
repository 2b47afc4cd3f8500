/*
 * Resource ID holder for mipmaps; it declares no fields.
 */
package com.ixlarix.phxx;

public final class R$mipmap {

}
