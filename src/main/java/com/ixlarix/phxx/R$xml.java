package com.ixlarix.phxx;

/**
 * Resource ID holder for XML resources; it declares no fields.
 */
public final class R$xml {

}
