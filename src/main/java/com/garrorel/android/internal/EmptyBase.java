/*
 * Declares an empty, package-private abstract class with no members.
 */
package com.garrorel.android.internal;

abstract class EmptyBase {

}
