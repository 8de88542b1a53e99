/*
 * Declares an empty final class that has no fields or methods.
 */
package com.dortadex.makyu;

public final class ReservedTypeNine {}
