/*
 * Resource ID holder for strings; it declares no fields.
 */
package com.ixlarix.phxx;

public final class R$string {

}
